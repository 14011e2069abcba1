/*
 * Shows one RecyclerView row per named counter, built on the platform's two-line item. Each holder
 * finds its two text views once, and every bind writes a Data's name and count into them.
 */
package com.dalmeria.inevent.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Check-in counters: one row per counter, its name over its count.
 */
public class EventStatisticsAdapter extends BaseRecyclerAdapter<EventStatisticsAdapter.Data, EventStatisticsAdapter.ViewHolder> {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Data data = dataList.get(position);
        holder.name.setText(data.name);
        // Converted to text first, because setText with an int would look the number up as a
        // string resource id.
        holder.count.setText(String.valueOf(data.count));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView name, count;

        public ViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(android.R.id.text1);
            count = (TextView) view.findViewById(android.R.id.text2);
        }
    }

    /**
     * One counter row: the name goes to text1 and the count to text2.
     */
    public static class Data {
        public String name;
        public int count;

        public Data(String name, int count) {
            this.name = name;
            this.count = count;
        }
    }
}
