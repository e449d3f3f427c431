/*
 * Checks the bridge calls that report channel, SDK info, provider app versions, user info and
 * feedback. call runs a handler synchronously and then settles, so that messages sent later from
 * other threads have reached Unity; install adds a package under the com.zalsabex.provider prefix.
 */
package com.lorvelia.sdk;

import android.content.pm.PackageInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlatformInfoTest extends Host {
    static String call(String name, String json) {
        String ret = SdkInvoker.InvokeObjectArgs(name, json);
        settle();
        return ret;
    }

    /**
     * GetGarenaApp and the others answer with the installed package's versionName, or with "not
     * installed" when no such package exists.
     */
    void install(String provider, String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.zalsabex.provider." + provider;
        info.versionName = version;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void platformInfoAnswersFromTheSdkThePackagesAndTheSession() throws Exception {
        grantStorage();
        start();
        assertEquals("standin", call("GetChannel", "{}"));
        assertEquals("1.0-test", call("GetMsdkInfo", "{}"));
        for (String app : new String[]{"GetGarenaApp", "GetLineApp", "GetFBApp"})
            assertEquals("not installed", call(app, "{}"));
        install("garena", "3.1");
        install("line", "9.2");
        install("facebook", "400.0");
        assertEquals("3.1", call("GetGarenaApp", "{}"));
        assertEquals("9.2", call("GetLineApp", "{}"));
        assertEquals("400.0", call("GetFBApp", "{}"));

        // The open_id from the guest login's session message must come back in the onUserInfo
        // message.
        call("LoginToGuest", "{}");
        String openId = last("onSessionProcessed").getString("open_id");
        call("GetUserInfo", "{}");
        assertEquals("{\"flag\":0,\"platform\":2,\"openID\":\"" + openId
                + "\",\"nickName\":\"\",\"iconURL\":\"\",\"gender\":0}", last("onUserInfo").toString());
        call("Feedback", "{\"feedInfo\":\"nice game\"}");
        JSONObject f = last("onFeedbackResult");
        assertEquals("feedback", f.getString("source"));
        assertEquals(2, f.getInt("flag"));
        // Host answers every web request with 503, so feedback fails, and the message counts the
        // nine characters of "nice game" as not sent.
        assertEquals("feedback service is not reachable; 9 characters not sent", f.getString("message"));
        assertEquals("-1", f.getString("status"));

        finish();
        // The meta-data is changed between finish and start, as a build would change it, and
        // GetMsdkInfo then gives the production string.
        meta().putBoolean("SdkDebug", false);
        start();
        assertEquals("1.0-production", call("GetMsdkInfo", "{}"));
    }
}
