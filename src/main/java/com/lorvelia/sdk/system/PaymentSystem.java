/*
 * Bridges a Unity game to an Android payment platform. Unity calls five named actions through
 * SdkInvoker, and each result comes back asynchronously as a UnityNotifier message. A payment
 * needs the channel list to be fetched first: that fetch fills a shared item table and stores the
 * channel id, and a later payment request looks up its item in that table by id. Rebate options
 * and redemptions are simpler request and response pairs. Two static helpers convert a payment
 * item to an ArgsList and back.
 */
package com.lorvelia.sdk.system;

import android.app.Activity;
import android.widget.Toast;

import com.zalsabex.sdk.GGLoginSession;
import com.lorvelia.sdk.SdkInvoker;
import com.lorvelia.sdk.core.ArgsList;
import com.lorvelia.sdk.core.ArgsRunable;
import com.lorvelia.sdk.core.GameConfig;
import com.lorvelia.sdk.core.UnityNotifier;
import com.ixtefen.pay.android.GGAndroidPaymentPlatform;
import com.ixtefen.pay.android.GGPayResponseCallback;
import com.ixtefen.pay.android.GoogleIapInventoryScanCallback;
import com.ixtefen.pay.android.data.GGPayment;
import com.ixtefen.pay.android.data.GGRedeemRequest;
import com.ixtefen.pay.android.data.GGRedeemResponse;
import com.ixtefen.pay.android.data.TransactionInfo;
import com.ixtefen.pay.android.data.TransactionStatus;
import com.ixtefen.pay.android.ndk.RebateOptionItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds per-session state between calls. The activity is set in OnEntry, and the channel id and
 * item table are refilled by each completed channel-list fetch.
 */
public class PaymentSystem implements ISystem {

    /**
     * Set by OnEntry. Every platform call and the login Toast use it, so it stays null until
     * OnEntry has run.
     */
    private Activity unityActivity = null;

    /**
     * Id of the first channel from the most recent successful fetch, sent with each payment. A
     * failed or empty fetch does not reset it, so it keeps any earlier value.
     */
    private String mPayChannelID = "";

    /**
     * Maps item id to item for the channel last fetched. FetchPaymentChannelList's callback writes
     * it, and GetDenominationMapping reads it. A duplicate item id keeps only the last item with
     * that id.
     */
    private Map<String, GGPayment.Denomination> mPayGoodsTable = new HashMap<String, GGPayment.Denomination>();

    /**
     * Registers five named entry points. Each parses string arguments from Unity before calling
     * the matching public method.
     */
    @Override
    public void OnEntry(Activity unityActivity) {
        this.unityActivity = unityActivity;
        SdkInvoker.RegisterMethod("ScanGoogleInAppPurchaseInventory", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                // Integer.parseInt throws on a missing or non-numeric argument, so the target
                // method is never reached in that case.
                int serverId = Integer.parseInt(args.getString("serverId"));
                int roleId = Integer.parseInt(args.getString("roleId"));
                ScanGoogleInAppPurchaseInventory(serverId, roleId);
            }
        });

        SdkInvoker.RegisterMethod("FetchPaymentChannelList", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                int serverId = Integer.parseInt(args.getString("serverId"));
                int roleId = Integer.parseInt(args.getString("roleId"));
                String virtualCurrencyName = args.getString("virtualCurrencyName");
                // Boolean.parseBoolean yields true only for "true" in any letter case. Any other
                // text, or a missing value, gives false.
                boolean convertGooglePlayPrices = Boolean.parseBoolean(args.getString("convertPrice"));
                FetchPaymentChannelList(serverId, roleId, virtualCurrencyName, convertGooglePlayPrices);
            }
        });

        SdkInvoker.RegisterMethod("ProcessPaymentWithChannelItem", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                int serverId = Integer.parseInt(args.getString("serverId"));
                int roleId = Integer.parseInt(args.getString("roleId"));
                String virtualCurrencyName = args.getString("virtualCurrencyName");
                // The argument key is "item_id" with an underscore. It must match an id stored in
                // mPayGoodsTable by an earlier channel fetch.
                String itemId = args.getString("item_id");
                ProcessPaymentWithChannelItem(serverId, roleId, virtualCurrencyName, itemId);
            }
        });

        SdkInvoker.RegisterMethod("FetchRebateOptions", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                int serverId = Integer.parseInt(args.getString("serverId"));
                int roleId = Integer.parseInt(args.getString("roleId"));
                FetchRebateOptions(serverId, roleId);
            }
        });

        SdkInvoker.RegisterMethod("ProcessRedeem", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                int serverId = Integer.parseInt(args.getString("serverId"));
                int roleId = Integer.parseInt(args.getString("roleId"));
                // A rebateId of zero or less reaches ProcessRedeem, which then returns without
                // notifying Unity.
                int rebateId = Integer.parseInt(args.getString("rebateId"));
                ProcessRedeem(serverId, roleId, rebateId);
            }
        });
    }

    /**
     * Unregisters the same five names that OnEntry registers. Any name added to OnEntry needs a
     * matching line here.
     */
    @Override
    public void OnLeave() {
        SdkInvoker.UnregisterMethod("ScanGoogleInAppPurchaseInventory");
        SdkInvoker.UnregisterMethod("FetchPaymentChannelList");
        SdkInvoker.UnregisterMethod("ProcessPaymentWithChannelItem");
        SdkInvoker.UnregisterMethod("FetchRebateOptions");
        SdkInvoker.UnregisterMethod("ProcessRedeem");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    /**
     * Returns null for a null or empty id, for an id that is not in the table, or when the lookup
     * throws. It returns null when no fetch has populated the table, or when the last fetch
     * returned nothing.
     */
    private GGPayment.Denomination GetDenominationMapping(String itemid) {
        GGPayment.Denomination denomination = null;
        if(null == mPayGoodsTable || null == itemid || itemid.length() == 0) {
            return null;
        }
        try {
            // This containsKey check turns an unknown id into an early null return. Since get
            // would also return null, the result is the same either way.
            if(false == mPayGoodsTable.containsKey(itemid)) {
                return null;
            }
            denomination = mPayGoodsTable.get(itemid);

        } catch (Exception e) {
            SdkInvoker.LogError(e.toString());
        }
        return denomination;
    }

    /**
     * Requests the channel list with rebate id -1 and the price-conversion flag from Unity. It
     * then reports the first channel and its items through "onFetchChannelItems".
     */
    public void FetchPaymentChannelList(int serverId, int roleId, String virtualCurrencyName, boolean convertGooglePlayPrices){

        try{
            GGPayment.GGPaymentBuilder builder = new GGPayment.GGPaymentBuilder();
            // All three session lookups assume a current login session. If there is none, the
            // exception is caught below and only logged, and Unity gets no message.
            builder.setAppId("YOUR_APP_ID")
                    .setBuyerId(GGLoginSession.getCurrentSession().getTokenValue().getOpenId())
                    .setToken(GGLoginSession.getCurrentSession().getTokenValue().getAuthToken())
                    .setServerId(serverId).setRoleId(roleId)
                    .setPlatform(GGLoginSession.getCurrentSession().getPlatform())
                    .setVirtualCurrencyName(virtualCurrencyName)
                    .setConvertGooglePlayPrices(convertGooglePlayPrices)
                    .setRebateId(-1L);

            //explicitly setting the Locale in an Android SDK
            if(null != GameConfig.GAME_LOCALE) {
                // The locale is set only when GameConfig provides one. Otherwise the builder keeps
                // its own default.
                builder.setLocale(GameConfig.GAME_LOCALE);
            }

            GGPayment payParam = builder.build();

            GGAndroidPaymentPlatform.getPaymentChannelList(this.unityActivity, payParam,
                    new GGAndroidPaymentPlatform.GGPaymentOptionsCallback() {

                        @Override
                        public void onResultObtained(List<GGPayment.PaymentChannel> channels, Exception e) {
                            //clear the old table when fetch channel list done.
                            mPayGoodsTable.clear();
                            try {
                                ArgsList args = new ArgsList();

                                if (null == e) {
                                    if (null == channels || channels.size() <= 0) {
                                        args.put("exception", "has no channel list data");
                                    } else {
                                        // Only the first channel is used, and the others are
                                        // ignored. Its id becomes the channel for every later
                                        // payment.
                                        GGPayment.PaymentChannel channel = channels.get(0);
                                        mPayChannelID = channel.getChannelId();

                                        //process by item size
                                        List<GGPayment.Denomination> items = channel.getItems();
                                        int size = items.size();

                                        args.put("channelId", channel.getChannelId());
                                        args.put("name", channel.getName());
                                        args.put("iconUrl", channel.getIconUrl());
                                        args.put("description", channel.getDescription());
                                        args.put("flag", channel.getFlag());
                                        args.put("item_size", size);

                                        for (int i = 0; i < size; i++) {
                                            GGPayment.Denomination denomination = items.get(i);
                                            //add to map
                                            mPayGoodsTable.put(denomination.getItemId(), denomination);
                                            ArgsList denoArgsList = DenominationToArgsList(denomination);
                                            // Items are numbered from zero with an underscore. For
                                            // example, two items produce "item_0", "item_1" and
                                            // "item_size" 2, and each value is the JSON built by
                                            // DenominationToArgsList.
                                            args.put("item_" + i, denoArgsList.getJsonObject());
                                        }
                                    }
                                } else {
                                    // A platform error sends only the "exception" key, so Unity
                                    // has to check for that key before reading channel fields.
                                    args.put("exception", e.getMessage());
                                }
                                UnityNotifier.SendMessage("onFetchChannelItems", args);
                            } catch (Exception exception) {
                                SdkInvoker.LogError(exception.toString());
                            }
                        }
                    }
            );
        }catch(Exception e){
            SdkInvoker.LogError(e.toString());
        }
    }

    /**
     * Pays for one item fetched earlier. The item object comes from mPayGoodsTable, not from
     * Unity, so FetchPaymentChannelList must have completed before this call. The outcome arrives
     * through "onPaymentProcessed".
     */
    public void ProcessPaymentWithChannelItem(int serverId, int roleId, String virtualCurrencyName, String item_id){

        try{
            GGPayment.GGPaymentBuilder builder = new GGPayment.GGPaymentBuilder();
            // Unlike the channel fetch, this builder sets neither the price-conversion flag nor a
            // rebate id.
            builder.setAppId("YOUR_APP_ID")
                    .setBuyerId(GGLoginSession.getCurrentSession().getTokenValue().getOpenId())
                    .setToken(GGLoginSession.getCurrentSession().getTokenValue().getAuthToken())
                    .setServerId(serverId).setRoleId(roleId)
                    .setPlatform(GGLoginSession.getCurrentSession().getPlatform())
                    .setVirtualCurrencyName(virtualCurrencyName);

            //explicitly setting the Locale in an Android SDK
            if(null != GameConfig.GAME_LOCALE) {
                builder.setLocale(GameConfig.GAME_LOCALE);
            }

            GGPayment.Denomination denomination = GetDenominationMapping(item_id);
            // An unknown item stops the request here with only a debug log. No
            // "onPaymentProcessed" message is sent, so Unity gets no reply.
            if(null == denomination) {
                SdkInvoker.LogDebug("GetDenomination itemid is validate");
                return;
            }

            GGPayment payParam = builder.build();

            GGAndroidPaymentPlatform.processPaymentWithChannelItem(this.unityActivity, payParam, new GGPayResponseCallback() {
                @Override
                public void onPaymentProcessed(TransactionStatus status, Exception error, TransactionInfo transInfo) {
                    try{
                        ArgsList args = new ArgsList();

                        // Statuses whose value is below CLOSED_WITH_ERROR take this branch, which
                        // reads transInfo without a null check. A null transInfo here throws, and
                        // the catch block below then reports an exception.
                        if(status.getValue() < TransactionStatus.CLOSED_WITH_ERROR.getValue()) {

                            args.put("itemid", denomination.getItemId());
                            // The item id and price come from the captured table entry, not from
                            // transInfo. They describe what was requested.
                            args.put("price", denomination.getPrice());
                            args.put("name", transInfo.getName());
                            args.put("status", status.getValue());

                            Integer point = transInfo.getAppPoints();
                            if(null != point) {
                                args.put("points", point.toString());
                            }
                            else {
                                // A missing point count is sent as an empty string, so "points" is
                                // always present in this branch.
                                args.put("points", "");
                            }
                            args.put("txn_id", transInfo.getTransactionId());
                            args.put("error_code", transInfo.getErrorCode());
                            args.put("result_code", transInfo.getResultCode().getValue());
                            args.put("transaction_error", transInfo.getTransactionError());

                            // The rebate id and remaining days are sent as text via
                            // String.valueOf, unlike the numeric fields above.
                            args.put("rebate_id", String.valueOf(transInfo.getRebateId()));
                            args.put("remaining_days", String.valueOf(transInfo.getRemainingDays()));
                        }
                        else {
                            // Error statuses still send full transaction details when transInfo
                            // exists. Unity tells success from failure by the "status" value.
                            if(null != transInfo) {

                                args.put("itemid", denomination.getItemId());
                                args.put("price", denomination.getPrice());
                                args.put("name", transInfo.getName());
                                args.put("status", status.getValue());

                                Integer point = transInfo.getAppPoints();
                                if(null != point) {
                                    args.put("points", point.toString());
                                }
                                else {
                                    args.put("points", "");
                                }
                                args.put("txn_id", transInfo.getTransactionId());
                                args.put("error_code", transInfo.getErrorCode());
                                args.put("result_code", transInfo.getResultCode().getValue());
                                args.put("transaction_error", transInfo.getTransactionError());

                                args.put("rebate_id", String.valueOf(transInfo.getRebateId()));
                                args.put("remaining_days", String.valueOf(transInfo.getRemainingDays()));
                            }
                            else {
                                // With neither transInfo nor an exception, the generic "error" key
                                // is used. With an exception, the "exception" key carries its
                                // message instead.
                                if(null == error) {
                                    args.put("error", "PaymentError");
                                }
                                else {
                                    args.put("exception", error.getMessage());
                                }


                            }
                        }
                        UnityNotifier.SendMessage("onPaymentProcessed", args);

                    }catch (Exception e){
                        SdkInvoker.LogError(e.toString());
                        ArgsList args = new ArgsList();
                        // If anything above threw, Unity still gets one "onPaymentProcessed"
                        // message. It prefers the platform's error message over the exception
                        // raised while building the arguments.
                        args.put("exception", (error != null ? error : e).getMessage());
                        UnityNotifier.SendMessage("onPaymentProcessed", args);
                    }

                }
            }, denomination, mPayChannelID, GameConfig.PAYMENT_REQUEST_ID);
        }catch(Exception e){
            SdkInvoker.LogError(e.toString());
        }
    }

    /**
     * Asks the platform to scan Google Play purchases for this server and role, and reports each
     * result through "onScanGoogleInventoryResult".
     */
    public void ScanGoogleInAppPurchaseInventory(int serverId, int roleId){

        try{
            GGLoginSession loginSession = GGLoginSession.getCurrentSession();
            // Without a session, the user sees a Toast and Unity receives no message.
            if (loginSession == null) {
                Toast.makeText(this.unityActivity, "You need to login first", Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            String accessToken = loginSession.getTokenValue().getAuthToken();
            GGAndroidPaymentPlatform.scanGoogleInAppPurchaseInventory(this.unityActivity, "YOUR_APP_ID", accessToken, serverId, roleId,
                    new GoogleIapInventoryScanCallback() {
                        @Override
                        public void onResult(List<Result> results) {
                            try{
                                ArgsList args = new ArgsList();
                                // An empty result still notifies Unity with "size" 0. A null list
                                // throws, and that exception is only logged.
                                if(results.isEmpty()) {
                                    args.put("size", 0);
                                    UnityNotifier.SendMessage("onScanGoogleInventoryResult", args);
                                    SdkInvoker.LogDebug("no promo items avail");
                                }
                                else {
                                    int size = results.size();
                                    args.put("size", size);
                                    // Keys here are "item0", "item1" and so on, with no
                                    // underscore, unlike the channel list's "item_" keys.
                                    for (int i = 0; i < size; i++) {
                                        Result result = results.get(i);

                                        ArgsList itemArgs = new ArgsList();

                                        // A result with no item is still sent, as an empty object,
                                        // so numbering stays contiguous from zero to size minus
                                        // one.
                                        if (result.item != null) {
                                            // Both branches write "result" and the same item
                                            // fields. A failed result adds "error".
                                            itemArgs.put("result", result.success);
                                            if (result.success) {
                                                itemArgs.put("name", result.item.getItemName());
                                                itemArgs.put("icon", result.item.getItemIcon());
                                                itemArgs.put("amount", result.item.getAmount());
                                                itemArgs.put("sku", result.item.getItemSku());
                                                itemArgs.put("promotion", result.item.isPromotion());

                                                itemArgs.put("OrderId", result.item.getOrderID());
                                                itemArgs.put("PurchaseTime", result.item.getPurchaseTime());
                                                itemArgs.put("PurchaseToken", result.item.getPurchaseToken());
                                                itemArgs.put("PurchaseState", result.item.getPurchaseState());
                                            } else {
                                                itemArgs.put("error", result.error);

                                                itemArgs.put("name", result.item.getItemName());
                                                itemArgs.put("icon", result.item.getItemIcon());
                                                itemArgs.put("amount", result.item.getAmount());
                                                itemArgs.put("sku", result.item.getItemSku());
                                                itemArgs.put("promotion", result.item.isPromotion());

                                                itemArgs.put("OrderId", result.item.getOrderID());

                                                itemArgs.put("PurchaseTime", result.item.getPurchaseTime());
                                                itemArgs.put("PurchaseToken", result.item.getPurchaseToken());
                                                itemArgs.put("PurchaseState", result.item.getPurchaseState());
                                            }
                                        }
                                        args.put("item"+i, itemArgs.getJsonObject());
                                    }
                                    UnityNotifier.SendMessage("onScanGoogleInventoryResult", args);
                                }

                            }catch (Exception e){
                                SdkInvoker.LogError(e.toString());
                            }

                        }
                    });
        }catch(Exception e){
            SdkInvoker.LogError(e.toString());
        }

    }

    /**
     * Fetches rebate options for the server and role, and reports them through
     * "onFetchRebateOptions".
     */
    public void FetchRebateOptions(int serverId, int roleId){

        try{
            // GAME_LOCALE is passed even when null, unlike the payment builders, which skip a null
            // locale.
            GGAndroidPaymentPlatform.GGGetRebateOptions(this.unityActivity, serverId, roleId, GameConfig.GAME_LOCALE,
                    new GGAndroidPaymentPlatform.GGGetRebateOptionsCallback() {
                        @Override
                        public void onGetRebateOptions(int resultCode, List<RebateOptionItem> rebateOptions) {
                            try{
                                ArgsList args = new ArgsList();
                                // Only result code 0 with a non-null list is treated as success.
                                if(resultCode == 0 && null != rebateOptions) {
                                    int size = rebateOptions.size();

                                    args.put("size", size);

                                    for (int i = 0; i < size; i++) {

                                        RebateOptionItem item = rebateOptions.get(i);

                                        ArgsList optionArgs = new ArgsList();

                                        optionArgs.put("rebateId", item.rebateId);
                                        optionArgs.put("rebateAmount", item.rebateAmount);
                                        optionArgs.put("remainingDays", item.remainingDays);
                                        optionArgs.put("rebateDays", item.rebateDays);
                                        optionArgs.put("validToPurchase", item.validToPurchase);
                                        optionArgs.put("validToRedeem", item.validToRedeem);
                                        optionArgs.put("owned", item.owned);
                                        optionArgs.put("name", item.name);
                                        optionArgs.put("description", item.description);

                                        // Option keys are bare indexes, "0" to "size-1", alongside
                                        // the "size" key.
                                        args.put("" + i, optionArgs.getJsonObject());
                                    }
                                }
                                else {
                                    // Failure and an empty list both send "size" 0, so Unity
                                    // cannot tell them apart.
                                    args.put("size", 0);
                                }
                                UnityNotifier.SendMessage("onFetchRebateOptions", args);
                            }catch (Exception e){
                                SdkInvoker.LogError(e.toString());
                            }
                        }
                    });
        }catch(Exception e){
            SdkInvoker.LogError(e.toString());
        }
    }

    /**
     * Redeems one rebate card by id. Only the platform's integer result code is forwarded, and the
     * response object is not read.
     */
    public void ProcessRedeem(int serverId, int roleId, int rebateId){
        // Ids of zero or less return at once, without any platform call or Unity message.
        if(rebateId <= 0) {
            return;
        }
        try{
            GGRedeemRequest.GGRedeemRequestBuilder builder = new GGRedeemRequest.GGRedeemRequestBuilder();
            // getCurrentSession is dereferenced directly. Without a login, the exception is caught
            // and logged and Unity gets no reply.
            builder.setAccessToken(GGLoginSession.getCurrentSession().getTokenValue().getAuthToken())
                    .setRebateCardId(rebateId)
                    .setRoleId(roleId)
                    .setServerId(serverId);
            GGRedeemRequest redeemRequest = builder.Build();

            GGAndroidPaymentPlatform.GGRedeem(this.unityActivity, redeemRequest,
                    new GGAndroidPaymentPlatform.GGOnRedeemCallback() {
                        @Override
                        public void onRedeemResultObtained(int resultCode, GGRedeemResponse rebateRedeemResponse) {
                            try{
                                ArgsList args = new ArgsList();
                                args.put("result", resultCode);
                                UnityNotifier.SendMessage("onRedeemResultObtained", args);
                            }catch (Exception e){
                                SdkInvoker.LogError(e.toString());
                            }
                        }
                    });
        }catch(Exception e){
            SdkInvoker.LogError(e.toString());
        }
    }

    /**
     * Builds the same redeem request without a rebate card id. It reports through the same
     * "onRedeemResultObtained" message, so Unity cannot tell which call a result belongs to.
     */
    public void ProcessRedeemAll(int serverId, int roleId){
        //please refer to ProcessRedeem for return result.
        try{
            GGRedeemRequest.GGRedeemRequestBuilder builder = new GGRedeemRequest.GGRedeemRequestBuilder();
            builder.setAccessToken(GGLoginSession.getCurrentSession().getTokenValue().getAuthToken())
                    .setRoleId(roleId)
                    .setServerId(serverId);
            GGRedeemRequest redeemRequest = builder.Build();

            GGAndroidPaymentPlatform.GGRedeem(this.unityActivity, redeemRequest,
                    new GGAndroidPaymentPlatform.GGOnRedeemCallback() {
                        @Override
                        public void onRedeemResultObtained(int resultCode, GGRedeemResponse rebateRedeemResponse) {
                            try{
                                ArgsList args = new ArgsList();
                                args.put("result", resultCode);
                                UnityNotifier.SendMessage("onRedeemResultObtained", args);
                            }catch (Exception e){
                                SdkInvoker.LogError(e.toString());
                            }
                        }
                    });
        }catch(Exception e){
            SdkInvoker.LogError(e.toString());
        }
    }

    ///Denomination to ArgsList
    public static ArgsList DenominationToArgsList(GGPayment.Denomination denomination) {
        // Fields are written in order, and the args object is returned even if a getter throws, so
        // an exception leaves a partly filled list.
        ArgsList args = new ArgsList();
        try {
            args.put("name", denomination.getName());
            args.put("itemId", denomination.getItemId());
            args.put("appPoints", denomination.getAppPoints());
            args.put("iconUrl", denomination.getIconUrl());
            args.put("price", denomination.getPrice());
            args.put("promo", denomination.isInPromotion());
            args.put("promoPoints", denomination.getPromoPoints());
            args.put("rebateId", denomination.getRebateId());
            args.put("app_item_id", denomination.getAppItemId());
            args.put("oneTimePromoPoints", denomination.getOneTimePromoPoints());
            //subscription related
            boolean is_subs = denomination.isSubscription();

            // The "subscription" key is written only when true. ArgsListToDenomination checks for
            // the key's presence, so this keeps the two conversions consistent.
            if(is_subs) {
                args.put("subscription", is_subs);

                GGPayment.Denomination.Subscription subs = denomination.getSubscription();
                // These eight subscription fields are the ones ArgsListToDenomination reads back,
                // and their key names must stay identical in both methods.
                args.put("period", subs.getPeriod());
                args.put("status", subs.getStatus());
                args.put("lastPaymentTime", subs.getLastPaymentTime());

                args.put("gracePeriodExpiryTime", subs.getGracePeriodExpiryTime());
                args.put("introPrice", subs.getIntroPrice());
                args.put("introCycle", subs.getIntroCycle());
                args.put("introCurrencyAmount", subs.getIntroCurrencyAmount());
                args.put("onHoldSince", subs.getOnHoldSince());
            }

        } catch (Exception e) {
            SdkInvoker.LogError(e.toString());
        }

        return args;
    }

    ///ArgsList to Denomination
    public static GGPayment.Denomination ArgsListToDenomination(ArgsList args) {
        // Stays null if any base field fails to parse before construction. The failure is only
        // logged.
        GGPayment.Denomination denomination = null;
        try {
            String name = args.getString("name");
            String itemid = args.getString("itemId");
            // Every numeric field must be present and parseable. For example, a missing
            // "appPoints" throws here and the method returns null.
            Integer appPoints = Integer.parseInt(args.getString("appPoints"));
            String iconUrl = args.getString("iconUrl");
            String price = args.getString("price");
            Boolean promo = Boolean.parseBoolean(args.getString("promo"));
            Integer promoPoints = Integer.parseInt(args.getString("promoPoints"));
            Long rebateId = Long.parseLong(args.getString("rebateId"));
            Integer oneTimePromoPoints = Integer.parseInt(args.getString("oneTimePromoPoints"));
            // The key "app_item_id" uses underscores, matching DenominationToArgsList rather than
            // the camel case of the other keys.
            long appItemId = Long.parseLong(args.getString("app_item_id"));

            // The rebate id and app item id are not constructor arguments, so the setters below
            // apply them. A parse failure after this line still returns the partly built object.
            denomination = new GGPayment.Denomination(name, itemid, appPoints, iconUrl, price, promo, promoPoints, oneTimePromoPoints);
            denomination.setRebateId(rebateId);
            denomination.setAppItemId(appItemId);

            //subscription item
            if(args.has("subscription")) {
                // The presence of the key alone selects this branch. All eight subscription fields
                // must then parse, or denomination is returned without a subscription.
                Integer period = Integer.parseInt(args.getString("period"));
                Integer status = Integer.parseInt(args.getString("status"));
                Long lastPaymentTime = Long.parseLong(args.getString("lastPaymentTime"));
                Long gracePeriodExpiryTime = Long.parseLong(args.getString("gracePeriodExpiryTime"));
                String introPrice = args.getString("introPrice");
                Integer introCycle = Integer.parseInt(args.getString("introCycle"));
                // The intro amount is parsed as a double, and the intro price stays text.
                Double introCurrencyAmount = Double.parseDouble(args.getString("introCurrencyAmount"));
                Long onHoldSince = Long.parseLong(args.getString("onHoldSince"));

                GGPayment.Denomination.Subscription subscription = new GGPayment.Denomination.Subscription(
                        period,
                        status,
                        lastPaymentTime,
                        gracePeriodExpiryTime,
                        introPrice,
                        introCycle,
                        introCurrencyAmount,
                        onHoldSince);
                // Reached only after all eight fields parse.
                denomination.setSubscription(subscription);
            }

        } catch (Exception e) {
            SdkInvoker.LogError(e.toString());
        }
        return denomination;
    }

}
