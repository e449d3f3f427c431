// Stand-in for the payment SDK's rebate card redeem response (billing service, not served here):
// the card that was redeemed.
package com.ixtefen.pay.android.data;

import com.ixtefen.pay.android.ndk.RebateOptionItem;

public class GGRedeemResponse {
    public final RebateOptionItem rebateCard;

    public GGRedeemResponse(RebateOptionItem rebateCard) {
        this.rebateCard = rebateCard;
    }
}
