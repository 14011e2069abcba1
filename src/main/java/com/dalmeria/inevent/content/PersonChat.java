package com.dalmeria.inevent.content;

import com.google.gson.JsonObject;

/**
 * A conversation as chat.find answers it: the other person and the last message.
 */
public class PersonChat {

    private Person person;
    private Chat lastChat;

    public PersonChat(JsonObject json) {
        person = new Person(json.has("person") ? json.getAsJsonObject("person") : new JsonObject());
        lastChat = new Chat(json.has("lastChat") ? json.getAsJsonObject("lastChat") : new JsonObject());
    }

    public Person getPerson() {
        return person;
    }

    public Chat getLastChat() {
        return lastChat;
    }
}
