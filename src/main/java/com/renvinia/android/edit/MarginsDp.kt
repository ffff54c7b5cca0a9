package com.renvinia.android.edit

/**
 * Margins of a view in dp, converted to pixels when applied (see setMarginsDp).
 */
class MarginsDp(val left: Int, val top: Int, val right: Int, val bottom: Int)
