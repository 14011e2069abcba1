package com.dalmeria.inevent.content;

import android.app.Activity;

import com.dalmeria.inevent.helper.NetworkHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * One message of a conversation between two people in an event. viewed tells whether the
 * receiver has read it; unreadMessages (on a conversation's last message) counts the messages to
 * the signed-in user not read yet. The sender is stored by id only (column sender_id).
 */
@DatabaseTable(tableName = "chat")
public class Chat extends AbstractModel {

    @DatabaseField(id = true)
    private int chatID;
    @DatabaseField
    private int eventID;
    @DatabaseField(foreign = true)
    private Person sender;
    @DatabaseField
    private String message;
    @DatabaseField
    private long date;
    @DatabaseField
    private boolean viewed;
    @DatabaseField
    private int unreadMessages;

    public interface Calls {
        /** The messages between the token's person and personID in the event, oldest first. */
        @GET("?action=chat.get")
        Call<List<JsonResponse>> get(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID,
                                     @Query("personID") Integer personID);

        @FormUrlEncoded
        @POST("?action=chat.create")
        Call<JsonResponse> create(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID,
                                  @Query("personID") Integer personID, @Field("message") String message);

        /** Marks the messages to the token's person in chatID's conversation, up to it, as read. */
        @GET("?action=chat.view")
        Call<JsonResponse> view(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID,
                                @Query("chatID") Integer chatID);
    }

    public Chat() {
    }

    /**
     * From a server object: chatID, eventID, message, date (seconds), viewed, unreadMessages and
     * sender (a person object).
     */
    public Chat(JsonObject json) {
        chatID = parseInt(getWithEH(json, "chatID"), 0);
        eventID = parseInt(getWithEH(json, "eventID"), 0);
        message = getWithEH(json, "message");
        date = parseLong(getWithEH(json, "date"), 0);
        viewed = "true".equals(getWithEH(json, "viewed")) || "1".equals(getWithEH(json, "viewed"));
        unreadMessages = parseInt(getWithEH(json, "unreadMessages"), 0);
        JsonElement person = json.get("sender");
        sender = new Person(person != null && person.isJsonObject() ? person.getAsJsonObject() : new JsonObject());
    }

    public boolean isSimilar(String query) {
        return query == null || getMessage().toLowerCase(Locale.getDefault())
                .contains(query.trim().toLowerCase(Locale.getDefault()));
    }

    /**
     * Marks the message read here and, when viewed, on the server (the reply is not awaited).
     */
    public void setViewed(boolean viewed, String tokenID, Event event, Activity activity) {
        this.viewed = viewed;
        if (viewed) {
            unreadMessages = 0;
            NetworkHelper.getRetrofit().create(Calls.class).view(tokenID, event.getEventID(), chatID)
                    .enqueue(new Callback<JsonResponse>() {
                        @Override
                        public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                        }

                        @Override
                        public void onFailure(Call<JsonResponse> call, Throwable t) {
                        }
                    });
        }
    }

    public void saveToBD(Activity activity) {
        try {
            ContentHelper.getDbHelper(activity).getChatDao().createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public String getMessage() {
        return message != null ? message : "";
    }

    /** Seconds. */
    public long getDate() {
        return date;
    }

    public Person getSender() {
        return sender;
    }

    public int getSenderID() {
        return sender != null ? sender.getPersonID() : 0;
    }

    public boolean isViewed() {
        return viewed;
    }

    public int getUnreadMessages() {
        return unreadMessages;
    }
}
