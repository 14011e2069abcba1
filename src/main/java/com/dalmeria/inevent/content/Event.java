package com.dalmeria.inevent.content;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Calendar;

/**
 * Event as sent by the server and kept in the database. dateBegin and dateEnd are epoch seconds
 * as text; approved is the signed-in user's enrollment ("1", "0", "-1" or "").
 */
@DatabaseTable(tableName = "event")
public class Event extends AbstractModel {

    @DatabaseField(generatedId = false, id = true)
    private int eventID;
    @DatabaseField
    private int companyID;
    @DatabaseField
    private String name;
    @DatabaseField
    private String nickname;
    @DatabaseField
    private String description;
    @DatabaseField
    private String address;
    @DatabaseField
    private String city;
    @DatabaseField
    private String image;
    @DatabaseField
    private String dateBegin;
    @DatabaseField
    private String dateEnd;
    @DatabaseField
    private String approved;
    @DatabaseField
    private int roleID;
    @DatabaseField
    private boolean automaticEnrollment;
    @DatabaseField
    private boolean accessCode;
    @DatabaseField
    private int pos;

    public Event() {
    }

    public int getEventID() {
        return eventID;
    }

    public String getName() {
        return name != null ? name : "";
    }

    public String getNickname() {
        return nickname != null ? nickname : "";
    }

    public String getDateBegin() {
        return dateBegin != null ? dateBegin : "";
    }

    public String getDateEnd() {
        return dateEnd != null ? dateEnd : "";
    }

    /**
     * A new Calendar on every call, so callers may change it.
     */
    public Calendar getDateBeginCal() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(parseLong(dateBegin, 0) * 1000L);
        return calendar;
    }

    public Calendar getDateEndCal() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(parseLong(dateEnd, 0) * 1000L);
        return calendar;
    }

    public String getApproved() {
        return approved != null ? approved : "";
    }

    public void setApproved(String approved) {
        this.approved = approved;
    }

    public boolean isAutomaticEnrollment() {
        return automaticEnrollment;
    }

    public void saveToBD(Context context) {
        try {
            ContentHelper.getDbHelper(context).getEventDao().createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
