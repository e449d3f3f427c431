// Stand-in for the sign-in and platform SDK's helpers (sign-in service, not served here): the
// current local time as text.
package com.zalsabex.sdk.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Helper {
    public static String getTimeNow() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
