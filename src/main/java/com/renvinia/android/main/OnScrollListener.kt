package com.renvinia.android.main

/**
 * Told how far (in pixels, positive when scrolling down) the collectible list scrolled, so the
 * floating action buttons can hide and show.
 */
interface OnScrollListener {
    fun onListViewScroll(distance: Int) {}
}
