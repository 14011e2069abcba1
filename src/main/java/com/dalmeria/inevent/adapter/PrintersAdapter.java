package com.dalmeria.inevent.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Bluetooth LE printers found by a scan: name over address.
 */
public class PrintersAdapter extends BaseListAdapter<PrintersAdapter.Data> {

    public void resetDataList() {
        dataList.clear();
        notifyDataSetChanged();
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
