/*
 * Sends a new comment on an activity in one request: the action, token and activity id go in the
 * query, the message goes in the posted body, and api receives the reply.
 */
package com.dalmeria.inevent.content;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;

/**
 * A comment on an activity (lecture).
 */
public class Comment {

    public static void create(String tokenID, String activityID, String message, DefAPI api) {
        HttpClientHelper httpClientHelper = new HttpClientHelper("api.example");
        httpClientHelper.addParamForGet("action", "comment.create");
        httpClientHelper.addParamForGet("tokenID", tokenID);
        httpClientHelper.addParamForGet("activityID", activityID);
        httpClientHelper.addParamForPost("message", message);
        api.newRequest(httpClientHelper, 1, api.getDelegateReceiver());
    }
}
