package com.dalmeria.inevent.helper;

import android.view.View;

/**
 * The views a screen shows instead of its content: nothing to show, or no network.
 */
public class UnavailableContent {

    private final View layoutEmpty;
    private final View layoutNoNetwork;

    public UnavailableContent(View layoutEmpty, View layoutNoNetwork) {
        this.layoutEmpty = layoutEmpty;
        this.layoutNoNetwork = layoutNoNetwork;
    }
}
