/*
 * Handles the main expansion file's outcome on the given activity. On success it passes
 * "AppDownloadExtra" to SdkInvoker.InvokeObject, shows a short toast, then passes
 * "RestartApplication"; on failure it only shows a toast.
 */
package com.lorvelia.sdk.obb;

import android.app.Activity;
import android.widget.Toast;

import com.lorvelia.sdk.SdkInvoker;

public class MainObbDownloaderListener extends ObbDownloadListener {
    private Activity activity;

    public MainObbDownloaderListener(Activity context) {
        activity = context;
    }

    @Override
    public void onDownloadComplete() {
        SdkInvoker.InvokeObject("AppDownloadExtra");
        Toast.makeText(activity, "download main obb file success. restart now", Toast.LENGTH_SHORT).show();
        SdkInvoker.InvokeObject("RestartApplication");
    }

    @Override
    public void onDownloadFailed() {
        Toast.makeText(activity, "download main obb file failed.", Toast.LENGTH_SHORT).show();
    }
}
