/*
 * Wraps the portal's JSON-over-HTTP endpoints in static helpers that the activities call from
 * background threads. Every request goes through call, which opens SITE plus a path, optionally
 * sends a JSON body and a bearer token, and folds the outcome into a Result instead of throwing.
 * login and adEvent only build request bodies for call, and ads pulls the ad list out of a payload
 * that has already been parsed. A request that cannot complete comes back with status 0 and a
 * message in error.
 */
package com.rentenor.scalerbrowser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Api {
    /** The portal; the scalerbrowser.site system property points it elsewhere, such as the stand-in in stubs/. */
    public static final String SITE = System.getProperty("scalerbrowser.site", "https://portal.example");

    /**
     * body is never null; error is set only when call cannot complete the request, or by callers
     * that build their own Result.
     */
    public static final class Result {
        public final int status;
        public final String body;
        public final String error;
        Result(int status, String body, String error) {
            this.status = status;
            this.body = body == null ? "" : body;
            this.error = error;
        }
        /**
         * Parses body on every call; anything that is not a JSON object, including the empty body
         * of a failed request, yields an empty object, so opt lookups fall back to their defaults.
         */
        public JSONObject json() {
            try { return new JSONObject(body); } catch (Exception e) { return new JSONObject(); }
        }
    }

    public static Result login(String email, String password, String device) throws Exception {
        JSONObject body = new JSONObject();
        body.put("email", email);
        body.put("password", password);
        body.put("device_id", device);
        body.put("device_name", "ScalerBrowser Android");
        return call("POST", "/api/auth.php", null, body.toString());
    }

    /**
     * The Result is discarded and any exception is swallowed, so ad tracking never interrupts the
     * caller.
     */
    public static void adEvent(String token, int id, String type) {
        try {
            JSONObject body = new JSONObject();
            body.put("ad_id", id);
            body.put("event_type", type);
            body.put("platform", "android");
            call("POST", "/api/ad_event.php", token, body.toString());
        } catch (Exception ignored) {}
    }

    public static JSONArray ads(JSONObject payload) {
        JSONArray ads = payload.optJSONArray("ads");
        return ads == null ? new JSONArray() : ads;
    }

    public static Result call(String method, String path, String token, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(SITE + path).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "ScalerBrowser/3.0.0 (Android)");
            if (token != null && !token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) { out.write(bytes); }
            }
            int status = conn.getResponseCode();
            // Statuses of 400 and up carry their text on the error stream, which may be null; read
            // turns that into an empty body.
            InputStream stream = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            return new Result(status, read(stream), null);
        } catch (Exception e) {
            return new Result(0, "", "Could not reach portal.example.");
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static String read(InputStream stream) throws Exception {
        if (stream == null) return "";
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            char[] buffer = new char[4096];
            // The limit is checked after each read, so the text can overshoot by up to one buffer:
            // at 899,000 characters a full 4,096-character read is still appended, giving 903,096,
            // and the next pass stops.
            int read;
            // Stops appending once the text has reached MAX_TEXT characters.
            while ((read = reader.read(buffer)) >= 0 && out.length() < MAX_TEXT) out.append(buffer, 0, read);
        }
        return out.toString();
    }

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 20000;
    private static final int MAX_TEXT = 900000;
}
