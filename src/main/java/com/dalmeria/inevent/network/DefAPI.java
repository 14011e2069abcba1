/*
 * Performs HTTP GET or POST requests with HttpURLConnection on a shared pool of daemon threads and
 * hands the outcome to a Delegate on the main thread. newRequest takes the URL from the
 * HttpClientHelper, and execute sends the request and reads the body from the input or error
 * stream. parse turns the body into a JSONObject when it is one, and deliver posts the outcome. An
 * IOException or RuntimeException during the request reports hasInternet false with no response or
 * result; an HTTP error status still counts as reached.
 */
package com.dalmeria.inevent.network;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Legacy HTTP calls: the request runs on a background thread and the receiver's
 * requestResults is called on the main thread.
 */
public class DefAPI {

    /**
     * In milliseconds: 15 s to connect and 30 s for each read.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * A cached pool starts threads as needed and reuses idle ones; as daemon threads, they do not
     * keep the process alive.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "DefAPI");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Delegate delegate;

    public DefAPI(Delegate delegate) {
        this.delegate = delegate;
    }

    public Delegate getDelegateReceiver() {
        return delegate;
    }

    /**
     * method: 0 GET, 1 POST (the POST parameters go form-encoded in the body).
     * A null receiver drops the answer.
     */
    public void newRequest(final HttpClientHelper helper, final int method, final Delegate receiver) {
        // Read on the calling thread, before the task is queued.
        final String url = helper.getUrl();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpResponse response = null;
                JSONObject result = null;
                boolean hasInternet;
                try {
                    String[] body = new String[1];
                    // The body comes back through a one-element array because execute already
                    // returns the response; a body that is not JSON still counts as reached, with
                    // result null.
                    response = execute(url, method, helper.getPostBody(), body);
                    result = parse(body[0]);
                    hasInternet = true;
                } catch (IOException | RuntimeException e) {
                    hasInternet = false;
                    response = null;
                    result = null;
                }
                deliver(receiver, hasInternet, response, result, url);
            }
        });
    }

    private static HttpResponse execute(String url, int method, String postBody, String[] bodyOut) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");

            // Any method value other than 1 is sent as GET.
            if (method == 1) {
                byte[] bytes = postBody.getBytes("UTF-8");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // The length is the UTF-8 byte count, not the character count: "é" is one char but
                // two bytes.
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            } else {
                connection.setRequestMethod("GET");
            }

            int code = connection.getResponseCode();
            String reason = connection.getResponseMessage();
            // For status 400 and above, getInputStream throws, so the body is read from the error
            // stream, which may be null.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = read(in);
            bodyOut[0] = body;

            // Wraps the status and body in an Apache HttpResponse for receivers that take one; a
            // missing reason phrase becomes empty.
            BasicHttpResponse response = new BasicHttpResponse(
                    new BasicStatusLine(HttpVersion.HTTP_1_1, code, reason != null ? reason : ""));
            response.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
            return response;
        } finally {
            // Disconnecting in finally releases the connection whether or not reading succeeded.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        // A null error stream gives an empty body, which parse turns into a null result.
        if (in == null) return "";
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The bytes are decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static JSONObject parse(String body) {
        // A blank or non-JSON body gives null, and so does a JSON array, because JSONObject
        // rejects it.
        if (body == null || body.trim().isEmpty()) return null;
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }

    private static void deliver(final Delegate receiver, final boolean hasInternet, final HttpResponse response,
                                final JSONObject result, final String url) {
        // Without a receiver, the answer is dropped after the request has already run.
        if (receiver == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                receiver.requestResults(hasInternet, response, result, url);
            }
        });
    }
}
