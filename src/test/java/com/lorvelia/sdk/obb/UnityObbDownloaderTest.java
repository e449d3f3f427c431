/*
 * Drives the expansion-file download screen through the activity lifecycle and by calling the
 * downloader's callbacks directly. The settings from meta() turn the check on and give version 22
 * and size 1024. Without a file of that size, the activity shows a progress dialog instead of
 * creating the player. Tests read the dialog's title, buttons and progress views and reach the
 * player and the static downloader by reflection. They also swap registered SdkInvoker methods to
 * record which ones completion calls. The service's refusal, state 15, shows as Download failed
 * once the looper runs.
 */
package com.lorvelia.sdk.obb;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.lorvelia.sdk.Host;
import com.lorvelia.sdk.R;
import com.lorvelia.sdk.SdkInvoker;
import com.lorvelia.sdk.UnityPlayerActivity;
import com.lorvelia.sdk.core.ArgsList;
import com.lorvelia.sdk.core.ArgsRunable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnityObbDownloaderTest extends Host {
    /**
     * Opens a declared field for reflection, private ones included.
     */
    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private Object player() throws Exception {
        return field(UnityPlayerActivity.class, "mUnityPlayer").get(activity);
    }

    private static UnityObbDownloader downloader() throws Exception {
        // The downloader sits in a static field of SdkInvoker, so null there means no download was
        // started.
        return (UnityObbDownloader) field(SdkInvoker.class, "unityObbDownloader").get(null);
    }

    private File obb() {
        return new File(app.getObbDir(), "main.22." + app.getPackageName() + ".obb");
    }

    // the downloader and the external storage outlive a test
    @After
    @Override
    public void finish() {
        super.finish();
        obb().delete();
        try {
            // Clearing the static field keeps one test's downloader from being seen by the next.
            field(SdkInvoker.class, "unityObbDownloader").set(null, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A file of exactly MainObbSize bytes at obb() counts as present, as the second test shows.
     */
    private void obbSettings() throws Exception {
        Bundle m = meta();
        m.putInt("CheckObb", 1);
        m.putInt("MainObbVersion", 22);
        m.putInt("MainObbSize", 1024);
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static void shows(Dialog d, String title, String confirm) {
        assertEquals(title, text(d, R.id.progress_title));
        assertEquals(confirm, text(d, R.id.btn_confirm));
    }

    private static final String FAILED = "Download failed", PAUSED = "Download paused",
            DOWNLOADING = "Downloading resources";

    @Test
    public void missingObbShowsTheDialogTheLicenceRefusalFailsItAndCancelQuits() throws Exception {
        obbSettings();
        // Only create() runs here, so the dialog can be checked before start and resume.
        controller = Robolectric.buildActivity(UnityPlayerActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).create();
        activity = controller.get();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertNull(player());
        shows(d, DOWNLOADING, "Pause");
        assertEquals("Cancel", text(d, R.id.btn_cancel));

        // Start and resume let the service answer; its refusal turns the dialog to Failed with
        // Retry.
        controller.start().resume();
        settle();
        shows(d, FAILED, "Retry");
        // Cancel closes the dialog, shows a toast and starts the activity again with
        // ExitApplication set.
        d.findViewById(R.id.btn_cancel).performClick();
        settle();
        assertFalse(d.isShowing());
        assertEquals("download main obb file failed.", ShadowToast.getTextOfLatestToast());
        Intent quit = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), quit.getComponent().getClassName());
        assertTrue(quit.getBooleanExtra("ExitApplication", false));
    }

    @Test
    public void obbPresentAtTheRightSizeStartsNoDownloadAndCreatesThePlayer() throws Exception {
        obbSettings();
        obb().getParentFile().mkdirs();
        // A zero-filled 1024-byte file matches MainObbSize, so no dialog or downloader appears.
        Files.write(obb().toPath(), new byte[1024]);
        start();
        assertNotNull(player());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(downloader());
    }

    @Test
    public void statesGroupIntoPausedAndFailedAndProgressShowsPercent() throws Exception {
        obbSettings();
        start();
        UnityObbDownloader dl = downloader();
        Dialog d = ShadowDialog.getLatestDialog();
        // Each state follows a failed state, 15, so every code from 6 to 14 on its own switches
        // the dialog to Paused with Resume.
        for (int s : new int[]{6, 7, 8, 9, 10, 11, 12, 13, 14}) {
            dl.onDownloadStateChanged(15);
            dl.onDownloadStateChanged(s);
            shows(d, PAUSED, "Resume");
        }
        // Likewise, each code from 15 to 19 switches the dialog to Failed after paused state 7.
        for (int s : new int[]{15, 16, 17, 18, 19}) {
            dl.onDownloadStateChanged(7);
            dl.onDownloadStateChanged(s);
            shows(d, FAILED, "Retry");
        }
        // States 0 to 4 leave the title and confirm text as they were.
        for (int s : new int[]{0, 1, 2, 3, 4})
            dl.onDownloadStateChanged(s);
        shows(d, FAILED, "Retry");

        // 1000000000 of 4000000000 bytes is 25%, shown as bar value 25, as 25% and as 25/100; both
        // totals exceed int range.
        dl.onDownloadProgress(new DownloadProgressInfo(4000000000L, 1000000000L));
        settle();
        assertEquals(25, ((ProgressBar) d.findViewById(R.id.progress_bar)).getProgress());
        assertEquals("25%", text(d, R.id.progress_percent));
        assertEquals("25/100", text(d, R.id.progress_number));
    }

    @Test
    public void confirmTogglesPauseAndResumeAndStopResumeReconnects() throws Exception {
        obbSettings();
        start();
        UnityObbDownloader dl = downloader();
        Dialog d = ShadowDialog.getLatestDialog();
        shows(d, FAILED, "Retry");
        // Retry switches straight to Downloading with Pause, and a second press to Paused with
        // Resume, without waiting for the service.
        d.findViewById(R.id.btn_confirm).performClick();
        shows(d, DOWNLOADING, "Pause");
        d.findViewById(R.id.btn_confirm).performClick();
        shows(d, PAUSED, "Resume");
        // the service hears continue (refused again: 15) then pause (7)
        settle();
        shows(d, PAUSED, "Resume");
        // Resume shows Downloading until the service's refusal arrives and turns it back to
        // Failed.
        d.findViewById(R.id.btn_confirm).performClick();
        shows(d, DOWNLOADING, "Pause");
        settle();
        shows(d, FAILED, "Retry");

        // Setting state 7 first makes the answer after reconnecting show as a change back to
        // Failed.
        dl.onDownloadStateChanged(7);
        // Stopping the activity disconnects the downloader.
        controller.pause().stop();
        settle();
        assertFalse(field(UnityObbDownloader.class, "mIsConnected").getBoolean(dl));
        controller.restart().resume();
        settle();
        // connected again, the service sends its state
        shows(d, FAILED, "Retry");
    }

    @Test
    public void completeClosesTheDialogAndCallsTheListenerOnceTwoSecondsLater() throws Exception {
        obbSettings();
        start();
        UnityObbDownloader dl = downloader();
        Dialog d = ShadowDialog.getLatestDialog();
        final List<String> calls = new ArrayList<String>();
        for (final String name : new String[]{"AppDownloadExtra", "RestartApplication"}) {
            SdkInvoker.UnregisterMethod(name);
            SdkInvoker.RegisterMethod(name, new ArgsRunable() {
                public void run(ArgsList args) {
                    calls.add(name);
                }
            });
        }
        // State 5 shows Download complete with the bar at 100, and the close follows 2000 ms
        // later.
        dl.onDownloadStateChanged(5);
        shows(d, "Download complete", "Retry");
        assertEquals(100, ((ProgressBar) d.findViewById(R.id.progress_bar)).getProgress());
        // At 1999 ms the close has not run and nothing has been called.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertTrue(d.isShowing());
        assertTrue(calls.isEmpty());
        // A repeated 5 and clicks on both buttons during the wait add no second close or extra
        // calls, and the dialog stays open.
        dl.onDownloadStateChanged(5);
        d.findViewById(R.id.btn_cancel).performClick();
        d.findViewById(R.id.btn_confirm).performClick();
        assertTrue(d.isShowing());

        // The last millisecond closes the dialog and calls AppDownloadExtra then
        // RestartApplication once each, with a success toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(d.isShowing());
        assertEquals(Arrays.asList("AppDownloadExtra", "RestartApplication"), calls);
        assertEquals("download main obb file success. restart now", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // A full stop and restart after completion leads to no more calls.
        controller.pause().stop().start().resume();
        settle();
        assertEquals(2, calls.size());
        // finished: no reconnect, so the service's refusal does not come back
        shows(d, "Download complete", "Retry");
    }
}
