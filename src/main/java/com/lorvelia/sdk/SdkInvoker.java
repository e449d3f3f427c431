/*
 * Bridges a Unity game to native Android services. Unity calls the string-keyed Invoke methods,
 * which look up a handler registered under that name in a static table. The handler then runs
 * either on the calling thread, returning its string result, or on a new thread with the result
 * dropped. OnEntry is the required first call: it creates the subsystem objects, stores the
 * activity, loads the manifest meta-data that the GetMeta helpers and log switch read, starts each
 * subsystem, and only then fills the handler table; OnLeave stops the subsystems, empties their
 * map and removes the handlers. Activity lifecycle callbacks are forwarded to the subsystems, the
 * payment or platform result handlers and the expansion-file downloader, while results that arrive
 * later are pushed back to Unity as named messages through UnityNotifier.
 */
package com.lorvelia.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.SDKConstants;
import com.zalsabex.sdk.data.DataModel;
import com.zalsabex.sdk.plugin.GGPluginCallback;
import com.zalsabex.sdk.plugin.PluginResult;
import com.lorvelia.sdk.core.ArgsList;
import com.lorvelia.sdk.core.ArgsRunable;
import com.lorvelia.sdk.core.FileSharedPreferences;
import com.lorvelia.sdk.core.GameConfig;
import com.lorvelia.sdk.core.PhoneUtils;
import com.lorvelia.sdk.core.UnityNotifier;
import com.lorvelia.sdk.obb.MainObbDownloaderListener;
import com.lorvelia.sdk.obb.UnityDownloaderService;
import com.lorvelia.sdk.obb.UnityObbDownloader;
import com.lorvelia.sdk.obb.UnityObbInfo;
import com.lorvelia.sdk.obb.XAPKFile;
import com.lorvelia.sdk.system.AppsFlyerSystem;
import com.lorvelia.sdk.system.CrashlyticsSystem;
import com.lorvelia.sdk.system.GuestBindSystem;
import com.lorvelia.sdk.system.ISystem;
import com.lorvelia.sdk.system.LoginSystem;
import com.lorvelia.sdk.system.NotificationSystem;
import com.lorvelia.sdk.system.PaymentSystem;
import com.lorvelia.sdk.system.ShareSystem;
import com.ixtefen.pay.android.GGAndroidPaymentPlatform;
import com.google.android.vending.expansion.downloader.Constants;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SdkInvoker {
    // GameSDK
    private static Map<String,ArgsRunable> methodMapping = new HashMap<String,ArgsRunable>();

    /**
     * Set by OnEntry and not reset by OnLeave; most handlers and helpers below pass it straight to
     * other APIs, so calls made before OnEntry see null.
     */
    private static Activity unityActivity = null;

    /**
     * Exposes the activity stored by OnEntry to other classes; it is null until OnEntry has run.
     */
    public static Activity GetUnityActivity(){ return unityActivity; }

    // 获取元数据
    private static Bundle metaSetting = null;

    // 系统
    private static Map<String, ISystem> sdkSystems = new HashMap<String, ISystem>();

    // XAPK允许多个OBB文件
    private static XAPKFile xAPKS[] = null;

    // Unity obb资源检验
    private static UnityObbDownloader unityObbDownloader = null;
    /**
     * Starts as true and is overwritten by CheckObbFile from the CheckObb meta-data value, where
     * any non-zero number means true; IsCheckVersion reports it.
     */
    private static boolean checkVersion = true;

    /////////功能接口/////////
    public static void OnRegister(){

        // Each entry binds a name to an anonymous handler. Getters call SetReturn so InvokeObject
        // and InvokeObjectArgs can hand the value back, while Feedback, GetUserInfo and
        // GetLoginRecord return nothing and answer later through UnityNotifier messages. The whole
        // block shares one try, so an exception here stops every registration after the failing
        // one.
        try {
            // 返回SHA1 Finger
            RegisterMethod("GetCertificateSHA1Finger", new ArgsRunable() {
                public void run(ArgsList argv) {
                    // Base64 text of the SHA-1 of the first signing certificate, or an empty
                    // string when the package or algorithm lookup fails.
                    String ret = GetCertificateSHA1Finger();
                    this.SetReturn(ret);
                }
            });

            // 返回是否存在游客账户
            RegisterMethod("HasGuestAccount", new ArgsRunable(){
                public void run(ArgsList argv){
                    boolean ret = HasGuestAccount();
                    this.SetReturn(ret);
                }
            });

            // 返回渠道名称
            RegisterMethod("GetChannel", new ArgsRunable(){
                public void run(ArgsList argv) {
                    String ret = GetChannel();
                    this.SetReturn(ret);
                }
            });

            // 返回MSDK版本信息
            RegisterMethod("GetMsdkInfo", new ArgsRunable(){
                public void run(ArgsList argv) {
                    String ret = GetMsdkInfo();
                    this.SetReturn(ret);
                }
            });

            // 判断是否安装了 Garena 平台的应用
            RegisterMethod("GetGarenaApp", new ArgsRunable(){
                public void run(ArgsList argv) {
                    // Returns the installed version, the literal "not installed", or an empty
                    // string on error; the two handlers below follow the same pattern.
                    String ret = GetGarenaApp();
                    this.SetReturn(ret);
                }
            });

            // 判断是否安装了 Line 平台的应用
            RegisterMethod("GetLineApp", new ArgsRunable(){
                public void run(ArgsList argv) {
                    String ret = GetLineApp();
                    this.SetReturn(ret);
                }
            });

            // 判断是否安装了 FB 平台的应用
            RegisterMethod("GetFBApp", new ArgsRunable(){
                public void run(ArgsList argv) {
                    String ret = GetFBApp();
                    this.SetReturn(ret);
                }
            });

            RegisterMethod("Feedback", new ArgsRunable(){
                public void run(ArgsList argv) {
                    // Reads the argument key feedInfo; the outcome arrives later as the
                    // onFeedbackResult message, not as a return value.
                    SdkInvoker.Feedback(argv.getString("feedInfo"));
                }
            });

            // 设置语言
            RegisterMethod("SetLocale", new ArgsRunable(){
                public void run(ArgsList argv) {
                    // Reads the keys language and country; a null for either makes the Locale
                    // constructor throw, which SetLocale answers with its en/SG fallback.
                    SdkInvoker.SetLocale(argv.getString("language"), argv.getString("country"));
                }
            });

            // 获取用户信息
            RegisterMethod("GetUserInfo", new ArgsRunable(){
                public void run(ArgsList argv) {
                    // Returns nothing here; the SDK callback posts onUserInfo to Unity once the
                    // data is ready.
                    SdkInvoker.GetUserInfo();
                }
            });

            // 获取上次登录帐号信息
            RegisterMethod("GetLoginRecord", new ArgsRunable(){
                public void run(ArgsList argv) {
                    // Answers with an onLoginRecord or onNoLoginSession message rather than a
                    // return value.
                    SdkInvoker.GetLoginRecord();
                }
            });

            RegisterMethod("GetMetaString", new ArgsRunable(){
                public void run(ArgsList argv) {
                    // All four meta-data handlers read the key metaName and fall back to an empty
                    // string, 0 or false when the bundle was not loaded or lacks the key.
                    String ret = GetMetaString(argv.getString("metaName"));
                    this.SetReturn(ret);
                }
            });

            RegisterMethod("GetMetaInt", new ArgsRunable(){
                public void run(ArgsList argv) {
                    int ret = GetMetaInt(argv.getString("metaName"));
                    this.SetReturn(ret);
                }
            });

            RegisterMethod("GetMetaBoolean", new ArgsRunable(){
                public void run(ArgsList argv) {
                    boolean ret = GetMetaBoolean(argv.getString("metaName"));
                    this.SetReturn(ret);
                }
            });

            RegisterMethod("HasMetaSetting", new ArgsRunable(){
                public void run(ArgsList argv) {
                    boolean ret = HasMetaSetting(argv.getString("metaName"));
                    this.SetReturn(ret);
                }
            });

            // 设置消息处理器
            RegisterMethod("SetUnityNotifier", new ArgsRunable() {
                public void run(ArgsList argv) {
                    // Stores the name passed as notifierName in UnityNotifier, the class through
                    // which every callback message in this file is sent.
                    UnityNotifier.SetUnityNotifierName(argv.getString("notifierName"));
                }
            });

            ////////////////////////////////////////////////////////////////
            // 通信模块
            RegisterMethod("getNetAddress", new ArgsRunable(){
                public void run(ArgsList argv) {
                    // These network and identity getters delegate to PhoneUtils with the stored
                    // activity, which is still null if OnRegister is called before OnEntry has set
                    // it.
                    this.SetReturn(PhoneUtils.getNetAddress(unityActivity));
                }
            });

            RegisterMethod("getHostAddress", new ArgsRunable(){
                public void run(ArgsList argv) {
                    this.SetReturn(PhoneUtils.getHostAddress(unityActivity));
                }
            });

            RegisterMethod("getMacAddress", new ArgsRunable(){
                public void run(ArgsList argv) {
                    this.SetReturn(PhoneUtils.getMacAddressFromIp(unityActivity));
                }
            });

            RegisterMethod("getSystemID", new ArgsRunable(){
                public void run(ArgsList argv) {
                    this.SetReturn(PhoneUtils.getAndroidID(unityActivity));
                }
            });

            RegisterMethod("getInstallID", new ArgsRunable(){
                public void run(ArgsList argv) {
                    this.SetReturn(PhoneUtils.getUUID(unityActivity));
                }
            });

            RegisterMethod("getSimOperator", new ArgsRunable(){
                public void run(ArgsList argv) {
                    this.SetReturn(PhoneUtils.getSimOperator(unityActivity));
                }
            });

            RegisterMethod("getNetworkOperator", new ArgsRunable(){
                public void run(ArgsList argv) {
                    this.SetReturn(PhoneUtils.getNetworkOperator(unityActivity));
                }
            });

            RegisterMethod("getNetworkType", new ArgsRunable(){
                public void run(ArgsList argv) {
                    this.SetReturn(PhoneUtils.getNetworkType(unityActivity));
                }
            });

            ////////////////////////////////////////////////////////////////
            // 手机设备信息

            RegisterMethod("getPhoneBrand", new ArgsRunable(){
                // Build fields are static device constants, so these handlers need no activity and
                // work even before OnEntry.
                public void run(ArgsList argv) {
                    // 品牌
                    String ret = Build.BRAND;
                    this.SetReturn(ret);
                }
            });

            RegisterMethod("getPhoneModel", new ArgsRunable(){
                public void run(ArgsList argv) {
                    // 型号
                    String ret = Build.MODEL;
                    this.SetReturn(ret);
                }
            });

            RegisterMethod("getPhoneProduct", new ArgsRunable(){
                public void run(ArgsList argv) {
                    // 手机硬件代号
                    String ret = Build.PRODUCT;
                    this.SetReturn(ret);
                }
            });

            RegisterMethod("getPhoneManufacturer", new ArgsRunable(){
                public void run(ArgsList argv) {
                    // 制造商
                    String ret = Build.MANUFACTURER;
                    this.SetReturn(ret);
                }
            });

            RegisterMethod("getPhoneDevice", new ArgsRunable(){
                public void run(ArgsList argv) {
                    // 手机设备代号
                    String ret = Build.DEVICE;
                    this.SetReturn(ret);
                }
            });

            RegisterMethod("getPhoneBoard", new ArgsRunable(){
                public void run(ArgsList argv) {
                    // 手机主板代号
                    String ret = Build.BOARD;
                    this.SetReturn(ret);
                }
            });

            RegisterMethod("getPhoneHardware", new ArgsRunable(){
                public void run(ArgsList argv) {
                    // 手机硬件
                    String ret = Build.HARDWARE;
                    this.SetReturn(ret);
                }
            });

            RegisterMethod("getPhoneOSVersion", new ArgsRunable(){
                public void run(ArgsList argv) {
                    // 操作系统版本号
                    String ret = Build.VERSION.RELEASE;
                    this.SetReturn(ret);
                }
            });

            RegisterMethod("getPhoneApiLevel", new ArgsRunable(){
                public void run(ArgsList argv) {
                    // 操作系统Api等级
                    String ret = "" + Build.VERSION.SDK_INT;
                    this.SetReturn(ret);
                }
            });

            RegisterMethod("getAvailMemory", new ArgsRunable(){
                public void run(ArgsList argv) {
                    this.SetReturn(PhoneUtils.getAvailMemory(unityActivity));
                }
            });

            RegisterMethod("getTotalMemory", new ArgsRunable(){
                public void run(ArgsList argv) {
                    this.SetReturn(PhoneUtils.getTotalMemory(unityActivity));
                }
            });

            RegisterMethod("getDPI", new ArgsRunable(){
                public void run(ArgsList argv) {
                    // Screen values are turned into strings the same way, so a DPI of 480 is
                    // returned as "480".
                    String ret = "" + PhoneUtils.getDPI(unityActivity);
                    this.SetReturn(ret);
                }
            });

            RegisterMethod("getScreenWidth", new ArgsRunable(){
                public void run(ArgsList argv) {
                    String ret = "" + PhoneUtils.getWidthPixels(unityActivity);
                    this.SetReturn(ret);
                }
            });

            RegisterMethod("getScreenHeight", new ArgsRunable(){
                public void run(ArgsList argv) {
                    String ret = "" + PhoneUtils.getHeightPixels(unityActivity);
                    this.SetReturn(ret);
                }
            });

            RegisterMethod("isEmulator", new ArgsRunable(){
                public void run(ArgsList argv) {
                    this.SetReturn(PhoneUtils.isEmulator());
                }
            });

            RegisterMethod("getSignatureMd5", new ArgsRunable(){
                public void run(ArgsList argv) {
                    this.SetReturn(PhoneUtils.getSignatureMd5(unityActivity));
                }
            });

            RegisterMethod("getPackageName", new ArgsRunable(){
                public void run(ArgsList argv) {
                    this.SetReturn(PhoneUtils.getPackageName(unityActivity));
                }
            });

            RegisterMethod("getBuildVersion", new ArgsRunable(){
                public void run(ArgsList argv) {
                    this.SetReturn(PhoneUtils.getAppVersion(unityActivity));
                }
            });

            // CPU名称（无法提供可靠的数据）
            RegisterMethod("getCpuName", new ArgsRunable(){
                public void run(ArgsList argv) {
                    // Reads the same Build.HARDWARE value as getPhoneHardware, so both names
                    // return identical text.
                    String ret = Build.HARDWARE;
                    this.SetReturn(ret);
                }
            });

            RegisterMethod("getCountryCode", new ArgsRunable(){
                public void run(ArgsList argv) {
                    this.SetReturn(PhoneUtils.getCountryCode(unityActivity));
                }
            });

            RegisterMethod("hasNotchAtOPPO", new ArgsRunable(){
                public void run(ArgsList argv) {
                    boolean ret = PhoneUtils.hasNotchAtOPPO(unityActivity);
                    this.SetReturn(ret);
                }
            });

            RegisterMethod("hasNotchAtVivo", new ArgsRunable(){
                public void run(ArgsList argv) {
                    boolean ret = PhoneUtils.hasNotchAtVivo(unityActivity);
                    this.SetReturn(ret);
                }
            });

            ////////////////////////////////////////////////////////////////

            //打开应用程序Store【market://details?id=appPackageName】
            RegisterMethod("ForceStoreAppUpdate", new ArgsRunable(){
                public void run(ArgsList argv) {
                    // Opens the store page for this app's own package through a market: URI and
                    // returns nothing.
                    SdkInvoker.ForceStoreAppUpdate();
                }
            });

            RegisterMethod("QuitApplication", new ArgsRunable(){
                public void run(ArgsList argv) {
                    // Hands off to UnityPlayerActivity with the ExitApplication extra; the exit
                    // itself happens there.
                    SdkInvoker.QuitApplication();
                }
            });

            RegisterMethod("RestartApplication", new ArgsRunable(){
                public void run(ArgsList argv) {
                    // RestartApplication ends the process with System.exit after launching the new
                    // task, so in a normal run SetReturn is reached only with false, when the
                    // restart could not be started.
                    boolean ret = SdkInvoker.RestartApplication();
                    this.SetReturn(ret);
                }
            });

            ////////////////////////////////////////////////////////////////

            RegisterMethod("GetRomAbsolutePath", new ArgsRunable(){
                public void run(ArgsList argv) {
                    // Paths come back as absolute filesystem strings; the two free-space handlers
                    // below return byte counts as longs.
                    String ret = SdkInvoker.GetRomAbsolutePath();
                    this.SetReturn(ret);
                }
            });

            RegisterMethod("GetSDAbsolutePath", new ArgsRunable(){
                public void run(ArgsList argv) {
                    String ret = SdkInvoker.GetSDAbsolutePath();
                    this.SetReturn(ret);
                }
            });

            RegisterMethod("GetRomFreeSpaceSize", new ArgsRunable(){
                public void run(ArgsList argv) {
                    long ret = SdkInvoker.GetRomFreeSpaceSize();
                    this.SetReturn(ret);
                }
            });

            RegisterMethod("GetSdFreeSpaceSize", new ArgsRunable() {
                public void run(ArgsList argv) {
                    long ret = SdkInvoker.GetSdFreeSpaceSize();
                    // A negative count is reported as 0, so Unity never receives a value below
                    // zero under this name.
                    if (ret < 0)
                        ret = 0;

                    this.SetReturn(ret);
                }
            });

            ////////////////////////////////////////////////////////////////

            RegisterMethod("putPrefBool", new ArgsRunable(){
                public void run(ArgsList argv) {
                    // The preference handlers all take the argument key and, for writes, value;
                    // the typed getters pass only the key, so the result for a missing entry is
                    // whatever FileSharedPreferences returns.
                    FileSharedPreferences.putBoolean(argv.getString("key"), argv.getBoolean("value"));
                }
            });

            RegisterMethod("putPrefInt", new ArgsRunable(){
                public void run(ArgsList argv) {
                    FileSharedPreferences.putInt(argv.getString("key"), argv.getInt("value"));
                }
            });

            RegisterMethod("putPrefLong", new ArgsRunable(){
                public void run(ArgsList argv) {
                    FileSharedPreferences.putLong(argv.getString("key"), argv.getLong("value"));
                }
            });

            RegisterMethod("putPrefFloat", new ArgsRunable(){
                public void run(ArgsList argv) {
                    FileSharedPreferences.putFloat(argv.getString("key"), argv.getFloat("value"));
                }
            });

            RegisterMethod("putPrefString", new ArgsRunable(){
                public void run(ArgsList argv) {
                    FileSharedPreferences.putString(argv.getString("key"), argv.getString("value"));
                }
            });

            RegisterMethod("containsPref", new ArgsRunable(){
                public void run(ArgsList argv) {
                    this.SetReturn(FileSharedPreferences.contains(argv.getString("key")));
                }
            });

            // The registered name is spelled removePerf, and Unity must send that exact string;
            // OnUnregister removes it under the same spelling.
            RegisterMethod("removePerf", new ArgsRunable(){
                public void run(ArgsList argv) {
                    FileSharedPreferences.remove(argv.getString("key"));
                }
            });

            RegisterMethod("getPrefBool", new ArgsRunable(){
                public void run(ArgsList argv) {
                    this.SetReturn(FileSharedPreferences.getBoolean(argv.getString("key")));
                }
            });

            RegisterMethod("getPrefInt", new ArgsRunable(){
                public void run(ArgsList argv) {
                    this.SetReturn(FileSharedPreferences.getInt(argv.getString("key")));
                }
            });

            RegisterMethod("getPrefLong", new ArgsRunable(){
                public void run(ArgsList argv) {
                    this.SetReturn(FileSharedPreferences.getLong(argv.getString("key")));
                }
            });

            RegisterMethod("getPrefFloat", new ArgsRunable(){
                public void run(ArgsList argv) {
                    this.SetReturn(FileSharedPreferences.getFloat(argv.getString("key")));
                }
            });

            RegisterMethod("getPrefString", new ArgsRunable(){
                public void run(ArgsList argv) {
                    this.SetReturn(FileSharedPreferences.getString(argv.getString("key")));
                }
            });

            RegisterMethod("getPrefTable", new ArgsRunable(){
                public void run(ArgsList argv) {
                    // Returns the whole preference mapping in the form produced by
                    // FileSharedPreferences.WriteMappingToArgsList.
                    this.SetReturn(FileSharedPreferences.WriteMappingToArgsList());
                }
            });

            ////////////////////////////////////////////////////////////////

            // <page, url>
            RegisterMethod("OpenFacebookPage", new ArgsRunable(){
                public void run(ArgsList argv) {
                    // Both page and url are read here; OpenFacebookPage decides which of the two
                    // is used.
                    String page = argv.getString("page");
                    String url = argv.getString("url");
                    SdkInvoker.OpenFacebookPage(page, url);
                }
            });

        } catch (Exception e) {
            // logEnable is set only once InitializeSDK has read the meta-data, so with logging off
            // this records nothing.
            LogError(e.toString());
        }
    }

    public static void OnUnregister(){
        // Each name must match its OnRegister spelling exactly; UnregisterMethod ignores absent
        // names, so running this after a partial registration raises no error.
        try {
            UnregisterMethod("GetCertificateSHA1Finger");
            UnregisterMethod("HasGuestAccount");

            UnregisterMethod("GetChannel");
            UnregisterMethod("GetMsdkInfo");

            UnregisterMethod("GetGarenaApp");
            UnregisterMethod("GetLineApp");
            UnregisterMethod("GetFBApp");

            UnregisterMethod("Feedback");
            UnregisterMethod("SetLocale");

            UnregisterMethod("GetUserInfo");
            UnregisterMethod("GetLoginRecord");

            UnregisterMethod("GetMetaString");
            UnregisterMethod("GetMetaInt");
            UnregisterMethod("GetMetaBoolean");
            UnregisterMethod("HasMetaSetting");
            UnregisterMethod("SetUnityNotifier");

            UnregisterMethod("getHostAddress");
            UnregisterMethod("getMacAddress");
            UnregisterMethod("getSystemID");
            UnregisterMethod("getInstallID");
            UnregisterMethod("getNetAddress");
            UnregisterMethod("getSimOperator");
            UnregisterMethod("getNetworkOperator");
            UnregisterMethod("getNetworkOperator");
            UnregisterMethod("getNetworkType");

            UnregisterMethod("getPhoneBrand");
            UnregisterMethod("getPhoneProduct");
            UnregisterMethod("getPhoneModel");
            UnregisterMethod("getPhoneManufacturer");
            UnregisterMethod("getPhoneDevice");
            UnregisterMethod("getPhoneBoard");
            UnregisterMethod("getPhoneHardware");

            UnregisterMethod("getPhoneOSVersion");
            UnregisterMethod("getPhoneApiLevel");

            UnregisterMethod("getAvailMemory");
            UnregisterMethod("getTotalMemory");
            UnregisterMethod("getDPI");
            UnregisterMethod("getScreenWidth");
            UnregisterMethod("getScreenHeight");
            UnregisterMethod("isEmulator");

            UnregisterMethod("getSignatureMd5");
            UnregisterMethod("getPackageName");
            UnregisterMethod("getBuildVersion");
            UnregisterMethod("getCpuName");
            UnregisterMethod("getCountryCode");

            UnregisterMethod("hasNotchAtOPPO");
            UnregisterMethod("hasNotchAtVivo");

            UnregisterMethod("ForceStoreAppUpdate");
            UnregisterMethod("QuitApplication");
            UnregisterMethod("RestartApplication");

            UnregisterMethod("GetRomAbsolutePath");
            UnregisterMethod("GetSDAbsolutePath");
            UnregisterMethod("GetRomFreeSpaceSize");
            UnregisterMethod("GetSdFreeSpaceSize");

            UnregisterMethod("putPrefBool");
            UnregisterMethod("putPrefInt");
            UnregisterMethod("putPrefLong");
            UnregisterMethod("putPrefFloat");
            UnregisterMethod("putPrefString");

            UnregisterMethod("containsPref");
            UnregisterMethod("removePerf");

            UnregisterMethod("getPrefBool");
            UnregisterMethod("getPrefInt");
            UnregisterMethod("getPrefLong");
            UnregisterMethod("getPrefFloat");
            UnregisterMethod("getPrefString");
            UnregisterMethod("getPrefTable");

            UnregisterMethod("OpenFacebookPage");

        } catch (Exception e) {
            LogError(e.toString());
        }
    }

    /**
     * Loads the manifest meta-data, points the preference store at its file and reads the debug,
     * log and SDK switches, in that order. The switches come from GetMetaBoolean, so they stay
     * false if the meta-data load failed.
     */
    private static void InitializeSDK(Activity activity){
        if (activity == null)
            return;

        try {
            Context context = activity.getApplicationContext();
            if (context != null) {
                // GET_META_DATA is required for ApplicationInfo.metaData to be filled; the bundle
                // is copied into metaSetting, which every GetMeta helper reads.
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (info != null)
                    metaSetting = new Bundle(info.metaData);
            }
        } catch (Exception e) {
            // logEnable has not been read yet at this point, so unless an earlier OnEntry already
            // enabled it, this error is not printed.
            LogError(e.toString());
        }

        // Runs before OnEntry calls OnRegister, so the preference store is set up before any put
        // or get handler can be invoked.
        try {
            // 设置本地保存
            FileSharedPreferences.SettingPreferences(activity, "Preferences.dat");
        } catch (Exception e) {
            LogError("SettingPreferences:\t" + e.toString());
        }

        try {
            // 设置SDK开关
            boolean sdkDebug    = GetMetaBoolean("SdkDebug");
            // logEnable is assigned before the first LogDebug below, so that message already obeys
            // the manifest switch.
            logEnable  = GetMetaBoolean("LogEnable");
            sdkEnable  = GetMetaBoolean("SdkEnable");

            LogDebug("SdkDebug:" + sdkDebug + "SdkEnable" + sdkEnable);

            // The single SdkDebug flag selects both the game-side environment and the platform
            // SDK's TEST or PRODUCTION environment, so the two always agree.
            GameConfig.SetEnvironment(sdkDebug);
            // 设置是否为调试
            if (sdkDebug)
                GGPlatform.GGSetEnvironment(SDKConstants.GGEnvironment.TEST);
            else
                GGPlatform.GGSetEnvironment(SDKConstants.GGEnvironment.PRODUCTION);
        } catch (Exception e) {
            LogError(e.toString());
        }
    }

    /**
     * Creates one instance of each subsystem under a fixed name. SetSystem keeps an existing
     * entry, so a second call before OnLeave has cleared the map leaves the first instances in
     * place.
     */
    public static void RegisterSystem() {
        try {
            // 登录
            SetSystem("LoginSystem", new LoginSystem());

            // 游客绑定
            SetSystem("GuestBindSystem", new GuestBindSystem());

            // 支付
            SetSystem("PaymentSystem", new PaymentSystem());

            // 通知
            SetSystem("NotificationSystem", new NotificationSystem());

            // Crashlytics
            SetSystem("CrashlyticsSystem", new CrashlyticsSystem());

            // AppsFlyer
            SetSystem("AppsFlyerSystem", new AppsFlyerSystem());

            // 分享
            SetSystem("ShareSystem", new ShareSystem());
        }
        catch (Exception e) {
            LogError(e.toString());
        }
    }

    /////////////////////////////////////////////////////////////////////
    // 方法
    /////////////////////////////////////////////////////////////////////
    public static void RegisterMethod(String name, ArgsRunable runable) {
        // A duplicate name is ignored rather than replacing the handler, so changing a handler
        // requires UnregisterMethod first.
        try {
            if (!methodMapping.containsKey(name))
                methodMapping.put(name, runable);
        }
        catch (Exception e) {
            LogError(e.toString());
        }

    }

    public static void UnregisterMethod(String name) {
        try {
            // Removal is by exact name; an unknown name leaves the table unchanged.
            if (methodMapping.containsKey(name))
                methodMapping.remove(name);
        }
        catch (Exception e) {
            LogError(e.toString());
        }
    }

    // 异步方法，在新线程中执行
    public static void Invoke(String method) {
        // Fire-and-forget: the lookup happens on the caller's thread, and the handler runs on a
        // new thread with null arguments, with its string result discarded. An unknown name starts
        // no thread and reports nothing.
        try {
            final String  strMethod = method;
            final ArgsRunable argsRunable = methodMapping.get(method);
            if (argsRunable != null) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Handlers that read values from argv would dereference null here, so only
                        // argument-free handlers suit this entry point.
                        argsRunable.Invoke(null);
                        // Logged after the handler returns, so the message marks completion, not
                        // the start.
                        LogDebug("Invoke\t" + strMethod);
                    }
                });

                thread.start();
            }
        }
        catch (Exception e) {
            LogError(e.toString());
        }
    }

    // 异步方法，数据以json传入
    public static void InvokeArgs(String method, String strJson) {
        // Like Invoke, but the JSON is first parsed into an ArgsList on the caller's thread. If
        // parsing throws, the error is logged and no thread starts; the parse also runs when the
        // name is not registered.
        try {
            final String  strMethod = method;
            final String  strJsonArg = strJson;
            final ArgsList argsList = new ArgsList();
            argsList.ParseFrom(strJsonArg);

            final ArgsRunable argsRunable = methodMapping.get(method);
            if (argsRunable != null) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        argsRunable.Invoke(argsList);
                        // Runs after the handler has finished and logs the raw JSON exactly as it
                        // was passed in.
                        LogDebug("Invoke：\t" + strMethod + "\t" + strJsonArg);
                    }
                });

                thread.start();
            }
        }
        catch (Exception e) {
            LogError(e.toString());
        }
    }

    // 同步方法，返回字符串
    public static String InvokeObject(String method) {
        // Runs the handler on the caller's thread and returns its string. An unknown name or any
        // exception yields an empty string, so callers cannot tell a failure from a genuine empty
        // result.
        try {
            final ArgsRunable argsRunable = methodMapping.get(method);
            if (argsRunable != null) {
                String ret = argsRunable.Invoke(null);

                LogDebug("InvokeObject：\t" + method + "\t" + ret);
                return ret;
            }
        } catch (Exception e) {
            LogError(e.toString());
        }

        return "";
    }

    // 同步方法，数据以json传入，返回字符串
    public static String InvokeObjectArgs(String method, String strJson) {
        try {
            ArgsList argsList = new ArgsList();
            // If ParseFrom throws, the catch below returns an empty string before the handler is
            // ever looked up.
            argsList.ParseFrom(strJson);

            final ArgsRunable argsRunable = methodMapping.get(method);
            if (argsRunable != null) {
                String ret = argsRunable.Invoke(argsList);

                LogDebug("InvokeObjectArgs：\t" + method + "\t" + strJson + "\t" + ret);
                return ret;
            }
        } catch (Exception e) {
            LogError(e.toString());
        }

        return "";
    }

    /////////////////////////////////////////////////////////////////////
    // system
    /////////////////////////////////////////////////////////////////////
    public static ISystem GetSystem(String systemName){
        // Returns null both for an unknown name and when the lookup throws, so callers need a null
        // check.
        try {
            if (sdkSystems.containsKey(systemName))
                return sdkSystems.get(systemName);
        } catch (Exception e) {
            LogError(e.toString());
        }

        return null;
    }

    /**
     * First writer wins: an existing entry under the same name is kept, and the new object is
     * dropped without notice.
     */
    public static void SetSystem(String systemName, ISystem system) {
        try {
            if (!sdkSystems.containsKey(systemName))
                sdkSystems.put(systemName, system);
        } catch (Exception e) {
            LogError(e.toString());
        }
    }

    /////////////////////////////////////////////////////////////////////
    // unity interface
    /////////////////////////////////////////////////////////////////////
    // When Unity player start
    public static void OnEntry(Activity activity){
        // Order matters here. Subsystems are created, the activity is stored and the meta-data is
        // loaded before any subsystem's OnEntry runs, and the handler table is filled last.
        // HashMap iteration order is unspecified, so no subsystem can rely on another having
        // started first.
        try {
            RegisterSystem();

            unityActivity = activity;
            InitializeSDK(activity);

            for (Map.Entry<String, ISystem> entry : sdkSystems.entrySet()) {
                ISystem service = entry.getValue();
                // A null value can only come from a caller passing null to SetSystem; such entries
                // are skipped here and in the other loops over sdkSystems.
                if (service == null)
                    continue;

                service.OnEntry(activity);

                LogDebug("onEntry:\t"+ service.toString());
            }

            OnRegister();
        }
        catch (Exception e) {
            LogError(e.toString());
        }
	}

	// When Unity player quit
	public static void OnLeave(){
        // Stops each subsystem, then clears the map so the next OnEntry builds fresh instances,
        // then removes the handlers. unityActivity and metaSetting keep their old values.
        try {
            for (Map.Entry<String, ISystem> entry : sdkSystems.entrySet()) {
                ISystem service = entry.getValue();
                if (service == null)
                    continue;

                service.OnLeave();
            }

            sdkSystems.clear();
            OnUnregister();
        } catch (Exception e) {
            LogError(e.toString());
        }
	}

    /////////////////////////////////////////////////////////////
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Two separate try blocks keep a failure in the preference code from stopping the
        // subsystems from receiving the permission result.
        try {
            FileSharedPreferences.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        catch (Exception e) {
            LogError(e.toString());
        }

        try {
            for (Map.Entry<String, ISystem> entry : sdkSystems.entrySet()) {
                ISystem service = entry.getValue();
                if (service == null)
                    continue;

                service.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        catch (Exception e) {
            LogError(e.toString());
        }
    }

    /**
     * A result carrying GameConfig.PAYMENT_REQUEST_ID goes to the payment platform with only the
     * Intent; every other request code goes to GGPlatform together with the stored activity.
     */
    public static void onActivityResult(final int requestCode, final int resultCode, Intent data) {

        try {
            if (requestCode == GameConfig.PAYMENT_REQUEST_ID) {
                GGAndroidPaymentPlatform.onActivityResult(data);
            } else {
                GGPlatform.handleActivityResult(unityActivity, requestCode, resultCode, data);
            }
        } catch (Exception e) {
            LogError(e.toString());
        }
    }

	public static void onResume(){
        // The downloader exists only after CheckObbFile decided a download was needed; otherwise
        // resume does nothing here.
        try {
            if (unityObbDownloader != null)
                unityObbDownloader.connect();
        }
        catch (Exception e) {
            LogError(e.toString());
        }
	}

	public static void onPause(){
	}

	public static void onStop(){
        // Pairs with onResume: the downloader is disconnected on stop, while onPause does nothing.
        try {
            if (unityObbDownloader != null)
                unityObbDownloader.disconnect();
        } catch (Exception e) {
            LogError(e.toString());
        }
    }

    public static void onLowMemory() {
        // Sends the same message name as onTrimMemory but with null arguments, so the Unity side
        // can tell a low-memory event by its missing level.
        try {
            UnityNotifier.SendMessage("onTrimMemory", null);
        }
        catch (Exception e) {
            LogError(e.toString());
        }
    }

    public static void onTrimMemory(int level) {
        try {
            // The system trim level is passed under the key level.
            ArgsList argsList = new ArgsList();
            argsList.put("level", level);
            UnityNotifier.SendMessage("onTrimMemory", argsList);
        }
        catch (Exception e) {
            LogError(e.toString());
        }
    }

    /////////////////////////////////////////////////////////////
    // 获取SHA1签名
    public static String GetCertificateSHA1Finger() {
        // Takes only the first certificate of the signing set and hashes it with SHA, which is
        // SHA-1 with a 20-byte digest. Base64.DEFAULT encodes that as 28 characters plus a
        // trailing newline. Only name-lookup and algorithm errors are caught here; other
        // exceptions propagate to the caller.
        try {
            //SHA1
            PackageInfo packageInfo = unityActivity.getPackageManager().getPackageInfo(unityActivity.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            if (signatures.length > 0) {
                Signature signature = signatures[0];

                MessageDigest md = MessageDigest.getInstance("SHA");
				if (md != null)
					md.update(signature.toByteArray());

                return new String(Base64.encode(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogError(e.toString());
        } catch (NoSuchAlgorithmException e){
            LogError(e.toString());
        }

        return "";
    }

    // 返回是否拥有游客账号
    public static boolean HasGuestAccount(){

        try {
            // Any exception from the SDK call is logged and reported as no guest account.
            return GGPlatform.GGHasGuestAccount(unityActivity);
        } catch (Exception e) {
            LogError(e.toString());
        }

        return false;
    }

    public static String GetChannel() {
        try {
            // The channel is the toString of the SDK's channel source; an error yields an empty
            // string.
            return GGPlatform.getChannelSource().toString();
        } catch (Exception e) {
            LogError(e.toString());
        }

        return "";
    }

    public static void GetUserInfo(){
        try {
            // The callback runs whenever the SDK has the data, possibly after this method returns.
            // A null userInfo makes the put calls throw, which is logged, and then no message is
            // sent.
            GGPlatform.GGGetUserInfo(unityActivity, new GGPlatform.UserInfoCallback() {
                @Override
                public void onPluginResult(DataModel.UserInfoRet result) {
                    try {
                        ArgsList argsList = new ArgsList();
                        argsList.put("flag", result.flag);
                        argsList.put("platform", result.platform);
                        argsList.put("openID", result.userInfo.openID);
                        argsList.put("nickName", result.userInfo.nickName);
                        argsList.put("iconURL", result.userInfo.iconURL);
                        argsList.put("gender", result.userInfo.gender);
                        UnityNotifier.SendMessage("onUserInfo", argsList);
                    } catch (Exception e) {
                        LogError(e.toString());
                    }
                }
            });
        } catch (Exception e) {
            LogError(e.toString());
        }
    }

    public static void Feedback(String feedInfo) {
        try {
            // Forwards source, flag, message and status to Unity; status goes through
            // String.valueOf, so it arrives as text.
            GGPlatform.GGFeedback(unityActivity, feedInfo, new GGPluginCallback<PluginResult>() {
                @Override
                public void onPluginResult(PluginResult result) {
                    try {
                        ArgsList argsList = new ArgsList();
                        argsList.put("source", result.source);
                        argsList.put("flag", result.flag);
                        argsList.put("message", result.message);
                        argsList.put("status", String.valueOf(result.status));
                        UnityNotifier.SendMessage("onFeedbackResult", argsList);
                    }catch(Exception e){
                        LogError(e.toString());
                    }
                }
            });
        }catch(Exception e){
            LogError(e.toString());
        }
    }

    public static String GetMsdkInfo() {
        try {
            // Returns the SDK version text, or an empty string if the call throws.
            return GGPlatform.GGGetSDKVersion();
        }catch(Exception e){
            LogError(e.toString());
        }

        return "";
    }

    public static String GetGarenaApp() {
        try {
            // Three outcomes: the installed version string from the SDK, the literal "not
            // installed", or an empty string if the SDK call throws.
            if (GGPlatform.GGIsPlatformInstalled(unityActivity, GGLoginSession.SessionProvider.GARENA.getValue())) {
                return GGPlatform.GGPlatformInstalledVersion(unityActivity, GGLoginSession.SessionProvider.GARENA.getValue());
            }
            return  "not installed";
        }catch(Exception e){
            LogError(e.toString());
        }

        return "";
    }

    public static String GetLineApp() {
        try {
            if (GGPlatform.GGIsPlatformInstalled(unityActivity, GGLoginSession.SessionProvider.LINE.getValue())) {
                return GGPlatform.GGPlatformInstalledVersion(unityActivity, GGLoginSession.SessionProvider.LINE.getValue());
            }
            return  "not installed";
        }catch(Exception e){
            LogError(e.toString());
        }

        return "";
    }

    public static String GetRomAbsolutePath() {
        // Path of the data partition; GetRomFreeSpaceSize measures the same directory.
        return Environment.getDataDirectory().getAbsolutePath();
    }

    public static String GetSDAbsolutePath() {
        // Root of external storage; GetSdFreeSpaceSize measures this directory.
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static long GetRomFreeSpaceSize() {
        // File.getFreeSpace returns bytes, or 0 when the path does not name a partition.
        return Environment.getDataDirectory().getFreeSpace();
    }

    public static long GetSdFreeSpaceSize() {
        return Environment.getExternalStorageDirectory().getFreeSpace();
    }

    public static String GetFBApp() {
        try {
            if (GGPlatform.GGIsPlatformInstalled(unityActivity, GGLoginSession.SessionProvider.FACEBOOK.getValue())) {
                return GGPlatform.GGPlatformInstalledVersion(unityActivity, GGLoginSession.SessionProvider.FACEBOOK.getValue());
            }
            return  "not installed";
        }catch(Exception e){
            LogError(e.toString());
        }

        return "";
    }

    // lang, country
    public static void SetLocale(String language, String country) {
        try {
            // A null language or country makes the Locale constructor throw, and the catch then
            // falls back to language en with country SG; any non-null strings are accepted as
            // given.
            GameConfig.GAME_LOCALE = new Locale(language, country);
        }catch(Exception e){
            LogError(e.toString());
            GameConfig.GAME_LOCALE = new Locale("en", "SG");
        }
    }

    public static void GetLoginRecord() {
        try {
            // True means the SDK restored an earlier session, which getCurrentSession then
            // returns. The token, open id and expiry are sent, with the expiry as a string and
            // refresh_token included only when it is present.
            boolean bLastLogIn = GGPlatform.getLastLoginSession(unityActivity);
            if(bLastLogIn){
                GGLoginSession session = GGLoginSession.getCurrentSession();
                ArgsList argsList = new ArgsList();
                argsList.put("session_token", session.getTokenValue().getAuthToken());
                argsList.put("open_id", session.getOpenId());
                argsList.put("expire", String.valueOf(session.getTokenValue().getExpiryTimestamp()) );
                if (session.getTokenValue().getRefreshToken()!= null){
                    argsList.put("refresh_token", session.getTokenValue().getRefreshToken());
                }

                UnityNotifier.SendMessage("onLoginRecord", argsList);
            }else{

                // An empty ArgsList is sent instead of null, so the receiver always gets an
                // argument object.
                UnityNotifier.SendMessage("onNoLoginSession", new ArgsList());
            }
        }catch(Exception e){
            LogError(e.toString());
        }
    }

    /**
     * Any stored type is returned through toString, so an integer value of 5 comes back as "5". A
     * missing bundle, a missing key or a null value all give an empty string.
     */
    public static String GetMetaString(String info) {

        if (metaSetting == null)
            return "";

        try {
            if (metaSetting.containsKey(info)) {
                Object value = metaSetting.get(info);
                if (value == null)
                    return "";

                return value.toString();
            }
        }
        catch (Exception e) {
            LogError(e.toString());
        }

        return "";
    }

    public static int GetMetaInt(String info) {
        if (metaSetting == null)
            return 0;

        try {
            // Bundle.getInt returns 0 instead of throwing when the stored value is not an int, so
            // a string value reads as 0.
            if (metaSetting.containsKey(info))
                return metaSetting.getInt(info);
        } catch (Exception e) {
            LogError(e.toString());
        }

        return 0;
    }

    public static boolean GetMetaBoolean(String info) {
        if (metaSetting == null)
            return false;

        try {
            // Same rule as GetMetaInt: Bundle.getBoolean returns false for a value that is not a
            // boolean.
            if (metaSetting.containsKey(info))
                return metaSetting.getBoolean(info);
        } catch (Exception e) {
            LogError(e.toString());
        }

        return false;
    }

    public static boolean HasMetaSetting(String info) {
        if (metaSetting == null)
            return false;

        try {
            // Reports presence only, so a key whose value is null still counts as present.
            return metaSetting.containsKey(info);
        }
        catch (Exception e) {
            LogError(e.toString());
        }

        return false;
    }

    /////////////////////////////////////////////////////
    public static void OpenFacebookPage(String pageName, String defaultUrl) {
        try {
            if (unityActivity == null)
                return;

            PackageManager pm = unityActivity.getPackageManager();
            // getPackageInfo throws NameNotFoundException when the app with package
            // com.facebook.katana is absent. The empty catch turns that, and any launch failure,
            // into the browser fallback at the end.
            PackageInfo info = pm.getPackageInfo("com.facebook.katana", 0);

            if (info != null){
                if (info.versionCode >= 3002850) {
                    String fbUrl = "fb://facewebmodal/f?href=" + defaultUrl;
                    Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fbUrl));
                    unityActivity.startActivity(facebookIntent);
                    return;
                }
                else {
                    String fbUrl = "fb://page/" + pageName;
                    Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fbUrl));
                    unityActivity.startActivity(facebookIntent);
                    return;
                }
            }
        } catch (Exception e) {
        }

        // 未安装 Facebook 或打开失败时用默认链接
        Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(defaultUrl));
        // Reached only with a non-null activity, because the null check returns early. An
        // exception here, for example when nothing can open the URL, is not caught and propagates
        // to the caller.
        unityActivity.startActivity(facebookIntent);
    }

    /////////////////////////////////////////////////////
    // Other
    private static void ForceStoreAppUpdate() {
        // 强制跳转Google Play应用商店下载更新
        // ex. market://details?id=app.package.name
        if (unityActivity == null)
            return;

        try {
            // The URI names this app's own package. If no app handles market: links, startActivity
            // throws and the error is only logged.
            String appPkg	= PhoneUtils.getPackageName(unityActivity);
            Intent intent	= new Intent(Intent.ACTION_VIEW);

            intent.setData(Uri.parse("market://details?id="+ appPkg));
            unityActivity.startActivity(intent);
        } catch (Exception e) {
            LogError(e.toString());
        }
    }

    ///////////////////////////////////////////////////////////////////
    public static String getExpansionAPKFileName(Context c, boolean main, int versionCode) {
        // Builds the expansion-file name: main true, versionCode 12 and package com.example.game
        // give main.12.com.example.game.obb, while main false gives the patch. prefix.
        String prefix = (main ? "main." : "patch.");
        return prefix + versionCode + "." + c.getPackageName() + ".obb";
    }

    public static String generateSaveFileName(Context c, String filename) {
        String str = getSaveFilePath(c);
        return str + File.separator + filename;
    }

    public static String getSaveFilePath(Context c) {
        // From KitKat, API 19, the app's own OBB directory is used; older versions build the path
        // from the external storage root, Constants.EXP_PATH and the package name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			return c.getObbDir().toString();
        else
            return Environment.getExternalStorageDirectory().toString() + Constants.EXP_PATH + c.getPackageName();
    }

    /**
     * True only when the file exists with exactly fileSize bytes. A missing file or any other
     * length returns false, and a length mismatch deletes the file only when deleteFileOnMismatch
     * is set.
     */
    public static boolean doesFileExist(Context c, String filename, long fileSize, boolean deleteFileOnMismatch) {
        String fileName = generateSaveFileName(c, filename);
        File f = new File(fileName);
        if (f.exists()) {
            long fileLength = f.length();
            if (fileLength == fileSize)
                return true;

            if (deleteFileOnMismatch) {
                f.delete();
            }
        }

        return false;
    }

    /**
     * Rebuilds xAPKS from obbInfo and then checks each entry on disk without deleting mismatches.
     * An empty array, meaning no valid main file is configured, makes this return true at once.
     */
    private static boolean expansionFilesDelivered(Activity activity, UnityObbInfo obbInfo) {
        SetObbInfo(obbInfo);

        for (XAPKFile xf : xAPKS) {
            String fileName = getExpansionAPKFileName(activity, xf.mIsMain, xf.mFileVersion);
            if (!doesFileExist(activity, fileName, xf.mFileSize, false))
                return false;
        }
        return true;
    }

    //////////////////////////////////////////////////////////
    private static void SetObbInfo(UnityObbInfo obbInfo) {
        // The patch counts only when the main file is valid: main version 12 with size 1000 and a
        // patch of 0/0 gives one entry, while a main version of 0 gives none even if the patch
        // values are positive.
        int mainObbVersion = obbInfo.getMainObbVersion();
        long mainObbFileSize = obbInfo.getMainObbFileSize();

        int patchObbVersion = obbInfo.getPatchObbVersion();
        long patchObbFileSize = obbInfo.getPatchObbFileSize();

        if (mainObbVersion > 0 && mainObbFileSize > 0) {
            if (patchObbVersion > 0 && patchObbFileSize > 0) {
                xAPKS = new XAPKFile[2];
                xAPKS[0] = new XAPKFile(true, mainObbVersion, mainObbFileSize);
                xAPKS[1] = new XAPKFile(false, patchObbVersion, patchObbFileSize);
            } else {
                xAPKS = new XAPKFile[1];
                xAPKS[0] = new XAPKFile(true, mainObbVersion, mainObbFileSize);
            }
        } else {
            xAPKS = new XAPKFile[0];
        }
    }

    public static boolean IsCheckVersion() { return checkVersion; }

    public static boolean CheckObbFile() {

        try {
            // Any non-zero CheckObb value turns the check on; a missing key reads as 0, which
            // turns it off.
            checkVersion = (GetMetaInt("CheckObb") != 0);
            // 是否效验obb资源
            if (checkVersion) {
                // 是否需要在线下载
                String publicKey = SdkInvoker.GetMetaString("PublicKey");
                int MainObbVersion = SdkInvoker.GetMetaInt("MainObbVersion");
                // Sizes are read as int meta-data and widened to long.
                long MainObbSize = SdkInvoker.GetMetaInt("MainObbSize");
                int PatchObbVersion = SdkInvoker.GetMetaInt("PatchObbVersion");
                long PatchObbSize = SdkInvoker.GetMetaInt("PatchObbSize");

                UnityObbInfo obbInfo = new UnityObbInfo();
                // The same public key is kept both in obbInfo and, on the next line, in
                // UnityDownloaderService.
                obbInfo.SetObbInfo(publicKey, MainObbVersion, MainObbSize, PatchObbVersion, PatchObbSize);

                // 存放APK中的公钥
                UnityDownloaderService.SetPublicKey(publicKey);

                // 检验文件
                if (!SdkInvoker.expansionFilesDelivered(unityActivity, obbInfo)) {
                    // unityObbDownloader is created only here, which enables the connect and
                    // disconnect calls in onResume and onStop. The method returns what
                    // StartDownload reports, and false when checking is off, the files are present
                    // or an error occurred.
                    unityObbDownloader = new UnityObbDownloader();
                    MainObbDownloaderListener downloaderListener = new MainObbDownloaderListener(unityActivity);
                    return unityObbDownloader.StartDownload(unityActivity, downloaderListener);
                }
            }
        }
        catch (Exception e) {
            LogError(e.toString());
        }

        return false;
    }

    public static void QuitApplication() {

        try {
            if (unityActivity != null) {
                // Starts UnityPlayerActivity with ExitApplication set to true instead of finishing
                // the activity here; without a stored activity, nothing happens.
                Intent srvIntent = new Intent(unityActivity, UnityPlayerActivity.class);
                srvIntent.putExtra("ExitApplication", true);
                unityActivity.startActivity(srvIntent);
            }
        } catch (Exception e) {
            LogError(e.toString());
        }
    }

    public static boolean RestartApplication() {

        try {
            if (unityActivity != null) {
                PackageManager pm = unityActivity.getPackageManager();
				// getLaunchIntentForPackage can return null, in which case getComponent throws and
				// the method returns false.
				Intent srvIntent = pm.getLaunchIntentForPackage(unityActivity.getPackageName());
				// makeRestartActivityTask yields an intent that starts the launch component as the
				// root of a new task, clearing the old one.
				Intent intent = Intent.makeRestartActivityTask(srvIntent.getComponent());
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				unityActivity.startActivity(intent);

				// System.exit ends the process right after the launch request, so the return below
				// is not reached in a normal run.
				System.exit(0);

                return true;
            }
        } catch (Exception e) {
            LogError(e.toString());
        }

        return false;
    }

    /**
     * Read from the SdkEnable meta-data value in InitializeSDK.
     */
    public static boolean sdkEnable = false;
    /**
     * Gates both log methods and stays false until InitializeSDK reads the LogEnable meta-data.
     */
    public static boolean logEnable = false;
//////////////////////////////////////////////////////////////////////////////////////////////
    public static void LogError(String log) {
        // A null or empty message, or logEnable being false, prints nothing.
        if (log == null || log.length() == 0)
            return;

        if (!logEnable)
            return;

        // Messages over 4000 characters are split into 4000-character slices, so 9000 characters
        // print as 0–4000, 4000–8000 and 8000–9000. A message of exactly 4000 is printed whole by
        // the else branch. The slices are written at debug level and the whole form at error
        // level.
        if (log.length() > 4000) {
            // 使用Log.d来打印log，一行打印不完，可以分多行打印
            for (int start = 0; start < log.length(); start += 4000) {
                int max = start + 4000;
                if (max >= log.length()) {
                    Log.d("lorvelia.sdk" , log.substring(start, log.length()));
                } else {
                    Log.d("lorvelia.sdk" , log.substring(start, max));
                }
            }
        } else {
            Log.e("lorvelia.sdk", log);
        }
    }

    public static void LogDebug(String log) {
        if (log == null || log.length() == 0)
            return;

        if (!logEnable)
            return;

        // Uses the same slicing as LogError, but here both the sliced and the whole form are
        // written at debug level.
        if (log.length() > 4000) {
            // 使用Log.d来打印log，一行打印不完，可以分多行打印
            for (int start = 0; start < log.length(); start += 4000) {
                int max = start + 4000;
                if (max >= log.length()) {
                    Log.d("lorvelia.sdk" , log.substring(start, log.length()));
                } else {
                    Log.d("lorvelia.sdk" , log.substring(start, max));
                }
            }
        } else {
            Log.d("lorvelia.sdk", log);
        }
    }

    public static boolean HideSplash = false;

    public interface OnPointBalanceCallback {
        void onPointBalanceResult(int code, String message);
    }
}
