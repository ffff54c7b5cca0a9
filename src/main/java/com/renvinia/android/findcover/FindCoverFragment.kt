/*
 * A dialog-capable fragment that shows the find cover layout and listens for drag events of a
 * split view. In onStart it looks up its views and reads whether the large layout resource flag is
 * set. It also overrides the sizing and dismissal hooks of OptionalFullscreenDialogFragment.
 */
package com.renvinia.android.findcover

import android.os.Bundle
import android.widget.FrameLayout
import com.renvinia.R
import com.renvinia.android.fragment.OptionalFullscreenDialogFragment
import com.renvinia.android.view.DraggableSplitView
import com.renvinia.android.view.DraggableSplitViewListener

/**
 * FindCover find cover fragment.
 */
class FindCoverFragment : OptionalFullscreenDialogFragment(), DraggableSplitViewListener {
    private var splitView: DraggableSplitView? = null
    private var frameLayout: FrameLayout? = null

    /**
     * Read from the large_layout boolean resource on each onStart, so it follows the resource
     * qualifiers of the current configuration.
     */
    private var isLargeLayout = false

    override fun getLayoutResourceID(): Int =
        R.layout.fragment_findcover


    override fun windowTitle(): String {
        return "Find cover"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()

        // Views are looked up in onStart rather than onCreate, because a fragment's onCreate runs
        // before its view is created.
        splitView = getViewForID(R.id.splitView) as DraggableSplitView?

        isLargeLayout = resources.getBoolean(R.bool.large_layout)

        val rootFrameLayout = getViewForID(R.id.root_framelayout) as FrameLayout?
    }

    override fun desiredDialogWidthDP(): Int {
        return -10
    }

    override fun desiredDialogHeightDP(): Int {
        return -10
    }

    override fun onBackPressed(): Boolean {
        return false
    }

    override fun dismissOnTouchOutside(): Boolean {
        return false
    }

    override fun onDraggableSplitViewDidStartDragging(draggableSplitView: DraggableSplitView) {

    }

    override fun onDraggableSplitViewDidDrag(draggableSplitView: DraggableSplitView) {

    }

    override fun onDraggableSplitViewDidEndDragging(draggableSplitView: DraggableSplitView) {

    }
}
