/*
 * Stand-in for the app's server, which can't be had. It answers the `?action=NAME` calls the app
 * makes. The answer envelope: {"data":[...]}, a list of objects (one for an action that answers one
 * thing, none for one that answers nothing); an error carries an HTTP status and
 * {"data":[],"error":"text"}. POST bodies are form-encoded. It listens on loopback (127.0.0.1)
 * only, under the context path /api/. The state lives in memory and starts from the class path
 * resource /stubserver/seed.json; keys starting with '_' there (passwords, access codes...) stay on
 * the server and are stripped from every answer.
 *
 * To add an action: write a method `JsonArray name(Req r)` and call it from run.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One instance holds every table below and serves both HTTP contexts. Each /api/ request is parsed
 * outside the lock, then its action runs inside synchronized(this), so actions see and change the
 * maps one at a time. The /img/ handler takes the same lock only to read uploads. Stored records
 * are the JsonObjects themselves, changed in place, and answers go out through pub() copies, so
 * keys starting with '_' stay on the server.
 */
public final class ApiServer {

    /** Role ids at or above this are staff in an event (Constants.IS_STAFF). */
    static final int STAFF = 6;

    /** Thrown by an action to answer with an error status. */
    static final class ApiError extends RuntimeException {
        /**
         * The status answer() sends, for example 401 for an unknown token, 403 for staff-only
         * actions, 404 for an unknown record, 406 for a conflict and 409 for a missing field.
         */
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Supplies the 16 bytes of every sign-in token made by signIn.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * Set once by listen(). getPort, getBaseUrl and imageUrl read it, so they work only on a
     * started server.
     */
    private HttpServer http;
    private ExecutorService executor;

    // ---- state (guarded by this) ----
    private final Map<Integer, JsonObject> companies = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> events = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> tags = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> people = new LinkedHashMap<>();
    /** key eventID + "/" + personID; approved, roleID, rsvp, private, sponsor, _prints. */
    private final Map<String, JsonObject> enrollments = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> categories = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> sponsors = new LinkedHashMap<>();
    /** Activities; server-only _tagIDs, _speakerIDs, _joined {personID: "1"|"0"}, _approved ("0" = hidden). */
    private final Map<Integer, JsonObject> activities = new LinkedHashMap<>();
    /** Meetings; server-only _personID (who set it up), people [{personID, status}] are public. */
    private final Map<Integer, JsonObject> meetings = new LinkedHashMap<>();
    /** Tab badges {badgeID, eventID, personID, target (event|flow|schedule|networking), number}. */
    private final Map<Integer, JsonObject> badges = new LinkedHashMap<>();
    /**
     * Filled only by question.create. loadSeed puts nothing here, so question ids start at 1 from
     * nextQuestionID.
     */
    private final Map<Integer, JsonObject> questions = new LinkedHashMap<>();
    /** Notifications by newsID; server-only _to: ids of the people it went to (none: all of its event). */
    private final Map<Integer, JsonObject> notifications = new LinkedHashMap<>();
    /** Feedback questions {feedbackID, text, type, required, options}; server-only _target
     *  (event|activity|meeting|prequalify) and _targetID. */
    private final Map<Integer, JsonObject> feedbackQuestions = new LinkedHashMap<>();
    /** feedbackID + "/" + personID -> the answer. */
    private final Map<String, JsonElement> feedbackAnswers = new HashMap<>();
    /** Quizzes {quizID, activityID, text, answers [{answerID, text}]}; server-only _votes {personID: answerID}. */
    private final Map<Integer, JsonObject> quizzes = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> links = new LinkedHashMap<>();
    /** Photos {photoID, eventID, _image (name served under /img/)}; materials {materialID, eventID, activityID, name, url}. */
    private final Map<Integer, JsonObject> photos = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> materials = new LinkedHashMap<>();
    /**
     * Numbered by commentCreate as list size + 1. Nothing removes entries, so those ids stay
     * unique.
     */
    private final List<JsonObject> comments = new ArrayList<>();
    /** Feed posts; server-only _likers, _reporters (person ids), _picture (name served under /img/). */
    private final Map<Integer, JsonObject> feeds = new LinkedHashMap<>();
    /** Comments of the posts {feedCommentID, feedID, personID, text, date, _reporters}. */
    private final List<JsonObject> feedComments = new ArrayList<>();
    /**
     * The next id for feed.create. feedDefaults raises it past every stored post, seeded posts
     * included.
     */
    private int nextFeedID = 1;
    /** Uploaded pictures by name, served under /img/NAME.png. */
    private final Map<String, byte[]> uploads = new HashMap<>();
    /**
     * Token text -> personID. signIn adds one entry per sign-in and nothing removes entries, so a
     * person's earlier tokens keep working.
     */
    private final Map<String, Integer> tokens = new HashMap<>();
    /** deviceKey -> {deviceKey, personID, companyID, model}. */
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    /** key eventID + "/" + activityID (0 = the event itself) -> ids of the people present. */
    private final Map<String, Set<Integer>> present = new TreeMap<>();
    /**
     * checklog, leads, tracking, feedback and passwordResets only grow: actions append to them,
     * and none of them is pruned.
     */
    private final List<JsonObject> checklog = new ArrayList<>();
    private final List<JsonObject> leads = new ArrayList<>();
    private final List<JsonObject> tracking = new ArrayList<>();
    private final List<JsonObject> feedback = new ArrayList<>();
    private final List<JsonObject> passwordResets = new ArrayList<>();
    /** Messages {chatID, eventID, senderID, receiverID, message, date, viewed (by the receiver)}, by chatID. */
    private final List<JsonObject> chats = new ArrayList<>();
    /**
     * loadSeed moves this above the highest seeded chatID, so new chats get ids in creation order,
     * which chatView relies on.
     */
    private int nextChatID = 1;
    /**
     * loadSeed moves this above the highest seeded personID before newPerson hands out ids.
     */
    private int nextPersonID = 1;
    private int nextQuestionID = 1;

    /**
     * The seed is loaded before listen(), so a missing or unreadable seed throws here and start()
     * fails before any port is opened.
     */
    private ApiServer() {
        loadSeed();
    }

    /** The answer of the request's action. */
    private JsonArray run(Req r) {
        // The action can come from the query string or the body, and the body wins when both carry
        // it. A missing or empty action falls to default and answers 404.
        switch (r.str("action", "")) {
            case "person.signIn": return personSignIn(r);
            case "facebook.signIn": return facebookSignIn(r);
            case "facebook.bind": return facebookBind(r);
            case "person.create": return personCreate(r);
            case "person.forgotPassword": return personForgotPassword(r);
            case "person.verifyAccount": return personVerifyAccount(r);
            case "person.get": return personGet(r);
            case "person.edit": return personEdit(r);
            case "person.tag.bind": return personTagBind(r);
            case "person.sendFeedback": return personSendFeedback(r);
            case "person.device.bind": return personDeviceBind(r);
            case "person.favorite.bind": return personFavoriteBind(r);
            case "event.person.find": return eventPersonFind(r);
            case "event.person.get": return eventPersonGet(r);
            case "event.person.operate": return eventPersonOperate(r);
            case "event.person.print": return eventPersonPrint(r);
            case "tracking.track": return trackingTrack(r);
            case "tracking.userRanking": return trackingUserRanking(r);
            case "chat.find": return chatFind(r);
            case "sponsor.find": return sponsorFind(r);
            case "sponsor.get": return sponsorGet(r);
            case "checklog.checkIn": return checklog(r, true);
            case "checklog.checkOut": return checklog(r, false);
            case "checklog.stats": return checklogStats(r);
            case "event.schedule.find": return eventScheduleFind(r);
            case "event.speaker.find": return eventSpeakerFind(r);
            case "company.tool.get": return companyToolGet(r);
            case "question.find": return questionFind(r);
            case "question.create": return questionCreate(r);
            case "question.edit": return questionEdit(r);
            case "question.remove": return questionRemove(r);
            case "question.upvote": return questionUpvote(r);
            case "linkedin.bind": return linkedinBind(r);
            case "linkedin.signIn": return linkedinSignIn(r);
            case "person.image": return personImage(r);
            case "company.link.find": return companyLinkFind(r);
            case "event.photo.find": return eventPhotoFind(r);
            case "material.find": return materialFind(r);
            case "comment.create": return commentCreate(r);
            case "activity.join": return activityJoin(r, true);
            case "activity.leave": return activityJoin(r, false);
            case "meeting.accept": return meetingAnswer(r, 1);
            case "meeting.decline": return meetingAnswer(r, -1);
            case "notification.find": return notificationFind(r);
            case "notification.send": return notificationSend(r);
            case "feedback.find": return feedbackFind(r);
            case "feedback.answer": return feedbackAnswer(r);
            case "quiz.create": return quizCreate(r);
            case "quiz.addAnswer": return quizAddAnswer(r);
            case "quiz.find": return quizFind(r);
            // quiz() gives 404 for an unknown quizID; answered is reported for the token's person,
            // so a token is required.
            case "quiz.get": return one(quizOut(quiz(r), r.user()));
            case "quiz.answer": return quizAnswer(r);
            case "feed.find": return feedFind(r);
            case "feed.create": return feedCreate(r);
            case "feed.like": return feedLike(r);
            case "feed.share": return feedUpdate(r, "shares");
            case "feed.approve": return feedUpdate(r, "approved");
            case "feed.report": return feedUpdate(r, "_reporters");
            case "feed.remove": return feedRemove(r);
            case "feed.comment.find": return feedCommentFind(r);
            case "feed.comment.create": return feedCommentCreate(r);
            case "feed.comment.report": return feedCommentReport(r);
            case "chat.get": return chatGet(r);
            case "chat.create": return chatCreate(r);
            case "chat.view": return chatView(r);
            case "event.find": return eventFind(r);
            // The token is optional here. With a token, approved and roleID come from that
            // person's enrollment in the event.
            case "event.get": return one(eventOut(events.get(r.eventID()), r.optUser()));
            case "event.edit": return eventEdit(r);
            case "event.tool.get": return eventToolGet(r);
            case "event.badge.find": return eventBadgeFind(r);
            case "event.person.enroll": return eventPersonEnroll(r);
            case "event.tag.find": return eventTagFind(r);
            default: throw new ApiError(404, "unknown action: " + r.str("action"));
        }
    }

    // =============================== lifecycle ===============================

    /** Starts a server on 127.0.0.1:port (0 = any free port). */
    public static ApiServer start(int port) throws IOException {
        // The constructor loads the seed first; only then is the port bound.
        ApiServer server = new ApiServer();
        server.listen(port);
        return server;
    }

    /** Listens on 127.0.0.1:port (0 = any free port). */
    private void listen(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        // The pool makes daemon threads, so they never keep the JVM running on their own; main
        // blocks on join for a standalone run.
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "stubserver");
                thread.setDaemon(true);
                return thread;
            }
        });
        http.setExecutor(executor);
        // A context matches every path under its prefix, so /api/ and /api/anything both reach
        // answer(). Only the parameters decide the action.
        http.createContext("/api/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                answer(ex);
            }
        });
        http.createContext("/img/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                image(ex);
            }
        });
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/api/";
    }

    public static void main(String[] args) throws Exception {
        // The first argument is the port, 8080 by default. A non-numeric argument throws
        // NumberFormatException before anything listens.
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.getBaseUrl());
        // Joining the current thread never returns. That keeps the process alive, since the
        // server's own threads are daemons.
        Thread.currentThread().join();
    }

    // =============================== HTTP ===============================

    private void answer(HttpExchange ex) throws IOException {
        int status = 200;
        JsonObject body = new JsonObject();
        try {
            // Both sources go into one map. The body is parsed after the query string, so a key
            // given in both takes the body's value.
            Map<String, String> params = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), params);
            JsonArray data;
            // Only run() holds the lock. Reading the body and writing the answer happen outside
            // it, so a slow client doesn't hold up other requests.
            synchronized (this) {
                data = run(new Req(params));
            }
            body.add("data", data);
        } catch (ApiError e) {
            status = e.status;
            body.add("data", new JsonArray());
            body.addProperty("error", e.getMessage());
        } catch (RuntimeException e) {
            // Any other runtime error answers 500 with the exception's toString as error, and its
            // stack trace is printed. Examples are a NumberFormatException from a non-numeric id
            // and a parse error in a JSON content field.
            e.printStackTrace();
            status = 500;
            body.add("data", new JsonArray());
            body.addProperty("error", String.valueOf(e));
        }
        // The body is never empty, holding at least {"data":[]}. The fixed length passed to
        // sendResponseHeaders is therefore always positive, whereas 0 would switch HttpServer to
        // chunked mode.
        byte[] out = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        // read returns -1 at the end of the stream. With a non-empty buffer it never returns 0, so
        // the loop stops only there.
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    /** Adds the pairs of a form-encoded string (query string or body) to params. */
    private static void parseForm(String raw, Map<String, String> params) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            // Only the first '=' splits. "a=b=c" gives a -> "b=c", and "flag" with no '=' gives
            // flag -> "". A later pair with the same key replaces the earlier one.
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(key), decode(value));
        }
    }

    private static String decode(String s) {
        try {
            // URLDecoder turns '+' into a space and %XX sequences into UTF-8 characters. A
            // malformed sequence such as "%zz" throws IllegalArgumentException, and the raw text
            // is kept instead.
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return s;
        }
    }

    /** One request's parameters, with the checks every action needs. */
    final class Req {
        final Map<String, String> params;

        Req(Map<String, String> params) {
            this.params = params;
        }

        String str(String name) {
            return params.get(name);
        }

        /**
         * An empty value counts as missing here: "limit=" gives the fallback, while str(name)
         * would return "".
         */
        String str(String name, String fallback) {
            String value = params.get(name);
            return value == null || value.isEmpty() ? fallback : value;
        }

        /** The parameter, or 409 when it is missing or blank. */
        String need(String name) {
            // Whitespace-only counts as missing, yet the value is returned untrimmed, so callers
            // trim where they store text.
            String value = params.get(name);
            if (value == null || value.trim().isEmpty()) {
                throw new ApiError(409, "missing field: " + name);
            }
            return value;
        }

        Integer optInt(String name) {
            String value = params.get(name);
            // The value is trimmed before parsing, so " 5 " gives 5. A value of only spaces is not
            // empty, so Integer.valueOf("") throws and the request answers 500.
            return value == null || value.isEmpty() ? null : Integer.valueOf(value.trim());
        }

        int needInt(String name) {
            // need() runs first, so a missing or blank value answers 409 instead of null or 500.
            need(name);
            return optInt(name);
        }

        /** A form field holding a JSON array (the "content" of edit, tag.bind, track). */
        JsonArray jsonArray(String name) {
            // The field must be JSON array text such as [{"key":"city","value":"Porto"}]. Any
            // other JSON kind throws IllegalStateException, which answers 500.
            return new JsonParser().parse(need(name)).getAsJsonArray();
        }

        String token() {
            return params.get("tokenID");
        }

        /** The token's person, or 401. */
        JsonObject user() {
            JsonObject user = optUser();
            if (user == null) {
                throw new ApiError(401, "unknown or missing tokenID");
            }
            return user;
        }

        /** The token's person, null without a token, 401 for a token that is not known. */
        JsonObject optUser() {
            // Only a missing or empty token means anonymous. An unknown token is 401 even in
            // actions where the token is optional.
            String token = token();
            if (token == null || token.isEmpty()) {
                return null;
            }
            Integer personID = tokens.get(token);
            if (personID == null) {
                throw new ApiError(401, "unknown tokenID");
            }
            return people.get(personID);
        }

        int eventID() {
            return needInt("eventID");
        }
    }

    // =============================== sign-in and accounts ===============================

    private JsonArray personSignIn(Req r) {
        String username = r.need("username");
        String password = r.need("password");
        JsonObject person = byLogin(username);
        if (person == null) {
            // 401 as for a wrong password: the app then asks person.verifyAccount, whose 404 offers sign-up
            throw new ApiError(401, "unknown username");
        }
        // Accounts made by facebook.signIn or linkedin.signIn store the password "", so the empty
        // check keeps them from ever signing in here. The password must match exactly, case
        // included, unlike the username lookup.
        String stored = s(person, "_password");
        if (stored.isEmpty() || !stored.equals(password)) {
            throw new ApiError(401, "wrong password");
        }
        // Each success adds a new token, and the answer carries it as tokenID.
        return one(signIn(person));
    }

    /** Stand-in for Facebook: the token "fb-<username>" stands for that username's Facebook account. */
    private JsonArray facebookSignIn(Req r) {
        String facebookID = facebookIdentity(r);
        JsonObject person = byFacebookID(facebookID);
        if (person == null) {
            person = byLogin(facebookID);
        }
        if (person == null) {
            person = newPerson(nameFromUsername(facebookID), facebookID, "");
        }
        // The id is written on every sign-in, so an account found by login becomes linked for
        // later sign-ins.
        person.addProperty("facebookID", facebookID);
        return one(signIn(person));
    }

    private JsonArray facebookBind(Req r) {
        JsonObject user = r.user();
        String facebookID = facebookIdentity(r);
        JsonObject owner = byFacebookID(facebookID);
        // Binding the id again to the person who already holds it passes; only a different holder
        // is refused.
        if (owner != null && owner != user) {
            throw new ApiError(406, "Facebook account already linked to another person");
        }
        user.addProperty("facebookID", facebookID);
        return one(personOut(user, null, user, r.token()));
    }

    private String facebookIdentity(Req r) {
        // The first three characters are dropped whatever they are, so "fb-ana" gives "ana". A
        // token shorter than three characters after trimming throws and answers 500.
        return r.need("facebookToken").trim().substring(3);
    }

    private JsonArray personCreate(Req r) {
        String name = r.need("name").trim();
        String username = r.need("username").trim();
        String password = r.need("password");
        // byLogin also compares emails, ignoring case, so a username equal to another person's
        // email counts as taken too.
        if (byLogin(username) != null) {
            throw new ApiError(406, "username already taken");
        }
        // The new account is signed in at once, and the answer carries its token.
        return one(signIn(newPerson(name, username, password)));
    }

    private JsonArray personForgotPassword(Req r) {
        String email = r.need("email").trim();
        JsonObject person = byLogin(email);
        if (person == null) {
            throw new ApiError(404, "email not found");
        }
        // Only a record goes into passwordResets; the person's password is left unchanged.
        JsonObject reset = new JsonObject();
        reset.addProperty("personID", i(person, "personID"));
        reset.addProperty("email", email);
        reset.addProperty("date", now());
        passwordResets.add(reset);
        return none();
    }

    private JsonArray personVerifyAccount(Req r) {
        // The 404 tells the app to offer sign-up; success answers empty data.
        if (byLogin(r.need("username").trim()) == null) {
            throw new ApiError(404, "no such account");
        }
        return none();
    }

    // =============================== profile ===============================

    private JsonArray personGet(Req r) {
        JsonObject user = r.user();
        // Without personID the caller's own record is answered, with its tokenID. Another person
        // is answered without a token and with empty event fields, since eventID is null. An
        // unknown personID gives 404 from person().
        Integer personID = r.optInt("personID");
        JsonObject person = personID == null ? user : person(personID);
        return one(personOut(person, null, user, person == user ? r.token() : null));
    }

    private JsonArray personEdit(Req r) {
        JsonObject user = r.user();
        boolean headline = false;
        for (JsonElement element : r.jsonArray("content")) {
            String key = s(element.getAsJsonObject(), "key");
            String value = s(element.getAsJsonObject(), "value").trim();
            // Only facebookID is checked for uniqueness. Every other key, new ones included, is
            // stored as sent after trimming. An empty facebookID skips the check and clears the
            // link.
            JsonObject owner = key.equals("facebookID") && !value.isEmpty() ? byFacebookID(value) : null;
            if (owner != null && owner != user) {
                throw new ApiError(406, "facebookID already linked to another person");
            }
            user.addProperty(key, value);
            headline |= key.equals("role") || key.equals("company");
        }
        // The headline follows a new role or company
        if (headline) {
            // Role "CTO" and company "Acme" give "CTO at Acme". Only role "CTO" gives "CTO", and
            // both empty give "".
            String role = s(user, "role"), company = s(user, "company");
            user.addProperty("headline", role.isEmpty() || company.isEmpty() ? role + company : role + " at " + company);
        }
        return one(personOut(user, null, user, r.token()));
    }

    private JsonArray personTagBind(Req r) {
        JsonObject user = r.user();
        // The LinkedHashSet keeps the sent order and drops repeated ids.
        Set<Integer> ids = new LinkedHashSet<>();
        Set<Integer> boundEvents = new HashSet<>();
        for (JsonElement element : r.jsonArray("content")) {
            int tagID = i(element.getAsJsonObject(), "tagID");
            ids.add(tagID);
            boundEvents.add(i(tags.get(tagID), "eventID"));
        }
        // clear (the app always sends it) drops the person's tags of the events the new tags belong
        // to (all when none is sent)
        for (JsonElement id : user.getAsJsonArray("_tagIDs")) {
            JsonObject tag = tags.get(id.getAsInt());
            // Example: the old tags are 3 (event 1) and 8 (event 2), and content is [5], where tag
            // 5 belongs to event 1. Tag 3 is dropped and 8 kept, giving [5, 8]. Empty content
            // leaves boundEvents empty, so no old tag survives.
            if (tag != null && !boundEvents.isEmpty() && !boundEvents.contains(i(tag, "eventID"))) {
                ids.add(id.getAsInt());
            }
        }
        // The built array replaces _tagIDs whole. personOut later skips any id that is no longer
        // in tags.
        JsonArray stored = new JsonArray();
        for (int id : ids) {
            stored.add(id);
        }
        user.add("_tagIDs", stored);
        return one(personOut(user, null, user, r.token()));
    }

    private JsonArray personSendFeedback(Req r) {
        JsonObject user = r.user();
        JsonObject entry = new JsonObject();
        // Entries are kept in memory only; no action reads them back.
        entry.addProperty("personID", i(user, "personID"));
        entry.addProperty("message", r.need("message"));
        entry.addProperty("date", now());
        feedback.add(entry);
        return none();
    }

    private JsonArray personDeviceBind(Req r) {
        JsonObject user = r.user();
        JsonObject device = new JsonObject();
        device.addProperty("deviceKey", r.need("deviceKey"));
        device.addProperty("personID", i(user, "personID"));
        // Without companyID this stores JSON null, because addProperty with a null Integer adds
        // JsonNull.
        device.addProperty("companyID", r.optInt("companyID"));
        device.addProperty("model", r.str("model", ""));
        // There is one record per deviceKey. Binding the same key again, even by another person,
        // replaces the record.
        devices.put(s(device, "deviceKey"), device);
        return none();
    }

    // =============================== people in an event ===============================

    private JsonArray eventPersonFind(Req r) {
        JsonObject user = r.user();
        int eventID = r.eventID();
        // The query is lowercased with Locale.ROOT, and matches() lowercases field values the same
        // way. The search is therefore a case-insensitive substring match over name, email,
        // username and company.
        String query = r.str("query", "").trim().toLowerCase(Locale.ROOT);
        Integer limit = r.optInt("limit");
        Integer offset = r.optInt("offset");
        int from = offset == null ? 0 : offset;
        boolean staff = isStaff(user, eventID);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject enrollment : enrollments.values()) {
            JsonObject person = people.get(i(enrollment, "personID"));
            // Only approved "1" enrollments are listed; pending and revoked people are left out.
            if (i(enrollment, "eventID") != eventID || !"1".equals(s(enrollment, "approved"))) {
                continue;
            }
            // A private enrollment is listed only for staff of this event and for the person
            // themself.
            if ("1".equals(s(enrollment, "private")) && !staff && person != user) {
                continue;
            }
            if (query.isEmpty() || matches(person, query, "name", "email", "username", "company")) {
                found.add(person);
            }
        }
        sort(found, "name", "personID");
        JsonArray data = new JsonArray();
        // Paging runs after sorting, from offset up to min(size, offset + limit). The sum is taken
        // as a long, so a huge limit can't overflow. Example: 12 found, offset 10 and limit 5 give
        // items 10 and 11. An offset past the end gives empty data.
        int to = limit == null ? found.size() : (int) Math.min(found.size(), (long) from + limit);
        for (int k = from; k < to; k++) {
            JsonObject person = found.get(k);
            data.add(personOut(person, eventID, user, person == user ? r.token() : null));
        }
        return data;
    }

    private JsonArray eventPersonGet(Req r) {
        JsonObject user = r.user();
        int eventID = r.eventID();
        Integer personID = r.optInt("personID");
        String email = r.str("email");
        JsonObject person;
        // The person is chosen by personID first, then by email (matched against username or
        // email, ignoring case), else the caller. A blank email gives 404.
        if (personID != null) {
            person = people.get(personID);
        } else if (email != null) {
            person = email.trim().isEmpty() ? null : byLogin(email.trim());
        } else {
            person = user;
        }
        // Any enrollment counts here, approved or not.
        if (person == null || enrollment(eventID, person) == null) {
            throw new ApiError(404, "person not in the event");
        }
        return one(personOut(person, eventID, user, person == user ? r.token() : null));
    }

    /** Sets one key of the user's enrollment: rsvp or private. */
    private JsonArray eventPersonOperate(Req r) {
        JsonObject user = r.user();
        int eventID = r.eventID();
        JsonObject enrollment = enrollment(eventID, user);
        if (enrollment == null) {
            throw new ApiError(404, "person not in the event");
        }
        // Any key sent is written into the enrollment, not only rsvp or private; the value is
        // trimmed.
        enrollment.addProperty(r.need("key"), r.need("value").trim());
        return one(personOut(user, eventID, user, r.token()));
    }

    private JsonArray eventPersonPrint(Req r) {
        JsonObject user = r.user();
        int eventID = r.eventID();
        JsonObject person = person(r.needInt("personID"));
        JsonObject enrollment = enrollment(eventID, person);
        if (enrollment == null) {
            throw new ApiError(404, "person not in the event");
        }
        // checklog.stats adds these counts up as the event's prints.
        enrollment.addProperty("_prints", i(enrollment, "_prints") + 1);
        return one(personOut(person, eventID, user, person == user ? r.token() : null));
    }

    /** A lead: the token's person captured personID in the event (source e.g. "scanner"). */
    private JsonArray personFavoriteBind(Req r) {
        JsonObject user = r.user();
        int eventID = r.eventID();
        int personID = r.needInt("personID");
        JsonObject person = people.get(personID);
        if (person == null || enrollment(eventID, person) == null) {
            throw new ApiError(404, "person not in the event");
        }
        // There is one lead per (event, capturer, target). Capturing again keeps the lead and
        // refreshes its source and date. personOut reports favorite from it.
        JsonObject lead = lead(eventID, i(user, "personID"), personID);
        if (lead == null) {
            lead = new JsonObject();
            lead.addProperty("eventID", eventID);
            lead.addProperty("personID", i(user, "personID"));
            lead.addProperty("targetID", personID);
            leads.add(lead);
        }
        lead.addProperty("source", r.str("source", ""));
        lead.addProperty("date", now());
        return one(personOut(person, eventID, user, person == user ? r.token() : null));
    }

    // =============================== check-in ===============================

    private JsonArray checklog(Req r, boolean in) {
        JsonObject user = r.user();
        int eventID = r.eventID();
        int personID = r.needInt("personID");
        Integer activity = r.optInt("activityID");
        int activityID = activity == null ? 0 : activity;
        JsonObject person = people.get(personID);
        // The person's place in the event is checked before the staff rule, so an unknown person
        // answers 404 even to non-staff.
        if (person == null || enrollment(eventID, person) == null) {
            throw new ApiError(404, "person not in the event");
        }
        requireStaff(isStaff(user, eventID));
        // activityID 0 stands for the event itself. Because this is a set, a second check-in adds
        // nothing, but every call still appends an entry to checklog.
        Set<Integer> here = present(eventID, activityID);
        if (in) {
            here.add(personID);
        } else {
            here.remove(personID);
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("eventID", eventID);
        entry.addProperty("activityID", activityID);
        entry.addProperty("personID", personID);
        entry.addProperty("byPersonID", i(user, "personID"));
        entry.addProperty("action", in ? "checkIn" : "checkOut");
        // The app may send the date, for example for scans made while offline; otherwise the
        // server's current time in seconds is used.
        entry.addProperty("date", r.str("date", now()));
        checklog.add(entry);
        JsonObject answer = new JsonObject();
        answer.addProperty("present", here.size());
        JsonArray ids = new JsonArray();
        // The ids answer as strings, in check-in order, since present() uses a LinkedHashSet.
        for (int id : here) {
            ids.add(String.valueOf(id));
        }
        answer.add("ids", ids);
        return one(answer);
    }

    /** The keys EventStatisticsActivity reads: prints, presentAtEvent, presentAtActivities[{name, count}]. */
    private JsonArray checklogStats(Req r) {
        // The token is read only for its 401 check, so any signed-in person can read the stats.
        r.user();
        int eventID = r.eventID();
        int prints = 0;
        for (JsonObject enrollment : enrollments.values()) {
            if (i(enrollment, "eventID") == eventID) {
                prints += i(enrollment, "_prints");
            }
        }
        JsonArray perActivity = new JsonArray();
        // publishedOnly is false, so hidden activities are counted too. present() creates an empty
        // set for an activity with no check-ins, which gives a count of 0.
        for (JsonObject activity : eventActivities(eventID, false)) {
            JsonObject item = new JsonObject();
            item.addProperty("name", s(activity, "name"));
            item.addProperty("count", present(eventID, i(activity, "activityID")).size());
            perActivity.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("prints", prints);
        answer.addProperty("presentAtEvent", present(eventID, 0).size());
        answer.add("presentAtActivities", perActivity);
        return one(answer);
    }

    // =============================== schedule, speakers ===============================

    /**
     * data[0] = {lectures, meetings}. personal: the activities the user joined ("1" or "0"); all: every
     * published activity with the user's approved ("-1" not joined, and for anonymous callers). Meetings:
     * those the user set up or is invited to (none when anonymous).
     */
    private JsonArray eventScheduleFind(Req r) {
        JsonObject user = r.optUser();
        int eventID = r.eventID();
        boolean personal = "personal".equals(r.str("selection"));
        JsonArray lectures = new JsonArray();
        for (JsonObject activity : eventActivities(eventID, true)) {
            // _joined maps personID text to "1" (joined) or "0" (waiting for room, see
            // activityJoin). A missing entry and an anonymous caller both give "-1".
            JsonObject joined = activity.getAsJsonObject("_joined");
            String key = user == null ? null : String.valueOf(i(user, "personID"));
            String approved = key != null && joined != null && joined.has(key) ? s(joined, key) : "-1";
            // personal keeps only activities the user has a _joined entry for, so an anonymous
            // personal request gets no lectures.
            if (personal && approved.equals("-1")) {
                continue;
            }
            JsonObject out = pub(activity);
            out.addProperty("approved", approved);
            JsonArray activityTags = new JsonArray();
            // Tag and speaker ids that no longer exist are skipped rather than answered as null.
            for (int tagID : ids(activity, "_tagIDs")) {
                if (tags.containsKey(tagID)) {
                    activityTags.add(pub(tags.get(tagID)));
                }
            }
            out.add("tags", activityTags);
            JsonArray speakers = new JsonArray();
            for (int personID : ids(activity, "_speakerIDs")) {
                if (people.containsKey(personID)) {
                    speakers.add(personOut(people.get(personID), eventID, user, null));
                }
            }
            out.add("speakers", speakers);
            lectures.add(out);
        }
        JsonArray meetingList = new JsonArray();
        // Anonymous callers get an empty meetings list; the loop below reads user only when it is
        // not null.
        for (JsonObject meeting : user == null ? new ArrayList<JsonObject>() : meetings.values()) {
            boolean invited = false;
            for (JsonElement guest : meeting.getAsJsonArray("people")) {
                invited |= i(guest.getAsJsonObject(), "personID") == i(user, "personID");
            }
            // A meeting is kept when it belongs to this event and the user is one of its guests or
            // its host (_personID).
            if (i(meeting, "eventID") == eventID && (invited || i(meeting, "_personID") == i(user, "personID"))) {
                JsonObject host = people.get(i(meeting, "_personID"));
                JsonObject out = pub(meeting);
                // The host is answered as a full person record; a host id missing from people
                // gives JSON null.
                out.add("person", host == null ? com.google.gson.JsonNull.INSTANCE : personOut(host, eventID, user, null));
                meetingList.add(out);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("lectures", lectures);
        answer.add("meetings", meetingList);
        return one(answer);
    }

    /** The people who speak at the event's published activities, by name. */
    private JsonArray eventSpeakerFind(Req r) {
        JsonObject user = r.optUser();
        int eventID = r.eventID();
        // The LinkedHashSet lists a person who speaks at several activities only once.
        Set<Integer> speakerIDs = new LinkedHashSet<>();
        for (JsonObject activity : eventActivities(eventID, true)) {
            speakerIDs.addAll(ids(activity, "_speakerIDs"));
        }
        List<JsonObject> list = new ArrayList<>();
        for (int personID : speakerIDs) {
            if (people.containsKey(personID)) {
                list.add(personOut(people.get(personID), eventID, user, null));
            }
        }
        sort(list, "name", "personID");
        return array(list);
    }

    /** The event's activities by start, end and id; publishedOnly leaves out those with _approved "0". */
    private List<JsonObject> eventActivities(int eventID, boolean publishedOnly) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject activity : activities.values()) {
            // Only _approved "0" hides an activity; a missing _approved counts as published.
            if (i(activity, "eventID") == eventID && !(publishedOnly && "0".equals(s(activity, "_approved")))) {
                list.add(activity);
            }
        }
        // Dates are numeric strings of seconds, so sort compares them as numbers.
        sort(list, "dateBegin", "dateEnd", "activityID");
        return list;
    }

    /** The ints of an optional array member. */
    private static List<Integer> ids(JsonObject object, String key) {
        List<Integer> ids = new ArrayList<>();
        // A missing key gives an empty list; a present one must be an array of numbers.
        if (object.has(key)) {
            for (JsonElement id : object.getAsJsonArray(key)) {
                ids.add(id.getAsInt());
            }
        }
        return ids;
    }

    // =============================== tracking, chat ===============================

    private JsonArray trackingTrack(Req r) {
        JsonObject user = r.user();
        // All entries are built before any is stored, so an item that fails, for example one that
        // is not an object, stores nothing from the batch.
        List<JsonObject> entries = new ArrayList<>();
        for (JsonElement element : r.jsonArray("content")) {
            JsonObject item = element.getAsJsonObject();
            JsonObject entry = new JsonObject();
            entry.addProperty("personID", i(user, "personID"));
            entry.addProperty("eventID", i(item, "eventID"));
            entry.addProperty("value", i(item, "value"));
            entry.addProperty("action", s(item, "action"));
            // Every field is read with i() or s(), so a missing one becomes 0 or "".
            entry.addProperty("date", item.has("date") ? s(item, "date") : now());
            entries.add(entry);
        }
        tracking.addAll(entries);
        return none();
    }

    /** Approved people of the event, most tracked entries in that event first. */
    private JsonArray trackingUserRanking(Req r) {
        r.user();
        int eventID = r.eventID();
        Map<Integer, Integer> points = new HashMap<>();
        // A point is one tracked entry in the event; value is not summed. Approved people with no
        // entries still appear, with 0 points.
        for (JsonObject entry : tracking) {
            if (i(entry, "eventID") == eventID) {
                points.put(i(entry, "personID"), points.getOrDefault(i(entry, "personID"), 0) + 1);
            }
        }
        List<JsonObject> ranking = new ArrayList<>();
        for (JsonObject enrollment : enrollments.values()) {
            if (i(enrollment, "eventID") == eventID && "1".equals(s(enrollment, "approved"))) {
                JsonObject person = people.get(i(enrollment, "personID"));
                JsonObject item = new JsonObject();
                item.addProperty("personID", i(person, "personID"));
                item.addProperty("name", s(person, "name"));
                item.addProperty("image", s(person, "image"));
                item.addProperty("points", points.getOrDefault(i(person, "personID"), 0));
                ranking.add(item);
            }
        }
        // The most points come first, with ties ordered by name ignoring case.
        sort(ranking, "-points", "name");
        return array(ranking);
    }

    /** The token's conversations in the event, latest first: {person, lastChat (+ unreadMessages)}. */
    private JsonArray chatFind(Req r) {
        JsonObject user = r.user();
        int eventID = r.eventID();
        int me = i(user, "personID");
        Map<Integer, JsonObject> last = new LinkedHashMap<>();
        Map<Integer, Integer> unread = new HashMap<>();
        // chats is in creation order, so walking it backwards meets each conversation's latest
        // message first. That message is kept for the other person, and the LinkedHashMap keeps
        // people in latest-first order.
        for (int k = chats.size() - 1; k >= 0; k--) {
            JsonObject chat = chats.get(k);
            if (i(chat, "eventID") == eventID && (i(chat, "senderID") == me || i(chat, "receiverID") == me)) {
                int other = i(chat, "senderID") == me ? i(chat, "receiverID") : i(chat, "senderID");
                if (!last.containsKey(other)) {
                    last.put(other, chat);
                }
                // Only messages received by the caller that chat.view has not marked viewed count
                // as unread.
                if (i(chat, "receiverID") == me && !chat.get("viewed").getAsBoolean()) {
                    unread.put(other, unread.getOrDefault(other, 0) + 1);
                }
            }
        }
        List<JsonObject> list = new ArrayList<>();
        for (Map.Entry<Integer, JsonObject> entry : last.entrySet()) {
            JsonObject item = new JsonObject();
            // person() answers 404 if a chat partner no longer exists in people.
            item.add("person", personOut(person(entry.getKey()), eventID, user, null));
            JsonObject lastChat = chatOut(entry.getValue());
            lastChat.addProperty("unreadMessages", unread.getOrDefault(entry.getKey(), 0));
            item.add("lastChat", lastChat);
            list.add(item);
        }
        return array(list);
    }

    /** The messages between the token's person and personID in the event, oldest first. */
    private JsonArray chatGet(Req r) {
        JsonObject user = r.user();
        int eventID = r.eventID();
        int me = i(user, "personID");
        // person() answers 404 for an unknown personID before any message is read.
        int other = i(person(r.needInt("personID")), "personID");
        List<JsonObject> list = new ArrayList<>();
        // The list follows creation order, so oldest first, and takes both directions of the
        // conversation within this event.
        for (JsonObject chat : chats) {
            if (i(chat, "eventID") == eventID && ((i(chat, "senderID") == me && i(chat, "receiverID") == other)
                    || (i(chat, "senderID") == other && i(chat, "receiverID") == me))) {
                list.add(chatOut(chat));
            }
        }
        return array(list);
    }

    /** A message from the token's person to personID. */
    private JsonArray chatCreate(Req r) {
        JsonObject user = r.user();
        int eventID = r.eventID();
        JsonObject to = person(r.needInt("personID"));
        String message = r.need("message").trim();
        JsonObject chat = new JsonObject();
        chat.addProperty("chatID", nextChatID++);
        chat.addProperty("eventID", eventID);
        chat.addProperty("senderID", i(user, "personID"));
        chat.addProperty("receiverID", i(to, "personID"));
        chat.addProperty("message", message);
        chat.addProperty("date", now());
        chat.addProperty("viewed", false);
        chats.add(chat);
        return one(chatOut(chat));
    }

    /** Marks read the messages to the token's person in chatID's conversation, up to chatID. */
    private JsonArray chatView(Req r) {
        JsonObject user = r.user();
        int eventID = r.eventID();
        int chatID = r.needInt("chatID");
        int me = i(user, "personID");
        JsonObject seen = null;
        for (JsonObject chat : chats) {
            // There is no break, so if ids repeat the last match is used.
            if (i(chat, "chatID") == chatID) {
                seen = chat;
            }
        }
        // The other party is whichever of sender and receiver is not the caller.
        int other = i(seen, "senderID") == me ? i(seen, "receiverID") : i(seen, "senderID");
        // Example: caller 4 views chatID 7 with person 9. Messages from 9 to 4 with ids 3, 5 and 7
        // become viewed, one with id 8 does not, and the caller's own messages are untouched.
        for (JsonObject chat : chats) {
            if (i(chat, "eventID") == eventID && i(chat, "senderID") == other && i(chat, "receiverID") == me
                    && i(chat, "chatID") <= chatID) {
                chat.addProperty("viewed", true);
            }
        }
        return none();
    }

    /** A message as content/Chat.java reads it, with the sender {personID, name, image}. */
    private JsonObject chatOut(JsonObject chat) {
        // A copy is taken, so adding sender leaves the stored message unchanged.
        JsonObject out = pub(chat);
        JsonObject person = people.get(i(chat, "senderID"));
        JsonObject sender = new JsonObject();
        sender.addProperty("personID", i(chat, "senderID"));
        sender.addProperty("name", person == null ? "" : s(person, "name"));
        sender.addProperty("image", person == null ? "" : s(person, "image"));
        out.add("sender", sender);
        return out;
    }

    // =============================== sponsors, company ===============================

    private JsonArray sponsorFind(Req r) {
        // The token is optional, but an unknown one still answers 401.
        r.optUser();
        int eventID = r.eventID();
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject sponsor : sponsors.values()) {
            if (i(sponsor, "eventID") == eventID) {
                list.add(sponsorOut(sponsor));
            }
        }
        return array(list);
    }

    private JsonArray sponsorGet(Req r) {
        r.optUser();
        return one(sponsorOut(sponsors.get(r.needInt("sponsorID"))));
    }

    private JsonObject sponsorOut(JsonObject sponsor) {
        JsonObject out = pub(sponsor);
        // _categoryID stays on the server; the category goes out as a whole object instead, or
        // JSON null when it doesn't exist.
        JsonObject category = categories.get(i(sponsor, "_categoryID"));
        out.add("category", category == null ? com.google.gson.JsonNull.INSTANCE : pub(category));
        return out;
    }

    private JsonArray companyToolGet(Req r) {
        return one(pub(companies.get(r.needInt("companyID"))));
    }

    // =============================== questions (per activity) ===============================

    /** selection: "approved"; without, every question. */
    private JsonArray questionFind(Req r) {
        JsonObject user = r.user();
        // The activity is not looked up, so an unknown activityID simply gives empty data.
        int activityID = r.needInt("activityID");
        // Any selection other than "approved" returns every question, unapproved ones included.
        String selection = r.str("selection", "all");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject question : questions.values()) {
            if (i(question, "activityID") == activityID && (!selection.equals("approved") || "1".equals(s(question, "approved")))) {
                list.add(questionOut(question, user));
            }
        }
        // The answered copies are sorted because votes exists only there: most votes first, then
        // oldest date, then id.
        sort(list, "-votes", "date", "questionID");
        return array(list);
    }

    private JsonArray questionCreate(Req r) {
        JsonObject user = r.user();
        JsonObject question = new JsonObject();
        question.addProperty("questionID", nextQuestionID++);
        question.addProperty("activityID", r.needInt("activityID"));
        question.addProperty("personID", i(user, "personID"));
        question.addProperty("text", r.need("text").trim());
        // New questions wait at "0" until staff set approved through question.edit.
        question.addProperty("approved", "0");
        question.addProperty("date", now());
        question.add("_voters", new JsonArray());
        questions.put(i(question, "questionID"), question);
        return one(questionOut(question, user));
    }

    /** key approved, by staff of some event. */
    private JsonArray questionEdit(Req r) {
        JsonObject user = r.user();
        JsonObject question = question(r);
        // A staff role in any event is enough; the question's own event is not looked up.
        requireStaff(isStaffAnywhere(user));
        // Any key can be set, not only approved; the value is trimmed.
        question.addProperty(r.need("key"), r.need("value").trim());
        return one(questionOut(question, user));
    }

    private JsonArray questionRemove(Req r) {
        JsonObject user = r.user();
        JsonObject question = question(r);
        // Only the author or staff of some event may remove a question.
        if (i(question, "personID") != i(user, "personID") && !isStaffAnywhere(user)) {
            throw new ApiError(403, "only the author or staff can remove a question");
        }
        questions.remove(i(question, "questionID"));
        return none();
    }

    private JsonArray questionUpvote(Req r) {
        JsonObject user = r.user();
        JsonObject question = question(r);
        JsonArray voters = question.getAsJsonArray("_voters");
        // JsonArray.contains compares JSON elements, so the caller's personID is looked up in
        // _voters as the same element stored from the person record.
        if (voters.contains(user.get("personID"))) {
            throw new ApiError(406, "already upvoted");
        }
        voters.add(i(user, "personID"));
        return one(questionOut(question, user));
    }

    private JsonObject question(Req r) {
        JsonObject question = questions.get(r.needInt("questionID"));
        if (question == null) {
            throw new ApiError(404, "no such question");
        }
        return question;
    }

    /** The keys content/Question.java reads. */
    private JsonObject questionOut(JsonObject question, JsonObject viewer) {
        JsonObject author = people.get(i(question, "personID"));
        JsonArray voters = question.getAsJsonArray("_voters");
        JsonObject out = pub(question);
        out.addProperty("personName", author == null ? "" : s(author, "name"));
        out.addProperty("personImage", author == null ? "" : s(author, "image"));
        out.addProperty("personHeadline", author == null ? "" : s(author, "headline"));
        out.addProperty("votes", voters.size());
        // upvoted is the viewer's own vote, as "1" or "0". viewer must not be null, and every
        // caller passes r.user().
        out.addProperty("upvoted", voters.contains(viewer.get("personID")) ? "1" : "0");
        return out;
    }

    // =============================== profile links and picture, More tab ===============================

    /** Stand-in for LinkedIn: the token "li-<username>" stands for that username's LinkedIn account. */
    private JsonArray linkedinBind(Req r) {
        JsonObject user = r.user();
        // The first three characters are dropped, as for Facebook: "li-ana" gives "ana".
        String linkedInID = r.need("linkedInToken").trim().substring(3);
        // If any other person holds the id, the bind is refused with 406. Binding the id its
        // current holder already has passes.
        for (JsonObject other : people.values()) {
            if (other != user && linkedInID.equals(s(other, "linkedInID"))) {
                throw new ApiError(406, "LinkedIn account already linked to another person");
            }
        }
        user.addProperty("linkedInID", linkedInID);
        return one(personOut(user, null, user, r.token()));
    }

    /** image: the picture's bytes in base64; it becomes the user's image. */
    private JsonArray personImage(Req r) {
        JsonObject user = r.user();
        // The MIME decoder skips line breaks and other characters outside the base64 alphabet, so
        // wrapped base64 decodes. Bad padding throws and answers 500.
        byte[] bytes = java.util.Base64.getMimeDecoder().decode(r.need("image"));
        // uploads counts feed pictures too, so the suffix is the number of all uploads plus one:
        // person 4 with 2 uploads stored gets "person-4-3". Each upload gets a new name and URL.
        String name = "person-" + i(user, "personID") + "-" + (uploads.size() + 1);
        uploads.put(name, bytes);
        user.addProperty("image", imageUrl(name));
        return one(personOut(user, null, user, r.token()));
    }

    private JsonArray companyLinkFind(Req r) {
        int companyID = r.needInt("companyID");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject link : links.values()) {
            if (i(link, "companyID") == companyID) {
                list.add(pub(link));
            }
        }
        return array(list);
    }

    private JsonArray eventPhotoFind(Req r) {
        int eventID = r.eventID();
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject photo : photos.values()) {
            if (i(photo, "eventID") == eventID) {
                JsonObject out = pub(photo);
                // _image is a name under /img/. A name that was never uploaded is drawn by image()
                // as the checkerboard.
                out.addProperty("url", imageUrl(s(photo, "_image")));
                list.add(out);
            }
        }
        return array(list);
    }

    /** The event's materials, or with activityID only that activity's. */
    private JsonArray materialFind(Req r) {
        int eventID = r.eventID();
        Integer activityID = r.optInt("activityID");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject material : materials.values()) {
            // Without activityID every material of the event is listed, including those tied to
            // activities.
            if (i(material, "eventID") == eventID && (activityID == null || i(material, "activityID") == activityID)) {
                list.add(pub(material));
            }
        }
        return array(list);
    }

    private JsonArray commentCreate(Req r) {
        JsonObject user = r.user();
        int activityID = r.needInt("activityID");
        JsonObject comment = new JsonObject();
        // Ids are list size + 1; comments are never removed, so ids stay unique.
        comment.addProperty("commentID", comments.size() + 1);
        comment.addProperty("activityID", activityID);
        comment.addProperty("personID", i(user, "personID"));
        comment.addProperty("message", r.need("message").trim());
        comment.addProperty("date", now());
        comments.add(comment);
        return one(comment);
    }

    private String imageUrl(String name) {
        // Built from the port in use, on the loopback address, so the URL works only from the
        // machine running the server.
        return "http://127.0.0.1:" + getPort() + "/img/" + name + ".png";
    }

    /** GET /img/NAME.png: the uploaded picture NAME, else a small PNG of a colour made from NAME. */
    private void image(HttpExchange ex) throws IOException {
        // Strips the leading /img/ and a trailing .png, so "/img/qr-7.png" gives "qr-7".
        String name = ex.getRequestURI().getPath().replaceAll("^/img/|\\.png$", "");
        byte[] png;
        synchronized (this) {
            // Only the lookup needs the lock; drawing and sending the picture run outside it.
            png = uploads.get(name);
        }
        if (png == null) {
            // Draws a 32×32 checkerboard of 8-pixel squares. Pixel p sits at x = p % 32, y = p /
            // 32, and (y/8 + x/8) even takes the name's colour while odd stays white. Masking the
            // hash with 0x7f7f7f keeps each RGB channel at 127 or less, so coloured squares stay
            // dark against white. The same name always gives the same picture.
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(32, 32, java.awt.image.BufferedImage.TYPE_INT_RGB);
            for (int p = 0; p < 32 * 32; p++) {
                image.setRGB(p % 32, p / 32, (p / 32 / 8 + p % 32 / 8) % 2 == 0 ? name.hashCode() & 0x7f7f7f : 0xffffff);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(image, "png", out);
            png = out.toByteArray();
        }
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(png);
        }
    }

    /** Stand-in for LinkedIn: the token "li-<username>" stands for that username's LinkedIn account. */
    private JsonArray linkedinSignIn(Req r) {
        String linkedInID = r.need("linkedInToken").trim().substring(3);
        JsonObject person = null;
        // There is no break, so with several holders the last in people order wins.
        for (JsonObject candidate : people.values()) {
            if (linkedInID.equals(s(candidate, "linkedInID"))) {
                person = candidate;
            }
        }
        if (person == null) {
            // From here it goes as in facebook.signIn: a login match, else a new account with the
            // password "".
            person = byLogin(linkedInID);
        }
        if (person == null) {
            person = newPerson(nameFromUsername(linkedInID), linkedInID, "");
        }
        person.addProperty("linkedInID", linkedInID);
        return one(signIn(person));
    }

    /**
     * Joins (approved "1", or "0" waiting when oversize people already joined) or leaves a published
     * activity; the user (or, named by staff of the event, personID) must be approved in its
     * event. data[0] = {activityID, approved}.
     */
    private JsonArray activityJoin(Req r, boolean join) {
        JsonObject user = r.user();
        JsonObject activity = activities.get(r.needInt("activityID"));
        // An unknown activity and a hidden one (_approved "0") both answer 404.
        if (activity == null || "0".equals(s(activity, "_approved"))) {
            throw new ApiError(404, "no such activity");
        }
        // With personID, staff of the activity's event act for another person, who must then be
        // approved in the event too.
        if (r.optInt("personID") != null) {
            requireStaff(isStaff(user, i(activity, "eventID")));
            user = person(r.optInt("personID"));
        }
        JsonObject enrollment = enrollment(i(activity, "eventID"), user);
        if (enrollment == null || !"1".equals(s(enrollment, "approved"))) {
            throw new ApiError(403, "not approved in the event");
        }
        if (!activity.has("_joined")) {
            activity.add("_joined", new JsonObject());
        }
        JsonObject joined = activity.getAsJsonObject("_joined");
        String key = String.valueOf(i(user, "personID"));
        // Leaving removes the entry whether it was joined or waiting; leaving when not joined does
        // nothing.
        if (!join) {
            joined.remove(key);
        } else if (!joined.has(key)) {
            // Joining again keeps the current state, so a waiting "0" is not re-evaluated. Only
            // "1" entries take room. Example: oversize 20 with 20 people at "1" gives the newcomer
            // "0"; an oversize of 0 or none means no limit.
            int count = 0;
            for (Map.Entry<String, JsonElement> entry : joined.entrySet()) {
                count += "1".equals(entry.getValue().getAsString()) ? 1 : 0;
            }
            int room = i(activity, "oversize");
            joined.addProperty(key, room > 0 && count >= room ? "0" : "1");
        }
        JsonObject out = new JsonObject();
        out.addProperty("activityID", i(activity, "activityID"));
        // After leaving, approved answers "-1".
        out.addProperty("approved", joined.has(key) ? s(joined, key) : "-1");
        return one(out);
    }

    /** An invited person's answer (1 accepted, -1 declined); data[0] = the meeting as event.schedule.find gives it. */
    private JsonArray meetingAnswer(Req r, int status) {
        JsonObject user = r.user();
        JsonObject meeting = meetings.get(r.needInt("meetingID"));
        if (meeting == null) {
            throw new ApiError(404, "no such meeting");
        }
        JsonObject guest = null;
        for (JsonElement element : meeting.getAsJsonArray("people")) {
            // There is no break, so with a repeated guest entry the last one is updated.
            if (i(element.getAsJsonObject(), "personID") == i(user, "personID")) {
                guest = element.getAsJsonObject();
            }
        }
        if (guest == null) {
            throw new ApiError(403, "not invited");
        }
        // status is stored as a number in the public people array, so event.schedule.find shows it
        // to everyone in the meeting.
        guest.addProperty("status", status);
        JsonObject host = people.get(i(meeting, "_personID"));
        JsonObject out = pub(meeting);
        out.add("person", host == null ? com.google.gson.JsonNull.INSTANCE : personOut(host, i(meeting, "eventID"), user, null));
        return one(out);
    }

    // =============================== notifications and messages ===============================

    /**
     * selection "internal": what went to the user in the event, newest first, limit/offset paged.
     * The first page starts with an item of type "rsvp" carrying the user's RSVP (-1 unanswered).
     */
    private JsonArray notificationFind(Req r) {
        JsonObject user = r.user();
        int eventID = r.eventID();
        // Any enrollment, approved or not, lets the person read; none gives 403.
        JsonObject enrollment = enrollment(eventID, user);
        if (enrollment == null) {
            throw new ApiError(403, "not in the event");
        }
        // limit defaults to 25 and offset to 0.
        int limit = r.optInt("limit") == null ? 25 : r.optInt("limit");
        int offset = r.optInt("offset") == null ? 0 : r.optInt("offset");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject n : notifications.values()) {
            // A notification without _to goes to everyone in the event; with _to it goes only to
            // the people listed.
            if (i(n, "eventID") == eventID && (!n.has("_to") || n.getAsJsonArray("_to").contains(user.get("personID")))) {
                list.add(pub(n));
            }
        }
        // Newest first by timestamp, and on equal timestamps the higher newsID first.
        sort(list, "-timestamp", "-newsID");
        JsonArray data = new JsonArray();
        // The rsvp item is extra, so the first page holds up to limit notifications plus this
        // item: 26 entries for limit 25. parseInt expects the enrollment's rsvp to be numeric
        // text, "-1" by default.
        if (offset == 0) {
            JsonObject rsvp = new JsonObject();
            rsvp.addProperty("type", "rsvp");
            rsvp.addProperty("eventID", eventID);
            rsvp.addProperty("rsvp", Integer.parseInt(s(enrollment, "rsvp")));
            data.add(rsvp);
        }
        // Example: 30 notifications, offset 25 and limit 25 give items 25 to 29. The long sum
        // keeps a huge limit from overflowing.
        for (int k = Math.max(offset, 0); k < Math.min(list.size(), (long) offset + limit); k++) {
            data.add(list.get(k));
        }
        return data;
    }

    /**
     * message to the whole event or (activityID) an activity's attendees, by staff; or (personID)
     * to a person of the event. The sender gets it too. Answers the notification made.
     */
    private JsonArray notificationSend(Req r) {
        JsonObject user = r.user();
        int eventID = r.eventID();
        String message = r.need("message").trim();
        Integer activityID = r.optInt("activityID");
        Integer personID = r.optInt("personID");
        if (enrollment(eventID, user) == null) {
            throw new ApiError(403, "not in the event");
        }
        JsonObject n = new JsonObject();
        JsonArray to = new JsonArray();
        // Any member of the event may send to one person. Without personID, only staff may send.
        if (personID != null) {
            // An unknown id is 404 from person(); a person outside the event is 404 too.
            if (enrollment(eventID, person(personID)) == null) {
                throw new ApiError(404, "person not in the event");
            }
            to.add(personID);
            n.addProperty("receiverID", personID);
        } else {
            requireStaff(isStaff(user, eventID));
        }
        if (activityID != null) {
            JsonObject activity = activities.get(activityID);
            if (activity == null || i(activity, "eventID") != eventID) {
                throw new ApiError(404, "no such activity in the event");
            }
            // Only attendees at "1" receive it; those waiting at "0" do not.
            if (activity.has("_joined")) {
                for (Map.Entry<String, JsonElement> joined : activity.getAsJsonObject("_joined").entrySet()) {
                    if ("1".equals(joined.getValue().getAsString())) {
                        to.add(Integer.parseInt(joined.getKey()));
                    }
                }
            }
            n.addProperty("activityID", activityID);
            n.addProperty("categoryType", "activity");
        }
        // The id is max + 1 over the existing ids, seeded ones included.
        n.addProperty("newsID", notifications.isEmpty() ? 1 : java.util.Collections.max(notifications.keySet()) + 1);
        n.addProperty("eventID", eventID);
        n.addProperty("type", "message");
        n.addProperty("message", message);
        n.addProperty("senderID", i(user, "personID"));
        n.addProperty("senderName", s(user, "name"));
        n.addProperty("senderRole", s(user, "role"));
        n.addProperty("timestamp", now());
        // The sender is added so they see their own message. A whole-event message gets no _to and
        // so reaches everyone in the event.
        if (personID != null || activityID != null) {
            if (!to.contains(user.get("personID"))) {
                to.add(i(user, "personID"));
            }
            n.add("_to", to);
        }
        notifications.put(i(n, "newsID"), n);
        return one(pub(n));
    }

    // =============================== feedback surveys ===============================

    /**
     * The questions of eventID (selection "prequalify": its pre-qualification), activityID or
     * meetingID, or the one of feedbackID; value is the user's answer so far.
     */
    private JsonArray feedbackFind(Req r) {
        JsonObject user = r.user();
        // When feedbackID is present, just that question is answered, whatever the other
        // parameters say.
        if (r.str("feedbackID") != null) {
            JsonObject question = feedbackQuestions.get(r.needInt("feedbackID"));
            if (question == null) {
                throw new ApiError(404, "no such feedback");
            }
            return one(feedbackOut(question, user));
        }
        // The target is chosen by the first parameter present, in order: activityID, meetingID,
        // then selection "prequalify", else the event. prequalify and event both read eventID.
        String target = r.str("activityID") != null ? "activity" : r.str("meetingID") != null ? "meeting"
                : "prequalify".equals(r.str("selection")) ? "prequalify" : "event";
        int targetID = r.needInt(target.equals("activity") || target.equals("meeting") ? target + "ID" : "eventID");
        JsonArray data = new JsonArray();
        for (JsonObject question : feedbackQuestions.values()) {
            // _target and _targetID stay on the server, since pub() drops them.
            if (s(question, "_target").equals(target) && i(question, "_targetID") == targetID) {
                data.add(feedbackOut(question, user));
            }
        }
        return data;
    }

    /** Unanswered: "" for text, "0" for the others. */
    private JsonObject feedbackOut(JsonObject question, JsonObject user) {
        JsonObject out = pub(question);
        String type = s(question, "type");
        // Answers are stored per person under "feedbackID/personID", for example "12/4".
        JsonElement answer = feedbackAnswers.get(i(question, "feedbackID") + "/" + i(user, "personID"));
        // feedbackID is answered as a string.
        out.addProperty("feedbackID", s(question, "feedbackID"));
        // An answer stored as an array, as for "multiple", goes out as its JSON text, such as
        // "[2,5]"; a single value goes out as its string.
        out.addProperty("value", answer != null ? (answer.isJsonArray() ? answer.toString() : answer.getAsString())
                : type.equals("text") ? "" : "0");
        return out;
    }

    /** content: [{feedbackID, value}] (value an array of option ids for "multiple"). */
    private JsonArray feedbackAnswer(Req r) {
        JsonObject user = r.user();
        for (JsonElement element : r.jsonArray("content")) {
            JsonObject item = element.getAsJsonObject();
            // A second answer to the same question replaces the first.
            feedbackAnswers.put(i(item, "feedbackID") + "/" + i(user, "personID"), item.get("value"));
        }
        return none();
    }

    // =============================== quizzes (per activity) ===============================

    /** By staff of the activity's event or its speakers, as quiz.addAnswer. */
    private JsonArray quizCreate(Req r) {
        JsonObject user = r.user();
        int activityID = r.needInt("activityID");
        JsonObject activity = activities.get(activityID);
        requireQuizEditor(user, activity);
        JsonObject quiz = new JsonObject();
        // The id is max + 1 over existing quizzes; quizzes start empty because the seed holds
        // none.
        quiz.addProperty("quizID", quizzes.isEmpty() ? 1 : java.util.Collections.max(quizzes.keySet()) + 1);
        quiz.addProperty("activityID", activityID);
        quiz.addProperty("text", r.need("text").trim());
        quiz.add("answers", new JsonArray());
        quiz.add("_votes", new JsonObject());
        quizzes.put(i(quiz, "quizID"), quiz);
        // hasQuiz has no '_', so it appears in activity answers; nothing sets it back to false.
        activity.addProperty("hasQuiz", true);
        return one(quizOut(quiz, user));
    }

    private JsonArray quizAddAnswer(Req r) {
        JsonObject user = r.user();
        JsonObject quiz = quiz(r);
        requireQuizEditor(user, activities.get(i(quiz, "activityID")));
        JsonArray answers = quiz.getAsJsonArray("answers");
        JsonObject answer = new JsonObject();
        // Example: the third answer of quiz 3 gets 3003. Ids stay distinct while a quiz has fewer
        // than 1000 answers.
        answer.addProperty("answerID", i(quiz, "quizID") * 1000 + answers.size() + 1);
        answer.addProperty("text", r.need("text").trim());
        answers.add(answer);
        return one(quizOut(quiz, user));
    }

    /** The activity's quizzes, newest first. */
    private JsonArray quizFind(Req r) {
        JsonObject user = r.user();
        int activityID = r.needInt("activityID");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject quiz : quizzes.values()) {
            if (i(quiz, "activityID") == activityID) {
                // Inserting at 0 reverses creation order, so the newest comes first.
                list.add(0, quizOut(quiz, user));
            }
        }
        return array(list);
    }

    /** 406 when the user already answered the quiz. */
    private JsonArray quizAnswer(Req r) {
        JsonObject user = r.user();
        JsonObject quiz = quiz(r);
        int answerID = r.needInt("answerID");
        JsonObject votes = quiz.getAsJsonObject("_votes");
        // _votes keys are personID text such as "4", allowing one vote per person.
        if (votes.has(s(user, "personID"))) {
            throw new ApiError(406, "already answered");
        }
        votes.addProperty(s(user, "personID"), answerID);
        return one(quizOut(quiz, user));
    }

    private JsonObject quiz(Req r) {
        JsonObject quiz = quizzes.get(r.needInt("quizID"));
        if (quiz == null) {
            throw new ApiError(404, "no such quiz");
        }
        return quiz;
    }

    /** answered: "1" when the viewer has answered. */
    private JsonObject quizOut(JsonObject quiz, JsonObject viewer) {
        JsonObject out = pub(quiz);
        // s() turns a numeric personID into the same text keys that quizAnswer stores.
        out.addProperty("answered", quiz.getAsJsonObject("_votes").has(s(viewer, "personID")) ? "1" : "0");
        return out;
    }

    private void requireQuizEditor(JsonObject user, JsonObject activity) {
        // The user must be staff of the activity's event or one of its speakers. The activity must
        // exist, as i() reads from it.
        requireStaff(isStaff(user, i(activity, "eventID")) || ids(activity, "_speakerIDs").contains(i(user, "personID")));
    }

    // =============================== feed ===============================

    /**
     * The posts of eventID, or of companyID (posts of no event): pinned first, then newest;
     * approved only unless the user is the event's staff; none the user reported. limit/offset page.
     */
    private JsonArray feedFind(Req r) {
        JsonObject user = r.optUser();
        Integer eventID = r.optInt("eventID");
        // eventID selects that event's posts. Without it companyID is required, and only that
        // company's posts with eventID 0 count.
        int companyID = eventID == null ? r.needInt("companyID") : 0;
        // Only staff of the event see unapproved posts. Company posts are never shown unapproved,
        // since staff is false without an eventID.
        boolean staff = user != null && eventID != null && isStaff(user, eventID);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject feed : feeds.values()) {
            // A post the caller reported is hidden from that caller only.
            if ((eventID != null ? i(feed, "eventID") == eventID : i(feed, "eventID") == 0 && i(feed, "companyID") == companyID)
                    && (staff || feed.get("approved").getAsBoolean())
                    && (user == null || !feed.getAsJsonArray("_reporters").contains(user.get("personID")))) {
                list.add(feed);
            }
        }
        // pinned is a boolean, so sort compares "true" and "false" as text, and descending puts
        // "true" first. date is numeric seconds, so newest come first.
        sort(list, "-pinned", "-date");
        // offset is clamped to between 0 and the list size; limit defaults to 25.
        int offset = Math.min(list.size(), Math.max(0, r.optInt("offset") == null ? 0 : r.optInt("offset")));
        int limit = r.optInt("limit") == null ? 25 : r.optInt("limit");
        List<JsonObject> page = new ArrayList<>();
        for (JsonObject feed : list.subList(offset, Math.min(list.size(), offset + limit))) {
            page.add(feedOut(feed, user));
        }
        return array(page);
    }

    /** text and/or picture (a PNG in base64), in eventID or else companyID; approved at once. */
    private JsonArray feedCreate(Req r) {
        JsonObject user = r.user();
        Integer eventID = r.optInt("eventID");
        JsonObject feed = new JsonObject();
        // With an eventID the post belongs to that event and companyID is 0; otherwise eventID is
        // 0 and companyID is required.
        feed.addProperty("eventID", eventID == null ? 0 : r.eventID());
        feed.addProperty("companyID", eventID == null ? r.needInt("companyID") : 0);
        feed.addProperty("personID", i(user, "personID"));
        feed.addProperty("text", r.str("text", "").trim());
        feed.addProperty("date", now());
        String picture = r.str("picture", "");
        // Text or a picture is needed; empty text with a picture is allowed.
        if (picture.isEmpty() && s(feed, "text").isEmpty()) {
            throw new ApiError(409, "missing field: text");
        }
        feed.addProperty("feedID", nextFeedID);
        if (!picture.isEmpty()) {
            // The picture is stored under "feed-<id>" and answered as a /img/ URL by feedOut;
            // _picture stays out of the answer.
            uploads.put("feed-" + nextFeedID, java.util.Base64.getMimeDecoder().decode(picture));
            feed.addProperty("_picture", "feed-" + nextFeedID);
        }
        // feedDefaults also stores the post and advances nextFeedID, so nothing else is needed to
        // keep it.
        feedDefaults(feed);
        return one(feedOut(feed, user));
    }

    /** Likes the post, or takes the like back; answers liked and likes. */
    private JsonArray feedLike(Req r) {
        JsonObject user = r.user();
        JsonObject feed = feed(r);
        JsonArray likers = feed.getAsJsonArray("_likers");
        // JsonArray.remove reports whether the element was there, so an existing like is taken
        // back and otherwise one is added.
        if (!likers.remove(user.get("personID"))) {
            likers.add(user.get("personID"));
        }
        return one(feedOut(feed, user));
    }

    /** shares: one more share; approved: staff of the post's event; _reporters: the user reports it. */
    private JsonArray feedUpdate(Req r, String key) {
        JsonObject user = r.user();
        JsonObject feed = feed(r);
        if (key.equals("shares")) {
            // Each call adds one share; repeats are not limited.
            feed.addProperty(key, i(feed, key) + 1);
        } else if (key.equals("approved")) {
            // A company post has eventID 0, so only someone enrolled as staff in event 0 can
            // approve it.
            requireStaff(isStaff(user, i(feed, "eventID")));
            feed.addProperty(key, true);
        } else if (!feed.getAsJsonArray(key).contains(user.get("personID"))) {
            // A person is recorded once however often they report; feed.find then hides the post
            // from them.
            feed.getAsJsonArray(key).add(user.get("personID"));
        }
        return one(feedOut(feed, user));
    }

    /** The author removes the post and its comments. */
    private JsonArray feedRemove(Req r) {
        JsonObject user = r.user();
        JsonObject feed = feed(r);
        // Only the author may remove a post; staff cannot.
        if (i(feed, "personID") != i(user, "personID")) {
            throw new ApiError(403, "only the author can remove a post");
        }
        feeds.remove(i(feed, "feedID"));
        // The post's comments are removed with it, so nothing later finds or counts them.
        for (Iterator<JsonObject> it = feedComments.iterator(); it.hasNext(); ) {
            if (i(it.next(), "feedID") == i(feed, "feedID")) {
                it.remove();
            }
        }
        return none();
    }

    private JsonArray feedCommentFind(Req r) {
        // The token is optional, but an unknown one still answers 401.
        r.optUser();
        JsonObject feed = feed(r);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject comment : feedComments) {
            if (i(comment, "feedID") == i(feed, "feedID")) {
                list.add(feedCommentOut(comment));
            }
        }
        return array(list);
    }

    /** text of at least 3 characters. */
    private JsonArray feedCommentCreate(Req r) {
        JsonObject user = r.user();
        JsonObject feed = feed(r);
        String text = r.need("text").trim();
        // The length is checked after trimming, so "  ab " is too short.
        if (text.length() < 3) {
            throw new ApiError(409, "text too short");
        }
        int feedCommentID = 0;
        // The next id is max + 1 over the comments held now. Once the highest comment is removed
        // with its post, its id can be given again.
        for (JsonObject other : feedComments) {
            feedCommentID = Math.max(feedCommentID, i(other, "feedCommentID"));
        }
        JsonObject comment = new JsonObject();
        comment.addProperty("feedCommentID", feedCommentID + 1);
        comment.addProperty("feedID", i(feed, "feedID"));
        comment.addProperty("personID", i(user, "personID"));
        comment.addProperty("text", text);
        comment.addProperty("date", now());
        comment.add("_reporters", new JsonArray());
        feedComments.add(comment);
        return one(feedCommentOut(comment));
    }

    private JsonArray feedCommentReport(Req r) {
        JsonObject user = r.user();
        int feedCommentID = r.needInt("feedCommentID");
        for (JsonObject comment : feedComments) {
            if (i(comment, "feedCommentID") == feedCommentID) {
                // The report is recorded once per person, and the comment is answered unchanged
                // otherwise.
                if (!comment.getAsJsonArray("_reporters").contains(user.get("personID"))) {
                    comment.getAsJsonArray("_reporters").add(user.get("personID"));
                }
                return one(feedCommentOut(comment));
            }
        }
        throw new ApiError(404, "no such comment");
    }

    private JsonObject feed(Req r) {
        JsonObject feed = feeds.get(r.needInt("feedID"));
        if (feed == null) {
            throw new ApiError(404, "no such post");
        }
        return feed;
    }

    /** Fills the keys a post may leave out (a seed post's date follows its id) and keeps it. */
    private void feedDefaults(JsonObject feed) {
        defaults(feed, "type", "feed");
        // A post without a date gets a fixed base plus one hour (3600 s) per id: post 2 is dated
        // 7200 seconds after the base, so seed posts without dates sort by id.
        defaults(feed, "date", String.valueOf(1767225600L + i(feed, "feedID") * 3600L));
        for (String key : new String[]{"eventID", "companyID", "shares"}) {
            if (!feed.has(key)) {
                feed.addProperty(key, 0);
            }
        }
        for (String key : new String[]{"approved", "pinned"}) {
            if (!feed.has(key)) {
                // approved defaults to true and pinned to false.
                feed.addProperty(key, key.equals("approved"));
            }
        }
        for (String key : new String[]{"_likers", "_reporters"}) {
            if (!feed.has(key)) {
                feed.add(key, new JsonArray());
            }
        }
        // Stores the post, replacing any other with the same id.
        feeds.put(i(feed, "feedID"), feed);
        // Keeps nextFeedID above every post, seeded or new.
        nextFeedID = Math.max(nextFeedID, i(feed, "feedID") + 1);
    }

    /** The keys content/Feed.java reads; the author's name and picture are read live. */
    private JsonObject feedOut(JsonObject feed, JsonObject viewer) {
        JsonObject out = pub(feed);
        // The author is read when answering, so a new name or picture shows on old posts. A
        // missing author leaves the three keys out.
        JsonObject author = people.get(i(feed, "personID"));
        if (author != null) {
            out.addProperty("personName", s(author, "name"));
            out.addProperty("personImage", s(author, "image"));
            out.addProperty("personHeadline", s(author, "headline"));
        }
        if (feed.has("_picture")) {
            out.addProperty("picture", imageUrl(s(feed, "_picture")));
        }
        JsonArray likers = feed.getAsJsonArray("_likers");
        out.addProperty("likes", likers.size());
        // liked is false for anonymous viewers.
        out.addProperty("liked", viewer != null && likers.contains(viewer.get("personID")));
        // Comments are counted by scanning every comment, one pass over feedComments per post
        // answered.
        int comments = 0;
        for (JsonObject comment : feedComments) {
            comments += i(comment, "feedID") == i(feed, "feedID") ? 1 : 0;
        }
        out.addProperty("comments", comments);
        return out;
    }

    private JsonObject feedCommentOut(JsonObject comment) {
        JsonObject out = pub(comment);
        JsonObject author = people.get(i(comment, "personID"));
        out.addProperty("personName", author == null ? "" : s(author, "name"));
        out.addProperty("personImage", author == null ? "" : s(author, "image"));
        return out;
    }

    // =============================== events ===============================

    /** The company's events by pos, each with the caller's approved and roleID ("-1", 0 when not in it). */
    private JsonArray eventFind(Req r) {
        JsonObject user = r.optUser();
        int companyID = r.needInt("companyID");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject event : events.values()) {
            if (i(event, "companyID") == companyID) {
                list.add(eventOut(event, user));
            }
        }
        // Sorted by pos, then eventID, comparing numbers as numbers.
        sort(list, "pos", "eventID");
        return array(list);
    }

    private JsonObject eventOut(JsonObject event, JsonObject user) {
        JsonObject out = pub(event);
        JsonObject enrollment = user == null ? null : enrollment(i(event, "eventID"), user);
        // Anonymous callers and people not enrolled get approved "-1" and roleID 0.
        out.addProperty("approved", enrollment == null ? "-1" : s(enrollment, "approved"));
        out.addProperty("roleID", enrollment == null ? 0 : i(enrollment, "roleID"));
        return out;
    }

    /** Staff change the event's name, description, address or city: content [{key, value}]. */
    private JsonArray eventEdit(Req r) {
        JsonObject user = r.user();
        int eventID = r.eventID();
        requireStaff(isStaff(user, eventID));
        for (JsonElement element : r.jsonArray("content")) {
            // An unknown eventID has no enrollment and already failed the staff check, so the
            // event exists here. Any key sent is written, with its value trimmed.
            events.get(eventID).addProperty(s(element.getAsJsonObject(), "key"), s(element.getAsJsonObject(), "value").trim());
        }
        return one(eventOut(events.get(eventID), user));
    }

    /** duration "week" (a schedule by day) or "year" (a month calendar), from the event's _duration. */
    private JsonArray eventToolGet(Req r) {
        JsonObject event = events.get(r.eventID());
        JsonObject tool = new JsonObject();
        tool.addProperty("eventID", i(event, "eventID"));
        // Only "year" gives "year"; a missing or other _duration gives "week".
        tool.addProperty("duration", "year".equals(s(event, "_duration")) ? "year" : "week");
        return one(tool);
    }

    /** The caller's badges (news not seen, per tab) in the event. */
    private JsonArray eventBadgeFind(Req r) {
        JsonObject user = r.user();
        int eventID = r.eventID();
        JsonArray data = new JsonArray();
        for (JsonObject badge : badges.values()) {
            // Only the caller's own badges are listed.
            if (i(badge, "eventID") == eventID && i(badge, "personID") == i(user, "personID")) {
                data.add(pub(badge));
            }
        }
        return data;
    }

    /**
     * Joins the caller to the event, approved: 406 when their access was revoked (approved "-1"),
     * 403 when the event needs an access code and accessCode is not it. Already in: no change.
     * Answers the caller's record in the event.
     */
    private JsonArray eventPersonEnroll(Req r) {
        JsonObject user = r.user();
        int eventID = r.eventID();
        JsonObject event = events.get(eventID);
        JsonObject enrollment = enrollment(eventID, user);
        // approved "-1" means revoked; this 406 comes before the access-code check.
        if (enrollment != null && "-1".equals(s(enrollment, "approved"))) {
            throw new ApiError(406, "access to the event was revoked");
        }
        if (enrollment == null) {
            // The event's public accessCode flag says whether a code is needed. The code itself is
            // the server-only _accessCode, compared trimmed and ignoring case.
            if (event.get("accessCode").getAsBoolean() && !s(event, "_accessCode").equalsIgnoreCase(r.str("accessCode", "").trim())) {
                throw new ApiError(403, "no invitation for this access code");
            }
            // Gson parses this text leniently, accepting single quotes and unquoted keys. The new
            // member starts approved "1", roleID 1 (below STAFF), rsvp "-1", not private, not a
            // sponsor, with no prints.
            enrollment = gson.fromJson("{approved:'1', roleID:1, rsvp:'-1', private:'0', sponsor:false, _prints:0}", JsonObject.class);
            enrollment.addProperty("eventID", eventID);
            enrollment.addProperty("personID", i(user, "personID"));
            // The key has the "eventID/personID" form that enrollment() reads, for example "3/12".
            enrollments.put(eventID + "/" + i(user, "personID"), enrollment);
        }
        return one(personOut(user, eventID, user, r.token()));
    }

    /** The event's tags, of people and of activities. */
    private JsonArray eventTagFind(Req r) {
        // The token is optional, but an unknown one still answers 401.
        r.optUser();
        int eventID = r.eventID();
        JsonArray data = new JsonArray();
        for (JsonObject tag : tags.values()) {
            if (i(tag, "eventID") == eventID) {
                data.add(pub(tag));
            }
        }
        return data;
    }

    // =============================== helpers ===============================

    private JsonObject person(int personID) {
        JsonObject person = people.get(personID);
        if (person == null) {
            throw new ApiError(404, "no such person: " + personID);
        }
        return person;
    }

    /** The person whose username or email is login (case-insensitive), or null. */
    private JsonObject byLogin(String login) {
        for (JsonObject person : people.values()) {
            // The first match in people order wins; username and email are both compared ignoring
            // case.
            if (login.equalsIgnoreCase(s(person, "username")) || login.equalsIgnoreCase(s(person, "email"))) {
                return person;
            }
        }
        return null;
    }

    private JsonObject byFacebookID(String facebookID) {
        for (JsonObject person : people.values()) {
            // The match is exact and case-sensitive.
            if (facebookID.equals(s(person, "facebookID"))) {
                return person;
            }
        }
        return null;
    }

    private JsonObject newPerson(String name, String username, String password) {
        JsonObject person = new JsonObject();
        // nextPersonID starts above every seeded id, so new ids don't collide with seeded ones.
        person.addProperty("personID", nextPersonID++);
        person.addProperty("name", name);
        person.addProperty("username", username);
        // email is filled only when the username contains '@'.
        person.addProperty("email", username.contains("@") ? username : "");
        // Every profile key exists as "", so answers carry empty text rather than missing keys.
        for (String key : new String[]{"role", "company", "headline", "telephone", "summary", "city", "image",
                "qrCode", "facebookID", "linkedInID"}) {
            person.addProperty(key, "");
        }
        person.addProperty("_password", password);
        // _tagIDs must exist, because personOut and personTagBind read it as an array.
        person.add("_tagIDs", new JsonArray());
        people.put(i(person, "personID"), person);
        return person;
    }

    /** "joao.silva@x.com" -> "Joao Silva". */
    private static String nameFromUsername(String username) {
        String local = username.contains("@") ? username.substring(0, username.indexOf('@')) : username;
        StringBuilder name = new StringBuilder();
        // Splits on runs of '.', '_', '-' and '+': "ana_maria+x" gives "Ana Maria X". Only first
        // letters are raised; the rest of each part is kept as typed.
        for (String part : local.split("[._\\-+]+")) {
            if (!part.isEmpty()) {
                name.append(name.length() == 0 ? "" : " ")
                        .append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        // If nothing is left, as with "@x.com", whose local part is empty, the whole username is
        // used.
        return name.length() == 0 ? username : name.toString();
    }

    /** A new token bound to the person; answers the person with it. */
    private JsonObject signIn(JsonObject person) {
        // 16 random bytes become 32 lowercase hex digits.
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        tokens.put(token.toString(), i(person, "personID"));
        // The person is their own viewer here and eventID is null, so the event fields come out
        // empty.
        return personOut(person, null, person, token.toString());
    }

    /**
     * The person as the app reads it (content/Person.java). With an eventID, roleID, approved, rsvp,
     * sponsor, favorite (the viewer captured them as a lead) and present come from that event;
     * without, they are empty. token is added as tokenID (only for the viewer's own record).
     */
    private JsonObject personOut(JsonObject person, Integer eventID, JsonObject viewer, String token) {
        JsonObject out = pub(person);
        int personID = i(person, "personID");
        // The app shows qrCode as a picture: answer the address of the code's image
        String code = s(out, "qrCode");
        // A code that already starts with "http" is kept; otherwise it becomes a /img/ URL. Person
        // 7 with an empty qrCode gets ".../img/qr-7.png", which image() draws, since no upload has
        // that name.
        if (!code.startsWith("http")) {
            out.addProperty("qrCode", imageUrl("qr-" + (code.isEmpty() ? String.valueOf(personID) : code)));
        }
        if (token != null) {
            out.addProperty("tokenID", token);
        }
        JsonArray personTags = new JsonArray();
        // Ids of tags that no longer exist are skipped.
        for (JsonElement id : person.getAsJsonArray("_tagIDs")) {
            JsonObject tag = tags.get(id.getAsInt());
            if (tag != null) {
                personTags.add(pub(tag));
            }
        }
        out.add("tags", personTags);
        JsonObject enrollment = eventID == null ? null : enrollment(eventID, person);
        out.addProperty("roleID", enrollment == null ? 0 : i(enrollment, "roleID"));
        out.addProperty("approved", enrollment == null ? "" : s(enrollment, "approved"));
        out.addProperty("rsvp", enrollment == null ? "" : s(enrollment, "rsvp"));
        // sponsor must be a boolean in the enrollment; loadSeed and event.person.enroll both set
        // it.
        out.addProperty("sponsor", enrollment != null && enrollment.get("sponsor").getAsBoolean());
        // favorite is true when the viewer has captured this person as a lead in this event.
        out.addProperty("favorite", enrollment != null && viewer != null
                && lead(eventID, i(viewer, "personID"), personID) != null);
        // This is presence at the event itself (activity 0), not at any activity.
        out.addProperty("present", enrollment != null && present(eventID, 0).contains(personID));
        return out;
    }

    private JsonObject enrollment(int eventID, JsonObject person) {
        // Keys have the form "eventID/personID", for example "3/12", as loadSeed and
        // eventPersonEnroll store them.
        return enrollments.get(eventID + "/" + i(person, "personID"));
    }

    private boolean isStaff(JsonObject person, int eventID) {
        JsonObject enrollment = enrollment(eventID, person);
        // People not enrolled in the event are never staff there.
        return enrollment != null && i(enrollment, "roleID") >= STAFF;
    }

    private boolean isStaffAnywhere(JsonObject person) {
        for (JsonObject enrollment : enrollments.values()) {
            // A staff role in any event counts.
            if (i(enrollment, "personID") == i(person, "personID") && i(enrollment, "roleID") >= STAFF) {
                return true;
            }
        }
        return false;
    }

    private JsonObject lead(int eventID, int personID, int targetID) {
        for (JsonObject lead : leads) {
            if (i(lead, "eventID") == eventID && i(lead, "personID") == personID && i(lead, "targetID") == targetID) {
                return lead;
            }
        }
        return null;
    }

    private Set<Integer> present(int eventID, int activityID) {
        // The empty set is kept on first ask, so even reading a count adds an entry. The returned
        // set is live, and checklog changes it in place.
        if (!present.containsKey(eventID + "/" + activityID)) {
            present.put(eventID + "/" + activityID, new LinkedHashSet<Integer>());
        }
        return present.get(eventID + "/" + activityID);
    }

    private static boolean matches(JsonObject person, String query, String... keys) {
        for (String key : keys) {
            // An empty query would match everything, but eventPersonFind skips matches() in that
            // case.
            if (s(person, key).toLowerCase(Locale.ROOT).contains(query)) {
                return true;
            }
        }
        return false;
    }

    private static void requireStaff(boolean staff) {
        if (!staff) {
            throw new ApiError(403, "staff only");
        }
    }

    /** Sorts by the keys in turn, numbers by value and other text ignoring case; "-key" descends. */
    private static void sort(List<JsonObject> list, final String... keys) {
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                for (String key : keys) {
                    // replace removes every '-', not only a leading one, so sort key names
                    // themselves must not contain '-'.
                    String x = s(a, key.replace("-", "")), y = s(b, key.replace("-", ""));
                    int order;
                    try {
                        // Both values must parse as numbers: "10" against "9" puts 9 first. "" and
                        // "true" fail and fall back to text, so "true" against "false" compares as
                        // text.
                        order = Double.compare(Double.parseDouble(x), Double.parseDouble(y));
                    } catch (NumberFormatException e) {
                        order = x.compareToIgnoreCase(y);
                    }
                    if (order != 0) {
                        // The first key that differs decides. Collections.sort is stable, so equal
                        // items keep their earlier order.
                        return key.startsWith("-") ? -order : order;
                    }
                }
                return 0;
            }
        });
    }

    // =============================== JSON helpers ===============================

    private static JsonArray one(JsonObject object) {
        JsonArray array = new JsonArray();
        array.add(object);
        return array;
    }

    private static JsonArray none() {
        return new JsonArray();
    }

    private static JsonArray array(List<JsonObject> objects) {
        JsonArray array = new JsonArray();
        for (JsonObject object : objects) {
            array.add(object);
        }
        return array;
    }

    /** A copy without the server-only keys (those starting with '_'). */
    private static JsonObject pub(JsonObject object) {
        // deepCopy lets the caller add keys to the answer without touching the stored record. Only
        // top-level '_' keys are removed; nested objects keep theirs.
        JsonObject copy = object.deepCopy();
        for (Iterator<Map.Entry<String, JsonElement>> it = copy.entrySet().iterator(); it.hasNext(); ) {
            if (it.next().getKey().startsWith("_")) {
                it.remove();
            }
        }
        return copy;
    }

    /** A string member, "" when missing or null. */
    private static String s(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // A number or boolean comes back as its text; an object or array member would throw.
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /** An int member, 0 when missing or null. */
    private static int i(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // A numeric string such as "12" is read as 12.
        return value == null || value.isJsonNull() ? 0 : value.getAsInt();
    }

    private static String now() {
        // Seconds since the epoch, as text, the unit every date here uses.
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    // =============================== seed ===============================

    private void loadSeed() {
        InputStream in = ApiServer.class.getResourceAsStream("/stubserver/seed.json");
        if (in == null) {
            // This is thrown from the constructor, so start() fails before a port is opened.
            throw new IllegalStateException("/stubserver/seed.json not on the class path");
        }
        JsonObject seed;
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            seed = new JsonParser().parse(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("can't read seed.json", e);
        }
        // The order matters: events before activities, because the _startsIn step writes into each
        // activity's event; people before the defaults below; feeds before feedDefaults.
        index(seed, "companies", "companyID", companies);
        index(seed, "events", "eventID", events);
        index(seed, "tags", "tagID", tags);
        index(seed, "people", "personID", people);
        index(seed, "categories", "categoryID", categories);
        index(seed, "sponsors", "sponsorID", sponsors);
        index(seed, "activities", "activityID", activities);
        for (JsonObject activity : activities.values()) {
            if (activity.has("_startsIn")) {
                // Dates from the server's start (seconds from now), as the app keeps dates: the
                // local wall-clock time read as UTC
                long now = System.currentTimeMillis();
                // The local zone's offset is added so the seconds, read as UTC, show local
                // wall-clock time. Example: _startsIn 7200 at local 10:00 gives a dateBegin that
                // reads 12:00 UTC, and dateEnd an hour later.
                long begin = (now + java.util.TimeZone.getDefault().getOffset(now)) / 1000 + i(activity, "_startsIn");
                activity.addProperty("dateBegin", String.valueOf(begin));
                activity.addProperty("dateEnd", String.valueOf(begin + 3600));
                // its event runs then, so that the event's day holds it
                events.get(i(activity, "eventID")).addProperty("dateBegin", String.valueOf(begin));
                // When several such activities share an event, each one overwrites the event's
                // dates, so the last in activity order wins.
                events.get(i(activity, "eventID")).addProperty("dateEnd", String.valueOf(begin + 3600));
            }
        }
        index(seed, "meetings", "meetingID", meetings);
        index(seed, "badges", "badgeID", badges);
        for (JsonElement chat : seed.has("chats") ? seed.getAsJsonArray("chats") : new JsonArray()) {
            chats.add(chat.getAsJsonObject());
            // nextChatID moves above each seeded chatID.
            nextChatID = Math.max(nextChatID, i(chat.getAsJsonObject(), "chatID") + 1);
        }
        index(seed, "notifications", "newsID", notifications);
        index(seed, "feedbackQuestions", "feedbackID", feedbackQuestions);
        index(seed, "links", "linkID", links);
        index(seed, "photos", "photoID", photos);
        index(seed, "materials", "materialID", materials);
        index(seed, "feeds", "feedID", feeds);
        // feedDefaults puts each post back into feeds, so the loop walks a copy of the values.
        for (JsonObject feed : new ArrayList<>(feeds.values())) {
            feedDefaults(feed);
        }
        // Unlike with index(), these two lists are read without a null check, so the seed must
        // hold feedComments and enrollments arrays. Each seeded comment gets an empty _reporters.
        for (JsonElement element : seed.getAsJsonArray("feedComments")) {
            feedComments.add(element.getAsJsonObject());
            element.getAsJsonObject().add("_reporters", new JsonArray());
        }
        for (JsonObject person : people.values()) {
            if (!person.has("_tagIDs")) {
                person.add("_tagIDs", new JsonArray());
            }
            // nextPersonID ends above the highest seeded id.
            nextPersonID = Math.max(nextPersonID, i(person, "personID") + 1);
        }
        for (JsonElement element : seed.getAsJsonArray("enrollments")) {
            JsonObject enrollment = element.getAsJsonObject();
            // Seeded enrollments get the same defaults as event.person.enroll: approved "1", rsvp
            // "-1", private "0", roleID 1, no sponsor and no prints.
            defaults(enrollment, "approved", "1");
            defaults(enrollment, "rsvp", "-1");
            defaults(enrollment, "private", "0");
            if (!enrollment.has("roleID")) {
                enrollment.addProperty("roleID", 1);
            }
            if (!enrollment.has("sponsor")) {
                enrollment.addProperty("sponsor", false);
            }
            if (!enrollment.has("_prints")) {
                enrollment.addProperty("_prints", 0);
            }
            // Enrollments are keyed "eventID/personID"; a repeated pair keeps the later one.
            enrollments.put(i(enrollment, "eventID") + "/" + i(enrollment, "personID"), enrollment);
        }
    }

    private static void index(JsonObject seed, String list, String idKey, Map<Integer, JsonObject> into) {
        JsonArray array = seed.getAsJsonArray(list);
        // A missing list is skipped. A repeated id keeps the later object, and an object without
        // the id key is stored under 0.
        if (array != null) {
            for (JsonElement element : array) {
                into.put(i(element.getAsJsonObject(), idKey), element.getAsJsonObject());
            }
        }
    }

    private static void defaults(JsonObject object, String key, String value) {
        // Only absent keys are filled; a key present as JSON null counts as present.
        if (!object.has(key)) {
            object.addProperty(key, value);
        }
    }
}
