/*
 * Drives MyFirebaseMessagingService under Robolectric by handing built RemoteMessages straight to
 * onMessageReceived and reading what reached the NotificationManager shadow. A shared data map
 * keeps the fixed title, message, link and ring fields, while push overwrites the package, hash
 * and image fields on each call. The tests cover a valid push and the intent it opens, a
 * downloaded image with its fallback, rejection on a wrong hash or package, and whether a new
 * token is stored depending on the MyPref broadcast flag.
 */
package com.bravotec.apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final String pkg = context.getPackageName();
    private final MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
    private final NotificationManager manager = context.getSystemService(NotificationManager.class);

    /**
     * A mutable copy is needed because Map.of is immutable and the tests put and remove keys.
     */
    private final Map<String, String> data = new HashMap<>(Map.of("pushTitle", "Title", "pushMessage", "Message",
            "baseUrl", "http://127.0.0.1/news", "ringType", "RING"));

    /**
     * cancelAll runs first so the returned list holds only what this one message posted, even
     * though the same service instance is reused.
     */
    private List<Notification> push(String packageName, String apiHash, String bigImgUri) {
        manager.cancelAll();
        data.put("packageName", packageName);
        data.put("apiHash", apiHash);
        data.put("bigImgUri", bigImgUri);
        service.onMessageReceived(new RemoteMessage.Builder("app@gcm.googleapis.com").setData(data).build());
        return shadowOf(manager).getAllNotifications();
    }

    private String pushedStyle(String bigImgUri) {
        // The accepted hash here is md5Hex of the package name followed by "0000", the same form
        // the other tests use.
        List<Notification> posted = push(pkg, MyFirebaseMessagingService.md5Hex(pkg + "0000"), bigImgUri);
        assertEquals(1, posted.size());
        return posted.get(0).extras.getString(Notification.EXTRA_TEMPLATE);
    }

    @Test
    public void validPushPostsNotificationThatOpensMainActivity() {
        assertEquals("android.app.Notification$BigTextStyle", pushedStyle(""));

        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Message", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(context.getString(R.string.default_notification_channel_id), notification.getChannelId());
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://127.0.0.1/news", intent.getStringExtra("redirectUrl"));
        // Removing ringType and passing a null bigImgUri checks that such a push still posts
        // exactly one notification.
        data.remove("ringType");
        pushedStyle(null);
    }

    @Test
    public void bigImageUsesBigPictureAndFallsBackWhenMissing() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_stat_name.png"));
        // Port 0 lets the system pick a free port, which is read back to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/img.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertEquals("android.app.Notification$BigPictureStyle", pushedStyle(base + "/img.png"));
            // The server has no /missing.png context, so it answers 404 and the service falls back
            // to big-text style.
            assertEquals("android.app.Notification$BigTextStyle", pushedStyle(base + "/missing.png"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void wrongHashOrPackagePostsNothing() {
        // A hash that does not match, or a matching hash for another package, both leave nothing
        // posted.
        assertTrue(push(pkg, "0000000000", "").isEmpty());
        assertTrue(push("com.other.app", MyFirebaseMessagingService.md5Hex("com.other.app0000"), "").isEmpty());
    }

    @Test
    public void newTokenIsSavedWhenPushesAreOn() {
        FirebaseApp.initializeApp(context);
        service.onNewToken("some token");
        assertEquals("some token", MyFirebaseMessagingService.getToken(context));
    }

    @Test
    public void newTokenIsNotSavedWhenBroadcastIsOff() {
        FirebaseApp.initializeApp(context);
        context.getSharedPreferences("MyPref", 0).edit().putBoolean("isBroadcastEnabled", false).commit();
        service.onNewToken("some token");
        // With broadcast turned off the token is not stored, so getToken returns "empty".
        assertEquals("empty", MyFirebaseMessagingService.getToken(context));
    }
}
