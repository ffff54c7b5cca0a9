/*
 * Helpers for building LinearLayout children in code: size constants, detaching a view, ready-made
 * LayoutParams, and margin setters that take dp and convert each side to pixels through
 * CLZUtils.convertDpToPixel before calling setMargins.
 */
package com.renvinia.android.edit

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.renvinia.CLZUtils

const val MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT

const val WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT

/**
 * Does nothing when the view has no parent or its parent is not a ViewGroup.
 */
fun View.removeFromParent() {
    (parent as? ViewGroup)?.removeView(this)
}

/**
 * This is a getter, so each read builds new params and callers can change theirs without affecting
 * others; margins are 4dp left and right, 2dp top and bottom.
 */
val standardMarginParams: LinearLayout.LayoutParams
    get() = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
        leftMargin = CLZUtils.convertDpToPixel(4)
        rightMargin = CLZUtils.convertDpToPixel(4)
        topMargin = CLZUtils.convertDpToPixel(2)
        bottomMargin = CLZUtils.convertDpToPixel(2)
    }

fun params(w: Int, h: Int, weight: Float = 0F): LinearLayout.LayoutParams = LinearLayout.LayoutParams(w, h, weight)

/**
 * initParams runs on the new params before they are returned, e.g. lParams { setMarginsDp(8, 4) }
 * gives full width, wrapped height, 8dp side margins and 4dp top and bottom.
 */
fun lParams(w: Int = MATCH_PARENT, h: Int = WRAP_CONTENT, weight: Float = 0F, initParams: LinearLayout.LayoutParams.() -> Unit = {}) : LinearLayout.LayoutParams {
    return LinearLayout.LayoutParams(w, h, weight).apply(initParams)
}

/**
 * Uses horizontal for left and right and vertical for top and bottom.
 */
fun LinearLayout.LayoutParams.setMarginsDp(horizontal: Int, vertical: Int) = setMarginsDp(horizontal, vertical, horizontal, vertical)

fun LinearLayout.LayoutParams.setMarginsDp(l: Int, top: Int, r: Int, bottom: Int) {
    val l = CLZUtils.convertDpToPixel(l)
    val top = CLZUtils.convertDpToPixel(top)
    val r = CLZUtils.convertDpToPixel(r)
    val b = CLZUtils.convertDpToPixel(bottom)
    this.setMargins(l, top, r, b)
}

fun LinearLayout.LayoutParams.setMarginsDp(marginsDp: MarginsDp) {
    this.setMargins(
            CLZUtils.convertDpToPixel(marginsDp.left),
            CLZUtils.convertDpToPixel(marginsDp.top),
            CLZUtils.convertDpToPixel(marginsDp.right),
            CLZUtils.convertDpToPixel(marginsDp.bottom)
    )
}

fun CharSequence?.isNotNullOrBlank() = !this.isNullOrBlank()

/**
 * The caller evaluates thing even when condition returns false and nothing is added.
 */
fun <T> MutableList<T>.addIf(thing: T, condition: () -> Boolean) {
    if (condition()) {
        add(thing)
    }
}
