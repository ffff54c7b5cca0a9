package com.renvinia.android.fragment

import android.view.View
import com.renvinia.android.database.PartialResult
import java.util.BitSet

/**
 * Tap on a cell of the Greedo thumb layout. In selection mode the tap toggles the cell's selection
 * bit and reports a selection pick; otherwise it reports a pick and moves the highlight to this
 * item. Positions are collectible indexes, not adapter positions.
 */
class ThumbItemClickListener(
    private val fragment: CollectibleListFragment,
    private val thumbIndex: Int,
    private val partialResult: PartialResult?,
    private val holder: CollectibleListFragment.ThumbViewHolderGreedo
) : View.OnClickListener {
    override fun onClick(view: View) {
        val collectibles = fragment.mCollectibles
        if (fragment.mInSelectionMode) {
            if (fragment.selectionBitSet == null) {
                fragment.selectionBitSet = BitSet(collectibles?.size ?: 0)
            }
            fragment.selectionBitSet?.flip(thumbIndex)
            if (collectibles != null) {
                fragment.onCollectiblePickedListener?.onSelectionPick(fragment, collectibles, thumbIndex)
            }
        } else {
            if (collectibles != null) {
                fragment.onCollectiblePickedListener?.onPick(fragment, collectibles, thumbIndex)
            }
            fragment.highlightedResult = partialResult
        }
        holder.updateBackgroundForSelection()
    }
}
