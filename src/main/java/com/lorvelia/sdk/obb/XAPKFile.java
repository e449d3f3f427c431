package com.lorvelia.sdk.obb;

/**
 * An unchangeable description of one expansion file: whether it is main or patch, its version
 * code, and its expected size in bytes, all fixed at construction.
 */
public class XAPKFile {
        /**
         * True if the file represents the main OBB for the APK, or False for a patch.
         */
        public final boolean mIsMain;

        /**
         * The <code>versionCode</code> of the OBB file.
         */
        public final int mFileVersion;

        /**
         * The size of the OBB file in bytes.
         */
        public final long mFileSize;

        /**
         * @param isMain A flag indicating if the OBB file is the main file or a patch (see
         *  {@link #mIsMain}).
         * @param fileVersion The <code>versionCode</code> of the file (see {@link #mFileVersion}).
         * @param fileSize The size of the file in bytes (see {@link #mFileSize}).
         */
        public XAPKFile(boolean isMain, int fileVersion, long fileSize) {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }
    }
