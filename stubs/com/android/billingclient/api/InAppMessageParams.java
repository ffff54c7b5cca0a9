// Stand-in for Google Play Billing (com.android.billingclient:billing), which Maven Central does not
// serve: only the members the app calls. Billing answers "not purchased": no products, no purchases,
// no purchase history, and a purchase flow that ends with BILLING_UNAVAILABLE. Only a test may add
// purchases, through BillingClient.setPurchasesForTests.
package com.android.billingclient.api;

import java.util.HashSet;
import java.util.Set;

public final class InAppMessageParams {

    public static final class InAppMessageCategoryId {
        public static final int UNKNOWN_IN_APP_MESSAGE_CATEGORY_ID = 0;
        public static final int TRANSACTIONAL = 2;

        private InAppMessageCategoryId() {
        }
    }

    private final Set<Integer> categoriesToShow;

    private InAppMessageParams(Set<Integer> categoriesToShow) {
        this.categoriesToShow = categoriesToShow;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final Set<Integer> categoriesToShow = new HashSet<>();

        public Builder addInAppMessageCategoryToShow(int inAppMessageCategoryId) {
            categoriesToShow.add(inAppMessageCategoryId);
            return this;
        }

        public InAppMessageParams build() {
            return new InAppMessageParams(categoriesToShow);
        }
    }
}
