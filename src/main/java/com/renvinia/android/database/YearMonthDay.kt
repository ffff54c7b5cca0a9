/*
 * Holds a date whose parts may be zero for unset. sortName pads the parts to YYYYMMDD, so 2021, 3,
 * 7 gives "20210307" and the strings sort by date.
 */
package com.renvinia.android.database

import com.renvinia.CLZStringUtils

internal data class YearMonthDay(val year: Int, val month: Int, val day: Int) {

  val isNone: Boolean = year == 0 && month == 0 && day == 0

  val displayName: String get() = CLZStringUtils.localizedDate(year, month, day, true)

  // For sorting purposes
  val sortName: String get() = year.toString().padStart(4, '0') + month.toString().padStart(2, '0') + day.toString().padStart(2, '0')

}
