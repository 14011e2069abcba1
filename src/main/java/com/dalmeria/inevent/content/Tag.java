package com.dalmeria.inevent.content;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/**
 * Event tag. Person tags mark attendees, activity tags are the schedule's tracks.
 */
@DatabaseTable(tableName = "tag")
public class Tag extends AbstractModel {

    /**
     * Same spelling as the server's "type" values, so Gson and ORMLite map them by name.
     */
    public enum TYPE {
        person, activity
    }

    @DatabaseField(generatedId = false, id = true)
    private int tagID;
    @DatabaseField
    private int eventID;
    @DatabaseField
    private String name;
    @DatabaseField
    private String color;
    @DatabaseField
    private TYPE type;

    public Tag() {
    }

    public int getId() {
        return tagID;
    }

    public String getName() {
        return name != null ? name : "";
    }

    /**
     * "#rrggbb". Black when the server sent none, so Color.parseColor never gets "".
     */
    public String getColor() {
        return color != null && !color.isEmpty() ? color : "#000000";
    }

    public TYPE getType() {
        return type;
    }

    public void saveToBD(Context context) {
        try {
            ContentHelper.getDbHelper(context).getTagDao().createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
