/*
 * Holds the settings for expansion files: a public key, plus a version and a byte size for both
 * the main and the patch file. Values start empty and zero until SetObbInfo replaces all five at
 * once; the getters only read them.
 */
package com.lorvelia.sdk.obb;

public class UnityObbInfo
{
    private String strPublicKey;
    private int mainObbVersion;
    private long mainObbSize;
    private int patchObbVersion;
    private long patchObbSize;

    public UnityObbInfo()
    {
        strPublicKey = "";
        mainObbVersion = 0;
        mainObbSize = 0;
        patchObbVersion = 0;
        patchObbSize = 0;
    }

    /**
     * Every field is overwritten, so pass the current values for any that are not changing.
     */
    public void SetObbInfo(String strKey, int nMainObbVersion, long lMainObbSize, int nPatchObbVersion, long lPatchObbSize)
    {
        strPublicKey = strKey;
        mainObbVersion = nMainObbVersion;
        mainObbSize = lMainObbSize;
        patchObbVersion = nPatchObbVersion;
        patchObbSize = lPatchObbSize;
    }

    public String getPublicKey() {
        return strPublicKey;
    }

    public int getMainObbVersion() {
        return mainObbVersion;
    }

    public long getMainObbFileSize() {
        return mainObbSize;
    }

    public int getPatchObbVersion() {
        return patchObbVersion;
    }

    public long getPatchObbFileSize() {
        return patchObbSize;
    }

}
