/*
 * Drives the payment calls through SdkInvoker after a guest login under Robolectric, and checks
 * the JSON answers read back through Host's last and sent. Each test sets the platform's
 * catalogue, owned purchases, rebate options and paid flag through static setters, and
 * resetPayments clears all four after every test so none carries over. The helpers build the role
 * JSON, one channel holding a 100-point gem, and purchases from JSON. call invokes a name and
 * settles before any assertion reads an answer. The last test round-trips a Denomination through
 * PaymentSystem's ArgsList conversion without starting the SDK.
 */
package com.lorvelia.sdk.system;

import android.app.Activity;

import com.android.billingclient.api.Purchase;
import com.ixtefen.pay.android.GGAndroidPaymentPlatform;
import com.ixtefen.pay.android.data.GGPayment;
import com.ixtefen.pay.android.data.GGPayment.Denomination;
import com.ixtefen.pay.android.ndk.RebateOptionItem;
import com.lorvelia.sdk.Host;
import com.lorvelia.sdk.SdkInvoker;
import com.lorvelia.sdk.core.ArgsList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaymentSystemTest extends Host {
    /**
     * Left without its closing brace so each call can append either "}" or more fields: ROLE +
     * ",\"item_id\":\"gem\"}" gives one object holding the role and item_id gem; serverId 1 and
     * roleId 2 reappear in the paid txn_id.
     */
    private static final String ROLE = "{\"serverId\":\"1\",\"roleId\":\"2\",\"virtualCurrencyName\":\"Gems\"";

    @After
    public void resetPayments() {
        GGAndroidPaymentPlatform.setPaymentChannels(null);
        GGAndroidPaymentPlatform.setRebateOptions(null);
        GGAndroidPaymentPlatform.setPaymentsPaid(false);
        GGAndroidPaymentPlatform.setOwnedPurchases(null);
    }

    private void loginAsGuest() throws Exception {
        // Storage is granted before start, and the open_id check makes sure a session exists
        // before any payment call is made.
        grantStorage();
        start();
        call("LoginToGuest", "{}");
        assertTrue(last("onSessionProcessed").has("open_id"));
    }

    private static void call(String name, String json) {
        SdkInvoker.InvokeObjectArgs(name, json);
        // Settling after each invoke lets the answers arrive before the caller reads last or sent.
        settle();
    }

    private static Denomination gem() {
        // Its 100 app points become the paid answer's points and the scan's amount, its price 0.99
        // the answer's price, inPromotion true the scan's promotion flag, and rebate id 3 the paid
        // answer's rebate_id.
        Denomination d = new Denomination("100 Gems", "gem", 100, "http://cdn.example/gem.png", "0.99", true, 10, 5);
        d.setRebateId(3L);
        d.setAppItemId(77L);
        return d;
    }

    private static void catalogue(Denomination... items) {
        // One channel ch1 with flag 4 carrying the given items; the fetch answer flattens it into
        // channelId, name, flag, item_size and item_0, item_1 and so on.
        GGAndroidPaymentPlatform.setPaymentChannels(Arrays.asList(new GGPayment.PaymentChannel(
                "ch1", "Google Play", "http://cdn.example/gp.png", "store", 4, Arrays.asList(items))));
    }

    private static Purchase purchase(String sku, int state, String token) throws Exception {
        // orderId is GPA. plus the sku, so gem gives the GPA.gem the scan reports; state 1 counts
        // as purchased, 2 as not.
        return new Purchase(new JSONObject().put("productId", sku).put("orderId", "GPA." + sku)
                .put("purchaseTime", 1000L).put("purchaseToken", token).put("purchaseState", state).toString());
    }

    @Test
    public void paymentCallsAnswerUnityAfterGuestLogin() throws Exception {
        loginAsGuest();
        // With no catalogue set the fetch answers with an exception text, and processing sends no
        // onPaymentProcessed at all.
        call("FetchPaymentChannelList", ROLE + "}");
        assertEquals("has no channel list data", last("onFetchChannelItems").getString("exception"));
        call("ProcessPaymentWithChannelItem", ROLE + ",\"item_id\":\"gem\"}");
        assertTrue(sent("onPaymentProcessed").isEmpty());

        catalogue(gem());
        call("FetchPaymentChannelList", ROLE + "}");
        JSONObject list = last("onFetchChannelItems");
        assertEquals("ch1", list.getString("channelId"));
        assertEquals("Google Play", list.getString("name"));
        assertEquals(4, list.getInt("flag"));
        assertEquals(1, list.getInt("item_size"));
        assertEquals("gem", list.getJSONObject("item_0").getString("itemId"));
        assertEquals(100, list.getJSONObject("item_0").getInt("appPoints"));

        // The payment screen's result comes back as Android delivers it, under request code 4658.
        SdkInvoker.InvokeObjectArgs("ProcessPaymentWithChannelItem", ROLE + ",\"item_id\":\"gem\"}");
        // Invoked without settle so the activity results can be delivered by hand; a result under
        // code 99 is ignored and no answer appears.
        shadowOf(activity).callOnActivityResult(99, Activity.RESULT_OK, null);
        assertTrue(sent("onPaymentProcessed").isEmpty());
        shadowOf(activity).callOnActivityResult(4658, Activity.RESULT_OK, null);
        JSONObject unpaid = last("onPaymentProcessed");
        // Settling after the 4658 result and counting again checks that exactly one answer is
        // sent, not a second one from pending work.
        settle();
        assertEquals(1, sent("onPaymentProcessed").size());
        assertEquals("gem", unpaid.getString("itemid"));
        assertEquals("0.99", unpaid.getString("price"));
        // Unpaid gives status 1 and result_code 1 with empty points and the transaction_error
        // text.
        assertEquals(1, unpaid.getInt("status"));
        assertEquals(1, unpaid.getInt("result_code"));
        assertEquals("", unpaid.getString("points"));
        assertEquals("no payment service: gem was not paid", unpaid.getString("transaction_error"));

        // With payments marked paid the answer arrives after settle alone, with no activity result
        // delivered.
        GGAndroidPaymentPlatform.setPaymentsPaid(true);
        call("ProcessPaymentWithChannelItem", ROLE + ",\"item_id\":\"gem\"}");
        JSONObject paid = last("onPaymentProcessed");
        assertEquals(0, paid.getInt("status"));
        assertEquals("100", paid.getString("points"));
        assertEquals("3", paid.getString("rebate_id"));
        // The txn_id starts with channel id, serverId, roleId and item id joined by dashes: ch1,
        // 1, 2 and gem give ch1-1-2-gem-, followed by a part the test does not fix.
        assertTrue(paid.getString("txn_id").startsWith("ch1-1-2-gem-"));

        call("ScanGoogleInAppPurchaseInventory", ROLE + "}");
        // Nothing owned yet, so the scan reports size 0.
        assertEquals(0, last("onScanGoogleInventoryResult").getInt("size"));
        GGAndroidPaymentPlatform.setOwnedPurchases(Arrays.asList(purchase("gem", 1, "tok")));
        call("ScanGoogleInAppPurchaseInventory", ROLE + "}");
        JSONObject scan = last("onScanGoogleInventoryResult");
        assertEquals(1, scan.getInt("size"));
        assertTrue(scan.getJSONObject("item0").getBoolean("result"));
        // The name comes from the catalogue's gem denomination, found through the purchase's sku.
        assertEquals("100 Gems", scan.getJSONObject("item0").getString("name"));

        RebateOptionItem card = new RebateOptionItem();
        card.rebateId = 7;
        card.rebateAmount = 30;
        card.owned = true;
        card.validToRedeem = true;
        card.name = "Monthly card";
        GGAndroidPaymentPlatform.setRebateOptions(Arrays.asList(card));
        call("FetchRebateOptions", ROLE + "}");
        JSONObject options = last("onFetchRebateOptions");
        assertEquals(1, options.getInt("size"));
        assertEquals(7, options.getJSONObject("0").getLong("rebateId"));
        assertEquals("Monthly card", options.getJSONObject("0").getString("name"));
        assertTrue(options.getJSONObject("0").getBoolean("validToRedeem"));

        // Rebate id 0 gives no answer at all; 7, the owned and redeemable card, gives result 0; 8,
        // which no option carries, gives result 4.
        call("ProcessRedeem", ROLE + ",\"rebateId\":\"0\"}");
        assertTrue(sent("onRedeemResultObtained").isEmpty());
        call("ProcessRedeem", ROLE + ",\"rebateId\":\"7\"}");
        assertEquals(0, last("onRedeemResultObtained").getInt("result"));
        call("ProcessRedeem", ROLE + ",\"rebateId\":\"8\"}");
        assertEquals(4, last("onRedeemResultObtained").getInt("result"));
    }

    @Test
    public void scannerReportsCommittedRejectedAndUnansweredPurchases() throws Exception {
        loginAsGuest();
        catalogue(gem());
        // Four purchases in order: a purchased gem, a gem in state 2, a purchased sword the
        // catalogue lacks, and a purchased gem with an empty token; item0 to item3 follow this
        // order.
        GGAndroidPaymentPlatform.setOwnedPurchases(Arrays.asList(purchase("gem", 1, "t1"),
                purchase("gem", 2, "t2"), purchase("sword", 1, "t3"), purchase("gem", 1, "")));
        call("ScanGoogleInAppPurchaseInventory", ROLE + "}");
        JSONObject scan = last("onScanGoogleInventoryResult");
        assertEquals(4, scan.getInt("size"));
        JSONObject ok = scan.getJSONObject("item0");
        assertTrue(ok.getBoolean("result"));
        assertEquals(100, ok.getInt("amount"));
        assertTrue(ok.getBoolean("promotion"));
        assertEquals("GPA.gem", ok.getString("OrderId"));
        assertEquals("t1", ok.getString("PurchaseToken"));
        // A state 2 purchase is reported with result false and without catalogue fields such as
        // name.
        JSONObject pending = scan.getJSONObject("item1");
        assertFalse(pending.getBoolean("result"));
        assertEquals(2, pending.getInt("PurchaseState"));
        assertFalse(pending.has("name"));
        JSONObject rejected = scan.getJSONObject("item2");
        assertEquals("unknown item sword", rejected.getString("error"));
        assertEquals("sword", rejected.getString("sku"));
        // The empty-token purchase gets the generic error_unknown rather than a sku-specific text.
        assertEquals("error_unknown", scan.getJSONObject("item3").getString("error"));
        // The purchases were consumed by the scan.
        call("ScanGoogleInAppPurchaseInventory", ROLE + "}");
        assertEquals(0, last("onScanGoogleInventoryResult").getInt("size"));
    }

    @Test
    public void denominationRoundTripsWithAndWithoutSubscription() throws Exception {
        Denomination plain = gem();
        // The subscription item has a null icon URL and zero points, so the round trip must carry
        // nulls and zeros as well.
        Denomination sub = new Denomination("VIP", "vip", 0, null, "4.99", false, 0, 0);
        sub.setSubscription(new Denomination.Subscription(30, 1, 1600000000000L, 1600086400000L, "0.99", 2, 0.99, 0L));
        for (Denomination d : new Denomination[]{plain, sub}) {
            ArgsList args = new ArgsList();
            // Each denomination goes through DenominationToArgsList, its string form,
            // ArgsList.ParseFrom and ArgsListToDenomination, so the conversion is checked against
            // text as it would be passed.
            args.ParseFrom(PaymentSystem.DenominationToArgsList(d).toString());
            Denomination back = PaymentSystem.ArgsListToDenomination(args);
            assertEquals(d.getName(), back.getName());
            assertEquals(d.getItemId(), back.getItemId());
            assertEquals(d.getAppPoints(), back.getAppPoints());
            assertEquals(d.getIconUrl(), back.getIconUrl());
            assertEquals(d.getPrice(), back.getPrice());
            assertEquals(d.isInPromotion(), back.isInPromotion());
            assertEquals(d.getPromoPoints(), back.getPromoPoints());
            assertEquals(d.getOneTimePromoPoints(), back.getOneTimePromoPoints());
            assertEquals(d.getRebateId(), back.getRebateId());
            assertEquals(d.getAppItemId(), back.getAppItemId());
            assertEquals(d.isSubscription(), back.isSubscription());
        }
        // A plain item writes no subscription key at all.
        assertFalse(PaymentSystem.DenominationToArgsList(plain).has("subscription"));
        Denomination.Subscription s = sub.getSubscription();
        ArgsList args = new ArgsList();
        args.ParseFrom(PaymentSystem.DenominationToArgsList(sub).toString());
        Denomination.Subscription t = PaymentSystem.ArgsListToDenomination(args).getSubscription();
        assertEquals(s.getPeriod(), t.getPeriod());
        assertEquals(s.getStatus(), t.getStatus());
        assertEquals(s.getLastPaymentTime(), t.getLastPaymentTime());
        assertEquals(s.getGracePeriodExpiryTime(), t.getGracePeriodExpiryTime());
        assertEquals(s.getIntroPrice(), t.getIntroPrice());
        assertEquals(s.getIntroCycle(), t.getIntroCycle());
        // Delta 0 demands the double come back exactly.
        assertEquals(s.getIntroCurrencyAmount(), t.getIntroCurrencyAmount(), 0);
        assertEquals(s.getOnHoldSince(), t.getOnHoldSince());
        // A required number missing gives no denomination.
        args.remove("appPoints");
        assertNull(PaymentSystem.ArgsListToDenomination(args));
    }
}
