package com.dalmeria.inevent.content;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.LruCache;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.helper.Constants;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Session state of the app: the signed-in user, the open event, the person being looked at and
 * the company's tool. The user and the event survive a restart: their ids are kept in
 * SharedPreferences and the rows in the database.
 */
public class GlobalContents {

    private static final String TAG = "GlobalContents";
    private static final String PREFERENCES = "GlobalContents";
    private static final String KEY_EVENT_ID = "currentEventID";
    private static final String KEY_PERSON_ID = "authenticatedPersonID";
    private static final String KEY_TOKEN_ID = "authenticatedTokenID";

    private static GlobalContents globalContents = null;
    private static volatile CompanyTool companyTool = null;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService imageExecutor = Executors.newFixedThreadPool(3);
    private final LruCache<String, Bitmap> imageCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /**
     * Last address asked for each view, so a late download does not overwrite a newer one.
     */
    private final Map<ImageView, String> imageRequests = new WeakHashMap<>();

    private Event currentEvent = null;
    private Person authenticatedUser = null;
    private boolean authenticatedUserLoaded = false;
    private Person currentPerson = null;
    private Lecture currentLecture = null;
    private WeakReference<Activity> eaActivity = null;

    private GlobalContents(Context context) {
        this.context = context;
    }

    public static synchronized GlobalContents getGlobalContents(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (globalContents == null || globalContents.context != appContext) {
            globalContents = new GlobalContents(appContext);
            companyTool = null;
        }
        return globalContents;
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /********************************************************************
     *     COMPANY TOOL
     */

    /**
     * Never null: the loaded tool, else the stored one of Constants.COMPANY_ID, else an empty
     * tool (every module off) until company.tool.get answers.
     */
    public static CompanyTool getCompanyTool(Context context) {
        CompanyTool tool = companyTool;
        if (tool != null) {
            return tool;
        }
        if (context != null) {
            try {
                tool = ContentHelper.getDbHelper(context).getCompanyToolDao().queryForId(Constants.COMPANY_ID);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (tool != null) {
            companyTool = tool;
            return tool;
        }
        return new CompanyTool();
    }

    public void setCompanyTool(CompanyTool tool) {
        companyTool = tool;
    }

    /********************************************************************
     *     EVENT
     */

    /**
     * The open event. After a restart it is read back from the database by the stored id.
     */
    public synchronized Event getCurrentEvent() {
        if (currentEvent == null) {
            int eventID = getPreferences().getInt(KEY_EVENT_ID, -1);
            if (eventID != -1) {
                try {
                    currentEvent = ContentHelper.getDbHelper(context).getEventDao().queryForId(eventID);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return currentEvent;
    }

    public synchronized void setCurrentEvent(Event event) {
        currentEvent = event;
    }

    /**
     * Keeps the open event's id, so the event is reopened after a restart.
     */
    public synchronized void storeCurrentEventForSession() {
        if (currentEvent != null) {
            getPreferences().edit().putInt(KEY_EVENT_ID, currentEvent.getEventID()).apply();
        }
    }

    /**
     * Leaves the event: forgets it in memory and in the preferences.
     */
    public synchronized void destroyCurrentEventForSession() {
        currentEvent = null;
        getPreferences().edit().remove(KEY_EVENT_ID).apply();
    }

    /********************************************************************
     *     PEOPLE
     */

    /**
     * The signed-in user, or null when signed out. After a restart it is read back from the
     * database by the stored id, with the stored token.
     */
    public synchronized Person getAuthenticatedUser() {
        if (authenticatedUser == null && !authenticatedUserLoaded) {
            authenticatedUserLoaded = true;
            SharedPreferences preferences = getPreferences();
            if (preferences.contains(KEY_PERSON_ID)) {
                try {
                    Person person = ContentHelper.getDbHelper(context).getPersonDao()
                            .queryForId(preferences.getInt(KEY_PERSON_ID, 0));
                    if (person != null) {
                        String tokenID = preferences.getString(KEY_TOKEN_ID, "");
                        if (!tokenID.isEmpty()) {
                            person.setTokenID(tokenID);
                        }
                        authenticatedUser = person;
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return authenticatedUser;
    }

    /**
     * null signs out. The caller stores the Person row itself (saveToBD); this keeps its id and
     * token.
     */
    public synchronized void setAuthenticatedUser(Person user) {
        authenticatedUser = user;
        authenticatedUserLoaded = true;
        SharedPreferences.Editor editor = getPreferences().edit();
        if (user == null) {
            editor.remove(KEY_PERSON_ID).remove(KEY_TOKEN_ID);
        } else {
            editor.putInt(KEY_PERSON_ID, user.getPersonID()).putString(KEY_TOKEN_ID, user.getTokenID());
        }
        editor.apply();
    }

    /**
     * The person whose page is being opened (e.g. from the networking list).
     */
    public synchronized Person getCurrentPerson() {
        return currentPerson;
    }

    public synchronized void setCurrentPerson(Person person) {
        currentPerson = person;
    }

    /**
     * The activity being opened (from the schedule).
     */
    public synchronized Lecture getCurrentLecture() {
        return currentLecture;
    }

    public synchronized void setCurrentLecture(Lecture lecture) {
        currentLecture = lecture;
    }

    /********************************************************************
     *     IMAGES
     */

    /**
     * Downloads url on a background thread and shows it in target. Empty addresses are ignored;
     * a failed download leaves the view as it was.
     */
    public void getImageLoader(final String url, final ImageView target) {
        if (url == null || url.trim().isEmpty() || target == null) {
            return;
        }
        Bitmap cached = imageCache.get(url);
        synchronized (imageRequests) {
            imageRequests.put(target, url);
        }
        if (cached != null) {
            target.setImageBitmap(cached);
            return;
        }
        imageExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = downloadBitmap(url);
                if (bitmap == null) {
                    return;
                }
                imageCache.put(url, bitmap);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (imageRequests) {
                            if (!url.equals(imageRequests.get(target))) {
                                return;
                            }
                            imageRequests.remove(target);
                        }
                        target.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    private static Bitmap downloadBitmap(String address) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setInstanceFollowRedirects(true);
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            InputStream stream = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(stream);
            } finally {
                stream.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "Image not loaded: " + address, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /********************************************************************
     *     SCREENS
     */

    /**
     * Transition for opening a screen; call right after startActivity.
     */
    public static void slideTransitionBegin(Activity activity) {
        if (activity != null) {
            activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }
    }

    /**
     * Transition for leaving a screen; call right after finish.
     */
    public static void slideTransitionFinish(Activity activity) {
        if (activity != null) {
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
        }
    }

    public static void setSwipeRefreshColors(android.support.v4.widget.SwipeRefreshLayout layout) {
        layout.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent);
    }

    /**
     * The open event screen (EventActivity), kept weakly.
     */
    public void setEAActivity(Activity activity) {
        eaActivity = new WeakReference<>(activity);
    }

    /**
     * Shows the open event's ad over activity, when the ad service has one (its stand-in never has).
     */
    public void loadAdvertisement(Activity activity) {
        Event event = getCurrentEvent();
        if (event != null) {
            ads.AdService.show(activity, event.getEventID());
        }
    }

    public static void setStatusBarColor(Activity activity) {
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
        }
    }
}
