package com.dalmeria.inevent.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmeria.inevent.content.Lecture;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain list of activities (name and time), for pickers.
 */
public class ScheduleSimpleAdapter extends BaseAdapter {

    private List<Lecture> dataList = new ArrayList<>();

    public void setDataList(List<Lecture> dataList) {
        this.dataList = dataList != null ? dataList : new ArrayList<Lecture>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return dataList.get(position).getActivityID();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        Lecture lecture = dataList.get(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(lecture.getName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(ScheduleAdapter.formatTime(lecture));
        return view;
    }
}
