/*
 * Dialog that shows a titled, scrollable horizontal bar chart built from values in its arguments
 * bundle, which newInstance fills under the keys "title" and "values". On each start it reapplies
 * the values and sets the window background, and an outside touch or back dismisses it.
 */
package com.renvinia.android.statistics

import android.os.Bundle
import com.renvinia.R
import com.renvinia.android.fragment.OptionalFullscreenDialogFragment
import com.renvinia.android.view.HorizontalBarGraphicValue
import com.renvinia.android.view.HorizontalBarScroller

open class HorizontalBarScrollerDialogFragment : OptionalFullscreenDialogFragment() {

    private val horizontalBarScroller by lazy {
        getViewForID(R.id.horizontalBarGraphic) as HorizontalBarScroller?
    }

    override protected fun getLayoutResourceID() = R.layout.fragment_horizontalbarscroller

    override protected fun windowTitle() = arguments?.getString("title") ?: "Title"

    override protected fun dismissOnTouchOutside() = true

    override protected fun onBackPressed(): Boolean {
        dismiss()
        return true
    }

    override fun onStart() {
        super.onStart()

        val arguments = arguments
        // The scroller is assigned only when a values list is found, so missing arguments leave
        // its current values unchanged.
        arguments?.getParcelableArrayList<HorizontalBarGraphicValue>("values")?.let {
            horizontalBarScroller?.graphValues = it
        }

        // Applied here because the dialog and its window exist by this point.
        dialog?.window?.setBackgroundDrawableResource(R.drawable.statistics_background)
    }

    /**
     * Requests 800 dp tall by 420 dp wide, taller than the plain graph dialog's 600.
     */
    override protected fun desiredDialogHeightDP() = 800

    override protected fun desiredDialogWidthDP() = 420

    companion object {

        fun newInstance(title: String, values: List<HorizontalBarGraphicValue>): HorizontalBarScrollerDialogFragment {
            val fragment = HorizontalBarScrollerDialogFragment()

            val bundle = Bundle()
            bundle.putString("title", title)

            val valuesList = ArrayList(values)
            bundle.putParcelableArrayList("values", valuesList)

            fragment.arguments = bundle

            return fragment
        }
    }
}
