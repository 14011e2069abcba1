// Stand-in for Simple Facebook's Profile (com.sromku:simple-fb, not served); see SimpleFacebook.
package com.sromku.simple.fb.entities;

public class Profile {

    private final String id;

    public Profile(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
