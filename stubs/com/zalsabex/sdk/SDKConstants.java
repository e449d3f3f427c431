// Stand-in for the sign-in and platform SDK's constants (sign-in service, not served here): the
// request codes the login and bind screens answer under, the environments, and the error codes
// of sessions (GGLoginSession.getErrorCode) and plugin answers (flag).
package com.zalsabex.sdk;

public class SDKConstants {
    public enum GGEnvironment {
        TEST,
        PRODUCTION
    }

    /** Used by sessions built without setRequestCode (guest login). */
    public static final int DEFAULT_ACTIVITY_REQUEST_CODE = 41001;
    public static final int DEFAULT_ACTIVITY_FACEBOOK_REQUEST_CODE = 41002;
    public static final int DEFAULT_ACTIVITY_VK_REQUEST_CODE = 41003;
    public static final int DEFAULT_ACTIVITY_LINE_REQUEST_CODE = 41004;
    public static final int DEFAULT_ACTIVITY_GOOGLE_REQUEST_CODE = 41005;
    public static final int DEFAULT_ACTIVITY_WECHAT_REQUEST_CODE = 41006;
    public static final int DEFAULT_ACTIVITY_TWITTER_REQUEST_CODE = 41007;
    public static final int OBTAIN_BIND_SESSION_REQUEST_CODE = 41008;

    public static final int ERROR_NONE = 0;
    /** The login screen gave back no account. */
    public static final int ERROR_USER_CANCELLED = 1;
    /** The provider's sign-in or service can't be reached here (all but guest). */
    public static final int ERROR_PROVIDER_UNAVAILABLE = 2;
    /** The target app is not installed per PackageManager. */
    public static final int ERROR_APP_NOT_INSTALLED = 3;
    /** The call carried nothing to send. */
    public static final int ERROR_INVALID_PARAM = 4;
    /** The call needs a signed-in session and there is none. */
    public static final int ERROR_NOT_LOGGED_IN = 5;
}
