/*
 * Checks that the SDK's Crashlytics bridge passes the user ID, custom keys, logs and non-fatal
 * exceptions to Firebase Crashlytics only while both the collection flag and the network
 * reachability answer allow it. Each test gets a fresh FirebaseApp on its own context, so
 * Crashlytics writes its session files under app's files directory. written() polls those files,
 * read recursively by name prefix, until the expected text appears. Reachability is awaited from
 * an SDK log line; the tests set httpStatus to 200 to get the answer true and 503 to get false.
 * collecting() reads the flag Crashlytics persists in its own preferences.
 */
package com.lorvelia.sdk.system;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.provider.FirebaseInitProvider;
import com.lorvelia.sdk.Host;
import com.lorvelia.sdk.SdkInvoker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CrashlyticsSystemTest extends Host {
    /**
     * The JSON is escaped so it can sit inside another JSON string. It holds a size field and
     * entries "0" and "1", each being class, method, file and line joined by "&&".
     */
    private static final String STACK = "{\\\"size\\\":2,\\\"0\\\":\\\"a.B&&run&&B.java&&12\\\",\\\"1\\\":\\\"c.D&&go&&D.java&&34\\\"}";

    // A FirebaseApp on this test's context, so Crashlytics writes its session files under app's files dir.
    @Before
    public void freshFirebase() {
        // Instances are cleared first so that the content provider's initialization creates a new
        // default FirebaseApp on this test's context instead of reusing one from an earlier test.
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
    }

    private static void call(String name, String json) {
        SdkInvoker.InvokeObjectArgs(name, json);
    }

    /** What Crashlytics wrote to its session files whose names start with `prefix`, once it holds `text`. */
    private String written(String prefix, String text) throws Exception {
        // The loop polls up to 100 times with settle() in between. The files are read afresh on
        // each pass because Crashlytics writes them in the background.
        for (int i = 0; i < 100; i++) {
            String all = read(app.getFilesDir(), prefix);
            if (all.contains(text))
                return all;
            settle();
        }
        throw new AssertionError(text + " never reached Crashlytics' " + prefix);
    }

    private static String read(File dir, String prefix) throws Exception {
        StringBuilder b = new StringBuilder();
        File[] files = dir.listFiles();
        // listFiles returns null for a missing or unreadable directory, and the empty array then
        // makes the read contribute nothing.
        for (File f : files == null ? new File[0] : files) {
            if (f.isDirectory())
                b.append(read(f, prefix));
            else if (f.getName().startsWith(prefix))
                try {
                    // ISO-8859-1 maps each byte to exactly one char, so any file content becomes a
                    // string without decoding errors, and ASCII text stays searchable.
                    b.append(new String(Files.readAllBytes(f.toPath()), "ISO-8859-1"));
                } catch (IOException e) {
                    // replaced while read; the next poll reads it again
                }
        }
        return b.toString();
    }

    private boolean collecting() {
        // Crashlytics persists its collection switch in this preferences file; an absent value
        // counts as off here.
        return app.getSharedPreferences("com.google.firebase.crashlytics", 0)
                .getBoolean("firebase_crashlytics_collection_enabled", false);
    }

    private void awaitReachability(boolean answer) {
        // The SDK logs its reachability answer under the tag lorvelia.sdk. The loop waits for a
        // message ending in "isNetWorkAvailable true" or "isNetWorkAvailable false".
        String line = "isNetWorkAvailable " + answer;
        for (int i = 0; i < 100; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("lorvelia.sdk"))
                if (item.msg.endsWith(line))
                    return;
            settle();
        }
        throw new AssertionError("no reachability answer");
    }

    @Test
    public void reportsReachCrashlyticsWhileTheFlagAndTheNetworkAllow() throws Exception {
        httpStatus = 200;
        start();
        awaitReachability(true);
        // With status 200 the answer is true, and start() alone has turned collection on.
        assertTrue(collecting());

        call("setUserIdentifier", "{\"user_id\":\"u-42\"}");
        call("setString", "{\"key\":\"s\",\"value\":\"v\"}");
        call("setBool", "{\"key\":\"b\",\"value\":true}");
        call("setDouble", "{\"key\":\"d\",\"value\":2.5}");
        call("setFloat", "{\"key\":\"f\",\"value\":1.5}");
        call("setInt", "{\"key\":\"i\",\"value\":7}");
        call("setLong", "{\"key\":\"l\",\"value\":9000000000}");
        call("Log", "{\"priority\":3,\"tag\":\"t\",\"msg\":\"hello log\"}");
        written("userlog", "hello log");
        call("LogException", "{\"msg\":\"boom\",\"stack\":\"" + STACK + "\"}");

        written("user-data", "\"u-42\"");
        // Every value is stored as text, so the long 9000000000 appears as "9000000000". The check
        // waits for l, the last key set, before looking for the others.
        String keys = written("keys", "\"l\":\"9000000000\"");
        for (String kv : new String[]{"\"s\":\"v\"", "\"b\":\"true\"", "\"d\":\"2.5\"", "\"f\":\"1.5\"", "\"i\":\"7\""})
            assertTrue(keys, keys.contains(kv));
        String event = written("event", "\"boom\"");
        // Each "class&&method&&file&&line" entry must appear as a frame whose symbol joins class
        // and method with a dot and whose offset is the line. For example, "a.B&&run&&B.java&&12"
        // becomes symbol a.B.run, file B.java, offset 12.
        assertTrue(event, event.contains("{\"pc\":0,\"symbol\":\"a.B.run\",\"file\":\"B.java\",\"offset\":12,")
                && event.contains("{\"pc\":0,\"symbol\":\"c.D.go\",\"file\":\"D.java\",\"offset\":34,"));

        call("setCrashlyticsEnable", "{\"enable\":false}");
        // Turning the flag off shows up in the persisted preference immediately.
        assertFalse(collecting());
        call("setString", "{\"key\":\"s\",\"value\":\"off\"}");
        call("setUserIdentifier", "{\"user_id\":\"u-off\"}");
        call("setCrashlyticsEnable", "{\"enable\":true}");
        assertTrue(collecting());
        call("setInt", "{\"key\":\"on\",\"value\":1}");
        // The key s=off and the user u-off were sent while the flag was off. Once the keys file
        // holds "on", set after re-enabling, s must still read v and user-data must never hold
        // u-off.
        assertTrue(written("keys", "\"on\":\"1\"").contains("\"s\":\"v\""));
        assertFalse(read(app.getFilesDir(), "user-data").contains("u-off"));
    }

    @Test
    public void reportsAreDroppedWhenTheFlagOrTheNetworkIsOff() throws Exception {
        // Setting the flag to false in the metadata before start makes collection begin off even
        // though the network is up.
        meta().putBoolean("firebase_crashlytics_collection_enabled", false);
        httpStatus = 200;
        start();
        awaitReachability(true);
        assertFalse(collecting());
        call("setInt", "{\"key\":\"flagOff\",\"value\":1}");
        call("Log", "{\"msg\":\"log flagOff\"}");
        call("LogException", "{\"msg\":\"boom flagOff\",\"stack\":\"" + STACK + "\"}");
        call("setCrashlyticsEnable", "{\"enable\":true}");
        call("setInt", "{\"key\":\"flagOn\",\"value\":1}");
        call("Log", "{\"msg\":\"log flagOn\"}");
        // Keys and logs sent while the flag was off never reach the files, while those sent after
        // setCrashlyticsEnable true do.
        assertFalse(written("keys", "flagOn").contains("flagOff"));
        assertFalse(written("userlog", "log flagOn").contains("flagOff"));
        finish();

        meta().putBoolean("firebase_crashlytics_collection_enabled", true);
        // A 503 makes the reachability answer false, and in that case even setCrashlyticsEnable
        // true leaves collection off.
        httpStatus = 503;
        start();
        awaitReachability(false);
        call("setCrashlyticsEnable", "{\"enable\":true}");
        assertFalse(collecting());
        call("setInt", "{\"key\":\"netOff\",\"value\":1}");
        call("Log", "{\"msg\":\"log netOff\"}");
        // The probes go straight to FirebaseCrashlytics to give written() something to wait for.
        // Once a probe is in the files, the absence of the netOff entries shows the SDK did not
        // pass them on.
        FirebaseCrashlytics.getInstance().setCustomKey("probe", 1);
        FirebaseCrashlytics.getInstance().log("probe log");
        assertFalse(written("keys", "probe").contains("netOff"));
        assertFalse(written("userlog", "probe log").contains("netOff"));
        // Neither run may have written an event for "boom flagOff", the exception sent while the
        // flag was off.
        assertFalse(read(app.getFilesDir(), "event").contains("boom"));
    }

    @Test
    public void malformedStackEntriesBecomeEmptyElements() {
        CrashlyticsSystem crash = new CrashlyticsSystem();
        StackTraceElement empty = new StackTraceElement("", "", "", 0);
        for (String bad : new String[]{null, "", "a&&b&&c", "a&&b&&c&&4&&e", "a&&b&&c&&four"})
            assertEquals(bad, empty, crash.StringToStackTraceElement(bad));
        // The four parts map in order to class, method, file and line.
        assertEquals(new StackTraceElement("a.B", "m", "B.java", 4), crash.StringToStackTraceElement("a.B&&m&&B.java&&4"));
    }
}
