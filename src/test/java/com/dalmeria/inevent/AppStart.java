package com.dalmeria.inevent;

import android.os.Looper;

import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.GlobalContents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's run (scripts/start.sh), not a test: the app under Robolectric, its host,
 * against the server replacement that the script started on loopback. It boots the application
 * (database, services, the company's tool settings) and prints what it loaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = InEvent.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        InEvent app = (InEvent) RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + 10000;
        while (GlobalContents.getCompanyTool(app).getCompanyID() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        CompanyTool tool = GlobalContents.getCompanyTool(app);
        System.out.println(app.getString(R.string.app_name) + " started; company " + tool.getCompanyID()
                + ", tabs: " + tool.getTabText("feed", "-") + ", " + tool.getTabText("schedule", "-") + ", "
                + tool.getTabText("networking", "-") + ", " + tool.getTabText("more", "-"));
    }
}
