/*
 * Builds the choices for a single-choice track filter. The constructor puts a synthetic all-tracks
 * entry with id -1 ahead of the given tags, and getItemPosition maps a tag back to its row by id.
 * getView draws each track's name with a coloured dot sized in density-independent pixels, and the
 * all-tracks row gets no dot.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Tag;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-choice list of tracks. Position 0 is "all tracks", a Tag with id -1 (no filter).
 */
public class ScheduleTrackAdapter extends BaseAdapter {

    private final Context context;
    private final List<Tag> dataList = new ArrayList<>();

    public ScheduleTrackAdapter(Context context, List<Tag> tagList) {
        this.context = context;
        // Added first so it always sits at position 0, the row getItemPosition falls back to.
        dataList.add(new AllTracks(context.getString(R.string.allTracks)));
        dataList.addAll(tagList);
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Tag getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return dataList.get(position).getId();
    }

    /** Position of the track with the tag's id; 0 (all tracks) when absent. */
    public int getItemPosition(Tag tag) {
        for (int i = 0; i < dataList.size(); i++) {
            // Matches on id alone, so the first row with that id wins; a tag with id -1 lands on
            // the all-tracks row.
            if (dataList.get(i).getId() == tag.getId()) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        }
        Tag tag = dataList.get(position);
        TextView text = (TextView) view;
        text.setText(tag.getName());
        GradientDrawable dot = null;
        // The all-tracks entry has no colour to parse, so it gets no dot.
        if (tag.getId() != -1) {
            dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(Color.parseColor(tag.getColor()));
            dot.setBounds(0, 0, size(12), size(12));
        }
        text.setCompoundDrawablePadding(size(8));
        // Passing null for the all-tracks row also clears a dot left on a recycled view.
        // setCompoundDrawables draws with the bounds set above, which is why they are given.
        text.setCompoundDrawables(dot, null, null, null);
        return view;
    }

    private int size(int dp) {
        // Truncates to whole pixels: at density 2.75, 12 dp gives 33 and 8 dp gives 22.
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    private static class AllTracks extends Tag {
        private final String name;

        AllTracks(String name) {
            this.name = name;
        }

        @Override
        public int getId() {
            return -1;
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
