// Stand-in for the payment SDK's error codes (billing service, not served here). The project also
// maps sign-in session error codes through it, so the numbers 0-5 follow the sign-in stand-in's
// session codes; any other number maps to UNKNOWN_ERROR.
package com.ixtefen.pay.android;

public enum GGErrorCode {
    SUCCESS(0),
    USER_CANCELLED(1),
    SERVICE_UNAVAILABLE(2),
    APP_NOT_INSTALLED(3),
    INVALID_PARAM(4),
    NOT_LOGGED_IN(5),
    UNKNOWN_ERROR(-1);

    private final int code;

    GGErrorCode(int code) { this.code = code; }

    public int getCode() { return code; }

    public static GGErrorCode getErrorFromCode(int code) {
        for (GGErrorCode e : values()) {
            if (e.code == code) {
                return e;
            }
        }
        return UNKNOWN_ERROR;
    }
}
