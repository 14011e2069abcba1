package com.dalmeria.inevent.content;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/**
 * A post of the feed (own posts, photos, materials, tweets, Facebook posts). Text getters never
 * return null, because the screens compare them with "".
 */
@DatabaseTable(tableName = "feed")
public class Feed extends AbstractModel {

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

    public void saveToBD(Context context) {
        try {
            ContentHelper.getDbHelper(context).getFeedDao().createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void removeFromBD(Context context) {
        try {
            ContentHelper.getDbHelper(context).getFeedDao().deleteById(feedID);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
