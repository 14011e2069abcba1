/*
 * Models one notification as both a row in the local database, stored through ORMLite, and the
 * parsed form of a server notification. Either constructor copies the same named fields from an
 * org.json or a Gson object, turns numeric text into ints and longs, and keeps the whole source
 * JSON as text. Rows come in two ways: saveToBD on a single instance, or the EventBus handler,
 * which saves every item in a NotificationListSaveEvent response body. Both paths end in
 * createOrUpdate keyed on newsID, so a notification that arrives again overwrites its earlier row.
 */
package com.dalmeria.inevent.content;

import android.content.Context;
import android.util.Log;

import com.dalmeria.inevent.service.NotificationService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class Notification extends AbstractModel {

    public final static String TAG = "Notification";
    /**
     * Column name of the primary key, for use when building queries against this table.
     */
    public static final String ID_FIELD_NAME = "newsID";
    /**
     * Primary key taken from the server's newsID rather than generated locally. A second
     * notification with the same ID replaces the stored row.
     */
    @DatabaseField(id = true)
    public int newsID;
    @DatabaseField
    public String activityID;
    @DatabaseField
    public String questionID;
    @DatabaseField
    public String senderID;
    @DatabaseField
    public String receiverID;
    @DatabaseField
    public String feedbackID;
    @DatabaseField
    public String quizID;
    @DatabaseField
    public String eventID;
    @DatabaseField
    public String message;
    /**
     * Value of categoryType that marks a notification as being about an activity.
     */
    public static final String CATEGORY_TYPE_ACTIVITY = "activity";
    @DatabaseField
    public String categoryType;
    @DatabaseField
    public String adID;
    @DatabaseField
    public String image;
    @DatabaseField
    public String text;
    @DatabaseField
    public String type;
    @DatabaseField
    public String value;
    @DatabaseField
    public String senderName;
    @DatabaseField
    public String senderRole;
    @DatabaseField
    public String personName;
    @DatabaseField
    public String spot;
    @DatabaseField
    public String photo;
    @DatabaseField
    public int meetingID;
    @DatabaseField
    public int present;
    @DatabaseField
    public int absent;

    @DatabaseField
    public boolean answered;
    @DatabaseField
    public long timestamp;
    @DatabaseField
    public int rsvp;

    /**
     * Whole source JSON stored as text, so fields without a column of their own can still be read
     * later through getJsonObject.
     */
    @DatabaseField
    public String jsonObject;

    public Notification() {
    }

    /**
     * Builds a notification from an org.json object. The Gson constructor below maps the same keys
     * in the same way.
     */
    public Notification(JSONObject notification) {
        // parseInt gets a fallback of 0, so newsID, meetingID, present, absent and rsvp are 0
        // whenever the text can't be used; timestamp gets the same 0 fallback through parseLong.
        newsID = parseInt(getWithEH(notification, "newsID"), 0);
        activityID = getWithEH(notification, "activityID");
        questionID = getWithEH(notification, "questionID");
        senderID = getWithEH(notification, "senderID");
        receiverID = getWithEH(notification, "receiverID");
        feedbackID = getWithEH(notification, "feedbackID");
        quizID = getWithEH(notification, "quizID");
        eventID = getWithEH(notification, "eventID");
        message = getWithEH(notification, "message");
        categoryType = getWithEH(notification, "categoryType");
        adID = getWithEH(notification, "adID");
        image = getWithEH(notification, "image");
        text = getWithEH(notification, "text");
        type = getWithEH(notification, "type");
        value = getWithEH(notification, "value");
        senderName = getWithEH(notification, "senderName");
        senderRole = getWithEH(notification, "senderRole");
        personName = getWithEH(notification, "personName");
        spot = getWithEH(notification, "spot");
        photo = getWithEH(notification, "photo");
        meetingID = parseInt(getWithEH(notification, "meetingID"), 0);
        present = parseInt(getWithEH(notification, "present"), 0);
        absent = parseInt(getWithEH(notification, "absent"), 0);
        rsvp = parseInt(getWithEH(notification, "rsvp"), 0);
        // answered is true only when the field text is exactly "1". For example, "true" or "0"
        // both give false.
        answered = getWithEH(notification, "answered").equals("1");
        timestamp = parseLong(getWithEH(notification, "timestamp"), 0);

        // Keeps the raw JSON text of this object, which getJsonObject parses again when asked.
        jsonObject = notification.toString();
    }

    /**
     * Gson version of the constructor above. Its toString output is what ends up in the jsonObject
     * column.
     */
    public Notification(JsonObject notification) {
        newsID = parseInt(getWithEH(notification, "newsID"), 0);
        activityID = getWithEH(notification, "activityID");
        questionID = getWithEH(notification, "questionID");
        senderID = getWithEH(notification, "senderID");
        receiverID = getWithEH(notification, "receiverID");
        feedbackID = getWithEH(notification, "feedbackID");
        quizID = getWithEH(notification, "quizID");
        eventID = getWithEH(notification, "eventID");
        message = getWithEH(notification, "message");
        categoryType = getWithEH(notification, "categoryType");
        adID = getWithEH(notification, "adID");
        image = getWithEH(notification, "image");
        text = getWithEH(notification, "text");
        type = getWithEH(notification, "type");
        value = getWithEH(notification, "value");
        senderName = getWithEH(notification, "senderName");
        senderRole = getWithEH(notification, "senderRole");
        personName = getWithEH(notification, "personName");
        spot = getWithEH(notification, "spot");
        photo = getWithEH(notification, "photo");
        meetingID = parseInt(getWithEH(notification, "meetingID"), 0);
        present = parseInt(getWithEH(notification, "present"), 0);
        absent = parseInt(getWithEH(notification, "absent"), 0);
        rsvp = parseInt(getWithEH(notification, "rsvp"), 0);
        answered = getWithEH(notification, "answered").equals("1");
        timestamp = parseLong(getWithEH(notification, "timestamp"), 0);

        jsonObject = notification.toString();
    }

    /**
     * EventBus runs this on a background thread, so the database writes stay off the main thread.
     * It fires only for an instance that is registered with EventBus. It saves the items in the
     * event's response, not this object.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onNotificationListSave(NotificationService.NotificationListSaveEvent ev) {
        Log.d(TAG, "onNotificationListSave triggered!");
        // Nothing is saved when the response has no body or the event has no context, because
        // saveToBD needs a context to reach the database helper.
        if (ev.response.body() != null && ev.context != null) {
            for(Notification notification : ev.response.body()){
                // Each item is written on its own, so an item that fails with a SQLException is
                // logged and the loop moves on to the next one.
                saveToBD(ev.context, notification);
            }
        }
    }


    public int getNewsID() {
        return newsID;
    }

    public void setNewsID(int newsID) {
        this.newsID = newsID;
    }

    public String getActivityID() {
        return activityID;
    }

    public void setActivityID(String activityID) {
        this.activityID = activityID;
    }

    public String getQuestionID() {
        return questionID;
    }

    public void setQuestionID(String questionID) {
        this.questionID = questionID;
    }

    public String getSenderID() {
        return senderID;
    }

    public void setSenderID(String senderID) {
        this.senderID = senderID;
    }

    public String getReceiverID() {
        return receiverID;
    }

    public void setReceiverID(String receiverID) {
        this.receiverID = receiverID;
    }

    public String getFeedbackID() {
        return feedbackID;
    }

    public void setFeedbackID(String feedbackID) {
        this.feedbackID = feedbackID;
    }

    public String getQuizID() {
        return quizID;
    }

    public void setQuizID(String quizID) {
        this.quizID = quizID;
    }

    public String getEventID() {
        return eventID;
    }

    public void setEventID(String eventID) {
        this.eventID = eventID;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCategoryType() {
        return categoryType;
    }

    public void setCategoryType(String categoryType) {
        this.categoryType = categoryType;
    }

    public String getAdID() {
        return adID;
    }

    public void setAdID(String adID) {
        this.adID = adID;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSenderRole() {
        return senderRole;
    }

    public void setSenderRole(String senderRole) {
        this.senderRole = senderRole;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getSpot() {
        return spot;
    }

    public void setSpot(String spot) {
        this.spot = spot;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public int getMeetingID() {
        return meetingID;
    }

    public void setMeetingID(int meetingID) {
        this.meetingID = meetingID;
    }

    public int getPresent() {
        return present;
    }

    public void setPresent(int present) {
        this.present = present;
    }

    public int getAbsent() {
        return absent;
    }

    public void setAbsent(int absent) {
        this.absent = absent;
    }

    public boolean isAnswered() {
        return answered;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getRsvp() {
        return rsvp;
    }

    public void setRsvp(int rsvp) {
        this.rsvp = rsvp;
    }

    /**
     * Parses the stored text with Gson on each call and returns a fresh object, so changes made to
     * that result are never written back to the column.
     */
    public JsonObject getJsonObject() {
        return new JsonParser().parse(jsonObject).getAsJsonObject();
    }

    public void setJsonObject(String jsonObject) {
        this.jsonObject = jsonObject;
    }

    /**
     * Saves this notification. It uses the same insert-or-update path as the list handler.
     */
    public void saveToBD(Context context) {
        saveToBD(context, this);
    }

    private void saveToBD(Context context, Notification notification) {
        try {
            DatabaseHelper dh = ContentHelper.getDbHelper(context);
            Dao<Notification, Integer> dao = dh.getNotificationDao();
            // createOrUpdate checks for an existing row with the same newsID. It updates that row
            // if one exists and inserts a new one otherwise.
            dao.createOrUpdate(notification);
        } catch (SQLException e) {
            // A failed write is only printed and never reaches the caller, so callers can't tell
            // whether the save worked.
            e.printStackTrace();
        }
    }
}
