package com.lorvelia.sdk.obb;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The expansion download service that the manifest declares. SdkInvoker.CheckObbFile stores the
 * app's licence public key (manifest setting "PublicKey") here before a download starts.
 */
public class UnityDownloaderService extends DownloaderService {
    private static String sPublicKey = "";

    public static void SetPublicKey(String publicKey) {
        sPublicKey = publicKey;
    }

    @Override
    public String getPublicKey() {
        return sPublicKey;
    }
}
