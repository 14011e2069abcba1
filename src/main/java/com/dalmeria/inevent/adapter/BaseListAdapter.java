/*
 * Keeps the rows of a ListView in its own list. setDataList replaces that list with a copy, the
 * two addToDataList methods append to it, and each of these calls notifyDataSetChanged so the list
 * redraws. Subclasses only build the row views; twoLines serves those whose row is a plain
 * two-line item.
 */
package com.dalmeria.inevent.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A ListView adapter over a list of T; subclasses write getView.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    protected List<T> dataList = new ArrayList<>();

    /**
     * Copies the list, so later changes to the caller's list don't reach the adapter; null gives
     * an empty list.
     */
    public void setDataList(List<T> list) {
        dataList = list != null ? new ArrayList<>(list) : new ArrayList<T>();
        notifyDataSetChanged();
    }

    public void addToDataList(List<T> list) {
        if (list != null) dataList.addAll(list);
        notifyDataSetChanged();
    }

    public void addToDataList(T item) {
        dataList.add(item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public T getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids change when setDataList replaces or reorders the rows.
        return position;
    }

    /**
     * A row of two lines (android's simple_list_item_2): text1 over text2.
     */
    protected static View twoLines(View convertView, ViewGroup parent, String text1, String text2) {
        // A recycled row is reused as it is, so convertView must be a simple_list_item_2 row from
        // the same list.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(text1);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(text2);
        return convertView;
    }
}
