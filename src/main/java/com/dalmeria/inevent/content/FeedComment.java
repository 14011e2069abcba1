package com.dalmeria.inevent.content;

/**
 * A comment of a feed post, as the server answers it (not stored).
 */
public class FeedComment {

    private int feedCommentID;
    private int feedID;
    private int personID;
    private String personName;
    private String personImage;
    private String text;
    /**
     * Epoch seconds as text.
     */
    private String date;

    public int getFeedCommentID() {
        return feedCommentID;
    }

    public int getFeedID() {
        return feedID;
    }

    public int getPersonID() {
        return personID;
    }

    public String getPersonName() {
        return personName != null ? personName : "";
    }

    public String getPersonImage() {
        return personImage != null ? personImage : "";
    }

    public String getText() {
        return text != null ? text : "";
    }

    public String getDate() {
        return date != null ? date : "";
    }
}
