/*
 * Declares a single method that reports an EventActivity.Type for the implementing object.
 */
package com.dalmeria.inevent.listener;

import com.dalmeria.inevent.EventActivity;

public interface InEventFragment {
    EventActivity.Type getType();
}
