/*
 * A WelcomeActivity variant that supplies movie-specific catalog prompt text.
 */
package com.renvinia.android.freemode

class WelcomeActivityMovie : WelcomeActivity() {

  override val easilyCatalogText: String = "Easily catalog your movies by scanning\n" +
      "their barcodes or searching by title."

}
