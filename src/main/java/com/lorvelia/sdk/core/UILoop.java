/*
 * Singleton that runs Runnables through one Handler bound to the Looper of the thread that first
 * calls getInstance, so that first call decides where all posted work runs.
 */
package com.lorvelia.sdk.core;

import android.os.Handler;
import android.os.Message;

public class UILoop {

    private Handler m_uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Runs a Runnable only when one is sent as a Message's obj; post, delayPost and
            // cancelPost go through the Handler's own callback queue instead.
            Runnable runnable = (Runnable) msg.obj;
            if (null != runnable) {
                runnable.run();
            }

        }
    };

    private static UILoop instance;

    public static UILoop getInstance() {
        if (instance == null) {
            instance = new UILoop();
        }
        return instance;
    }

    private UILoop() {
    }

    public void init() {


    }

    public void post(Runnable runnable) {
        m_uiHandler.post(runnable);
    }

    public void delayPost(Runnable runnable, int ms) {
        m_uiHandler.postDelayed(runnable, ms);
    }

    public void cancelPost(Runnable runnable) {
        m_uiHandler.removeCallbacks(runnable);
    }

}
