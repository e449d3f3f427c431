/*
 * Tests the login bridge as the game uses it. Each call goes through SdkInvoker with an empty JSON
 * object and then settles, and results are read from what the SDK sent under "onSessionProcessed",
 * "onLoginRecord" and "onNoLoginSession". The guest flow must run in order, because each step
 * depends on the stored guest account and last session that the previous step left, including
 * across a finish() and start(). Storage permission gates guest login and deletion: without it the
 * SDK asks with request codes 90 and 91, then resumes from the answer that answer() feeds back.
 * The static call(), session(), STORAGE and PROVIDERS are shared with GuestBindSystemTest.
 */
package com.lorvelia.sdk.system;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.lorvelia.sdk.Host;
import com.lorvelia.sdk.SdkInvoker;
import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.SessionStatus;
import com.zalsabex.sdk.data.AuthToken;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginSystemTest extends Host {
    static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * These are the provider names as they appear in the SDK's method names. Upper-cased, each
     * must equal a SessionProvider constant name.
     */
    static final String[] PROVIDERS = {"Garena", "Facebook", "Vk", "Line", "Google", "WeChat", "Twitter"};

    @Before
    public void noSession() {
        // The current session is static platform state, so it is cleared before each test.
        GGLoginSession.setCurrentSession(null);
    }

    static String call(String name) {
        String ret = SdkInvoker.InvokeObjectArgs(name, "{}");
        // settle() runs before the call's answer is returned, so the checks that follow see the
        // state after the call.
        settle();
        return ret;
    }

    /** A session in the given state, as the platform SDK hands it to a callback. */
    static GGLoginSession session(final SessionStatus status, final int error, final AuthToken token) {
        // Each getter returns the fixed values given, the provider is always LINE, and the open ID
        // comes from the token, or is null when there is no token.
        return new GGLoginSession() {
            public SessionStatus getSessionStatus() { return status; }
            public SessionProvider getSessionProvider() { return SessionProvider.LINE; }
            public AuthToken getTokenValue() { return token; }
            public String getOpenId() { return token == null ? null : token.getOpenId(); }
            public int getErrorCode() { return error; }
        };
    }

    @Test
    public void guestLoginIsKeptAcrossRestartUntilLogoutAndDeleteGuest() throws Exception {
        grantStorage();
        start();
        assertEquals("false", call("HasGuestAccount"));
        assertEquals("false", call("HasLastSession"));
        call("GetLoginRecord");
        // With no stored session, GetLoginRecord sends onNoLoginSession instead of a record.
        assertEquals(1, sent("onNoLoginSession").size());

        call("LoginToGuest");
        JSONObject s = last("onSessionProcessed");
        assertEquals(2, s.getInt("session_status"));
        assertEquals(2, s.getInt("platform"));
        String openId = s.getString("open_id"), token = s.getString("session_token");
        // A guest login reports status 2 on platform 2, with an expiry that is compared as seconds
        // and must lie in the future.
        assertTrue(Long.parseLong(s.getString("expire")) > System.currentTimeMillis() / 1000);
        assertFalse(s.has("refresh_token"));
        assertEquals("true", call("HasGuestAccount"));
        assertEquals("true", call("HasLastSession"));
        call("GetLoginRecord");
        JSONObject record = last("onLoginRecord");
        assertEquals(openId, record.getString("open_id"));
        assertEquals(token, record.getString("session_token"));
        // The record must match the login's open ID, token and expiry field for field.
        assertEquals(s.getString("expire"), record.getString("expire"));

        finish();
        // Clearing the in-memory session after finish makes the restart depend only on what was
        // stored.
        GGLoginSession.setCurrentSession(null);
        start();
        call("LoginLastSession");
        s = last("onSessionProcessed");
        assertEquals(2, s.getInt("session_status"));
        assertEquals(openId, s.getString("open_id"));
        // LoginLastSession restores the stored guest session with the same open ID and token.
        assertEquals(token, s.getString("session_token"));

        assertEquals("true", call("Logout"));
        // Logout returns true only when there was a session to close, so a second call returns
        // false.
        assertEquals("false", call("Logout"));
        assertEquals("false", call("HasLastSession"));
        int before = sent("onSessionProcessed").size();
        call("LoginLastSession");
        // With no last session, LoginLastSession sends nothing.
        assertEquals(before, sent("onSessionProcessed").size());
        call("GetLoginRecord");
        assertEquals(2, sent("onNoLoginSession").size());
        // Logout keeps the guest account itself.
        assertEquals("true", call("HasGuestAccount"));

        call("LoginToGuest");
        assertEquals(openId, last("onSessionProcessed").getString("open_id"));
        // Logging in as guest again keeps the open ID but issues a new token.
        assertNotEquals(token, last("onSessionProcessed").getString("session_token"));
        call("DeleteGuest");
        // DeleteGuest shows a toast naming the deleted open ID. It removes both the account and
        // the last session, so the next guest login gets a new open ID.
        assertEquals("guest " + openId + " has been deleted from client", ShadowToast.getTextOfLatestToast());
        assertEquals("false", call("HasGuestAccount"));
        assertEquals("false", call("HasLastSession"));
        call("LoginToGuest");
        assertNotEquals(openId, last("onSessionProcessed").getString("open_id"));
    }

    /** The user's answer to the pending permission dialog, as Android hands it back to the activity. */
    void answer(int code, int result) {
        // The Intent carries the permission names and results under the extras Android uses for a
        // requestPermissions result. Dispatching it with the request code delivers it to the
        // activity as the answer to that request.
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", STORAGE)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", code, Activity.RESULT_OK, data);
        settle();
    }

    @Test
    public void withoutStorageGuestLoginAndDeleteAskAndResumeFromThePermissionResult() throws Exception {
        start();
        call("LoginToGuest");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Without storage, a guest login asks for WRITE_EXTERNAL_STORAGE with request code 90 and
        // sends no session yet.
        assertEquals(90, asked.requestCode);
        assertEquals(STORAGE[0], asked.requestedPermissions[0]);
        assertTrue(sent("onSessionProcessed").isEmpty());

        answer(90, PackageManager.PERMISSION_DENIED);
        // A denial before the rationale flag is set shows this toast and still sends no session.
        assertEquals("Storage access is needed to keep the guest account.", ShadowToast.getTextOfLatestToast());
        assertTrue(sent("onSessionProcessed").isEmpty());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        call("LoginToGuest");
        asked = shadowOf(activity).getLastRequestedPermission();
        answer(90, PackageManager.PERMISSION_DENIED);
        // With the rationale flag set, a denial brings a new request with the same code 90 instead
        // of a toast.
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertEquals(90, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(sent("onSessionProcessed").isEmpty());

        grantStorage();
        answer(90, PackageManager.PERMISSION_GRANTED);
        // A granted answer to request 90 resumes the pending guest login, which reports status 2.
        assertEquals(2, last("onSessionProcessed").getInt("session_status"));
        assertEquals("true", call("HasGuestAccount"));

        shadowOf(app).denyPermissions(STORAGE);
        call("DeleteGuest");
        // DeleteGuest without storage asks with request code 91 and keeps the account until the
        // request is answered.
        assertEquals(91, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("true", call("HasGuestAccount"));
        // denied for good: a toast, not another request
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], false);
        asked = shadowOf(activity).getLastRequestedPermission();
        answer(91, PackageManager.PERMISSION_DENIED);
        // No new request was made; the deletion toast appears instead.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertEquals("Storage access is needed to delete the guest account.", ShadowToast.getTextOfLatestToast());
        grantStorage();
        answer(91, PackageManager.PERMISSION_GRANTED);
        // A granted answer to request 91 completes the deletion.
        assertEquals("false", call("HasGuestAccount"));
    }

    @Test
    public void eachProviderLoginReportsItsProvidersClosedSession() throws Exception {
        start();
        for (String p : PROVIDERS) {
            call("LoginTo" + p);
            // Each LoginTo<Provider> call sets a current session for the matching provider; for
            // example, "WeChat" must give WECHAT.
            assertEquals(p.toUpperCase(), GGLoginSession.getCurrentSession().getSessionProvider().name());
            JSONObject s = last("onSessionProcessed");
            assertEquals(4, s.getInt("session_status"));
            assertEquals(2, s.getInt("error_code"));
            // Each provider login sends only status 4 and error code 2, and none of them leaves a
            // last session.
            assertEquals(2, s.length());
        }
        assertEquals(7, sent("onSessionProcessed").size());
        assertEquals("false", call("HasLastSession"));
    }

    @Test
    public void sessionCallbackSendsTheKeysOfEachOutcome() throws Exception {
        start();
        GGLoginSession.SessionCallback login = (GGLoginSession.SessionCallback) SdkInvoker.GetSystem("LoginSystem");
        AuthToken token = new AuthToken("oid", "tok", "ref", 1234L);
        login.onSessionProcessed(null, null);
        // A null session sends nothing but an exception text.
        assertEquals("{\"exception\":\"LoginSession is null\"}", last("onSessionProcessed").toString());

        login.onSessionProcessed(session(SessionStatus.OPENING, 0, token), new Exception("ignored"));
        JSONObject s = last("onSessionProcessed");
        assertEquals(1, s.getInt("session_status"));
        assertEquals(5, s.getInt("platform"));
        assertEquals("oid", s.getString("open_id"));
        assertEquals("1234", s.getString("expire"));
        // OPENING sends the status, platform 5 for the LINE session, the open ID, the expiry as
        // text and the refresh token, and ignores the exception passed with it.
        assertEquals("ref", s.getString("refresh_token"));
        assertFalse(s.has("exception"));

        // TOKEN_AVAILABLE stamps the app key on the current session: with none, only the exception is sent.
        login.onSessionProcessed(session(SessionStatus.TOKEN_AVAILABLE, 0, token), null);
        assertEquals(1, last("onSessionProcessed").length());
        assertTrue(last("onSessionProcessed").has("exception"));
        // Initializing the platform with a session supplies a current one. After that, the same
        // TOKEN_AVAILABLE call sends status 2 with both the token and the refresh token.
        GGPlatform.initialize(session(SessionStatus.TOKEN_AVAILABLE, 0, token));
        login.onSessionProcessed(session(SessionStatus.TOKEN_AVAILABLE, 0, token), null);
        s = last("onSessionProcessed");
        assertEquals(2, s.getInt("session_status"));
        assertEquals("tok", s.getString("session_token"));
        assertEquals("ref", s.getString("refresh_token"));

        login.onSessionProcessed(session(SessionStatus.CLOSED, 99, null), null);
        // CLOSED reports error_code -1 whatever the session's code is, while CLOSED_WITH_ERROR
        // passes its code 5 through.
        assertEquals("{\"session_status\":3,\"error_code\":-1}", last("onSessionProcessed").toString());
        login.onSessionProcessed(session(SessionStatus.CLOSED_WITH_ERROR, 5, null), null);
        assertEquals("{\"session_status\":4,\"error_code\":5}", last("onSessionProcessed").toString());
        login.onSessionProcessed(session(SessionStatus.INIT, 0, null), null);
        // INIT sends only status 0.
        assertEquals("{\"session_status\":0}", last("onSessionProcessed").toString());

        login.onSessionProcessed(session(SessionStatus.CLOSED_WITH_ERROR, 5, null), new Exception("net down"));
        // With an exception, only the status and the message are sent, and the message is also
        // shown as a toast.
        assertEquals("{\"session_status\":4,\"exception\":\"net down\"}", last("onSessionProcessed").toString());
        assertEquals("Exception:net down", ShadowToast.getTextOfLatestToast());
    }
}
