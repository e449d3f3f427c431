/*
 * Connects Unity calls to the AppsFlyer attribution library. OnEntry stores the activity,
 * initializes and starts tracking with a key read from metadata, and registers six named handlers
 * with SdkInvoker that call the methods below. OnLeave unregisters the same six names. Tracked
 * events from Unity and the two built-in device-info events all go through TrackEvent. Attribution
 * results from the library return to Unity through the conversion listener passed to init. Most
 * methods check the stored activity or library instance for null and then do nothing or return an
 * empty string.
 */
package com.lorvelia.sdk.system;

import android.app.Activity;
import android.os.Build;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.lorvelia.sdk.SdkInvoker;
import com.lorvelia.sdk.core.ArgsList;
import com.lorvelia.sdk.core.ArgsRunable;
import com.lorvelia.sdk.core.PhoneUtils;
import com.lorvelia.sdk.core.UnityNotifier;
import com.lorvelia.sdk.core.UserSharedPreference;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerSystem implements ISystem {

    /**
     * Set in OnEntry before RunAppsFlyer, which needs it for the application context; it stays
     * null if OnEntry never ran.
     */
    private Activity unityActivity = null;
    /**
     * Non-null once getInstance has returned in RunAppsFlyer; the setters and TrackEvent treat
     * null as "not set up" and skip their work.
     */
    private AppsFlyerLib appsFlyer = null;

    @Override
    public void OnEntry(Activity activity) {
        unityActivity = activity;
        // The activity must be stored first, because RunAppsFlyer returns early while it is null.
        RunAppsFlyer(SdkInvoker.GetMetaString("AppsFlyerKey"));

        SdkInvoker.RegisterMethod("TraceEvent", new ArgsRunable() {
            public void run(ArgsList args) {
                // The event type travels inside the argument list and is removed before
                // conversion. For example, {event_type: purchase, price: 3} is tracked as event
                // purchase with only price in its values.
                String eventType = args.getString("event_type");
                args.remove("event_type");
                TrackEvent(eventType, args.toMap());
            }
        });

        SdkInvoker.RegisterMethod("setCustomUserID", new ArgsRunable() {
            public void run(ArgsList args) {
                String userID = args.getString("user_id");
                SetCustomUserID(userID);
            }
        });

        SdkInvoker.RegisterMethod("SetCurrencyCode", new ArgsRunable() {
            public void run(ArgsList args) {
                String currencyCode = args.getString("currency_code");
                SetCurrencyCode(currencyCode);
            }
        });

        SdkInvoker.RegisterMethod("getAppsFlyerUID", new ArgsRunable() {
            public void run(ArgsList args) {
                // The result reaches the caller through SetReturn rather than a return value; it
                // is an empty string until the library is set up.
                this.SetReturn(getAppsFlyerUID());
            }
        });

        SdkInvoker.RegisterMethod("AppAwake", new ArgsRunable() {
            public void run(ArgsList args) {
                AppAwake();
            }
        });

        SdkInvoker.RegisterMethod("AppDownloadExtra", new ArgsRunable() {
            public void run(ArgsList args) {
                AppDownloadExtra();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Unregisters exactly the six names registered in OnEntry; nothing here stops tracking or
     * clears the fields.
     */
    @Override
    public void OnLeave() {
        
        SdkInvoker.UnregisterMethod("AppAwake");
        SdkInvoker.UnregisterMethod("AppDownloadExtra");

        SdkInvoker.UnregisterMethod("TraceEvent");
        SdkInvoker.UnregisterMethod("setCustomUserID");
        SdkInvoker.UnregisterMethod("SetCurrencyCode");
        SdkInvoker.UnregisterMethod("getAppsFlyerUID");
    }
    /**
     * Exceptions are logged, not rethrown, so OnEntry still registers its handlers. appsFlyer is
     * assigned before init, so it stays non-null even if init or startTracking throws.
     */
    public void RunAppsFlyer(String appKey) {
        if(unityActivity == null ) {
            return;
        }


        try {
            appsFlyer = AppsFlyerLib.getInstance();
            appsFlyer.init(appKey, conversionListener, unityActivity.getApplicationContext());
            appsFlyer.startTracking(unityActivity.getApplication());

        } catch (Exception e) {
            SdkInvoker.LogError(e.toString());
        }
    }

    public void SetCustomUserID(String userID) {
        if(appsFlyer != null) {
            appsFlyer.setCustomerUserId(userID);
        }
    }

    public void SetCurrencyCode(String code) {
        if(appsFlyer != null) {
            appsFlyer.setCurrencyCode(code);
        }
    }

    /**
     * Needs both the activity, which is passed to the library, and the library instance; if either
     * is missing it returns an empty string.
     */
    public String getAppsFlyerUID() {
        if(unityActivity == null) {
            return "";
        }

        if(appsFlyer != null) {
            return appsFlyer.getAppsFlyerUID(unityActivity);
        } else {
            return "";
        }
    }

    /**
     * Sends AppAwake only while the stored first-awake flag is unset. The flag is written before
     * tracking, so a later call skips the event whether or not this one reached the library.
     */
    public void AppAwake() {
        if(!UserSharedPreference.IsAppFirstAwake(unityActivity)) {
            UserSharedPreference.setFirstAppAwake(unityActivity, true);

            // account_id and device_id are sent as empty strings; the other values come from
            // PhoneUtils and Build.DEVICE.
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("account_id", "");
            eventValue.put("IP_region", PhoneUtils.getCountryCode(unityActivity));
            eventValue.put("device_id", "");
            eventValue.put("install_id", PhoneUtils.getUUID(unityActivity));
            eventValue.put("system_id", PhoneUtils.getAndroidID(unityActivity));
            eventValue.put("device_model", Build.DEVICE);
            eventValue.put("mac_address", PhoneUtils.getMacAddressFromIp(unityActivity));
            eventValue.put("net_address", PhoneUtils.getHostAddress(unityActivity));
            eventValue.put("build_version", PhoneUtils.getAppVersion(unityActivity));
            TrackEvent("AppAwake", eventValue);
        }
    }

    /**
     * Unlike AppAwake, this runs on every call with no stored flag. Its values also carry
     * event_type and a "1" stored under the event name itself, because the map does not pass
     * through the TraceEvent handler.
     */
    public void AppDownloadExtra() {

        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("event_type", "extra download completion");
        eventValue.put("extra download completion", "1");
        eventValue.put("account_id", "");
        eventValue.put("IP_region", PhoneUtils.getCountryCode(unityActivity));
        eventValue.put("device_id", "");
        eventValue.put("install_id", PhoneUtils.getUUID(unityActivity));
        eventValue.put("system_id", PhoneUtils.getAndroidID(unityActivity));
        eventValue.put("device_model", Build.DEVICE);
        eventValue.put("mac_address", PhoneUtils.getMacAddressFromIp(unityActivity));
        eventValue.put("net_address", PhoneUtils.getHostAddress(unityActivity));
        eventValue.put("build_version", PhoneUtils.getAppVersion(unityActivity));
        TrackEvent("extra download completion", eventValue);
    }

    /**
     * Joins the entries as {key:value} pairs separated by semicolons, in the map's iteration
     * order. For example, {a=1, b=2} gives {a:1};{b:2}, and an empty map gives an empty string.
     */
    private String MapToString(final Map<String, Object> userData) {
        String mapText = "";
        for(Map.Entry<String, Object> entry : userData.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            if(mapText.length() > 0) {
                mapText += ";";
            }
            mapText += "{" + key;
            mapText += ":";
            mapText += value;
            mapText += "}";
        }
        return mapText;
    }

    /**
     * Returns silently until the library instance exists. An af_currency entry also sets the
     * library-wide currency code. A non-String value there fails the cast and is logged, but the
     * event is still sent because each step has its own try block.
     */
    public void TrackEvent(String eventType, Map<String, Object> eventValue) {
        if(appsFlyer == null) {
            return;
        }

        try {
            if( eventValue.containsKey("af_currency")) {
                String code = (String) eventValue.get("af_currency");
                appsFlyer.setCurrencyCode(code);
            }
        } catch (Exception e) {
            SdkInvoker.LogError(e.toString());
        }

        try {
            appsFlyer.trackEvent(unityActivity.getApplicationContext(), eventType, eventValue);
        } catch (Exception e) {
            SdkInvoker.LogError(e.toString());
        }
    }

    // Forwards attribution callbacks to Unity
    AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
        @Override
        public void onConversionDataSuccess(Map<String, Object> conversionDataMap) {
            try {
                ArgsList result = new ArgsList();
                // Copies each entry into an ArgsList so Unity receives the conversion data under
                // the same keys. Any exception is logged and then nothing is sent.
                for(String key : conversionDataMap.keySet()) {
                    result.put(key, conversionDataMap.get(key));
                }
                UnityNotifier.SendMessage("onConversionDataSuccess", result);
            } catch (Exception e) {
                SdkInvoker.LogError(e.toString());
            }
        }

        @Override
        public void onConversionDataFail(String errorMessage) {
            try {
                ArgsList result = new ArgsList();
                // A failure reaches Unity as a single message entry.
                result.put("message", errorMessage);
                UnityNotifier.SendMessage("onConversionDataFail", result);
            } catch (Exception e) {
                SdkInvoker.LogError(e.toString());
            }
        }

        @Override
        public void onAppOpenAttribution(Map<String, String> attributionDataMap) {
            try {
                ArgsList result = new ArgsList();
                for(String key : attributionDataMap.keySet()) {
                    result.put(key, attributionDataMap.get(key));
                }
                UnityNotifier.SendMessage("onAppOpenAttribution", result);
            } catch (Exception e) {
                SdkInvoker.LogError(e.toString());
            }
        }

        @Override
        public void onAttributionFailure(String errorMessage) {
            try {
                ArgsList result = new ArgsList();
                result.put("message", errorMessage);
                UnityNotifier.SendMessage("onAttributionFailure", result);
            } catch (Exception e) {
                SdkInvoker.LogError(e.toString());
            }
        }
    };
}
