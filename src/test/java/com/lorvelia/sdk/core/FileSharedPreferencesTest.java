/*
 * Writes a Preferences.dat file by hand in the record format the preferences store reads, then
 * starts the activity so the store loads it. It checks reads by type, the type table, and the file
 * as rewritten after one put. Each record is a length-prefixed Base64 key, one type byte, then a
 * length-prefixed Base64 value. length() and text() encode and decode these fields on both sides.
 */
package com.lorvelia.sdk.core;

import android.os.Environment;
import android.util.Base64;

import com.lorvelia.sdk.Host;
import com.lorvelia.sdk.SdkInvoker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FileSharedPreferencesTest extends Host {
    /** A length: one byte under 255, else 255 and then four bytes, high byte first. */
    static void length(ByteArrayOutputStream out, int n) {
        // E.g. 300 is written as 255, 0, 0, 1, 44; ByteArrayOutputStream.write keeps only the low
        // byte of each value.
        if (n >= 255) {
            out.write(255);
            out.write(n >>> 24);
            out.write(n >>> 16);
            out.write(n >>> 8);
        }
        out.write(n);
    }

    static int length(ByteArrayInputStream in) {
        int n = in.read();
        // Mirrors the writer: a plain byte is the length itself, and after 255 the four bytes are
        // joined high byte first.
        return n != 255 ? n : in.read() << 24 | in.read() << 16 | in.read() << 8 | in.read();
    }

    static void entry(ByteArrayOutputStream out, String key, int type, String value) throws Exception {
        // Lengths count the encoded bytes; Base64.DEFAULT adds line breaks and a final newline, so
        // the 300-char value is far over 255 and takes the long form.
        byte[] k = Base64.encode(key.getBytes(), Base64.DEFAULT);
        byte[] v = Base64.encode(value.getBytes(), Base64.DEFAULT);
        length(out, k.length);
        out.write(k);
        out.write(type);
        length(out, v.length);
        out.write(v);
    }

    static String text(ByteArrayInputStream in) {
        // Reads exactly the stated number of encoded bytes, then decodes them back to text.
        byte[] b = new byte[length(in)];
        in.read(b, 0, b.length);
        return new String(Base64.decode(b, Base64.DEFAULT));
    }

    @Test
    public void fileEntriesKeepTheirTypeCodesBothWays() throws Exception {
        // The file lives under the external storage directory, which has to be mounted and
        // readable before the activity starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        grantStorage();
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/app/lorvelia.sdk");
        dir.mkdirs();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Type codes as the later checks show: 1 boolean, 2 int, 3 long, 4 float, 5 string.
        entry(out, "t", 1, "TRUE");
        entry(out, "n", 2, "12");
        entry(out, "z", 3, "-5000000000");
        entry(out, "r", 4, "2.25");
        entry(out, "s", 5, "five");
        // Type 0 reads as a string and comes back with code 5 in both the table and the rewritten
        // file.
        entry(out, "o", 0, "other");
        String big = new String(new char[300]).replace('\0', 'x');
        entry(out, "big", 5, big);
        // an entry that doesn't parse costs only itself and what follows it
        entry(out, "bad", 2, "x");
        FileOutputStream file = new FileOutputStream(new File(dir, "Preferences.dat"));
        file.write(out.toByteArray());
        file.close();
        start();

        assertEquals("true", SdkInvoker.InvokeObjectArgs("getPrefBool", "{'key':'t'}"));
        assertEquals("12", SdkInvoker.InvokeObjectArgs("getPrefInt", "{'key':'n'}"));
        assertEquals("-5000000000", SdkInvoker.InvokeObjectArgs("getPrefLong", "{'key':'z'}"));
        assertEquals("2.25", SdkInvoker.InvokeObjectArgs("getPrefFloat", "{'key':'r'}"));
        assertEquals("other", SdkInvoker.InvokeObjectArgs("getPrefString", "{'key':'o'}"));
        assertEquals(big, SdkInvoker.InvokeObjectArgs("getPrefString", "{'key':'big'}"));
        // getPrefTable answers JSON with size and numbered keyN and typeN fields, turned into a
        // key-to-type map here.
        JSONObject table = new JSONObject(SdkInvoker.InvokeObjectArgs("getPrefTable", "{}"));
        Map<String, Integer> types = new HashMap<String, Integer>();
        for (int n = 0; n < table.getInt("size"); n++)
            types.put(table.getString("key" + n), table.getInt("type" + n));
        String[] codes = {"t", "1", "n", "2", "z", "3", "r", "4", "s", "5", "o", "5"};
        for (int n = 0; n < codes.length; n += 2)
            assertEquals(codes[n], Integer.valueOf(codes[n + 1]), types.get(codes[n]));

        // One put rewrites the whole file, so every kept entry can be read back from disk with its
        // type byte.
        SdkInvoker.InvokeObjectArgs("putPrefInt", "{'key':'n','value':13}");
        ByteArrayInputStream in = new ByteArrayInputStream(Files.readAllBytes(new File(dir, "Preferences.dat").toPath()));
        Map<String, String> written = new HashMap<String, String>();
        // Each record reads as key text, one type byte, then value text, stored here as
        // type:value.
        while (in.available() > 0) {
            String key = text(in);
            written.put(key, in.read() + ":" + text(in));
        }
        assertEquals("1:true", written.get("t"));
        assertEquals("2:13", written.get("n"));
        assertEquals("3:-5000000000", written.get("z"));
        assertEquals("4:2.25", written.get("r"));
        assertEquals("5:five", written.get("s"));
        assertEquals("5:other", written.get("o"));
        assertEquals("5:" + big, written.get("big"));
    }
}
