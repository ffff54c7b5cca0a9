/*
 * Binds a grid of collectible thumbnails for a CollectibleListFragment, with adapter position 0
 * used as a slider header. The header hooks its slider into the fragment and the grid, so moving
 * the slider changes the span count and rebinds every thumbnail. Each thumbnail item reads its
 * entry from fragment.mCollectibles at position minus one. It loads a cover image or a placeholder
 * with Picasso, sized from the current span count. It also wires click, long-click selection and
 * background state. The grid tracks bound holders, adding each one on bind and removing it on
 * recycle.
 */
package com.renvinia.android.fragment

import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.R
import com.renvinia.android.database.PartialResult
import com.google.android.material.slider.Slider
import com.squareup.picasso.Picasso
import java.io.File
import java.util.BitSet

class ThumbRecyclerViewAdapter(private val fragment: CollectibleListFragment, private val grid: CollectibleListFragment.ThumbLayoutGrid) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var VIEWTYPE_SLIDER: Int = 0
    private val VIEWTYPE_IMAGE: Int = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // View type 0 only comes from position 0, as given by getItemViewType.
        if (viewType == VIEWTYPE_SLIDER) {
            return fragment.getNewSliderViewHolder(parent)
        }

        return fragment.ThumbViewHolder(GreedoLayoutCell(parent.context))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position == 0) {
            fragment.slider = holder.itemView.findViewById(R.id.slider)
            fragment.toggleThumbLayoutImageButton = holder.itemView.findViewById(R.id.toggleThumbLayoutImageButton)
            // Rebinding position 0 would otherwise add a second change listener to the same
            // slider.
            fragment.slider?.clearOnChangeListeners()
            fragment.slider?.addOnChangeListener { _: Slider, value: Float, fromUser: Boolean ->
                if (fromUser) {
                    // A higher slider value gives fewer columns. Example: 8 max thumbs and a value
                    // of 3 give a span count of 5.
                    val maxSpanCount = (fragment.maxThumbsForCurrentWidth - value).toInt()

                    // Every thumbnail is rebound because its requested image size depends on the
                    // span count.
                    notifyItemRangeChanged(1, fragment.mCollectibles!!.size)

                    grid.updateSpanCount(maxSpanCount)
                }
            }

            grid.configureSlider()

            if (holder is CollectibleListFragment.SliderViewHolder) {
                fragment.configureTotalsInSlider(holder)
            }
            return
        }

        val thumbViewHolder = holder as CollectibleListFragment.ThumbViewHolder
        // The slider header takes position 0, so the collectible index is shifted down by one.
        val itemIndex = position - 1
        thumbViewHolder.boundPosition = itemIndex

        val partialResult: PartialResult? = fragment.mCollectibles!![itemIndex]
        thumbViewHolder.boundPartialResult = partialResult

        val layoutParams = thumbViewHolder.greedoLayoutCell.imageView.layoutParams as? ConstraintLayout.LayoutParams

        val aspectRatio = ResourcesCompat.getFloat(fragment.resources, R.dimen.thumbnailAspectRatio)

        // The 'H' form constrains height from width. With an aspect ratio of 1.5, a 100px-wide
        // image gets a height of 150px.
        layoutParams?.dimensionRatio = "H,1:$aspectRatio"

        // A null entry, a missing path or an empty path all fall back to the placeholder drawable.
        if (partialResult?.displayCoverPath == null || partialResult.displayCoverPath!!.isEmpty()) {
            // Example: a 1080px-wide list with 4 spans gives 270px thumbnails, 405px tall at ratio
            // 1.5. onlyScaleDown keeps smaller images from being enlarged.
            val thumbWidth = fragment.mThumbRecyclerView.width / grid.gridLayoutManager!!.spanCount
            val thumbHeight = (thumbWidth * ResourcesCompat.getFloat(fragment.resources, R.dimen.thumbnailAspectRatio)).toInt()

            Picasso.get()
                .load(R.drawable.cover_placeholder_thumb)
                .resize(thumbWidth, thumbHeight)
                .centerCrop()
                .onlyScaleDown()
                .into(thumbViewHolder.greedoLayoutCell.imageView)
        } else {
            // ASPECT_FILL crops the cover to fill the cell. The other scale type fits the whole
            // cover inside it.
            if (fragment.thumbnailViewScaleType == CollectibleListFragment.ThumbViewScaleType.ASPECT_FILL) {
                val thumbWidth = fragment.mThumbRecyclerView.width / grid.gridLayoutManager!!.spanCount
                val thumbHeight = (thumbWidth * ResourcesCompat.getFloat(fragment.resources, R.dimen.thumbnailAspectRatio)).toInt()

                Picasso.get()
                    .load(File(partialResult.displayCoverPath!!))
                    .resize(thumbWidth, thumbHeight)
                    .centerCrop()
                    .onlyScaleDown()
                    .into(thumbViewHolder.greedoLayoutCell.imageView)
            } else {
                val thumbWidth = fragment.mThumbRecyclerView.width / grid.gridLayoutManager!!.spanCount
                val thumbHeight = (thumbWidth * ResourcesCompat.getFloat(fragment.resources, R.dimen.thumbnailAspectRatio)).toInt()
                Picasso.get()
                    .load(File(partialResult.displayCoverPath!!))
                    .resize(thumbWidth, thumbHeight)
                    .centerInside()
                    .onlyScaleDown()
                    .into(thumbViewHolder.greedoLayoutCell.imageView)
            }
        }

        holder.itemView.setOnClickListener(ThumbClickListener(fragment, itemIndex, partialResult, holder))
        holder.itemView.setOnLongClickListener {
            // The BitSet is created on the first long press, sized to the current list. BitSet
            // grows if a higher index is flipped later.
            if (fragment.selectionBitSet == null) {
                fragment.selectionBitSet = BitSet(fragment.mCollectibles?.size ?: 0)
            }

            // flip toggles the item's selection, so a second long press deselects it.
            fragment.selectionBitSet?.flip(itemIndex)

            fragment.mCollectibles?.let { collectibles ->
                fragment.onCollectiblePickedListener?.onLongPick(fragment, collectibles, itemIndex)
            }
            (holder as CollectibleListFragment.ThumbViewHolder).updateBackgroundForSelection()
            // Returning true consumes the long press, so the normal click listener does not also
            // fire.
            true
        }

        (holder as CollectibleListFragment.ThumbViewHolder).updateBackgroundForSelection()
        holder.updateBackgroundForHighlight()

        // Paired with the removal in onViewRecycled, so the set holds only holders that are
        // currently bound.
        grid.boundThumbViewHolders.add(holder)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        grid.boundThumbViewHolders.remove(holder)
    }

    override fun getItemCount(): Int {
        // Adds one for the slider header. With no list loaded, only the header is shown.
        fragment.mCollectibles?.let { collectibles ->
            return collectibles.size + 1
        }
        return 1
    }

    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return VIEWTYPE_SLIDER
        } else {
            return VIEWTYPE_IMAGE
        }
    }
}
