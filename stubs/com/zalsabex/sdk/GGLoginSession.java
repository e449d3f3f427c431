// Stand-in for the sign-in and platform SDK's login session (sign-in service, not served here):
// one provider's session with its status, token and error code. The current session is kept in
// SharedPreferences (GGPlatform.PREFS_NAME) once it holds a token, so it is found after a restart.
package com.zalsabex.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalsabex.sdk.data.AuthToken;
import com.zalsabex.sdk.plugin.GGPluginCallback;
import com.zalsabex.sdk.plugin.PluginResult;

public class GGLoginSession {
    public enum SessionProvider {
        GARENA(1),
        GUEST(2),
        FACEBOOK(3),
        VK(4),
        LINE(5),
        GOOGLE(6),
        WECHAT(7),
        TWITTER(8);

        private final int value;

        SessionProvider(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        static SessionProvider fromValue(int value) {
            for (SessionProvider provider : values()) {
                if (provider.value == value) {
                    return provider;
                }
            }
            return null;
        }
    }

    public interface SessionCallback {
        void onSessionProcessed(GGLoginSession session, Exception exception);
    }

    /** A session built without setSessionProvider is a guest session. */
    public static class Builder {
        private final GGLoginSession session = new GGLoginSession();

        public Builder(Context context) {
            GGPlatform.initialize(context);
        }

        public Builder setApplicationId(String applicationId) {
            session.applicationId = applicationId;
            return this;
        }

        public Builder setApplicationKey(String applicationKey) {
            session.applicationKey = applicationKey;
            return this;
        }

        public Builder setAuthMode(AuthMode authMode) {
            session.authMode = authMode;
            return this;
        }

        public Builder setSessionProvider(SessionProvider provider) {
            session.provider = provider;
            return this;
        }

        public Builder setRequestCode(int requestCode) {
            session.requestCode = requestCode;
            return this;
        }

        public GGLoginSession build() {
            return session;
        }
    }

    private static final String KEY_PROVIDER = "session_provider";
    private static final String KEY_OPEN_ID = "session_open_id";
    private static final String KEY_TOKEN = "session_token";
    private static final String KEY_REFRESH_TOKEN = "session_refresh_token";
    private static final String KEY_EXPIRY = "session_expiry";

    private static volatile GGLoginSession currentSession;

    String applicationId;
    String applicationKey;
    AuthMode authMode;
    SessionProvider provider = SessionProvider.GUEST;
    int requestCode = SDKConstants.DEFAULT_ACTIVITY_REQUEST_CODE;
    SessionStatus status = SessionStatus.INIT;
    AuthToken token;
    int errorCode = SDKConstants.ERROR_NONE;

    public static GGLoginSession getCurrentSession() {
        return currentSession;
    }

    public static void setCurrentSession(GGLoginSession session) {
        currentSession = session;
    }

    public SessionStatus getSessionStatus() {
        return status;
    }

    public SessionProvider getSessionProvider() {
        return provider;
    }

    public AuthToken getTokenValue() {
        return token;
    }

    public String getOpenId() {
        return token == null ? null : token.getOpenId();
    }

    /** An SDKConstants.ERROR_* code; ERROR_NONE unless the session closed with an error. */
    public int getErrorCode() {
        return errorCode;
    }

    /** The provider's value, as the payment calls take it. */
    public int getPlatform() {
        return provider.getValue();
    }

    public void setApplicationKey(String applicationKey) {
        this.applicationKey = applicationKey;
    }

    void open(AuthToken authToken) {
        token = authToken;
        status = SessionStatus.TOKEN_AVAILABLE;
        errorCode = SDKConstants.ERROR_NONE;
        SharedPreferences prefs = GGPlatform.prefs();
        if (prefs != null) {
            prefs.edit()
                    .putInt(KEY_PROVIDER, provider.getValue())
                    .putString(KEY_OPEN_ID, authToken.getOpenId())
                    .putString(KEY_TOKEN, authToken.getAuthToken())
                    .putString(KEY_REFRESH_TOKEN, authToken.getRefreshToken())
                    .putLong(KEY_EXPIRY, authToken.getExpiryTimestamp())
                    .apply();
        }
    }

    void closeWithError(int code) {
        token = null;
        status = SessionStatus.CLOSED_WITH_ERROR;
        errorCode = code;
    }

    /** The stored session, or null when none is stored or its token has expired. */
    static GGLoginSession loadStored() {
        SharedPreferences prefs = GGPlatform.prefs();
        if (prefs == null || !prefs.contains(KEY_TOKEN)
                || prefs.getLong(KEY_EXPIRY, 0) <= System.currentTimeMillis() / 1000) {
            return null;
        }
        GGLoginSession session = new GGLoginSession();
        session.applicationId = GGPlatform.getAppId();
        session.provider = SessionProvider.fromValue(prefs.getInt(KEY_PROVIDER, SessionProvider.GUEST.getValue()));
        session.token = new AuthToken(prefs.getString(KEY_OPEN_ID, null), prefs.getString(KEY_TOKEN, null),
                prefs.getString(KEY_REFRESH_TOKEN, null), prefs.getLong(KEY_EXPIRY, 0));
        session.status = SessionStatus.TOKEN_AVAILABLE;
        return session;
    }

    private static int storedProvider() {
        SharedPreferences prefs = GGPlatform.prefs();
        return prefs == null || !prefs.contains(KEY_TOKEN) ? 0 : prefs.getInt(KEY_PROVIDER, 0);
    }

    /**
     * Logs out: drops the current session and the stored one. Answers whether there was a signed-in
     * or stored session to clear. The stored one can only be reached once GGPlatform knows a context.
     */
    public static boolean clearSession() {
        GGLoginSession session = currentSession;
        boolean hadSession = (session != null && session.token != null) || storedProvider() != 0;
        currentSession = null;
        SharedPreferences prefs = GGPlatform.prefs();
        if (prefs != null) {
            prefs.edit().remove(KEY_PROVIDER).remove(KEY_OPEN_ID).remove(KEY_TOKEN)
                    .remove(KEY_REFRESH_TOKEN).remove(KEY_EXPIRY).apply();
        }
        return hadSession;
    }

    /** Clears the session when it (current or stored) is the given provider's. */
    static boolean clearSessionOf(boolean guest) {
        GGLoginSession session = currentSession;
        int stored = storedProvider();
        int guestValue = SessionProvider.GUEST.getValue();
        boolean match = (session != null && (session.provider == SessionProvider.GUEST) == guest)
                || (stored != 0 && (stored == guestValue) == guest);
        return match && clearSession();
    }

    /** Clears a session of any provider but guest; the callback, when given, gets whether one was cleared. */
    public static void clearThirdPartySession(final GGPluginCallback<PluginResult> callback) {
        final boolean cleared = clearSessionOf(false);
        if (callback != null) {
            GGPlatform.post(new Runnable() {
                @Override
                public void run() {
                    callback.onPluginResult(new PluginResult("session.clear_third_party", SDKConstants.ERROR_NONE,
                            cleared ? "third-party session cleared" : "no third-party session"));
                }
            });
        }
    }
}
