/*
 * Models a question posted to an activity and sends question actions to the server. Its
 * constructor reads a question from an org.json object. The static and instance API methods each
 * build an HttpClientHelper request with an action name and parameters, then pass it to the given
 * DefAPI, along with that DefAPI's delegate receiver. No method returns the server reply; the
 * reply reaches that receiver. The instance methods approve, remove and upVote send this
 * question's questionID, so it must be set before they are called.
 */
package com.dalmeria.inevent.content;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;

import org.json.JSONObject;

public class Question extends AbstractModel {

    /**
     * Plain fields, with no database mapping. votes, upvoted and approved stay in the text form
     * they had in the JSON.
     */
    private int questionID;
    private String personName;
    private String personID;
    private String personImage;
    private String personHeadline;
    private String text;
    private String votes;
    private String upvoted;
    private String approved;
    private long date;

    public Question() {
    }

    /**
     * Unlike Notification, this constructor parses with Integer.parseInt and Long.parseLong and
     * has no fallback. A questionID or date that isn't numeric, such as "" or "12a", throws
     * NumberFormatException and no object is built.
     */
    public Question(JSONObject question) {
        questionID = Integer.parseInt(getWithEH(question, "questionID"));
        personName = getWithEH(question, "personName");
        personID = getWithEH(question, "personID");
        personImage = getWithEH(question, "personImage");
        personHeadline = getWithEH(question, "personHeadline");
        text = getWithEH(question, "text");
        votes = getWithEH(question, "votes");
        upvoted = getWithEH(question, "upvoted");
        approved = getWithEH(question, "approved");
        date = Long.parseLong(getWithEH(question, "date"));
    }

    /********************************************************************
     *     API
     */

    public static void find(String tokenID, String activityID, String selection, DefAPI api) {
        // Lists an activity's questions and adds a selection parameter. The overload below sends
        // the same request without that parameter.
        HttpClientHelper httpClientHelper = new HttpClientHelper("api.example");
        httpClientHelper.addParamForGet("action", "question.find");
        httpClientHelper.addParamForGet("tokenID", tokenID);
        httpClientHelper.addParamForGet("activityID", activityID);
        httpClientHelper.addParamForGet("selection", selection);
        api.newRequest(httpClientHelper, 0, api.getDelegateReceiver());
    }

    /**
     * The same question.find request without a selection parameter.
     */
    public static void find(String tokenID, String activityID, DefAPI api) {
        HttpClientHelper httpClientHelper = new HttpClientHelper("api.example");
        httpClientHelper.addParamForGet("action", "question.find");
        httpClientHelper.addParamForGet("tokenID", tokenID);
        httpClientHelper.addParamForGet("activityID", activityID);
        api.newRequest(httpClientHelper, 0, api.getDelegateReceiver());
    }

    /**
     * Creates a question. The question text goes in the POST body, while the token and activity go
     * in the query string.
     */
    public static void create(String tokenID, String activityID, String text, DefAPI api) {
        HttpClientHelper httpClientHelper = new HttpClientHelper("api.example");
        httpClientHelper.addParamForGet("action", "question.create");
        httpClientHelper.addParamForGet("tokenID", tokenID);
        httpClientHelper.addParamForGet("activityID", activityID);
        httpClientHelper.addParamForPost("text", text);
        api.newRequest(httpClientHelper, 1, api.getDelegateReceiver());
    }

    /**
     * Approves a question through the generic question.edit action. The query string names the
     * field to change ("approved"), and the POST body carries the new value "1".
     */
    public void approve(String tokenID, DefAPI api) {
        HttpClientHelper httpClientHelper = new HttpClientHelper("api.example");
        httpClientHelper.addParamForGet("action", "question.edit");
        httpClientHelper.addParamForGet("tokenID", tokenID);
        // Sends this instance's ID, so a Question made with the empty constructor and never given
        // an ID sends questionID 0.
        httpClientHelper.addParamForGet("questionID", String.valueOf(getQuestionID()));
        httpClientHelper.addParamForGet("key", "approved");
        httpClientHelper.addParamForPost("value", "1");
        api.newRequest(httpClientHelper, 1, api.getDelegateReceiver());
    }

    /**
     * Removes this question by its ID, using only query parameters.
     */
    public void remove(String tokenID, DefAPI api) {
        HttpClientHelper httpClientHelper = new HttpClientHelper("api.example");
        httpClientHelper.addParamForGet("action", "question.remove");
        httpClientHelper.addParamForGet("tokenID", tokenID);
        httpClientHelper.addParamForGet("questionID", String.valueOf(getQuestionID()));
        api.newRequest(httpClientHelper, 0, api.getDelegateReceiver());
    }

    /**
     * Upvotes this question by its ID. The request has no POST body.
     */
    public void upVote(String tokenID, DefAPI api) {
        HttpClientHelper httpClientHelper = new HttpClientHelper("api.example");
        httpClientHelper.addParamForGet("action", "question.upvote");
        httpClientHelper.addParamForGet("tokenID", tokenID);
        httpClientHelper.addParamForGet("questionID", String.valueOf(getQuestionID()));
        api.newRequest(httpClientHelper, 1, api.getDelegateReceiver());
    }

    /********************************************************************
     *     GETTERS AND SETTERS
     */

    public int getQuestionID() {
        return questionID;
    }

    public void setQuestionID(int questionID) {
        this.questionID = questionID;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getPersonID() {
        return personID;
    }

    public void setPersonID(String personID) {
        this.personID = personID;
    }

    public String getPersonImage() {
        return personImage;
    }

    public void setPersonImage(String personImage) {
        this.personImage = personImage;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getVotes() {
        return votes;
    }

    public void setVotes(String votes) {
        this.votes = votes;
    }

    public String getUpvoted() {
        return upvoted;
    }

    public void setUpvoted(String upvoted) {
        this.upvoted = upvoted;
    }

    public String getApproved() {
        return approved;
    }

    public void setApproved(String approved) {
        this.approved = approved;
    }

    public String getPersonHeadline() {
        return personHeadline;
    }

    public void setPersonHeadline(String personHeadline) {
        this.personHeadline = personHeadline;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
