/*
 * Flattens sections into the single position range a ListView expects: each section contributes
 * its header, when it has one, and then its rows. getItem, getItemViewType, isEnabled, getView and
 * onItemClick all map a position through locate, so subclasses answer only by section and row.
 * Header positions get view type 0, are disabled, return null from getItem and never reach
 * onRowItemClick.
 */
package com.dalmeria.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * A list adapter made of sections, each an optional header followed by its rows. Set it also as
 * the list's OnItemClickListener to get row clicks as onRowItemClick (headers are not clickable).
 */
public abstract class SectionAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ROW = 1;

    public abstract int numberOfSections();

    public abstract int numberOfRows(int section);

    public abstract boolean hasSectionHeaderView(int section);

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    public abstract View getRowView(int section, int row, View convertView, ViewGroup parent);

    public abstract Object getRowItem(int section, int row);

    public abstract void onRowItemClick(AdapterView<?> parent, View view, int section, int row, long id);

    /**
     * {section, row} of a list position; row -1 is the section's header.
     */
    private int[] locate(int position) {
        // Walks the sections in order, so each lookup costs one pass over the sections before it.
        // Take section 0 with a header and 2 rows and section 1 without a header: position 0 is
        // {0, -1}, position 2 is {0, 1} and position 3 is {1, 0}.
        for (int section = 0; section < numberOfSections(); section++) {
            if (hasSectionHeaderView(section)) {
                if (position == 0) {
                    return new int[]{section, -1};
                }
                position--;
            }
            int rows = numberOfRows(section);
            if (position < rows) {
                return new int[]{section, position};
            }
            position -= rows;
        }
        // A position at or past getCount throws, so locate and getCount must agree on the same
        // answers from the subclass.
        throw new IndexOutOfBoundsException();
    }

    @Override
    public int getCount() {
        int count = 0;
        for (int section = 0; section < numberOfSections(); section++) {
            count += numberOfRows(section) + (hasSectionHeaderView(section) ? 1 : 0);
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        int[] at = locate(position);
        return at[1] < 0 ? null : getRowItem(at[0], at[1]);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when sections above are added or removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two types, matching TYPE_HEADER and TYPE_ROW, so the list recycles header views only
        // into headers and row views only into rows; getView relies on that for convertView.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[1] < 0 ? TYPE_HEADER : TYPE_ROW;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == TYPE_ROW;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] at = locate(position);
        return at[1] < 0 ? getSectionHeaderView(at[0], convertView, parent)
                : getRowView(at[0], at[1], convertView, parent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int[] at = locate(position);
        if (at[1] >= 0) {
            onRowItemClick(parent, view, at[0], at[1], id);
        }
    }
}
