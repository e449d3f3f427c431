package com.lorvelia.sdk.system;

import android.content.SharedPreferences;

import com.appsflyer.AppsFlyerProperties;
import com.lorvelia.sdk.Host;
import com.lorvelia.sdk.SdkInvoker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerSystemTest extends Host {
    /** The values of the last event AppsFlyer recorded, once it is `name`. */
    private JSONObject tracked(String name, int count) throws Exception {
        SharedPreferences p = app.getSharedPreferences("appsflyer-data", 0);
        for (int i = 0; i < 60; i++) {
            System.out.println("POLL " + i + " " + p.getString("prev_event_name", null) + " " + p.getInt("appsFlyerInAppEventCount", 0) + " " + p.getLong("prev_event_timestamp", 0));
            settle();
        }
        assertEquals(name, p.getString("prev_event_name", null));
        assertEquals(count, p.getInt("appsFlyerInAppEventCount", 0));
        return new JSONObject(p.getString("prev_event_value", "{}"));
    }

    private static String property(String name) {
        return AppsFlyerProperties.getInstance().getString(name);
    }

    @Test
    public void eventsIdsAndConversionCallbacksGoThroughAppsFlyer() throws Exception {
        start();
        JSONObject awake = tracked("AppAwake", 1);
        assertEquals(SdkInvoker.InvokeObject("getInstallID"), awake.getString("install_id"));
        String uid = SdkInvoker.InvokeObject("getAppsFlyerUID");
        assertEquals(app.getSharedPreferences("appsflyer-data", 0).getString("AF_INSTALLATION", null), uid);
        assertFalse(uid.isEmpty());

        SdkInvoker.InvokeObject("AppAwake");
        SdkInvoker.InvokeObjectArgs("setCustomUserID", "{\"user_id\":\"p-7\"}");
        assertEquals("p-7", property(AppsFlyerProperties.APP_USER_ID));
        SdkInvoker.InvokeObjectArgs("SetCurrencyCode", "{\"currency_code\":\"USD\"}");
        assertEquals("USD", property(AppsFlyerProperties.CURRENCY_CODE));
        SdkInvoker.InvokeObjectArgs("TraceEvent", "{\"event_type\":\"purchase\",\"af_currency\":\"EUR\",\"item\":\"gem\"}");
        assertEquals("EUR", property(AppsFlyerProperties.CURRENCY_CODE));
        JSONObject purchase = tracked("purchase", 2);
        assertEquals("{\"af_currency\":\"EUR\",\"item\":\"gem\"}", purchase.toString());

        SdkInvoker.InvokeObject("AppDownloadExtra");
        assertEquals("1", tracked("extra download completion", 3).getString("extra download completion"));

        AppsFlyerSystem system = (AppsFlyerSystem) SdkInvoker.GetSystem("AppsFlyerSystem");
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("af_status", "Non-organic");
        data.put("is_first_launch", true);
        system.conversionListener.onConversionDataSuccess(data);
        JSONObject success = last("onConversionDataSuccess");
        assertEquals("Non-organic", success.getString("af_status"));
        assertEquals(true, success.getBoolean("is_first_launch"));
        system.conversionListener.onConversionDataFail("no network");
        assertEquals("no network", last("onConversionDataFail").getString("message"));
        system.conversionListener.onAppOpenAttribution(Collections.singletonMap("link", "https://a.b/c"));
        assertEquals("https://a.b/c", last("onAppOpenAttribution").getString("link"));
        system.conversionListener.onAttributionFailure("bad link");
        assertEquals("bad link", last("onAttributionFailure").getString("message"));
    }

    @Test
    public void mapToStringJoinsEntriesInOrder() throws Exception {
        Method m = AppsFlyerSystem.class.getDeclaredMethod("MapToString", Map.class);
        m.setAccessible(true);
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        assertEquals("", m.invoke(new AppsFlyerSystem(), map));
        map.put("a", 1);
        map.put("b", "x");
        map.put("c", null);
        assertEquals("{a:1};{b:x};{c:null}", m.invoke(new AppsFlyerSystem(), map));
    }
}
