/*
 * Round-trips VersionTable and VersionInfo through WriteToStream and ReadFromStream on in-memory
 * streams. The tests check the byte layout at the head of the table and that every field survives.
 * They also check that a stream giving one byte per read still yields the whole table, how the
 * check flag treats a bad check code, and which entries Merge adds.
 */
package com.lorvelia.sdk.core;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Arrays;

import static org.junit.Assert.*;

public class VersionTableTest {
    /**
     * Serialises t with its own writer, so read(write(t)) is a full round trip.
     */
    static byte[] write(VersionTable t) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        t.WriteToStream(new DataOutputStream(b));
        return b.toByteArray();
    }

    static VersionTable read(byte[] b, boolean check) {
        VersionTable t = new VersionTable();
        t.ReadFromStream(new DataInputStream(new ByteArrayInputStream(b)), check);
        return t;
    }

    static VersionInfo info(String file, String hash, int source) {
        VersionInfo i = new VersionInfo();
        i.strFile = file;
        i.strHash = hash;
        i.source = (byte) source;
        return i;
    }

    @Test
    public void writeThenReadKeepsEveryFieldLowByteFirst() {
        VersionTable t = new VersionTable();
        t.AppVersion = "22";
        // A non-ASCII bundle version and a 1024-char GUID check that multi-byte text and long
        // strings come back intact.
        t.BundleVersion = "中文";
        char[] guid = new char[1024];
        Arrays.fill(guid, 'g');
        t.BundleGuid = new String(guid);
        t.Version = "1.0.9";
        VersionInfo i = info("a/b.ab", "h", 0);
        i.strVersion = "3";
        // Values with the top bit set check that size and tick come back whole, sign bit included.
        i.size = 0x89ABCDEF;
        i.tick = 0xF1E2D3C4B5A69788L;
        i.grade = 2;
        i.level = -3;
        t.GetVersions().add(i);
        t.GetVersions().add(new VersionInfo());
        byte[] b = write(t);
        // The head holds four check-code bytes, then AppVersion as length 2 (little-endian, four
        // bytes) with '2','2'. Then comes length 6, the UTF-8 byte count of 中文 (two 3-byte
        // characters).
        assertArrayEquals(new byte[]{4, 4, 4, 4, 2, 0, 0, 0, '2', '2', 6, 0, 0, 0}, Arrays.copyOf(b, 14));

        VersionTable r = read(b, true);
        assertEquals(Arrays.asList("22", "中文", t.BundleGuid, "1.0.9"),
                Arrays.asList(r.AppVersion, r.BundleVersion, r.BundleGuid, r.Version));
        assertEquals(2, r.GetVersions().size());
        VersionInfo a = r.GetVersions().get(0);
        assertEquals(Arrays.asList("a/b.ab", "h", "3"), Arrays.asList(a.strFile, a.strHash, a.strVersion));
        // from reads back as -1 although it was never set.
        assertEquals(-1, a.from);
        assertEquals(0x89ABCDEF, a.size);
        assertEquals(0xF1E2D3C4B5A69788L, a.tick);
        assertEquals(Arrays.asList((byte) 0, (byte) 2, (byte) -3), Arrays.asList(a.source, a.grade, a.level));
        // A default VersionInfo reads back with source 1.
        assertEquals(1, r.GetVersions().get(1).source);
        // Writing the read table gives the same bytes as the original.
        assertArrayEquals(b, write(r));

        // a stream that hands over one byte a read still gives the whole table
        VersionTable slow = new VersionTable();
        // Each bulk read is capped at one byte, so the table only comes through whole if reads
        // repeat until each field is full.
        slow.ReadFromStream(new DataInputStream(new FilterInputStream(new ByteArrayInputStream(b)) {
            public int read(byte[] buf, int off, int len) throws IOException {
                return super.read(buf, off, Math.min(len, 1));
            }
        }), true);
        assertArrayEquals(b, write(slow));

        // a wrong check code: the table is left as it was when checked, read anyway when not
        b[0] = 5;
        assertEquals("", read(b, true).AppVersion);
        assertEquals("22", read(b, false).AppVersion);
    }

    @Test
    public void mergeAddsOnlyNewEntriesThatAreNotFromTheBundle() {
        VersionTable t = new VersionTable();
        t.GetVersions().add(info("a", "old", 1));
        // The round trip gives t an entry as read from a stream before Merge runs.
        t = read(write(t), true);
        // a is already present, so its hash stays old; b has source 1 and is skipped; only c is
        // appended, giving two entries.
        t.Merge(Arrays.asList(info("a", "new", 0), info("b", "x", 1), info("c", "y", 0)));
        VersionTable r = read(write(t), true);
        assertEquals(2, r.GetVersions().size());
        assertEquals("old", r.GetVersions().get(0).strHash);
        assertEquals("c", r.GetVersions().get(1).strFile);
    }
}
