/*
 * Checks the activity's lifecycle wiring: after start the SdkInvoker bridge answers with the
 * package name, the player view sits in the content view and the first-run flag is stored. After
 * finish, each listed bridge call answers an empty string.
 */
package com.lorvelia.sdk;

import android.view.ViewGroup;

import com.lorvelia.sdk.core.UserSharedPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest extends Host {
    @Test
    public void startRegistersTheBridgeCreatesThePlayerAndLeavesOnDestroy() throws Exception {
        start();

        assertEquals("com.ixtefen.game.bb", SdkInvoker.InvokeObject("getPackageName"));
        assertNotNull(activity.mUnityPlayer);
        assertEquals(activity.findViewById(android.R.id.content),
                (ViewGroup) activity.mUnityPlayer.getParent());
        // AppAwake ran during onCreate and stored its first-run flag.
        assertTrue(UserSharedPreference.IsAppFirstAwake(activity));

        finish();
        // Once finished, every call checked here gives an empty string.
        assertEquals("", SdkInvoker.InvokeObject("getPackageName"));
        assertEquals("", SdkInvoker.InvokeObject("FetchMessagingToken"));
        for (String name : new String[]{"getBuildVersion", "getCpuName", "getCountryCode"})
            assertEquals(name, "", SdkInvoker.InvokeObject(name));
    }
}
