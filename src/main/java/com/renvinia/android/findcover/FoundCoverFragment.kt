/*
 * Results pane of the cover search screen. It inflates its layout and offers itself to a resizable
 * container, reporting its root view as the view to resize and a minimum size of 100 by 100 dp.
 */
package com.renvinia.android.findcover

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.renvinia.R
import com.renvinia.android.fragment.RoboORMSherlockFragment
import com.renvinia.android.view.ResizableController
import com.renvinia.android.view.Size

class FoundCoverFragment : RoboORMSherlockFragment(), ResizableController {
    /**
     * Fragment.view is null before onCreateView and after the view is destroyed, so callers can
     * get null here.
     */
    override fun getResizableView(): View? =
        view

    override fun getMinimumSizeDp(): Size =
        Size(100, 100)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_foundcover, container, false)
    }
}
