// Stand-in for the sign-in and platform SDK's purchase commit answer (sign-in service, not served
// here): what the server said about one committed purchase. The payment stand-in builds these.
package com.zalsabex.sdk.networking.model;

public class CommitResp {
    private final boolean error;
    private final String message;
    private final String itemName;
    private final String itemIconUrl;
    private final int appPointAmount;
    private final boolean freeItem;

    public CommitResp(boolean error, String message, String itemName, String itemIconUrl,
                      int appPointAmount, boolean freeItem) {
        this.error = error;
        this.message = message;
        this.itemName = itemName;
        this.itemIconUrl = itemIconUrl;
        this.appPointAmount = appPointAmount;
        this.freeItem = freeItem;
    }

    public boolean isError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    public String getItemName() {
        return itemName;
    }

    public String getItemIconUrl() {
        return itemIconUrl;
    }

    public int getAppPointAmount() {
        return appPointAmount;
    }

    public boolean isFreeItem() {
        return freeItem;
    }
}
