/*
 * Shows each Lecture in the list as a two-line Android row, with its name over its formatted time.
 * The lecture's activity id is the row id, so a picker's selection yields that id directly.
 */
package com.dalmeria.inevent.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.content.Lecture;

/**
 * Plain list of activities (name and time), for pickers.
 */
public class ScheduleSimpleAdapter extends BaseListAdapter<Lecture> {

    @Override
    public long getItemId(int position) {
        return dataList.get(position).getActivityID();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A new row is inflated only when no recycled view is offered; otherwise the old row is
        // refilled below.
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        Lecture lecture = dataList.get(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(lecture.getName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(ScheduleAdapter.formatTime(lecture));
        return view;
    }
}
