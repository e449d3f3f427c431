package com.lorvelia.sdk;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.provider.FirebaseInitProvider;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: launches UnityPlayerActivity as the start does (Firebase provider, storage
 * granted), reads what reached Unity, and destroys the activity after each test so that the
 * bridge's static names are left again. Web requests are answered in-process with `httpStatus`.
 */
public abstract class Host {
    public static volatile int httpStatus = 503;
    protected Application app;
    protected ActivityController<UnityPlayerActivity> controller;
    protected UnityPlayerActivity activity;

    static {
        URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
            public URLStreamHandler createURLStreamHandler(String protocol) {
                if (!protocol.startsWith("http"))
                    return null;
                return new URLStreamHandler() {
                    protected URLConnection openConnection(URL url) {
                        return new HttpURLConnection(url) {
                            public void connect() { }
                            public void disconnect() { }
                            public boolean usingProxy() { return false; }
                            public int getResponseCode() { return httpStatus; }
                            public java.io.InputStream getInputStream() throws IOException {
                                throw new IOException("no outside host in tests: " + url);
                            }
                        };
                    }
                };
            }
        });
    }

    @Before
    public void prepare() {
        app = RuntimeEnvironment.getApplication();
        UnityPlayer.messages.clear();
        httpStatus = 503;
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        ShadowEnvironment.addExternalDir("external");
    }

    /** The manifest's meta-data, to change before start() as a build would. */
    protected Bundle meta() throws Exception {
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
    }

    protected void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    protected UnityPlayerActivity start() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    protected UnityPlayerActivity start(Intent intent) {
        controller = Robolectric.buildActivity(UnityPlayerActivity.class, intent).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    @After
    public void finish() {
        if (controller != null)
            controller.pause().stop().destroy();
        controller = null;
        settle();
    }

    /** Runs the main looper until the work that a call started, here and on other threads, is done. */
    public static void settle() {
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The msgArgs of each message sent to Unity under `method`, oldest first. */
    public static List<JSONObject> sent(String method) throws Exception {
        List<JSONObject> found = new ArrayList<JSONObject>();
        synchronized (UnityPlayer.messages) {
            for (String[] m : UnityPlayer.messages) {
                JSONObject msg = new JSONObject(m[2]);
                if (method.equals(msg.getString("method"))) {
                    String args = msg.getString("msgArgs");
                    found.add(args.isEmpty() ? new JSONObject() : new JSONObject(args));
                }
            }
        }
        return found;
    }

    /** The msgArgs of the last message sent under `method`; fails when none was sent. */
    public static JSONObject last(String method) throws Exception {
        List<JSONObject> found = sent(method);
        if (found.isEmpty())
            throw new AssertionError("nothing sent to Unity as " + method);
        return found.get(found.size() - 1);
    }
}
