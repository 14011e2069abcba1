package com.dalmeria.inevent.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.ScannerActivity.TYPE;

/**
 * The QR-code modes, each a title over its explanation.
 */
public class QRCodeSelectorAdapter extends BaseListAdapter<QRCodeSelectorAdapter.Data> {

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        Data data = dataList.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(data.title);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(data.text);
        return convertView;
    }

    public static class Data {
        public TYPE type;
        public String title;
        public String text;

        public Data(TYPE type, String title, String text) {
            this.type = type;
            this.title = title;
            this.text = text;
        }
    }
}
