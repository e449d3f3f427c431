// Stand-in for the sign-in and platform SDK's share answer (sign-in service, not served here): the
// error code (flag, SDKConstants.ERROR_*), the target platform's value and a description.
package com.zalsabex.sdk.ndk;

public class ShareRet {
    public int flag;
    public int platform;
    public String desc;

    public ShareRet(int flag, int platform, String desc) {
        this.flag = flag;
        this.platform = platform;
        this.desc = desc;
    }
}
