/*
 * Feed post mapped to the ORMLite "feed" table, with server actions on the post. Reads go through
 * getters that swap null text for "", and saveToBD and removeFromBD write through the feed DAO
 * from ContentHelper. delete, toggleLike and share each build a request with request(), which
 * carries the action, the token and this post's feedID, and send it through the given DefAPI.
 * toggleLike alone handles its own reply: it updates liked and likes in memory and posts the new
 * state on EventBus.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.dalmeria.inevent.adapter.FeedAdapter;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.dalmeria.inevent.service.FeedService;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.apache.http.HttpResponse;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.sql.SQLException;

/**
 * A post of the feed (own posts, photos, materials, tweets, Facebook posts). Text getters never
 * return null, because the screens compare them with "".
 */
@DatabaseTable(tableName = "feed")
public class Feed extends AbstractModel {

    /**
     * The server's id is the primary key and is not generated, so createOrUpdate in saveToBD
     * replaces a stored row with the same feedID, and removeFromBD deletes by it.
     */
    @DatabaseField(generatedId = false, id = true)
    private int feedID;
    @DatabaseField
    private int eventID;
    @DatabaseField
    private int companyID;
    @DatabaseField
    private int personID;
    @DatabaseField
    private int materialID;
    @DatabaseField
    private int shares;
    @DatabaseField
    private int comments;
    /**
     * Changed locally by toggleLike from the server's reply; comments is changed only by
     * addComment, which sends nothing.
     */
    @DatabaseField
    private int likes;
    /**
     * The signed-in user likes it.
     */
    @DatabaseField
    private boolean liked;
    /**
     * Epoch seconds as text.
     */
    @DatabaseField
    private String date;
    @DatabaseField
    private String type;
    @DatabaseField
    private String picture;
    @DatabaseField
    private String url;
    @DatabaseField
    private String video;
    @DatabaseField
    private String externalUrl;
    @DatabaseField
    private String externalTitle;
    @DatabaseField
    private String externalPicture;
    @DatabaseField
    private String text;
    @DatabaseField
    private String username;
    @DatabaseField
    private String personName;
    @DatabaseField
    private String personImage;
    @DatabaseField
    private String personHeadline;
    @DatabaseField
    private String photo;
    @DatabaseField
    private String title;
    @DatabaseField
    private String actionUrl;
    @DatabaseField
    private String actionTitle;
    @DatabaseField
    private boolean approved;
    @DatabaseField
    private boolean pinned;

    public Feed() {
    }

    public int getFeedID() {
        return feedID;
    }

    public int getEventID() {
        return eventID;
    }

    public int getPersonID() {
        return personID;
    }

    public int getMaterialID() {
        return materialID;
    }

    public int getShares() {
        return shares;
    }

    public int getComments() {
        return comments;
    }

    public int getLikes() {
        return likes;
    }

    public boolean isLiked() {
        return liked;
    }

    public String getDate() {
        return date != null ? date : "";
    }

    public String getType() {
        return type != null ? type : "";
    }

    public String getPicture() {
        return picture != null ? picture : "";
    }

    public String getUrl() {
        return url != null ? url : "";
    }

    public String getVideo() {
        return video != null ? video : "";
    }

    public String getExternalUrl() {
        return externalUrl != null ? externalUrl : "";
    }

    public String getExternalTitle() {
        return externalTitle != null ? externalTitle : "";
    }

    public String getExternalPicture() {
        return externalPicture != null ? externalPicture : "";
    }

    public String getText() {
        return text != null ? text : "";
    }

    public String getUsername() {
        return username != null ? username : "";
    }

    public String getPersonName() {
        return personName != null ? personName : "";
    }

    public String getPersonImage() {
        return personImage != null ? personImage : "";
    }

    public String getPersonHeadline() {
        return personHeadline != null ? personHeadline : "";
    }

    public String getPhoto() {
        return photo != null ? photo : "";
    }

    public String getTitle() {
        return title != null ? title : "";
    }

    public String getActionUrl() {
        return actionUrl != null ? actionUrl : "";
    }

    public String getActionTitle() {
        return actionTitle != null ? actionTitle : "";
    }

    public boolean isApproved() {
        return approved;
    }

    public boolean isPinned() {
        return pinned;
    }

    /**
     * Inserts or replaces the row keyed by feedID. A SQLException is printed and swallowed, so the
     * caller cannot tell whether the write happened.
     */
    public void saveToBD(Context context) {
        try {
            ContentHelper.getDbHelper(context).getFeedDao().createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only feedID is used; the other fields play no part in the delete.
     */
    public void removeFromBD(Context context) {
        try {
            ContentHelper.getDbHelper(context).getFeedDao().deleteById(feedID);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /********************************************************************
     *     API
     */

    /**
     * Removes the user's own post; the answer goes to the api's delegate.
     */
    public void delete(String tokenID, DefAPI api) {
        // Only asks the server to remove the post; the local row stays until removeFromBD is
        // called.
        api.newRequest(request("feed.remove", tokenID), 1, api.getDelegateReceiver());
    }

    /**
     * Likes or unlikes; the answer {liked, likes} is kept here and posted as
     * FeedService.ToggleResponseEvent for the holder.
     */
    public void toggleLike(String tokenID, DefAPI api, final FeedAdapter.ViewHolder holder) {
        api.newRequest(request("feed.like", tokenID), 1, new Delegate() {
            @Override
            public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String url) {
                // Offline, a non-200 status or an empty body ends here with liked and likes
                // unchanged, and no event is posted, so the holder is left as it was.
                if (!hasInternet || response.getStatusLine().getStatusCode() != 200 || result == null) return;
                // The new state is the first object of the "data" array:
                // {"data":[{"liked":true,"likes":5}]} sets liked true and likes 5. Missing keys
                // give false and 0 through optBoolean and optInt.
                JSONObject data = result.optJSONArray("data").optJSONObject(0);
                liked = data.optBoolean("liked");
                likes = data.optInt("likes");
                // The updated values live only in this object; they reach the database only if
                // saveToBD is called afterwards.
                EventBus.getDefault().post(new FeedService.ToggleResponseEvent(holder, liked, likes));
            }
        });
    }

    public void share(String tokenID, DefAPI api) {
        api.newRequest(request("feed.share", tokenID), 1, api.getDelegateReceiver());
    }

    /**
     * Raises the cached count by one, for example from 3 to 4; no request is sent and nothing is
     * saved.
     */
    public void addComment() {
        comments++;
    }

    /**
     * Shared by delete, toggleLike and share: action and tokenID go as GET parameters and feedID
     * as a POST parameter, so the post must hold its server id before any of them is called.
     */
    private HttpClientHelper request(String action, String tokenID) {
        HttpClientHelper httpClientHelper = new HttpClientHelper("api.example");
        httpClientHelper.addParamForGet("action", action);
        httpClientHelper.addParamForGet("tokenID", tokenID);
        httpClientHelper.addParamForPost("feedID", String.valueOf(feedID));
        return httpClientHelper;
    }
}
