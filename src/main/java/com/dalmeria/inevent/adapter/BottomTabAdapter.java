/*
 * Draws each bottom-bar tab from its Data: the icon glyph and the title take the highlight color
 * when the tab's type is the selected one, and a count comes from the activity's badge for that
 * type. Badges are read on every getView, so any notifyDataSetChanged, including the one in
 * setSelected, shows their current numbers.
 */
package com.dalmeria.inevent.adapter;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Badge;

/**
 * The tabs of EventActivity's bottom bar: icon, title and the count of news on the tab (the
 * activity's badges), the selected one highlighted.
 */
public class BottomTabAdapter extends BaseListAdapter<BottomTabAdapter.Data> {

    private final EventActivity activity;
    private EventActivity.Type selected;

    public BottomTabAdapter(EventActivity activity) {
        this.activity = activity;
    }

    // Also shows the badges as they are now.
    public void setSelected(EventActivity.Type type) {
        selected = type;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.bottom_tab_item, parent, false);
        }
        Data data = getItem(position);
        // The selected tab gets colorPrimary and the others get tabText; the same color goes to
        // both the icon and the title.
        int color = ContextCompat.getColor(activity, data.type == selected ? R.color.colorPrimary : R.color.tabText);
        TextView icon = (TextView) view.findViewById(R.id.tabIcon);
        TextView title = (TextView) view.findViewById(R.id.tabTitle);
        // iconStringRes is a string resource id, so setText shows that resource's text.
        icon.setText(data.iconStringRes);
        icon.setTextColor(color);
        title.setText(data.title);
        title.setTextColor(color);

        Badge badge = badgeOf(data.type);
        TextView number = (TextView) view.findViewById(R.id.tabBadge);
        // The count shows only when it is above zero: 0 hides it and 3 shows "3". A type without a
        // badge gets null, which leaves the count empty and hidden.
        number.setVisibility(badge != null && badge.getNumber() > 0 ? View.VISIBLE : View.GONE);
        number.setText(badge == null ? "" : String.valueOf(badge.getNumber()));
        return view;
    }

    private Badge badgeOf(EventActivity.Type type) {
        // FEED and EVENT share badgeEvent; each of the other listed types has its own badge.
        switch (type) {
            case FEED:
            case EVENT:
                return activity.badgeEvent;
            case NOTIFICATIONS:
                return activity.badgeFlow;
            case SCHEDULE:
                return activity.badgeSchedule;
            case NETWORKING:
                return activity.badgeNetworking;
            default:
                return null;
        }
    }

    public static class Data {
        public EventActivity.Type type;
        public String title;
        public int iconStringRes;

        public Data(EventActivity.Type type, String title, int iconStringRes) {
            this.type = type;
            this.title = title;
            this.iconStringRes = iconStringRes;
        }
    }
}
