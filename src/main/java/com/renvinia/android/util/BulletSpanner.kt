/*
 * Builds one Spannable from the given lines joined with newlines, putting a BulletSpan over each
 * line with a gap converted from dp to pixels.
 */
package com.renvinia.android.util

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.BulletSpan

import com.renvinia.CLZUtils

class BulletSpanner {

    companion object {

        fun addBulletSpans(bullets: Array<String>, padding: Int = 16): Spannable {
            val spannable = SpannableStringBuilder(bullets.joinToString("\n"))

            val gapWidth = CLZUtils.convertDpToPixel(padding)

            var lineIndex = 0
            var currentIndex = 0
            for (bullet in bullets) {
                // The old index is compared, so this is true only for the final element.
                val isLastLine = lineIndex++ >= bullets.size - 1

                // Each span includes the line's trailing newline except on the last line:
                // ["ab","cde"] gives "ab\ncde" with spans 0–3 and 3–6.
                spannable.setSpan(BulletSpan(gapWidth), currentIndex, currentIndex + bullet.length + (if (isLastLine) 0 else 1), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                currentIndex += bullet.length + (if (isLastLine) 0 else 1)
            }

            return spannable
        }

        fun addBulletSpansFromList(bullets: List<String>, padding: Int): Spannable {
            return addBulletSpans(bullets.toTypedArray(), padding)
        }
    }
}
