// Stand-in for the APK expansion downloader library's DownloaderClientMarshaller (not served):
// starts the download service and builds the client stub that connects to it and hands the
// service's state and progress messages to the IDownloaderClient on the main thread.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;
    /** What the stub's messenger takes: arg1 the new state / obj a DownloadProgressInfo. */
    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    public static final int MSG_ONDOWNLOADPROGRESS = 11;

    /**
     * Which files are due, and their sizes, comes only from a granted licence; the stand-in never
     * gets one, so it has no record of delivered files and always starts the service, whose first
     * step is the licence check. The service runs in this process (see DownloaderService), so the
     * notification intent has nothing to open. The exception is declared as callers expect it.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        DownloaderService.get(serviceClass).startDownload();
        return LVL_CHECK_REQUIRED;
    }

    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
        return new IStub() {
            private boolean mConnected;
            private final Handler mHandler = new Handler(Looper.getMainLooper(), msg -> {
                if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED)
                    client.onDownloadStateChanged(msg.arg1);
                else if (msg.what == MSG_ONDOWNLOADPROGRESS)
                    client.onDownloadProgress((DownloadProgressInfo) msg.obj);
                return true;
            });
            private final Messenger mMessenger = new Messenger(mHandler);

            public Messenger getMessenger() { return mMessenger; }

            /** Like a bind: the client hears onServiceConnected later, on the main thread. */
            public void connect(Context c) {
                mConnected = true;
                final Messenger service = DownloaderService.get(serviceClass).mMessenger;
                mHandler.post(() -> {
                    if (mConnected) client.onServiceConnected(service);
                });
            }

            public void disconnect(Context c) { mConnected = false; }
        };
    }
}
