package com.dalmeria.inevent;

import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.helper.Tracking;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;

import stubserver.ApiServer;

/**
 * The app as the tests run it: the server replacement is started on loopback first and the app
 * pointed at it, and each test's app gets a new default bus and analytics queue (which keeps its
 * app), as a new process would.
 */
public class TestInEvent extends InEvent {

    static ApiServer server;

    @Override
    public void onCreate() {
        try {
            if (server == null) {
                server = ApiServer.start(0);
            }
            for (Field field : new Field[]{EventBus.class.getDeclaredField("defaultInstance"), Tracking.class.getDeclaredField("instance")}) {
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        System.setProperty(NetworkHelper.SERVER_PROPERTY, server.getBaseUrl());
        super.onCreate();
    }
}
