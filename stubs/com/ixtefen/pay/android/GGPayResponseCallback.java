// Stand-in for the payment SDK's payment result callback (billing service, not served here).
package com.ixtefen.pay.android;

import com.ixtefen.pay.android.data.TransactionInfo;
import com.ixtefen.pay.android.data.TransactionStatus;

public interface GGPayResponseCallback {
    void onPaymentProcessed(TransactionStatus status, Exception error, TransactionInfo transInfo);
}
