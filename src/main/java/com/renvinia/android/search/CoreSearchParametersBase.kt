/*
 * A concrete CoreSearchParameters that holds only the app version, receipts and free-mode token.
 * Every request-specific member is empty or zero, and parsing returns an empty list, so its values
 * can be passed on to real requests through the copy constructor.
 */
package com.renvinia.android.search

import android.content.Context
import com.renvinia.android.CoreSearchResult
import com.renvinia.android.iap.IapHelper
import com.renvinia.android.iap.Receipt
import com.renvinia.android.util.ContextUtils
import com.renvinia.android.util.Prefs

class CoreSearchParametersBase : CoreSearchParameters {

    override fun parseSearchResultsFromXml(xml: String): ArrayList<CoreSearchResult> = ArrayList()

    override val searchUrlString: String
        get() = ""

    override val applicationName: String
        get() = ""

    override val action: String
        get() = ""

    override val revision: Int
        get() = 0

    override val dataSection: String
        get() = ""

    constructor(appVersion: String, receipts: Collection<Receipt>, freeModeToken: String?) : super(appVersion, receipts, freeModeToken)

    /**
     * Gathers the three-number app version, the purchase receipts from IapHelper and the stored
     * free-mode access token.
     */
    constructor(context: Context, iapHelper: IapHelper, prefs: Prefs) : this(
            ContextUtils.threeNumberAppVersionString(context),
            iapHelper.getPurchaseReceipts(),
            prefs.freeModeAccessToken)
}
