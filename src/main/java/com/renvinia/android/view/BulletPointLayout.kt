/*
 * Stacks BulletPoint rows built from a string array into a vertical list, with a fixed-height
 * spacer view between each pair of rows. verticalBulletSpacingDp and typeFace are read only inside
 * setBullets, so set them before calling it. Each call rebuilds the children from scratch.
 */
package com.renvinia.android.view

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.renvinia.CLZUtils
import com.renvinia.android.edit.setMarginsDp

class BulletPointLayout : LinearLayout {
    var verticalBulletSpacingDp: Int = 6
    var typeFace = Typeface.NORMAL

    constructor(context: Context) : super(context) {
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

    private fun init() {
        orientation = VERTICAL
    }

    /**
     * removeAllViews makes each call replace the previous list; an empty array leaves no children,
     * so hasBullets then returns false.
     */
    fun setBullets(bullets: Array<String>) {
        removeAllViews()

        bullets.forEachIndexed { i, bullet ->
            val bulletView = BulletPoint(context, typeFace)

            bulletView.setText(bullet)

            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each row spans the full width and is
            // as tall as its text.
            val bulletViewLayoutParams = LinearLayout.LayoutParams(-1, -2, 0.0f)

            bulletViewLayoutParams.setMarginsDp(0, 0)

            bulletView.layoutParams = bulletViewLayoutParams

            addView(bulletView)

            // Spacers go only between rows: 3 bullets give row, spacer, row, spacer, row, which is
            // 5 children.
            if (i < bullets.size - 1) {
                //space between
                val spacerView = View(context)
                // The spacer has zero width and a height of verticalBulletSpacingDp (6) passed
                // through CLZUtils.convertDpToPixel.
                val spacerViewLayoutParams = LinearLayout.LayoutParams(
                    0,
                    CLZUtils.convertDpToPixel(verticalBulletSpacingDp),
                    0f
                )
                spacerView.layoutParams = spacerViewLayoutParams
                addView(spacerView)
            }
        }
    }

    /**
     * Spacers are counted too, but they exist only between rows, so a nonzero count means at least
     * one bullet was set.
     */
    fun hasBullets() = childCount > 0
}
