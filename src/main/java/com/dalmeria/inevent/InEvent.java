package com.dalmeria.inevent;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.service.ApplicationSubscribers;
import com.dalmeria.inevent.service.CheckInOutService;
import com.dalmeria.inevent.service.CompanyService;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.FeedService;
import com.dalmeria.inevent.service.LectureService;
import com.dalmeria.inevent.service.LinkService;
import com.dalmeria.inevent.service.NotificationService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.inevent.service.SignInService;
import com.dalmeria.inevent.service.SpeakerService;
import com.dalmeria.inevent.service.SponsorService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The application: creates the database and the session state, and creates and registers every
 * service on the bus (none registers itself), then loads the company's tool settings.
 */
public class InEvent extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        EventBus bus = EventBus.getDefault();

        ContentHelper.getDbHelper(this).getWritableDatabase();
        GlobalContents.getGlobalContents(this);

        EventBusHelper.register(bus, this);
        EventBusHelper.register(bus, new PersonService(bus));
        EventBusHelper.register(bus, new SignInService(bus));
        EventBusHelper.register(bus, new SponsorService(bus));
        EventBusHelper.register(bus, new CheckInOutService(bus));
        EventBusHelper.register(bus, new CompanyService(bus));
        EventBusHelper.register(bus, new EventService(bus));
        EventBusHelper.register(bus, new FeedService(bus));
        EventBusHelper.register(bus, new LectureService(bus));
        EventBusHelper.register(bus, new LinkService(bus));
        EventBusHelper.register(bus, new SpeakerService(bus));
        EventBusHelper.register(bus, new NotificationService(bus));
        new ApplicationSubscribers(this);

        bus.post(new CompanyService.LoadCompanyToolEvent(this));
    }

    /**
     * Signs the user out: the session's user and event are dropped, the task's screens are closed,
     * and the sign-in screen opens over MainActivity, where every screen without an event goes
     * (Back lands there signed out).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnauthorized(UnauthorizedEvent ev) {
        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        globalContents.setAuthenticatedUser(null);
        globalContents.destroyCurrentEventForSession();

        Intent main = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivities(new Intent[]{main, new Intent(this, SignInActivity.class)});
    }

    /**
     * Opens the system share chooser with the text, and the picture's address when there is one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShareIntent(ShareIntentEvent ev) {
        String text = ev.picture == null ? ev.text : ev.text + " " + ev.picture;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);

        Intent chooser = Intent.createChooser(intent, getString(R.string.app_name));
        if (!(ev.context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        (ev.context != null ? ev.context : this).startActivity(chooser);
    }

    public static class UnauthorizedEvent {}

    public static class ShareIntentEvent {
        public String text;
        public String picture;
        public Context context;

        public ShareIntentEvent(String text, String picture, Context context) {
            this.text = text;
            this.picture = picture;
            this.context = context;
        }
    }
}
