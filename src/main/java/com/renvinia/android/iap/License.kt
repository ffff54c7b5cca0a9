/*
 * Holds the licensing state gathered from Play Store receipts, the server and free mode, and
 * derives entitlement answers from it. Most fields are internal and mutable, so other code in the
 * package fills them in, while the query methods mostly just read them. Server checks compare the
 * current time with serverSubscriptionExpirationDate on every call, so their answers can change
 * while the object lives. An active subscription from either source takes precedence over any
 * expired flags, and grandfathering is checked alongside it.
 */
package com.renvinia.android.iap

import android.util.Log
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import java.util.Date

class License(var freeModeToken: String?, private val clzUserName: String?) {

    companion object {
        private const val LOG = "License"
    }

    // basic
    internal val objectCreationDate: Date
    /**
     * Receipt flags start false and stay false until other code sets them from Play Store data.
     */
    internal var receiptUserDidBuyUnlimited = false
    internal var receiptUserDidBuyAnyPack = false
    var receiptIsSubscribedMonthly = false
    var receiptIsSubscribedYearly = false
    internal var receiptMonthlyExpired = false
    internal var receiptYearlyExpired = false
    // server stuff
    internal var serverSubscriptionExpirationDate: Date? = null
    internal var serverIsGrandfathered = false
    internal var serverLastKnownStore = Store.UNKNOWN
    internal var serverClzId: String? = null
    // advanced
    internal var activePurchases: Set<Purchase>
    internal var purchaseHistory: Set<PurchaseHistoryRecord>
    var isPasswordValid = true

    // covrprice
    internal var covrPriceSubscriptionStatus = CovrPriceSubscriptionStatus.NONE
    internal var didChangeCovrPriceStatus: Boolean = false
    internal var covrPriceSubscriptionExpirationDate: Date? = null
    // covrprice play store stuff
    var receiptIsSubscribedToCovrPriceMonthly: Boolean = false
    var receiptIsSubscribedToCovrPriceYearly: Boolean = false

    // free mode stuff
    internal var daysLeftOnClzStoreSubscription: Int = -1
    internal var serverIsInFreeMode = false

    var didUpdateWithServer = false

    /**
     * Captures the construction time, and uses LinkedHashSet so that the debug output lists
     * purchases in insertion order.
     */
    init {
        objectCreationDate = Date()
        activePurchases = LinkedHashSet()
        purchaseHistory = LinkedHashSet()
    }

    fun isSubscribedOnPlayStore(): Boolean = receiptIsSubscribedMonthly || receiptIsSubscribedYearly

    fun isEligibleForPlayStoreTrial(): Boolean {
        // Any current or expired Play Store subscription rules out a trial, while grandfathered
        // purchases and server state do not affect the answer.
        return !(receiptIsSubscribedMonthly || receiptIsSubscribedYearly || receiptMonthlyExpired || receiptYearlyExpired)
    }

    fun isInFreeMode(): Boolean {
        // A null or empty token does not count, but serverIsInFreeMode alone is enough.
        return (freeModeToken != null && freeModeToken!!.isNotEmpty()) || serverIsInFreeMode
    }

    // A subscription from any source, server or Play Store
    fun isSubscribed(): Boolean = isSubscribedOnPlayStore() || isSubscribedOnServer()

    // Grandfathered from any source, server or Play Store
    fun isGrandfathered(): Boolean = isGrandfatheredOnPlayStore() || isGrandfatheredOnServer()

    fun isGrandfatheredOnPlayStore(): Boolean = receiptUserDidBuyUnlimited || receiptUserDidBuyAnyPack

    fun isGrandfatheredOnServer(): Boolean = serverIsGrandfathered

    fun hasServerExpirationDate() = serverSubscriptionExpirationDate != null

    fun hasPurchasesInReceipt(): Boolean {
        return activePurchases.isNotEmpty() || purchaseHistory.isNotEmpty()
    }

    fun getCovrPriceSubscriptionExpirationDate(): Date? = covrPriceSubscriptionExpirationDate

    fun hasActiveCovrPriceSubscription(): Boolean {
        return covrPriceSubscriptionStatus == CovrPriceSubscriptionStatus.SUBSCRIBED
    }

    fun canAccessCovrPriceFunctionality(): Boolean {
        // Needs both a SUBSCRIBED status and a subscription or grandfathering, so free mode alone
        // never grants access.
        return (hasActiveCovrPriceSubscription() && (isSubscribed() || isGrandfathered()))
    }

    // This license expired
    fun isExpired(): Boolean {
        // For example, if receiptMonthlyExpired is true but a yearly subscription is active, the
        // license is not expired.
        if (isSubscribed()) {
            return false
        }

        return (isExpiredOnServer() || isExpiredOnPlayStore())
    }

    // subscription on play store is expired
    fun isExpiredOnPlayStore(): Boolean {
        if (isSubscribedOnPlayStore()) {
            return false
        }

        return (receiptMonthlyExpired || receiptYearlyExpired)
    }

    // subscription from server is valid
    fun isSubscribedOnServer(): Boolean {
        if (serverSubscriptionExpirationDate != null) {
            // At exactly the expiration instant, neither before nor after is true, so this method
            // and isExpiredOnServer both return false.
            return Date().before(serverSubscriptionExpirationDate)
        }
        return false
    }

    // subscription from server is expired
    fun isExpiredOnServer(): Boolean {
        if (serverSubscriptionExpirationDate != null) {
            return Date().after(serverSubscriptionExpirationDate)
        }
        return false
    }

    fun hasPurchases(): Boolean = isSubscribed() || isGrandfathered()

    /**
     * Ignores the expired flags and server grandfathering, so a user whose only record is
     * receiptMonthlyExpired still counts as never having bought anything.
     */
    fun userNeverBoughtAnything(): Boolean {
        return (
                !receiptUserDidBuyUnlimited && !receiptUserDidBuyAnyPack && !receiptIsSubscribedMonthly
                        && !receiptIsSubscribedYearly && serverSubscriptionExpirationDate == null)
    }

    fun canDoBasicAppStuff(): Boolean {
        // Free mode grants basic use even without any purchase.
        return (isSubscribed() || isGrandfathered() || isInFreeMode())
    }

    fun isSubscribedToCovrPriceOnPlayStore() = receiptIsSubscribedToCovrPriceMonthly || receiptIsSubscribedToCovrPriceYearly

    /**
     * The output includes the free mode token and the account name, so anything that shows these
     * strings exposes them.
     */
    fun getDebugStrings(): List<String> {
        val result = mutableListOf<String>()

        result.add("covrprice status: $covrPriceSubscriptionStatus")
        result.add("covrprice expiration date: $covrPriceSubscriptionExpirationDate")
        result.add("can access covrprice: " + canAccessCovrPriceFunctionality())

        result.add("days left on clz subscription: $daysLeftOnClzStoreSubscription")

        result.add("activePurchases:")
        activePurchases.forEach { p -> p.products.forEach { sku -> result.add(sku) } }
        result.add("purchaseHistory:")
        purchaseHistory.forEach { p -> p.products.forEach { sku -> result.add(sku) } }

        result.add("receiptUserDidBuyUnlimited: $receiptUserDidBuyUnlimited")
        result.add("receiptUserDidBuyAnyPack: $receiptUserDidBuyAnyPack")
        result.add("receiptIsSubscribedMonthly: $receiptIsSubscribedMonthly")
        result.add("receiptIsSubscribedYearly: $receiptIsSubscribedYearly")
        result.add("receiptMonthlyExpired: $receiptMonthlyExpired")
        result.add("receiptYearlyExpired: $receiptYearlyExpired")
        result.add("serverSubscriptionExpirationDate: $serverSubscriptionExpirationDate")
        result.add("serverIsGrandfathered: $serverIsGrandfathered")
        result.add("serverLastKnownStore: $serverLastKnownStore")
        result.add("serverClzId: $serverClzId")
        result.add("clzaccount: $clzUserName")

        result.add("freemodetoken: $freeModeToken")
        result.add("serverIsInFreeMode: $serverIsInFreeMode")
        return result
    }

    fun printDebugStringToLog() {
        getDebugStrings().forEach { s -> Log.d(LOG, s) }
    }

    /**
     * The checks run in order: being subscribed wins; otherwise a grandfathered user always sees
     * "Unlocked"; otherwise the text depends on whether the license is expired.
     */
    fun getLicenseLevelDescription(): String {
        if (isSubscribed()) {
            return "Subscribed"
        }

        if (isExpired()) {
            return if (isGrandfathered()) "Unlocked" else "Expired"
        }

        return if (isGrandfathered()) "Unlocked" else "Start free 7-day trial"
    }

    fun covrPriceSubscriptionStatusHasChanged(): Boolean = didChangeCovrPriceStatus

    /**
     * The changed flag stays set until a caller clears it with this method after handling the
     * change.
     */
    fun resetCovrPriceSubscriptionHasChangedFlag() {
        didChangeCovrPriceStatus = false
    }

    fun getNumberOfDaysExpired(): Int {
        if (serverSubscriptionExpirationDate != null) {
            // Long division truncates toward zero: 36 hours past expiration gives 1, and 36 hours
            // before expiration gives -1, because the difference is negative before that date.
            val difference = Date().getTime() - serverSubscriptionExpirationDate!!.getTime()
            return (difference / (1000 * 60 * 60 * 24)).toInt()
        }
        return 0
    }
}
