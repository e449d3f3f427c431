/*
 * Stores and serializes a table of per-file version records. ReadFromStream and WriteToStream
 * share one binary layout: a four-byte check code, four header strings, an entry count, and then
 * for each entry three strings, two ints, a long and three bytes. Integers are stored low byte
 * first, and strings as a byte-count prefix followed by UTF-8 bytes. Entries are kept both in an
 * ordered list, which is what gets written, and in a map keyed by file name for lookup;
 * ReadFromStream, Merge, Clear and RemoveVersion update both. I/O errors are logged rather than
 * thrown, so whatever was read before the error stays in the table.
 */
package com.lorvelia.sdk.core;

import com.lorvelia.sdk.SdkInvoker;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VersionTable
{
    // 版本文件头校验码
    private static final int VersionCode = 0x04040404;

    /**
     * The four header strings start empty, so a new table writes each of them as a zero-length
     * string.
     */
    public String AppVersion = "";
    public String BundleVersion = "";
    public String BundleGuid = "";
    public String Version = "";
    /**
     * versions keeps entry order for writing, and versionMapping indexes by strFile.
     * SetVersionInfo touches only the map, so its entries are not written by WriteToStream.
     */
    private List<VersionInfo> versions = new ArrayList<VersionInfo>();
    private Map<String, VersionInfo> versionMapping = new HashMap<String, VersionInfo>();

    /**
     * The url shares its key space with strFile, so a later Merge skips any incoming entry with
     * that file name; an existing mapping under the key is replaced.
     */
    public void SetVersionInfo(String url, VersionInfo info) {
        versionMapping.put(url, info);
    }

    /**
     * Returns the internal list itself; adding or removing through it leaves versionMapping
     * unchanged.
     */
    public List<VersionInfo> GetVersions() { return versions;}

    public void Clear() {
        versions.clear();
        versionMapping.clear();
    }

    /**
     * The list removal matches by equals, while the map removal goes by strFile, so whatever
     * object is mapped under that name is dropped too.
     */
    public void RemoveVersion(VersionInfo info) {
        versions.remove(info);
        versionMapping.remove(info.strFile);
    }

    /// <summary>
    /// 从流中读取版本信息，校验码不符时（需要校验的情况下）直接返回
    /// </summary>
    public void ReadFromStream(DataInputStream binReader, boolean bCheckVersion)
    {
        // Entries are appended to what the table already holds, so call Clear first for a fresh
        // load. If a strFile repeats, the list keeps every copy but the map keeps only the last.
        try
        {
            // 预分配1024字节的缓存，用于读取字符串和数字
            int bufferSize = 1024;
            // This one buffer serves every helper call; strings of 1024 bytes or more take
            // ReadString's chunked path instead.
            byte[] buffer = new byte[bufferSize];
            // 验证版本
            int nVersionCode = ReadInt(binReader, buffer, bufferSize);
            // The code is consumed even when it is not checked, so either way the stream is
            // positioned at the header strings; on a mismatch no field changes.
            if (bCheckVersion && nVersionCode != VersionCode) return;
            // 读取版本数据
            AppVersion = ReadString(binReader, buffer, bufferSize);
            BundleVersion = ReadString(binReader, buffer, bufferSize);
            BundleGuid = ReadString(binReader, buffer, bufferSize);
            Version = ReadString(binReader, buffer, bufferSize);
            // 读取资源列表长度
            int listCount = ReadInt(binReader, buffer, bufferSize);
            // 读取所有版本信息
            for (int i = 0; i < listCount; i++)
            {
                VersionInfo info = new VersionInfo();
                info.strFile = ReadString(binReader, buffer, bufferSize);
                info.strHash = ReadString(binReader, buffer, bufferSize);
                info.strVersion = ReadString(binReader, buffer, bufferSize);
                info.from = ReadInt(binReader, buffer, bufferSize);
                info.size = ReadInt(binReader, buffer, bufferSize);
                info.tick = ReadInt64(binReader, buffer, bufferSize);
                // ReadInt and ReadString return 0 or "" at end of stream, but readByte throws
                // EOFException, so a truncated list ends in the catch with the earlier entries
                // kept.
                info.source = binReader.readByte();
                info.grade = binReader.readByte();
                info.level = binReader.readByte();
                versions.add(info);
                versionMapping.put(info.strFile, info);
            }
        }
        catch (IOException e)
        {
            SdkInvoker.LogError(e.toString());
        }
    }

    // -----------------------------------------------------------------------
    // 保存版本信息到一个二进制文件
    // -----------------------------------------------------------------------

    /// <summary>
    /// 保存版本信息到一个流中
    /// </summary>
    /// <param name="binWriter">要写入的二进制流</param>
    public void WriteToStream(DataOutputStream binWriter)
    {
        try
        {
            // Eight bytes covers the widest helper, WriteInt64; the int writes use only the first
            // four.
            byte[] buffer = new byte[8];
            // 写入版本校验码
            WriteInt(binWriter, VersionCode, buffer, 4);
            // 写入版本信息
            WriteString(binWriter, AppVersion, buffer, 4);
            WriteString(binWriter, BundleVersion, buffer, 4);
            WriteString(binWriter, BundleGuid, buffer, 4);
            WriteString(binWriter, Version, buffer, 4);
            // 写入资源列表长度
            int listCount = versions.size();
            // Only list entries are counted and written, and the field order below must match
            // ReadFromStream exactly or every later read shifts.
            WriteInt(binWriter, listCount, buffer, 4);
            // 写入所有的版本信息
            for (int i = 0; i < listCount; i++)
            {
                VersionInfo info = versions.get(i);
                WriteString(binWriter, info.strFile, buffer, 4);
                WriteString(binWriter, info.strHash, buffer, 4);
                WriteString(binWriter, info.strVersion, buffer, 4);
                WriteInt(binWriter, info.from, buffer, 4);
                WriteInt(binWriter, info.size, buffer, 4);
                WriteInt64(binWriter, info.tick, buffer, 8);
                // writeByte keeps only the low eight bits of each value.
                binWriter.writeByte(info.source);
                binWriter.writeByte(info.grade);
                binWriter.writeByte(info.level);
            }
            // Flushes so buffered bytes reach the underlying stream; the stream is left open for
            // the caller.
            binWriter.flush();
        }
        catch (IOException e)
        {
            SdkInvoker.LogError(e.toString());
        }
    }

    // -----------------------------------------------------------------------
    // 把新表里不在旧表中的信息合并到旧表中
    // -----------------------------------------------------------------------

    /// <summary>
    /// 把新表里不在旧表中的信息合并到旧表中（source为1的条目跳过）
    /// </summary>
    public void Merge(List<VersionInfo> list)
    {
        int newCount = list.size();
        if (newCount == 0) return;
        for (int newIndex = 0; newIndex < newCount; newIndex++)
        {
            VersionInfo newInfo = list.get(newIndex);
            // Because the map is updated inside the loop, the first of several incoming entries
            // that share a strFile wins: for A(v1) then A(v2), only A(v1) is added, and an entry
            // already in the table is never replaced.
            if (newInfo.source != 1 && !versionMapping.containsKey(newInfo.strFile))
            {
                versions.add(newInfo);
                versionMapping.put(newInfo.strFile, newInfo);
            }
        }
    }

    // -----------------------------------------------------------------------
    // 读出一个字符串/整数/长整数，需要提供缓存对象
    // -----------------------------------------------------------------------

    public static String ReadString(DataInputStream binReader, byte[] buffer, int cacheLength)
    {
        try {
            int nSize = ReadInt(binReader, buffer, cacheLength);
            // A zero length returns "" without reading further; since ReadInt yields 0 at end of
            // stream, a stream that has already ended also lands here.
            if (nSize == 0) return "";
            if (nSize < 0) throw new IOException("Invalid string length: " + nSize);
            String result;
            // Lengths at or above cacheLength are read in pieces of up to buffer.length: with a
            // 1024-byte buffer, 3000 bytes arrive as 1024, 1024 and 952.
            if (nSize >= cacheLength) {
                // 字符串太长，分块读取到新的缓存
                ByteArrayOutputStream memBuffer = new ByteArrayOutputStream(buffer.length);
                int remaining = nSize;
                while (remaining > 0) {
                    int count = binReader.read(buffer, 0, Math.min(remaining, buffer.length));
                    // If the stream ends early, the loop stops and only the bytes received are
                    // decoded.
                    if (count <= 0) break;
                    memBuffer.write(buffer, 0, count);
                    remaining -= count;
                }
                result = new String(memBuffer.toByteArray(), "UTF-8");
            }
            else {
                // readFully throws EOFException when fewer than nSize bytes remain, and the catch
                // turns that into "".
                binReader.readFully(buffer, 0, nSize);
                // This terminator needs buffer.length greater than nSize, which holds when the
                // buffer is at least cacheLength long; the decode reads only the first nSize
                // bytes.
                buffer[nSize] = 0;
                result = new String(buffer, 0, nSize, "UTF-8");
            }
            return result;
        }
        catch (IOException e) {
            // Any read error, or a stream that ends first, yields "" instead of throwing.
            return "";
        }

    }

    public static void WriteString(DataOutputStream binWriter, String strVal, byte[] buffer, int cacheLength) throws IOException
    {
        try {
            // The prefix counts UTF-8 bytes, not characters, so "é" is written as a length of 2
            // followed by two bytes.
            byte[] memBuffer = strVal.getBytes("UTF-8");
            int nSize = memBuffer.length;
            // 写入字符串的字节数量
            WriteInt(binWriter, nSize, buffer, cacheLength);
            // 写入字符串数据
            binWriter.write(memBuffer, 0, nSize);
        } catch (UnsupportedEncodingException e) {
            // Only the encoding exception is swallowed; any other IOException from the writes
            // reaches the caller.
            return;
        }
    }

    /**
     * Reads four bytes low byte first and returns 0 on an I/O error, or when the stream ends
     * first, instead of throwing.
     */
    public static int ReadInt(DataInputStream binReader, byte[] buffer, int cacheLength)
    {
        int result = 0;
        try {
            binReader.readFully(buffer, 0, 4);
            // Masking with 0xff stops negative bytes from sign-extending: bytes 04 03 02 01 give
            // 0x01020304, and FF FF FF FF gives -1.
            result = ((buffer[0] & 0xff))
                    | ((buffer[1] & 0xff) << 8)
                    | ((buffer[2] & 0xff) << 16)
                    | ((buffer[3] & 0xff) << 24);
        } catch (IOException e) {
            //ok to ignore
        }
        return result;
    }

    public static void WriteInt(DataOutputStream binWriter, int i32, byte[] buffer, int cacheLength) throws IOException
    {
        try {
            // Mirrors ReadInt, low byte first: 0x01020304 is written as 04 03 02 01 from the first
            // four buffer bytes.
            buffer[0] = (byte)(i32 & 0xff);
            buffer[1] = (byte)((i32 >> 8) & 0xff);
            buffer[2] = (byte)((i32 >> 16) & 0xff);
            buffer[3] = (byte)((i32 >> 24) & 0xff);
            binWriter.write(buffer, 0, 4);
        } catch (UnsupportedEncodingException e) {
            return;
        }

    }

    public static long ReadInt64(DataInputStream binReader, byte[] buffer, long cacheLength)
    {
        long result = 0;
        try {
            binReader.readFully(buffer, 0, 8);
            // Bytes 0 to 2 are masked as int, which stays non-negative below bit 24. From byte 3
            // on the mask is 0xffL so the shift happens in long, because an int 0x80 shifted left
            // by 24 would be negative and would sign-extend across the upper half.
            result = ((buffer[0] & 0xff))
                    | ((buffer[1] & 0xff) << 8)
                    | ((buffer[2] & 0xff) << 16)
                    | ((buffer[3] & 0xffL) << 24)
                    | ((buffer[4] & 0xffL) << 32)
                    | ((buffer[5] & 0xffL) << 40)
                    | ((buffer[6] & 0xffL) << 48)
                    | ((buffer[7] & 0xffL) << 56);
        } catch (IOException e) {
            //ok
        }

        return result;
    }

    public static void WriteInt64(DataOutputStream binWriter, long i64, byte[] buffer, int cacheLength) throws IOException
    {
        try {
            // Low byte first, the inverse of ReadInt64: a tick of 1 becomes 01 followed by seven
            // 00 bytes.
            buffer[0] = (byte)(i64 & 0xff);
            buffer[1] = (byte)(i64>>8 & 0xff);
            buffer[2] = (byte)(i64>>16 & 0xff);
            buffer[3] = (byte)(i64>>24 & 0xff);
            buffer[4] = (byte)(i64>>32 & 0xff);
            buffer[5] = (byte)(i64>>40 & 0xff);
            buffer[6] = (byte)(i64>>48 & 0xff);
            buffer[7] = (byte)(i64>>56 & 0xff);
            binWriter.write(buffer, 0, 8);
        } catch (UnsupportedEncodingException e) {
            //ok
        }
    }
}
