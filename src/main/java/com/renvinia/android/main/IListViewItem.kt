/*
 * Contract for a list-mode row, so the list can bind a collectible, mark the row highlighted or
 * selected, reset it for recycling and get back its view.
 */
package com.renvinia.android.main

import android.view.View
import com.renvinia.android.database.PartialResult
import com.renvinia.android.fragment.CollectibleListFragment
import com.renvinia.android.util.Prefs

/**
 * A row of the collectible list in list view mode.
 */
interface IListViewItem {
    /**
     * Every parameter is nullable, so implementations must cope when the collectible, options or
     * prefs are missing.
     */
    fun setCollectible(coll: PartialResult?, listFragmentOptions: CollectibleListFragment.CollectibleListFragmentOptions?, prefs: Prefs?)
    fun setBackgroundForHighlighted(highlighted: Boolean)
    fun setBackgroundForSelected(selected: Boolean)
    fun setSelected(selected: Boolean)
    fun prepareForReuse()
    fun getView(): View
}
