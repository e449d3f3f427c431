package com.lorvelia.sdk.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lorvelia.sdk.SdkInvoker;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class PhoneUtils {
    public static final String TAG = "PhoneUtils";

    /**
     * Labels returned by getNetworkType; NET_UNKNOWN covers no connected network and any type
     * other than Wi-Fi or mobile, such as Ethernet, while unmapped mobile subtypes return the
     * platform subtype name instead.
     */
    public static final String NET_WIFI = "WIFI";
    public static final String NET_2G = "2G";
    public static final String NET_3G = "3G";
    public static final String NET_4G = "4G";
    public static final String NET_UNKNOWN = "UNKNOWN";

    /**
     * Bit masks for the reflective isFeatureSupport call; hasNotchAtVivo passes only VIVO_NOTCH.
     */
    static int VIVO_NOTCH = 0x00000020;// 是否有刘海
    static int VIVO_FILLET = 0x00000008;// 是否有圆角

    /**
     * 签名读取
     */
    public static String getSignatureMd5(Context context) {
        // Stays "" when the package lookup throws; otherwise it becomes the
        // Signature.toCharsString hex text of every signing certificate joined in array order,
        // with no digest computed here.
        String signatureMd5 = "";
        try {
            String packName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            StringBuilder builders = new StringBuilder();
            for (Signature signature : signatures) {
                builders.append(signature.toCharsString());
            }
            signatureMd5 = builders.toString();
        } catch (Exception e) {
            SdkInvoker.LogError(e.toString());
        }
        return signatureMd5;
    }

    public static synchronized String getAppName(Context context) {

        try {

            PackageManager packageManager = context.getPackageManager();

            // Goes through the label resource id, so a label given as a literal string (labelRes
            // 0) makes getString throw and the method returns null.
            int labelRes = packageManager.getPackageInfo(context.getPackageName(), 0).applicationInfo.labelRes;

            return context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String getCpuName() {
        // An x86 ABI returns "Intel" without touching /proc.
        if (Build.CPU_ABI.equalsIgnoreCase("x86"))
            return "Intel";
        try {
            byte[] bytes = new byte[1024];
            RandomAccessFile randomAccessFile = new RandomAccessFile("/proc/cpuinfo", "r");
            // A single read fills at most 1024 bytes, so a longer cpuinfo comes back cut at 1024
            // bytes.
            randomAccessFile.read(bytes);
            randomAccessFile.close();
            String cpuInfo = new String(bytes);
            // The buffer starts zero-filled, so the first NUL marks the end of the bytes actually
            // read; with 300 bytes read the result is substring(0, 300).
            int i = cpuInfo.indexOf(0);
            if (i != -1) {
                cpuInfo = cpuInfo.substring(0, i);
            }
            return cpuInfo;
        } catch (IOException e) {
            SdkInvoker.LogError(e.toString());
        }
        return "";
    }

    public static boolean isEmulator() {
        boolean isEmulator = false;
        try {

            // True when any one build property matches a listed emulator or test-key pattern; an
            // exception while reading them leaves false.
            isEmulator =
                    Build.FINGERPRINT.startsWith("generic")
                            || Build.FINGERPRINT.toLowerCase().contains("vbox")
                            || Build.FINGERPRINT.toLowerCase().contains("test-keys")
                            || Build.MODEL.contains("google_sdk")
                            || Build.MODEL.contains("Emulator")
                            || Build.MODEL.contains("Android SDK built for x86")
                            || Build.MANUFACTURER.contains("Genymotion")
                            || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                            || "google_sdk".equals(Build.PRODUCT);

            return isEmulator;


        } catch (Exception e) {
            SdkInvoker.LogError(e.toString());
        }

        return isEmulator;
    }

    private Boolean IsEmpty(String value) {
        return null == value || value.length() == 0;
    }

    public static String getUUID(Context context) {


        try {

            // The first call creates a random UUID and stores it under "install_id", and later
            // calls read it back, so the id stays the same until that storage is cleared; if
            // storage throws, "" is returned.
            if (FileSharedPreferences.contains("install_id")) {
                return FileSharedPreferences.getString("install_id", "");
            }
            String installId = UUID.randomUUID().toString();
            SdkInvoker.LogError("install_id:\t" + installId);
            FileSharedPreferences.putString("install_id", installId);
            return installId;
        } catch (Exception e) {
            SdkInvoker.LogError(e.toString());
        }


        return "";
    }

    public static int getWidthPixels(Context context) {
        // 0 is also the fallback when resources cannot be read, so a caller cannot tell it from a
        // real reading; the other metric getters below behave the same way.
        int width = 0;
        try {
            width = context.getResources().getDisplayMetrics().widthPixels;
        } catch (Exception e) {
            SdkInvoker.LogError(e.toString());
        }
        return width;
    }

    public static int getHeightPixels(Context context) {
        int height = 0;
        try {
            height = context.getResources().getDisplayMetrics().heightPixels;
        } catch (Exception e) {
            SdkInvoker.LogError(e.toString());
        }
        return height;
    }

    public static int getDPI(Context context) {
        int dpi = 0;
        try {
            dpi = context.getResources().getDisplayMetrics().densityDpi;
        } catch (Exception e) {
            SdkInvoker.LogError(e.toString());
        }
        return dpi;
    }

    public static float getDensity(Context context) {
        float density = 0;
        try {
            density =  context.getResources().getDisplayMetrics().density;
        } catch (Exception e) {
            SdkInvoker.LogError(e.toString());
        }
        return density;
    }

    public static int dip2px(Context context, float dipValue) {
        try {
            final float scale = context.getResources().getDisplayMetrics().density;
            // Adding 0.5 before the int cast rounds positive values to nearest: 10 dp at density
            // 2.75 gives 27.5 + 0.5, so 28 px; a negative input is truncated toward zero instead,
            // so -10 dp gives -27.
            return (int) (dipValue * scale + 0.5f);
        } catch (Exception e) {
            SdkInvoker.LogError(e.toString());
        }
        return 0;
    }

    public static String getAvailMemory(Context context) {// 获取android当前可用内存大小

        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);

            // availMem is in bytes and is returned as a decimal string.
            return "" + mi.availMem;

        } catch (Exception e) {
            SdkInvoker.LogError(e.toString());
        }
        return "";
    }

    public static String getTotalMemory(Context context) {
        long total = 0;
        try {
            FileReader fileReader = new FileReader("/proc/meminfo");
            BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
            // Expects the first line to be the total, such as "MemTotal:  3891234 kB"; splitting
            // on whitespace gives ["MemTotal:", "3891234", "kB"], so fields[1] holds the kB count.
            String memTotalLine = bufferedReader.readLine();
            String[] fields = memTotalLine.split("\\s+");

            for (String num : fields) {
                // Only logs each field, with the line itself as the tag; it has no effect on the
                // result.
                Log.i(memTotalLine, num + "\t");
            }

            int totalKb = Integer.parseInt(fields[1]);
            // The long multiply keeps large totals from overflowing int: 3891234 kB becomes
            // 3984623616 bytes. An IOException yields "0", while a NumberFormatException or a null
            // line is not caught here and reaches the caller.
            total = totalKb * 1024L;

            bufferedReader.close();
        } catch (IOException e) {
            SdkInvoker.LogError(e.toString());
        }

        return "" + total;
    }

    public static String getPackageName(Context context) {
        try {
            return context.getPackageName();
        } catch (Exception e) {
            SdkInvoker.LogError(e.toString());
        }
        return "";
    }

    public static String getAppVersion(Context context) {
        String appVersion = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (null != packageInfo) {
                // versionCode is returned as a decimal string; "" means the package lookup failed.
                appVersion = packageInfo.versionCode + "";
            }

        } catch (PackageManager.NameNotFoundException e) {
            SdkInvoker.LogError(e.toString());
        }
        return appVersion;
    }

    public static String getAppVersionName(Context context) {
        String appVersionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (null != packageInfo) {
                // versionName can itself be null when the manifest sets none, and it is passed
                // through unchanged.
                appVersionName = packageInfo.versionName;
            }

        } catch (PackageManager.NameNotFoundException e) {
            SdkInvoker.LogError(e.toString());
        }
        return appVersionName;
    }

    public static String getHostAddress(Context context) {

        if (context == null)
            return "0.0.0.0";

        ConnectivityManager connectMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            NetworkInfo networkInfo = connectMgr.getActiveNetworkInfo();

            if (networkInfo == null || !networkInfo.isConnected()) {
                return "0.0.0.0";
            }

            return getHostAddress(context, networkInfo);
        } catch (Exception e) {
            SdkInvoker.LogError(e.toString());
        }


        return "0.0.0.0";
    }

    public static String getNetAddress(Context context) {

        if (context == null)
            return "0.0.0.0";

        ConnectivityManager connectMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            NetworkInfo networkInfo = connectMgr.getActiveNetworkInfo();

            if (networkInfo == null || !networkInfo.isConnected()) {
                return "0.0.0.0";
            }

            return getNetAddress();
        } catch (Exception e) {
            SdkInvoker.LogError(e.toString());
        }


        return "0.0.0.0";
    }

    /**
     * For mobile and Ethernet, every non-loopback address on every interface is scanned. The first
     * IPv4 address is preferred over the first IPv6, and enumeration order decides which interface
     * wins. Wi-Fi reads the address from WifiManager instead.
     */
    public static String getHostAddress(Context context, NetworkInfo networkInfo) {
        if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            String ipv4 = null;
            String ipv6 = null;

            try {
                // A SocketException ends the scan early but keeps any address already found.
                for (Enumeration<NetworkInterface> en = NetworkInterface
                        .getNetworkInterfaces(); en.hasMoreElements(); ) {
                    NetworkInterface intf = en.nextElement();

                    for (Enumeration<InetAddress> enumIpAddr = intf
                            .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {

                            // The two checks are independent, so one pass records the first
                            // address of each family; an IPv6 fallback may carry a "%" scope
                            // suffix from getHostAddress.
                            if (ipv4 == null && inetAddress instanceof Inet4Address) {
                                ipv4 = inetAddress.getHostAddress();
                            }
                            if (ipv6 == null && inetAddress instanceof Inet6Address) {
                                ipv6 = inetAddress.getHostAddress();
                            }
                        }
                    }
                }
            } catch (SocketException e) {
                e.printStackTrace();
                SdkInvoker.LogError(e.toString());
            }

            if (ipv4 != null && ipv4.length() > 0) {
                return ipv4;
            }
            if (ipv6 != null && ipv6.length() > 0) {
                return ipv6;
            }
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ip = wifiInfo.getIpAddress();

            return intIP2StringIP(ip);

        } else if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
            // Ethernet uses the same first-IPv4-else-IPv6 scan as the mobile branch.
            String ipv4 = null;
            String ipv6 = null;

            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface
                        .getNetworkInterfaces(); en.hasMoreElements(); ) {
                    NetworkInterface intf = en.nextElement();

                    for (Enumeration<InetAddress> enumIpAddr = intf
                            .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {

                            if (ipv4 == null && inetAddress instanceof Inet4Address) {
                                ipv4 = inetAddress.getHostAddress();
                            }
                            if (ipv6 == null && inetAddress instanceof Inet6Address) {
                                ipv6 = inetAddress.getHostAddress();
                            }
                        }
                    }
                }
            } catch (SocketException e) {
                e.printStackTrace();
                SdkInvoker.LogError(e.toString());
            }

            if (ipv4 != null && ipv4.length() > 0) {
                return ipv4;
            }
            if (ipv6 != null && ipv6.length() > 0) {
                return ipv6;
            }


        }

        // Reached when a scan finds no address, or when the network type is not mobile, Wi-Fi or
        // Ethernet.
        return "0.0.0.0";

    }

    private static String intIP2StringIP(int ip) {
        return (ip & 0xFF) + "." +
                ((ip >> 8) & 0xFF) + "." +
                ((ip >> 16) & 0xFF) + "." +
                (ip >> 24 & 0xFF);
    }

    public static String getNetAddress() {
        String cip = "";

        try {
            URL infoUrl = new URL("http://www.google.com");
            HttpURLConnection conn = (HttpURLConnection) infoUrl.openConnection();
            conn.setUseCaches(false);
            conn.setRequestMethod("GET");
            // 设置header
            conn.setRequestProperty("user-agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/51.0.2704.7 Safari/537.36");

            // Only a 200 response is read; the body, with newlines kept, must be a JSON object
            // whose "code" is "0" for data.ip to be used, and any other shape throws a
            // JSONException that leaves cip as "".
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                InputStream inStream = conn.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(inStream));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = br.readLine()) != null) {
                    line += "\n";
                    sb.append(line);
                }
                br.close();

                JSONObject jsoRoot = new JSONObject(sb.toString());
                String code = jsoRoot.getString("code");

                // The whole response body is logged at error level.
                Log.e(TAG, "提示：" + sb.toString());

                if (code.equals("0")) {
                    JSONObject jso = jsoRoot.getJSONObject("data");
                    cip = jso.getString("ip");
                }
            }
            conn.disconnect();
        } catch (Exception e) {
            SdkInvoker.LogError(e.toString());
        }

        return cip;
    }

    public static String getMacAddressFromIp(Context context) {
        // 根据IP地址获取MAC地址
        String strMacAddr = "";

        try {
            // 获取IP地址
            InetAddress ip = InetAddress.getByName(getHostAddress(context));
            NetworkInterface networkInterface = NetworkInterface.getByInetAddress(ip);

            byte[] mac = networkInterface.getHardwareAddress();
            StringBuilder buffer = new StringBuilder();
            for (byte octet : mac) {
                // %02X on a Byte adds 256 to negative values, so each octet prints as two
                // upper-case hex digits, for example 0xA4 as "A4"; the trailing colon is then
                // removed.
                buffer.append(String.format("%02X:", octet));
            }
            if (buffer.length() > 0) {
                buffer.deleteCharAt(buffer.length() - 1);
            }
            strMacAddr = buffer.toString();


        } catch (Exception e) {
            e.printStackTrace();
        }
        return strMacAddr;
    }

    public static String getSimOperator(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The SIM operator is the MCC followed by the MNC, for example "310260"; "" on
            // failure.
            return telephonyManager.getSimOperator();
        } catch (Exception e) {
            SdkInvoker.LogError(e.toString());
        }
        return "";
    }

    public static String getAndroidID(Context context) {

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return "";
        }
        // Reads the "android_id" key through Settings.System; a null or empty value becomes "".
        // There is no try/catch here, so a null context throws.
        String androidId = Settings.System.getString(contentResolver, "android_id");

        if (androidId == null || androidId.length() == 0) {
            return "";
        }

        return androidId;
    }

    public static String getNetworkOperator(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // MCC plus MNC of the registered network, which can differ from the SIM operator while
            // roaming.
            return telephonyManager.getNetworkOperator();
        } catch (Exception e) {
            SdkInvoker.LogError(e.toString());
        }
        return "";
    }

    public static String getSubscriber(Context context) {
        String subscriberID = "";
        try {
            // getSubscriberId needs phone-state permission; only a SecurityException is caught,
            // giving "", and the call may also return null.
            subscriberID = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
        } catch (SecurityException e) {
            SdkInvoker.LogError(e.toString());
        }
        return subscriberID;
    }

    public static String getCountryCode(Context context) {
        // Has no try/catch; the SIM country ISO code is upper-cased ("us" becomes "US"), and an
        // empty value falls back to the default locale's country, which may itself be "".
        String countryCode = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso().toUpperCase();

        if (null == countryCode || countryCode.length() == 0) {
            countryCode = Locale.getDefault().getCountry();
        } else {
            countryCode = countryCode.trim();

        }

        return countryCode;
    }

    public static String getNetworkType(Context context) {
        String networkTypeName = NET_UNKNOWN;

        try {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkinfo = connMgr.getActiveNetworkInfo();
            if (networkinfo == null || !networkinfo.isConnected()) {
                //無网
                return networkTypeName;
            }

            if (networkinfo.getType() == ConnectivityManager.TYPE_WIFI) {
                networkTypeName = NET_WIFI;
            } else if (networkinfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                String subtypeName = networkinfo.getSubtypeName();

                int networkType = networkinfo.getSubtype();
                // Known 2G, 3G and LTE subtypes map to their fixed labels; anything else goes to
                // default, where the subtype name decides.
                switch (networkType) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        networkTypeName = NET_2G;
                        break;

                    case TelephonyManager.NETWORK_TYPE_LTE:
                        networkTypeName = NET_4G;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        networkTypeName = NET_3G;
                        break;
                    default:
                        // "TD-SCDMA", "WCDMA" and "CDMA2000" count as 3G; any other name is
                        // returned as the raw subtype name rather than NET_UNKNOWN.
                        if (subtypeName.equalsIgnoreCase("TD-SCDMA") ||
                                subtypeName.equalsIgnoreCase("WCDMA") ||
                                subtypeName.equalsIgnoreCase("CDMA2000")) {
                            networkTypeName = NET_3G;
                        } else {
                            networkTypeName = subtypeName;
                        }
                        break;
                }
            }

        } catch (Exception e) {
            SdkInvoker.LogError(e.toString());
        }
        return networkTypeName;
    }

    /**
     * 通过反射调用诸如vivo等手机品牌方是否有刘海
     */
    public static Boolean hasNotchAtVivo(Activity activity) {
        Boolean ret = false;
        if (activity == null) {
            return ret;
        }
        try {
            // Loads the vendor class through the activity's class loader and invokes its static
            // isFeatureSupport(int) with VIVO_NOTCH; on devices without that class or method the
            // error is logged and false is returned.
            ClassLoader classLoader = activity.getClassLoader();
            @SuppressWarnings("rawtypes")
            Class FtFeature = classLoader.loadClass("android.util.FtFeature");
            @SuppressWarnings("unchecked")
            Method method = FtFeature.getDeclaredMethod("isFeatureSupport", int.class);
            ret = (Boolean) method.invoke(FtFeature, VIVO_NOTCH);

        } catch (ClassNotFoundException e) {
            Log.e("Notch", "hasNotchAtVivo ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("Notch", "hasNotchAtVivo NoSuchMethodException");
        } catch (Exception e) {
            Log.e("Notch", "hasNotchAtVivo Exception");
        } finally {
            return ret;
        }
    }

    public static Boolean hasNotchAtOPPO(Activity activity) {
        // True when the package manager lists this vendor feature string; unlike hasNotchAtVivo, a
        // null activity throws here.
        return activity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

}
