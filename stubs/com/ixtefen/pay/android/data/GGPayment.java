// Stand-in for the payment SDK's payment request and catalogue types (billing service, not served
// here): GGPayment with its builder, PaymentChannel, Denomination and its Subscription.
package com.ixtefen.pay.android.data;

import java.util.List;
import java.util.Locale;

public class GGPayment {
    private final int serverId;
    private final int roleId;

    private GGPayment(GGPaymentBuilder b) {
        serverId = b.serverId;
        roleId = b.roleId;
    }

    public int getServerId() { return serverId; }

    public int getRoleId() { return roleId; }

    /** The stand-in reads only the server and role; the other settings are taken and dropped. */
    public static class GGPaymentBuilder {
        private int serverId;
        private int roleId;

        public GGPaymentBuilder setAppId(String appId) { return this; }

        public GGPaymentBuilder setBuyerId(String buyerId) { return this; }

        public GGPaymentBuilder setToken(String token) { return this; }

        public GGPaymentBuilder setServerId(int serverId) { this.serverId = serverId; return this; }

        public GGPaymentBuilder setRoleId(int roleId) { this.roleId = roleId; return this; }

        public GGPaymentBuilder setPlatform(int platform) { return this; }

        public GGPaymentBuilder setVirtualCurrencyName(String name) { return this; }

        public GGPaymentBuilder setConvertGooglePlayPrices(boolean convert) { return this; }

        public GGPaymentBuilder setRebateId(long rebateId) { return this; }

        public GGPaymentBuilder setLocale(Locale locale) { return this; }

        public GGPayment build() { return new GGPayment(this); }
    }

    public static class PaymentChannel {
        private final String channelId;
        private final String name;
        private final String iconUrl;
        private final String description;
        private final int flag;
        private final List<Denomination> items;

        public PaymentChannel(String channelId, String name, String iconUrl, String description, int flag,
                              List<Denomination> items) {
            this.channelId = channelId;
            this.name = name;
            this.iconUrl = iconUrl;
            this.description = description;
            this.flag = flag;
            this.items = items;
        }

        public String getChannelId() { return channelId; }

        public String getName() { return name; }

        public String getIconUrl() { return iconUrl; }

        public String getDescription() { return description; }

        public int getFlag() { return flag; }

        public List<Denomination> getItems() { return items; }
    }

    public static class Denomination {
        private final String name;
        private final String itemId;
        private final int appPoints;
        private final String iconUrl;
        private final String price;
        private final boolean inPromotion;
        private final int promoPoints;
        private final int oneTimePromoPoints;
        private long rebateId;
        private long appItemId;
        private Subscription subscription;

        public Denomination(String name, String itemId, int appPoints, String iconUrl, String price,
                            boolean inPromotion, int promoPoints, int oneTimePromoPoints) {
            this.name = name;
            this.itemId = itemId;
            this.appPoints = appPoints;
            this.iconUrl = iconUrl;
            this.price = price;
            this.inPromotion = inPromotion;
            this.promoPoints = promoPoints;
            this.oneTimePromoPoints = oneTimePromoPoints;
        }

        public String getName() { return name; }

        public String getItemId() { return itemId; }

        public int getAppPoints() { return appPoints; }

        public String getIconUrl() { return iconUrl; }

        public String getPrice() { return price; }

        public boolean isInPromotion() { return inPromotion; }

        public int getPromoPoints() { return promoPoints; }

        public int getOneTimePromoPoints() { return oneTimePromoPoints; }

        public long getRebateId() { return rebateId; }

        public void setRebateId(long rebateId) { this.rebateId = rebateId; }

        public long getAppItemId() { return appItemId; }

        public void setAppItemId(long appItemId) { this.appItemId = appItemId; }

        /**
         * True exactly while a Subscription is set; setting null makes the item a one-off again.
         */
        public boolean isSubscription() { return subscription != null; }

        public Subscription getSubscription() { return subscription; }

        public void setSubscription(Subscription subscription) { this.subscription = subscription; }

        public static class Subscription {
            private final int period;
            private final int status;
            private final long lastPaymentTime;
            private final long gracePeriodExpiryTime;
            private final String introPrice;
            private final int introCycle;
            private final double introCurrencyAmount;
            private final long onHoldSince;

            public Subscription(int period, int status, long lastPaymentTime, long gracePeriodExpiryTime,
                                String introPrice, int introCycle, double introCurrencyAmount, long onHoldSince) {
                this.period = period;
                this.status = status;
                this.lastPaymentTime = lastPaymentTime;
                this.gracePeriodExpiryTime = gracePeriodExpiryTime;
                this.introPrice = introPrice;
                this.introCycle = introCycle;
                this.introCurrencyAmount = introCurrencyAmount;
                this.onHoldSince = onHoldSince;
            }

            public int getPeriod() { return period; }

            public int getStatus() { return status; }

            public long getLastPaymentTime() { return lastPaymentTime; }

            public long getGracePeriodExpiryTime() { return gracePeriodExpiryTime; }

            public String getIntroPrice() { return introPrice; }

            public int getIntroCycle() { return introCycle; }

            public double getIntroCurrencyAmount() { return introCurrencyAmount; }

            public long getOnHoldSince() { return onHoldSince; }
        }
    }
}
