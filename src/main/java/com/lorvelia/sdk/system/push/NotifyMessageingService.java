/*
 * Receives Firebase Cloud Messaging events and turns each incoming message into a system
 * notification that opens UnityPlayerActivity when tapped. A new non-empty registration token is
 * forwarded to NotificationSystem.SetMessagingToken. For a message, onMessageReceived reads the
 * title, body and optional image URL from the notification payload and passes them to
 * SendNotification together with the data map. SendNotification copies the data into the launch
 * intent's extras and uses getBitmap's app icon as the large icon. It then downloads any image for
 * a big-picture style, creates the channel on API 26 and above, and posts under the fixed
 * GameConfig.NOTIFICATION_FCM id.
 */
package com.lorvelia.sdk.system.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.lorvelia.sdk.R;
import com.lorvelia.sdk.UnityPlayerActivity;
import com.lorvelia.sdk.core.GameConfig;
import com.lorvelia.sdk.core.PhoneUtils;
import com.lorvelia.sdk.system.NotificationSystem;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

public class NotifyMessageingService extends FirebaseMessagingService {
    public static final String FCM_PARAM = "picture";
    private int numMessages = 0;

    @Override
    public void onNewToken(String token) {
        // Null and empty tokens return early, so SetMessagingToken only ever receives a non-empty
        // string.
        if (token == null || "".equals(token))
            return;
        NotificationSystem.SetMessagingToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Exceptions raised while reading the payload or building the notification are printed
        // here and not rethrown.
        try {
            super.onMessageReceived(remoteMessage);
            RemoteMessage.Notification notify = remoteMessage.getNotification();
            // The URL starts as an empty string, which SendNotification treats as having no
            // picture.
            String url = "";
            if (notify.getImageUrl() != null)
                url = notify.getImageUrl().toString();
            // Every message posts under the same notifyId. A new message therefore replaces a
            // notification of this service that is still showing, instead of stacking beside it.
            SendNotification(GameConfig.NOTIFICATION_FCM, notify.getTitle(), notify.getBody(), url, remoteMessage.getData());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the app's icon as a Bitmap, or null when the context is null, the package lookup
     * fails or no icon is found. Because the method is static synchronized, concurrent callers are
     * serialized on the class object.
     */
    public static synchronized Bitmap getBitmap(Context context) {
        if (context == null) {
            return null;
        }
        Bitmap bm = null;
        try {
            PackageManager pm = context.getApplicationContext()
                    .getPackageManager();
            if (pm != null) {
                final ApplicationInfo appInfo = pm.getApplicationInfo(
                        context.getPackageName(), 0);
                if (appInfo == null) {
                    return null;
                }
                final Drawable appIcon = pm.getApplicationIcon(appInfo);
                if (appIcon instanceof BitmapDrawable) {
                    bm = ((BitmapDrawable) appIcon).getBitmap();
                }
                else if (appIcon != null) {
                    // An adaptive or vector icon is drawn into a bitmap of its own size.
                    bm = Bitmap.createBitmap(appIcon.getIntrinsicWidth(), appIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bm);
                    // Setting the bounds to the canvas size makes the drawable fill the whole
                    // bitmap. For example, an icon with an intrinsic size of 192x192 is drawn
                    // across all 192x192 pixels.
                    appIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    appIcon.draw(canvas);
                }

            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        // A NameNotFoundException is swallowed above, so bm stays null in that case.
        return bm;
    }

    /**
     * Copies every map entry into extras as a String, overwriting any key that is already present.
     * dataMap must not be null, since its entrySet is iterated directly.
     */
    public static void MappingToBundle(Map<String, String> dataMap, Bundle extras) {
        for (Map.Entry<String, String> entry : dataMap.entrySet()) {

            extras.putString(entry.getKey(), entry.getValue());
        }
    }

    private void SendNotification(int notifyId, String title, String body, String picUrl, Map<String, String> dataMap) {
        Bundle extras = new Bundle();
        MappingToBundle(dataMap, extras);
        Intent intent = new Intent(this, UnityPlayerActivity.class);
        intent.putExtras(extras);
        // With request code 0 and FLAG_UPDATE_CURRENT, all of these notifications share one
        // PendingIntent. Each new message replaces its extras, so tapping any of them delivers the
        // latest data map.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The same channel id resource is used below when the channel is created on API 26 and
        // above.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.notification_channel_id));
        builder.setContentTitle(title);
        builder.setContentText(body);
        builder.setAutoCancel(true);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        builder.setContentIntent(contentIntent);
        Bitmap icon = getBitmap(this);
        if (icon != null) {
            builder.setLargeIcon(icon);
        }

        builder.setColor(ContextCompat.getColor(this, R.color.colorAccent));

        // The LED is set to red, 1000 ms on and 300 ms off. On API 26 and above, the channel's
        // light, sound and vibration settings take precedence over these builder values.
        builder.setLights(Color.RED, 1000, 300);

        builder.setDefaults(Notification.DEFAULT_VIBRATE);
        // icon from resources
        builder.setSmallIcon(R.drawable.ic_notification);

        builder.setTicker(title);
        // An optional "ContentInfo" entry in the data map is shown as content info only when it is
        // present and non-empty.
        String contentInfo = dataMap.get("ContentInfo");
        if (contentInfo != null && !"".equals(contentInfo)) {
            builder.setContentInfo(contentInfo);
        }

        // The image is downloaded synchronously before the notification is posted. If the download
        // throws an IOException, it is printed and the notification still goes out, just without
        // the big-picture style.
        try {
            if (picUrl != null && !"".equals(picUrl)) {

                URL url = new URL(picUrl);
                URLConnection connection = url.openConnection();
                InputStream input = connection.getInputStream();
                Bitmap bmp = BitmapFactory.decodeStream(input);
                input.close();
                NotificationCompat.BigPictureStyle picStyle = new NotificationCompat.BigPictureStyle()
                        .bigPicture(bmp)
                        .setSummaryText(body);
                builder.setStyle(picStyle);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        NotificationManager notifier = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        //for api 26 above
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            String name = PhoneUtils.getAppName(this);
            // A null app name falls back to an empty string, which makes the channel description
            // just " Messaging".
            if(name == null)
                name = "";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(getString(R.string.notification_channel_id), name, importance);
            channel.setDescription(name + " Messaging");

            // Make sure this notifications channel can show badges
            channel.setShowBadge(true);
            channel.canShowBadge();
            // Turn on Notifications light Path from top of phone
            channel.enableLights(true);
            // Insert color onto light path from top of phone
            channel.setLightColor(Color.RED);

            channel.enableVibration(true);
            // The pattern alternates between off and on durations in milliseconds: wait 100,
            // vibrate 200, pause 300, vibrate 400, pause 500.
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});

            if(notifier != null){
                // Creating a channel with an existing id does not reset settings the user has
                // already changed, so running this on every message only registers the channel the
                // first time.
                notifier.createNotificationChannel(channel);
            }
        }

        if (notifier != null) {
            // A null NotificationManager skips posting silently, just as it skipped channel
            // creation above.
            notifier.notify(notifyId, builder.build());
        }

    }
}
