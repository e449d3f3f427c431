// Stand-in for the payment SDK's pay request (billing service, not served here): holds the
// client's payment request.
package com.ixtefen.pay.android;

import com.ixtefen.pay.android.data.GGPayment;

public class GGPayRequest {
    private GGPayment clientPaymentRequest;

    public void setClientPaymentRequest(GGPayment payment) {
        this.clientPaymentRequest = payment;
    }
}
