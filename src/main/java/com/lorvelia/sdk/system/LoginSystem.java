/*
 * Bridges named calls from SdkInvoker to the login SDK's GGPlatform and GGLoginSession. OnEntry
 * stores the activity, reads the app id from manifest metadata and registers twelve named
 * handlers, and OnLeave removes them by the same names. Each provider login sets up GGPlatform
 * with a session builder for one provider, then calls login with this object as callback. Every
 * result therefore arrives in onSessionProcessed, which flattens the session into an ArgsList and
 * sends it to Unity as "onSessionProcessed". Guest login and guest deletion first need
 * write-external-storage permission; when it is missing they request it and resume from
 * onRequestPermissionsResult.
 */
package com.lorvelia.sdk.system;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zalsabex.sdk.AuthMode;
import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.SDKConstants;
import com.zalsabex.sdk.SessionStatus;
import com.zalsabex.sdk.data.AuthToken;
import com.lorvelia.sdk.R;
import com.lorvelia.sdk.SdkInvoker;
import com.lorvelia.sdk.core.ArgsList;
import com.lorvelia.sdk.core.ArgsRunable;
import com.lorvelia.sdk.core.GameConfig;
import com.lorvelia.sdk.core.UnityNotifier;
import com.lorvelia.sdk.core.UserSharedPreference;
import com.ixtefen.pay.android.GGErrorCode;

/**
 * Implements SessionCallback so this one instance receives the result of every login it starts; it
 * keeps no per-login state, so the provider of a result is read from the session itself.
 */
public class LoginSystem implements ISystem, GGLoginSession.SessionCallback {

    /**
     * Null until OnEntry runs; the login, guest and session-check methods test it and return early
     * (or false) while it is unset.
     */
    private Activity unityActivity = null;
    /**
     * Kept only if OnEntry never runs, since OnEntry overwrites it with the manifest value.
     */
    private String appID = String.valueOf(100092); // default appID
    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult switches on them to
     * decide whether to resume guest login (90) or guest deletion (91), and
     * showExternalStorageUnavailToast uses them to pick its message.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_GUEST_LOGIN = 90;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_DELETE_GUEST = 91;

    @Override
    public void OnEntry(Activity unityActivity) {
        this.unityActivity = unityActivity;

        // Concatenating with an empty string turns the metadata value into text, because setAppId
        // and the builders take a string.
        appID = "" + SdkInvoker.GetMetaInt("com.ixtefen.sdk.applicationId");

        // Each registration maps a name that SdkInvoker dispatches on to a wrapper that ignores
        // its arguments; the names must match those unregistered in OnLeave.
        SdkInvoker.RegisterMethod("LoginLastSession", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                LoginLastSession();
            }
        });

        SdkInvoker.RegisterMethod("LoginToGarena", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                LoginToGarena();
            }
        });

        SdkInvoker.RegisterMethod("LoginToFacebook", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                LoginToFacebook();
            }
        });

        SdkInvoker.RegisterMethod("LoginToVk", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                LoginToVk();
            }
        });

        SdkInvoker.RegisterMethod("LoginToLine", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                LoginToLine();
            }
        });

        SdkInvoker.RegisterMethod("LoginToGoogle", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                LoginToGoogle();
            }
        });

        SdkInvoker.RegisterMethod("LoginToWeChat", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                LoginToWeChat();
            }
        });

        SdkInvoker.RegisterMethod("LoginToTwitter", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                LoginToTwitter();
            }
        });

        SdkInvoker.RegisterMethod("LoginToGuest", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                LoginToGuest();
            }
        });

        SdkInvoker.RegisterMethod("DeleteGuest", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                DeleteGuest();
            }
        });

        // Logout and HasLastSession hand their boolean back through SetReturn, while the login
        // handlers return nothing and report later through onSessionProcessed.
        SdkInvoker.RegisterMethod("Logout", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                SetReturn(Logout());
            }
        });

        SdkInvoker.RegisterMethod("HasLastSession", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                SetReturn(HasLastSession());
            }
        });
    }

    @Override
    public void OnLeave() {
        // Removes exactly the twelve names OnEntry registered; a name added there must be added
        // here too, or its handler stays bound to this instance.
        SdkInvoker.UnregisterMethod("LoginLastSession");
        SdkInvoker.UnregisterMethod("LoginToGarena");
        SdkInvoker.UnregisterMethod("LoginToFacebook");
        SdkInvoker.UnregisterMethod("LoginToVk");
        SdkInvoker.UnregisterMethod("LoginToLine");
        SdkInvoker.UnregisterMethod("LoginToGoogle");
        SdkInvoker.UnregisterMethod("LoginToWeChat");
        SdkInvoker.UnregisterMethod("LoginToTwitter");
        SdkInvoker.UnregisterMethod("LoginToGuest");
        SdkInvoker.UnregisterMethod("DeleteGuest");
        SdkInvoker.UnregisterMethod("Logout");
        SdkInvoker.UnregisterMethod("HasLastSession");
    }

    /**
     * Asks the platform whether a stored login session exists for this activity; a missing app id,
     * a missing activity or any thrown exception gives false instead of propagating.
     */
    public boolean HasLastSession() {
        try {
            if (appID == null || appID.isEmpty()) {
                SdkInvoker.LogDebug("HasLastSession: appid is empty");
                return false;
            }

            if (unityActivity == null) {
                SdkInvoker.LogDebug("HasLastSession: unityActivity is null");
                return false;
            }

            return GGPlatform.getLastLoginSession(unityActivity);
        } catch (Exception e){
            SdkInvoker.LogError(e.toString());
            return false;
        }
    }

    /**
     * Logs in again with a stored session if there is one; otherwise it does nothing.
     */
    public void LoginLastSession() {
        try {
            if (appID == null || appID.isEmpty()) {
                SdkInvoker.LogDebug("LoginLastSession: appid is empty");
                return;
            }

            if (unityActivity == null) {
                SdkInvoker.LogDebug("LoginLastSession: unityActivity is null");
                return;
            }

            // Unlike the provider logins, no builder, provider or application key is set here;
            // only the activity and the app id are given.
            GGPlatform.initialize(unityActivity);
            GGPlatform.setAppId(appID);

            final boolean hasLastSession = GGPlatform.getLastLoginSession(unityActivity);
            // Without a stored session no login starts, so no onSessionProcessed callback follows
            // this call.
            if (hasLastSession)
            {
                GGPlatform.login(unityActivity, this);
            }
        } catch (Exception e){
            SdkInvoker.LogError(e.toString());
        }
    }

    public  void LoginToGarena() {
        try {
            if (unityActivity == null) {
                SdkInvoker.LogDebug("LoginToGarena: unityActivity is null");
                return;
            }

            // Each provider login follows this pattern: re-initialize the platform with a builder
            // naming one provider, then call login with this as callback. Garena and guest set no
            // request code, while the other providers set their own from SDKConstants.
            GGPlatform.initialize(new GGLoginSession.Builder(unityActivity)
                    .setApplicationId(appID)
                    .setApplicationKey(GameConfig.APP_SDK_KEY)
                    .setAuthMode(AuthMode.LEGACY_ENABLED)
                    .setSessionProvider(GGLoginSession.SessionProvider.GARENA)
                    .build());

            GGPlatform.login(unityActivity, this);
        } catch (Exception e){
            SdkInvoker.LogError(e.toString());
        }
    }

    public void LoginToFacebook() {
        try {
            if (unityActivity == null) {
                SdkInvoker.LogDebug("LoginToFacebook: unityActivity is null");
                return;
            }

            GGPlatform.initialize(new GGLoginSession.Builder(unityActivity)
                    .setApplicationId(appID)
                    .setApplicationKey(GameConfig.APP_SDK_KEY)
                    .setAuthMode(AuthMode.LEGACY_ENABLED)
                    .setSessionProvider(GGLoginSession.SessionProvider.FACEBOOK)
                    .setRequestCode(SDKConstants.DEFAULT_ACTIVITY_FACEBOOK_REQUEST_CODE)
                    .build());

            GGPlatform.login(unityActivity, this);
        } catch (Exception e){
            SdkInvoker.LogError(e.toString());
        }
    }

    public void LoginToVk() {
        try {
            if (unityActivity == null) {
                SdkInvoker.LogDebug("LoginToVk: unityActivity is null");
                return;
            }

            GGPlatform.initialize(new GGLoginSession.Builder(unityActivity)
                    .setApplicationId(appID)
                    .setApplicationKey(GameConfig.APP_SDK_KEY)
                    .setAuthMode(AuthMode.LEGACY_ENABLED)
                    .setSessionProvider(GGLoginSession.SessionProvider.VK)
                    .setRequestCode(SDKConstants.DEFAULT_ACTIVITY_VK_REQUEST_CODE)
                    .build());

            GGPlatform.login(unityActivity, this);
        } catch (Exception e){
            SdkInvoker.LogError(e.toString());
        }
    }

    public void LoginToLine() {
        try {
            if (unityActivity == null) {
                SdkInvoker.LogDebug("LoginToLine: unityActivity is null");
                return;
            }

            GGPlatform.initialize(new GGLoginSession.Builder(unityActivity)
                    .setApplicationId(appID)
                    .setApplicationKey(GameConfig.APP_SDK_KEY)
                    .setAuthMode(AuthMode.LEGACY_ENABLED)
                    .setSessionProvider(GGLoginSession.SessionProvider.LINE)
                    .setRequestCode(SDKConstants.DEFAULT_ACTIVITY_LINE_REQUEST_CODE)
                    .build());

            GGPlatform.login(unityActivity, this);
        } catch (Exception e){
            SdkInvoker.LogError(e.toString());
        }
    }

    public void LoginToGoogle() {
        try {
            if (unityActivity == null) {
                SdkInvoker.LogDebug("LoginToGoogle: unityActivity is null");
                return;
            }

            GGPlatform.initialize(new GGLoginSession.Builder(unityActivity)
                    .setApplicationId(appID)
                    .setApplicationKey(GameConfig.APP_SDK_KEY)
                    .setAuthMode(AuthMode.LEGACY_ENABLED)
                    .setSessionProvider(GGLoginSession.SessionProvider.GOOGLE)
                    .setRequestCode(SDKConstants.DEFAULT_ACTIVITY_GOOGLE_REQUEST_CODE)
                    .build());

            GGPlatform.login(unityActivity, this);
        } catch (Exception e){
            SdkInvoker.LogError(e.toString());
        }
    }

    public void LoginToWeChat() {
        try {
            if (unityActivity == null) {
                SdkInvoker.LogDebug("LoginToWeChat: unityActivity is null");
                return;
            }

            GGPlatform.initialize(new GGLoginSession.Builder(unityActivity)
                    .setApplicationId(appID)
                    .setApplicationKey(GameConfig.APP_SDK_KEY)
                    .setAuthMode(AuthMode.LEGACY_ENABLED)
                    .setSessionProvider(GGLoginSession.SessionProvider.WECHAT)
                    .setRequestCode(SDKConstants.DEFAULT_ACTIVITY_WECHAT_REQUEST_CODE)
                    .build());

            GGPlatform.login(unityActivity, this);
        } catch (Exception e){
            SdkInvoker.LogError(e.toString());
        }
    }

    public void LoginToTwitter() {
        try {
            if (unityActivity == null) {
                SdkInvoker.LogDebug("LoginToTwitter: unityActivity is null");
                return;
            }

            GGPlatform.initialize(new GGLoginSession.Builder(unityActivity)
                    .setApplicationId(appID)
                    .setApplicationKey(GameConfig.APP_SDK_KEY)
                    .setAuthMode(AuthMode.LEGACY_ENABLED)
                    .setSessionProvider(GGLoginSession.SessionProvider.TWITTER)
                    .setRequestCode(SDKConstants.DEFAULT_ACTIVITY_TWITTER_REQUEST_CODE)
                    .build());

            GGPlatform.login(unityActivity, this);
        } catch (Exception e){
            SdkInvoker.LogError(e.toString());
        }
    }

    public void LoginToGuest() {
        try {
            if (unityActivity == null) {
                SdkInvoker.LogDebug("LoginToGuest: unityActivity is null");
                return;
            }

            // Proceeds only when permission is already granted; otherwise the request is sent,
            // false comes back, and onRequestPermissionsResult with code 90 later calls
            // LoginToGuest again.
            if(requestExternalStoragePermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_GUEST_LOGIN))
            {
                GGPlatform.initialize(new GGLoginSession.Builder(unityActivity)
                        .setApplicationId(appID)
                        .setApplicationKey(GameConfig.APP_SDK_KEY)
                        .setAuthMode(AuthMode.LEGACY_ENABLED)
                        .setSessionProvider(GGLoginSession.SessionProvider.GUEST)
                        .build());

                GGPlatform.login(unityActivity, this);
            }

        } catch (Exception e){
            SdkInvoker.LogError(e.toString());
        }
    }

    /**
     * Needs the same storage permission as guest login and, when it is missing, resumes through
     * request code 91.
     */
    public void DeleteGuest() {
        try {
            if (unityActivity == null) {
                SdkInvoker.LogDebug("DeleteGuest: unityActivity is null");
                return;
            }

            if( requestExternalStoragePermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_DELETE_GUEST) )
            {
                // Resets the guest account through the platform, then clears the locally stored
                // guest flag; the returned id is used only in the toast text.
                final String guestId = GGPlatform.GGResetGuest(unityActivity);
                UserSharedPreference.setLoginAsGuest(unityActivity, false);
                Toast.makeText(unityActivity, "guest " + guestId + " has been deleted from client", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e){
            SdkInvoker.LogError(e.toString());
        }
    }

    public boolean Logout()
    {
        try {
            // Returns the result of clearing the SDK's current session directly; an exception is
            // logged and reported as false.
            return GGLoginSession.clearSession();
        } catch (Exception e){
            SdkInvoker.LogError(e.toString());
            return false;
        }
    }
    /**
     * Returns true only when write access is already granted. Otherwise it starts the system
     * request with the given code and returns false, so callers must wait for
     * onRequestPermissionsResult instead of retrying inline.
     */
    private boolean requestExternalStoragePermission(final int permissionRequestCode) {
        if (ContextCompat.checkSelfPermission(unityActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if( unityActivity != null ) {
                ActivityCompat.requestPermissions(unityActivity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        }
        else {
            return true;
        }
        return false;
    }
    private void showExternalStorageUnavailToast(final int permissionRequestCode) {
        // Zero means no message: codes other than 90 and 91 leave it at zero, and the check below
        // then shows nothing.
        int toastMsgResId = 0;
        switch (permissionRequestCode)
        {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_GUEST_LOGIN:
                toastMsgResId = R.string.external_not_accessible_guest_login;
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_DELETE_GUEST:
                toastMsgResId = R.string.external_not_accessible_delete_guest;
                break;
        }

        if (toastMsgResId > 0)
        {
            if( unityActivity != null ) {
                Toast.makeText(unityActivity, toastMsgResId, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Turns a login result into one "onSessionProcessed" message, with keys chosen by the session
     * status and by whether the SDK passed an exception.
     */
    @Override
    public void onSessionProcessed(GGLoginSession loginSession, Exception e) {
        // A null session still produces a message, carrying only "exception", so the caller is not
        // left without a reply.
        if (loginSession == null)
        {
            ArgsList args = new ArgsList();
            args.put("exception", "LoginSession is null");
            UnityNotifier.SendMessage("onSessionProcessed",args);
            return;
        }

        try{
            ArgsList args = new ArgsList();

            final SessionStatus sessionStatus = loginSession.getSessionStatus();
            // session_status is put first, so every message sent from this try block carries it;
            // the other keys depend on the status.
            args.put("session_status", sessionStatus.getValue());

            // OPENING is reported with platform and token fields even when e is set, because this
            // check comes before the exception branch below.
            if (sessionStatus == SessionStatus.OPENING) {
                args.put("platform", loginSession.getSessionProvider().getValue());

                final AuthToken authToken = loginSession.getTokenValue();
                if (authToken != null) {
                    args.put("session_token", authToken.getAuthToken());
                    args.put("open_id", loginSession.getOpenId());
                    // Expiry is sent as text, e.g. 3600 becomes "3600"; refresh_token is added
                    // only when the token has one.
                    args.put("expire", String.valueOf(authToken.getExpiryTimestamp()));

                    if (authToken.getRefreshToken() != null) {
                        args.put("refresh_token", authToken.getRefreshToken());
                    }
                }

                UnityNotifier.SendMessage("onSessionProcessed",args);
                return;
            }

            if (e == null) {
                if (sessionStatus == SessionStatus.TOKEN_AVAILABLE) {
                    args.put("platform", loginSession.getSessionProvider().getValue());

                    // Sets the application key on the SDK's current session, which is fetched
                    // separately from the loginSession argument.
                    final GGLoginSession tokenAvailableSession = GGLoginSession.getCurrentSession();
                    tokenAvailableSession.setApplicationKey(GameConfig.APP_SDK_KEY);

                    final AuthToken authToken = loginSession.getTokenValue();
                    if (authToken != null) {
                        args.put("session_token", authToken.getAuthToken());
                        args.put("open_id", loginSession.getOpenId());
                        args.put("expire", String.valueOf(authToken.getExpiryTimestamp()));

                        if (authToken.getRefreshToken() != null) {
                            args.put("refresh_token", authToken.getRefreshToken());
                        }
                    }
                }
                else if (sessionStatus == SessionStatus.CLOSED_WITH_ERROR || sessionStatus == SessionStatus.CLOSED) {
                    // Both closed statuses turn the session's numeric code into a GGErrorCode and
                    // send its code; other statuses with no exception send only session_status.
                    final GGErrorCode ggErrorCode = GGErrorCode.getErrorFromCode(loginSession.getErrorCode());

                    args.put("error_code", ggErrorCode.getCode());
                }

                UnityNotifier.SendMessage("onSessionProcessed", args);
            }
            else
            {
                // An exception from the SDK is forwarded as its message and also shown to the
                // player in a short toast.
                final String msg = e.getMessage();

                args.put("exception", msg);
                UnityNotifier.SendMessage("onSessionProcessed",args);

                if(unityActivity != null) {
                    Toast.makeText(unityActivity, "Exception:" + msg, Toast.LENGTH_SHORT).show();
                }
            }
        }
        catch (Exception ex)
        {
            // Any failure while reading the session is reported through a fresh ArgsList holding
            // only the exception message, so fields already added are dropped.
            SdkInvoker.LogError(ex.toString());

            ArgsList args = new ArgsList();
            args.put("exception", ex.getMessage());
            UnityNotifier.SendMessage("onSessionProcessed",args);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the two codes this class requests are handled; any other code matches no case and
        // is ignored.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_GUEST_LOGIN: {
                // If permission is still denied but the rationale can be shown, LoginToGuest runs
                // again and asks once more; if it is denied with no rationale, a toast explains
                // the failure; if it is granted, login continues.
                if (ContextCompat.checkSelfPermission(unityActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(unityActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        LoginToGuest();
                    }else {
                        showExternalStorageUnavailToast(requestCode);
                    }
                }
                else {
                    LoginToGuest();
                }
                return;
            }
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_DELETE_GUEST: {
                // As for guest login, a denial that can't be asked again shows a toast instead of
                // asking once more.
                if (ContextCompat.checkSelfPermission(unityActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED
                        && !ActivityCompat.shouldShowRequestPermissionRationale(unityActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showExternalStorageUnavailToast(requestCode);
                }
                else {
                    // Reached when permission is granted or when asking again is still allowed; in
                    // the second case DeleteGuest requests the permission again itself.
                    DeleteGuest();
                }
                return;
            }
        }
    }

}
