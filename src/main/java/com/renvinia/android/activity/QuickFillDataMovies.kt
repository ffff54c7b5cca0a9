/*
 * Movie-specific quick-fill values (location, owner, purchase date parts, store, price, quantity,
 * tags) passed to the add-button listener through the QuickFillData type.
 */
package com.renvinia.android.activity

import com.renvinia.android.add.QuickFillData
import java.math.BigDecimal

class QuickFillDataMovies(val location: String?,
                          val owner: String?,
                          val purchaseDateYear: Int,
                          val purchaseDateMonth: Int,
                          val purchaseDateDay: Int,
                          val purchaseStore: String?,
                          val purchasePrice: BigDecimal?,
                          val quantity: Int,
                          val tags: List<String>?) : QuickFillData() {

}
