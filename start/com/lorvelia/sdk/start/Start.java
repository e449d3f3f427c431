package com.lorvelia.sdk.start;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;
import com.lorvelia.sdk.Activity.FriendListActivity;
import com.lorvelia.sdk.SdkInvoker;
import com.lorvelia.sdk.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.HashSet;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (not a test): launches UnityPlayerActivity under Robolectric as Android would, then
 * plays the game scripts' part. Each line of the file named by -Dstart.file is `Name` or
 * `Name {json}`; it is handed to SdkInvoker.InvokeObjectArgs and printed as `Name -> answer`.
 * The Unity stand-in prints every message sent to Unity as it arrives; what a call shows a player
 * (started activities, notifications, toasts, dialogs) is printed after it. Run it with ./start.sh.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private String dialogShown = "";
    private final Set<Notification> notificationsShown = new HashSet<>();
    private int toastsShown = 0;

    @Test
    public void run() throws Exception {
        // This machine reaches no outside host: web requests fail here at once, as offline.
        URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
            public URLStreamHandler createURLStreamHandler(String protocol) {
                if (!protocol.startsWith("http"))
                    return null;
                return new URLStreamHandler() {
                    protected URLConnection openConnection(URL url) throws IOException {
                        throw new IOException("offline: " + url.getHost());
                    }
                };
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        // What Android does before the launcher activity: the manifest's Firebase provider and
        // icon, mounted external storage, and what a user would grant.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        ShadowEnvironment.addExternalDir("external");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(),
                app.getDrawable(app.getApplicationInfo().icon));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<UnityPlayerActivity> controller =
                Robolectric.buildActivity(UnityPlayerActivity.class, launch).setup();
        settle();
        printShown(controller);

        BufferedReader reader = new BufferedReader(new FileReader(System.getProperty("start.file")));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            int space = line.indexOf(' ');
            String name = space < 0 ? line : line.substring(0, space);
            String json = space < 0 ? "{}" : line.substring(space + 1).trim();
            String answer = SdkInvoker.InvokeObjectArgs(name, json);
            settle();
            System.out.println(name + " -> " + answer);
            printShown(controller);
        }
        reader.close();

        controller.pause().stop().destroy();
        settle();
    }

    /**
     * Prints what the work of a call shows a player: each activity started (this app's own are
     * handled as Android would: FriendListActivity is launched and its screen printed, the
     * singleTask UnityPlayerActivity gets the intent through onNewIntent), each notification
     * posted or replaced, a new toast and a dialog on screen.
     */
    private void printShown(ActivityController<UnityPlayerActivity> controller) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null;
                intent = shadowOf(app).getNextStartedActivity()) {
            String started = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            System.out.println("Activity: " + (intent.getAction() == null ? started : intent.getAction())
                    + (intent.getData() == null ? "" : " " + intent.getDataString())
                    + (intent.getExtras() == null ? "" : " " + intent.getExtras()));
            if (started.equals(FriendListActivity.class.getName())) {
                FriendListActivity screen = Robolectric.buildActivity(FriendListActivity.class, intent).setup().get();
                settle();
                System.out.println("Screen:" + texts(screen.getWindow().getDecorView()));
            } else if (started.equals(UnityPlayerActivity.class.getName())) {
                controller.newIntent(intent);
                if (controller.get().isFinishing())
                    System.out.println("UnityPlayerActivity finished");
            }
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(notifications).getAllNotifications())
            if (notificationsShown.add(n))
                System.out.println("Notification: [" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + "] [" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "]");
        if (ShadowToast.shownToastCount() > toastsShown)
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        toastsShown = ShadowToast.shownToastCount();
        printDialog();
    }

    /** Prints the texts of a dialog on screen (the OBB download dialog) whenever they change. */
    private void printDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        String shown = dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
        if (!shown.isEmpty() && !shown.equals(dialogShown))
            System.out.println("Dialog:" + shown);
        dialogShown = shown;
    }

    private static String texts(View view) {
        if (view instanceof TextView)
            return view.getVisibility() == View.VISIBLE ? " [" + ((TextView) view).getText() + "]" : "";
        String all = "";
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                all += texts(((ViewGroup) view).getChildAt(i));
        return all;
    }

    /** Runs the main looper until the work that a call started, here and on other threads, is done. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }
}
