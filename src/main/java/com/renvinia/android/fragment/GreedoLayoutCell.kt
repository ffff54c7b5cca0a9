/*
 * Stacks an image, a selection tint and a highlight border as three full-size children of one cell
 * view. The constructor adds them back to front, so later views draw over the image. onLayout
 * gives each child the cell's full bounds.
 */
package com.renvinia.android.fragment

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import com.renvinia.R

class GreedoLayoutCell : ViewGroup {

    val imageView = ImageView(context)
    val selectionView = View(context)
    val highlightView = View(context)

    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        addView(imageView)
        addView(selectionView)
        addView(highlightView)

        var outValue = TypedValue()
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        // The ripple foreground is set only on API 23 and later, where View.setForeground exists,
        // so older devices show no touch feedback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setForeground(ResourcesCompat.getDrawable(context.resources, outValue.resourceId, context.theme))
        }

        // A fresh TypedValue carries nothing over from the first lookup; the resolved data is used
        // directly as a color value.
        outValue = TypedValue()
        context.theme.resolveAttribute(R.attr.themedMainCellSelectionOverlayColor, outValue, true)
        selectionView.setBackgroundColor(outValue.data)

        highlightView.setBackgroundResource(R.drawable.main_cell_highlight_border)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        imageView.layout(0, 0, width, height)
        selectionView.layout(0, 0, width, height)
        highlightView.layout(0, 0, width, height)
    }
}
