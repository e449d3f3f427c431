// Stand-in for the sign-in and platform SDK's auth token (sign-in service, not served here): the
// open id, token, optional refresh token and expiry (Unix seconds) of a signed-in session.
package com.zalsabex.sdk.data;

import java.io.Serializable;

public class AuthToken implements Serializable {
    private final String openId;
    private final String authToken;
    private final String refreshToken;
    private final long expiryTimestamp;

    public AuthToken(String openId, String authToken, String refreshToken, long expiryTimestamp) {
        this.openId = openId;
        this.authToken = authToken;
        this.refreshToken = refreshToken;
        this.expiryTimestamp = expiryTimestamp;
    }

    public String getOpenId() {
        return openId;
    }

    public String getAuthToken() {
        return authToken;
    }

    /** Null when the session has none (a guest session has none). */
    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpiryTimestamp() {
        return expiryTimestamp;
    }
}
