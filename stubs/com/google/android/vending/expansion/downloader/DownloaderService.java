// Stand-in for the APK expansion downloader library's DownloaderService (not served): the base of
// the app's download service. It runs in the app's process on the main thread: the client
// marshaller creates one instance per service class and talks to it through its messenger. Its
// licence server stand-in refuses every request, so a download never fetches anything and ends in
// STATE_FAILED_UNLICENSED.
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public abstract class DownloaderService extends Service {
    private static final Map<Class<?>, DownloaderService> sRunning = new HashMap<>();

    final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper(), this::handle));
    private Messenger mClient;
    private int mState = IDownloaderClient.STATE_IDLE;

    /** The app's licence key, which would verify the licence server's signed reply. */
    public abstract String getPublicKey();

    /** The running service of this class, created when there is none (as a bind would). */
    static DownloaderService get(Class<?> serviceClass) {
        DownloaderService s = sRunning.get(serviceClass);
        if (s == null) {
            try {
                s = (DownloaderService) serviceClass.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
            sRunning.put(serviceClass, s);
        }
        return s;
    }

    void startDownload() {
        // Licence server stand-in: it grants no licence to any key, so no file list comes back.
        Log.i("DownloaderService", "licence check refused for key \"" + getPublicKey() + "\"");
        setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
    }

    private boolean handle(Message msg) {
        switch (msg.what) {
            case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                mClient = msg.replyTo;
                setState(mState);
                break;
            case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
                setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
                break;
            case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                startDownload();
                break;
            case DownloaderServiceMarshaller.MSG_REQUEST_ABORT_DOWNLOAD:
                sRunning.remove(getClass());
                setState(IDownloaderClient.STATE_FAILED_CANCELED);
                break;
        }
        return true;
    }

    private void setState(int state) {
        mState = state;
        if (mClient == null) return;
        try {
            mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
        } catch (RemoteException e) {
            mClient = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }
}
