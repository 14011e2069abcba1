/*
 * Maps one event row from the server and the database. Null-safe getters turn missing text into ""
 * and epoch-second dates into Calendars. The feedback methods build feedback.find and
 * feedback.answer requests with HttpClientHelper and hand them to the given DefAPI, whose delegate
 * receiver gets the reply. getFeedback, getPreQualifyFeedback and getSingleFeedback differ only in
 * the key, id and selection they pass to findFeedback.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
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

    /**
     * Primary key from the server, not generated, so createOrUpdate in saveToBD replaces the
     * stored copy of the same event.
     */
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

    /**
     * Used by ORMLite when it reads rows.
     */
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
        // An empty or non-numeric dateBegin parses to 0 and gives the epoch; "1700000000" seconds
        // becomes 1700000000000 milliseconds.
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
        // Changes only this object; saveToBD must follow for the database to keep the new value.
        this.approved = approved;
    }

    public boolean isAutomaticEnrollment() {
        return automaticEnrollment;
    }

    public String getDescription() {
        return description != null ? description : "";
    }

    public String getAddress() {
        return address != null ? address : "";
    }

    public String getCity() {
        return city != null ? city : "";
    }

    public String getImage() {
        return image != null ? image : "";
    }

    /**
     * The signed-in user's role in the event (>= Constants.IS_STAFF: staff).
     */
    public int getRoleID() {
        return roleID;
    }

    /**
     * True when joining the event needs an access code.
     */
    public boolean isAccessCode() {
        return accessCode;
    }

    public void saveToBD(Context context) {
        try {
            // A failed write is only printed, so callers cannot tell it from success.
            ContentHelper.getDbHelper(context).getEventDao().createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /********************************************************************
     *     FEEDBACK: the questions come as {"data":[{feedbackID, text, value (the user's
     *     answer), required, type, options:[{feedbackOptionID, value}]}]}
     */

    public void getFeedback(String tokenID, DefAPI api) {
        // Asks for the event's own questions, with no selection.
        findFeedback(tokenID, "eventID", eventID, null, api);
    }

    public void getPreQualifyFeedback(String tokenID, DefAPI api) {
        // The same query as getFeedback, but with selection "prequalify".
        findFeedback(tokenID, "eventID", eventID, "prequalify", api);
    }

    public static void getSingleFeedback(int feedbackID, String tokenID, DefAPI api) {
        // Static because it needs only a feedbackID, not an event.
        findFeedback(tokenID, "feedbackID", feedbackID, null, api);
    }

    /**
     * Sends answers, a JSON array of {feedbackID, value}.
     */
    public static void feedback(String tokenID, String answersJson, DefAPI api) {
        HttpClientHelper httpClientHelper = new HttpClientHelper("api.example");
        httpClientHelper.addParamForGet("action", "feedback.answer");
        httpClientHelper.addParamForGet("tokenID", tokenID);
        // The answers travel in the posted body under content; only the action and the token go in
        // the query.
        httpClientHelper.addParamForPost("content", answersJson);
        api.newRequest(httpClientHelper, 1, api.getDelegateReceiver());
    }

    /**
     * key is eventID, activityID, meetingID or feedbackID; selection "prequalify" or null.
     */
    static void findFeedback(String tokenID, String key, int id, String selection, DefAPI api) {
        HttpClientHelper httpClientHelper = new HttpClientHelper("api.example");
        httpClientHelper.addParamForGet("action", "feedback.find");
        httpClientHelper.addParamForGet("tokenID", tokenID);
        // The id is sent as decimal text under whatever parameter key names, for example
        // eventID=42.
        httpClientHelper.addParamForGet(key, String.valueOf(id));
        // selection is passed through even when it is null; the feedback variants above pass
        // either null or "prequalify".
        httpClientHelper.addParamForGet("selection", selection);
        api.newRequest(httpClientHelper, 0, api.getDelegateReceiver());
    }
}
