// Stand-in for the sign-in and platform SDK's plugin callback (sign-in service, not served here):
// answers of share, friend and feedback calls, delivered on the main thread.
package com.zalsabex.sdk.plugin;

public interface GGPluginCallback<T> {
    void onPluginResult(T result);
}
