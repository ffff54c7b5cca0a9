/*
 * Builder extensions that apply a span to exactly the text the lambda appends, measured by the
 * builder length before and after it runs.
 */
package com.renvinia.android.util

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.BulletSpan
import com.renvinia.CLZUtils

fun SpannableStringBuilder.sizeInDip(size: Int, builderAction: SpannableStringBuilder.() -> Unit): SpannableStringBuilder {
    val span = AbsoluteSizeSpan(size, true)

    val spanStart = length
    builderAction()

    // INCLUSIVE_EXCLUSIVE makes text later inserted at the span start take the span, while text at
    // the end does not.
    setSpan(span, spanStart, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

    return this
}

/* places two newline characters with given line spacing */
fun SpannableStringBuilder.spaceInDip(size: Int): SpannableStringBuilder {
    return sizeInDip(size) {
        append('\n')
        // The second newline gets its own nested span of the same size.
        sizeInDip(size) { append('\n') }
    }
}

inline fun SpannableStringBuilder.bullet(indent: Int = 0, builderAction: SpannableStringBuilder.() -> Unit): SpannableStringBuilder {
    // The indent is given in dp and converted to pixels for the bullet gap width.
    val span = BulletSpan(CLZUtils.convertDpToPixel(indent))

    val spanStart = length
    builderAction()

    setSpan(span, spanStart, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

    return this
}
