/*
 * Exercises SdkInvoker's dispatch by name and the handlers behind it against Robolectric shadows.
 * InvokeObject and InvokeObjectArgs run a handler on the calling thread and return its text, while
 * Invoke and InvokeArgs return at once and need settle before their effects show. Tests set shadow
 * state (build fields, package info, system services, meta-data) before or after start and compare
 * each answer with what Android reports. GameConfig.GAME_LOCALE, the notifier name and logEnable
 * are static, so the tests that change them set them back.
 */
package com.lorvelia.sdk;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lorvelia.sdk.core.ArgsList;
import com.lorvelia.sdk.core.ArgsRunable;
import com.lorvelia.sdk.core.GameConfig;
import com.lorvelia.sdk.core.InvokeTask;
import com.lorvelia.sdk.core.UILoop;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SdkInvokerTest extends Host {
    /**
     * The JSON here uses single quotes, which org.json's parser accepts.
     */
    static String call(String name, String json) {
        return SdkInvoker.InvokeObjectArgs(name, json);
    }

    /**
     * The meta getters take the meta-data key under metaName and answer its value as text.
     */
    static String meta(String name, String metaName) {
        return call(name, "{'metaName':'" + metaName + "'}");
    }

    @Test
    public void dispatchRunsHandlersSyncAndAsyncWithJsonArguments() throws Exception {
        // putPrefInt sets no return value, so its answer is ""; getPrefInt answers the number as
        // text.
        start();
        assertEquals("com.ixtefen.game.bb", SdkInvoker.InvokeObject("getPackageName"));
        assertEquals("", call("putPrefInt", "{'key':'j2','value':7}"));
        assertEquals("7", call("getPrefInt", "{'key':'j2'}"));

        // Neither call returns a value here; settle waits until both have run, then the test
        // checks that 8 was stored and that QuitApplication started the exit intent.
        SdkInvoker.InvokeArgs("putPrefInt", "{'key':'j2','value':8}");
        SdkInvoker.Invoke("QuitApplication");
        settle();
        assertEquals("8", call("getPrefInt", "{'key':'j2'}"));
        // QuitApplication starts an intent carrying ExitApplication instead of finishing at once;
        // appControlStartsStoreFacebookAndQuitIntents shows the activity finishing when that
        // intent is delivered.
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("ExitApplication", false));

        // Bad JSON runs no handler; unknown names and a throwing handler answer "".
        assertEquals("", call("putPrefInt", "{'key':'j2','value':9"));
        // Neither the truncated JSON above nor this non-JSON text stores anything, so the value
        // read afterwards is still 8.
        SdkInvoker.InvokeArgs("putPrefInt", "not json");
        settle();
        assertEquals("8", call("getPrefInt", "{'key':'j2'}"));
        assertEquals("", SdkInvoker.InvokeObject("NoSuchName"));
        assertEquals("", call("NoSuchName", "{}"));
        // With no arguments getPrefInt runs with a null argument list; it answers "", since
        // ArgsRunable.Invoke gives "" when a handler fails or sets nothing.
        assertEquals("", SdkInvoker.InvokeObject("getPrefInt"));
    }

    @Test
    public void settingsAnswerFromTheManifestMetaData() {
        start();
        // The values come from the manifest's meta-data; integers and booleans come back as their
        // text.
        assertEquals("local-dev-key", meta("GetMetaString", "AppsFlyerKey"));
        assertEquals("100092", meta("GetMetaInt", "com.ixtefen.sdk.applicationId"));
        assertEquals("true", meta("GetMetaBoolean", "LogEnable"));
        // HasMetaSetting answers only whether the key is present.
        assertEquals("true", meta("HasMetaSetting", "PublicKey"));
        assertEquals("false", meta("HasMetaSetting", "NoSuchMeta"));
    }

    @Test
    public void metaGettersKeepToTheirTypes() throws Exception {
        // The meta-data is changed before start, the way another build's manifest would carry it.
        Bundle m = meta();
        m.putString("Text", "true");
        m.putInt("Num", 7);
        m.putBoolean("Flag", true);
        m.putString("Null", null);
        start();
        // GetMetaString turns any stored type into text, and a null string into "".
        assertEquals("7", meta("GetMetaString", "Num"));
        assertEquals("true", meta("GetMetaString", "Flag"));
        assertEquals("", meta("GetMetaString", "Null"));
        // A key stored with a null value still counts as present.
        assertEquals("true", meta("HasMetaSetting", "Null"));
        // GetMetaInt and GetMetaBoolean do not convert across types: the string "true" and a
        // boolean give 0, a string and an int give false.
        assertEquals("0", meta("GetMetaInt", "Text"));
        assertEquals("0", meta("GetMetaInt", "Flag"));
        assertEquals("false", meta("GetMetaBoolean", "Text"));
        assertEquals("false", meta("GetMetaBoolean", "Num"));
        // Without metaName the string getter gives "" and the int getter "0".
        assertEquals("", call("GetMetaString", "{}"));
        assertEquals("0", call("GetMetaInt", "{}"));
    }

    @Test
    public void deviceNetworkAndSignatureInfoIsWhatAndroidReports() throws Exception {
        // Each build field gets a different value, so a handler that reads the wrong field fails
        // its check.
        ShadowBuild.setBrand("Brand1");
        ShadowBuild.setModel("Model2");
        ShadowBuild.setProduct("Product3");
        ShadowBuild.setManufacturer("Maker4");
        ShadowBuild.setDevice("Device5");
        ShadowBuild.setBoard("Board6");
        ShadowBuild.setHardware("Hardware7");
        // A single signature is installed as the app's only one; the expected signature answers
        // below are worked out from it.
        Signature sig = new Signature("3082010aa0030201");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{sig};
        // With this system feature hasNotchAtOPPO answers true; nothing is set for hasNotchAtVivo,
        // which answers false.
        shadowOf(app.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        start();
        // These shadows are set after start because they belong to the activity's system services;
        // later changes in this test show that the handlers read them on each call.
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.availMem = 123456789L;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(mi);
        TelephonyManager tm = activity.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimOperator("52001");
        shadowOf(tm).setNetworkOperator("52003");
        shadowOf(tm).setSimCountryIso("th");
        Settings.System.putString(activity.getContentResolver(), "android_id", "a1b2c3");
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // A connected Wi-Fi network makes getNetworkType answer "WIFI" and getHostAddress answer
        // the Wi-Fi address set below.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("203.0.113.7"));
        shadowOf(activity.getSystemService(WifiManager.class)).setConnectionInfo(wifi);

        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        Map<String, String> expect = new LinkedHashMap<String, String>();
        expect.put("getPhoneBrand", Build.BRAND);
        expect.put("getPhoneModel", Build.MODEL);
        expect.put("getPhoneProduct", Build.PRODUCT);
        expect.put("getPhoneManufacturer", Build.MANUFACTURER);
        expect.put("getPhoneDevice", Build.DEVICE);
        expect.put("getPhoneBoard", Build.BOARD);
        expect.put("getPhoneHardware", Build.HARDWARE);
        expect.put("getCpuName", Build.HARDWARE);
        expect.put("getPhoneOSVersion", Build.VERSION.RELEASE);
        // The bridge answers everything as text, so numbers are compared in string form.
        expect.put("getPhoneApiLevel", "" + Build.VERSION.SDK_INT);
        expect.put("getDPI", "" + dm.densityDpi);
        expect.put("getScreenWidth", "" + dm.widthPixels);
        expect.put("getScreenHeight", "" + dm.heightPixels);
        expect.put("getAvailMemory", "123456789");
        expect.put("isEmulator", "false");
        expect.put("getPackageName", pi.packageName);
        expect.put("getBuildVersion", "" + pi.versionCode);
        // The expected value is the signature's own char string, not a digest of it; only the
        // SHA-1 answer is hashed.
        expect.put("getSignatureMd5", sig.toCharsString());
        // Base64.DEFAULT ends the encoded text with a newline, so the bridge's answer has to end
        // with one too.
        expect.put("GetCertificateSHA1Finger", Base64.encodeToString(
                MessageDigest.getInstance("SHA-1").digest(sig.toByteArray()), Base64.DEFAULT));
        // The SIM country "th" comes back upper-cased.
        expect.put("getCountryCode", "TH");
        expect.put("hasNotchAtOPPO", "true");
        expect.put("hasNotchAtVivo", "false");
        expect.put("getSimOperator", "52001");
        expect.put("getNetworkOperator", "52003");
        expect.put("getSystemID", "a1b2c3");
        expect.put("getNetworkType", "WIFI");
        expect.put("getHostAddress", "203.0.113.7");
        expect.put("getNetAddress", "");
        expect.put("getMacAddress", "");
        // The call name is passed as the assertion message, so a failure names the call that
        // failed.
        for (Map.Entry<String, String> e : expect.entrySet())
            assertEquals(e.getKey(), e.getValue(), SdkInvoker.InvokeObject(e.getKey()));
        // Total memory is not shadowed, so only a positive value is checked.
        assertTrue(Long.parseLong(SdkInvoker.InvokeObject("getTotalMemory")) > 0);
        String id = SdkInvoker.InvokeObject("getInstallID");
        // The install id is 36 characters long, the length of a textual UUID, and a second call
        // gives the same id.
        assertEquals(36, id.length());
        assertEquals(id, SdkInvoker.InvokeObject("getInstallID"));

        // With this fingerprint isEmulator answers true; the answer changes without a restart.
        ShadowBuild.setFingerprint("generic/sdk/generic:15/test-keys");
        assertEquals("true", SdkInvoker.InvokeObject("isEmulator"));
        // An empty SIM country falls back to the default locale's country.
        shadowOf(tm).setSimCountryIso("");
        assertEquals(Locale.getDefault().getCountry(), SdkInvoker.InvokeObject("getCountryCode"));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        assertEquals("4G", SdkInvoker.InvokeObject("getNetworkType"));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("UNKNOWN", SdkInvoker.InvokeObject("getNetworkType"));
        assertEquals("0.0.0.0", SdkInvoker.InvokeObject("getHostAddress"));
        assertEquals("0.0.0.0", SdkInvoker.InvokeObject("getNetAddress"));
    }

    @Test
    public void preferencesRoundTripAndSurviveARestartThroughTheFile() throws Exception {
        // External storage is mounted and granted here, and the second half of the test shows the
        // values also reaching a file that outlives SharedPreferences.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        grantStorage();
        start();
        call("putPrefBool", "{'key':'b','value':true}");
        call("putPrefInt", "{'key':'i','value':42}");
        // 9000000000 is beyond the int range, so this checks that a long value survives in full.
        call("putPrefLong", "{'key':'l','value':9000000000}");
        call("putPrefFloat", "{'key':'f','value':1.5}");
        call("putPrefString", "{'key':'s','value':'hi'}");
        call("putPrefString", "{'key':'gone','value':'x'}");
        call("removePerf", "{'key':'gone'}");
        // getPrefTable answers a flat object: size n, then key0 to key(n-1), each paired with
        // value0 to value(n-1).
        JSONObject table = new JSONObject(call("getPrefTable", "{}"));
        int size = table.getInt("size");
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        for (int n = 0; n < size; n++)
            values.put(table.getString("key" + n), table.get("value" + n));
        // org.json gives 42 back as an Integer, which equals the boxed int.
        assertEquals(42, values.get("i"));
        assertEquals("hi", values.get("s"));
        assertFalse(values.containsKey("gone"));

        // A new install keeps no SharedPreferences; the file on storage brings the values back.
        finish();
        // Clearing the Lorvelia_SP SharedPreferences after finish imitates a new install; every
        // value read below must then come from the file.
        app.getSharedPreferences("Lorvelia_SP", 0).edit().clear().commit();
        start();
        // Each type comes back as its text: the long in full, the float as "1.5", and the removed
        // key is still absent.
        assertEquals("true", call("getPrefBool", "{'key':'b'}"));
        assertEquals("42", call("getPrefInt", "{'key':'i'}"));
        assertEquals("9000000000", call("getPrefLong", "{'key':'l'}"));
        assertEquals("1.5", call("getPrefFloat", "{'key':'f'}"));
        assertEquals("hi", call("getPrefString", "{'key':'s'}"));
        assertEquals("true", call("containsPref", "{'key':'s'}"));
        assertEquals("false", call("containsPref", "{'key':'gone'}"));
    }

    @Test
    public void storagePathsAndFreeSpaceComeFromTheEnvironment() {
        start();
        File data = Environment.getDataDirectory();
        File sd = Environment.getExternalStorageDirectory();
        assertEquals(data.getAbsolutePath(), SdkInvoker.InvokeObject("GetRomAbsolutePath"));
        assertEquals(sd.getAbsolutePath(), SdkInvoker.InvokeObject("GetSDAbsolutePath"));
        long rom = Long.parseLong(SdkInvoker.InvokeObject("GetRomFreeSpaceSize"));
        long free = Long.parseLong(SdkInvoker.InvokeObject("GetSdFreeSpaceSize"));
        // Free space depends on the machine, so it is only range-checked: the ROM value may be 0,
        // the SD value must be positive.
        assertTrue(rom >= 0 && rom <= data.getTotalSpace());
        assertTrue(free > 0 && free <= sd.getTotalSpace());
    }

    @Test
    public void appControlStartsStoreFacebookAndQuitIntents() throws Exception {
        start();
        // The store intent opens the market details page for this package.
        SdkInvoker.InvokeObject("ForceStoreAppUpdate");
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.ixtefen.game.bb", store.getDataString());

        // OpenFacebookPage takes a page id and a URL; with no app of package com.facebook.katana
        // installed, it opens the URL itself.
        String fb = "{'page':'lorvelia','url':'https://www.facebook.com/lorvelia'}";
        call("OpenFacebookPage", fb);
        assertEquals("https://www.facebook.com/lorvelia", shadowOf(activity).getNextStartedActivity().getDataString());
        PackageInfo katana = new PackageInfo();
        katana.packageName = "com.facebook.katana";
        katana.versionCode = 3002850;
        shadowOf(app.getPackageManager()).installPackage(katana);
        call("OpenFacebookPage", fb);
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/lorvelia",
                shadowOf(activity).getNextStartedActivity().getDataString());
        katana.versionCode = 3002849;
        shadowOf(app.getPackageManager()).installPackage(katana);
        call("OpenFacebookPage", fb);
        assertEquals("fb://page/lorvelia", shadowOf(activity).getNextStartedActivity().getDataString());

        // Without a launch intent RestartApplication fails before it could end the process.
        shadowOf(app.getPackageManager()).clearIntentFilterForActivity(new ComponentName(app, UnityPlayerActivity.class));
        // Removing the activity's intent filter leaves the package with no launch intent.
        assertNull(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // RestartApplication then answers "false" and starts nothing.
        assertEquals("false", SdkInvoker.InvokeObject("RestartApplication"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A new intent without the exit extra leaves the activity running; the intent started by
        // QuitApplication, delivered the same way, finishes it.
        controller.newIntent(new Intent().putExtra("k", "v"));
        assertFalse(activity.isFinishing());
        SdkInvoker.InvokeObject("QuitApplication");
        Intent quit = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(activity, UnityPlayerActivity.class), quit.getComponent());
        controller.newIntent(quit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void localeNotifierAndMemoryMessages() throws Exception {
        // GAME_LOCALE is static, so it is saved here and restored before the test ends.
        Locale before = GameConfig.GAME_LOCALE;
        start();
        call("SetLocale", "{'language':'th','country':'TH'}");
        assertEquals(new Locale("th", "TH"), GameConfig.GAME_LOCALE);
        // The language vi given without a country leaves GAME_LOCALE at en_SG, not at a vi locale.
        call("SetLocale", "{'language':'vi'}");
        assertEquals(new Locale("en", "SG"), GameConfig.GAME_LOCALE);
        GameConfig.GAME_LOCALE = before;

        // Each message goes to the notifier object, UnityNofifier by default, under method
        // OnMessage; the level is the constant's value, 15.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        assertEquals("UnityNofifier", lastObject());
        assertEquals(15, last("onTrimMemory").getInt("level"));
        // An empty name does not replace GameRoot, as the object of the onLowMemory message shows.
        call("SetUnityNotifier", "{'notifierName':'GameRoot'}");
        call("SetUnityNotifier", "{'notifierName':''}");
        activity.onLowMemory();
        assertEquals("GameRoot", lastObject());
        // onLowMemory sends its message under onTrimMemory, but without a level.
        assertFalse(last("onTrimMemory").has("level"));
        // Sets the notifier back to its default for later tests.
        call("SetUnityNotifier", "{'notifierName':'UnityNofifier'}");
    }

    /**
     * UnityPlayer.messages holds each message as object, method and JSON text; this checks the
     * method of the newest message and returns its object.
     */
    static String lastObject() {
        String[] m = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        assertEquals("OnMessage", m[1]);
        return m[0];
    }

    @Test
    public void invokeTaskRunsOffTheUiThreadAndUiLoopPostsBack() throws Exception {
        // Arrays let the anonymous classes record values from the threads they run on.
        final Thread[] threads = new Thread[2];
        final String[] arg = new String[1];
        // getInstance is first called on the test thread, before the task's thread calls it.
        UILoop.getInstance();
        ArgsList args = new ArgsList();
        args.ParseFrom("{'k':'v'}");
        new InvokeTask(new ArgsRunable() {
            public void run(ArgsList argv) {
                threads[0] = Thread.currentThread();
                arg[0] = argv.getString("k");
                UILoop.getInstance().post(new Runnable() {
                    public void run() {
                        threads[1] = Thread.currentThread();
                    }
                });
            }
        }, args).execute();
        // settle runs the main looper, which is where the Runnable posted through UILoop runs.
        settle();
        assertEquals("v", arg[0]);
        // The task body ran off the main thread, and the Runnable it posted ran on it.
        assertNotSame(Looper.getMainLooper().getThread(), threads[0]);
        assertSame(Looper.getMainLooper().getThread(), threads[1]);
    }

    @Test
    public void logsSplitLongTextIntoDebugPieces() {
        start();
        StringBuilder text = new StringBuilder();
        // 9000 letters cycling from a to z, so that each piece of the split is distinct.
        for (int n = 0; n < 9000; n++)
            text.append((char) ('a' + n % 26));
        String s = text.toString();
        ShadowLog.clear();
        SdkInvoker.LogError(s);
        // Expected: the 9000 letters as three debug pieces of 4000, 4000 and 1000; exactly 4000 as
        // one error entry; 4001 as pieces of 4000 and 1; the empty text, null and "off" add
        // nothing.
        SdkInvoker.LogError(s.substring(0, 4000));
        SdkInvoker.LogDebug(s.substring(0, 4001));
        SdkInvoker.LogError("");
        SdkInvoker.LogError(null);
        // logEnable is static and is set back at once, so that later tests still log.
        SdkInvoker.logEnable = false;
        SdkInvoker.LogError("off");
        SdkInvoker.logEnable = true;
        // Every piece is logged under the tag lorvelia.sdk, in the order the calls were made.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("lorvelia.sdk");
        String[] msgs = {s.substring(0, 4000), s.substring(4000, 8000), s.substring(8000), s.substring(0, 4000),
                s.substring(0, 4000), s.substring(4000, 4001)};
        int[] types = {Log.DEBUG, Log.DEBUG, Log.DEBUG, Log.ERROR, Log.DEBUG, Log.DEBUG};
        assertEquals(msgs.length, logs.size());
        for (int n = 0; n < msgs.length; n++) {
            assertEquals(msgs[n], logs.get(n).msg);
            assertEquals(types[n], logs.get(n).type);
        }
    }
}
