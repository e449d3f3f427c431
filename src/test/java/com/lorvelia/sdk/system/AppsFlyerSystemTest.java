package com.lorvelia.sdk.system;

import android.content.SharedPreferences;

import com.appsflyer.AppsFlyerProperties;
import com.lorvelia.sdk.Host;
import com.lorvelia.sdk.SdkInvoker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerSystemTest extends Host {
    private void dump(String when) {
        SharedPreferences p = app.getSharedPreferences("appsflyer-data", 0);
        System.out.println("AF " + when + " " + p.getAll());
        System.out.println("AFP " + AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.CURRENCY_CODE) + " " + AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));
    }
    @Test
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        dump("before");
        controller = org.robolectric.Robolectric.buildActivity(com.lorvelia.sdk.UnityPlayerActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        activity = controller.get();
        dump("after setup");
        settle();
        dump("after settle");
        SdkInvoker.InvokeObjectArgs("TraceEvent", "{\"event_type\":\"purchase\",\"af_currency\":\"EUR\",\"item\":\"gem\"}");
        dump("after trace");
        settle();
        dump("after trace settle");
        SdkInvoker.InvokeObject("AppAwake");
        SdkInvoker.InvokeObject("AppDownloadExtra");
        dump("after extra");
        System.out.println("UID " + SdkInvoker.InvokeObject("getAppsFlyerUID"));
        System.out.println("MSG " + com.unity3d.player.UnityPlayer.messages.size());
    }
}
