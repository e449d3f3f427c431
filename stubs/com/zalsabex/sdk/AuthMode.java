// Stand-in for the sign-in and platform SDK's auth modes (sign-in service, not served here): the
// one mode the callers pick; the stand-in keeps it on the session and does not vary by it.
package com.zalsabex.sdk;

public enum AuthMode {
    LEGACY_ENABLED
}
