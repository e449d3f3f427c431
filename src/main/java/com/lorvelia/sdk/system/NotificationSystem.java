/*
 * Posts local notifications requested from the Unity side and holds the Firebase messaging token.
 * The token sits in a static field shared by all instances: SetMessagingToken stores it and sends
 * it to Unity as "onUpdateToken", and OnEntry queries Firebase only while it is empty.
 * FetchMessagingToken returns whatever is cached, which can still be the empty string before the
 * asynchronous query completes. PushNotification splits the title, content and image URL off its
 * arguments and passes the rest to SendNotification, which puts them as string extras on the tap
 * intent for UnityPlayerActivity.
 */
package com.lorvelia.sdk.system;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.lorvelia.sdk.R;
import com.lorvelia.sdk.SdkInvoker;
import com.lorvelia.sdk.UnityPlayerActivity;
import com.lorvelia.sdk.core.ArgsList;
import com.lorvelia.sdk.core.ArgsRunable;
import com.lorvelia.sdk.core.GameConfig;
import com.lorvelia.sdk.core.PhoneUtils;
import com.lorvelia.sdk.core.UnityNotifier;
import com.lorvelia.sdk.system.push.NotifyMessageingService;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

public class NotificationSystem implements ISystem {
    /**
     * Added to the caller's id when posting, so posted ids are offset by 1001; an id of 5, for
     * example, is posted as 1006.
     */
    public static final int NOTIFICATION_LOCAL          = 1001;
    /**
     * Appended to the app name to form the channel description, e.g. an app named "Demo" gives
     * "Demo Messaging".
     */
    private static final String CHANNEL_DESC = " Messaging";
    private static String strMessagingToken = "";

    /**
     * Public and static so the token can be set without an instance; each call notifies Unity,
     * even when the token is unchanged.
     */
    public static void SetMessagingToken(String token)
    {
        NotificationSystem.strMessagingToken = token;
        SdkInvoker.LogDebug("[FCM Token]\t" + NotificationSystem.strMessagingToken);

        ArgsList args = new ArgsList();
        args.put("token", token);
        UnityNotifier.SendMessage("onUpdateToken", args);
    }

    private Activity unityActivity = null;

    @Override
    public void OnEntry(Activity unityActivity) {
        this.unityActivity = unityActivity;

        SdkInvoker.RegisterMethod("FetchMessagingToken", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                SetReturn(strMessagingToken);
            }
        });

        SdkInvoker.RegisterMethod("PushNotification", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                String title = args.getString("title");
                String content = args.getString("content");
                String imageUrl = args.getString("image_url");

                // Removed so these three keys do not reach the intent extras; every other
                // argument, including ContentInfo, is passed on as data.
                args.remove("title");
                args.remove("content");
                args.remove("image_url");

                SendNotification(GameConfig.NOTIFICATION_LOCAL, title, content, imageUrl, args.toMap());
            }
        });

        // Skips the query when a token is already cached, for example from an earlier OnEntry.
        String token = NotificationSystem.strMessagingToken;
        if( token == null || token.length() == 0)
        {
            QueryMessagingToken();
        }
    }
    private void QueryMessagingToken(){
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        // A failed task, a null result or an empty token is dropped silently, and
                        // the cached token stays as it was.
                        if (!task.isSuccessful()) {
                            return;
                        }

                        // Get new Instance ID token
                        InstanceIdResult result = task.getResult();
                        if (result == null) {
                            return;
                        }

                        final String token = result.getToken();
                        if (token == null || "".equals(token)) {
                            return;
                        }

                        SetMessagingToken(token);
                    }
                });
    }

    @Override
    public void OnLeave() {
        SdkInvoker.UnregisterMethod("FetchMessagingToken");
        SdkInvoker.UnregisterMethod("PushNotification");
    }

    /**
     * Copies each entry as a string: null becomes "" and other values use toString, so Integer 3
     * becomes "3".
     */
    public static void MappingToBundle(Map<String, Object> dataMap, Bundle out) {
        for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value == null) {
                out.putString(key, "");
                continue;
            }

            out.putString(key, value.toString());
        }
    }

    private void SendNotification(int id, String szTitle, String szContent, String strImageURL, Map<String, Object> data) {

        // Without an activity there is no context to build or post the notification, so the
        // request is dropped.
        if(unityActivity == null) {
            return;
        }

        final Bundle bundle = new Bundle();
        MappingToBundle(data, bundle);

        final Intent intent = new Intent(unityActivity, UnityPlayerActivity.class);
        intent.putExtras(bundle);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification from here shares one
        // PendingIntent, and its extras are replaced by the newest data.
        PendingIntent pendingIntent = PendingIntent.getActivity(unityActivity, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(unityActivity, unityActivity.getString(R.string.notification_channel_id));
        notificationBuilder.setContentTitle(szTitle);
        notificationBuilder.setContentText(szContent);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        notificationBuilder.setContentIntent(pendingIntent);

        // The large icon is optional; a null bitmap leaves it unset.
        final Bitmap bitmap = NotifyMessageingService.getBitmap(unityActivity);
        if( bitmap != null ) {
            notificationBuilder.setLargeIcon(bitmap);
        }

        notificationBuilder.setColor(ContextCompat.getColor(unityActivity, R.color.colorAccent));
        notificationBuilder.setLights(Color.RED, 1000, 300);
        notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setTicker(szTitle);

        // 顯示數字
        Object numObj = data.get("ContentInfo");
        // ContentInfo is read from the remaining data map and shown only when its text is not
        // empty.
        if( numObj != null) {
            final String szNum = numObj.toString();
            if (szNum != null && "".equals(szNum) == false) {
                notificationBuilder.setContentInfo(szNum);
            }
        }

        // 產生大圖片
        try {
            // The image is downloaded synchronously on the calling thread; any IOException, a
            // malformed URL included, skips the big-picture style, and the notification is still
            // posted without it.
            if(strImageURL != null && "".equals(strImageURL) == false) {
                final URL url = new URL(strImageURL);
                InputStream in = url.openConnection().getInputStream();
                Bitmap bmp = BitmapFactory.decodeStream(in);
                in.close();

                NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
                style.bigPicture(bmp).setSummaryText(szContent);
                notificationBuilder.setStyle(style);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        //指派顯示器
        NotificationManager notificationManager =
                (NotificationManager) unityActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8.0 (API 26); the channel id must match the one given
        // to the builder above, and both are read from the same string resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = PhoneUtils.getAppName(unityActivity);
            if(name == null) {
                name = "";
            }

            NotificationChannel channel = new NotificationChannel(
                    unityActivity.getString(R.string.notification_channel_id),
                    name,
                    NotificationManager.IMPORTANCE_DEFAULT);

            channel.setDescription(name + CHANNEL_DESC);
            channel.setShowBadge(true);
            channel.canShowBadge();
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        if( notificationManager != null) {
            // Posting again with the same id replaces the earlier notification, so
            // PushNotification calls, which all pass one constant id, replace each other.
            notificationManager.notify(id + NOTIFICATION_LOCAL /* ID of notification */, notificationBuilder.build());
        }
    }

    /**
     * Nothing in this class requests permissions, so results are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }
}
