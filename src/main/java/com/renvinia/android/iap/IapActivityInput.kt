/*
 * Launch parameters for IAPActivity.Contract: which subclass to start, and whether to skip the
 * trial.
 */
package com.renvinia.android.iap

data class IapActivityInput(
    val iapActivityClass: Class<out IAPActivity>,
    val skipTrial: Boolean
)
