// Stand-in for the APK expansion downloader library's DownloaderServiceMarshaller (not served):
// turns a client's requests into messages to the download service's messenger.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Requests go out as bare messages; the client's messenger rides in replyTo, not in the message's
 * data Bundle where the library's proxy puts it.
 */
public class DownloaderServiceMarshaller {
    static final int MSG_REQUEST_ABORT_DOWNLOAD = 1;
    static final int MSG_REQUEST_PAUSE_DOWNLOAD = 2;
    static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 3;
    static final int MSG_REQUEST_CLIENT_UPDATE = 4;

    public static IDownloaderService CreateProxy(final Messenger service) {
        return new IDownloaderService() {
            public void requestAbortDownload() { send(MSG_REQUEST_ABORT_DOWNLOAD, null); }

            public void requestPauseDownload() { send(MSG_REQUEST_PAUSE_DOWNLOAD, null); }

            public void requestContinueDownload() { send(MSG_REQUEST_CONTINUE_DOWNLOAD, null); }

            public void onClientUpdated(Messenger clientMessenger) {
                send(MSG_REQUEST_CLIENT_UPDATE, clientMessenger);
            }

            private void send(int what, Messenger replyTo) {
                Message msg = Message.obtain(null, what);
                msg.replyTo = replyTo;
                try {
                    service.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
    }
}
