package com.dalmeria.inevent.adapter;

import android.support.v7.widget.RecyclerView;

/**
 * Base of the networking lists: the items and row click listener of BaseRecyclerAdapter. Set the
 * listener before the adapter makes its first holders (they keep the one they were given).
 */
public abstract class NetworkingBaseAdapter<T, VH extends RecyclerView.ViewHolder> extends BaseRecyclerAdapter<T, VH> {
}
