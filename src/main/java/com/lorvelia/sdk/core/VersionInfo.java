/*
 * Mutable record for one versioned file, holding its name, hash and version strings plus several
 * numeric fields; the constructor starts from at -1 and source at 1, and leaves every other field
 * empty or zero.
 */
package com.lorvelia.sdk.core;

public class VersionInfo {
    public String strFile;
    public String strHash;
    public String strVersion;
    public int from;
    public int size;
    public long tick;
    public byte source;
    public byte grade;
    public byte level;

    public VersionInfo(){
        strFile="";
        strHash="";
        strVersion="";
        from=-1;
        size=0;
        tick=0;
        source=1;
        grade=0;
        level=0;
    }
}
