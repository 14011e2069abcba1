/*
 * Holds a RecyclerView adapter's items and one row click listener for its subclasses, which bind
 * the rows and decide when to call onItemClick. setDataList replaces every row with a copy of the
 * given list, while addToDataList appends and reports only the new range to the view.
 */
package com.dalmeria.inevent.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's RecyclerView adapters: keeps the items and the row click listener.
 */
public abstract class BaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected List<T> dataList = new ArrayList<>();
    protected OnClickListener<VH> onClickListener;

    public void setDataList(List<T> dataList) {
        this.dataList = dataList != null ? new ArrayList<>(dataList) : new ArrayList<T>();
        notifyDataSetChanged();
    }

    public void addToDataList(List<T> list) {
        // Read before addAll: with 5 rows and 3 added, rows 5 to 7 are reported as inserted. The
        // list must not be null.
        int start = dataList.size();
        dataList.addAll(list);
        notifyItemRangeInserted(start, list.size());
    }

    public T getItem(int position) {
        return dataList.get(position);
    }

    public void setOnClickListener(OnClickListener<VH> onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public interface OnClickListener<VH extends RecyclerView.ViewHolder> {
        void onItemClick(View view, VH viewHolder);
    }
}
