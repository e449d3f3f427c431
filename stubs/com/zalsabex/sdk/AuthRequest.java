// Stand-in for the sign-in and platform SDK's auth request (sign-in service, not served here):
// what GGPlatform.login hands GuestLoginHandler.LoginToGuest; the request code comes back with
// the result through GGPlatform.handleActivityResult.
package com.zalsabex.sdk;

public class AuthRequest {
    private final AuthClient.AuthClientRequest authClientRequest;
    private final int requestCode;

    AuthRequest(AuthClient.AuthClientRequest authClientRequest, int requestCode) {
        this.authClientRequest = authClientRequest;
        this.requestCode = requestCode;
    }

    public AuthClient.AuthClientRequest getAuthClientRequest() {
        return authClientRequest;
    }

    public int getRequestCode() {
        return requestCode;
    }
}
