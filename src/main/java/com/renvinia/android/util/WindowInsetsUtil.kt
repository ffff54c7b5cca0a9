package com.renvinia.android.util

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * The padding a view had before any window insets were applied to it.
 */
data class InitialPadding(val left: Int, val top: Int, val right: Int, val bottom: Int)

/**
 * Calls block with the view, the window insets and the view's padding as it was when this was
 * called, each time insets are dispatched to the view. Building the new padding from the initial
 * one keeps repeated dispatches from adding the insets twice.
 */
fun View.doOnApplyWindowInsetsPadding(block: (View, WindowInsetsCompat, InitialPadding) -> Unit) {
    val initialPadding = InitialPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
    ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
        block(view, insets, initialPadding)
        insets
    }
    requestApplyInsetsWhenAttached()
}

@JvmName("doOnApplyWindowInsetsPaddingFor")
fun doOnApplyWindowInsetsPadding(view: View, block: (View, WindowInsetsCompat, InitialPadding) -> Unit) {
    view.doOnApplyWindowInsetsPadding(block)
}

private fun View.requestApplyInsetsWhenAttached() {
    if (isAttachedToWindow) {
        ViewCompat.requestApplyInsets(this)
    } else {
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                v.removeOnAttachStateChangeListener(this)
                ViewCompat.requestApplyInsets(v)
            }

            override fun onViewDetachedFromWindow(v: View) = Unit
        })
    }
}
