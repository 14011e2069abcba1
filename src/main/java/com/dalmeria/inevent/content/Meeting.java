package com.dalmeria.inevent.content;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * A meeting between people of an event. person is who set it up (it may be the signed-in user);
 * people lists the invited ones, each with their answer (1 accepted, 0 waiting, -1 declined).
 *
 * From the server both come as JSON; the table keeps them as JSON text (personJson, peopleJson),
 * filled by prepareToSave, so a stored meeting does not depend on the person table.
 */
@DatabaseTable(tableName = "meeting")
public class Meeting extends SortableModel {

    public static final String ID_FIELD_NAME = "meetingID";

    @DatabaseField(id = true)
    private int meetingID;
    @DatabaseField
    private String personJson;
    @DatabaseField
    private String peopleJson;

    // From the server only (not columns)
    private JsonElement person;
    private List<Attendee> people;

    // Parsed once
    private transient Person personObject;

    public Meeting() {
    }

    public int getMeetingID() {
        return meetingID;
    }

    /**
     * The meeting's feedback questions (see Event.getFeedback).
     */
    public void getFeedback(String tokenID, com.dalmeria.inevent.network.DefAPI api) {
        Event.findFeedback(tokenID, "meetingID", meetingID, null, api);
    }

    /**
     * Who set up the meeting; null when the meeting has none.
     */
    public Person getPerson() {
        if (personObject == null) {
            JsonElement json = person;
            if ((json == null || !json.isJsonObject()) && personJson != null && !personJson.isEmpty()) {
                json = new JsonParser().parse(personJson);
            }
            if (json != null && json.isJsonObject()) {
                personObject = new Person(json.getAsJsonObject());
            }
        }
        return personObject;
    }

    /**
     * The invited people with their answers. Never null.
     */
    public List<Attendee> getPeople() {
        if (people == null) {
            if (peopleJson != null && !peopleJson.isEmpty()) {
                people = new Gson().fromJson(peopleJson, new TypeToken<List<Attendee>>(){}.getType());
            }
            if (people == null) {
                people = new ArrayList<>();
            }
        }
        return people;
    }

    /**
     * The given person's answer: 1 accepted, 0 waiting, -1 declined or not invited.
     */
    public int getStatus(Person who) {
        if (who == null) {
            return -1;
        }
        for (Attendee attendee : getPeople()) {
            if (attendee != null && attendee.personID == who.getPersonID()) {
                return attendee.status;
            }
        }
        return -1;
    }

    /**
     * Copies the server's person and people into their JSON columns. Call before writing a
     * meeting that came from the server.
     */
    public void prepareToSave() {
        if (person != null && person.isJsonObject()) {
            personJson = person.toString();
        }
        if (people != null) {
            peopleJson = new Gson().toJson(people);
        }
    }

    /**
     * One invited person and their answer.
     */
    public static class Attendee {
        private int personID;
        private int status;

        public int getPersonID() {
            return personID;
        }

        public int getStatus() {
            return status;
        }
    }
}
