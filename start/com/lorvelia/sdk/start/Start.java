package com.lorvelia.sdk.start;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;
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

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (not a test): launches UnityPlayerActivity under Robolectric as Android would, then
 * plays the game scripts' part. Each line of the file named by -Dstart.file is `Name` or
 * `Name {json}`; it is handed to SdkInvoker.InvokeObjectArgs and printed as `Name -> answer`.
 * The Unity stand-in prints every message sent to Unity as it arrives. Run it with ./start.sh.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private String dialogShown = "";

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
        printDialog();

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
            printDialog();
        }
        reader.close();

        controller.pause().stop().destroy();
        settle();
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
