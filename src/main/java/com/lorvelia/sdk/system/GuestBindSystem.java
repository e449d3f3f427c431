/*
 * Exposes account-binding operations to the game through SdkInvoker's named-method registry and
 * reports their results back through UnityNotifier. OnEntry stores the activity and registers nine
 * handlers, and OnLeave removes the same nine names. Each provider method builds a login session
 * for a single provider with the bind request code, passes it to GGPlatform.initializeForBind, and
 * then starts GGGetSessionForBind with this object as the callback. onSessionProcessed packs the
 * session status, identity and token fields into an ArgsList and sends it as
 * "onSessionBindProcessed". The stored activity is shared state, so OnEntry must run before any
 * bound method.
 */
package com.lorvelia.sdk.system;

import android.app.Activity;
import android.widget.Toast;

import com.zalsabex.sdk.AuthMode;
import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.SDKConstants;
import com.zalsabex.sdk.SessionStatus;
import com.zalsabex.sdk.data.AuthToken;
import com.lorvelia.sdk.SdkInvoker;
import com.lorvelia.sdk.core.ArgsList;
import com.lorvelia.sdk.core.ArgsRunable;
import com.lorvelia.sdk.core.GameConfig;
import com.lorvelia.sdk.core.UnityNotifier;
import com.ixtefen.pay.android.GGErrorCode;

public class GuestBindSystem implements ISystem, GGLoginSession.SessionCallback {

    /**
     * Set only in OnEntry. Every builder and GGPlatform call reads it, and the toast in
     * onSessionProcessed checks it for null first.
     */
    private Activity unityActivity = null;

    @Override
    public void OnEntry(Activity activity) {
        unityActivity = activity;
        // Each anonymous ArgsRunable ignores its args and forwards to the matching public method.
        // The string key is the name the game calls, and it must match the name removed in
        // OnLeave.
        SdkInvoker.RegisterMethod("getGarenaSessionForBind", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                getGarenaSessionForBind();
            }
        });

        SdkInvoker.RegisterMethod("getFacebookSessionForBind", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                getFacebookSessionForBind();
            }
        });

        SdkInvoker.RegisterMethod("getVkSessionForBind", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                getVkSessionForBind();
            }
        });

        SdkInvoker.RegisterMethod("getLineSessionForBind", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                getLineSessionForBind();
            }
        });

        SdkInvoker.RegisterMethod("getGoogleSessionForBind", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                getGoogleSessionForBind();
            }
        });

        SdkInvoker.RegisterMethod("getWeChatSessionForBind", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                getWeChatSessionForBind();
            }
        });

        SdkInvoker.RegisterMethod("getTwitterSessionForBind", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                getTwitterSessionForBind();
            }
        });

        SdkInvoker.RegisterMethod("ResetGuestSession", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                ResetGuestSession();
            }
        });

        SdkInvoker.RegisterMethod("clearThirdPartySession", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                ClearThirdPartySession();
            }
        });
    }

    @Override
    public void OnLeave() {
        // These names must match the OnEntry keys exactly. A name spelled differently here would
        // leave that handler registered after the system is left.
        SdkInvoker.UnregisterMethod("getGarenaSessionForBind");
        SdkInvoker.UnregisterMethod("getFacebookSessionForBind");
        SdkInvoker.UnregisterMethod("getVkSessionForBind");
        SdkInvoker.UnregisterMethod("getLineSessionForBind");
        SdkInvoker.UnregisterMethod("getGoogleSessionForBind");
        SdkInvoker.UnregisterMethod("getWeChatSessionForBind");
        SdkInvoker.UnregisterMethod("getTwitterSessionForBind");
        SdkInvoker.UnregisterMethod("ResetGuestSession");
        SdkInvoker.UnregisterMethod("clearThirdPartySession");
    }

    /**
     * The seven provider methods are identical except for the SessionProvider value passed to the
     * builder.
     */
    public void getGarenaSessionForBind() {
        try {
            // The bind request code set here tags this flow separately from a normal login. The
            // application key comes from GameConfig.
            GGLoginSession initializeSession = new GGLoginSession.Builder(unityActivity).setApplicationId("YOUR_APPLICATION_ID")
                    .setApplicationKey(GameConfig.APP_SDK_KEY)
                    .setAuthMode(AuthMode.LEGACY_ENABLED)
                    .setSessionProvider(GGLoginSession.SessionProvider.GARENA)
                    .setRequestCode(SDKConstants.OBTAIN_BIND_SESSION_REQUEST_CODE).build();

            // The session is handed to initializeForBind before the bind request starts, and that
            // order is the same in every provider method. Because this is passed as the callback,
            // the outcome reaches onSessionProcessed.
            GGPlatform.initializeForBind(initializeSession);
            GGPlatform.GGGetSessionForBind(unityActivity, this);
        } catch (Exception e) {
            // A failure while building or starting is only logged. This method sends nothing to
            // the game on failure.
            SdkInvoker.LogError(e.toString());
        }
    }

    /**
     * Same flow as getGarenaSessionForBind, using the FACEBOOK provider.
     */
    public void getFacebookSessionForBind() {
        try {
            GGLoginSession initializeSession = new GGLoginSession.Builder(unityActivity).setApplicationId("YOUR_APPLICATION_ID")
                    .setApplicationKey(GameConfig.APP_SDK_KEY)
                    .setAuthMode(AuthMode.LEGACY_ENABLED)
                    .setSessionProvider(GGLoginSession.SessionProvider.FACEBOOK)
                    .setRequestCode(SDKConstants.OBTAIN_BIND_SESSION_REQUEST_CODE).build();

            GGPlatform.initializeForBind(initializeSession);
            GGPlatform.GGGetSessionForBind(unityActivity, this);
        } catch (Exception e) {
            SdkInvoker.LogError(e.toString());
        }
    }

    /**
     * Same flow, using the VK provider.
     */
    public void getVkSessionForBind() {
        try {
            GGLoginSession initializeSession = new GGLoginSession.Builder(unityActivity).setApplicationId("YOUR_APPLICATION_ID")
                    .setApplicationKey(GameConfig.APP_SDK_KEY)
                    .setAuthMode(AuthMode.LEGACY_ENABLED)
                    .setSessionProvider(GGLoginSession.SessionProvider.VK)
                    .setRequestCode(SDKConstants.OBTAIN_BIND_SESSION_REQUEST_CODE).build();

            GGPlatform.initializeForBind(initializeSession);
            GGPlatform.GGGetSessionForBind(unityActivity, this);
        } catch (Exception e) {
            SdkInvoker.LogError(e.toString());
        }
    }

    /**
     * Same flow, using the LINE provider.
     */
    public void getLineSessionForBind() {
        try {
            GGLoginSession initializeSession = new GGLoginSession.Builder(unityActivity).setApplicationId("YOUR_APPLICATION_ID")
                    .setApplicationKey(GameConfig.APP_SDK_KEY)
                    .setAuthMode(AuthMode.LEGACY_ENABLED)
                    .setSessionProvider(GGLoginSession.SessionProvider.LINE)
                    .setRequestCode(SDKConstants.OBTAIN_BIND_SESSION_REQUEST_CODE).build();

            GGPlatform.initializeForBind(initializeSession);
            GGPlatform.GGGetSessionForBind(unityActivity, this);
        } catch (Exception e) {
            SdkInvoker.LogError(e.toString());
        }
    }

    /**
     * Same flow, using the GOOGLE provider.
     */
    public void getGoogleSessionForBind() {
        try {
            GGLoginSession initializeSession = new GGLoginSession.Builder(unityActivity).setApplicationId("YOUR_APPLICATION_ID")
                    .setApplicationKey(GameConfig.APP_SDK_KEY)
                    .setAuthMode(AuthMode.LEGACY_ENABLED)
                    .setSessionProvider(GGLoginSession.SessionProvider.GOOGLE)
                    .setRequestCode(SDKConstants.OBTAIN_BIND_SESSION_REQUEST_CODE).build();

            GGPlatform.initializeForBind(initializeSession);
            GGPlatform.GGGetSessionForBind(unityActivity, this);
        } catch (Exception e) {
            SdkInvoker.LogError(e.toString());
        }
    }

    /**
     * Same flow, using the WECHAT provider.
     */
    public void getWeChatSessionForBind() {
        try {
            GGLoginSession initializeSession = new GGLoginSession.Builder(unityActivity).setApplicationId("YOUR_APPLICATION_ID")
                    .setApplicationKey(GameConfig.APP_SDK_KEY)
                    .setAuthMode(AuthMode.LEGACY_ENABLED)
                    .setSessionProvider(GGLoginSession.SessionProvider.WECHAT)
                    .setRequestCode(SDKConstants.OBTAIN_BIND_SESSION_REQUEST_CODE).build();

            GGPlatform.initializeForBind(initializeSession);
            GGPlatform.GGGetSessionForBind(unityActivity, this);
        } catch (Exception e) {
            SdkInvoker.LogError(e.toString());
        }
    }

    /**
     * Same flow, using the TWITTER provider.
     */
    public void getTwitterSessionForBind() {
        try {
            GGLoginSession initializeSession = new GGLoginSession.Builder(unityActivity).setApplicationId("YOUR_APPLICATION_ID")
                    .setApplicationKey(GameConfig.APP_SDK_KEY)
                    .setAuthMode(AuthMode.LEGACY_ENABLED)
                    .setSessionProvider(GGLoginSession.SessionProvider.TWITTER)
                    .setRequestCode(SDKConstants.OBTAIN_BIND_SESSION_REQUEST_CODE).build();

            GGPlatform.initializeForBind(initializeSession);
            GGPlatform.GGGetSessionForBind(unityActivity, this);
        } catch (Exception e) {
            SdkInvoker.LogError(e.toString());
        }
    }

    /**
     * Resets the guest account through GGPlatform with the stored activity. No message goes back
     * to the game, and errors are only logged.
     */
    public void ResetGuestSession() {
        try {
            GGPlatform.GGResetGuest(unityActivity);
        } catch (Exception e) {
            SdkInvoker.LogError(e.toString());
        }
    }

    public void ClearThirdPartySession() {
        try {
            // Called statically with a null argument, so it uses neither the stored activity nor
            // this callback object.
            GGLoginSession.clearThirdPartySession(null);
        } catch (Exception e) {
            SdkInvoker.LogError(e.toString());
        }
    }

    /**
     * Required by ISystem. This system takes no action on permission results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
    }

    @Override
    public void onSessionProcessed(GGLoginSession session, Exception error) {
        // A null session produces no message at all, even when error is non-null.
        if (session == null) {
            return;
        }

        try {
            ArgsList argsList = new ArgsList();
            SessionStatus status = session.getSessionStatus();
            // session_status is put into the list before any branch runs, so every message this
            // method sends carries it.
            argsList.put("session_status", status.getValue());

            // OPENING is checked before error. An OPENING session is therefore reported with its
            // identity fields and no "exception" key, even when error is non-null.
            if (status == SessionStatus.OPENING) {
                argsList.put("open_id", session.getOpenId());
                argsList.put("platform", session.getSessionProvider().getValue());

                // The token fields are added only when a token exists. "expire" is the expiry
                // timestamp turned into a string, and refresh_token is optional, so the game must
                // not assume either token key is present.
                AuthToken authToken = session.getTokenValue();
                if (authToken != null) {
                    argsList.put("session_token", authToken.getAuthToken());
                    argsList.put("expire", String.valueOf(authToken.getExpiryTimestamp()));
                    if (authToken.getRefreshToken() != null) {
                        argsList.put("refresh_token", authToken.getRefreshToken());
                    }
                }

                UnityNotifier.SendMessage("onSessionBindProcessed", argsList);
                return;
            }

            // For any status other than OPENING, a non-null error takes priority. The message then
            // holds only session_status and exception, and a short toast shows the same text when
            // an activity is set.
            if (error != null) {
                String errMsg  = error.getMessage();
                argsList.put("exception", errMsg);
                UnityNotifier.SendMessage("onSessionBindProcessed", argsList);
                if (unityActivity != null) {
                    Toast.makeText(unityActivity, "Exception:" + errMsg,
                            Toast.LENGTH_SHORT).show();
                }

                return;
            }

            // TOKEN_AVAILABLE packs the same open_id, platform and token fields as the OPENING
            // branch, but it falls through to the shared send below.
            if (status == SessionStatus.TOKEN_AVAILABLE) {
                // we obtain the session (authorization token, open id),
                argsList.put("open_id", session.getOpenId());
                argsList.put("platform", session.getSessionProvider().getValue());
                AuthToken authToken = session.getTokenValue();
                if (authToken != null) {
                    argsList.put("session_token", authToken.getAuthToken());
                    argsList.put("expire", String.valueOf(authToken.getExpiryTimestamp()));
                    if (authToken.getRefreshToken() != null) {
                        argsList.put("refresh_token", authToken.getRefreshToken());
                    }
                }
            } else if (status == SessionStatus.CLOSED_WITH_ERROR || status == SessionStatus.CLOSED) {
                // For CLOSED or CLOSED_WITH_ERROR, the session's raw code is mapped through
                // GGErrorCode.getErrorFromCode, and the mapped code is sent as error_code. Any
                // other status sends only session_status.
                GGErrorCode errCode = GGErrorCode.getErrorFromCode(session.getErrorCode());
                argsList.put("error_code", errCode.getCode());
            }
            // This is the shared send for the TOKEN_AVAILABLE, closed, and other-status cases that
            // reach this point without an error.
            UnityNotifier.SendMessage("onSessionBindProcessed", argsList);

        } catch (Exception e) {
            // If an exception is thrown before SendMessage, such as while reading the session, the
            // game receives nothing for this callback and the exception is only logged.
            SdkInvoker.LogError(e.toString());
        }
    }
}
