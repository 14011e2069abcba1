/*
 * Keeps the schema upgrade steps for the local database as a table from version number to one
 * step, plus a list of version numbers gathered by callers. populate fills the table once. get
 * then looks up a step by version, so populate must run first, because the table stays null until
 * then. Each step is a Migration made by one factory: a raw SQL statement, or a create, recreate
 * or drop of the table mapped by a model class. The ready list is separate shared state, reset by
 * clear and grown by add.
 */
package com.dalmeria.inevent.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MigrationHelper {

    /**
     * Version-to-step table, null until populate runs, so a call to get before that throws a
     * NullPointerException.
     */
    public static HashMap<Integer, Migration> migrations = null;
    /**
     * Version numbers collected through add; it stays null until clear or add first creates it.
     */
    public static List<Integer> ready = null;

    /**
     * Swaps in a new empty list instead of emptying the old one, so any list already handed out by
     * getReady keeps its old contents.
     */
    public static void clear() {
        ready = new ArrayList<Integer>();
    }

    public static void populate() {
        // The null check makes populate run only once, so repeated calls neither rebuild the table
        // nor replace steps.
        if (migrations == null) {
            migrations = new HashMap<>();
            // Keys run without a gap from 76 to 98, which gives 23 steps, one per version. Steps
            // add a new table for a class, change existing tables with ALTER TABLE statements, or
            // rebuild the Feed and Sponsor tables.
            migrations.put(76, Migration.create(LinkItem.class));
            migrations.put(77, Migration.statement("ALTER TABLE `feed` ADD COLUMN approved BOOLEAN DEFAULT 0;"));
            migrations.put(78, Migration.statement("ALTER TABLE `event` ADD COLUMN pos INTEGER DEFAULT 0;"));
            migrations.put(79, Migration.statement("ALTER TABLE `feed` ADD COLUMN pinned BOOLEAN DEFAULT 0;"));
            migrations.put(80, Migration.statement("ALTER TABLE `feed` ADD COLUMN comments INTEGER DEFAULT 0;"));
            migrations.put(81, Migration.recreate(Feed.class));
            migrations.put(82, Migration.statement("ALTER TABLE `person` ADD COLUMN summary TEXT DEFAULT '';"));
            migrations.put(83, Migration.statement("ALTER TABLE `sponsor` ADD COLUMN category TEXT DEFAULT '';"));
            migrations.put(84, Migration.statement("ALTER TABLE `companyTool` ADD COLUMN blockTelephones BOOLEAN DEFAULT 0;"));
            migrations.put(85, Migration.statement("ALTER TABLE `companyTool` ADD COLUMN registration BOOLEAN DEFAULT 0;"));
            migrations.put(86, Migration.statement("ALTER TABLE `lecture` ADD COLUMN hasFeedback BOOLEAN DEFAULT 0;"));
            migrations.put(87, Migration.statement("ALTER TABLE `lecture` ADD COLUMN hasMaterial BOOLEAN DEFAULT 0;"));
            migrations.put(88, Migration.statement("ALTER TABLE `lecture` ADD COLUMN hasQuiz BOOLEAN DEFAULT 0;"));
            migrations.put(89, Migration.create(SponsorLecture.class));
            migrations.put(90, Migration.create(Category.class));
            migrations.put(91, Migration.recreate(Sponsor.class));
            migrations.put(92, Migration.statement("ALTER TABLE `chat` ADD COLUMN unreadMessages INTEGER DEFAULT 0;"));
            migrations.put(93, Migration.statement("ALTER TABLE `companyTool` ADD COLUMN qrCode BOOLEAN DEFAULT 0;"));
            migrations.put(94, Migration.statement("ALTER TABLE `companyTool` ADD COLUMN dataCollector BOOLEAN DEFAULT 0;"));
            migrations.put(95, Migration.statement("ALTER TABLE `companyTool` ADD COLUMN proximity BOOLEAN DEFAULT 0;"));
            migrations.put(96, Migration.create(PendingRequest.class));
            migrations.put(97, Migration.statement("ALTER TABLE `person` ADD COLUMN sponsor BOOLEAN DEFAULT 0;"));
            migrations.put(98, Migration.statement("ALTER TABLE `lecture` ADD COLUMN oversize INTEGER DEFAULT 0;"));
        }
    }

    /**
     * Returns the shared list itself, not a copy, and returns null if neither clear nor add has
     * run yet.
     */
    public static List<Integer> getReady() {
        return ready;
    }

    /**
     * Returns null for a version that has no entry, for example 75 or 99.
     */
    public static Migration get(int version) {
        return migrations.get(version);
    }

    /**
     * Creates the list on first use, so add works without a call to clear first. Duplicate
     * versions are kept as separate entries.
     */
    public static void add(int version) {
        if (ready == null) {
            ready = new ArrayList<Integer>();
        }
        ready.add(version);
    }

    /**
     * Describes one upgrade step. Each factory sets only one of statement, create, drop or
     * recreate, and the three table factories also record the model class in table.
     */
    public static class Migration {
        public String statement = null;
        public boolean create = false;
        public boolean drop = false;
        public boolean recreate = false;
        /**
         * Model class whose table the create, drop or recreate step works on; it stays null for
         * statement steps.
         */
        public Class table = null;

        public static Migration statement(String statement) {
            Migration migration = new Migration();
            migration.statement = statement;
            return migration;
        }

        public static Migration recreate(Class table) {
            Migration migration = new Migration();
            migration.recreate = true;
            migration.table = table;
            return migration;
        }

        public static Migration create(Class table) {
            Migration migration = new Migration();
            migration.create = true;
            migration.table = table;
            return migration;
        }

        public static Migration drop(Class table) {
            Migration migration = new Migration();
            migration.drop = true;
            migration.table = table;
            return migration;
        }
    }

}
