/*
 * Runs after a successful login: fetches the license again, tells the user whether a subscription
 * was found, then hides the loading dialog and redraws.
 */
package com.renvinia.android.iap

import android.widget.Toast
import com.renvinia.android.fragment.ThreeButtonDialogFragment

internal suspend fun IapFragment.didLoginSuccessfully() {
  val licenseResult = iapHelper.getLicenseFromServer()
  license = licenseResult.license

  when {
    licenseResult.license.isSubscribed() -> {
      // The toast is skipped when the fragment has no context.
      context?.let {
        Toast.makeText(it, "Successfully logged in, active subscription found!", Toast.LENGTH_LONG).show()
      }
    }
    else -> {
      ThreeButtonDialogFragment.newInstance("Login",  "Successfully logged in, no subscription found.").show(childFragmentManager)
    }
  }

  hideLoading()
  refreshContent()
}
