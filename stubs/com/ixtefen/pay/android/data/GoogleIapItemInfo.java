// Stand-in for the payment SDK's scanned in-app item info (billing service, not served here): the
// purchase's fields and, once the server committed it, the item's name, icon, points and promotion.
package com.ixtefen.pay.android.data;

public class GoogleIapItemInfo {
    private String itemSku;
    private String itemName;
    private String itemIcon;
    private int amount;
    private boolean promotion;
    private String orderID;
    private String purchaseTime;
    private String purchaseToken;
    private int purchaseState;

    public String getItemSku() { return itemSku; }

    public String getItemName() { return itemName; }

    public String getItemIcon() { return itemIcon; }

    public int getAmount() { return amount; }

    public boolean isPromotion() { return promotion; }

    public String getOrderID() { return orderID; }

    public String getPurchaseTime() { return purchaseTime; }

    public String getPurchaseToken() { return purchaseToken; }

    public int getPurchaseState() { return purchaseState; }

    public static class Builder {
        private final GoogleIapItemInfo info = new GoogleIapItemInfo();

        public Builder itemSku(String v) { info.itemSku = v; return this; }

        public Builder itemName(String v) { info.itemName = v; return this; }

        public Builder itemIconUrl(String v) { info.itemIcon = v; return this; }

        public Builder appPointAmount(int v) { info.amount = v; return this; }

        public Builder isPromotion(boolean v) { info.promotion = v; return this; }

        public Builder OrderID(String v) { info.orderID = v; return this; }

        public Builder PurchaseTime(String v) { info.purchaseTime = v; return this; }

        public Builder PurchaseToken(String v) { info.purchaseToken = v; return this; }

        public Builder PurchaseState(int v) { info.purchaseState = v; return this; }

        /**
         * Each call returns the builder's single instance, so setters called on the same builder
         * after build also change an item already handed out.
         */
        public GoogleIapItemInfo build() { return info; }
    }
}
