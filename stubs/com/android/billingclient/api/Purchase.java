// Stand-in for the billing library's Purchase (no served billing version has getSku(), which the
// project's GoogleIabInventoryScanner calls): a small data class read from the purchase JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final JSONObject json;

    public Purchase(String json) throws JSONException {
        this.json = new JSONObject(json);
    }

    public String getSku() { return json.optString("productId"); }

    public String getOrderId() { return json.optString("orderId"); }

    public long getPurchaseTime() { return json.optLong("purchaseTime"); }

    public String getPurchaseToken() { return json.optString("purchaseToken"); }

    /** As the JSON gives it; the project's scanner takes 1 as purchased. */
    public int getPurchaseState() { return json.optInt("purchaseState"); }
}
