/*
 * Handles the outcome of a subscription purchase by fetching the license again from the server and
 * then telling the user the result. It uses the fragment's iapHelper, license, iapActivity and
 * loading and refresh members, and it must run in a coroutine because the license call suspends.
 */
package com.renvinia.android.iap

import com.renvinia.android.fragment.ThreeButtonDialogFragment

internal suspend fun IapFragment.buySubscriptionProductResult(clzIapResponse: ClzIapResponse) {
  val licenseResult = iapHelper.getLicenseFromServer()
  license = licenseResult.license

  hideLoading()
  refreshContent()
  // The switch kind picks the message only when the new license is subscribed; for example,
  // MONTHLY_TO_YEARLY with a subscribed license shows the yearly-start note, while an unsubscribed
  // license always falls to the failure dialog.
  if (license!!.isSubscribed() && clzIapResponse.subscriptionSwitch == SubscriptionSwitch.NONE) {
    iapActivity?.putDidSubscribeActivityResult()
    ThreeButtonDialogFragment.newInstance("Success", "Purchase successful!").show(childFragmentManager)
  } else if (license!!.isSubscribed() && clzIapResponse.subscriptionSwitch == SubscriptionSwitch.MONTHLY_TO_YEARLY) {
    iapActivity?.putDidSubscribeActivityResult()
    ThreeButtonDialogFragment.newInstance(
        "Switch succeeded",
        "The yearly subscription will become active after your current monthly subscription ends."
    ).show(childFragmentManager)
  } else if (license!!.isSubscribed() && clzIapResponse.subscriptionSwitch == SubscriptionSwitch.YEARLY_TO_MONTHLY) {
    iapActivity?.putDidSubscribeActivityResult()
    ThreeButtonDialogFragment.newInstance(
        "Switch succeeded",
        "The monthly subscription will become active after your current yearly subscription ends."
    ).show(childFragmentManager)
  } else {
    ThreeButtonDialogFragment.newInstance("Fail", "Error while registering purchase").show(childFragmentManager)
  }
}
