package com.renvinia.android.iap

import com.renvinia.android.CLZApplication
import java.util.Date

/**
 * Puts a try or a test behind the licence gate through IapHelper's own hook, the private mockLicense that
 * IapHelper.license reads first. Only a try or test that calls this gets past the gate; the app itself
 * starts unpaid.
 */
object TestLicence {
    /**
     * "subscribed": a server subscription that runs a day more; "free": free mode; "expired": a server subscription
     * that ended three days ago (still shut out); null: the app's own licence again.
     */
    fun set(kind: String?) {
        val license = when (kind) {
            "subscribed" -> License(null, null).also {
                License::class.java.getDeclaredField("serverSubscriptionExpirationDate").apply { isAccessible = true }
                    .set(it, Date(System.currentTimeMillis() + 86_400_000L))
            }
            "free" -> License("free-mode-token-of-a-test", null)
            "expired" -> License(null, null).also {
                License::class.java.getDeclaredField("serverSubscriptionExpirationDate").apply { isAccessible = true }
                    .set(it, Date(System.currentTimeMillis() - 3 * 86_400_000L))
            }
            null -> null
            else -> error("licence subscribed | free | expired")
        }
        IapHelper::class.java.getDeclaredField("mockLicense").apply { isAccessible = true }.set(CLZApplication.getInstance().iapHelper, license)
    }
}
