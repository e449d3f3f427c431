// Stand-in for the APK expansion zip library's ZipResourceFile (not served): reads the entries of
// one zip file (e.g. an OBB) through java.util.zip.
package com.android.vending.expansion.zipfile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
    private final File mFile;

    /** Throws FileNotFoundException when there is no such file. */
    public ZipResourceFile(String zipFileName) throws IOException {
        mFile = new File(zipFileName);
        if (!mFile.isFile()) throw new FileNotFoundException(zipFileName);
    }

    /** The entry's content, or null when the zip has no such entry; closing it closes the zip. */
    public InputStream getInputStream(String assetPath) throws IOException {
        final ZipFile zip = new ZipFile(mFile);
        ZipEntry entry = zip.getEntry(assetPath);
        if (entry == null) {
            zip.close();
            return null;
        }
        return new FilterInputStream(zip.getInputStream(entry)) {
            @Override
            public void close() throws IOException {
                super.close();
                zip.close();
            }
        };
    }
}
