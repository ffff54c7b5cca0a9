package com.renvinia.android.add

import com.renvinia.android.edit.MarginsDp

val standardViewMargins: MarginsDp = MarginsDp(4, 2, 4, 2)

/**
 * Differs from standardViewMargins only in the second value, 7 instead of 2.
 */
val customViewMargins: MarginsDp = MarginsDp(4, 7, 4, 2)
