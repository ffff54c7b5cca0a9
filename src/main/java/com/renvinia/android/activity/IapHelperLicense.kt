package com.renvinia.android.activity

import com.renvinia.android.iap.IapHelper
import com.renvinia.android.iap.License

/**
 * The current license, read with property syntax by the main screen and its helpers.
 */
internal val IapHelper.license: License
    get() = getLicense()
