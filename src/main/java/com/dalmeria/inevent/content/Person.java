/*
 * Maps a person record from the server's JSON into an ORMLite row, and sends the person-related
 * requests. Both constructors end in the JsonObject one, which reads every column through
 * getWithEH and builds tags with Gson. onPeopleListSave and saveToBD write rows through the person
 * DAO inside callBatchTasks; onPeopleListSave first copies the signed-in user's token onto that
 * user's list row. The request methods fill an HttpClientHelper with an action and parameters and
 * pass it to DefAPI with api.getDelegateReceiver(), while refresh posts an event for PersonService
 * instead. onPeopleListSave only runs while an instance is registered on EventBus.
 */
package com.dalmeria.inevent.content;

import android.content.Context;
import android.util.Log;

import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.dalmeria.inevent.service.PersonService;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * A person: the signed-in user (then tokenID is set) or an attendee. roleID, approved, rsvp,
 * sponsor, favorite and present describe the person in the event the reply was made for.
 * Text getters never return null.
 */
@DatabaseTable(tableName = "person")
public class Person extends AbstractModel {

    /**
     * Log tag used by onPeopleListSave.
     */
    public final static String TAG = "Person";

    /**
     * Where a favorite (lead) came from; sent by its name.
     */
    public enum FAVORITE_SOURCE {
        scanner
    }

    /**
     * The key comes from the server and is not generated, so createOrUpdate replaces the row that
     * has the same personID.
     */
    @DatabaseField(generatedId = false, id = true)
    private int personID;
    /**
     * Set only for the signed-in user; people lists arrive without it, which is why
     * onPeopleListSave carries it over.
     */
    @DatabaseField
    private String tokenID;
    @DatabaseField
    private String name;
    @DatabaseField
    private String username;
    @DatabaseField
    private String email;
    @DatabaseField
    private String role;
    @DatabaseField
    private String company;
    @DatabaseField
    private String headline;
    @DatabaseField
    private String telephone;
    @DatabaseField
    private String summary;
    @DatabaseField
    private String city;
    @DatabaseField
    private String image;
    @DatabaseField
    private String qrCode;
    @DatabaseField
    private String facebookID;
    @DatabaseField
    private String linkedInID;
    /**
     * Compared with Constants.IS_STAFF by isStaff.
     */
    @DatabaseField
    private int roleID;
    /**
     * approved and rsvp keep the server's strings as they are; they are not parsed.
     */
    @DatabaseField
    private String approved;
    @DatabaseField
    private String rsvp;
    /**
     * sponsor, favorite and present come from strings through parseBoolean, so anything other than
     * "1" or "true" stores false.
     */
    @DatabaseField
    private boolean sponsor;
    @DatabaseField
    private boolean favorite;
    @DatabaseField
    private boolean present;

    /**
     * Filled from the JSON only; not a column, so a person read from the database has none.
     */
    private List<Tag> tags;

    public Person() {
    }

    public Person(JSONObject person) {
        // Turns the org.json object into text and reparses it as a Gson tree, so both constructors
        // share one parsing path.
        this(new JsonParser().parse(person.toString()).getAsJsonObject());
    }

    public Person(JsonObject person) {
        personID = parseInt(getWithEH(person, "personID"), 0);
        tokenID = getWithEH(person, "tokenID");
        name = getWithEH(person, "name");
        username = getWithEH(person, "username");
        email = getWithEH(person, "email");
        role = getWithEH(person, "role");
        company = getWithEH(person, "company");
        headline = getWithEH(person, "headline");
        telephone = getWithEH(person, "telephone");
        summary = getWithEH(person, "summary");
        city = getWithEH(person, "city");
        image = getWithEH(person, "image");
        qrCode = getWithEH(person, "qrCode");
        facebookID = getWithEH(person, "facebookID");
        linkedInID = getWithEH(person, "linkedInID");
        roleID = parseInt(getWithEH(person, "roleID"), 0);
        approved = getWithEH(person, "approved");
        rsvp = getWithEH(person, "rsvp");
        sponsor = parseBoolean(getWithEH(person, "sponsor"));
        favorite = parseBoolean(getWithEH(person, "favorite"));
        present = parseBoolean(getWithEH(person, "present"));

        // tags always ends up as a list: it is empty when the key is missing or is not an array,
        // and the null check keeps a null object from failing here.
        tags = new ArrayList<>();
        JsonElement tagArray = person != null ? person.get("tags") : null;
        if (tagArray != null && tagArray.isJsonArray()) {
            Gson gson = new Gson();
            for (JsonElement tag : tagArray.getAsJsonArray()) {
                // Elements that are not objects are skipped. Gson fills Tag by its field names
                // (tagID, eventID, name, color, type), so the server keys must match them.
                if (tag.isJsonObject()) {
                    tags.add(gson.fromJson(tag, Tag.class));
                }
            }
        }
    }

    private static boolean parseBoolean(String value) {
        // Accepts "1" or "true" in any case, so "TRUE" gives true, while "0", "yes", "" and null
        // give false.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    /********************************************************************
     *     SUBSCRIBERS
     */

    /**
     * Caches a loaded people list in one batch. A row of the signed-in user keeps its token,
     * since lists carry none.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPeopleListSave(final PersonService.PeopleListSaveEvent ev) {
        Log.d(TAG, "onPeopleListSave triggered!");
        // The event is skipped when it has no list or no context, since the DAO is reached through
        // the context.
        if (ev.peopleList == null || ev.context == null) {
            return;
        }
        try {
            final Dao<Person, Integer> dao = ContentHelper.getDbHelper(ev.context).getPersonDao();
            // One callBatchTasks call covers the whole list, so the rows go through a single batch
            // instead of one database call per person.
            dao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (Person person : ev.peopleList) {
                        if (person == null) {
                            continue;
                        }
                        // createOrUpdate writes every column, so a list row with no token would
                        // replace the stored token with null; copying ev.user's token keeps it.
                        // getTokenID returns "" for null, so isEmpty covers both cases.
                        if (ev.user != null && person.getPersonID() == ev.user.getPersonID()
                                && person.getTokenID().isEmpty()) {
                            person.setTokenID(ev.user.getTokenID());
                        }
                        dao.createOrUpdate(person);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            // A failure is only printed: the event has no reply, and the poster is not told.
            e.printStackTrace();
        }
    }

    /********************************************************************
     *     API
     */

    public static void create(String name, String username, String password, DefAPI api) {
        HttpClientHelper httpClientHelper = new HttpClientHelper("api.example");
        httpClientHelper.addParamForGet("action", "person.create");
        httpClientHelper.addParamForPost("name", name);
        httpClientHelper.addParamForPost("username", username);
        httpClientHelper.addParamForPost("password", password);
        // newRequest gets 1 here, as in every request of this file that adds POST parameters, and
        // 0 in the GET-only ones.
        api.newRequest(httpClientHelper, 1, api.getDelegateReceiver());
    }

    public static void forgotPassword(String email, DefAPI api) {
        HttpClientHelper httpClientHelper = new HttpClientHelper("api.example");
        // The e-mail goes in the query string, not the body, and no token is sent.
        httpClientHelper.addParamForGet("action", "person.forgotPassword");
        httpClientHelper.addParamForGet("email", email);
        api.newRequest(httpClientHelper, 0, api.getDelegateReceiver());
    }

    /**
     * Sends the current values of the named fields of this object (read by reflection) as
     * content=[{"key":name,"value":value},...]. A null value is sent as "".
     */
    public void edit(String[] fieldNames, DefAPI api) throws NoSuchFieldException, IllegalAccessException {
        // Each name must be a field declared in Person itself, because getDeclaredField finds no
        // inherited field and throws NoSuchFieldException before any request is sent. Example:
        // {"city","sponsor"}, with city null and sponsor true, sends
        // [{"key":"city","value":""},{"key":"sponsor","value":"true"}].
        JsonArray content = new JsonArray();
        for (String fieldName : fieldNames) {
            Field field = Person.class.getDeclaredField(fieldName);
            // Needed because every column is private.
            field.setAccessible(true);
            Object value = field.get(this);

            JsonObject pair = new JsonObject();
            pair.addProperty("key", fieldName);
            pair.addProperty("value", value != null ? String.valueOf(value) : "");
            content.add(pair);
        }

        HttpClientHelper httpClientHelper = new HttpClientHelper("api.example");
        httpClientHelper.addParamForGet("action", "person.edit");
        // The token is read from this object; a person taken from a list, without a token, gives
        // "" here.
        httpClientHelper.addParamForGet("tokenID", getTokenID());
        httpClientHelper.addParamForPost("content", content.toString());
        api.newRequest(httpClientHelper, 1, api.getDelegateReceiver());
    }

    /**
     * Links the Facebook account of the access token to this user.
     */
    public void updateFacebook(String accessToken, DefAPI api) {
        HttpClientHelper httpClientHelper = new HttpClientHelper("api.example");
        httpClientHelper.addParamForGet("action", "facebook.bind");
        // This user's token goes in the query, and the Facebook token goes in the POST body.
        httpClientHelper.addParamForGet("tokenID", getTokenID());
        httpClientHelper.addParamForPost("facebookToken", accessToken);
        api.newRequest(httpClientHelper, 1, api.getDelegateReceiver());
    }

    /**
     * Asks PersonService for this user's record in the event; the reply replaces the stored
     * signed-in user (keeping its token).
     */
    public void refresh(Event event, Context context) {
        // Returns at once; the work happens in the subscriber of this event on the default
        // EventBus.
        EventBus.getDefault().post(new PersonService.RefreshAuthenticatedEventPersonEvent(this, event, context));
    }

    /********************************************************************
     *     OTHER
     */

    public boolean isStaff(Context context) {
        // Any roleID at or above Constants.IS_STAFF counts as staff.
        return roleID >= Constants.IS_STAFF;
    }

    /**
     * True when query appears, ignoring case, in the name, email, company or headline. An empty
     * query matches everyone.
     */
    public boolean isSimilar(String query) {
        if (query == null || query.trim().isEmpty()) {
            return true;
        }
        // Trims the query and lowercases both sides with the default locale; the getters return ""
        // for missing fields, so a null column neither matches nor fails. Example: " acme "
        // matches the company "ACME Ltd".
        String q = query.trim().toLowerCase(Locale.getDefault());
        return getName().toLowerCase(Locale.getDefault()).contains(q)
                || getEmail().toLowerCase(Locale.getDefault()).contains(q)
                || getCompany().toLowerCase(Locale.getDefault()).contains(q)
                || getHeadline().toLowerCase(Locale.getDefault()).contains(q);
    }

    /**
     * In a batch of its own, as the list saves are: the database first, then the DAO's lock that
     * createOrUpdate takes. A save while a list is being saved then waits for it, instead of
     * holding that lock while it waits for the database.
     */
    public void saveToBD(Context context) {
        try {
            final Dao<Person, Integer> dao = ContentHelper.getDbHelper(context).getPersonDao();
            dao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    dao.createOrUpdate(Person.this);
                    return null;
                }
            });
        } catch (Exception e) {
            // Failures are only printed; the caller gets no sign that the row was not written.
            e.printStackTrace();
        }
    }

    /********************************************************************
     *     GETTERS AND SETTERS
     */

    public int getPersonID() {
        return personID;
    }

    public String getTokenID() {
        // Empty rather than null, so callers such as onPeopleListSave test with isEmpty.
        return tokenID != null ? tokenID : "";
    }

    public void setTokenID(String tokenID) {
        this.tokenID = tokenID;
    }

    public String getName() {
        return name != null ? name : "";
    }

    public String getEmail() {
        return email != null ? email : "";
    }

    public String getRole() {
        return role != null ? role : "";
    }

    public String getCompany() {
        return company != null ? company : "";
    }

    public String getHeadline() {
        return headline != null ? headline : "";
    }

    public String getTelephone() {
        return telephone != null ? telephone : "";
    }

    public String getSummary() {
        return summary != null ? summary : "";
    }

    public String getCity() {
        return city != null ? city : "";
    }

    public String getImage() {
        return image != null ? image : "";
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getQRCode() {
        return qrCode != null ? qrCode : "";
    }

    public String getFacebookID() {
        return facebookID != null ? facebookID : "";
    }

    public void setFacebookID(String facebookID) {
        this.facebookID = facebookID;
    }

    public String getLinkedInID() {
        return linkedInID != null ? linkedInID : "";
    }

    public String getApproved() {
        return approved != null ? approved : "";
    }

    /**
     * Never null: empty for a person read from the database.
     */
    public List<Tag> getTags() {
        // The list returned is this person's own, so changes made to it stay on the object.
        if (tags == null) {
            tags = new ArrayList<>();
        }
        return tags;
    }

    public boolean isSponsor() {
        return sponsor;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isPresent() {
        return present;
    }
}
