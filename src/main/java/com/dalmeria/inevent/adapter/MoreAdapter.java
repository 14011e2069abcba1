package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmeria.inevent.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The quick actions grid of the More tab: an icon and a title per action.
 */
public class MoreAdapter extends BaseAdapter {

    public enum Type { QUESTION, COMMENT, QUIZ, FEEDBACK, MATERIAL }

    public static class Data {
        public final Type type;
        public final int title;
        public final int icon;

        public Data(Type type, int title, int icon) {
            this.type = type;
            this.title = title;
            this.icon = icon;
        }
    }

    private final Context context;
    private List<Data> dataList = new ArrayList<>();

    public MoreAdapter(Context context) {
        this.context = context;
    }

    public void setDataList(List<Data> dataList) {
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    public Type getType(int position) {
        return dataList.get(position).type;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Data getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_more, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.icon)).setText(getItem(position).icon);
        ((TextView) convertView.findViewById(R.id.title)).setText(getItem(position).title);
        return convertView;
    }
}
