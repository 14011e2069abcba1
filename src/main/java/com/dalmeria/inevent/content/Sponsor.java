/*
 * Models an event sponsor as a row in the local database, stored through ORMLite, and as parsed
 * server data. It reads sponsors from org.json or Gson objects and requests sponsor data from the
 * server. The two static API methods build a find or a get request scoped to an event and hand it
 * to a DefAPI, whose delegate receiver gets the reply. saveToBD writes the object with
 * createOrUpdate, keyed on sponsorID.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

import org.json.JSONObject;

public class Sponsor extends AbstractModel {

    public static final String ID_FIELD_NAME = "sponsorID";

    /**
     * Foreign link to a Category, which is allowed to be null. ORMLite stores only the category's
     * ID in this row. Neither constructor sets it, so it stays null until setCategory is called.
     */
    @DatabaseField(canBeNull = true, foreign = true)
    private Category category;
    /**
     * Primary key copied from the server's sponsorID instead of being generated, so saving again
     * with the same ID updates the existing row.
     */
    @DatabaseField(generatedId = false, id = true)
    private int sponsorID;
    @DatabaseField
    private int eventID;
    @DatabaseField
    private String companyName;
    @DatabaseField
    private String website;
    @DatabaseField
    private String bio;
    @DatabaseField
    private String logo;
    @DatabaseField
    private String telephone;
    @DatabaseField
    private String email;

    public Sponsor() {
    }

    /**
     * IDs are parsed with Integer.parseInt without a fallback, so a missing or non-numeric
     * sponsorID or eventID throws NumberFormatException. The text fields are copied unchanged.
     */
    public Sponsor(JSONObject sponsor) {
        sponsorID = Integer.parseInt(getWithEH(sponsor, "sponsorID"));
        eventID = Integer.parseInt(getWithEH(sponsor, "eventID"));
        companyName = getWithEH(sponsor, "companyName");
        website = getWithEH(sponsor, "website");
        bio = getWithEH(sponsor, "bio");
        logo = getWithEH(sponsor, "logo");
        telephone = getWithEH(sponsor, "telephone");
        email = getWithEH(sponsor, "email");
    }

    /**
     * Gson version of the constructor above, with the same keys and the same parsing rules.
     */
    public Sponsor(JsonObject sponsor) {
        sponsorID = Integer.parseInt(getWithEH(sponsor, "sponsorID"));
        eventID = Integer.parseInt(getWithEH(sponsor, "eventID"));
        companyName = getWithEH(sponsor, "companyName");
        website = getWithEH(sponsor, "website");
        bio = getWithEH(sponsor, "bio");
        logo = getWithEH(sponsor, "logo");
        telephone = getWithEH(sponsor, "telephone");
        email = getWithEH(sponsor, "email");
    }

    /********************************************************************
     *     API
     */

    public static void find(Event event, DefAPI api) {
        HttpClientHelper httpClientHelper = new HttpClientHelper("api.example");
        httpClientHelper.addParamForGet("action", "sponsor.find");
        // Only the event's ID is sent, but event must not be null because its getter is called
        // here.
        httpClientHelper.addParamForGet("eventID", String.valueOf(event.getEventID()));
        api.newRequest(httpClientHelper, 0, api.getDelegateReceiver());
    }

    /**
     * Fetches a single sponsor, identified by both the event ID and the sponsor ID.
     */
    public static void get(Event event, int sponsorID, DefAPI api) {
        HttpClientHelper httpClientHelper = new HttpClientHelper("api.example");
        httpClientHelper.addParamForGet("action", "sponsor.get");
        httpClientHelper.addParamForGet("eventID", String.valueOf(event.getEventID()));
        httpClientHelper.addParamForGet("sponsorID", String.valueOf(sponsorID));
        api.newRequest(httpClientHelper, 0, api.getDelegateReceiver());
    }

    /********************************************************************
     *     GETTERS AND SETTERS
     */

    public int getSponsorID() {
        return sponsorID;
    }

    public void setSponsorID(int sponsorID) {
        this.sponsorID = sponsorID;
    }

    public int getEventID() {
        return eventID;
    }

    public void setEventID(int eventID) {
        this.eventID = eventID;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    /********************************************************************
     *     OTHER
     */

    public void saveToBD(Activity activity) {
        // The helper lookup sits outside the try, so only a SQLException from the write itself is
        // caught.
        DatabaseHelper dbh = ContentHelper.getDbHelper(activity);
        try {
            // createOrUpdate inserts the sponsor, or updates the row that already has this
            // sponsorID.
            dbh.getSponsorDao().createOrUpdate(this);
        } catch (SQLException e) {
            // A failed write is only printed, and the caller gets no sign that it failed.
            e.printStackTrace();
        }
    }

}
