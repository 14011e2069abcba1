/*
 * Wraps EventBus register and unregister in isRegistered checks, so they can run in every onResume
 * and onPause without double registration; a null bus or subscriber does nothing.
 */
package com.dalmeria.inevent.helper;

import org.greenrobot.eventbus.EventBus;

/**
 * Registers and unregisters subscribers once: calling either twice is harmless.
 */
public class EventBusHelper {

    public static synchronized void register(EventBus bus, Object subscriber) {
        if (bus == null || subscriber == null) return;
        if (!bus.isRegistered(subscriber)) {
            bus.register(subscriber);
        }
    }

    public static synchronized void unregister(EventBus bus, Object subscriber) {
        if (bus == null || subscriber == null) return;
        if (bus.isRegistered(subscriber)) {
            bus.unregister(subscriber);
        }
    }
}
