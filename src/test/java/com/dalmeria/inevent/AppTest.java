package com.dalmeria.inevent;

import android.os.Looper;

import com.dalmeria.inevent.helper.BTCheckInHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the app (TestInEvent) booted by Robolectric, and every event posted on the
 * bus while a test runs, for the test to wait on.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected final List<Object> events = new CopyOnWriteArrayList<>();

    @Before
    public void listen() {
        EventBus.getDefault().register(this);
        // BTCheckInHelper keeps the process's first EventActivity, here an earlier test's
        BTCheckInHelper.getInstance(app()).dispose();
    }

    @After
    public void stopListening() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onAnyEvent(Object event) {
        events.add(event);
    }

    protected InEvent app() {
        return (InEvent) RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Waits for the first event of the type posted since the test began, and takes it off the list.
     */
    protected <T> T await(Class<T> type) {
        Object[] found = new Object[1];
        waitFor(() -> {
            for (Object event : events) {
                if (type.isInstance(event)) {
                    found[0] = event;
                    return true;
                }
            }
            return false;
        });
        events.remove(found[0]);
        return type.cast(found[0]);
    }
}
