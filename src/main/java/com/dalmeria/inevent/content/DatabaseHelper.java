/*
 * Opens the app's SQLite file through ORMLite and owns its schema. onCreate makes every table
 * listed in TABLES, and onUpgrade replays the MigrationHelper steps for each version between the
 * stored one and DATABASE_VERSION. The DAO getters hand out ORMLite's per-class DAOs, which the
 * models use to read and write rows. Instances come from ContentHelper.getDbHelper, which keeps
 * one per application context.
 */
package com.dalmeria.inevent.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dalmeria.inevent.helper.Constants;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The app's SQLite database (Constants.DATABASE_NAME) through ORMLite. Upgrades run the
 * migrations of MigrationHelper, one version after the other.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String TAG = "DatabaseHelper";
    /**
     * Must stay at least the highest key of MigrationHelper.
     */
    public static final int DATABASE_VERSION = 98;

    /**
     * The tables onCreate makes.
     */
    private static final Class[] TABLES = {
            Person.class, Event.class, EventTool.class, CompanyTool.class, Tag.class, Category.class, Sponsor.class,
            SponsorLecture.class, LinkItem.class, Feed.class, PendingRequest.class, Lecture.class, Meeting.class,
            Notification.class, Chat.class, Badge.class
    };


    public DatabaseHelper(Context context) {
        // Android compares the version passed here with the stored one to choose between onCreate
        // and onUpgrade.
        super(context, Constants.DATABASE_NAME, null, DATABASE_VERSION, Constants.DATABASE_CONFIG);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            for (Class table : TABLES) {
                // Tables that already exist are left untouched, so a rerun does not fail on them.
                TableUtils.createTableIfNotExists(connectionSource, table);
            }
        } catch (SQLException e) {
            Log.e(TAG, "Can't create database", e);
            // Rethrown unchecked, so opening the database fails instead of going on without its
            // tables.
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs the migration of every version after oldVersion up to newVersion. Versions without an
     * entry are skipped, and a failing step (e.g. a column that already exists) is logged and
     * does not stop the others.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        MigrationHelper.populate();
        // Called before the versions are queued and again after the loop, so that calls bracket
        // this upgrade's list.
        MigrationHelper.clear();
        // From oldVersion 95 to newVersion 98 this queues 96, 97 and 98; oldVersion itself is left
        // out.
        for (int version = oldVersion + 1; version <= newVersion; version++) {
            MigrationHelper.add(version);
        }

        for (Integer version : MigrationHelper.getReady()) {
            MigrationHelper.Migration migration = MigrationHelper.get(version);
            // getReady may list a version that MigrationHelper has no step for; that version is
            // skipped.
            if (migration == null) {
                continue;
            }
            try {
                // Each migration does one thing, chosen in this order: a raw SQL statement wins,
                // then create, then drop, then drop-and-recreate. If none is set, nothing runs.
                if (migration.statement != null) {
                    db.execSQL(migration.statement);
                } else if (migration.create) {
                    TableUtils.createTableIfNotExists(connectionSource, migration.table);
                } else if (migration.drop) {
                    // ignoreErrors is true, so dropping a missing table does not throw.
                    TableUtils.dropTable(connectionSource, migration.table, true);
                } else if (migration.recreate) {
                    TableUtils.dropTable(connectionSource, migration.table, true);
                    TableUtils.createTable(connectionSource, migration.table);
                }
            } catch (SQLException | android.database.SQLException e) {
                // Both exception types are caught because execSQL throws Android's unchecked
                // SQLException while TableUtils throws java.sql.SQLException. The loop then goes
                // on with the next version.
                Log.e(TAG, "Migration " + version + " failed", e);
            }
        }
        MigrationHelper.clear();
    }

    // ORMLite keeps one DAO per class, so each getter hands back the same one.
    public Dao<Person, Integer> getPersonDao() throws SQLException {
        return getDao(Person.class);
    }

    public Dao<Event, Integer> getEventDao() throws SQLException {
        return getDao(Event.class);
    }

    public Dao<EventTool, Integer> getEventToolDao() throws SQLException {
        return getDao(EventTool.class);
    }

    public Dao<CompanyTool, Integer> getCompanyToolDao() throws SQLException {
        return getDao(CompanyTool.class);
    }

    public Dao<Tag, Integer> getTagDao() throws SQLException {
        return getDao(Tag.class);
    }

    public Dao<Category, Integer> getCategoryDao() throws SQLException {
        return getDao(Category.class);
    }

    public Dao<Sponsor, Integer> getSponsorDao() throws SQLException {
        return getDao(Sponsor.class);
    }

    public Dao<LinkItem, Integer> getLinkDao() throws SQLException {
        return getDao(LinkItem.class);
    }

    public Dao<Feed, Integer> getFeedDao() throws SQLException {
        return getDao(Feed.class);
    }

    public Dao<PendingRequest, Integer> getPendingRequestDao() throws SQLException {
        return getDao(PendingRequest.class);
    }

    public Dao<Lecture, Integer> getLectureDao() throws SQLException {
        return getDao(Lecture.class);
    }

    public Dao<Meeting, Integer> getMeetingDao() throws SQLException {
        return getDao(Meeting.class);
    }

    public Dao<Badge, Integer> getBadgeDao() throws SQLException {
        return getDao(Badge.class);
    }

    public Dao<Notification, Integer> getNotificationDao() throws SQLException {
        return getDao(Notification.class);
    }

    public Dao<Chat, Integer> getChatDao() throws SQLException {
        return getDao(Chat.class);
    }
}
