/*
 * Receives Firebase data messages, checks them against the app's package name and a short
 * MD5-derived hash, and turns accepted ones into system notifications that reopen MainActivity
 * with the message's baseUrl. onMessageReceived reads the payload fields, checkApiHash gates them,
 * and showNotification builds the notification, fetching an optional large picture through
 * downloadBitmap. onNewToken stores the refreshed token under "ftoken" in the shared preferences
 * that getToken later reads, but only when isPushEnabled allows it. The static preferences field
 * starts as MainActivity's instance and is replaced by the "MyPref" file whenever a token arrives.
 */
package com.bravotec.apk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Shared by all instances and by static getToken; onNewToken overwrites it, so later reads go
     * to the "MyPref" file.
     */
    static SharedPreferences preferences = MainActivity.preferences;
    SharedPreferences.Editor editor;

    private void showNotification(String pushTitle, String pushMessage, String baseUrl, String ringType, String bigImgUri) {

        // Used as both the notification ID and the PendingIntent request code; left at 0, each new
        // notification replaces the previous one and FLAG_UPDATE_CURRENT refreshes the stored
        // redirectUrl extra.
        Integer inId = 0;

        // Pass the intent to switch to the MainActivity
        Intent intent = new Intent(this, MainActivity.class);
        // Assign channel ID
        String channelId = getString(R.string.default_notification_channel_id);
        // Use a time based id, so every notification is shown separately.
        if (getResources().getBoolean(R.bool.unique_notification)) {
            // The cast keeps only the low 32 bits of the millisecond clock, so the value may be
            // negative; it only needs to differ between notifications.
            inId = (int) System.currentTimeMillis();
        }

        // Pass the url to MainActivity as extras
        intent.putExtra("redirectUrl", baseUrl);

        // Clear stack so MainActivity will be new every time a notification is pressed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Set Pending Intent to deliver the intent
        PendingIntent pendingIntent;
        // Android 12 and later require an explicit mutability flag on every PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, inId /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, inId /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        }


        // Setup notification
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(pushTitle)
                .setContentText(pushMessage)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);


        if (bigImgUri == null) {
            bigImgUri = "";
        }
        // An empty string makes the URL constructor throw, which downloadBitmap catches and turns
        // into null, so the text style is used.
        Bitmap bmpLarge = downloadBitmap(bigImgUri);
        if (bigImgUri.equals("") || bmpLarge == null) {
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(pushMessage));
        } else {
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bmpLarge).setSummaryText(pushMessage));
        }


        if (ringType == null) {
            ringType = "";
        }
        // Any other value, including a missing one, sets no defaults.
        if (ringType.equals("VIBE")) {
            notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        } else if (ringType.equals("RING")) {
            notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
        } else if (ringType.equals("RINGVIBE")) {
            notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo, notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
            // The channel is created only once; later runs reuse it, so changing the importance or
            // description here does not affect installs where it already exists.
            if (channel == null) {
                String channelDescription = getString(R.string.default_notification_channel_description);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                channel = new NotificationChannel(channelId, channelDescription, importance);
                notificationManager.createNotificationChannel(channel);
            }
        }

        notificationManager.notify(inId /* ID of notification */, notificationBuilder.build());

    }

    private Boolean checkApiHash(String localPkg, String pkg, String apiHash) {
        if (apiHash == null) {
            return false;
        }
        // Both the package sent in the payload and the hash must match; a null packageName fails
        // equals, so the message is dropped.
        return localPkg.equals(pkg) && apiHash.equals(md5Hex(localPkg + "0000"));
    }

    static String md5Hex(String message) {
        try {
            MessageDigest md;
            md = MessageDigest.getInstance("MD5");
            md.update(message.getBytes());
            byte[] array = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : array) {
                // Masking with 0xFF turns a negative byte into 0..255; e.g. byte 0x0A gives "a",
                // padded below to "0a", keeping two hex digits per byte.
                String str = Integer.toHexString(b & 0xFF);
                while (str.length() < 2) {
                    str = "0" + str;
                }
                sb.append(str);
            }
            // Keeps at most 10 hex digits, and fewer when the input is shorter: a 3-character
            // message yields 3 digits. In checkApiHash the input is the package name plus four
            // characters, so names of 6 or more characters give 10 digits.
            return sb.toString().substring(0, Math.min(message.length(), 10));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getToken(Context context) {
        return preferences.getString("ftoken", "empty");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Get notification values from the payload
        String pushTitle = remoteMessage.getData().get("pushTitle");
        String pushMessage = remoteMessage.getData().get("pushMessage");
        String baseUrl = remoteMessage.getData().get("baseUrl");
        String ringType = remoteMessage.getData().get("ringType");
        String packageName = remoteMessage.getData().get("packageName");
        String apiHash = remoteMessage.getData().get("apiHash");
        String bigImgUri = remoteMessage.getData().get("bigImgUri");

        // Messages that fail the check are ignored without notice; only the log line below still
        // runs.
        if (checkApiHash(this.getPackageName(), packageName, apiHash)) {
            // Send notification
            showNotification(pushTitle, pushMessage, baseUrl, ringType, bigImgUri);
        }

        Log.d("MyFirebaseMsgService", "Notification received! ");
    }

    /*
        Called when the Firebase token is updated.
     */
    @Override
    public void onNewToken(String fToken) {
        // Reloads preferences from "MyPref" before isPushEnabled reads them, so this call does not
        // depend on the value copied from MainActivity.
        preferences = getApplicationContext().getSharedPreferences("MyPref", 0);
        editor = preferences.edit();

        // Check if pushes are enabled
        if (isPushEnabled()) {
            Log.d("MyFirebaseMsgService", "Refreshed token");
            FirebaseMessaging.getInstance().subscribeToTopic("PushAdmin"); // Subscribe topics !
            // apply writes to disk asynchronously, but getToken reads the same in-memory
            // preferences, so it sees the new token at once.
            editor.putString("ftoken", fToken).apply(); // Save Firebase Current Token
        } else {
            Log.d("MyFirebaseMsgService", "Push Status: Disabled");
        }
    }

    /**
     * Blocks the calling thread until the image is read; returns null on any IOException,
     * including a malformed or empty URL, and BitmapFactory also returns null when the bytes are
     * not an image.
     */
    public Bitmap downloadBitmap(String url) {
        try {
            URL tmp = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) tmp.openConnection();
            try {
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                return BitmapFactory.decodeStream(input);
            } finally {
                // Runs after the stream has been decoded, and also when connecting or reading
                // throws.
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean isPushEnabled() {
        // With push_always_activate true, pushes stay off until the isPushEnabled preference is
        // set true; e.g. resource true and no stored flag returns false. Otherwise the result is
        // isBroadcastEnabled, which defaults to true.
        if (getResources().getBoolean(R.bool.push_always_activate) && !preferences.getBoolean("isPushEnabled", false)) {
            return false;
        }
        return preferences.getBoolean("isBroadcastEnabled", true);
    }

}
