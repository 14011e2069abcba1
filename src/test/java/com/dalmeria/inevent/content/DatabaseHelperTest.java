package com.dalmeria.inevent.content;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalmeria.inevent.AppTest;
import com.dalmeria.inevent.helper.Constants;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DatabaseHelperTest extends AppTest {

    @Test
    public void anOlderDatabaseIsUpgradedByTheMigrationsOfEachLaterVersion() throws Exception {
        // The boot's company tool save is let through first, as it writes to the database.
        booted();
        ContentHelper.getDbHelper(app()).close();
        File file = app().getDatabasePath(Constants.DATABASE_NAME);
        app().deleteDatabase(Constants.DATABASE_NAME);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE `companyTool` (`companyID` INTEGER PRIMARY KEY, `feed` BOOLEAN)");
        old.execSQL("INSERT INTO `companyTool` (`companyID`, `feed`) VALUES (331, 1)");
        old.setVersion(94);
        old.close();

        DatabaseHelper helper = new DatabaseHelper(app());
        SQLiteDatabase db = helper.getWritableDatabase();

        // 95 adds proximity; 96 creates the pending requests; 97 and 98 name tables this old
        // database lacks, and do not stop the others.
        Cursor cursor = db.rawQuery("SELECT `proximity`, `feed` FROM `companyTool`", null);
        assertTrue(cursor.moveToFirst());
        assertEquals(0, cursor.getInt(0));
        assertEquals(1, cursor.getInt(1));
        cursor.close();
        assertTrue(helper.getPendingRequestDao().isTableExists());
        assertEquals(DatabaseHelper.DATABASE_VERSION, db.getVersion());
        helper.close();
    }
}
