// Stand-in for the payment SDK's rebate card redeem request (billing service, not served here).
// The stand-in reads the access token and the card id; server and role are taken and dropped.
package com.ixtefen.pay.android.data;

public class GGRedeemRequest {
    private final String accessToken;
    private final long rebateCardId;

    private GGRedeemRequest(GGRedeemRequestBuilder b) {
        accessToken = b.accessToken;
        rebateCardId = b.rebateCardId;
    }

    public String getAccessToken() { return accessToken; }

    /** 0 when not set. */
    public long getRebateCardId() { return rebateCardId; }

    public static class GGRedeemRequestBuilder {
        private String accessToken;
        private long rebateCardId;

        public GGRedeemRequestBuilder setAccessToken(String accessToken) { this.accessToken = accessToken; return this; }

        public GGRedeemRequestBuilder setRebateCardId(long rebateCardId) { this.rebateCardId = rebateCardId; return this; }

        public GGRedeemRequestBuilder setServerId(int serverId) { return this; }

        public GGRedeemRequestBuilder setRoleId(int roleId) { return this; }

        public GGRedeemRequest Build() { return new GGRedeemRequest(this); }
    }
}
