/*
 * A separator that lays itself out in code: full width, 1 dp high, with an 8 dp gap above and
 * below.
 */
package com.renvinia.android.main

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.renvinia.CLZUtils

/**
 * Thin line between the sections of the drawer menu.
 */
class DrawerMenuSeparatorView(context: Context) : View(context) {

    init {
        // The theme's list divider drawable becomes the background; the attribute array is
        // recycled once read.
        val a = context.obtainStyledAttributes(intArrayOf(android.R.attr.listDivider))
        background = a.getDrawable(0)
        a.recycle()
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CLZUtils.convertDpToPixel(1))
        layoutParams.topMargin = CLZUtils.convertDpToPixel(8)
        layoutParams.bottomMargin = CLZUtils.convertDpToPixel(8)
        this.layoutParams = layoutParams
    }
}
