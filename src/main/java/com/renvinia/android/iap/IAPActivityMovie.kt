/*
 * Movie variant of the subscription activity, which supplies IapFragmentMovie as its content.
 */
package com.renvinia.android.iap

class IAPActivityMovie : IAPActivity() {

  companion object {
    const val EASILY_CATALOG_TEXT = "Easily catalog your movies by scanning\n" +
        "their barcodes or searching by title."
  }

  public override fun getNewIapFragment(): IapFragment? {
    return IapFragmentMovie()
  }
}
