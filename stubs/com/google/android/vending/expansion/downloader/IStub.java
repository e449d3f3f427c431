// Stand-in for the APK expansion downloader library's IStub (not served): the client side of the
// connection to the download service.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
    /** Receives the service's state and progress messages for the client. */
    Messenger getMessenger();

    void connect(Context c);

    void disconnect(Context c);
}
