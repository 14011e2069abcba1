/*
 * Shows each quick action of the More tab as an icon glyph over a title, both given as string
 * resource ids in Data. getType lets a click handler map a tapped position back to its action.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.R;

/**
 * The quick actions grid of the More tab: an icon and a title per action.
 */
public class MoreAdapter extends BaseListAdapter<MoreAdapter.Data> {

    public enum Type { QUESTION, COMMENT, QUIZ, FEEDBACK, MATERIAL }

    public static class Data {
        public final Type type;
        /**
         * Both title and icon are string resource ids, which setText(int) looks up.
         */
        public final int title;
        public final int icon;

        public Data(Type type, int title, int icon) {
            this.type = type;
            this.title = title;
            this.icon = icon;
        }
    }

    private final Context context;

    public MoreAdapter(Context context) {
        this.context = context;
    }

    public Type getType(int position) {
        return dataList.get(position).type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated only when no row is recycled; the texts are set on every call either way.
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_more, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.icon)).setText(getItem(position).icon);
        ((TextView) convertView.findViewById(R.id.title)).setText(getItem(position).title);
        return convertView;
    }
}
