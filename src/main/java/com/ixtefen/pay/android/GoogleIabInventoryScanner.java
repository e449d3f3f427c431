/*
 * Turns the purchase and commit pairs produced by GoogleIabPayRequestHandler.consumeAll into a
 * list of scan results and hands that list to a callback on the UI thread. startScan first builds
 * a GGPayment from the app id, token, server and role ids, plus the open id and platform of the
 * current GGLoginSession. It then creates the handler for the same server and role. Each Purchase
 * is classified by its paired CommitResp: it becomes either a success result carrying item details
 * from the commit, or an error result carrying only the purchase fields and a message.
 */
package com.ixtefen.pay.android;

import android.content.Context;
import android.util.Pair;

import bolts.Continuation;
import bolts.Task;

import com.android.billingclient.api.Purchase;
import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.networking.model.CommitResp;
import com.ixtefen.pay.android.data.GGPayment;
import com.ixtefen.pay.android.data.GoogleIapItemInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

class GoogleIabInventoryScanner {
    /**
     * Formats a millisecond timestamp in the device's local time zone as "yyyy-MM-dd HH:mm:ss".
     * Because a new SimpleDateFormat is made on each call, no formatter instance is shared between
     * calls.
     */
    static String TimeToString(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(time);
    }
    static void startScan(Context ctx, String appId, String token, int serverId, int roleId, GoogleIapInventoryScanCallback callback) {
        GGPayRequest payRequest = new GGPayRequest();
        GGPayment.GGPaymentBuilder builder = new GGPayment.GGPaymentBuilder();
        // The current GGLoginSession is read twice, once for the open id and once for the
        // platform, so the builder depends on a session being available when startScan runs.
        builder.setAppId(appId)
                .setBuyerId(GGLoginSession.getCurrentSession().getTokenValue().getOpenId())
                .setToken(token)
                .setServerId(serverId)
                .setRoleId(roleId)
                .setPlatform(GGLoginSession.getCurrentSession().getPlatform());
        payRequest.setClientPaymentRequest(builder.build());
        GoogleIabPayRequestHandler handler = new GoogleIabPayRequestHandler(ctx, serverId, roleId);
        // Running the continuation on Task.UI_THREAD_EXECUTOR means callback.onResult is always
        // invoked on the UI thread, whichever thread completed consumeAll.
        handler.consumeAll().continueWith((Continuation<List<Pair<Purchase, CommitResp>>, Void>) task -> {
            List<GoogleIapInventoryScanCallback.Result> results = new ArrayList<>();
            // The loop only walks a task that finished normally with a non-null list. Pairs are
            // handled in list order, so results keeps the order that consumeAll returned.
            if (!task.isFaulted() && !task.isCancelled() && task.getResult() != null) {
                for(Pair<Purchase, CommitResp> entry:task.getResult()) {
                    Purchase purchase = entry.first;
                    CommitResp commit = entry.second;
                    // When no CommitResp is paired, the error uses the fixed message
                    // "error_unknown" and leaves out the item name, icon and point amount.
                    if (commit == null) {
                        results.add(GoogleIapInventoryScanCallback.Result.error(
                                new GoogleIapItemInfo.Builder()
                                        .itemSku(purchase.getSku())
                                        .OrderID(purchase.getOrderId())
                                        .PurchaseTime(GoogleIabInventoryScanner.TimeToString(purchase.getPurchaseTime()))
                                        .PurchaseToken(purchase.getPurchaseToken())
                                        .PurchaseState(purchase.getPurchaseState())
                                        .build(),
                                "error_unknown"));
                    }
                    else if (commit.isError() || purchase.getPurchaseState() != 1) {
                        // Success requires both a non-error commit and a purchase state of exactly
                        // 1. Failing either check reports the commit's own message.
                        results.add(GoogleIapInventoryScanCallback.Result.error(new GoogleIapItemInfo.Builder()
                                .itemSku(purchase.getSku())
                                .OrderID(purchase.getOrderId())
                                .PurchaseTime(GoogleIabInventoryScanner.TimeToString(purchase.getPurchaseTime()))
                                .PurchaseToken(purchase.getPurchaseToken())
                                .PurchaseState(purchase.getPurchaseState())
                                .build(),
                                commit.getMessage()));
                    }
                    else {
                        // Only on this path are commit fields copied into the item info: item
                        // name, icon URL, point amount, and the free-item flag as isPromotion.
                        results.add(GoogleIapInventoryScanCallback.Result.success(new GoogleIapItemInfo.Builder()
                                .itemSku(purchase.getSku())
                                .itemName(commit.getItemName())
                                .itemIconUrl(commit.getItemIconUrl())
                                .appPointAmount(commit.getAppPointAmount())
                                .isPromotion(commit.isFreeItem())
                                .OrderID(purchase.getOrderId())
                                .PurchaseTime(GoogleIabInventoryScanner.TimeToString(purchase.getPurchaseTime()))
                                .PurchaseToken(purchase.getPurchaseToken())
                                .PurchaseState(purchase.getPurchaseState())
                                .build()));

                    }
                }
                callback.onResult(results);
            }
            else {
                // A faulted, cancelled or null-result task ends up here. The callback still fires,
                // but with the empty list rather than an error.
                callback.onResult(results);
            }
            // The continuation is typed to Void, so null is its only possible return value.
            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }
}
