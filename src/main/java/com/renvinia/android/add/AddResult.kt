/*
 * Holds the outcome of one add: error flag, code, message, the collectible if any, and the
 * processed search results; genericError is a shared internal-error value.
 */
package com.renvinia.android.add

import com.renvinia.android.CoreSearchResult
import com.renvinia.android.entity.Collectible

class AddResult(val isError: Boolean, val resultCode: AddResultCode, val message: String, val collectible: Collectible?,
    val processedSearchResults: List<CoreSearchResult>) {

  companion object {
    val genericError = AddResult(true, AddResultCode.INTERNAL_ERROR, "Internal error", null, listOf())
  }
}
