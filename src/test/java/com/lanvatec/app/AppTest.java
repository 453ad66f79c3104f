/*
 * Tests the app under Robolectric against an in-process HTTP server on a free local port, whose
 * address goes into the notify.url property. The server records every notify post and also serves
 * the logo as a test image. Pushes go straight into MyFirebaseMessagingService.onMessageReceived,
 * and posted notifications are read back from the shadow NotificationManager. sent() drains
 * Tracker's executor so that each test compares exactly the posts its own steps caused.
 */
package com.lanvatec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Each job of the app, with Tracker's posts received on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private static HttpServer server;
    /** Each post as "path|Authorization|body". */
    private static final List<String> posts = new ArrayList<>();

    private Application app;
    private NotificationManager nm;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Relative path, so the tests must run with the module directory as working directory.
        byte[] png = Files.readAllBytes(Path.of("src/main/res/drawable/ic_logo.png"));
        server.createContext("/img.png", x -> {
            x.sendResponseHeaders(200, png.length);
            x.getResponseBody().write(png);
            x.close();
        });
        server.createContext("/api/app/notify", x -> {
            synchronized (posts) {
                // Strips the prefix, so a post to .../api/app/notify/register-token is stored as
                // "/register-token"; a missing Authorization header gives getFirst null, stored as
                // the text "null".
                posts.add(x.getRequestURI().getPath().replace("/api/app/notify", "") + "|"
                        + x.getRequestHeaders().getFirst("Authorization") + "|"
                        + new String(x.getRequestBody().readAllBytes(), "UTF-8"));
            }
            // A length of -1 sends the 200 with no body.
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        server.start();
        // The expected posts below arrive at this address, so it must be set before any test makes
        // Tracker post.
        System.setProperty("notify.url", url("/api/app/notify"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Waits until Tracker has sent all it was asked to, and returns those posts. */
    static List<String> sent() throws Exception {
        // Reaches Tracker's private EXECUTOR by reflection; waiting on an empty task covers all
        // earlier posts only while that executor runs its tasks one at a time in order.
        Field f = Tracker.class.getDeclaredField("EXECUTOR");
        f.setAccessible(true);
        ((ExecutorService) f.get(null)).submit(() -> {}).get();
        synchronized (posts) {
            // Copies, then clears, so each call returns only the posts made since the previous
            // call.
            List<String> copy = new ArrayList<>(posts);
            posts.clear();
            return copy;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        nm = app.getSystemService(NotificationManager.class);
        // Drops posts left over by an earlier test.
        sent();
    }

    /** Hands the service a push of key, value pairs; gcm.n.* keys are notification fields. */
    static void push(String... pairs) {
        Bundle b = new Bundle();
        // Arguments must come in key, value pairs; an odd count throws when pairs[i + 1] runs past
        // the end.
        for (int i = 0; i < pairs.length; i += 2) b.putString(pairs[i], pairs[i + 1]);
        // RemoteMessage only builds getNotification() when gcm.n.e is "1", so pushes with gcm.n.*
        // fields are marked as notification messages and data-only pushes stay data messages.
        if (b.keySet().stream().anyMatch(k -> k.startsWith("gcm.n."))) b.putString("gcm.n.e", "1");
        // Each call builds a fresh service instance.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(b));
    }

    private Notification only() {
        List<Notification> all = shadowOf(nm).getAllNotifications();
        // Fails the test unless exactly one notification was posted.
        assertEquals(1, all.size());
        return all.get(0);
    }

    @Test
    public void newTokenIsSavedAndSubscribed() throws Exception {
        // The quote and backslash check JSON escaping: the body must carry t\"1\\ for the raw
        // t"1\.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("t\"1\\");
        assertEquals("t\"1\\", Tracker.getToken(app));
        assertEquals(List.of("/register-token|null|{\"token\":\"t\\\"1\\\\\",\"event\":\"subscribed\"}"), sent());
    }

    @Test
    public void pushShowsNotificationWithDataOverridingItsFields() throws Exception {
        Tracker.saveToken(app, "tok");
        // The data title "D title" replaces "N title", but the data body " " is blank, so the
        // notification body "N body" is kept.
        push("gcm.n.title", "N title", "gcm.n.body", "N body", "title", "D title", "body", " ");
        assertEquals(List.of("/register-token|null|{\"token\":\"tok\",\"event\":\"delivered\"}"), sent());
        Notification n = only();
        assertEquals(NotificationHelper.CHANNEL_ID, n.getChannelId());
        assertEquals("D title", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("N body", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("android.app.Notification$BigTextStyle", n.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(n.getLargeIcon());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(n.getChannelId()).getImportance());
    }

    @Test
    public void pushWithImageAndMessageShowsBigPictureUnderAppName() {
        // There is no title at all, so the app name is shown; "message" serves as the body and the
        // image fetched from the local server gives BigPictureStyle.
        push("message", "M body", "imageUrl", url("/img.png"));
        Notification n = only();
        assertEquals("LanvaTec", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("M body", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("android.app.Notification$BigPictureStyle", n.extras.getString(Notification.EXTRA_TEMPLATE));
    }

    @Test
    public void pushWithMissingImageKeepsBigText() {
        // The server answers 404 for /none.png, so the notification falls back to BigTextStyle.
        push("body", "B", "imageUrl", url("/none.png"));
        assertEquals("android.app.Notification$BigTextStyle", only().extras.getString(Notification.EXTRA_TEMPLATE));
    }

    @Test
    public void blankBodyOrNoPermissionShowsNothingButIsDelivered() throws Exception {
        Tracker.saveToken(app, "tok");
        // The title is present but the message is blank, so nothing is shown; after the permission
        // is denied the second push is not shown either, yet each push still posts "delivered",
        // giving 2.
        push("gcm.n.title", "T", "message", "  ");
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        push("body", "B");
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertEquals(2, sent().size());
    }

    @Test
    public void openReportsClickAndShareSendsTheText() throws Exception {
        Tracker.saveToken(app, "tok");
        push("title", "T", "body", "B");
        // Discards the "delivered" post so only the clicks are compared.
        sent();
        Notification n = only();
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        // setup() runs onCreate, which reports one click, and newIntent runs onNewIntent, which
        // reports a second, so two identical posts are expected.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, open).setup();
        c.newIntent(open);
        String clicked = "/register-token|null|{\"token\":\"tok\",\"event\":\"clicked\"}";
        assertEquals(List.of(clicked, clicked), sent());

        Intent chooser = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals("Share", n.actions[0].title.toString());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is title, newline, body, a blank line, then APP_LINK.
        assertEquals("T\nB\n\n" + MyFirebaseMessagingService.APP_LINK, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void linkWaitsForTokenAndUnlinkStopsRelinks() throws Exception {
        MainActivity.Bridge page = bridge(Robolectric.buildActivity(MainActivity.class).setup().get());
        page.linkDevice("login1");
        // No token is saved yet, so nothing is posted.
        assertEquals(List.of(), sent());

        Tracker.saveToken(app, "tok");
        // A new activity's onCreate sends the pending link, with the login token as Bearer.
        bridge(Robolectric.buildActivity(MainActivity.class).setup().get());
        String link = "/link-device|Bearer login1|{\"token\":\"tok\"}";
        assertEquals(List.of(link), sent());

        page.unlinkDevice();
        // After unlinkDevice a further launch sends no link, so the only post is the unlink.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(List.of("/unlink-device|null|{\"token\":\"tok\"}"), sent());
    }

    @Test
    public void launchLoadsTheSiteWithJavaScript() {
        WebView web = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.webView);
        assertEquals(MyFirebaseMessagingService.APP_LINK, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }

    static MainActivity.Bridge bridge(MainActivity a) {
        WebView web = a.findViewById(R.id.webView);
        // The cast holds because MainActivity registers a Bridge under JS_NAME.
        return (MainActivity.Bridge) shadowOf(web).getJavascriptInterface(MainActivity.JS_NAME);
    }
}
