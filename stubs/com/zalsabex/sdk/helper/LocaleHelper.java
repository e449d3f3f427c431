// Stand-in for the sign-in and platform SDK's locale helper (sign-in service, not served here):
// the device's default locale.
package com.zalsabex.sdk.helper;

import java.util.Locale;

public class LocaleHelper {
    public static Locale getDefaultLocale() {
        return Locale.getDefault();
    }
}
