// Stand-in for the payment SDK's in-app purchase handler (billing service, not served here).
// consumeAll consumes the owned purchases (none unless a test set them through
// GGAndroidPaymentPlatform.setOwnedPurchases) and pairs each with the stand-in server's commit
// answer for its SKU: the catalogue item of that id, or an error; a purchase without a purchase
// token can't be verified, so the server gives it no answer (null).
package com.ixtefen.pay.android;

import android.content.Context;
import android.util.Pair;

import bolts.Task;

import com.android.billingclient.api.Purchase;
import com.ixtefen.pay.android.data.GGPayment;
import com.zalsabex.sdk.networking.model.CommitResp;

import java.util.ArrayList;
import java.util.List;

class GoogleIabPayRequestHandler {
    GoogleIabPayRequestHandler(Context ctx, int serverId, int roleId) {
    }

    Task<List<Pair<Purchase, CommitResp>>> consumeAll() {
        List<Pair<Purchase, CommitResp>> answer = new ArrayList<>();
        for (Purchase purchase : GGAndroidPaymentPlatform.takeOwnedPurchases()) {
            answer.add(new Pair<>(purchase, purchase.getPurchaseToken().isEmpty() ? null : commit(purchase.getSku())));
        }
        return Task.forResult(answer);
    }

    private static CommitResp commit(String sku) {
        for (GGPayment.PaymentChannel channel : GGAndroidPaymentPlatform.getChannels()) {
            for (GGPayment.Denomination item : channel.getItems()) {
                if (sku.equals(item.getItemId())) {
                    return new CommitResp(false, "", item.getName(), item.getIconUrl(), item.getAppPoints(),
                            item.isInPromotion());
                }
            }
        }
        return new CommitResp(true, "unknown item " + sku, null, null, 0, false);
    }
}
