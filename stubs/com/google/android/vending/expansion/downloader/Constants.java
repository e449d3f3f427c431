// Stand-in for the APK expansion downloader library's Constants (not served): the one path the
// project reads.
package com.google.android.vending.expansion.downloader;

public class Constants {
    /** Folder of the expansion files under external storage, before KitKat's own obb folder. */
    public static final String EXP_PATH = "/Android/obb/";
}
