// Stand-in for the sign-in and platform SDK's plugin result (sign-in service, not served here):
// which call answered (source), its error code (flag, SDKConstants.ERROR_*), a message and a
// status (0 done, -1 failed).
package com.zalsabex.sdk.plugin;

public class PluginResult {
    public String source;
    public int flag;
    public String message;
    public int status;

    public PluginResult(String source, int flag, String message) {
        this.source = source;
        this.flag = flag;
        this.message = message;
        this.status = flag == 0 ? 0 : -1;
    }
}
