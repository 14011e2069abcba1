/*
 * Feeds a multiple-choice list with tags from the caller's own list, drawing each name in its ARGB
 * colour. The tag id is the row id, so checked rows map back to tags.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import java.util.List;

/**
 * Interest tags for a multiple-choice list, each in its colour; the item id is the tag's id.
 */
public class TagsAdapter extends BaseListAdapter<TagsAdapter.Data> {

    private final Context context;

    public TagsAdapter(Context context, List<Data> dataList) {
        this.context = context;
        // The given list is kept as it is, not copied.
        this.dataList = dataList;
    }

    @Override
    public long getItemId(int position) {
        return dataList.get(position).tagID;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
        }
        CheckedTextView text = (CheckedTextView) view;
        text.setText(getItem(position).name);
        // Set on every bind so a recycled row never keeps an earlier tag's colour.
        text.setTextColor(getItem(position).color);
        return view;
    }

    public static class Data {
        public int tagID;
        public String name;
        /**
         * ARGB.
         */
        public int color;
    }
}
