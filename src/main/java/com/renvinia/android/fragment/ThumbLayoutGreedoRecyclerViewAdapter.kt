/*
 * Feeds a thumbnail grid whose first row is a slider that sets thumbnail size, with each later row
 * showing one collectible's cover. Moving the slider recalculates ThumbLayoutGreedo's widths,
 * height and the layout manager's maxRowHeight. It then rebinds every thumbnail and saves the
 * width in preferences. Each thumbnail bind sizes its Picasso load from maxRowHeight. A long press
 * toggles that index in the fragment's lazily created selection BitSet. Bound thumbnail holders
 * stay in boundThumbViewHolders until recycled.
 */
package com.renvinia.android.fragment

import android.text.TextUtils
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.CLZUtils
import com.renvinia.R
import com.renvinia.android.fragment.CollectibleListFragment.ThumbLayoutGreedo
import com.squareup.picasso.Picasso
import java.io.File
import java.util.BitSet

class ThumbLayoutGreedoRecyclerViewAdapter(private val fragment: CollectibleListFragment, private val thumbLayoutGreedo: ThumbLayoutGreedo) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // View type 0 is the slider row at the top, 1 is a thumbnail
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0) {
            fragment.getNewSliderViewHolder(parent)
        } else {
            fragment.ThumbViewHolderGreedo(GreedoLayoutCell(parent.context))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position == 0) {
            // These views are looked up again on every bind of row 0, so the fragment's fields
            // point at the row currently shown.
            fragment.slider = holder.itemView.findViewById(R.id.slider)
            fragment.toggleThumbLayoutImageButton = holder.itemView.findViewById(R.id.toggleThumbLayoutImageButton)
            // Old listeners are cleared first so that rebinding the slider row does not stack
            // duplicate listeners.
            fragment.slider?.clearOnChangeListeners()
            fragment.slider?.addOnChangeListener { s, value, fromUser ->
                if (fromUser) {
                    // The slider value is subtracted from the per-row maximum. With a maximum of 8
                    // and a value of 3, rows hold 5 thumbnails. A 1000 px wide view then gives a
                    // desiredWidth of 200.
                    val maxThumbs = (fragment.maxThumbsForCurrentWidth - value).toInt()
                    thumbLayoutGreedo.desiredWidth = (fragment.mThumbRecyclerView.width.toDouble() / maxThumbs).toInt()
                    thumbLayoutGreedo.actualWidth = thumbLayoutGreedo.desiredWidth
                    // The height is the width scaled by the thumbnailAspectRatio dimension. That
                    // height becomes the row height limit for the layout manager.
                    thumbLayoutGreedo.actualHeight = (thumbLayoutGreedo.actualWidth * ResourcesCompat.getFloat(fragment.resources, R.dimen.thumbnailAspectRatio)).toInt()
                    thumbLayoutGreedo.mGreedoLayoutManager.maxRowHeight = thumbLayoutGreedo.actualHeight
                    // With no item animator, the range change below redraws without change
                    // animations.
                    fragment.mThumbRecyclerView.itemAnimator = null
                    // The range starts at 1 to skip the slider row and covers every collectible.
                    notifyItemRangeChanged(1, fragment.mCollectibles!!.size)
                    fragment.mPrefs.setDesiredThumbnailWidthDp(CLZUtils.convertPixelsToDp(thumbLayoutGreedo.desiredWidth))
                }
            }
            thumbLayoutGreedo.configureSlider()
            (holder as? CollectibleListFragment.SliderViewHolder)?.let { sliderViewHolder ->
                fragment.configureTotalsInSlider(sliderViewHolder)
            }
            // The slider row ends here and skips thumbnail binding.
            return
        }

        val viewHolder = holder as CollectibleListFragment.ThumbViewHolderGreedo
        // Adapter positions are one ahead of collectible indexes because of the slider row.
        val thumbIndex = position - 1
        viewHolder.boundPosition = thumbIndex

        val collectible = fragment.mCollectibles!![thumbIndex]
        viewHolder.boundPartialResult = collectible
        // A null collectible or an empty cover path shows the placeholder image instead.
        if (collectible == null || TextUtils.isEmpty(collectible.displayCoverPath)) Picasso.get().load(R.drawable.cover_placeholder_thumb).into(viewHolder.greedoLayoutCell.imageView)
        else {
            val rowHeight: Int = thumbLayoutGreedo.mGreedoLayoutManager.maxRowHeight
            // The cell width follows that item's aspect ratio. For example, a row height of 300
            // and a ratio of 0.67 give 201 px.
            val cellWidth = (rowHeight * thumbLayoutGreedo.aspectRatioForIndex(thumbIndex)).toInt()
            // centerCrop fills the cell exactly, and onlyScaleDown keeps images smaller than the
            // cell from being enlarged.
            Picasso.get()
                    .load(File(collectible.displayCoverPath!!))
                    .resize(cellWidth, rowHeight)
                    .centerCrop()
                    .onlyScaleDown()
                    .into(viewHolder.greedoLayoutCell.imageView)
        }
        viewHolder.itemView.setOnClickListener(ThumbItemClickListener(fragment, thumbIndex, collectible, holder))
        viewHolder.itemView.setOnLongClickListener {
            // The BitSet is created on the first long press, sized to the current list.
            if (fragment.selectionBitSet == null) {
                fragment.selectionBitSet = BitSet(fragment.mCollectibles?.size ?: 0)
            }
            // Flipping the bit selects an unselected index and deselects a selected one.
            fragment.selectionBitSet?.flip(thumbIndex)
            fragment.mCollectibles?.let { collectibles -> fragment.onCollectiblePickedListener?.onLongPick(fragment, collectibles, thumbIndex) }
            viewHolder.updateBackgroundForSelection()
            // Returning true consumes the long press, so the click listener does not also fire.
            true
        }
        // Backgrounds are refreshed on every bind because a recycled holder may still show another
        // item's selection or highlight.
        viewHolder.updateBackgroundForSelection()
        viewHolder.updateBackgroundForHighlight()
        thumbLayoutGreedo.boundThumbViewHolders.add(holder)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        thumbLayoutGreedo.boundThumbViewHolders.remove(holder)
    }

    /**
     * One extra row accounts for the slider. A null list leaves only the slider.
     */
    override fun getItemCount() = (fragment.mCollectibles?.size ?: 0) + 1

    override fun getItemViewType(position: Int) = if (position == 0) 0 else 1
}
