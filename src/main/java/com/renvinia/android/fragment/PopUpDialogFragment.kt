/*
 * Shows a dialog placed next to an anchor view instead of centered on screen. Callers set source,
 * position and dimAmount. onStart applies the dim amount and a transparent window background.
 * setDialogPosition measures the dialog's content and writes absolute x/y window coordinates. It
 * runs both when source is assigned and again in onResume, because it does nothing until the
 * dialog, its window and its view exist.
 */
package com.renvinia.android.fragment

import android.os.Bundle
import android.view.Gravity
import android.view.View
import androidx.fragment.app.DialogFragment
import com.renvinia.CLZUtils
import com.renvinia.R

open class PopUpDialogFragment : DialogFragment() {
    /*
     * Source is used to get position of anchor view where dialog is displayed.
     */
    var source: View? = null
    set(value) {
        field = value
        // Assigning source before the dialog is shown hits the early returns in setDialogPosition,
        // so onResume repeats the call.
        setDialogPosition()
    }

    /*
     * [dimAmount] determines the dim amount for the dialog's background.
     *
     * default value is 0.2
     */
    var dimAmount: Float = 0.2f

    enum class Position {
        TOP_LEFT, BOTTOM_LEFT, BOTTOM_RIGHT, TOP_RIGHT, BOTTOM_CENTER
    }

    /**
     * [position] determines where the dialog will be placed relative to the source view.
     *
     * Default value is [TOP_LEFT].
     */
    var position = Position.TOP_LEFT

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()

        val dialog = getDialog()!!
        val window = dialog.window!!

        val layoutParams = window.attributes
        // The dim amount is read in onStart, so changing it after the dialog starts has no effect
        // until the next start.
        layoutParams.dimAmount = this.dimAmount
        window.attributes = layoutParams
        window.setBackgroundDrawableResource(R.color.transparent)
    }

    override fun onResume() {
        super.onResume()

        setDialogPosition()
    }

    protected open fun setDialogPosition() {
        // Any missing piece ends the method silently and leaves the window where it was.
        val sourceView = this.source ?: return
        val dialog = getDialog() ?: return
        val window = dialog.window ?: return
        val dialogView = getView() ?: return

        /** Get source view location **/
        val sourcePosition = IntArray(2)
        sourceView.getLocationOnScreen(sourcePosition)

        /** Measure dialog view **/
        val params = window.attributes
        // Top-left gravity makes params.x and params.y act as screen offsets from the top-left
        // corner, matching getLocationOnScreen.
        window.setGravity(Gravity.TOP or Gravity.LEFT)
        // UNSPECIFIED specs give the dialog content its natural size, which is needed before it is
        // laid out.
        dialogView.measure(
            View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED))

        /** Configure position **/
        val sourceViewWidth = sourceView.measuredWidth
        val sourceViewHeight = sourceView.measuredHeight
        val dialogHeight = dialogView.measuredHeight
        val dialogWidth = dialogView.measuredWidth

        if (this.position == Position.TOP_LEFT) {
            // The dialog's right edge lines up with the source's right edge. Example: source at
            // x=500, width 100, dialog width 300 gives x=300, so the dialog spans 300 to 600.
            params.x = sourcePosition[0] - (dialogWidth - sourceViewWidth) //To right align
            // The dialog sits above the source, its bottom edge 28dp above the source's top.
            params.y = sourcePosition[1] - (dialogHeight + CLZUtils.convertDpToPixel(28))
        } else if (this.position == Position.BOTTOM_LEFT) {
            params.x = sourcePosition[0]
            params.y = sourcePosition[1] + CLZUtils.convertDpToPixel(14)
        } else if (this.position == Position.BOTTOM_RIGHT) {
            params.x = sourcePosition[0] - (dialogWidth - sourceViewWidth) //To right align
            params.y = sourcePosition[1] + CLZUtils.convertDpToPixel(12)
        } else if (this.position == Position.TOP_RIGHT) {
            params.x = sourcePosition[0] - (dialogWidth - sourceViewWidth) //To right align
            // Unlike the other cases, the gap above the source is the source's own height rather
            // than a fixed dp value.
            params.y = sourcePosition[1] - (dialogHeight + sourceViewHeight)
        } else if (this.position == Position.BOTTOM_CENTER) {
            // Centers horizontally. With source x=500, width 100 and dialog width 300, x=400, so
            // both centers fall at 550.
            params.x = sourcePosition[0] - (dialogWidth - sourceViewWidth) / 2 //To center align
            params.y = sourcePosition[1] + CLZUtils.convertDpToPixel(14)
        }

        // The attributes must be written back for the new coordinates to take effect.
        window.attributes = params
    }
}
