/*
 * Drives the splash screen and the expansion-file asset calls through SdkInvoker string calls,
 * then checks the results on the activity's content view and on disk. The splash tests find the
 * splash as an ImageView child of the content view and move the main looper's clock forward. They
 * then check which drawable the splash shows and when it leaves. The asset tests pack a version
 * table and a proto file into a zip at the expansion-file path, then call UnzipVersionFile and
 * UnzipProtoFile with JSON arguments built by unzip(). Tables are written and read through
 * VersionTable's own stream methods, so the compared bytes are in its format.
 */
package com.lorvelia.sdk;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorvelia.sdk.core.VersionInfo;
import com.lorvelia.sdk.core.VersionTable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashAndVersionTest extends Host {
    /**
     * Path of the main expansion file for version 22 in the app's obb directory, matching the
     * MainObbVersion value the asset test sets.
     */
    private File obb() {
        return new File(app.getObbDir(), "main.22." + app.getPackageName() + ".obb");
    }

    // external storage outlives a test
    @After
    public void dropObb() {
        obb().delete();
    }

    /**
     * Returns the first ImageView among the direct children of android.R.id.content, or null when
     * none is attached, so tests can tell whether the splash is still on screen.
     */
    private ImageView splash() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof ImageView)
                return (ImageView) content.getChildAt(i);
        return null;
    }

    /**
     * Moves the main looper's clock forward by ms and runs any posts that fall due, so timed
     * splash steps are reached without real waiting.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void splashShowsAtStartHidesLogoThenCoverAndResetLetsGo() throws Exception {
        start();
        ImageView splash = splash();
        assertEquals(R.drawable.splash_en, shadowOf(splash.getDrawable()).getCreatedFromResId());
        idleFor(1500);
        // HideSplashLogo answers with how long the splash has been shown, in ms, as a string;
        // after idling 1500 ms the value must lie in 1500 to 1999.
        long shown = Long.parseLong(SdkInvoker.InvokeObject("HideSplashLogo"));
        assertTrue(shown >= 1500 && shown < 2000);
        settle();
        // Hiding the logo sets the static HideSplash flag and clears the drawable, but the same
        // view stays attached as a cover until the HideSplash call removes it.
        assertTrue(SdkInvoker.HideSplash);
        assertNull(splash.getDrawable());
        assertSame(splash, splash());
        SdkInvoker.InvokeObject("HideSplash");
        settle();
        assertNull(splash());

        // A new SplashScreen call shows the splash again and clears the flag.
        SdkInvoker.InvokeObject("SplashScreen");
        settle();
        assertFalse(SdkInvoker.HideSplash);
        splash = splash();
        // After ResetSplashScreen, HideSplashLogo reports 0, and HideSplash neither clears nor
        // removes the view shown before the reset.
        SdkInvoker.InvokeObject("ResetSplashScreen");
        assertEquals("0", SdkInvoker.InvokeObject("HideSplashLogo"));
        SdkInvoker.InvokeObject("HideSplash");
        settle();
        assertNotNull(splash.getDrawable());
        assertSame(splash, splash());
        // the splash no longer reachable still goes after its 30 s
        idleFor(30000);
        assertNull(splash());
    }

    @Test
    @Config(qualifiers = "ar")
    public void arabicLocaleShowsTheArabicSplash() throws Exception {
        start();
        // With the ar qualifier the drawable comes from splash_ar instead of splash_en.
        assertEquals(R.drawable.splash_ar, shadowOf(splash().getDrawable()).getCreatedFromResId());
    }

    /**
     * Builds an entry with only a file name and a source byte; in these tests source 1 marks
     * entries from the bundle and 0 the rest.
     */
    static VersionInfo info(String file, int source) {
        VersionInfo i = new VersionInfo();
        i.strFile = file;
        i.source = (byte) source;
        return i;
    }

    /**
     * Serialises a table in which the bundle version also serves as Version and, prefixed with
     * guid-, as BundleGuid, so equal arguments give equal bytes.
     */
    static byte[] table(String app, String bundle, VersionInfo... infos) {
        VersionTable t = new VersionTable();
        t.AppVersion = app;
        t.BundleVersion = bundle;
        t.BundleGuid = "guid-" + bundle;
        t.Version = bundle;
        t.GetVersions().addAll(Arrays.asList(infos));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        t.WriteToStream(new DataOutputStream(b));
        return b.toByteArray();
    }

    /**
     * Reads a whole table from a file with ReadFromStream's check flag set to true.
     */
    static VersionTable read(File f) throws Exception {
        VersionTable t = new VersionTable();
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            t.ReadFromStream(in, true);
        }
        return t;
    }

    static List<String> files(VersionTable t) {
        List<String> names = new ArrayList<String>();
        for (VersionInfo i : t.GetVersions())
            names.add(i.strFile);
        return names;
    }

    static File write(File f, byte[] b) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), b);
        return f;
    }

    /**
     * Pairs kv as JSON key then value, e.g. ("key", "push_id") gives {"key":"push_id"}, and
     * returns the named SdkInvoker method's string answer.
     */
    static String unzip(String name, Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2)
            o.put((String) kv[i], kv[i + 1]);
        return SdkInvoker.InvokeObjectArgs(name, o.toString());
    }

    @Test
    public void obbAssetsExtractKeepAndMergeTheVersionTableCopyTheProtoAndLaunchExtrasAnswer() throws Exception {
        // MainObbVersion 22 matches the file name built by obb().
        meta().putInt("MainObbVersion", 22);
        meta().putInt("MainObbSize", 1);
        byte[] asset = table("22", "2.0", info("a.ab", 1));
        byte[] proto = {4, 3, 2, 1, 1, 0, 0, 0, 'p', 'b'};
        obb().getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb()))) {
            zip.putNextEntry(new ZipEntry("assets/version.dat"));
            zip.write(asset);
            zip.putNextEntry(new ZipEntry("assets/proto.bin"));
            zip.write(proto);
        }
        // The launch intent carries push_id, which QuertyNotificationEvent returns by key; an
        // absent key gives an empty string.
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtra("push_id", "77"));
        assertEquals("77", unzip("QuertyNotificationEvent", "key", "push_id"));
        assertEquals("", unzip("QuertyNotificationEvent", "key", "other"));

        File target = new File(app.getFilesDir(), "res/version.dat");
        Object[] args = {"file", "version.dat", "app_version", "22", "version_file", target.getPath()};
        // With no local table, the asset's table is copied byte for byte and its bundle version is
        // the answer.
        assertEquals("2.0", unzip("UnzipVersionFile", args));
        assertArrayEquals(asset, Files.readAllBytes(target.toPath()));
        // another bundle locally: the asset's table, plus the local entries not from a bundle
        write(target, table("22", "1.0", info("dl.ab", 0), info("old.ab", 1)));
        // The merged table has BundleVersion 2.0 and a.ab from the asset. It keeps dl.ab because
        // its source is 0 and drops old.ab because its source is 1.
        assertEquals("2.0", unzip("UnzipVersionFile", args));
        VersionTable t = read(target);
        assertEquals("2.0", t.BundleVersion);
        assertEquals(Arrays.asList("a.ab", "dl.ab"), files(t));
        // When the local bundle version already equals the asset's, the local file is left
        // untouched, its own entries included.
        byte[] same = table("22", "2.0", info("mine.ab", 0));
        write(target, same);
        assertEquals("2.0", unzip("UnzipVersionFile", args));
        assertArrayEquals(same, Files.readAllBytes(target.toPath()));

        // version code: 8 bytes little-endian, 04 03 02 01 01 = 0x101020304
        File out = new File(app.getFilesDir(), "proto.bin");
        // version_code 1 differs from the file's 0x101020304, so the asset is copied out.
        unzip("UnzipProtoFile", "file", "proto.bin", "version_code", 1, "proto_file", out.getPath());
        assertArrayEquals(proto, Files.readAllBytes(out.toPath()));
        write(out, new byte[]{9});
        // A matching version code leaves the existing output alone, so the single byte 9 survives.
        unzip("UnzipProtoFile", "file", "proto.bin", "version_code", 0x101020304L, "proto_file", out.getPath());
        assertArrayEquals(new byte[]{9}, Files.readAllBytes(out.toPath()));
        // Another mismatching code copies the asset over the 9 again.
        unzip("UnzipProtoFile", "file", "proto.bin", "version_code", 0x01020305, "proto_file", out.getPath());
        assertArrayEquals(proto, Files.readAllBytes(out.toPath()));
        // An asset absent from the expansion file deletes the output file.
        unzip("UnzipProtoFile", "file", "gone.bin", "version_code", 1, "proto_file", out.getPath());
        assertFalse(out.exists());
    }

    @Test
    public void missingAssetRevertsTheBundleEntriesAndANewAppVersionResetsTheTable() throws Exception {
        // Nothing is written at obb() in this test, so version.dat can't be found in an expansion
        // file.
        start();
        File dir = new File(app.getFilesDir(), "res");
        File bundled = write(new File(dir, "a.ab"), new byte[1]);
        File downloaded = write(new File(dir, "b.ab"), new byte[1]);
        File target = write(new File(dir, "version.dat"),
                table("22", "2.0", info(bundled.getPath(), 1), info(downloaded.getPath(), 0)));
        Object[] args = {"file", "version.dat", "app_version", "22", "version_file", target.getPath()};
        // A missing asset answers an empty string. It deletes the files of source-1 entries and
        // drops those entries, while keeping source-0 files, their entries and BundleVersion.
        assertEquals("", unzip("UnzipVersionFile", args));
        assertFalse(bundled.exists());
        assertTrue(downloaded.exists());
        VersionTable t = read(target);
        assertEquals(Arrays.asList(downloaded.getPath()), files(t));
        assertEquals("2.0", t.BundleVersion);

        // A different app_version resets the table to AppVersion 23, empty BundleVersion, Version
        // 0.0.0 and no entries, and also writes that table when no file exists.
        args[3] = "23";
        unzip("UnzipVersionFile", args);
        t = read(target);
        assertEquals(Arrays.asList("23", "", "0.0.0"), Arrays.asList(t.AppVersion, t.BundleVersion, t.Version));
        assertTrue(t.GetVersions().isEmpty());
        assertTrue(target.delete());
        unzip("UnzipVersionFile", args);
        assertEquals("23", read(target).AppVersion);
    }
}
