package com.dalmeria.inevent.network;

import com.dalmeria.inevent.helper.NetworkHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * One legacy request: an address plus GET (query) and POST (form) parameters.
 * An address that is not an http(s) URL, like "api.example", means the server setting.
 */
public class HttpClientHelper {

    private final String url;
    private final List<String[]> getParams = new ArrayList<>();
    private final List<String[]> postParams = new ArrayList<>();

    public HttpClientHelper(String url) {
        this.url = url;
    }

    /** A null value is left out (feedback.find's selection). */
    public void addParamForGet(String name, String value) {
        if (value == null) return;
        getParams.add(new String[]{name, value});
    }

    public void addParamForPost(String name, String value) {
        postParams.add(new String[]{name, value});
    }

    /**
     * The full request address, GET parameters included.
     */
    public String getUrl() {
        String base = url;
        if (base == null || !base.toLowerCase().startsWith("http")) {
            base = NetworkHelper.getBaseUrl();
        }
        String query = encode(getParams);
        if (query.isEmpty()) {
            return base;
        }
        if (base.indexOf('?') < 0) {
            return base + "?" + query;
        }
        return base.endsWith("?") || base.endsWith("&") ? base + query : base + "&" + query;
    }

    /**
     * The form-encoded POST body ("" when there are no POST parameters).
     */
    public String getPostBody() {
        return encode(postParams);
    }

    private static String encode(List<String[]> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (String[] param : params) {
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(param[0], "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(param[1], "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
