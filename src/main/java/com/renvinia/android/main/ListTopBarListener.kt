package com.renvinia.android.main

import android.view.View
import com.renvinia.android.fragment.CollectibleListFragment

/**
 * Receives the taps on the buttons of the list's ListTopBar.
 */
interface ListTopBarListener {
    fun onListTopBarBackButtonPushed()
    fun onListTopBarFolderButtonPushed()
    fun onListTopBarViewModeChanged(viewMode: CollectibleListFragment.ViewMode)
    fun onListTopBarSortButtonPushed()
    fun onListTopBarJumpToButtonPushed()
    fun onListTopBarChangeViewButtonPushed(source: View)
}
