package com.dalmeria.inevent;

import com.dalmeria.inevent.helper.NetworkHelper;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;

import stubserver.ApiServer;

/**
 * The app as the tests run it: the server replacement is started on loopback first and the app
 * pointed at it, and each test's app gets a new default bus, as a new process would.
 */
public class TestInEvent extends InEvent {

    private static ApiServer server;

    @Override
    public void onCreate() {
        try {
            if (server == null) {
                server = ApiServer.start(0);
            }
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        System.setProperty(NetworkHelper.SERVER_PROPERTY, server.getBaseUrl());
        super.onCreate();
    }
}
