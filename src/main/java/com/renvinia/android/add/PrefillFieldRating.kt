/*
 * Wraps an EditRatingView as a prefill field and highlights it when a rating above zero is set.
 * The value-changed listener and the init block both run updateHighlight, which swaps the border
 * drawable and tints the slider image. updateHighlight is public, so callers can also restyle the
 * view after changing it by other means.
 */
package com.renvinia.android.add

import android.content.res.ColorStateList
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.renvinia.R
import com.renvinia.android.edit.EditRatingView
import com.renvinia.android.edit.OnValueChangedListener

class PrefillFieldRating(val ratingView: EditRatingView) : PrefillField() {

    init {
        ratingView.setOnValueChangedListener(object : OnValueChangedListener<EditRatingView> {
            override fun onValueChanged(field: EditRatingView) {
                updateHighlight()
            }
        })
        updateHighlight()
    }

    fun updateHighlight() {
        val theme = ratingView.context.theme
        // A rating of 0 or below counts as unset; e.g. value 3 gets the highlight border and the
        // prefillHighlightColor tint.
        if (ratingView.value > 0) {
            ratingView.setBackgroundResource(R.drawable.edit_border_prefill_highlight)
            ImageViewCompat.setImageTintList(ratingView.ratingSliderView, ContextCompat.getColorStateList(ratingView.context, R.color.prefillHighlightColor))
        } else {
            ratingView.setBackgroundResource(R.drawable.edit_border)

            // The plain tint is read from the current theme's textColorPrimary attribute, resolved
            // with references followed, and applied as a single-color list.
            val typedValue = TypedValue()
            theme.resolveAttribute(android.R.attr.textColorPrimary, typedValue, true)
            val color = typedValue.data
            ImageViewCompat.setImageTintList(ratingView.ratingSliderView, ColorStateList.valueOf(color))
        }
    }

    var value: Int
        get() = ratingView.value
        set(integer) {
            ratingView.value = integer
        }

    override val view: View
        get() = ratingView
}
