/*
 * Keeps the typed answer options in a list it shares with ArrayAdapter. Items appended with
 * addItem show as simple text rows and are returned by getItemList.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer options typed for a new quiz, one text row each.
 */
public class OptionAdapter extends ArrayAdapter<String> {

    private List<String> itemList;

    public OptionAdapter(Context context) {
        this(context, new ArrayList<String>());
    }

    private OptionAdapter(Context context, List<String> itemList) {
        super(context, android.R.layout.simple_list_item_1, itemList);
        this.itemList = itemList;
    }

    public void addItem(String item) {
        // ArrayAdapter.add appends to the shared list and, by default, notifies the view.
        add(item);
    }

    public List<String> getItemList() {
        return itemList;
    }
}
