// Stand-in for the payment SDK's transaction status (billing service, not served here). The
// project takes any value below CLOSED_WITH_ERROR as a finished payment.
package com.ixtefen.pay.android.data;

public enum TransactionStatus {
    COMPLETED(0),
    CLOSED_WITH_ERROR(1);

    private final int value;

    TransactionStatus(int value) { this.value = value; }

    public int getValue() { return value; }
}
