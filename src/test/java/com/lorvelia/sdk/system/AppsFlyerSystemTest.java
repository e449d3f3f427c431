/*
 * Drives the SDK's AppsFlyer bridge through SdkInvoker by method name and checks the outcome in
 * AppsFlyer's own state: the event name, count and values it keeps in its "appsflyer-data"
 * preferences, and the user ID and currency it keeps in AppsFlyerProperties. Before each test, the
 * static mapping of FileSharedPreferences is cleared so that state left by an earlier test does
 * not carry over. The first test must make its calls in order, because each recorded event raises
 * the in-app event count that tracked() waits for. It then invokes the conversion listener
 * directly and reads what the SDK sent with last(). The second test reaches the private
 * MapToString through reflection.
 */
package com.lorvelia.sdk.system;

import android.content.SharedPreferences;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.lorvelia.sdk.Host;
import com.lorvelia.sdk.SdkInvoker;
import com.lorvelia.sdk.core.FileSharedPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerSystemTest extends Host {
    /** The values of the last event AppsFlyer recorded, once it is `name`, the count-th of the install. */
    private JSONObject tracked(String name, int count) throws Exception {
        // AppsFlyer records events asynchronously. The loop polls up to 150 times, calling
        // settle() between checks, until both the last event name and the running count match. The
        // assertions after the loop then show which of the two never arrived.
        SharedPreferences p = app.getSharedPreferences("appsflyer-data", 0);
        for (int i = 0; i < 150 && !(name.equals(p.getString("prev_event_name", null))
                && count == p.getInt("appsFlyerInAppEventCount", 0)); i++)
            settle();
        assertEquals(name, p.getString("prev_event_name", null));
        assertEquals(count, p.getInt("appsFlyerInAppEventCount", 0));
        // prev_event_value holds the event values as JSON text; when nothing is stored, the "{}"
        // default gives an empty object.
        return new JSONObject(p.getString("prev_event_value", "{}"));
    }

    private static String property(String name) {
        return AppsFlyerProperties.getInstance().getString(name);
    }

    // The file mirror that an earlier test loaded stays in a static field and would hold the first-run flag.
    @Before
    public void forgetEarlierRuns() throws Exception {
        Field mapping = FileSharedPreferences.class.getDeclaredField("mapping");
        mapping.setAccessible(true);
        // The field is static, so set takes a null target; nulling it makes the next start read
        // the preferences afresh instead of reusing the mirror already loaded.
        mapping.set(null, null);
    }

    @Test
    public void eventsIdsAndConversionCallbacksGoThroughAppsFlyer() throws Exception {
        start();
        JSONObject awake = tracked("AppAwake", 1);
        // The install ID the SDK reports must equal the install_id sent with the first AppAwake
        // event, the one tracked() saw as count 1.
        assertEquals(SdkInvoker.InvokeObject("getInstallID"), awake.getString("install_id"));
        String uid = SdkInvoker.InvokeObject("getAppsFlyerUID");
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(app), uid);
        // The uid must be two runs of digits joined by a hyphen. The uid is passed as the failure
        // message, so a mismatch shows its value.
        assertTrue(uid, uid.matches("\\d+-\\d+"));

        // The purchase below is awaited as event 2, so this second AppAwake call is expected not
        // to record a new in-app event.
        SdkInvoker.InvokeObject("AppAwake");
        SdkInvoker.InvokeObjectArgs("setCustomUserID", "{\"user_id\":\"p-7\"}");
        assertEquals("p-7", property(AppsFlyerProperties.APP_USER_ID));
        SdkInvoker.InvokeObjectArgs("SetCurrencyCode", "{\"currency_code\":\"USD\"}");
        assertEquals("USD", property(AppsFlyerProperties.CURRENCY_CODE));
        SdkInvoker.InvokeObjectArgs("TraceEvent", "{\"event_type\":\"purchase\",\"af_currency\":\"EUR\",\"item\":\"gem\"}");
        // The af_currency inside TraceEvent's payload overrides the USD set just before it, so the
        // property reads EUR after the call.
        assertEquals("EUR", property(AppsFlyerProperties.CURRENCY_CODE));
        JSONObject purchase = tracked("purchase", 2);
        // event_type names the event and is not kept among its values: only af_currency and item
        // remain, giving a length of 2.
        assertEquals(2, purchase.length());
        assertEquals("EUR", purchase.getString("af_currency"));
        assertEquals("gem", purchase.getString("item"));

        SdkInvoker.InvokeObject("AppDownloadExtra");
        // AppDownloadExtra is recorded as the third event, and its only checked value is its own
        // name mapped to "1".
        assertEquals("1", tracked("extra download completion", 3).getString("extra download completion"));

        AppsFlyerSystem system = (AppsFlyerSystem) SdkInvoker.GetSystem("AppsFlyerSystem");
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("af_status", "Non-organic");
        data.put("is_first_launch", true);
        // The listener is called directly with a prepared map rather than waiting for AppsFlyer.
        // Each callback's data reaches the host under the callback's name.
        system.conversionListener.onConversionDataSuccess(data);
        JSONObject success = last("onConversionDataSuccess");
        assertEquals("Non-organic", success.getString("af_status"));
        assertTrue(success.getBoolean("is_first_launch"));
        system.conversionListener.onConversionDataFail("no network");
        // Both failure callbacks pass their text on under the key "message".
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
        // An empty map gives the empty string.
        assertEquals("", m.invoke(new AppsFlyerSystem(), map));
        map.put("a", 1);
        map.put("b", "x");
        map.put("c", null);
        // Each entry becomes {key:value}, and entries are joined by ';' in the map's iteration
        // order, which a LinkedHashMap keeps as insertion order. A null value prints as "null".
        assertEquals("{a:1};{b:x};{c:null}", m.invoke(new AppsFlyerSystem(), map));
    }
}
