/*
 * Shows subclass-supplied content in a dialog pinned next to a source view on screen. onCreateView
 * wraps the view from getContent in a root FrameLayout, and setDialogPosition measures that root
 * and moves the window relative to the source according to anchor. Positioning is reapplied
 * whenever source or anchor is set and again in onResume. It does nothing until a source, dialog
 * and window all exist.
 */
package com.renvinia.android.main

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.fragment.app.DialogFragment

import com.renvinia.CLZUtils
import com.renvinia.R

abstract class CustomContentDialogFragment : DialogFragment() {
    /**
     * Assigned in onCreateView; setDialogPosition measures it, so it must be assigned before
     * positioning runs with a non-null source and dialog.
     */
    private lateinit var rootFrameLayout: ViewGroup

    var source: View? = null
        set(value) {
            field = value
            setDialogPosition()
        }
    var anchor: Anchor = Anchor.TOP_RIGHT
        set(value) {
            field = value
            setDialogPosition()
        }

    override fun onStart() {
        super.onStart()
        val window = dialog!!.window!!
        val layoutParams = window.attributes
        // The attributes copy must be written back to the window for the new dim amount to apply.
        layoutParams.dimAmount = 0.2f // dim
        window.attributes = layoutParams
    }

    override fun onResume() {
        super.onResume()
        setDialogPosition()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_custom_content_dialog, container, false)
        rootFrameLayout = view as FrameLayout

        val context = inflater.context
        val contentView: ViewGroup = getContent(context, container)
        // WRAP_CONTENT lets the content's natural size decide the root's measured size, which
        // positioning relies on.
        rootFrameLayout.addView(contentView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        return rootFrameLayout
    }

    private fun setDialogPosition() {
        val source = this.source ?: return
        val dialog = this.dialog ?: return
        val window = dialog.window ?: return

        val sourceRect = Rect()
        source.getGlobalVisibleRect(sourceRect, Point())

        val sourcePoint = intArrayOf(0, 0)
        source.getLocationOnScreen(sourcePoint)

        // With TOP|LEFT gravity, attribute x and y are offsets from the top-left corner, the same
        // origin as getLocationOnScreen.
        window.setGravity(Gravity.TOP or Gravity.LEFT)

        val p = window.attributes

        // Measure the content to get the dialog size
        rootFrameLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))

        val viewWidth = source.measuredWidth
        val viewHeight = source.measuredHeight

        val dialogHeight = rootFrameLayout.measuredHeight
        val dialogWidth = rootFrameLayout.measuredWidth

        // Every anchor right-aligns the dialog with the source. For a source at x=500 that is 100
        // px wide and a 300 px dialog, x = 500 - (300 - 100) = 300, so both right edges land at
        // 600. TOP_RIGHT aligns the tops, BOTTOM_RIGHT ends the dialog at the source's top edge,
        // and other anchors lift it a further 28 dp.
        when (anchor) {
            Anchor.TOP_RIGHT -> {
                p.x = sourcePoint[0] - (dialogWidth - viewWidth)
                p.y = sourcePoint[1]
            }
            Anchor.BOTTOM_RIGHT -> {
                p.x = sourcePoint[0] - (dialogWidth - viewWidth)
                p.y = sourcePoint[1] - dialogHeight
            }
            else -> {
                p.x = sourcePoint[0] - (dialogWidth - viewWidth)
                p.y = sourcePoint[1] - (dialogHeight + CLZUtils.convertDpToPixel(28))
            }
        }

        window.attributes = p
    }

    enum class Anchor {
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
    }

    abstract fun getContent(context: Context, parent: ViewGroup?): ViewGroup
}
