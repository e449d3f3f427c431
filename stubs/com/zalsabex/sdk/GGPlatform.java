// Stand-in for the sign-in and platform SDK's entry point (sign-in service, not served here).
// Guest sign-in runs through the project's GuestLoginHandler/GuestLoginActivity and AuthClient and
// comes back through handleActivityResult; the signed-in session is kept in SharedPreferences
// PREFS_NAME. Other providers, binding, sharing, friend requests and feedback need servers or apps
// that can't be had: they answer through their callbacks with an error computed from the input and
// from PackageManager. A provider's app is looked for as package "com.zalsabex.provider.<name>"
// (e.g. com.zalsabex.provider.line for LINE). Callbacks are delivered on the main thread.
package com.zalsabex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.zalsabex.sdk.data.DataModel;
import com.zalsabex.sdk.facebook.FBPostItem;
import com.zalsabex.sdk.line.LinePostItem;
import com.zalsabex.sdk.ndk.ShareRet;
import com.zalsabex.sdk.plugin.GGPluginCallback;
import com.zalsabex.sdk.plugin.PluginResult;
import com.zalsabex.sdk.vk.VKPostItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GGPlatform {
    public interface UserInfoCallback {
        void onPluginResult(DataModel.UserInfoRet result);
    }

    public interface ShareCallback {
        void onPluginResult(ShareRet result);
    }

    public interface FriendGroupListCallback {
        void onPluginResult(DataModel.FriendGroupsRet result);
    }

    public interface GroupFriendInfoCallback {
        void onPluginResult(DataModel.GroupFriendsInfoRet result);
    }

    public static final String PREFS_NAME = "zalsabex_sdk";
    private static final String SDK_VERSION = "1.0";
    private static final String CHANNEL_SOURCE = "standin";

    /** Test hooks: the friend groups and profiles the friend calls answer; empty unless a test fills them. */
    public static final List<DataModel.FriendGroup> appFriendGroups = new ArrayList<DataModel.FriendGroup>();
    public static final List<DataModel.FriendGroup> platformFriendGroups = new ArrayList<DataModel.FriendGroup>();
    public static final List<DataModel.GroupUserInfo> friendProfiles = new ArrayList<DataModel.GroupUserInfo>();

    private static Context appContext;
    private static String appId;
    private static SDKConstants.GGEnvironment environment = SDKConstants.GGEnvironment.PRODUCTION;
    private static GGLoginSession bindSession;
    private static GGLoginSession loginSession;
    private static GGLoginSession.SessionCallback loginCallback;

    public static void initialize(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public static void initialize(GGLoginSession session) {
        GGLoginSession.setCurrentSession(session);
    }

    public static void initializeForBind(GGLoginSession session) {
        bindSession = session;
    }

    /** Given to sessions restored by getLastLoginSession. */
    public static void setAppId(String id) {
        appId = id;
    }

    static String getAppId() {
        return appId;
    }

    public static void GGSetEnvironment(SDKConstants.GGEnvironment env) {
        environment = env;
    }

    public static String GGGetSDKVersion() {
        return SDK_VERSION + "-" + environment.name().toLowerCase(Locale.ROOT);
    }

    public static String getChannelSource() {
        return CHANNEL_SOURCE;
    }

    static SharedPreferences prefs() {
        return appContext == null ? null : AuthClient.prefs(appContext);
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static void deliver(final GGLoginSession.SessionCallback callback, final GGLoginSession session,
                                final Exception exception) {
        if (callback != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onSessionProcessed(session, exception);
                }
            });
        }
    }

    /**
     * Signs the current session in. A session that already holds a token (a stored one found by
     * getLastLoginSession) is reported as it is; a guest session starts GuestLoginHandler and is
     * reported from handleActivityResult; any other provider closes with ERROR_PROVIDER_UNAVAILABLE.
     */
    public static void login(final Activity activity, GGLoginSession.SessionCallback callback) {
        initialize(activity);
        GGLoginSession session = GGLoginSession.getCurrentSession();
        if (session == null) {
            deliver(callback, null, new IllegalStateException("no session to log in"));
            return;
        }
        if (session.getSessionStatus() == SessionStatus.TOKEN_AVAILABLE) {
            deliver(callback, session, null);
            return;
        }
        if (session.getSessionProvider() != GGLoginSession.SessionProvider.GUEST) {
            session.closeWithError(SDKConstants.ERROR_PROVIDER_UNAVAILABLE);
            deliver(callback, session, null);
            return;
        }
        session.status = SessionStatus.OPENING;
        loginSession = session;
        loginCallback = callback;
        final AuthRequest request = new AuthRequest(
                new AuthClient.AuthClientRequest(session.getSessionProvider()), session.requestCode);
        post(new Runnable() {
            @Override
            public void run() {
                // A guest login already running answers this one too.
                if (!GuestLoginHandler.IsLogining()) {
                    GuestLoginHandler.LoginToGuest(activity, request);
                }
            }
        });
    }

    /** Ends the pending login when the request code is its own; other results are ignored. */
    public static void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        GGLoginSession session = loginSession;
        GGLoginSession.SessionCallback callback = loginCallback;
        if (session == null || requestCode != session.requestCode) {
            return;
        }
        loginSession = null;
        loginCallback = null;
        initialize(activity);
        AuthClient.Result result = data == null ? null : (AuthClient.Result) data.getSerializableExtra("auth_result");
        if (resultCode == Activity.RESULT_OK && result != null && result.token != null) {
            session.open(result.token);
        } else {
            session.closeWithError(result == null ? SDKConstants.ERROR_USER_CANCELLED : result.resultCode);
        }
        GGLoginSession.setCurrentSession(session);
        deliver(callback, session, null);
    }

    /** Makes the stored session current and answers true, or answers false when none is stored. */
    public static boolean getLastLoginSession(Context context) {
        initialize(context);
        GGLoginSession session = GGLoginSession.loadStored();
        if (session == null) {
            return false;
        }
        GGLoginSession.setCurrentSession(session);
        return true;
    }

    public static boolean GGHasGuestAccount(Context context) {
        initialize(context);
        return AuthClient.guestOpenId(appContext) != null;
    }

    /** Removes the guest account and a guest session, and answers the account's open id (null if none). */
    public static String GGResetGuest(Context context) {
        initialize(context);
        String openId = AuthClient.removeGuest(appContext);
        GGLoginSession.clearSessionOf(true);
        return openId;
    }

    /** Binding needs the provider's sign-in, which can't be had: the bind session closes with an error. */
    public static void GGGetSessionForBind(Activity activity, GGLoginSession.SessionCallback callback) {
        initialize(activity);
        GGLoginSession session = bindSession;
        if (session == null) {
            deliver(callback, null, new IllegalStateException("no session to bind"));
            return;
        }
        GGLoginSession current = GGLoginSession.getCurrentSession();
        boolean signedIn = current != null && current.getSessionStatus() == SessionStatus.TOKEN_AVAILABLE;
        session.closeWithError(signedIn ? SDKConstants.ERROR_PROVIDER_UNAVAILABLE : SDKConstants.ERROR_NOT_LOGGED_IN);
        deliver(callback, session, null);
    }

    public static void GGGetUserInfo(Activity activity, final UserInfoCallback callback) {
        GGLoginSession session = GGLoginSession.getCurrentSession();
        final DataModel.UserInfoRet ret = new DataModel.UserInfoRet();
        ret.userInfo = new DataModel.UserInfo();
        if (session != null && session.getSessionStatus() == SessionStatus.TOKEN_AVAILABLE) {
            ret.flag = SDKConstants.ERROR_NONE;
            ret.platform = session.getPlatform();
            ret.userInfo.openID = session.getOpenId();
        } else {
            ret.flag = SDKConstants.ERROR_NOT_LOGGED_IN;
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.onPluginResult(ret);
            }
        });
    }

    /** Feedback goes to a server that can't be reached; the error says why from the input and session. */
    public static void GGFeedback(Activity activity, String feedInfo, GGPluginCallback<PluginResult> callback) {
        GGLoginSession session = GGLoginSession.getCurrentSession();
        int flag;
        String message;
        if (isEmpty(feedInfo)) {
            flag = SDKConstants.ERROR_INVALID_PARAM;
            message = "feedback is empty";
        } else if (session == null || session.getSessionStatus() != SessionStatus.TOKEN_AVAILABLE) {
            flag = SDKConstants.ERROR_NOT_LOGGED_IN;
            message = "feedback needs a signed-in session";
        } else {
            flag = SDKConstants.ERROR_PROVIDER_UNAVAILABLE;
            message = "feedback service is not reachable; " + feedInfo.length() + " characters not sent";
        }
        answer(callback, new PluginResult("feedback", flag, message));
    }

    public static boolean GGIsPlatformInstalled(Context context, int provider) {
        return appInfo(context, provider) != null;
    }

    public static String GGPlatformInstalledVersion(Context context, int provider) {
        PackageInfo info = appInfo(context, provider);
        return info == null ? null : info.versionName;
    }

    static String appPackage(GGLoginSession.SessionProvider provider) {
        return "com.zalsabex.provider." + provider.name().toLowerCase(Locale.ROOT);
    }

    private static PackageInfo appInfo(Context context, int provider) {
        GGLoginSession.SessionProvider p = GGLoginSession.SessionProvider.fromValue(provider);
        if (p == null) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(appPackage(p), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static boolean isEmpty(byte[] data) {
        return data == null || data.length == 0;
    }

    private static void answer(final GGPluginCallback<PluginResult> callback, final PluginResult result) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onPluginResult(result);
            }
        });
    }

    /**
     * Shares and requests go through the target provider's app and service: nothing to send, the
     * app missing per PackageManager, or else the service out of reach, each answers its error.
     */
    private static void answerShare(Context context, GGLoginSession.SessionProvider target, String what,
                                    boolean hasContent, GGPluginCallback<PluginResult> callback) {
        String source = target.name().toLowerCase(Locale.ROOT) + "." + what;
        if (!hasContent) {
            answer(callback, new PluginResult(source, SDKConstants.ERROR_INVALID_PARAM, "nothing to send"));
        } else if (appInfo(context, target.getValue()) == null) {
            answer(callback, new PluginResult(source, SDKConstants.ERROR_APP_NOT_INSTALLED,
                    appPackage(target) + " is not installed"));
        } else {
            answer(callback, new PluginResult(source, SDKConstants.ERROR_PROVIDER_UNAVAILABLE,
                    target.name().toLowerCase(Locale.ROOT) + " service is not reachable"));
        }
    }

    public static void GGSendGameToSession(Activity activity, GGTextShare share, GGPluginCallback<PluginResult> callback) {
        answerShare(activity, GGLoginSession.SessionProvider.GARENA, "share.text",
                !isEmpty(share.title) || !isEmpty(share.desc) || !isEmpty(share.data), callback);
    }

    public static void GGSendLinkToSession(Activity activity, int scene, String mediaTag, String messageExt,
                                           String messageAction, String thumbnailUrl, String title, String desc,
                                           final ShareCallback callback) {
        final int platform = GGLoginSession.SessionProvider.GARENA.getValue();
        answerShare(activity, GGLoginSession.SessionProvider.GARENA, "share.link",
                !isEmpty(messageExt) || !isEmpty(title) || !isEmpty(desc), new GGPluginCallback<PluginResult>() {
                    @Override
                    public void onPluginResult(PluginResult result) {
                        callback.onPluginResult(new ShareRet(result.flag, platform, result.message));
                    }
                });
    }

    public static void GGSendMediaToSession(Activity activity, GGPhotoShare share, GGPluginCallback<PluginResult> callback) {
        answerShare(activity, GGLoginSession.SessionProvider.GARENA, "share.image",
                !isEmpty(share.data) || (share.path != null && new File(share.path).isFile()), callback);
    }

    public static void GGSendLinkToFacebook(Activity activity, FBPostItem item, GGPluginCallback<PluginResult> callback) {
        answerShare(activity, GGLoginSession.SessionProvider.FACEBOOK, "share.link",
                !isEmpty(item.messageAction) || !isEmpty(item.messageExt), callback);
    }

    public static void GGShareToFacebook(Activity activity, FBPostItem item, GGPluginCallback<PluginResult> callback) {
        answerShare(activity, GGLoginSession.SessionProvider.FACEBOOK, "share.image", !isEmpty(item.data), callback);
    }

    public static void GGSendMessageToFacebook(Activity activity, String title, String desc, String url, String image,
                                               GGPluginCallback<PluginResult> callback) {
        answerShare(activity, GGLoginSession.SessionProvider.FACEBOOK, "message.link", !isEmpty(url), callback);
    }

    public static void GGSendImageToFBMessenger(Activity activity, byte[] data, GGPluginCallback<PluginResult> callback) {
        answerShare(activity, GGLoginSession.SessionProvider.FACEBOOK, "message.image", !isEmpty(data), callback);
    }

    public static void GGShareToLine(Activity activity, LinePostItem item, GGPluginCallback<PluginResult> callback) {
        boolean hasContent = item.type == LinePostItem.PostType.IMAGE
                ? item.imagePath != null && new File(item.imagePath).isFile()
                : !isEmpty(item.message) || !isEmpty(item.link);
        answerShare(activity, GGLoginSession.SessionProvider.LINE, "share", hasContent, callback);
    }

    public static void GGShareToVk(Activity activity, VKPostItem item, GGPluginCallback<PluginResult> callback) {
        answerShare(activity, GGLoginSession.SessionProvider.VK, "share",
                !isEmpty(item.message) || !isEmpty(item.link) || !isEmpty(item.imageData), callback);
    }

    public static void GGSendToGameFriends(Activity activity, String title, String message, String imageUrl,
                                           String data, String appId, List<String> openIds,
                                           GGPluginCallback<PluginResult> callback) {
        answerShare(activity, GGLoginSession.SessionProvider.FACEBOOK, "request.friends",
                openIds != null && !openIds.isEmpty(), callback);
    }

    public static void GGSendGameRequestToFacebookUser(Activity activity, long uid, String title, String message,
                                                       String data, GGPluginCallback<PluginResult> callback) {
        answerShare(activity, GGLoginSession.SessionProvider.FACEBOOK, "request.user", uid > 0, callback);
    }

    public static void GGLoadAppFriendGroups(Context context, FriendGroupListCallback callback) {
        answerGroups(appFriendGroups, callback);
    }

    public static void GGLoadFriendGroups(Context context, FriendGroupListCallback callback) {
        answerGroups(platformFriendGroups, callback);
    }

    private static void answerGroups(List<DataModel.FriendGroup> groups, final FriendGroupListCallback callback) {
        final DataModel.FriendGroupsRet ret = new DataModel.FriendGroupsRet();
        ret.groups = new ArrayList<DataModel.FriendGroup>(groups);
        post(new Runnable() {
            @Override
            public void run() {
                callback.onPluginResult(ret);
            }
        });
    }

    /** Answers the profiles (from friendProfiles) whose open id is asked for. */
    public static void GGLoadGroupFriendsInfo(Context context, List<String> openIds,
                                              final GroupFriendInfoCallback callback) {
        final DataModel.GroupFriendsInfoRet ret = new DataModel.GroupFriendsInfoRet();
        ret.info = new ArrayList<DataModel.GroupUserInfo>();
        for (DataModel.GroupUserInfo info : friendProfiles) {
            if (openIds.contains(info.openID)) {
                ret.info.add(info);
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.onPluginResult(ret);
            }
        });
    }
}
