// Stand-in for the APK expansion downloader library's IDownloaderService (not served): the
// requests a client sends to the download service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    void requestAbortDownload();

    void requestPauseDownload();

    void requestContinueDownload();

    /** Makes the service report to this client messenger, starting with its current state. */
    void onClientUpdated(Messenger clientMessenger);
}
