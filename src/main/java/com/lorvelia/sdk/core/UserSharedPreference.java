/*
 * Stores two app-wide boolean flags in FileSharedPreferences: whether a guest login happened
 * before, and the app's first-awake state. Each setter writes its key and each getter reads it. A
 * getter returns false when the flag is unset, when the context is null, or when storage throws.
 * The context is only checked for null; it does not scope the stored value.
 */
package com.lorvelia.sdk.core;

import android.content.Context;

import com.lorvelia.sdk.SdkInvoker;

public class UserSharedPreference {

    private static final String has_login_guest_key = "has_login_guest";
    private static final String first_App_awake_key = "App_first_awake";

    public static void setLoginAsGuest(Context context, boolean flag) {
        if (context == null) {
            return;
        }

        try {

            FileSharedPreferences.putBoolean(has_login_guest_key, flag);

        } catch (Exception e) {
            SdkInvoker.LogError(e.toString());
        }

    }

    public static boolean hasLoginAsGuestBefore(Context context) {
        boolean isLogin = false;

        if (context == null) {
            return isLogin;
        }

        try {
            isLogin = FileSharedPreferences.getBoolean(has_login_guest_key, false);
        } catch (Exception e) {
            SdkInvoker.LogError(e.toString());
        }

        return isLogin;
    }


    /**
     * 设置app是否是首次唤醒
     */
    public static void setFirstAppAwake(Context context, boolean flag){
        if (context == null) {
            return;
        }

        try {

            FileSharedPreferences.putBoolean(first_App_awake_key, flag);

        } catch (Exception e) {
            SdkInvoker.LogError(e.toString());
        }

    }

    public static boolean IsAppFirstAwake(Context context) {
        boolean isFirstAwake = false;

        if (context == null) {
            return isFirstAwake;
        }

        try {
            // A never-written flag reads false, so this returns true only after
            // setFirstAppAwake(context, true) has been called.
            isFirstAwake = FileSharedPreferences.getBoolean(first_App_awake_key, false);
        } catch (Exception e) {
            SdkInvoker.LogError(e.toString());
        }

        return isFirstAwake;
    }

}
