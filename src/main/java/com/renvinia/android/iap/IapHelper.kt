/*
 * Keeps a Play Billing connection for the app's subscriptions and one-time packs, and turns what
 * the store and a remote validation service report into a License for callers and listeners.
 * startServiceConnection starts five asynchronous queries: product details, in-app and
 * subscription purchases, and both purchase histories. Each callback calls incrementSetupCounter,
 * and once numberOfSetupSteps callbacks have arrived, a server license check starts in the
 * background. Purchases must pass signature verification before they enter activePurchases or
 * purchaseHistory, the shared sets that updateLicenseWithPlayStoreData and updateLicenseRemotely
 * read. The license getter prefers mockLicense, then currentLicense, then cachedLicense, and
 * getLicenseFromServer replaces currentLicense and notifies listeners on the main thread.
 */
package com.renvinia.android.iap

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.InAppMessageParams
import com.android.billingclient.api.InAppMessageResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.QueryPurchasesParams
import com.renvinia.android.AnalyticsHelper
import com.renvinia.android.AppConstants
import com.renvinia.android.AppContainer
import com.renvinia.android.iaputils.Security
import com.renvinia.android.util.CLZResponse
import com.renvinia.android.util.ContextUtils
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.QueryExecutor
import com.renvinia.android.util.VTDHelp
import com.renvinia.android.util.XMLQueryBuilder
import com.ximpleware.BookMark
import jarjar.org.apache.commons.lang3.StringEscapeUtils
import java.util.Date
import java.util.Objects
import kotlin.math.abs
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Subclasses supply the product identifiers and the extra setup hook. prefs holds the last server
 * answer (expiration, grandfathered, free mode, covrprice status), which seeds every locally built
 * license before the server replies.
 */
abstract class IapHelper(
    private val context: Context,
    private val appConstants: AppConstants,
    private var prefs: Prefs
) {
    companion object {
        val LOG = IapHelper::class.java.simpleName

        /**
         * 5 * 60 * 1000 = 300000 ms. notifyAppWakeUp starts a new server fetch only when more than
         * this has passed since lastServerUpdateTime.
         */
        const val LICENSE_TIMEOUT = 5 * 60 * 1000L // 5 minutes

    }

//////////////////////////////////////////////////////////////////////////////////////////////////

    interface LicenseUpdateListener {

        // this is called on the MAIN THREAD
        fun licenseDidUpdate(newLicense: License)
        /**
         * Unlike licenseDidUpdate, this is called directly from the product details callback, with
         * no switch to the main scope.
         */
        fun productsDidUpdate()
    }

//////////////////////////////////////////////////////////////////////////////////////////////////

    // product identifiers
    abstract val monthlySubscriptionIdentifier: String
    /**
     * Prefixes are matched with startsWith against every product id of a purchase, so any product
     * beginning with the prefix counts as monthly or yearly. The full identifiers are used for the
     * product query and for choosing the switch direction.
     */
    abstract val monthlySubscriptionIdentifierPrefix: String
    abstract val yearlySubscriptionIdentifier: String
    abstract val yearlySubscriptionIdentifierPrefix: String
    /**
     * Pack product ids begin with this prefix, and the id made of the prefix followed by "unl"
     * marks the unlimited pack.
     */
    abstract val limitPackPrefix: String

    // actions to be performed once the billing setup queries have been started
    abstract fun performAdditionalSetupSteps()

    // the number of steps that have to be completed until the app can do license validation
    open val numberOfSetupSteps: Int
        get() = 5

    abstract val appHasSubscriptionOnlyFeatures: Boolean

    /**
     * Set to true in onBillingSetupFinished whatever the result code is, so it only tells that the
     * setup callback has arrived, not that setup succeeded.
     */
    var isBillingSetupFinished: Boolean = false

    /**
     * Stored regardless of its response code; debugInfo prints that code.
     */
    var setupResult: BillingResult? = null // saving the result in order to be able to debug billing problems
        private set
    /**
     * Each of these five results is written by its matching query callback and read only by
     * debugInfo, so a null entry means that callback has not fired yet.
     */
    private var queryProductDetailsBillingResult: BillingResult? = null
    private var queryPurchasesInAppBillingResult: BillingResult? = null
    private var queryPurchasesSubsBillingResult: BillingResult? = null
    private var queryPurchaseHistoryInAppBillingResult: BillingResult? = null
    private var queryPurchaseHistorySubsBillingResult: BillingResult? = null

    /**
     * Holds only purchases that passed verification. It is never cleared here, so entries
     * accumulate across reconnects and purchase updates. Insertion order decides which entry
     * firstOrNull returns in buyIapProduct.
     */
    protected val activePurchases: MutableSet<Purchase> = LinkedHashSet()
    /**
     * Verified history records of both the in-app and the subscription type, kept in one set.
     */
    protected val purchaseHistory: MutableSet<PurchaseHistoryRecord> = LinkedHashSet()

    /**
     * Being a set, a listener added twice is registered and notified once.
     */
    private val listeners: MutableSet<LicenseUpdateListener> = LinkedHashSet()

    /**
     * Null until the product details callback runs; after that it holds whatever list the callback
     * delivered, which may be empty.
     */
    private var subscriptionProducts: List<ProductDetails>? = null

    /**
     * Built from prefs plus store data by getNewLicenseWithLocalData. It is reset to null after a
     * successful server parse, so the next build picks up the newly cached values.
     */
    private var cachedLicense: License? = null
    /**
     * Set by getLicenseFromServer and updateLicenseRemotely; once set, the license getter returns
     * it ahead of the cache.
     */
    private var currentLicense: License? = null
    /**
     * When non-null, the license getter and getLicenseFromServer return it unchanged and no server
     * call is made.
     */
    private var mockLicense: License? = null

    /**
     * Starts at 0, so the first notifyAppWakeUp always sees a difference far above LICENSE_TIMEOUT
     * and fetches.
     */
    private var lastServerUpdateTime: Long = 0L

    // required to determine whether to refresh the license
    private var setupCounter = 0
    /**
     * Becomes true when the step count is reached. Unlike setupCounter, it is not reset on
     * disconnect.
     */
    private var setupIsFinished: Boolean = false

    /**
     * Start of the whole setup, used only for the duration logged when the last step completes.
     */
    private var billingSetupStartTime: Long? = null // DEBUG

    /**
     * Read by executeServiceRequest to decide between running the request right away and
     * reconnecting first.
     */
    private var isServiceConnected: Boolean = false

    /**
     * The safe cast yields null if the service is unavailable, and updateLicenseRemotely then
     * reports no internet connection.
     */
    private val connectivityManager: ConnectivityManager? = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    /**
     * Assigned in init, so it is usable as soon as the constructor returns.
     */
    lateinit var billingClient: BillingClient

    /**
     * Stored by buyIapProduct after launching the flow. The purchases listener invokes it once and
     * clears it to null, so a later update with no pending buy calls nothing.
     */
    protected var buyCompletion: ((ClzIapResponse, List<Purchase>?) -> Unit)? = null

    /**
     * Raw result text of the last verify call, appended as the final line of debugInfo.
     */
    private var lastRemoteResponse: String? = null

    /**
     * Set by buyIapProduct and passed into every ClzIapResponse the purchases listener builds, so
     * callers learn whether the buy replaced a monthly or a yearly subscription.
     */
    protected var subscriptionSwitch = SubscriptionSwitch.NONE

    init {
        // Handles three cases in order: a non-OK code reports an error, an OK code with no list
        // refreshes the license and reports success, and otherwise each purchase is verified,
        // stored and acknowledged if needed.
        val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult: BillingResult, purchases: MutableList<Purchase>? ->
            val code = billingResult.responseCode
            Log.d(IapHelper::class.java.name, "Purchases updated: code $code")

            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                // For example, a user cancellation arrives as a non-OK code: completion gets the
                // error flag true, the message with " Code <n>" appended, and the purchases list
                // as received.
                val message = BillingResponseUtil.messageForBillingResponseCode(code)
                val fullMessage = message + " Code " + code
                val iapResponse = ClzIapResponse(true, code, fullMessage, null, subscriptionSwitch)
                buyCompletion?.invoke(iapResponse, purchases)
                buyCompletion = null
                return@PurchasesUpdatedListener
            }

            if (purchases == null) {
                // With no purchase data to store, the license is refreshed from the server first.
                // The success completion then runs on this IO coroutine, not on the main thread.
                AppContainer.applicationIoScope.launch {
                    getLicenseFromServer()

                    val iapResponse = ClzIapResponse(false, 0, "All OK.", null, subscriptionSwitch) // success
                    buyCompletion?.invoke(iapResponse, purchases)
                    buyCompletion = null
                }
                return@PurchasesUpdatedListener
            }

            // A single failed verification turns the whole reply into an error, although the
            // purchases that did verify are still stored and acknowledged.
            var couldNotVerifyAtLeastOnePurchase = false
            for (purchase in purchases) {
                // Checks the purchase's original JSON against its signature, using the constant
                // string as the first argument. Purchases that fail are neither stored nor
                // acknowledged.
                val validPurchase = Security.verifyPurchase("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAlrbVV2i8tBBV+ZJcK5FWvJskMkPI2E55D0Qevjb28mZ/p3eUJYAe0//nK3dPze/jQtyBW+NiXJ06R/RiU2H8RGDS71QGVV2DpcZjcsvRqh8yCHh/HJFi0UDeNeXm3Y5CK9lldTtrY6O6Ta2KgjGY0l+tO9UaO6Whnz5sSpZipxQoj2786/lkymr9jmU1sM/TgzQ4OBkf7HDlfrvF4tJTACiTmXT9ynxLxviCvuGRz86d7oCMQO6B2azH8nnQL95Zq8OobXpMwt8RaJDbGnmcQMtqIJpzQFlSw9tJ62PkZ3XwkgUkqKVP2+PcyR1gGobwLpMRt/OcJrvi8KQxsWfRpQIDAQAB", purchase.originalJson, purchase.signature)
                if (!validPurchase) {
                    // skip invalid purchase
                    couldNotVerifyAtLeastOnePurchase = true
                    continue
                }
                activePurchases.add(purchase)

                // Only completed purchases that are not yet acknowledged are acknowledged; pending
                // ones are stored but left alone until a later update. Play Billing refunds
                // purchases that are not acknowledged in time.
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
                    // If the service is connected this runs now; otherwise it reconnects, which
                    // reruns the full setup queries before the acknowledge.
                    executeServiceRequest {
                        val params = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.purchaseToken)
                                .build()
                        billingClient.acknowledgePurchase(params) { acknowledgePurchaseBillingResult ->
                            Log.d(
                                    IapHelper::class.java.getName(),
                                    "Purchase acknowledged: code ${acknowledgePurchaseBillingResult.responseCode}"
                            )
                        }
                    }
                }
            }

            // Both replies use code 0; only the error flag and the message tell them apart.
            if (couldNotVerifyAtLeastOnePurchase) {
                val iapResponse = ClzIapResponse(true, 0, "Could not verify purchase", null, subscriptionSwitch) // generic error
                buyCompletion?.invoke(iapResponse, purchases)
                buyCompletion = null
            } else {
                val iapResponse = ClzIapResponse(false, 0, "All OK", null, subscriptionSwitch) // success
                buyCompletion?.invoke(iapResponse, purchases)
                buyCompletion = null
            }
        }

        // The listener above receives every purchase update delivered by this client, including
        // updates that arrive without a buy started here.
        billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(purchasesUpdatedListener)
                .build()


        val aLicense = mockLicense

        aLicense?.serverIsGrandfathered = true

        aLicense?.receiptIsSubscribedMonthly = false
        aLicense?.receiptMonthlyExpired = false
        aLicense?.receiptYearlyExpired = false
        aLicense?.receiptIsSubscribedYearly = true

        aLicense?.serverSubscriptionExpirationDate = Date(System.currentTimeMillis() - 186400000)
    }

/////////////////////////////////////////////////////////////////////////////////
//                                                                             //
//           IapHelper
//                                                                             //
////////////////////////////////////////////////////////////////////////////////

    fun addLicenseUpdateListener(licenseUpdateListener: LicenseUpdateListener) {
        listeners.add(licenseUpdateListener)
    }

    fun removeLicenseUpdateListener(licenseUpdateListener: LicenseUpdateListener) {
        listeners.remove(licenseUpdateListener)
    }

    private fun notifyListeners(newLicense: License) {
        // Each call posts to a new main-thread coroutine, so the listener set is iterated when
        // that coroutine runs, not at call time.
        MainScope().launch {
            for (listener in listeners) {
                listener.licenseDidUpdate(newLicense)
            }
        }
    }

    private fun notifyProductListeners() {
        for (listener in listeners) {
            listener.productsDidUpdate()
        }
    }

    /**
     * executeOnSuccess runs right after all five queries have been started, before their results
     * arrive, and whatever the setup result code was.
     */
    fun startServiceConnection(executeOnSuccess: Runnable) {
        billingSetupStartTime = System.currentTimeMillis()

        val billingStartTime = System.currentTimeMillis()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                // Resetting the counter makes the next setup count its five callbacks from zero,
                // and the false flag makes the next executeServiceRequest reconnect.
                isServiceConnected = false
                setupCounter = 0
            }

            // The response code is not checked: the queries start even after a failed setup, and
            // their callbacks still advance the counter.
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val billingEndTime = System.currentTimeMillis()
                val diff = billingEndTime - billingStartTime
                Log.d(LOG, "BillingSetup init in: ${diff}ms")

                isServiceConnected = true
                isBillingSetupFinished = true
                setupResult = billingResult

                // Only the two full subscription identifiers are queried, both as SUBS; pack
                // products are not queried here.
                val productIds = listOf(
                        monthlySubscriptionIdentifier,
                        yearlySubscriptionIdentifier
                )
                val productList: MutableList<QueryProductDetailsParams.Product> = productIds.map { productId ->
                    QueryProductDetailsParams.Product
                            .newBuilder()
                            .setProductId(productId)
                            .setProductType(BillingClient.ProductType.SUBS) // toDo: hardcoded subs... make dependent on app?
                            .build()
                }.toMutableList()
                val newRequest = QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build()

                val queryProductDetailsStart = System.currentTimeMillis()
                // The callback records the result, stores the delivered list, counts one setup
                // step and then tells listeners that products changed.
                billingClient.queryProductDetailsAsync(newRequest) { billingResponse, skuDetailsList ->
                    queryProductDetailsBillingResult = billingResponse
                    val queryProductDetailsEnd = System.currentTimeMillis()
                    val diff = queryProductDetailsEnd - queryProductDetailsStart
                    Log.d(LOG, "queryProductDetailsAsync in: ${diff}ms")
                    if (billingResponse.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList.isNotEmpty()) {
                        subscriptionProducts = skuDetailsList
                    } else {
                        val debugMessage = billingResponse.debugMessage
                        val debugCode = billingResponse.responseCode
                    }

                    subscriptionProducts = skuDetailsList

                    // With the default of 5 steps, the five query callbacks alone complete setup.
                    // Extra work in performAdditionalSetupSteps only counts if a subclass raises
                    // numberOfSetupSteps and calls incrementSetupCounter itself.
                    incrementSetupCounter()
                    notifyProductListeners()
                }

                // get all purchases
                val queryPurchasesInAppStart = System.currentTimeMillis()
                // Verified in-app purchases are stored but, unlike subscriptions below, are not
                // acknowledged here.
                billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()) { queryPurchasesInAppResult, inAppPurchases ->
                    queryPurchasesInAppBillingResult = queryPurchasesInAppResult
                    val queryPurchasesInAppEnd = System.currentTimeMillis()
                    val diff = queryPurchasesInAppEnd - queryPurchasesInAppStart
                    Log.d(LOG, "queryPurchasesAsyncInApp in: ${diff}ms")
                    for (purchase in inAppPurchases) {
                        val validPurchase = Security.verifyPurchase("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAlrbVV2i8tBBV+ZJcK5FWvJskMkPI2E55D0Qevjb28mZ/p3eUJYAe0//nK3dPze/jQtyBW+NiXJ06R/RiU2H8RGDS71QGVV2DpcZjcsvRqh8yCHh/HJFi0UDeNeXm3Y5CK9lldTtrY6O6Ta2KgjGY0l+tO9UaO6Whnz5sSpZipxQoj2786/lkymr9jmU1sM/TgzQ4OBkf7HDlfrvF4tJTACiTmXT9ynxLxviCvuGRz86d7oCMQO6B2azH8nnQL95Zq8OobXpMwt8RaJDbGnmcQMtqIJpzQFlSw9tJ62PkZ3XwkgUkqKVP2+PcyR1gGobwLpMRt/OcJrvi8KQxsWfRpQIDAQAB", purchase.originalJson, purchase.signature)
                        if (!validPurchase) {
                            // skip invalid purchase
                            continue
                        }
                        activePurchases.add(purchase)
                    }

                    // Called even when the query failed and the list is empty, so a failing query
                    // never blocks setup from finishing.
                    incrementSetupCounter()
                }
                val queryPurchasesSubsStart = System.currentTimeMillis()
                // Verified subscriptions are stored, and any completed but unacknowledged ones are
                // acknowledged directly on the connected client.
                billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()) { queryPurchasesSubsResult, subsPurchases ->
                    queryPurchasesSubsBillingResult = queryPurchasesSubsResult
                    val queryPurchasesSubsEnd = System.currentTimeMillis()
                    val diff = queryPurchasesSubsEnd - queryPurchasesSubsStart
                    Log.d(LOG, "queryPurchasesAsyncInSubs in: ${diff}ms")
                    for (purchase in subsPurchases) {
                        val validPurchase = Security.verifyPurchase("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAlrbVV2i8tBBV+ZJcK5FWvJskMkPI2E55D0Qevjb28mZ/p3eUJYAe0//nK3dPze/jQtyBW+NiXJ06R/RiU2H8RGDS71QGVV2DpcZjcsvRqh8yCHh/HJFi0UDeNeXm3Y5CK9lldTtrY6O6Ta2KgjGY0l+tO9UaO6Whnz5sSpZipxQoj2786/lkymr9jmU1sM/TgzQ4OBkf7HDlfrvF4tJTACiTmXT9ynxLxviCvuGRz86d7oCMQO6B2azH8nnQL95Zq8OobXpMwt8RaJDbGnmcQMtqIJpzQFlSw9tJ62PkZ3XwkgUkqKVP2+PcyR1gGobwLpMRt/OcJrvi8KQxsWfRpQIDAQAB", purchase.originalJson, purchase.signature)
                        if (!validPurchase) {
                            // skip invalid purchase
                            continue
                        }
                        activePurchases.add(purchase)

                        // only verified purchases get acknowledged
                        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
                            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.purchaseToken)
                                    .build()
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams) { acknowledgePurchaseResult ->
                                Log.d(
                                        IapHelper::class.java.name,
                                        "Purchase acknowledged: code ${acknowledgePurchaseResult.responseCode}"
                                )
                            }
                        }
                    }

                    incrementSetupCounter()
                }

                // get purchase history
                val queryPurchaseHistoryInAppStart = System.currentTimeMillis()
                billingClient.queryPurchaseHistoryAsync(QueryPurchaseHistoryParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()) { queryPurchaseHistoryInAppResult, inAppPurchaseHistory ->
                    queryPurchaseHistoryInAppBillingResult = queryPurchaseHistoryInAppResult
                    val queryPurchaseHistoryInAppEnd = System.currentTimeMillis()
                    val diff = queryPurchaseHistoryInAppEnd - queryPurchaseHistoryInAppStart
                    Log.d(LOG, "queryPurchaseHistoryInApp in: ${diff}ms")
                    // A null history list is tolerated, and the step is still counted.
                    if (inAppPurchaseHistory != null) {
                        for (record in inAppPurchaseHistory) {
                            val validPurchase = Security.verifyPurchase("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAlrbVV2i8tBBV+ZJcK5FWvJskMkPI2E55D0Qevjb28mZ/p3eUJYAe0//nK3dPze/jQtyBW+NiXJ06R/RiU2H8RGDS71QGVV2DpcZjcsvRqh8yCHh/HJFi0UDeNeXm3Y5CK9lldTtrY6O6Ta2KgjGY0l+tO9UaO6Whnz5sSpZipxQoj2786/lkymr9jmU1sM/TgzQ4OBkf7HDlfrvF4tJTACiTmXT9ynxLxviCvuGRz86d7oCMQO6B2azH8nnQL95Zq8OobXpMwt8RaJDbGnmcQMtqIJpzQFlSw9tJ62PkZ3XwkgUkqKVP2+PcyR1gGobwLpMRt/OcJrvi8KQxsWfRpQIDAQAB", record.originalJson, record.signature)
                            if (!validPurchase) {
                                // skip invalid purchase
                                continue
                            }
                            // History records go into the shared purchaseHistory set, which
                            // updateLicenseWithPlayStoreData reads for the expired and pack flags.
                            purchaseHistory.add(record)
                        }
                    }

                    incrementSetupCounter()
                }
                val queryPurchaseHistorySubsStart = System.currentTimeMillis()
                billingClient.queryPurchaseHistoryAsync(QueryPurchaseHistoryParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()) { queryPurchaseHistorySubsResult, subsPurchaseHistory ->
                    queryPurchaseHistorySubsBillingResult = queryPurchaseHistorySubsResult
                    val queryPurchaseHistorySubsEnd = System.currentTimeMillis()
                    val diff = queryPurchaseHistorySubsEnd - queryPurchaseHistorySubsStart
                    Log.d(LOG, "queryPurchaseHistoryInSubs in: ${diff}ms")
                    if (subsPurchaseHistory != null) {
                        for (record in subsPurchaseHistory) {
                            val validPurchase = Security.verifyPurchase("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAlrbVV2i8tBBV+ZJcK5FWvJskMkPI2E55D0Qevjb28mZ/p3eUJYAe0//nK3dPze/jQtyBW+NiXJ06R/RiU2H8RGDS71QGVV2DpcZjcsvRqh8yCHh/HJFi0UDeNeXm3Y5CK9lldTtrY6O6Ta2KgjGY0l+tO9UaO6Whnz5sSpZipxQoj2786/lkymr9jmU1sM/TgzQ4OBkf7HDlfrvF4tJTACiTmXT9ynxLxviCvuGRz86d7oCMQO6B2azH8nnQL95Zq8OobXpMwt8RaJDbGnmcQMtqIJpzQFlSw9tJ62PkZ3XwkgUkqKVP2+PcyR1gGobwLpMRt/OcJrvi8KQxsWfRpQIDAQAB", record.originalJson, record.signature)
                            if (!validPurchase) {
                                // skip invalid purchase
                                continue
                            }
                            purchaseHistory.add(record)
                        }
                    }

                    incrementSetupCounter()
                }

                // Runs right after the queries are started, possibly before any of their callbacks
                // have fired.
                performAdditionalSetupSteps()

                // When called from executeServiceRequest, this is the pending request, such as an
                // acknowledge or a buy flow.
                executeOnSuccess.run()
            }
        })
    }

    fun showInAppMessages(activity: Activity) {
        // Asks Play to show transactional messages. Of the result codes, only the two below are
        // logged; any other code is ignored.
        val inAppMessageParams = InAppMessageParams.newBuilder()
                .addInAppMessageCategoryToShow(InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL)
                .build()
        billingClient.showInAppMessages(activity, inAppMessageParams) { inAppMessageResult ->
            if (inAppMessageResult.responseCode == InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED) {
                Log.d(LOG, "In App Message: No action needed.")
            } else if (inAppMessageResult.responseCode == InAppMessageResult.InAppMessageResponseCode.SUBSCRIPTION_STATUS_UPDATED) {
                Log.d(LOG, "In App Message: Subscription status updated.")
            }
        }
    }

    fun buyIapProduct(
            activity: Activity,
            productDetails: ProductDetails,
            skipFreeTrial: Boolean,
            completion: (ClzIapResponse, List<Purchase>?) -> Unit
    ) {
        executeServiceRequest {
            // A current monthly subscription is preferred; yearly is searched only when no monthly
            // one is active. The result decides whether this buy replaces an existing
            // subscription.
            var currentSubscriptionPurchase = activePurchases.firstOrNull { it.products.any { product -> product.startsWith(monthlySubscriptionIdentifierPrefix) }}
            // if there were no monthly subs, check for yearly ones
            if (currentSubscriptionPurchase == null) {
                currentSubscriptionPurchase = activePurchases.firstOrNull { it.products.any { product -> product.startsWith(yearlySubscriptionIdentifierPrefix) }}
            }


            val billingFlowParams = BillingFlowParams.newBuilder()

            val offerDetailsList: List<ProductDetails.SubscriptionOfferDetails>? = productDetails.subscriptionOfferDetails
            // The free trial offer is found by the offer id "freetrial", and the base plan is the
            // offer with a null offer id.
            val freeTrialOfferToken = offerDetailsList?.firstOrNull { it.offerId == "freetrial" }?.offerToken
            val nonFreeTrialOfferToken = offerDetailsList?.firstOrNull { it.offerId == null }?.offerToken

            // if allowed, prefer free trial offer
            val offerToken = if (!freeTrialOfferToken.isNullOrEmpty() && !skipFreeTrial) {
                // For example, with skipFreeTrial true, or with no trial offer, the base plan
                // token is used; if the product has no base plan either, the error reply below
                // follows.
                freeTrialOfferToken
            } else {
                nonFreeTrialOfferToken
            }

            if (offerToken.isNullOrEmpty()) {
                // This failure calls completion directly with code -1 and switch NONE, leaving
                // buyCompletion untouched.
                val message = "Could not find offer token"
                val iapResponse = ClzIapResponse(true, -1, message, null, SubscriptionSwitch.NONE)
                completion(iapResponse, null)
                return@executeServiceRequest
            }

            val productDetailsParamsList = listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                            .setProductDetails(productDetails)
                            .setOfferToken(offerToken)
                            .build()
            )
            billingFlowParams.setProductDetailsParamsList(productDetailsParamsList)

            if (currentSubscriptionPurchase != null) {
                // update the subscription, instead of just creating a new one
                val subscriptionUpdateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                // With DEFERRED proration, the new plan replaces the old subscription only when
                // the old one renews, so the user keeps the current plan until then.
                subscriptionUpdateParams.setOldSkuPurchaseToken(currentSubscriptionPurchase.purchaseToken)
                subscriptionUpdateParams.setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.DEFERRED)

                val params2 = subscriptionUpdateParams.build()

                billingFlowParams.setSubscriptionUpdateParams(params2)

                // Only an exact match on the monthly identifier counts as monthly. A yearly
                // purchase, or another product matching the monthly prefix, yields
                // YEARLY_TO_MONTHLY.
                if (currentSubscriptionPurchase.products.contains(monthlySubscriptionIdentifier)) {
                    subscriptionSwitch = SubscriptionSwitch.MONTHLY_TO_YEARLY
                } else {
                    subscriptionSwitch = SubscriptionSwitch.YEARLY_TO_MONTHLY
                }
            } else {
                subscriptionSwitch = SubscriptionSwitch.NONE
            }

            // The switch is computed before this check, so even the not-ready error carries it.
            if (!billingClient.isReady) {
                val message = "Billing client not connected. Restart your device and try again."
                val iapResponse = ClzIapResponse(true, -1, message, null, subscriptionSwitch)
                completion(iapResponse, null)
                return@executeServiceRequest
            }

            val params = billingFlowParams.build()

            // The result of launchBillingFlow is not inspected; the outcome arrives through the
            // purchases listener.
            billingClient.launchBillingFlow(activity, params)

            // Stored so that the purchases listener can answer this buy once and then clear it.
            buyCompletion = completion
        }
    }

    val monthlyProduct: ProductDetails?
        get() {
            val products = subscriptionProducts ?: return null
            // Matched by the substring "monthly" in the product id, not by
            // monthlySubscriptionIdentifier. Returns null before product details arrive.
            return products.firstOrNull { it.productId.contains("monthly") }
        }

    val yearlyProduct: ProductDetails?
        get() {
            val products = subscriptionProducts ?: return null
            return products.firstOrNull { it.productId.contains("yearly") }
        }

    /**
     * Lists, in fixed order, the current and cached license, every stored billing result code and
     * the last raw server response; entries that are still null are skipped.
     */
    val debugInfo: List<String>
        get() {
            val debugDescriptions: MutableList<String> = ArrayList()

            if (currentLicense != null) {
                debugDescriptions.add("Current License:")
                debugDescriptions.addAll(currentLicense!!.getDebugStrings())
            }

            if (cachedLicense != null) {
                debugDescriptions.add("Cached License:")
                debugDescriptions.addAll(cachedLicense!!.getDebugStrings())
            }

            if (setupResult != null) {
                debugDescriptions.add("setupResult: ${setupResult!!.responseCode}")
            }
            if (queryProductDetailsBillingResult != null) {
                debugDescriptions.add("queryProductDetailsBillingResult: ${queryProductDetailsBillingResult!!.responseCode}")
            }
            if (queryPurchasesInAppBillingResult != null) {
                debugDescriptions.add("queryPurchasesInAppBillingResult: ${queryPurchasesInAppBillingResult!!.responseCode}")
            }
            if (queryPurchasesSubsBillingResult != null) {
                debugDescriptions.add("queryPurchasesSubsBillingResult: ${queryPurchasesSubsBillingResult!!.responseCode}")
            }
            if (queryPurchaseHistoryInAppBillingResult != null) {
                debugDescriptions.add("queryPurchaseHistoryInAppBillingResult: ${queryPurchaseHistoryInAppBillingResult!!.responseCode}")
            }
            if (queryPurchaseHistorySubsBillingResult != null) {
                debugDescriptions.add("queryPurchaseHistorySubsBillingResult: ${queryPurchaseHistorySubsBillingResult!!.responseCode}")
            }

            if (lastRemoteResponse != null) {
                debugDescriptions.add(lastRemoteResponse!!)
            }

            return debugDescriptions
        }

/////////////////////////////////////////////////////////////////////////////////
//                                                                             //
//           Private methods
//                                                                             //
////////////////////////////////////////////////////////////////////////////////

    protected fun incrementSetupCounter() {
        // The check uses >=, so once the count is reached every further call starts another server
        // fetch until a disconnect resets the counter. For example, with 5 steps, the 5th callback
        // fetches, and a 6th one fetches again.
        setupCounter++
        if (setupCounter >= numberOfSetupSteps) {
            val startTime = billingSetupStartTime ?: 0L
            Log.d(LOG, "BillingClient setup finished in ${System.currentTimeMillis() - startTime}ms")

            // fetch a remote license in the background
            setupIsFinished = true
            AppContainer.applicationIoScope.launch {
                val response = getLicenseFromServer()
                // getLicenseFromServer has already set currentLicense; this assigns the same
                // license again after it returns.
                currentLicense = response.license
            }
        }
    }

    protected fun executeServiceRequest(runnable: Runnable) {
        // When disconnected, startServiceConnection reruns the full setup, including all five
        // queries, and runs the request once they have been started.
        if (isServiceConnected) {
            runnable.run()
            return
        }

        startServiceConnection(runnable)
    }

    open fun updateLicenseWithPlayStoreData(newLicense: License) {
        //
        // Process subscription purchases: fetch an (almost) up-to-date representation
        // of what's going on with them
        //
        newLicense.receiptIsSubscribedMonthly = Objects.nonNull(activePurchases) && activePurchases.any { it.products.any {  product -> product.startsWith(monthlySubscriptionIdentifierPrefix) } }
        newLicense.receiptIsSubscribedYearly = Objects.nonNull(activePurchases) && activePurchases.any { it.products.any {  product -> product.startsWith(yearlySubscriptionIdentifierPrefix) } }
        newLicense.receiptMonthlyExpired = Objects.nonNull(purchaseHistory) && purchaseHistory.any { it.products.any {  product -> product.startsWith(monthlySubscriptionIdentifierPrefix) } }
        newLicense.receiptYearlyExpired = Objects.nonNull(purchaseHistory) && purchaseHistory.any { it.products.any {  product -> product.startsWith(yearlySubscriptionIdentifierPrefix) } }

        // For example, with prefix P, only a product named exactly "Punl" counts, found in the
        // history or, on the next line, in the active purchases.
        newLicense.receiptUserDidBuyUnlimited = Objects.nonNull(purchaseHistory) && purchaseHistory.any { it.products.any {  product -> product == "${limitPackPrefix}unl" } }
        newLicense.receiptUserDidBuyUnlimited = newLicense.receiptUserDidBuyUnlimited || (Objects.nonNull(activePurchases) && activePurchases.any { it.products.any {  product -> product == "${limitPackPrefix}unl" } })

        // Any product starting with the pack prefix counts here, but only history records are
        // checked, not active purchases.
        newLicense.receiptUserDidBuyAnyPack = Objects.nonNull(purchaseHistory) && purchaseHistory.any { it.products.any {  product -> product.startsWith("${limitPackPrefix}") } }

        // These server fields are taken from prefs, the values last cached by
        // updateLicenseRemotely, so a rebuilt license reflects the last server answer until the
        // next check.
        newLicense.serverSubscriptionExpirationDate = prefs.cachedExpirationDate
        newLicense.serverIsGrandfathered = prefs.cachedIsGrandfathered
        newLicense.serverIsInFreeMode = prefs.cachedIsInFreeMode

        newLicense.activePurchases = activePurchases
        newLicense.purchaseHistory = purchaseHistory
    }

    /**
     * Precedence runs mock, then server-updated, then cached; only when all three are null is a
     * local license built and cached.
     */
    val license: License get() {
        if (mockLicense != null) {
            return mockLicense!!
        }

        if (currentLicense != null) {
            return currentLicense!!
        }

        if (cachedLicense != null) {
            return cachedLicense!!
        }

        val newLicense = getNewLicenseWithLocalData()
        cachedLicense = newLicense
        return newLicense
    }

    private fun getNewLicenseWithLocalData(): License {
        // An existing cache is returned as it is, so getLicenseFromServer then updates that same
        // instance in place.
        if (cachedLicense == null) {
            val license = License(
                    prefs.freeModeAccessToken,
                    prefs.clzUserName
            )

            // set some common stuff before fetching from the server
            license.serverIsGrandfathered = prefs.cachedIsGrandfathered
            license.serverSubscriptionExpirationDate = prefs.cachedExpirationDate
            license.covrPriceSubscriptionStatus = prefs.cachedCovrPriceSubscriptionStatus
            license.covrPriceSubscriptionExpirationDate = prefs.cachedCovrPriceSubscriptionExpirationDate
            license.serverIsInFreeMode = prefs.cachedIsInFreeMode

            // fill data from the Play Store
            updateLicenseWithPlayStoreData(license)
            cachedLicense = license
        }
        return cachedLicense!!
    }

    fun notifyAppWakeUp() {
        val now = System.currentTimeMillis()

        // abs makes a clock moved backwards also count as elapsed time. For example, 200000 ms
        // since the last update causes no fetch, while 400000 ms does.
        val timeDifference = abs(lastServerUpdateTime - now)

        if (timeDifference > LICENSE_TIMEOUT) {
            AppContainer.applicationIoScope.launch {
                getLicenseFromServer()
            }
        }
    }

    /**
     * Pairs the license that was built with the raw server reply, which may be an error even
     * though the license is always returned.
     */
    data class ServerLicenseResponse(val license: License, val response: CLZResponse)

    /**
     * Declared as a fun interface, so callers can pass a lambda.
     */
    fun interface CheckLicenseListener {
        fun onLicenseChecked(license: License)
    }

    /**
     * Hands the listener the license, on the main thread. With checkRemotely the license is
     * fetched from the server first; otherwise the locally known one is used.
     */
    fun checkLicense(checkRemotely: Boolean, listener: CheckLicenseListener) {
        if (!checkRemotely) {
            // Without a remote check, the listener is called immediately, on the calling thread,
            // with the license getter's result.
            listener.onLicenseChecked(license)
            return
        }
        AppContainer.applicationIoScope.launch {
            // The fetch runs on the IO scope, and only the listener call is moved to the main
            // thread.
            val response = getLicenseFromServer()
            MainScope().launch {
                listener.onLicenseChecked(response.license)
            }
        }
    }

    // fetch a license, probably from the remote server
    suspend fun getLicenseFromServer(): ServerLicenseResponse {
        if (mockLicense != null) {
            // A mock license short-circuits the whole check and is reported with a generic success
            // response.
            return ServerLicenseResponse(mockLicense!!, CLZResponse.genericSuccessfulResponse())
        }

        // start from the locally known license data
        val newLicense = getNewLicenseWithLocalData()

        // Store data is applied again because the cached license may predate purchases added since
        // it was built.
        updateLicenseWithPlayStoreData(newLicense)

        // now, update it with the remote server
        val response = updateLicenseRemotely(newLicense)

        // Updated even when the remote check failed, for example when offline, so wake-ups within
        // LICENSE_TIMEOUT do not retry.
        lastServerUpdateTime = System.currentTimeMillis()

        // From here on, the license getter returns this license in place of the cache.
        currentLicense = newLicense

        // let listeners know that we have a new license
        notifyListeners(newLicense)

        return ServerLicenseResponse(newLicense, response)
    }

    /**
     * Active purchases come first and history records after them, so a purchase present in both
     * sets appears twice.
     */
    fun getPurchaseReceipts(): Collection<Receipt> {
        val array: MutableList<Receipt> = ArrayList()
        activePurchases.forEach {
            array.add(Receipt(it.originalJson, it.signature))
        }
        purchaseHistory.forEach {
            array.add(Receipt(it.originalJson, it.signature))
        }
        return array
    }

    private suspend fun updateLicenseRemotely(newLicense: License): CLZResponse {
        val cm = connectivityManager
        if (cm == null) {
            // Without connectivity, this returns an error before building any query; the license
            // keeps its local values and didUpdateWithServer is not set.
            return CLZResponse.genericErrorResponse("no internet connection")
        }
        val ni = cm.activeNetworkInfo
        if (ni == null || !ni.isConnected) {
            return CLZResponse.genericErrorResponse("no internet connection")
        }
        val xmlQueryBuilderVars = XMLQueryBuilder.XMLQueryBuilderVars("verify", appConstants.connectUtilAppName, ContextUtils.threeNumberAppVersionString(context), ContextUtils.getDeviceSizeForContext(context).getXmlString())
        val builder = XMLQueryBuilder(xmlQueryBuilderVars)
        // An empty freemodetoken element is still sent when there is no token.
        if (prefs.freeModeAccessToken.isNullOrEmpty()) {
            builder.appendToDataSection("<freemodetoken></freemodetoken>")
        } else {
            builder.appendToDataSection("<freemodetoken>" + StringEscapeUtils.escapeXml10(prefs.freeModeAccessToken) + "</freemodetoken>")
        }
        // Each purchase JSON and signature is XML-escaped, so quotes and ampersands in the JSON
        // cannot break the request document.
        builder.appendToDataSection("<purchases>")
        activePurchases.forEach {
            builder.appendToDataSection("<purchase>")
            builder.appendToDataSection("<receipt>" + StringEscapeUtils.escapeXml10(it.originalJson) + "</receipt>")
            builder.appendToDataSection("<signature>" + StringEscapeUtils.escapeXml10(it.signature) + "</signature>")
            builder.appendToDataSection("</purchase>")
        }
        builder.appendToDataSection("</purchases>")
        builder.appendToDataSection("<purchasehistory>")
        purchaseHistory.forEach {
            builder.appendToDataSection("<purchase>")
            builder.appendToDataSection("<receipt>" + StringEscapeUtils.escapeXml10(it.originalJson) + "</receipt>")
            builder.appendToDataSection("<signature>" + StringEscapeUtils.escapeXml10(it.signature) + "</signature>")
            builder.appendToDataSection("</purchase>")
        }
        builder.appendToDataSection("</purchasehistory>")
        builder.appendToDataSection("<productinfo>")
        subscriptionProducts?.forEach {
            // The price comes from the first pricing phase of the first offer; a product without
            // offers sends 0.0 and the currency "UNK".
            val price = it.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.first()
            builder.appendToDataSection("<product>")
            builder.appendToDataSection("<code>" + StringEscapeUtils.escapeXml10(it.productId) + "</code>")
            // Micros are divided by 1E6; for example, 4990000 becomes 4.99.
            builder.appendToDataSection("<price>" + ((price?.priceAmountMicros ?: 0L) / 1E6) + "</price>")
            builder.appendToDataSection("<currencycode>" + StringEscapeUtils.escapeXml10(price?.priceCurrencyCode ?: "UNK") + "</currencycode>")
            builder.appendToDataSection("</product>")
        }
        builder.appendToDataSection("</productinfo>")

        val start = System.currentTimeMillis()

        val queryString = builder.queryString()
        // The query is sent through QueryExecutor.mangledQuery and parsed with
        // CLZResponse.DefaultParser before anything below reads it.
        val response: CLZResponse = QueryExecutor.mangledQuery(context, appConstants.connectUtilAppName, prefs, "https://validate.service.example/mobile/app", queryString, CLZResponse.DefaultParser())
        // save the result for debugging later
        lastRemoteResponse = response.result

        val end: Long = System.currentTimeMillis()
        Log.d("IapHelper", "Remote check in ${end - start}ms")

        // If the user entered an incorrect username or password make sure to invalidate the current local license
        if (response.responseCode == 12 || response.responseCode == 401) {
            // Response code 12 or 401 marks the password invalid; no other license field is
            // changed by these codes.
            newLicense.isPasswordValid = false
        }

        // update the persistent storage of the data
        val vn = VTDHelp.navigatorInRootForXMLString(response.result)
        // Parsing happens only when the result has data and userstatus elements; otherwise the
        // license keeps its local values and the cache stays as it is.
        if (vn != null && VTDHelp.toFC(vn, "data") && VTDHelp.toFC(vn, "userstatus")) {
            // save the "current" position, so we can reset it after reading the covrprice entry
            var bookmark = BookMark(vn)
            val d: Date
            // The server sends seconds, converted here to milliseconds; for example, 86400 becomes
            // 86400000. Zero or a missing value clears the date in both the license and prefs.
            val expires = VTDHelp.longForTag(vn, "expires") * 1000L
            if (expires > 0) {
                d = Date(expires)
                newLicense.serverSubscriptionExpirationDate = d
                prefs.cachedExpirationDate = d
            } else {
                newLicense.serverSubscriptionExpirationDate = null
                prefs.cachedExpirationDate = null
            }
            newLicense.serverLastKnownStore = Store.Companion.getStoreForCode(VTDHelp.intForTag(vn, "store"))
            // The "granted" tag is stored as the grandfathered flag, in both the license and
            // prefs.
            var grandfathered = VTDHelp.boolForTag(vn, "granted")
            newLicense.serverIsGrandfathered = grandfathered
            prefs.cachedIsGrandfathered = grandfathered
            newLicense.serverClzId = VTDHelp.textForTag(vn, "clzid")
            // Free mode holds only when actual_type is exactly "freemode"; a missing tag compares
            // as false.
            val freeModeType = "freemode" == VTDHelp.textForTag(vn, "actual_type")
            newLicense.serverIsInFreeMode = freeModeType
            prefs.cachedIsInFreeMode = freeModeType

            // store how many days are left on the store subscription
            newLicense.daysLeftOnClzStoreSubscription = VTDHelp.intForTag(vn, "daysleftonclzstoresubscription")

            // check covrprice subscription status/expiration date
            if (VTDHelp.toFC(vn, "covrprice")) {
                // A missing status tag is treated as "none".
                val status = CovrPriceSubscriptionStatus.statusForStatusString(VTDHelp.textForTag(vn, "status") ?: "none")
                newLicense.covrPriceSubscriptionStatus = status
                // Compared with the previously cached status before prefs is overwritten on the
                // next line; swapping these two lines would always report no change.
                newLicense.didChangeCovrPriceStatus = status != prefs.cachedCovrPriceSubscriptionStatus
                prefs.cachedCovrPriceSubscriptionStatus = status
                // The cursor now sits inside covrprice, so this reads covrprice's own expires tag,
                // not the one in userstatus.
                val expirationDate: Long = VTDHelp.longForTag(vn, "expires") * 1000L
                if (expirationDate > 0) {
                    newLicense.covrPriceSubscriptionExpirationDate = Date(expirationDate)
                } else {
                    newLicense.covrPriceSubscriptionExpirationDate = null
                }
                prefs.cachedCovrPriceSubscriptionExpirationDate = newLicense.covrPriceSubscriptionExpirationDate
                // Moves the cursor back to userstatus, so any later read starts from there.
                bookmark.setCursorPosition() // restore position of cursor to same place it was before we started checking covrprice
            }

            // cached server license is not valid anymore, forcing subsequent calls to getLicense() to rebuild the cache
            cachedLicense = null
        }

        newLicense.printDebugStringToLog()
        // a logged in user with a server id no longer needs the free mode token
        if (!prefs.clzUserName.isNullOrEmpty() && !newLicense.serverClzId.isNullOrEmpty()) {
            // A logged-in user with a server id loses the free mode token, both in prefs and on
            // this license.
            prefs.freeModeAccessToken = null
            newLicense.freeModeToken = null
        }

        if (newLicense.isInFreeMode()) {
            // Sets the analytics user property to "free_mode", or clears it to null, depending on
            // the license's free mode state.
            AnalyticsHelper.setUserProperty("subscription_status", "free_mode")
        } else {
            AnalyticsHelper.setUserProperty("subscription_status",  null)
        }
        // Reached only after a request was sent, whether or not parsing succeeded; the offline
        // return above skips this line.
        newLicense.didUpdateWithServer = true
        currentLicense = newLicense
        return response
    }

    suspend fun checkRecurring(): CLZResponse {
        // Sends a "can_delete_account" query with an empty data section and returns the parsed
        // reply; it touches no license state.
        val vars = XMLQueryBuilder.XMLQueryBuilderVars("can_delete_account", appConstants.connectUtilAppName, ContextUtils.threeNumberAppVersionString(context), ContextUtils.getDeviceSizeForContext(context).xmlString)
        val builder = XMLQueryBuilder(vars)
        return QueryExecutor.mangledQuery(context, appConstants.connectUtilAppName, prefs, "https://validate.service.example/mobile/app", builder.queryString(), CLZResponse.DefaultParser())
    }
}
