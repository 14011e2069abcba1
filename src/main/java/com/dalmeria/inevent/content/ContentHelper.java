package com.dalmeria.inevent.content;

import android.content.Context;

/**
 * Entry to the local data: one DatabaseHelper for the whole app.
 */
public class ContentHelper {

    private static ContentHelper contentHelper = null;
    private static DatabaseHelper dbHelper = null;
    private static Context dbContext = null;

    private ContentHelper() {
    }

    public static synchronized ContentHelper getContentHelper(Context context) {
        if (contentHelper == null) {
            contentHelper = new ContentHelper();
        }
        return contentHelper;
    }

    /**
     * Made on first use with the application context, then shared while that application lives.
     */
    public static synchronized DatabaseHelper getDbHelper(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (dbHelper == null || dbContext != appContext) {
            dbHelper = new DatabaseHelper(appContext);
            dbContext = appContext;
        }
        return dbHelper;
    }

    /**
     * Stores the signed-in person and makes it the session's user.
     */
    public void insertAuthenticatedUser(Person person, Context context) {
        person.saveToBD(context);
        GlobalContents.getGlobalContents(context).setAuthenticatedUser(person);
    }
}
