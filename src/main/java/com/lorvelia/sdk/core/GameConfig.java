/*
 * Holds static SDK settings: a game locale, request and notification ids, push and SDK keys, and
 * SetEnvironment, which picks the test or production SDK key.
 */
package com.lorvelia.sdk.core;

import com.zalsabex.sdk.helper.LocaleHelper;

import java.util.Locale;

public class GameConfig {
    public static Locale GAME_LOCALE = LocaleHelper.getDefaultLocale();
    public static final int PAYMENT_REQUEST_ID = 4658;
    public static final int NOTIFICATION_FCM = 11280;
    public static final int NOTIFICATION_LOCAL = 11281;

    public static final String PUSH_APP_KEY = "YOUR_PUSH_APP_KEY";
    public static final String PUSH_POST_KEY = "YOUR_PUSH_POST_KEY";

    public static final String APP_SDK_KEY_PRODUCTION = "YOUR_APP_SDK_KEY_PRODUCTION";
    public static final String APP_SDK_KEY_TEST = "YOUR_APP_SDK_KEY_TEST";

    /**
     * Production until SetEnvironment(true) is called.
     */
    public static String APP_SDK_KEY = APP_SDK_KEY_PRODUCTION;

    public static final String APP_SDK_ASSIGN_ID = "YOUR_APP_SDK_ASSIGN_ID";

    /**
     * Only APP_SDK_KEY changes; code that copied the key earlier keeps the old value.
     */
    public static void SetEnvironment(boolean test)
    {
        if (test)
        {
            APP_SDK_KEY = APP_SDK_KEY_TEST;
        }
        else
        {
            APP_SDK_KEY = APP_SDK_KEY_PRODUCTION;
        }
    }
}
