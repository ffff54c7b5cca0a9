/*
 * Converts between typed price text, BigDecimal amounts and integer cent counts, and formats
 * amounts for display with a currency symbol. Parsing normalizes the text, keeps only the part
 * before a second period, then parses and truncates to two decimal places; any parse failure gives
 * null, which the cent helpers turn into 0. Cent counts go through getDecimalForCents, where 0
 * means no price, so the Int overloads return null, a zero amount or a dash. The formatting
 * overloads differ in whether cents are shown, rounded half-up or dropped.
 */
package com.renvinia.android.util

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale

class PriceStringUtils {
    companion object {
        @JvmStatic
        fun toDecimalReplaceCommasWithPeriods(string: String): BigDecimal? {
            // Commas become periods first, so "12,99" parses as 12.99; every other character, a
            // minus sign included, is then removed, so the result is never negative.
            val string2 = "[^0-9.]".toRegex().replace("[,]".toRegex().replace(string, "."), "")

            val decimalString = truncateSecondPeriod(string2)

            var decimal: BigDecimal? = null
            try {
                // Empty or lone-period input makes the constructor throw, which is swallowed and
                // leaves null; ROUND_DOWN truncates, so 1.239 becomes 1.23.
                decimal = BigDecimal(decimalString)
                decimal = decimal.setScale(2, BigDecimal.ROUND_DOWN)
            } catch (ignored: Exception) {
            }

            return decimal
        }

        /**
         * Same normalization as above, but the string is returned unparsed and may be empty; null
         * input gives null.
         */
        fun toDecimalStringReplaceCommasWithPeriod(string: String?): String? {
            if (string == null) {
                return null
            }

            val string2 = "[^0-9.]".toRegex().replace("[,]".toRegex().replace(string, "."), "")

            val decimalString = truncateSecondPeriod(string2)

            return decimalString
        }

        @JvmStatic
        fun toDecimalRemoveCommas(string: String): BigDecimal? {
            // Commas are dropped here rather than converted, so "1,234.567" becomes 1234.567 and
            // then 1234.56.
            val string2 = "[^0-9.]".toRegex().replace(string, "")
            val decimalString = truncateSecondPeriod(string2)

            var decimal: BigDecimal? = null
            try {
                decimal = BigDecimal(decimalString)
                decimal = decimal.setScale(2, BigDecimal.ROUND_DOWN)
            } catch (ignored: Exception) {
            }

            return decimal
        }

        fun toString(decimal: BigDecimal): String {
            var decimal = decimal
            decimal = decimal.setScale(2, BigDecimal.ROUND_DOWN)
            // DecimalFormat() takes the default locale's symbols, so the decimal separator may not
            // be a period; grouping is off and at least two fraction digits appear.
            val df = DecimalFormat()
            df.minimumFractionDigits = 2
            df.isGroupingUsed = false
            return df.format(decimal)
        }

        fun toDollarString(decimal: BigDecimal): String {
            // Always formats with US currency conventions, whatever the device locale.
            val currencyInstance = NumberFormat.getCurrencyInstance(Locale.US)
            return currencyInstance.format(decimal)
        }

        @JvmStatic
        fun toComicPriceStringWithCurrency(priceInCents: Int, currency: CLZCurrency, hideCents: Boolean, dropZeroCents: Boolean, zeroIfMissing: Boolean): String? {
            val decimal = getDecimalForCents(priceInCents)
            if (decimal == null && !zeroIfMissing) {
                return null
            } else {
                // A zero price counts as missing; with zeroIfMissing it is shown as 0.00 instead
                // of returning null.
                return toComicPriceStringWithCurrency(decimal ?: BigDecimal.ZERO.setScale(2), currency, hideCents, dropZeroCents)
            }
        }

        @JvmStatic
        fun toComicPriceStringWithCurrency(decimal: BigDecimal?, currency: CLZCurrency, hideCents: Boolean, dropZeroCents: Boolean): String? {
            if (decimal == null) return null

            // Rounds half-up to a whole amount, then rescales to two places: 3.50 becomes 4.00.
            // equals also compares scale, so a whole amount is detected only for scale-2 input
            // such as 5.00.
            val withoutCents = decimal.setScale(0, BigDecimal.ROUND_HALF_UP).setScale(2)

            // Cents show unless hideCents is set or dropZeroCents meets a whole amount; otherwise
            // the rounded value is printed, so 12.50 with hideCents gives the symbol plus 13.
            if (!hideCents && (!dropZeroCents || decimal != withoutCents)) {
                val df = DecimalFormat("0.00")
                // Groups thousands, so 1234.5 prints as 1,234.50.
                df.applyPattern("#,###,###,##0.00")
                return currency.symbol + df.format(decimal)
            } else {
                val df = DecimalFormat("0")
                df.applyPattern("#,###,###,###")
                return currency.symbol + df.format(withoutCents)
            }
        }

        @JvmStatic
        fun toPriceStringWithCurrency(priceInCents: Int, currency: CLZCurrency): String? {
            val decimal = getDecimalForCents(priceInCents)
            if (decimal == null) {
                return null
            } else {
                return toPriceStringWithCurrency(decimal, currency)
            }
        }

        @JvmStatic
        fun toNonDecimalPriceStringWithCurrency(priceInCents: Int, currency: CLZCurrency): String? {
            val decimal = getDecimalForCents(priceInCents)
            if (decimal == null) return null
            return toNonDecimalPriceStringWithCurrency(decimal, currency)
        }

        @JvmStatic
        fun toNonDecimalPriceStringWithCurrency(decimal: BigDecimal?, currency: CLZCurrency): String? {
            if (decimal == null) return null
            // Half-up rounding to whole units: 2.50 becomes 3.
            val rounded = decimal.setScale(0, BigDecimal.ROUND_HALF_UP)
            return currency.symbol + DecimalFormat("0").format(rounded)
        }

        /**
         * A version that returns a "-" when decimal is null and dashForNull is set,
         * or when the rounded value is zero
         */
        @JvmStatic
        fun toNonDecimalPriceStringWithCurrency(decimal: BigDecimal?, currency: CLZCurrency, dashForNull: Boolean): String? {
            if (decimal == null && dashForNull) return "-"
            if (decimal == null) return null

            val rounded = decimal.setScale(0, BigDecimal.ROUND_HALF_UP)
            // Both sides have scale 0, so any amount under 0.50 in magnitude also shows a dash.
            if (rounded == BigDecimal.ZERO) return "-"

            return currency.symbol + DecimalFormat("0").format(rounded)
        }

        @JvmStatic
        fun toPriceStringWithCurrencyNotNull(priceInCents: Int, currency: CLZCurrency): String {
            // A zero price is shown as 0.00 instead of being treated as missing.
            var decimal = getDecimalForCents(priceInCents)
            if (decimal == null) {
                decimal = BigDecimal.ZERO
            }

            return toPriceStringWithCurrency(decimal, currency)
        }

        @JvmStatic
        fun toPriceStringWithCurrency(decimal: BigDecimal, currency: CLZCurrency): String {
            return currency.symbol + toPriceStringWithoutCurrencySymbol(decimal)
        }

        @JvmStatic
        fun toPriceStringWithoutCurrencySymbol(decimal: BigDecimal): String {
            // No grouping; extra fraction digits are rounded with DecimalFormat's default
            // HALF_EVEN mode.
            val df = DecimalFormat("0.00")
            return df.format(decimal)
        }

        /**
         * Cuts the string just before its second period, so "1.2.3" becomes "1.2"; with zero or
         * one period it is returned unchanged.
         */
        private fun truncateSecondPeriod(value: String): String {
            val positions = mutableListOf<Int>()

            var pos = -1
            val string = value
            do {
                pos = string.indexOf('.', pos + 1)

                if (pos >= 0) {
                    positions.add(pos)
                }
            } while (pos != -1)

            if (positions.size > 1) {
                return string.substring(0, positions[1])
            } else {
                return string
            }
        }

        @JvmStatic
        fun getCentsForCurrencyString(currencyString: String): Int {
            return getCentsForDecimal(toDecimalReplaceCommasWithPeriods(currencyString))
        }

        @JvmStatic
        fun getCentsForDecimal(decimal: BigDecimal?): Int {
            if (decimal == null) {
                return 0
            }

            // toInt drops any fraction: 12.999 becomes 1299.9, then 1299. Null maps to 0, the same
            // value getDecimalForCents treats as missing.
            return decimal.movePointRight(2).toInt()
        }

        @JvmStatic
        fun getDecimalForCents(cents: Int): BigDecimal? {
            // 0 is reported as no price, so a zero amount cannot be told apart from a missing one;
            // 1299 becomes 12.99 and -150 becomes -1.50.
            if (cents == 0) {
                return null
            }

            val decimal = BigDecimal(cents).movePointLeft(2)
            return decimal.setScale(2, RoundingMode.DOWN)
        }

    }
}
