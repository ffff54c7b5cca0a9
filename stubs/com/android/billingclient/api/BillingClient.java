// Stand-in for Google Play Billing (com.android.billingclient:billing), which Maven Central does not
// serve: only the members the app calls. Billing answers "not purchased": no products, no purchases,
// no purchase history, and a purchase flow that ends with BILLING_UNAVAILABLE. Only a test may add
// purchases, through BillingClient.setPurchasesForTests.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Connects at once. Answers come on the main thread, as Play's do.
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    /** Purchases per product type that Play reports as owned; empty unless a test set some. */
    private static final Map<String, List<Purchase>> purchasesForTests = new HashMap<>();

    /**
     * TEST HOOK: the purchases (of the product type INAPP or SUBS) that every BillingClient reports
     * as owned from now on. The app still verifies each one with Security.verifyPurchase.
     */
    public static synchronized void setPurchasesForTests(String productType, List<Purchase> purchases) {
        purchasesForTests.put(productType, new ArrayList<>(purchases));
    }

    private static synchronized List<Purchase> ownedPurchases(String productType) {
        List<Purchase> purchases = purchasesForTests.get(productType);
        return purchases != null ? new ArrayList<>(purchases) : new ArrayList<Purchase>();
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored here, whereas the library keeps it to reach Play's billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This build accepts a missing listener, unlike the library, which throws
         * IllegalArgumentException when no PurchasesUpdatedListener was set; launchBillingFlow
         * then only returns its result.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * This always reports OK on a later main-looper turn and never calls
     * onBillingServiceDisconnected, whereas the library binds to Play, where setup can fail or
     * drop.
     */
    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), new ArrayList<ProductDetails>());
            }
        });
    }

    /**
     * This answers even before startConnection's callback has run, where the library reports
     * SERVICE_DISCONNECTED; params only select the test purchases.
     */
    public void queryPurchasesAsync(final QueryPurchasesParams params, final PurchasesResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), ownedPurchases(params.getProductType()));
            }
        });
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, final PurchaseHistoryResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK, ""), Collections.<PurchaseHistoryRecord>emptyList());
            }
        });
    }

    /**
     * This answers OK for any token and changes no purchase.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, ""));
            }
        });
    }

    public void showInAppMessages(Activity activity, InAppMessageParams params, final InAppMessageResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInAppMessageResponse(new InAppMessageResult(InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED));
            }
        });
    }

    /**
     * Nothing can be bought here: the flow ends with BILLING_UNAVAILABLE, reported to the
     * PurchasesUpdatedListener as well.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final BillingResult billingResult = result(BillingResponseCode.BILLING_UNAVAILABLE, "Billing is not available on this device.");
        if (purchasesUpdatedListener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    purchasesUpdatedListener.onPurchasesUpdated(billingResult, null);
                }
            });
        }
        return billingResult;
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }
}
