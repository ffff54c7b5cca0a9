// Stand-in for Google Play Billing (com.android.billingclient:billing), which Maven Central does not
// serve: only the members the app calls. Billing answers "not purchased": no products, no purchases,
// no purchase history, and a purchase flow that ends with BILLING_UNAVAILABLE. Only a test may add
// purchases, through BillingClient.setPurchasesForTests.
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {

    private final String purchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams(purchaseToken);
        }
    }
}
