/*
 * Tests the messaging bridge. A token from NotifyMessageingService reaches Unity as
 * "onUpdateToken" and becomes what FetchMessagingToken returns. Local PushNotification calls and
 * FCM messages both post notifications on the SDK's channel, and tapping one opens
 * UnityPlayerActivity with the payload's extra fields. posted() checks a notification by ID,
 * channel, title and text, and tap() returns the intent saved in its PendingIntent. The second
 * test checks that MappingToBundle stores every map value as a string.
 */
package com.lorvelia.sdk.system;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.lorvelia.sdk.Host;
import com.lorvelia.sdk.R;
import com.lorvelia.sdk.SdkInvoker;
import com.lorvelia.sdk.UnityPlayerActivity;
import com.lorvelia.sdk.system.push.NotifyMessageingService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationSystemTest extends Host {
    private Notification posted(int id, String title, String text) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(id);
        assertNotNull("no notification " + id, n);
        String channel = app.getString(R.string.notification_channel_id);
        assertEquals(channel, n.getChannelId());
        // The channel must also exist on the manager, not only be named on the notification.
        assertNotNull(nm.getNotificationChannel(channel));
        assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        return n;
    }

    private static Intent tap(Notification n) {
        // The shadow gives back the intent the PendingIntent was created with.
        Intent i = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void tokenPushAndFcmMessagesReachUnityAndTheNotificationShade() throws Exception {
        // Robolectric gives an adaptive default icon unless told; the game ships a PNG launcher icon.
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getDrawable(R.drawable.sample_icon));
        start();
        // Before any token arrives, the fetch returns the empty string.
        assertEquals("", SdkInvoker.InvokeObject("FetchMessagingToken"));
        NotifyMessageingService service = Robolectric.setupService(NotifyMessageingService.class);
        service.onNewToken("");
        // An empty token is not forwarded to Unity.
        assertEquals(0, sent("onUpdateToken").size());
        service.onNewToken("tok-1");
        assertEquals("tok-1", last("onUpdateToken").getString("token"));
        assertEquals("tok-1", SdkInvoker.InvokeObject("FetchMessagingToken"));

        // The picture fetch fails in-process; the notification is still posted.
        SdkInvoker.InvokeObjectArgs("PushNotification", "{\"title\":\"Hi\",\"content\":\"Gift ready\","
                + "\"image_url\":\"https://img.example/a.png\",\"gift\":7,\"ContentInfo\":\"3\"}");
        Notification local = posted(11281 + 1001, "Hi", "Gift ready");
        Bundle extras = tap(local).getExtras();
        assertEquals("7", extras.getString("gift"));
        assertEquals("3", extras.getString("ContentInfo"));
        // title, content and image_url fill the notification itself and are left out of the tap
        // intent. The remaining fields arrive as strings, so the number 7 becomes "7".
        assertFalse(extras.containsKey("title") || extras.containsKey("image_url"));

        Bundle fcm = new Bundle();
        // RemoteMessage reads a notification's title and body from the gcm.n. keys, while "event"
        // stays a plain data entry that must reach the tap intent.
        fcm.putString("gcm.n.e", "1");
        fcm.putString("gcm.n.title", "News");
        fcm.putString("gcm.n.body", "Event starts");
        fcm.putString("event", "e42");
        // an adaptive launcher icon still gives the large icon
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(),
                app.getPackageManager().getDefaultActivityIcon());
        service.onMessageReceived(new RemoteMessage(fcm));
        // The FCM notification is posted under its own ID, apart from the local one.
        Notification remote = posted(11280, "News", "Event starts");
        assertEquals("e42", tap(remote).getStringExtra("event"));
        assertNotNull(remote.getLargeIcon());

        finish();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing the shade first means the size check below counts only what a PushNotification
        // sent after finish() posts, which must be nothing.
        nm.cancelAll();
        SdkInvoker.InvokeObjectArgs("PushNotification", "{\"title\":\"Late\",\"content\":\"x\"}");
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void mappingToBundleStoresEveryValueAsText() throws Exception {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("n", 3);
        data.put("b", true);
        data.put("gone", null);
        data.put("o", new JSONObject("{\"k\":1}"));
        Bundle out = new Bundle();
        NotificationSystem.MappingToBundle(data, out);
        assertEquals("3", out.getString("n"));
        assertEquals("true", out.getString("b"));
        // A null value becomes the empty string instead of being left out.
        assertEquals("", out.getString("gone"));
        // A JSONObject is stored as its JSON text.
        assertEquals("{\"k\":1}", out.getString("o"));
        // Keys that are not in the map stay absent.
        assertNull(out.get("missing"));
    }
}
