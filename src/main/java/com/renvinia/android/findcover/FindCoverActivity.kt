/*
 * Hosts the cover search screen, where a split view shows a search pane and a results pane, each
 * backed by a fragment. onCreate first looks up fragments that survived a previous instance by
 * their tags and adds only the missing ones. It then forces those adds to run before wiring both
 * fragments into the split view as its first and second controllers. Finally it gives the split
 * view inflated horizontal and vertical drag handles.
 */
package com.renvinia.android.findcover

import android.os.Bundle
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.renvinia.R
import com.renvinia.android.activity.RoboORMSherlockActivity
import com.renvinia.android.view.DraggableSplitView

open class FindCoverActivity : RoboORMSherlockActivity() {
    companion object {
        private const val FRAGMENT_TAG_SEARCHCOVER = "FRAGMENT_TAG_SEARCHCOVER"
        private const val FRAGMENT_TAG_FOUND_COVER = "FRAGMENT_TAG_FOUND_COVER"
    }

    private var rootFrameLayout: FrameLayout? = null
    private var splitView: DraggableSplitView? = null
    private var searchCoverFragment: SearchCoverFragment? = null
    private var foundCoverFragment: FoundCoverFragment? = null

    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)

        setContentView(R.layout.activity_findcover)

        // Looking up by tag first avoids adding a second copy after the activity is recreated,
        // because the fragment manager restores tagged fragments itself.
        searchCoverFragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_SEARCHCOVER) as? SearchCoverFragment
        foundCoverFragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_FOUND_COVER) as? FoundCoverFragment

        if (searchCoverFragment == null) {
            searchCoverFragment = SearchCoverFragment()
            val transaction = supportFragmentManager.beginTransaction()
            transaction.add(searchCoverFragment!!, FRAGMENT_TAG_SEARCHCOVER)
            transaction.commit()
        }

        if (foundCoverFragment == null) {
            foundCoverFragment = FoundCoverFragment()
            val transaction = supportFragmentManager.beginTransaction()
            transaction.add(foundCoverFragment!!, FRAGMENT_TAG_FOUND_COVER)
            transaction.commit()
        }

        // Commits run asynchronously, so executing them here makes both fragments attached before
        // the split view receives them.
        supportFragmentManager.executePendingTransactions()

        rootFrameLayout = findViewById(R.id.root_framelayout)

        splitView = findViewById(R.id.splitView)

        splitView?.firstController = searchCoverFragment
        splitView?.secondController = foundCoverFragment

        splitView?.let {
            setDragViews(it)
        }
    }

    private fun setDragViews(splitView: DraggableSplitView) {
        // Both handles are inflated with rootFrameLayout supplying layout params, but attachToRoot
        // is false, so neither is added to it here.
        splitView.horizontalDragView = LayoutInflater.from(this).inflate(R.layout.view_drag_horizontal, rootFrameLayout, false)
        splitView.verticalDragView = LayoutInflater.from(this).inflate(R.layout.view_drag_vertical, rootFrameLayout, false)
    }
}
