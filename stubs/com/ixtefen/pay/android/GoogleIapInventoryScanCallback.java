// Stand-in for the payment SDK's inventory scan callback (billing service, not served here): one
// Result per owned purchase.
package com.ixtefen.pay.android;

import com.ixtefen.pay.android.data.GoogleIapItemInfo;

import java.util.List;

public interface GoogleIapInventoryScanCallback {
    void onResult(List<Result> results);

    class Result {
        public final boolean success;
        public final GoogleIapItemInfo item;
        public final String error;

        private Result(boolean success, GoogleIapItemInfo item, String error) {
            this.success = success;
            this.item = item;
            this.error = error;
        }

        public static Result success(GoogleIapItemInfo item) {
            return new Result(true, item, null);
        }

        public static Result error(GoogleIapItemInfo item, String error) {
            return new Result(false, item, error);
        }
    }
}
