package com.renvinia.android.iap;

import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class License {

    private static final String LOG = "License";

    private String freeModeToken;
    private final String clzUserName;

    // basic
    final Date objectCreationDate;
    boolean receiptUserDidBuyUnlimited = false;
    boolean receiptUserDidBuyAnyPack = false;
    private boolean receiptIsSubscribedMonthly = false;
    private boolean receiptIsSubscribedYearly = false;
    boolean receiptMonthlyExpired = false;
    boolean receiptYearlyExpired = false;
    // server stuff
    Date serverSubscriptionExpirationDate = null;
    boolean serverIsGrandfathered = false;
    Store serverLastKnownStore = Store.UNKNOWN;
    String serverClzId = null;
    // advanced
    Set<Purchase> activePurchases;
    Set<PurchaseHistoryRecord> purchaseHistory;
    private boolean passwordValid = true;

    // covrprice
    CovrPriceSubscriptionStatus covrPriceSubscriptionStatus = CovrPriceSubscriptionStatus.NONE;
    boolean didChangeCovrPriceStatus = false;
    Date covrPriceSubscriptionExpirationDate = null;
    // covrprice play store stuff
    private boolean receiptIsSubscribedToCovrPriceMonthly = false;
    private boolean receiptIsSubscribedToCovrPriceYearly = false;

    // free mode stuff
    int daysLeftOnClzStoreSubscription = -1;
    boolean serverIsInFreeMode = false;

    private boolean didUpdateWithServer = false;

    public License(String freeModeToken, String clzUserName) {
        this.freeModeToken = freeModeToken;
        this.clzUserName = clzUserName;
        objectCreationDate = new Date();
        activePurchases = new LinkedHashSet<>();
        purchaseHistory = new LinkedHashSet<>();
    }

    public String getFreeModeToken() {
        return freeModeToken;
    }

    public void setFreeModeToken(String freeModeToken) {
        this.freeModeToken = freeModeToken;
    }

    public boolean getReceiptIsSubscribedMonthly() {
        return receiptIsSubscribedMonthly;
    }

    public void setReceiptIsSubscribedMonthly(boolean receiptIsSubscribedMonthly) {
        this.receiptIsSubscribedMonthly = receiptIsSubscribedMonthly;
    }

    public boolean getReceiptIsSubscribedYearly() {
        return receiptIsSubscribedYearly;
    }

    public void setReceiptIsSubscribedYearly(boolean receiptIsSubscribedYearly) {
        this.receiptIsSubscribedYearly = receiptIsSubscribedYearly;
    }

    public boolean isPasswordValid() {
        return passwordValid;
    }

    public void setPasswordValid(boolean passwordValid) {
        this.passwordValid = passwordValid;
    }

    public boolean getReceiptIsSubscribedToCovrPriceMonthly() {
        return receiptIsSubscribedToCovrPriceMonthly;
    }

    public void setReceiptIsSubscribedToCovrPriceMonthly(boolean value) {
        receiptIsSubscribedToCovrPriceMonthly = value;
    }

    public boolean getReceiptIsSubscribedToCovrPriceYearly() {
        return receiptIsSubscribedToCovrPriceYearly;
    }

    public void setReceiptIsSubscribedToCovrPriceYearly(boolean value) {
        receiptIsSubscribedToCovrPriceYearly = value;
    }

    public boolean getDidUpdateWithServer() {
        return didUpdateWithServer;
    }

    public void setDidUpdateWithServer(boolean didUpdateWithServer) {
        this.didUpdateWithServer = didUpdateWithServer;
    }

    public int getDaysLeftOnClzStoreSubscription() {
        return daysLeftOnClzStoreSubscription;
    }

    public boolean isSubscribedOnPlayStore() {
        return receiptIsSubscribedMonthly || receiptIsSubscribedYearly;
    }

    public boolean isEligibleForPlayStoreTrial() {
        // Any earlier expiry of either plan ends trial eligibility, not just an active
        // subscription.
        return !(receiptIsSubscribedMonthly || receiptIsSubscribedYearly || receiptMonthlyExpired || receiptYearlyExpired);
    }

    public boolean isInFreeMode() {
        // A null or empty token does not count as free mode; the server flag alone is enough.
        return (freeModeToken != null && !freeModeToken.isEmpty()) || serverIsInFreeMode;
    }

    // A subscription from any source, server or Play Store
    public boolean isSubscribed() {
        return isSubscribedOnPlayStore() || isSubscribedOnServer();
    }

    // Grandfathered from any source, server or Play Store
    public boolean isGrandfathered() {
        return isGrandfatheredOnPlayStore() || isGrandfatheredOnServer();
    }

    public boolean isGrandfatheredOnPlayStore() {
        return receiptUserDidBuyUnlimited || receiptUserDidBuyAnyPack;
    }

    public boolean isGrandfatheredOnServer() {
        return serverIsGrandfathered;
    }

    public boolean hasServerExpirationDate() {
        return serverSubscriptionExpirationDate != null;
    }

    public boolean hasPurchasesInReceipt() {
        return !activePurchases.isEmpty() || !purchaseHistory.isEmpty();
    }

    public Date getCovrPriceSubscriptionExpirationDate() {
        return covrPriceSubscriptionExpirationDate;
    }

    public boolean hasActiveCovrPriceSubscription() {
        return covrPriceSubscriptionStatus == CovrPriceSubscriptionStatus.SUBSCRIBED;
    }

    public boolean canAccessCovrPriceFunctionality() {
        // Needs both an active CovrPrice subscription and a base subscription or grandfathering;
        // either one alone is not enough.
        return (hasActiveCovrPriceSubscription() && (isSubscribed() || isGrandfathered()));
    }

    // This license expired
    public boolean isExpired() {
        // An active subscription from either source wins over an expiry from the other. For
        // example, an expired server date with an active Play Store subscription is not expired.
        if (isSubscribed()) {
            return false;
        }

        return (isExpiredOnServer() || isExpiredOnPlayStore());
    }

    // subscription on play store is expired
    public boolean isExpiredOnPlayStore() {
        if (isSubscribedOnPlayStore()) {
            return false;
        }

        return (receiptMonthlyExpired || receiptYearlyExpired);
    }

    // subscription from server is valid
    public boolean isSubscribedOnServer() {
        if (serverSubscriptionExpirationDate != null) {
            // At the exact expiration instant, before and after are both false, so this and
            // isExpiredOnServer both return false.
            return new Date().before(serverSubscriptionExpirationDate);
        }
        return false;
    }

    // subscription from server is expired
    public boolean isExpiredOnServer() {
        if (serverSubscriptionExpirationDate != null) {
            return new Date().after(serverSubscriptionExpirationDate);
        }
        return false;
    }

    public boolean hasPurchases() {
        return isSubscribed() || isGrandfathered();
    }

    public boolean userNeverBoughtAnything() {
        // Expired flags, server grandfathering and free mode are not checked here, so a lapsed
        // receipt with no server date still counts as never bought.
        return (!receiptUserDidBuyUnlimited && !receiptUserDidBuyAnyPack && !receiptIsSubscribedMonthly
                && !receiptIsSubscribedYearly && serverSubscriptionExpirationDate == null);
    }

    public boolean canDoBasicAppStuff() {
        return (isSubscribed() || isGrandfathered() || isInFreeMode());
    }

    public boolean isSubscribedToCovrPriceOnPlayStore() {
        return receiptIsSubscribedToCovrPriceMonthly || receiptIsSubscribedToCovrPriceYearly;
    }

    public List<String> getDebugStrings() {
        List<String> result = new ArrayList<>();

        result.add("covrprice status: " + covrPriceSubscriptionStatus);
        result.add("covrprice expiration date: " + covrPriceSubscriptionExpirationDate);
        result.add("can access covrprice: " + canAccessCovrPriceFunctionality());

        result.add("days left on clz subscription: " + daysLeftOnClzStoreSubscription);

        result.add("activePurchases:");
        for (Purchase p : activePurchases) {
            result.addAll(p.getProducts());
        }
        result.add("purchaseHistory:");
        for (PurchaseHistoryRecord p : purchaseHistory) {
            result.addAll(p.getProducts());
        }

        result.add("receiptUserDidBuyUnlimited: " + receiptUserDidBuyUnlimited);
        result.add("receiptUserDidBuyAnyPack: " + receiptUserDidBuyAnyPack);
        result.add("receiptIsSubscribedMonthly: " + receiptIsSubscribedMonthly);
        result.add("receiptIsSubscribedYearly: " + receiptIsSubscribedYearly);
        result.add("receiptMonthlyExpired: " + receiptMonthlyExpired);
        result.add("receiptYearlyExpired: " + receiptYearlyExpired);
        result.add("serverSubscriptionExpirationDate: " + serverSubscriptionExpirationDate);
        result.add("serverIsGrandfathered: " + serverIsGrandfathered);
        result.add("serverLastKnownStore: " + serverLastKnownStore);
        result.add("serverClzId: " + serverClzId);
        result.add("clzaccount: " + clzUserName);

        result.add("freemodetoken: " + freeModeToken);
        result.add("serverIsInFreeMode: " + serverIsInFreeMode);
        return result;
    }

    public void printDebugStringToLog() {
        for (String s : getDebugStrings()) {
            Log.d(LOG, s);
        }
    }

    public String getLicenseLevelDescription() {
        if (isSubscribed()) {
            return "Subscribed";
        }

        if (isExpired()) {
            // Grandfathered users show "Unlocked" whether or not a subscription has expired.
            return isGrandfathered() ? "Unlocked" : "Expired";
        }

        return isGrandfathered() ? "Unlocked" : "Start free 7-day trial";
    }

    public boolean covrPriceSubscriptionStatusHasChanged() {
        return didChangeCovrPriceStatus;
    }

    /**
     * Within this class, the change flag is only cleared here, so it stays set until a caller
     * resets it.
     */
    public void resetCovrPriceSubscriptionHasChangedFlag() {
        didChangeCovrPriceStatus = false;
    }

    public int getNumberOfDaysExpired() {
        if (serverSubscriptionExpirationDate != null) {
            long difference = new Date().getTime() - serverSubscriptionExpirationDate.getTime();
            // Integer division truncates toward zero. For example, 36 hours past expiry gives 1,
            // and 36 hours before expiry gives -1. With no date, the result is 0.
            return (int) (difference / (1000 * 60 * 60 * 24));
        }
        return 0;
    }
}
