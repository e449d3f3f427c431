// Stand-in for the payment SDK's transaction info (billing service, not served here): what a
// payment answer carries about the item and its outcome.
package com.ixtefen.pay.android.data;

public class TransactionInfo {
    public enum ResultCode {
        PAID(0),
        NOT_PAID(1);

        private final int value;

        ResultCode(int value) { this.value = value; }

        public int getValue() { return value; }
    }

    private final String name;
    private final Integer appPoints;
    private final String transactionId;
    private final int errorCode;
    private final ResultCode resultCode;
    private final String transactionError;
    private final long rebateId;
    private final int remainingDays;

    public TransactionInfo(String name, Integer appPoints, String transactionId, int errorCode,
                           ResultCode resultCode, String transactionError, long rebateId, int remainingDays) {
        this.name = name;
        this.appPoints = appPoints;
        this.transactionId = transactionId;
        this.errorCode = errorCode;
        this.resultCode = resultCode;
        this.transactionError = transactionError;
        this.rebateId = rebateId;
        this.remainingDays = remainingDays;
    }

    public String getName() { return name; }

    /** Null when nothing was credited. */
    public Integer getAppPoints() { return appPoints; }

    public String getTransactionId() { return transactionId; }

    public int getErrorCode() { return errorCode; }

    public ResultCode getResultCode() { return resultCode; }

    public String getTransactionError() { return transactionError; }

    public long getRebateId() { return rebateId; }

    public int getRemainingDays() { return remainingDays; }
}
