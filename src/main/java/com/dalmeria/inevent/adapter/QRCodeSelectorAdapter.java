/*
 * Lists the QR-code modes as two-line rows, title over text, using the shared twoLines helper.
 */
package com.dalmeria.inevent.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.dalmeria.inevent.ScannerActivity.TYPE;

/**
 * The QR-code modes, each a title over its explanation.
 */
public class QRCodeSelectorAdapter extends BaseListAdapter<QRCodeSelectorAdapter.Data> {

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return twoLines(convertView, parent, dataList.get(position).title, dataList.get(position).text);
    }

    public static class Data {
        /**
         * Not shown in the row; it lets the caller tell, through getItem, which mode a picked item
         * stands for.
         */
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
