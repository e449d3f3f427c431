// Stand-in for the payment SDK's rebate card option (billing service, not served here): plain
// fields, as the project reads them.
package com.ixtefen.pay.android.ndk;

public class RebateOptionItem {
    public long rebateId;
    public int rebateAmount;
    public int remainingDays;
    public int rebateDays;
    public boolean validToPurchase;
    public boolean validToRedeem;
    public boolean owned;
    public String name;
    public String description;
}
