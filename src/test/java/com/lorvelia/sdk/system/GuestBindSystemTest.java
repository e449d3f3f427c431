/*
 * Tests the guest bind path. The "get<Provider>SessionForBind" calls and the bind callback report
 * through "onSessionBindProcessed", and the reset and clear calls remove only their own stored
 * session. Both tests start with no current GGLoginSession. The first test drives the SDK through
 * LoginSystemTest.call; the second invokes the GuestBindSystem callback directly with sessions
 * built by LoginSystemTest.session, all of which report the LINE provider.
 */
package com.lorvelia.sdk.system;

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
import org.robolectric.shadows.ShadowToast;

import static com.lorvelia.sdk.system.LoginSystemTest.call;
import static com.lorvelia.sdk.system.LoginSystemTest.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GuestBindSystemTest extends Host {
    @Before
    public void noSession() {
        GGLoginSession.setCurrentSession(null);
    }

    @Test
    public void bindRequestsReportTheirClosedSessionAndResetAndClearDropOnlyTheirSession() throws Exception {
        grantStorage();
        start();
        for (String p : LoginSystemTest.PROVIDERS)
            call("get" + p + "SessionForBind");
        // Each of the seven providers answers with closed-with-error status 4 and error code 5
        // while no guest session exists.
        assertEquals(7, sent("onSessionBindProcessed").size());
        for (JSONObject s : sent("onSessionBindProcessed"))
            assertEquals("{\"session_status\":4,\"error_code\":5}", s.toString());
        call("LoginToGuest");
        call("getFacebookSessionForBind");
        // After a guest login, the same bind request reports error code 2 instead, so the order of
        // these steps matters.
        assertEquals("{\"session_status\":4,\"error_code\":2}", last("onSessionBindProcessed").toString());

        call("clearThirdPartySession");
        // clearThirdPartySession leaves the guest session in place, so HasLastSession stays true.
        assertEquals("true", call("HasLastSession"));
        call("ResetGuestSession");
        assertEquals("false", call("HasGuestAccount"));
        // ResetGuestSession drops both the guest account and the last session.
        assertEquals("false", call("HasLastSession"));

        // Writing a session with provider 3, token "t" and an expiry of Long.MAX_VALUE straight
        // into the platform preferences makes HasLastSession true again; clearThirdPartySession
        // then removes it.
        app.getSharedPreferences(GGPlatform.PREFS_NAME, 0).edit().putInt("session_provider", 3)
                .putString("session_token", "t").putLong("session_expiry", Long.MAX_VALUE).commit();
        assertEquals("true", call("HasLastSession"));
        call("clearThirdPartySession");
        assertEquals("false", call("HasLastSession"));
    }

    @Test
    public void sessionCallbackSendsTheKeysOfEachOutcome() throws Exception {
        start();
        GGLoginSession.SessionCallback bind = (GGLoginSession.SessionCallback) SdkInvoker.GetSystem("GuestBindSystem");
        AuthToken token = new AuthToken("oid", "tok", null, 1234L);
        bind.onSessionProcessed(null, null);
        bind.onSessionProcessed(session(null, 0, token), null);
        // A null session and a session with a null status both send nothing.
        assertTrue(sent("onSessionBindProcessed").isEmpty());

        bind.onSessionProcessed(session(SessionStatus.OPENING, 0, null), new Exception("ignored"));
        // OPENING sends status 1 and platform 5 for the LINE session, and ignores the exception
        // passed with it.
        assertEquals("{\"session_status\":1,\"platform\":5}", last("onSessionBindProcessed").toString());
        bind.onSessionProcessed(session(SessionStatus.TOKEN_AVAILABLE, 0, token), null);
        // TOKEN_AVAILABLE adds open_id, session_token and expire as text; for example, expiry
        // 1234L becomes "1234". The null refresh token adds no key.
        assertEquals("{\"session_status\":2,\"open_id\":\"oid\",\"platform\":5,\"session_token\":\"tok\",\"expire\":\"1234\"}",
                last("onSessionBindProcessed").toString());
        bind.onSessionProcessed(session(SessionStatus.CLOSED, 99, null), null);
        // CLOSED reports error_code -1 even though the session's code is 99, while
        // CLOSED_WITH_ERROR passes its own code 3 through.
        assertEquals("{\"session_status\":3,\"error_code\":-1}", last("onSessionBindProcessed").toString());
        bind.onSessionProcessed(session(SessionStatus.CLOSED_WITH_ERROR, 3, null), null);
        assertEquals("{\"session_status\":4,\"error_code\":3}", last("onSessionBindProcessed").toString());
        bind.onSessionProcessed(session(SessionStatus.TOKEN_AVAILABLE, 0, token), new Exception("net down"));
        // With an exception, only the status and the exception message are sent, and the message
        // is also shown as a toast prefixed with "Exception:".
        assertEquals("{\"session_status\":2,\"exception\":\"net down\"}", last("onSessionBindProcessed").toString());
        assertEquals("Exception:net down", ShadowToast.getTextOfLatestToast());
        // Five sends in total: the two null cases added none.
        assertEquals(5, sent("onSessionBindProcessed").size());
    }
}
