/*
 * Lists LinkItems as rows with the title over the link. The click listener is attached once, when
 * a holder is made, and each bind stores the current LinkItem as the row's tag. A click passes
 * that row view to the base listener, which can read the item from the tag.
 */
package com.dalmeria.inevent.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.LinkItem;

/**
 * The company's links; each row's tag is its LinkItem.
 */
public class LinkAdapter extends BaseRecyclerAdapter<LinkItem, LinkAdapter.ViewHolder> {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_link, parent, false));
        // The listener field is read at click time, so a listener set after the holders exist
        // still gets clicks; with none set, a click does nothing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onClickListener != null) {
                    onClickListener.onItemClick(view, holder);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        LinkItem item = getItem(position);
        // Set on every bind, so a reused row's tag is always the item it currently shows.
        holder.itemView.setTag(item);
        holder.title.setText(item.getTitle());
        holder.link.setText(item.getLink());
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView link;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            link = (TextView) itemView.findViewById(R.id.link);
        }
    }
}
