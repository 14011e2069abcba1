package com.dalmeria.inevent.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Bluetooth LE printers found by a scan: name over address.
 */
public class PrintersAdapter extends BaseAdapter {

    private final List<Data> dataList = new ArrayList<>();

    public void addToDataList(Data data) {
        dataList.add(data);
        notifyDataSetChanged();
    }

    public void resetDataList() {
        dataList.clear();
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        Data data = dataList.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(data.name);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(data.address);
        return convertView;
    }

    public static class Data {
        public String address;
        public String name;

        public Data(String address, String name) {
            this.address = address;
            this.name = name;
        }
    }
}
