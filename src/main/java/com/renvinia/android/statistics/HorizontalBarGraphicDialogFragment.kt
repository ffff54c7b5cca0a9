/*
 * Dialog that shows a titled horizontal bar graph from values kept in its arguments bundle.
 * newInstance stores the title and values under the keys "title" and "values", and windowTitle and
 * onStart read them back under the same keys. Touching outside or pressing back dismisses it.
 */
package com.renvinia.android.statistics

import android.os.Bundle
import android.widget.ScrollView
import com.renvinia.R
import com.renvinia.android.fragment.OptionalFullscreenDialogFragment
import com.renvinia.android.view.HorizontalBarGraphic
import com.renvinia.android.view.HorizontalBarGraphicValue

open class HorizontalBarGraphicDialogFragment : OptionalFullscreenDialogFragment() {

    private val scrollView by lazy {
        getViewForID(R.id.scrollView) as ScrollView?
    }

    private val horizontalBarGraphic by lazy {
        getViewForID(R.id.horizontalBarGraphic) as HorizontalBarGraphic?
    }

    override protected fun getLayoutResourceID() = R.layout.fragment_horizontalbargraphic

    /**
     * Falls back to "Title" when the arguments or the title entry are absent.
     */
    override protected fun windowTitle() = arguments?.getString("title") ?: "Title"

    override protected fun dismissOnTouchOutside() = true

    override protected fun onBackPressed(): Boolean {
        dismiss()
        // Returning true marks back as handled once the dialog is dismissed.
        return true
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, so the graph is refilled from the arguments; a null lookup leaves
        // nothing assigned.
        horizontalBarGraphic?.graphValues = arguments?.getParcelableArrayList<HorizontalBarGraphicValue>("values")
    }

    override protected fun desiredDialogHeightDP() = 600

    override protected fun desiredDialogWidthDP() = 420

    companion object {

        fun newInstance(title: String, values: List<HorizontalBarGraphicValue>): HorizontalBarGraphicDialogFragment {
            val fragment = HorizontalBarGraphicDialogFragment()

            val bundle = Bundle()
            bundle.putString("title", title)

            // Copied into an ArrayList because putParcelableArrayList takes that type.
            val valuesList = ArrayList(values)
            bundle.putParcelableArrayList("values", valuesList)

            fragment.arguments = bundle

            return fragment
        }
    }
}
