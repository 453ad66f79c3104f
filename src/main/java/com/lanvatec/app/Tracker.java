package com.lanvatec.app;

import android.content.Context;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Persists the FCM token and reports lifecycle events to the notification
 * endpoint.
 *
 * <pre>
 *   POST .../register-token
 *   body: { "token": "...", "event": "subscribed" }
 * </pre>
 */
public final class Tracker {

    private static final String TAG = "Tracker";

    private static final String PREFS = "FirebasePrefs";
    private static final String KEY_TOKEN = "fcm_token";
    private static final String KEY_LOGIN = "login_token";

    /** Set by the system property notify.url, e.g. to point a run or a test at this machine. */
    private static final String BASE_URL =
            System.getProperty("notify.url", "https://notify-api.example/api/app/notify");
    private static final String URL_REGISTER = BASE_URL + "/register-token";
    private static final String URL_LINK = BASE_URL + "/link-device";
    private static final String URL_UNLINK = BASE_URL + "/unlink-device";

    /**
     * A single thread runs posts one at a time in call order, so a link followed by an unlink
     * reaches the server in that order.
     */
    private static final ExecutorService EXECUTOR =
            Executors.newSingleThreadExecutor();

    private Tracker() {}

    // ---------------------------------------------------------------------
    // Token storage
    // ---------------------------------------------------------------------

    public static void saveToken(Context c, String token) {
        // apply() persists in the background, but getToken sees the new value at once.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_TOKEN, token).apply();
    }

    public static String getToken(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TOKEN, null);
    }

    // ---------------------------------------------------------------------
    // Token registration / lifecycle events
    // ---------------------------------------------------------------------

    /** Reports {@code event} for the currently saved token. No-op until a token exists. */
    public static void send(Context c, String event) {
        send(getToken(c), event);
    }

    /** Registers a specific token with the backend (called by the FCM service). */
    public static void send(String token, String event) {
        // A null or blank token sends nothing.
        if (isEmpty(token)) return;
        // The JSON is built by hand, so every value must pass through esc.
        String json = "{"
                + "\"token\":\"" + esc(token) + "\","
                + "\"event\":\"" + esc(event) + "\""
                + "}";
        post(URL_REGISTER, json, null, event);
    }

    // ---------------------------------------------------------------------
    // Login-based linking
    // ---------------------------------------------------------------------

    /**
     * Links the signed-in member's login token to this device's FCM token.
     * The login token is remembered so {@link #relinkIfLoggedIn(Context)}
     * can send the link again later.
     */
    public static void linkDevice(Context c, String loginToken) {
        // A blank login token is ignored and any stored one is kept.
        if (isEmpty(loginToken)) return;
        // Stored before the FCM check, so relinkIfLoggedIn can send the link once a token arrives.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_LOGIN, loginToken).apply();

        String fcm = getToken(c);
        if (isEmpty(fcm)) return; // FCM token not ready yet.

        String json = "{"
                + "\"token\":\"" + esc(fcm) + "\""
                + "}";
        // The login token goes only in the Authorization header, never in the body.
        post(URL_LINK, json, loginToken, "link-device");
    }

    /** Removes the login link for this device (e.g. on logout). */
    public static void unlinkDevice(Context c) {
        // The cached login is cleared even if the POST below fails or no FCM token exists, so
        // later relinks stop.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().remove(KEY_LOGIN).apply();

        String fcm = getToken(c);
        if (isEmpty(fcm)) return;

        String json = "{"
                + "\"token\":\"" + esc(fcm) + "\""
                + "}";
        // Unlink carries no bearer, only the FCM token.
        post(URL_UNLINK, json, null, "unlink-device");
    }

    /** Re-sends the link using the cached login token, if there is one. */
    public static void relinkIfLoggedIn(Context c) {
        String login = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LOGIN, null);
        if (!isEmpty(login)) {
            linkDevice(c, login);
        }
    }

    // ---------------------------------------------------------------------
    // HTTP
    // ---------------------------------------------------------------------

    /**
     * Fire-and-forget POST of a small JSON body; failures are only logged.
     */
    private static void post(String urlStr, String json, String bearer, String label) {
        // Returns at once. The response code is only logged, and failures are not retried.
        EXECUTOR.execute(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(urlStr).openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept", "application/json");
                if (!isEmpty(bearer)) {
                    // Identifies the signed-in member.
                    conn.setRequestProperty("Authorization", "Bearer " + bearer);
                }
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(json.getBytes(StandardCharsets.UTF_8));
                }
                // getResponseCode blocks until the server answers or the read timeout hits.
                Log.d(TAG, label + " -> HTTP " + conn.getResponseCode());
            } catch (Exception e) {
                Log.w(TAG, "Could not send " + label, e);
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
    }

    // ---------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String esc(String v) {
        // Backslashes are escaped first so the ones added for quotes are not doubled. For example,
        // a"b becomes a\"b. Other control characters are left as they are.
        return v == null ? "" : v.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }
}
