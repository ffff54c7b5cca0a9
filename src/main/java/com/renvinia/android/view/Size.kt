package com.renvinia.android.view

/**
 * A width and height, used for the minimum sizes (in dp) of resizable views.
 */
data class Size(val width: Int, val height: Int)
