/*
 * Builds a quiz and its answer list from an org.json reply, and sends the quiz requests. The
 * static methods create, find and get need only a token and an activity or quiz id. addAnswer and
 * answer act on the quizID this object was built with, and only the constructor sets it, so they
 * are called on a quiz parsed from a reply. Every request passes an HttpClientHelper to DefAPI
 * with the action in its query.
 */
package com.dalmeria.inevent.content;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A quiz of an activity: a question and its answers to choose from. Not stored locally.
 * answered is "1" on the wire when the signed-in user has already answered it.
 */
public class Quiz extends AbstractModel {

    private int quizID;
    private String text;
    private boolean answered;
    private List<Answer> answers = new ArrayList<>();

    public Quiz(JSONObject quiz) {
        quizID = parseInt(getWithEH(quiz, "quizID"), 0);
        text = getWithEH(quiz, "text");
        // Only the exact text "1" marks the quiz as answered; unlike Person.parseBoolean, "true"
        // gives false here.
        answered = getWithEH(quiz, "answered").equals("1");
        // optJSONArray gives null when answers is missing or is not an array, and the loop guard
        // then leaves answers empty.
        JSONArray list = quiz.optJSONArray("answers");
        for (int i = 0; list != null && i < list.length(); i++) {
            Answer answer = new Answer();
            answer.answerID = parseInt(getWithEH(list.optJSONObject(i), "answerID"), 0);
            answer.text = getWithEH(list.optJSONObject(i), "text");
            answers.add(answer);
        }
    }

    /********************************************************************
     *     API
     */

    public static void create(String tokenID, String activityID, String text, DefAPI api) {
        HttpClientHelper httpClientHelper = new HttpClientHelper("api.example");
        httpClientHelper.addParamForGet("action", "quiz.create");
        httpClientHelper.addParamForGet("tokenID", tokenID);
        httpClientHelper.addParamForGet("activityID", activityID);
        httpClientHelper.addParamForPost("text", text);
        // The question text goes in the POST body; activityID is passed as a string in the query.
        api.newRequest(httpClientHelper, 1, api.getDelegateReceiver());
    }

    /**
     * The activity's quizzes, newest first.
     */
    public static void find(String tokenID, String activityID, DefAPI api) {
        HttpClientHelper httpClientHelper = new HttpClientHelper("api.example");
        httpClientHelper.addParamForGet("action", "quiz.find");
        httpClientHelper.addParamForGet("tokenID", tokenID);
        httpClientHelper.addParamForGet("activityID", activityID);
        api.newRequest(httpClientHelper, 0, api.getDelegateReceiver());
    }

    public static void get(String tokenID, int quizID, DefAPI api) {
        HttpClientHelper httpClientHelper = new HttpClientHelper("api.example");
        httpClientHelper.addParamForGet("action", "quiz.get");
        httpClientHelper.addParamForGet("tokenID", tokenID);
        // The int id is turned into text for the query.
        httpClientHelper.addParamForGet("quizID", String.valueOf(quizID));
        api.newRequest(httpClientHelper, 0, api.getDelegateReceiver());
    }

    /**
     * Adds a new choice text to this quiz as POST "text", unlike answer, which picks an existing
     * choice by its answerID.
     */
    public void addAnswer(String tokenID, String answer, DefAPI api) {
        HttpClientHelper httpClientHelper = new HttpClientHelper("api.example");
        httpClientHelper.addParamForGet("action", "quiz.addAnswer");
        httpClientHelper.addParamForGet("tokenID", tokenID);
        httpClientHelper.addParamForGet("quizID", String.valueOf(quizID));
        httpClientHelper.addParamForPost("text", answer);
        api.newRequest(httpClientHelper, 1, api.getDelegateReceiver());
    }

    /**
     * Sends the user's choice; the server refuses a second answer (406).
     */
    public void answer(String tokenID, int answerID, DefAPI api) {
        HttpClientHelper httpClientHelper = new HttpClientHelper("api.example");
        httpClientHelper.addParamForGet("action", "quiz.answer");
        httpClientHelper.addParamForGet("tokenID", tokenID);
        httpClientHelper.addParamForGet("quizID", String.valueOf(quizID));
        httpClientHelper.addParamForPost("answerID", String.valueOf(answerID));
        api.newRequest(httpClientHelper, 1, api.getDelegateReceiver());
    }

    public String getText() {
        return text;
    }

    public boolean isAnswered() {
        return answered;
    }

    public List<Answer> getAnswers() {
        return answers;
    }

    /**
     * The fields are public and are set directly by the Quiz constructor; the class has no
     * constructor of its own.
     */
    public static class Answer {
        public int answerID;
        public String text;

        /** The label a list shows. */
        public String toString() {
            return text;
        }
    }
}
