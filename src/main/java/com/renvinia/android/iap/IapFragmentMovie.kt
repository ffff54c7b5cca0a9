/*
 * Supplies movie-specific text for the subscription fragment by overriding the base IapFragment's
 * text properties: bullet lists for standard, premium and trial features, plus short blurbs.
 */
package com.renvinia.android.iap

class IapFragmentMovie : IapFragment() {

  /**
   * These are arrays while trialBullets is a List, matching the types of the base properties they
   * override.
   */
  override val premiumOnlineServiceBulletPoints = arrayOf(
      "Adding movies by IMDb number/URL",
      "Get IMDb number of votes",
      "Update movies with current IMDb ratings and votes",
      "Get audience ratings from IMDb."
  )

  override val grandfatheredBlockText: String =
    "Your app is in a \"grandfathered unlock\" state."

  override val standardFeatureBullets =
    arrayOf(
        "full use of the app, on multiple phones and tablets",
        "CLZ Core, for adding movies by barcode or title",
        "CLZ Cloud, for syncing, backups and online sharing",
        "app updates with new features and improvements",
        "our excellent customer support, 7 days a week"
    )

  override val premiumFeatureBullets = arrayOf("adding movies by their IMDb number", "daily updates for IMDb Ratings",
      "audience ratings from IMDb")
  /**
   * The embedded newline splits this text into two fixed lines wherever it is shown.
   */
  override val easilyCatalogText =
    "Easily catalog your movies by scanning\n" +
        "their barcodes or searching by title."

  override val trialBullets = listOf(
      "CLZ Core, for adding movies with cast, crew, plot, IMDb ratings, cover art, etc.",
      "CLZ Cloud, for online backups and syncing data between devices"
  )

}
