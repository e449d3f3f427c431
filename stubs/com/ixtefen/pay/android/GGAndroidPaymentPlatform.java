// Stand-in for the payment SDK's entry point (a billing service, not served here). It answers
// unpaid: the channel catalogue, owned purchases and rebate cards are empty and no payment is made,
// unless a test's own call sets them (the public static setters below; only tests call them).
// Every answer reaches its callback on the main thread.
package com.ixtefen.pay.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.ixtefen.pay.android.data.GGPayment;
import com.ixtefen.pay.android.data.GGRedeemRequest;
import com.ixtefen.pay.android.data.GGRedeemResponse;
import com.ixtefen.pay.android.data.TransactionInfo;
import com.ixtefen.pay.android.data.TransactionStatus;
import com.ixtefen.pay.android.ndk.RebateOptionItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class GGAndroidPaymentPlatform {

    public interface GGPaymentOptionsCallback {
        void onResultObtained(List<GGPayment.PaymentChannel> channels, Exception e);
    }

    public interface GGGetRebateOptionsCallback {
        void onGetRebateOptions(int resultCode, List<RebateOptionItem> rebateOptions);
    }

    public interface GGOnRedeemCallback {
        void onRedeemResultObtained(int resultCode, GGRedeemResponse response);
    }

    private static volatile List<GGPayment.PaymentChannel> channels = new ArrayList<>();
    private static volatile List<RebateOptionItem> rebateOptions = new ArrayList<>();
    private static volatile boolean paymentsPaid = false;
    private static final List<Purchase> ownedPurchases = new ArrayList<>();

    /** The payment waiting for the payment screen's result; null when none. */
    private static Runnable pendingPayment;

    /** Test hook: the catalogue getPaymentChannelList answers (null: empty). */
    public static void setPaymentChannels(List<GGPayment.PaymentChannel> list) {
        channels = list == null ? new ArrayList<GGPayment.PaymentChannel>() : new ArrayList<>(list);
    }

    /** Test hook: the rebate cards GGGetRebateOptions answers and GGRedeem knows (null: none). */
    public static void setRebateOptions(List<RebateOptionItem> list) {
        rebateOptions = list == null ? new ArrayList<RebateOptionItem>() : new ArrayList<>(list);
    }

    /** Test hook: whether payments from now on are paid (false: unpaid, as without a test). */
    public static void setPaymentsPaid(boolean paid) {
        paymentsPaid = paid;
    }

    /** Test hook: the purchases the player owns until the next inventory scan consumes them (null: none). */
    public static synchronized void setOwnedPurchases(List<Purchase> purchases) {
        ownedPurchases.clear();
        if (purchases != null) {
            ownedPurchases.addAll(purchases);
        }
    }

    static synchronized List<Purchase> takeOwnedPurchases() {
        List<Purchase> taken = new ArrayList<>(ownedPurchases);
        ownedPurchases.clear();
        return taken;
    }

    static List<GGPayment.PaymentChannel> getChannels() {
        return channels;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void getPaymentChannelList(Activity activity, GGPayment payment, final GGPaymentOptionsCallback callback) {
        final List<GGPayment.PaymentChannel> answer = new ArrayList<>(channels);
        post(() -> callback.onResultObtained(answer, null));
    }

    /**
     * The stand-in has no payment screen: the payment waits as if one were open, and the screen's
     * result (onActivityResult, request code requestCode) comes at once with no data. The answer is
     * built from the item and the payment: unpaid unless a test set payments paid.
     */
    public static void processPaymentWithChannelItem(Activity activity, final GGPayment payment, final GGPayResponseCallback callback,
                                                     final GGPayment.Denomination item, final String channelId, int requestCode) {
        final boolean paid = paymentsPaid;
        synchronized (GGAndroidPaymentPlatform.class) {
            pendingPayment = () -> {
                if (paid) {
                    String txnId = channelId + "-" + payment.getServerId() + "-" + payment.getRoleId() + "-"
                            + item.getItemId() + "-" + UUID.randomUUID();
                    callback.onPaymentProcessed(TransactionStatus.COMPLETED, null, new TransactionInfo(item.getName(),
                            item.getAppPoints(), txnId, GGErrorCode.SUCCESS.getCode(), TransactionInfo.ResultCode.PAID,
                            "", item.getRebateId(), 0));
                } else {
                    callback.onPaymentProcessed(TransactionStatus.CLOSED_WITH_ERROR, null, new TransactionInfo(item.getName(),
                            null, "", GGErrorCode.SERVICE_UNAVAILABLE.getCode(), TransactionInfo.ResultCode.NOT_PAID,
                            "no payment service: " + item.getItemId() + " was not paid", item.getRebateId(), 0));
                }
            };
        }
        post(() -> onActivityResult(null));
    }

    /** The payment screen's result: answers the waiting payment, if any, once. */
    public static void onActivityResult(Intent data) {
        Runnable answer;
        synchronized (GGAndroidPaymentPlatform.class) {
            answer = pendingPayment;
            pendingPayment = null;
        }
        if (answer != null) {
            answer.run();
        }
    }

    public static void scanGoogleInAppPurchaseInventory(Context ctx, String appId, String token, int serverId, int roleId,
                                                        GoogleIapInventoryScanCallback callback) {
        GoogleIabInventoryScanner.startScan(ctx, appId, token, serverId, roleId, callback);
    }

    public static void GGGetRebateOptions(Activity activity, int serverId, int roleId, Locale locale,
                                          final GGGetRebateOptionsCallback callback) {
        final List<RebateOptionItem> answer = new ArrayList<>(rebateOptions);
        post(() -> callback.onGetRebateOptions(GGErrorCode.SUCCESS.getCode(), answer));
    }

    /** Redeems the card the request names among the cards a test set: it must be owned and redeemable. */
    public static void GGRedeem(Activity activity, GGRedeemRequest request, final GGOnRedeemCallback callback) {
        RebateOptionItem card = null;
        for (RebateOptionItem item : rebateOptions) {
            if (item.rebateId == request.getRebateCardId()) {
                card = item;
            }
        }
        final GGErrorCode code;
        if (request.getAccessToken() == null || request.getAccessToken().isEmpty()) {
            code = GGErrorCode.NOT_LOGGED_IN;
        } else if (card == null || !card.owned || !card.validToRedeem) {
            code = GGErrorCode.INVALID_PARAM;
        } else {
            code = GGErrorCode.SUCCESS;
        }
        final GGRedeemResponse response = code == GGErrorCode.SUCCESS ? new GGRedeemResponse(card) : null;
        post(() -> callback.onRedeemResultObtained(code.getCode(), response));
    }
}
