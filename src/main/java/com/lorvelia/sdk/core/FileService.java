package com.lorvelia.sdk.core;

import com.lorvelia.sdk.SdkInvoker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Whole-file reads and writes of the file name in the directory dir.
 */
public class FileService {

    /**
     * Returns the file's bytes, or null when the file does not exist or cannot be read (the error
     * is logged); FileSharedPreferences reads null as an empty mapping.
     */
    public static byte[] ReadFile(String dir, String name) {
        File file = new File(dir, name);
        if (!file.exists()) {
            return null;
        }

        try {
            FileInputStream input = new FileInputStream(file);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int nRead = input.read(buffer);
            while (nRead > 0) {
                output.write(buffer, 0, nRead);
                nRead = input.read(buffer);
            }
            input.close();
            return output.toByteArray();
        } catch (Exception e) {
            SdkInvoker.LogError("ReadFile:\t" + e.toString());
        }
        return null;
    }

    /**
     * Replaces the file with bytes. The directory must exist; errors are logged, not thrown.
     */
    public static void WriteFile(String dir, String name, byte[] bytes) {
        try {
            FileOutputStream output = new FileOutputStream(new File(dir, name));
            output.write(bytes);
            output.flush();
            output.close();
        } catch (Exception e) {
            SdkInvoker.LogError("WriteFile:\t" + e.toString());
        }
    }
}
