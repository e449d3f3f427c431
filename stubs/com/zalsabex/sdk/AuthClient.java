// Stand-in for the sign-in and platform SDK's auth client (sign-in service, not served here): run
// by the project's GuestLoginActivity, it issues a guest account - an open id generated once and
// kept in SharedPreferences (GGPlatform.PREFS_NAME), with a fresh random token for each sign-in -
// and reports it on the main thread. Other providers' sign-in can't be had here and end in an error.
package com.zalsabex.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.zalsabex.sdk.data.AuthToken;

import java.io.Serializable;
import java.util.UUID;

public class AuthClient implements Serializable {
    static final String KEY_GUEST_OPEN_ID = "guest_open_id";
    private static final long TOKEN_LIFETIME_SECONDS = 30L * 24 * 60 * 60;

    public interface OnAuthCompleted {
        void onAuthComplete(Result result);
    }

    public static class AuthClientRequest implements Serializable {
        final GGLoginSession.SessionProvider provider;

        AuthClientRequest(GGLoginSession.SessionProvider provider) {
            this.provider = provider;
        }
    }

    /** resultCode is an SDKConstants.ERROR_* code; token is set when it is ERROR_NONE. */
    public static class Result implements Serializable {
        public final int resultCode;
        public final AuthToken token;

        Result(int resultCode, AuthToken token) {
            this.resultCode = resultCode;
            this.token = token;
        }

        public static boolean isError(int resultCode) {
            return resultCode != SDKConstants.ERROR_NONE;
        }
    }

    private transient Context context;
    private transient OnAuthCompleted onAuthCompleted;
    private transient Handler handler;
    private transient Runnable pending;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setOnAuthCompleted(OnAuthCompleted onAuthCompleted) {
        this.onAuthCompleted = onAuthCompleted;
    }

    /** The guest account needs no other screen, so no activity result concerns it. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Starts the auth once; a resume while it is pending, or without a request, does nothing. */
    public void startOrResumeAuth(final AuthClientRequest request) {
        if (request == null || pending != null) {
            return;
        }
        handler = new Handler(Looper.getMainLooper());
        pending = new Runnable() {
            @Override
            public void run() {
                pending = null;
                Result result = authenticate(request);
                if (onAuthCompleted != null) {
                    onAuthCompleted.onAuthComplete(result);
                }
            }
        };
        handler.post(pending);
    }

    public void cancelCurrentHandler() {
        if (pending != null) {
            handler.removeCallbacks(pending);
            pending = null;
        }
    }

    private Result authenticate(AuthClientRequest request) {
        if (request.provider != GGLoginSession.SessionProvider.GUEST) {
            return new Result(SDKConstants.ERROR_PROVIDER_UNAVAILABLE, null);
        }
        SharedPreferences prefs = prefs(context);
        String openId = prefs.getString(KEY_GUEST_OPEN_ID, null);
        if (openId == null) {
            openId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_GUEST_OPEN_ID, openId).apply();
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        long expiry = System.currentTimeMillis() / 1000 + TOKEN_LIFETIME_SECONDS;
        return new Result(SDKConstants.ERROR_NONE, new AuthToken(openId, token, null, expiry));
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(GGPlatform.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The kept guest account's open id, or null when there is none. */
    static String guestOpenId(Context context) {
        return prefs(context).getString(KEY_GUEST_OPEN_ID, null);
    }

    /** Removes the kept guest account and answers its open id (null when there was none). */
    static String removeGuest(Context context) {
        String openId = guestOpenId(context);
        prefs(context).edit().remove(KEY_GUEST_OPEN_ID).apply();
        return openId;
    }
}
