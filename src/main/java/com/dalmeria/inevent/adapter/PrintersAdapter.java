/*
 * Lists scanned printers as two-line rows with the name over the address; resetDataList empties
 * the list and redraws it.
 */
package com.dalmeria.inevent.adapter;

import android.view.View;
import android.view.ViewGroup;

/**
 * Bluetooth LE printers found by a scan: name over address.
 */
public class PrintersAdapter extends BaseListAdapter<PrintersAdapter.Data> {

    public void resetDataList() {
        setDataList(null);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return twoLines(convertView, parent, dataList.get(position).name, dataList.get(position).address);
    }

    public static class Data {
        public String address;
        public String name;

        /**
         * Takes the address first, although the row shows the name on top.
         */
        public Data(String address, String name) {
            this.address = address;
            this.name = name;
        }
    }
}
