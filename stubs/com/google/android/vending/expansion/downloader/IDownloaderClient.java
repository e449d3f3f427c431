// Stand-in for the APK expansion downloader library's IDownloaderClient (not served): what the
// download service reports to the app, and the library's numbering of download states.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient {
    int STATE_IDLE = 1;
    int STATE_PAUSED_BY_REQUEST = 7;
    int STATE_FAILED_UNLICENSED = 15;
    int STATE_FAILED_CANCELED = 18;

    /** The service's messenger; hand it to DownloaderServiceMarshaller.CreateProxy. */
    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
