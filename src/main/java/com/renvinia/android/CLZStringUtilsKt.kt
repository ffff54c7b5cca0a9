/*
 * Formats values for display: a search-as-you-type Spannable that bolds the text around a match,
 * compact range text built from lists of number strings, ratings in tenths and a two-line date.
 * Nothing is stored between calls. Each range builder wraps its inputs in StringNumber and walks
 * them once to grow a run of consecutive numbers. It hands each finished run to an update helper
 * that appends items to a list, then joins the list with CLZStringUtils.concat. The breaker
 * variants also parse breaker strings through getIntSet and keep those numbers out of runs.
 */
package com.renvinia.android

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.StyleSpan
import android.util.Log

import com.renvinia.CLZStringUtils

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DateFormatSymbols

class CLZStringUtilsKt {
    companion object {

        /**
         * Both strings go through CLZStringUtils.normalizeForSearching, and a null result counts
         * as empty. An empty input or highlight gives an empty Spannable, and no match gives the
         * input unstyled.
         */
        fun getSearchAsYouTypeHighlight(inputString: String, highlightString: String): Spannable {
            if (TextUtils.isEmpty(inputString) || TextUtils.isEmpty(highlightString)) return SpannableString("")

            val inputNormalized = CLZStringUtils.normalizeForSearching(inputString) ?: ""
            val highlightNormalized = CLZStringUtils.normalizeForSearching(highlightString) ?: ""
            val index = inputNormalized.indexOf(highlightNormalized)
            if (index < 0) return SpannableString(inputString)

            // Offsets found in the normalized strings are applied to the original input, so the
            // three parts only line up when normalization keeps each character in place. For
            // example, a match at index 5 of length 3 in a 9-character input splits it into 0..5,
            // 5..8 and 8..9.
            val before = inputString.substring(0, index)
            val middle = inputString.substring(index, index + highlightNormalized.length)
            val after = inputString.substring(index + highlightNormalized.length, inputString.length)
            // Arguments are evaluated left to right, so each setSpan reads the current length as
            // the start before append grows the builder and supplies the end. An empty before or
            // after part gives a zero-length span, which INCLUSIVE_EXCLUSIVE permits.
            val spannable =
                SpannableStringBuilder()
            // The text around the match is bold, the match itself stays plain
            spannable.setSpan(
                StyleSpan(Typeface.BOLD),
                spannable.length,
                spannable.append(before).length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            spannable.append(middle)
            spannable.setSpan(
                StyleSpan(Typeface.BOLD),
                spannable.length,
                spannable.append(after).length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            return spannable
        }

        /**
         * Strings that don't parse are dropped silently and duplicates collapse, so ["3", "x",
         * "03"] gives {3}.
         */
        private fun getIntSet(rangBreakSetStrings: Collection<String>): Set<Int> {
            val rangBreakSetNumber = LinkedHashSet<Int>()
            for (string in rangBreakSetStrings) {
                try {
                    rangBreakSetNumber.add(string.toInt())
                } catch (e: NumberFormatException) {
                    // ignore
                }
            }
            return rangBreakSetNumber
        }

        /**
         * Gives the rating in tenths, truncated toward zero: "7.85" gives 78, "7" gives 70 and
         * "-7.85" gives -78. Text BigDecimal rejects, or a value whose tenths overflow an Int so
         * that intValueExact throws, yields 0. Every call is logged.
         */
        fun convertImdbRatingToInt(imdbRating: String): Int {
            var result = 0
            try {
                val v = BigDecimal(imdbRating)
                val m = v.movePointRight(1).setScale(0, RoundingMode.DOWN)
                result = m.intValueExact()
            } catch (e: Exception) {
                result = 0
            }
            Log.d("Convert", "in: " + imdbRating + ", out: " + result)
            return result
        }

        /**
         * A single entry gets "*" when it is a breaker, two neighbours become two items, and
         * longer runs collapse to "start-end". The caller never lets a breaker join a run, so a
         * breaker always arrives here alone.
         */
        private fun updateAscendingRangeWithBreakers(start: StringNumber, end: StringNumber, rangBreakNumber: Set<Int>, result: MutableList<String>) {
            // StringNumber equality compares only its string, so this holds for a single-entry
            // run.
            if (start == end) {
                if (rangBreakNumber.contains(end.number)) {
                    result.add(end.string + "*")
                } else {
                    result.add(end.string)
                }
            } else if (start.number == end.number - 1) {
                if (rangBreakNumber.contains(start.number)) {
                    result.add(start.string + "*")
                } else {
                    result.add(start.string)
                }
                if (rangBreakNumber.contains(end.number)) {
                    result.add(end.string + "*")
                } else {
                    result.add(end.string)
                }
            } else {
                result.add(start.string + "-" + end.string)
            }
        }

        /**
         * Mirrors the ascending helper, except that two neighbours are recognised by start being
         * one above end.
         */
        private fun updateDescendingRangeWithBreakers(start: StringNumber, end: StringNumber, rangBreakNumber: Set<Int>, result: MutableList<String>) {
            if (start == end) {
                if (rangBreakNumber.contains(end.number)) {
                    result.add(end.string + "*")
                } else {
                    result.add(end.string)
                }
            } else if (start.number == end.number + 1) {
                if (rangBreakNumber.contains(start.number)) {
                    result.add(start.string + "*")
                } else {
                    result.add(start.string)
                }
                if (rangBreakNumber.contains(end.number)) {
                    result.add(end.string + "*")
                } else {
                    result.add(end.string)
                }
            } else {
                result.add(start.string + "-" + end.string)
            }
        }

        /**
         * With breaker "5", the input ["3", "4", "5", "6"] gives the items "3", "4", "5*", "6".
         * The 5 cannot extend 3..4, and 6 cannot extend 5, so the breaker stands alone with a
         * star. The input order is used as given; nothing is sorted.
         */
        fun extractRangeAscending(input: List<String>, separator: String, rangeBreakers: Set<String>): String {
            if (input.isEmpty()) {
                return ""
            }
            val tempNumbers: List<StringNumber> = StringNumber.getStringNumberList(input)
            var start: StringNumber = tempNumbers.get(0)
            var end: StringNumber = start
            val result = ArrayList<String>()
            val rangBreakNumber = getIntSet(rangeBreakers)

            for (i in 1 until tempNumbers.size) {
                val current: StringNumber = tempNumbers.get(i)

                // Both the new entry and the current end must be non-breakers, so a breaker
                // neither joins a run nor continues one.
                if (current.number == end.number + 1 && !rangBreakNumber.contains(current.number) && !rangBreakNumber.contains(end.number)) {
                    end = current
                } else {
                    updateAscendingRangeWithBreakers(start, end, rangBreakNumber, /* out */ result)

                    start = current
                    end = start
                }
            }

            // The loop only flushes a run when it breaks, so the last run is flushed here.
            updateAscendingRangeWithBreakers(start, end, rangBreakNumber, result)

            return CLZStringUtils.concat(result, separator)
        }

        fun extractRangeDescending(input: List<String>, separator: String, rangeBreakers: Set<String>): String {
            if (input.isEmpty()) {
                return ""
            }

            val tempNumbers: List<StringNumber> = StringNumber.getStringNumberList(input)
            var start: StringNumber = tempNumbers.get(0)
            var end: StringNumber = start
            val result = ArrayList<String>()
            val rangBreakNumber = getIntSet(rangeBreakers)

            for (i in 1 until tempNumbers.size) {
                val current: StringNumber = tempNumbers.get(i)

                if (current.number == end.number - 1 && !rangBreakNumber.contains(current.number) && !rangBreakNumber.contains(end.number)) {
                    end = current
                } else {
                    updateDescendingRangeWithBreakers(start, end, rangBreakNumber, result)

                    start = current
                    end = start
                }
            }

            updateDescendingRangeWithBreakers(start, end, rangBreakNumber, result)

            return CLZStringUtils.concat(result, separator)
        }

        private fun updateAscendingRange(start: StringNumber, end: StringNumber, result: MutableList<String>) {
            if (start == end) {
                result.add(end.string)
            } else if (start.number == end.number - 1) {
                result.add(start.string)
                result.add(end.string)
            } else {
                result.add(start.string + "-" + end.string)
            }
        }

        private fun updateDescendingRange(start: StringNumber, end: StringNumber, result: MutableList<String>) {
            if (start == end) {
                result.add(end.string)
            } else if (start.number == end.number + 1) {
                result.add(start.string)
                result.add(end.string)
            } else {
                result.add(start.string + "-" + end.string)
            }
        }

        /**
         * ["1", "2", "3", "5", "6", "8"] gives the items "1-3", "5", "6", "8" before joining.
         * Entries that don't parse carry Int.MAX_VALUE and are compared like any other number.
         */
        fun extractRangeAscending(input: List<String>, separator: String): String {
            if (input.isEmpty()) {
                return ""
            }

            val tempNumbers: List<StringNumber> = StringNumber.getStringNumberList(input)
            var start: StringNumber = tempNumbers.get(0)
            var end: StringNumber = start
            val result = ArrayList<String>()

            for (i in 1 until tempNumbers.size) {
                val current: StringNumber = tempNumbers.get(i)

                if (current.number == end.number + 1) {
                    end = current
                } else {
                    updateAscendingRange(start, end, result)

                    start = current
                    end = start
                }
            }

            updateAscendingRange(start, end, result)

            return CLZStringUtils.concat(result, separator)
        }

        /**
         * Descending counterpart: ["9", "8", "7", "5"] gives "9-7" and "5".
         */
        fun extractRangeDescending(input: List<String>, separator: String): String {
            if (input.isEmpty()) {
                return ""
            }

            val tempNumbers: List<StringNumber> = StringNumber.getStringNumberList(input)
            var start: StringNumber = tempNumbers.get(0)
            var end: StringNumber = start
            val result = ArrayList<String>()

            for (i in 1 until tempNumbers.size) {
                val current: StringNumber = tempNumbers.get(i)

                if (current.number == end.number - 1) {
                    end = current
                } else {
                    updateDescendingRange(start, end, result)

                    start = current
                    end = start
                }
            }

            updateDescendingRange(start, end, result)

            return CLZStringUtils.concat(result, separator)
        }

        /**
         * Month counts from 1 and picks from the default locale's short month names, so 3 picks
         * shortMonths[2]. With all three parts, the result is month and day with the year on the
         * next line. Without a day, it is month and year on two lines, and with only a year, just
         * the year. A year of zero or less gives "" whatever the month and day are.
         */
        fun getTwoLinePrettyDate(year: Int, month: Int, day: Int): String {
            var stringUtil: String

            if (year > 0 && month > 0 && day > 0) {
                stringUtil = CLZStringUtils.concatWithSeparatorNotNull(
                    (if (month - 1 > DateFormatSymbols().shortMonths.size) "" else DateFormatSymbols().shortMonths[month - 1]),
                    day.toString(),
                    " "
                )

                stringUtil = CLZStringUtils.concatWithSeparatorNotNull(stringUtil, year.toString(), "\n")
                return stringUtil
            }

            if (year > 0 && month > 0) {
                stringUtil = CLZStringUtils.concatWithSeparatorNotNull(
                    (if (month - 1 > DateFormatSymbols().shortMonths.size) "" else DateFormatSymbols().shortMonths[month - 1]),
                    year.toString(),
                    "\n"
                )

                return stringUtil
            }

            if (year > 0) {
                stringUtil = year.toString()
                return stringUtil
            }

            return ""
        }
    }

    /**
     * A string that Integer.parseInt rejects gets Int.MAX_VALUE. Only string is in the primary
     * constructor, so equals and hashCode compare the text and not number.
     */
    private data class StringNumber internal constructor(internal val string: String) {
        internal val number: Int

        init {
            var temp = Int.MAX_VALUE

            try {
                temp = Integer.parseInt(string)
            } catch (e: NumberFormatException) {
                // ignore
            }

            this.number = temp
        }

        companion object {

            /**
             * One StringNumber per entry, in order, duplicates included.
             */
            internal fun getStringNumberList(inputList: List<String>): List<StringNumber> {
                val temp = ArrayList<StringNumber>()
                for (str in inputList) {
                    temp.add(StringNumber(str))
                }
                return temp
            }
        }
    }
}
