package com.renvinia.android.add

import android.widget.LinearLayout
import com.google.android.material.tabs.TabLayout

/**
 * Lets the tab at the given position take only the width of its content instead of an equal share
 * of the tab strip. Does nothing when there is no tab at that position.
 */
fun setTabWidthAsWrapContent(tabLayout: TabLayout, tabPosition: Int) {
    val tabStrip = tabLayout.getChildAt(0) as? LinearLayout ?: return
    val tabView = tabStrip.getChildAt(tabPosition) ?: return
    val layoutParams = tabView.layoutParams as LinearLayout.LayoutParams
    layoutParams.weight = 0f
    layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT
    tabView.layoutParams = layoutParams
}
