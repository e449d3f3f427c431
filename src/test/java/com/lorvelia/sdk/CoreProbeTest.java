package com.lorvelia.sdk;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoreProbeTest extends Host {
    @Test
    public void probe() throws Exception {
        System.out.println("PROBE state=" + Environment.getExternalStorageState() + " dir=" + Environment.getExternalStorageDirectory());
        PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNATURES);
        System.out.println("PROBE sigs=" + (pi.signatures == null ? "null" : pi.signatures.length));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        System.out.println("PROBE net=" + cm.getActiveNetworkInfo());
        System.out.println("PROBE build=" + Build.BRAND + "|" + Build.MODEL + "|" + Build.FINGERPRINT + "|" + Build.HARDWARE+ "|" + Build.CPU_ABI);
        System.out.println("PROBE meta=" + meta() + " " + meta().get("CheckObb").getClass() + " " + meta().get("SdkEnable").getClass()+ " " + meta().get("PublicKey"));
        start();
        for (String n : new String[]{"getNetworkType","getHostAddress","getNetAddress","getMacAddress","getSystemID","getSimOperator","getNetworkOperator","getCountryCode","getAvailMemory","getTotalMemory","isEmulator","getSignatureMd5","GetCertificateSHA1Finger","getDPI","getScreenWidth","getScreenHeight","getBuildVersion","GetRomAbsolutePath","GetSDAbsolutePath","GetRomFreeSpaceSize","GetSdFreeSpaceSize","getPrefTable","hasNotchAtVivo","getInstallID"})
            System.out.println("PROBE " + n + " -> " + SdkInvoker.InvokeObject(n));
        System.out.println("PROBE msgs=" + com.unity3d.player.UnityPlayer.messages.size());
        for (String[] m : com.unity3d.player.UnityPlayer.messages) System.out.println("PROBE m " + m[0] + " " + m[2]);
    }
}
