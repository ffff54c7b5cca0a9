/*
 * Builds one horizontal row from a fixed-width bullet TextView and a text TextView that takes the
 * rest of the width. init reads bulletWidthDp, textSizeDp and typeFace once. Property initializers
 * run before each constructor body, so the defaults are set when init runs. Changing these fields
 * later does not restyle views that already exist.
 */
package com.renvinia.android.view

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView
import com.renvinia.CLZUtils
import com.renvinia.android.edit.setMarginsDp

internal class BulletPoint : LinearLayout {

    var bulletWidthDp = 16
    var textSizeDp = 14f
    var typeFace = Typeface.NORMAL

    lateinit var bulletView: TextView
    lateinit var textView: TextView

    /**
     * typeFace is assigned before init so the text view is built with it; the other constructors
     * keep Typeface.NORMAL.
     */
    constructor(context: Context, typeFace: Int) : super(context) {
        this.typeFace = typeFace
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init()
    }


    fun init() {

        orientation = HORIZONTAL

        bulletView = TextView(context)
        bulletView.text = "•"
        bulletView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeDp)

        textView = TextView(context)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeDp)
        // Keeps the bullet view's default family and applies only the style int, so Typeface.BOLD
        // makes the body text bold while the bullet stays plain.
        textView.setTypeface(bulletView.typeface, typeFace)

        // The bullet column is bulletWidthDp (16) passed through CLZUtils.convertDpToPixel, with
        // weight 0 so it never grows.
        var layoutParams = LinearLayout.LayoutParams(
            CLZUtils.convertDpToPixel(bulletWidthDp),
            LayoutParams.WRAP_CONTENT, 0f
        )
        layoutParams.setMarginsDp(0, 0)
        bulletView.layoutParams = layoutParams
        addView(bulletView)

        // Width 0 with weight 1 gives the text all the width left after the bullet column, and
        // wrap_content height lets long text take several lines.
        layoutParams =
            LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        layoutParams.setMarginsDp(0, 0)
        textView.layoutParams = layoutParams
        addView(textView)
    }

    fun setText(text: String) {
        textView.text = text
    }
}
