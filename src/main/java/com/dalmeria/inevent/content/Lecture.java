package com.dalmeria.inevent.content;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * An activity (session) of an event. The server id activityID is the table's id, so
 * createOrUpdate matches a stored row by it and queryForId takes the activity id.
 *
 * From the server it comes with its tags and speakers as objects; in the database only their ids
 * are kept (tagIDs, speakerIDs: comma separated), filled by prepareToSave. The speakers
 * themselves are stored as Person rows, and populateSpeakers reads them back.
 */
@DatabaseTable(tableName = "lecture")
public class Lecture extends SortableModel {

    public static final String ID_FIELD_NAME = "activityID";

    @DatabaseField(id = true)
    private int activityID;
    @DatabaseField
    private String name;
    @DatabaseField
    private String description;
    /**
     * The signed-in user's enrollment: "1" approved, "0" waiting, "-1" not enrolled or denied.
     */
    @DatabaseField
    private String approved;
    @DatabaseField
    private boolean hasFeedback;
    @DatabaseField
    private boolean hasMaterial;
    @DatabaseField
    private boolean hasQuiz;
    /**
     * Capacity of the room; 0 when unknown.
     */
    @DatabaseField
    private int oversize;
    @DatabaseField
    private String tagIDs;
    @DatabaseField
    private String speakerIDs;

    // From the server only (not columns)
    private List<Tag> tags;
    private List<Person> speakers;

    public Lecture() {
    }

    public int getActivityID() {
        return activityID;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getApproved() {
        return approved;
    }

    public void setApproved(String approved) {
        this.approved = approved;
    }

    public int getOversize() {
        return oversize;
    }

    /**
     * The activity's feedback questions (see Event.getFeedback).
     */
    public void getFeedback(String tokenID, com.dalmeria.inevent.network.DefAPI api) {
        Event.findFeedback(tokenID, "activityID", activityID, null, api);
    }

    /**
     * Tags as sent by the server; null for a lecture read from the database (see getTagIDs).
     */
    public List<Tag> getTags() {
        return tags;
    }

    /**
     * Speakers, after populateSpeakers (or as sent by the server). Never null.
     */
    public List<Person> getSpeakers() {
        if (speakers == null) {
            speakers = new ArrayList<>();
        }
        return speakers;
    }

    /**
     * Ids of the lecture's tags, from the server's objects when present, else from the column.
     */
    public List<Integer> getTagIDs() {
        if (tags != null) {
            List<Integer> ids = new ArrayList<>();
            for (Tag tag : tags) {
                if (tag != null) {
                    ids.add(tag.getId());
                }
            }
            return ids;
        }
        return splitIDs(tagIDs);
    }

    /**
     * Ids of the lecture's speakers, from the server's objects when present, else from the column.
     */
    public List<Integer> getSpeakerIDs() {
        if (speakers != null) {
            List<Integer> ids = new ArrayList<>();
            for (Person speaker : speakers) {
                if (speaker != null) {
                    ids.add(speaker.getPersonID());
                }
            }
            return ids;
        }
        return splitIDs(speakerIDs);
    }

    /**
     * True when the lecture carries at least one of the given tags (compared by id).
     */
    public boolean hasAnyOfTags(List<Tag> tagList) {
        if (tagList == null || tagList.isEmpty()) {
            return false;
        }
        List<Integer> ids = getTagIDs();
        for (Tag tag : tagList) {
            if (tag != null && ids.contains(tag.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads the speakers from the person table, in the stored order. Ids with no row are skipped;
     * on a database error the list keeps what was found so far.
     */
    public void populateSpeakers(DatabaseHelper dbHelper) {
        List<Integer> ids = getSpeakerIDs();
        List<Person> found = new ArrayList<>();
        speakers = found;

        if (ids.isEmpty() || dbHelper == null) {
            return;
        }
        try {
            Dao<Person, Integer> personDao = dbHelper.getPersonDao();
            for (Integer id : ids) {
                Person person = personDao.queryForId(id);
                if (person != null) {
                    found.add(person);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the id columns from the server's tag and speaker objects, and stores a missing
     * enrollment as "-1" (so the schedule's "approved != -1" filter leaves it out). Call before
     * writing a lecture that came from the server.
     */
    public void prepareToSave() {
        if (tags != null || tagIDs == null) {
            tagIDs = joinIDs(getTagIDs());
        }
        if (speakers != null || speakerIDs == null) {
            speakerIDs = joinIDs(getSpeakerIDs());
        }
        if (approved == null || approved.trim().isEmpty()) {
            approved = "-1";
        }
    }

    private static List<Integer> splitIDs(String value) {
        List<Integer> ids = new ArrayList<>();
        if (value == null) {
            return ids;
        }
        for (String part : value.split(",")) {
            try {
                if (!part.trim().isEmpty()) {
                    ids.add(Integer.parseInt(part.trim()));
                }
            } catch (NumberFormatException e) {
                // skip
            }
        }
        return ids;
    }

    private static String joinIDs(List<Integer> ids) {
        StringBuilder builder = new StringBuilder();
        for (Integer id : ids) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(id);
        }
        return builder.toString();
    }
}
