// Stand-in for the sign-in and platform SDK's session states (sign-in service, not served here):
// the states a GGLoginSession passes through, each with the number sent to the game.
package com.zalsabex.sdk;

public enum SessionStatus {
    INIT(0),
    OPENING(1),
    TOKEN_AVAILABLE(2),
    CLOSED(3),
    CLOSED_WITH_ERROR(4);

    private final int value;

    SessionStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
