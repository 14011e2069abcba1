/*
 * Fills menu rows for a ListView. It inflates adapter_menu_event only when there is no recycled
 * view, and it keeps the found text views in a ViewHolder stored as the view's tag. Each bind also
 * writes the row's tag number into that holder, so code that has only the row view can tell which
 * entry it is. One row can be marked as selected, which gives it a background color.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.R;

/**
 * Rows of a menu: an icon glyph, a title (with the badge count, if any) and a subtitle. Each row's
 * ViewHolder is its view's tag, and holder.identification.id is the row's Data.tag.
 */
public class MenuEventAdapter extends BaseListAdapter<MenuEventAdapter.Data> {

    private Context context;
    /**
     * -1 matches no position, so by default no row is highlighted.
     */
    private int selectedPosition = -1;

    public MenuEventAdapter(Context context) {
        this.context = context;
    }

    /** The highlighted row; -1 for none. */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Each row's id is its tag number, not its position.
        return dataList.get(position).tag;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_menu_event, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Data data = dataList.get(position);
        // Rewritten on every bind, because the holder moves between positions as views are
        // recycled.
        holder.identification.id = data.tag;
        holder.icon.setText(data.icon);
        // A positive badge is appended to the title: "News" with a badge of 3 reads "News (3)",
        // and 0 or less shows the bare title.
        holder.title.setText(data.badge > 0 ? data.title + " (" + data.badge + ")" : data.title);
        holder.subtitle.setText(data.subtitle);
        // Every other row is reset to color 0, because a recycled view keeps whatever background
        // it last had.
        convertView.setBackgroundColor(position == selectedPosition ? 0x22000000 : 0);
        return convertView;
    }

    public static class Data {
        public String title;
        public String subtitle;
        public String icon;
        public int tag;
        public int badge;
    }

    public static class Identification {
        public int id;
    }

    public static class ViewHolder {
        public Identification identification = new Identification();
        public TextView icon;
        public TextView title;
        public TextView subtitle;

        public ViewHolder(View view) {
            icon = (TextView) view.findViewById(R.id.menuIcon);
            title = (TextView) view.findViewById(R.id.menuTitle);
            subtitle = (TextView) view.findViewById(R.id.menuSubtitle);
        }
    }
}
