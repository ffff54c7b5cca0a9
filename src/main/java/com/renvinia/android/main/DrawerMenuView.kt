/*
 * Builds one drawer menu row: an icon, a title and an optional detail line laid out horizontally,
 * made clickable through the given listener. The constructor fills in every part, and the setters
 * change single parts afterwards. The detail line is hidden whenever its text is null or empty.
 */
package com.renvinia.android.main

import android.content.Context
import android.os.Build
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

import com.renvinia.CLZUtils
import com.renvinia.R
import com.renvinia.android.util.ThemeUtil

class DrawerMenuView(context: Context, @DrawableRes drawableResId: Int, title: String,
                     detailText: CharSequence?, primaryDetailColor: Boolean = false,
                     listener: View.OnClickListener?) : LinearLayout(context, null) {
    private val iconImageView: ImageView
    private val titleTextView: TextView
    private val detailTextView: TextView

    init {
        // Inflation must come before the findViewById calls that assign the final fields below.
        LayoutInflater.from(context).inflate(R.layout.drawer_menu_view, this, true)
        orientation = HORIZONTAL

        iconImageView = findViewById(R.id.iconImageView)
        titleTextView = findViewById(R.id.titleTextView)
        detailTextView = findViewById(R.id.detailTextView)

        iconImageView.setImageResource(drawableResId)
        titleTextView.text = title
        detailTextView.text = detailText

        updateDetailTextVisibility()

        setOnClickListener(listener)

        val outValue = TypedValue()
        // Resolves the theme's selectable background to a drawable resource id for touch feedback.
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)

        // The foreground is set only on API 23 and later; older versions get no foreground
        // feedback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            foreground = ContextCompat.getDrawable(context, outValue.resourceId)
        }

        // Fixes the row at full width and 40 dp high, converted to pixels by CLZUtils.
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CLZUtils.convertDpToPixel(40))

        // When this is false, the detail text keeps the color from the layout.
        if (primaryDetailColor) {
            detailTextView.setTextColor(ThemeUtil.getTextColorPrimary(context))
        }
    }

    fun setImageResource(@DrawableRes resId: Int) {
        iconImageView.setImageResource(resId)
    }

    fun setTitleText(titleText: String) {
        titleTextView.text = titleText
    }

    /**
     * Unlike setTitleText, this also re-evaluates visibility, so passing an empty string hides the
     * detail line.
     */
    fun setDetailText(detailText: String) {
        detailTextView.text = detailText
        updateDetailTextVisibility()
    }

    private fun updateDetailTextVisibility() {
        if (detailTextView.text == null || detailTextView.text.isEmpty()) {
            detailTextView.visibility = View.GONE
        } else {
            detailTextView.visibility = View.VISIBLE
        }
    }
}
