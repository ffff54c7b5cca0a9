/*
 * Extensions that add RadioButtons to a SegmentedGroup and get or set the checked one by child
 * position.
 */
package com.renvinia.android.util

import android.view.ContextThemeWrapper
import android.widget.RadioButton
import androidx.core.view.children
import com.renvinia.R
import info.hoang8f.android.segmented.SegmentedGroup

fun SegmentedGroup.addButtonWithText(text: String): RadioButton {
    // The style is given both through the wrapping context and as the default style resource.
    return RadioButton(ContextThemeWrapper(context, R.style.FixedFontSizeRadioButton), null, R.style.FixedFontSizeRadioButton).apply {
        setText(text)
        isClickable = true
        addView(this)
    }
}

/**
 * An out-of-range index or a child that is not a RadioButton changes nothing.
 */
fun SegmentedGroup.setSelectedIndex(index: Int) {
    (getChildAt(index) as? RadioButton)?.apply { isChecked = true }
}

fun SegmentedGroup.getSelectedIndex(): Int {
    children.forEachIndexed { index, view ->
        if (view is RadioButton && view.isChecked) {
            return index
        }
    }

    // With no checked button, the result is 0, the same as the first button checked.
    return 0
}
