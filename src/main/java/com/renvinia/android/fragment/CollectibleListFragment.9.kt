package com.renvinia.android.fragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.CLZUtils
import com.renvinia.R
import com.renvinia.android.activity.MainLayoutActivity
import com.renvinia.android.database.PartialResult
import com.renvinia.android.main.ListTopBarListener
import com.renvinia.android.util.Prefs
import com.renvinia.android.view.ResizableController
import com.fivehundredpx.greedolayout.GreedoLayoutManager
import com.fivehundredpx.greedolayout.GreedoLayoutSizeCalculator
import com.fivehundredpx.greedolayout.GreedoSpacingItemDecoration
import com.google.android.material.slider.Slider

abstract class CollectibleListFragment : RoboORMSherlockFragment(), MainLayoutActivity.SelectionModeFragment, ResizableController, ListTopBarListener
{
	/*
	 * Base for the thumbnail layouts: the slider, the layout toggle button,
	 * scrolling and updating the bound cells.
	 */
	protected abstract inner class ThumbLayout
	{
		/**
		 * Should initialize this layout.
		 */
		abstract fun initialize()

		/**
		 * Should attach to the recycler view.
		 *
		 */
		abstract fun attachToRecyclerView()

		/**
		 * Should de-attach from the recycler view.
		 */
		abstract fun deattachFromRecyclerView()

		/**
		 * Should scroll a certain collectible index to the top
		 * @param index the index of an element
		 */
		abstract fun scrollCollectibleIndexToTop(index: Int)

		/*
		 * Should return the collectible index of the first visible thumbnail.
		 *
		 */
		abstract fun getFirstVisibleCollectibleIndex(): Int

		/**
		 * @return first visible position
		 */
		abstract fun getFirstVisiblePosition(): Int

		abstract fun getLastVisiblePosition(): Int

		/**
		 * Shows or hides the layout toggle button and sets its icon for the current layout style.
		 * Subclasses also configure the slider.
		 */
		open fun configureSlider()
		{
			val toggleButton = toggleThumbLayoutImageButton
			if (toggleButton != null)
			{
				//setting the button image based on current layout style
				toggleButton.visibility = if (showThumbViewStyleToggle()) View.VISIBLE else View.GONE
				// Each call replaces the previous click listener, so repeated configuration adds
				// no extra toggles.
				toggleButton.setOnClickListener { toggleThumbnailViewLayout() }
				when (mPrefs.thumbnailViewLayoutStyle)
				{
					ThumbViewLayoutStyle.GREEDO -> toggleButton.setImageResource(
							R.drawable.ic_flexlayout24
					)
					else                        -> toggleButton.setImageResource(
							R.drawable.ic_gridlayout24
					)
				}
			}
		}

		fun getHeaderCells(): List<Int>
		{
			// The header cell takes position 0, so the size of this list is the offset between
			// adapter positions and collectible indexes.
			val r: MutableList<Int> = ArrayList()
			//the first position is taken by the header cell
			r.add(0)
			return r
		}

		abstract fun didStopResizing()

		abstract fun reloadLists()

		abstract fun notifyDataSetChanged()

		/**
		 * Updates the selection background of all bound cells
		 */
		abstract fun updateBackgroundsForAllVisibleCells()

		/**
		 * Updates the highlight of all bound cells.
		 */
		abstract fun updateHighlightForAllVisibleCells()

		/**
		 * This method tells the layout that the number of desired thumbs was possibly updated
		 */
		abstract fun updateDesiredNumberOfThumbs()
	}

	protected inner class ThumbLayoutGreedo : ThumbLayout(), GreedoLayoutSizeCalculator.SizeCalculatorDelegate
	{
		private val itemSpacing = CLZUtils.convertDpToPixel(2)
		var desiredWidth = 0
		var actualWidth = 0
		var actualHeight = 0
			private set
		var attached = false
		var initialized = false
		val mGreedoLayoutManager = GreedoLayoutManager(this)
		private val mAspectRatioMap: MutableMap<PartialResult, Double> = HashMap()
		private val mItemDecoration: RecyclerView.ItemDecoration = GreedoSpacingItemDecoration(itemSpacing)
		private val mOnLayoutChangeListener: View.OnLayoutChangeListener = View.OnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
			val parentWidth = view.width
			if (parentWidth > 0 && desiredWidth > 0)
			{
				// number of columns closest to the desired width, one pixel between the cells
				val parentWidthDouble = parentWidth.toDouble()
				val columns = Math.round(parentWidthDouble / desiredWidth).toInt()
				// The cell width fills the column count closest to the desired width, leaving one
				// pixel at each edge and between cells. For example, a 1080 px parent with a 300
				// px desired width gives round(3.6) = 4 columns and floor((1080 - 5) / 4) = 268
				// px.
				actualWidth = Math.floor((parentWidthDouble - (columns + 1) * 1.0) / columns).toInt()
				// Cells are never narrower than 55dp, even if the parent is too narrow for one
				// desired-width column.
				if (actualWidth < CLZUtils.convertDpToPixel(55))
				{
					actualWidth = CLZUtils.convertDpToPixel(55)
				}
				// thumbnailAspectRatio is height over width. A 268 px cell with a ratio of 1.5
				// gives a 402 px row height.
				actualHeight = Math.floor((actualWidth * ResourcesCompat.getFloat(resources, R.dimen.thumbnailAspectRatio)).toDouble()).toInt()
				// This runs from inside a layout callback, so the new row height and the layout
				// request are posted to run after the current pass.
				mThumbRecyclerView.post(Runnable {
					mGreedoLayoutManager.setMaxRowHeight(actualHeight)
					mGreedoLayoutManager.requestLayout()
				})
			}
			// The slider is reconfigured on every layout change, even when the widths are still
			// zero.
			configureSlider()
		}
		private val onScrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener()
		{
		}
		private val recyclerViewAdapter: GreedoAdapter = GreedoAdapter(this).apply { setHasStableIds(false) }

		override fun didStopResizing()
		{
		}

		override fun updateDesiredNumberOfThumbs()
		{
		}

		override fun aspectRatioForIndex(index: Int): Double
		{
			// The adapter counts one more item than there are collectibles, so an index equal to
			// the list size can arrive here. It gets a square ratio.
			if (index >= getMCollectibles()!!.size) return 1.0
			val result = getMCollectibles()!![index]
			val width = result.displayCoverWidth
			val height = result.displayCoverHeight
			// Covers without known dimensions use the inverse of the height-over-width dimen. For
			// example, a ratio of 1.5 gives about 0.667.
			return if (result.displayCoverWidth > 0 && result.displayCoverHeight > 0)
			{
				result.displayCoverWidth / result.displayCoverHeight.toDouble()
			}
			else
			{
				(1 / ResourcesCompat.getFloat(resources, R.dimen.thumbnailAspectRatio)).toDouble()
			}
		}

		private val boundThumbViewHolders: HashSet<ThumbViewHolderGreedo> = HashSet()
		private inner class GreedoAdapter(val calculatorDelegate: GreedoLayoutSizeCalculator.SizeCalculatorDelegate) : RecyclerView.Adapter<ThumbViewHolderGreedo>()
		{
			override fun getItemCount(): Int
			{
				// One extra item for the header cell at position 0.
				return getMCollectibles()!!.size + 1
			}

			override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ThumbViewHolderGreedo
			{
				when (viewType)
				{
					0    ->
					{
						val inflatedView: View = LayoutInflater.from(viewGroup.context).inflate(
								R.layout.collectionlist_search_thumb_cell, viewGroup, false
						)
						// The header cell is as tall as the desired width, not the computed row
						// height.
						inflatedView.layoutParams.height = desiredWidth
						return ThumbViewHolderGreedo(inflatedView)
					}
					else ->
					{
						val inflatedView: View = LayoutInflater.from(viewGroup.context).inflate(
								R.layout.collectionlist_thumb_cell, viewGroup, false
						)
						inflatedView.layoutParams.height = actualHeight
						return ThumbViewHolderGreedo(inflatedView)
					}
				}
			}

			override fun onBindViewHolder(thumbViewHolderGreedo: ThumbViewHolderGreedo, position: Int)
			{
				when (position)
				{
					0    -> configureHeaderViewHolderGreedo(thumbViewHolderGreedo)
					else -> configureNormalViewHolderGreedo(
							thumbViewHolderGreedo,
							position - 1
					) //-1 for the header cell
				}
				// Holders stay in the set after recycling. The set only grows with the number of
				// holders the RecyclerView creates, and updates reach every one of them.
				boundThumbViewHolders.add(thumbViewHolderGreedo)
			}

			override fun getItemViewType(position: Int): Int
			{
				return when (position)
				{
					0    -> 0
					else -> 1
				}
			}

			private fun configureNormalViewHolderGreedo(holder: ThumbViewHolderGreedo, position: Int)
			{
				holder.itemView.layoutParams.height = actualHeight
				holder.updateBackgroundForSelection()
				val item = getMCollectibles()!![position]
				this@CollectibleListFragment.updateCoverOnImageView(
						item,
						holder.itemView.findViewById(R.id.cover),
						this.calculatorDelegate
				)
				val titleTextView = holder.itemView.findViewById<TextView>(R.id.title)
				titleTextView.textSize = mPrefs.gridThumbnailDesiredTitleFontSize
				titleTextView.text = item.name
				val descriptionTextView = holder.itemView.findViewById<TextView>(R.id.description)
				descriptionTextView.textSize = mPrefs.gridThumbnailDesiredDescriptionFontSize
				val details = this@CollectibleListFragment.getCollectibleDescription(item)
				// A recycled holder may still show the previous item's description, so the empty
				// case clears the text as well as hiding the view.
				if (details != null && details.isNotEmpty())
				{
					descriptionTextView.visibility = View.VISIBLE
					descriptionTextView.text = details
				}
				else
				{
					descriptionTextView.visibility = View.GONE
					descriptionTextView.text = ""
				}
			}

			private fun configureHeaderViewHolderGreedo(holder: ThumbViewHolderGreedo)
			{
				holder.itemView.layoutParams.height = desiredWidth
				holder.updateBackgroundForSelection()
				val titleTextView = holder.itemView.findViewById<TextView>(R.id.title)
				titleTextView.textSize = mPrefs.gridThumbnailDesiredTitleFontSize
				val descriptionTextView = holder.itemView.findViewById<TextView>(R.id.description)
				descriptionTextView.textSize = mPrefs.gridThumbnailDesiredDescriptionFontSize
			}
		}

		override fun updateBackgroundsForAllVisibleCells()
		{
			val backgroundSelectionThumbViewHolderGreedoIterator: Iterator<ThumbViewHolderGreedo> = boundThumbViewHolders.iterator()
			while (backgroundSelectionThumbViewHolderGreedoIterator.hasNext())
			{
				backgroundSelectionThumbViewHolderGreedoIterator.next().updateBackgroundForSelection()
			}
		}

		override fun updateHighlightForAllVisibleCells()
		{
			val holderIterator: Iterator<ThumbViewHolderGreedo> = boundThumbViewHolders.iterator()
			while (holderIterator.hasNext())
			{
				holderIterator.next().updateBackgroundForHighlight()
			}
		}

		override fun initialize()
		{
			if (initialized) return
			// Preferences below 55dp are raised to 55dp, the same floor used for the computed
			// width.
			desiredWidth = if (mPrefs.desiredThumbnailWidthDp < 55)
			{
				CLZUtils.convertDpToPixel(55)
			}
			else
			{
				CLZUtils.convertDpToPixel(mPrefs.desiredThumbnailWidthDp)
			}
			// This matches getHeaderCells(), which reserves position 0.
			mGreedoLayoutManager.setFirstViewAsHeader(true)
			initialized = true
		}

		override fun attachToRecyclerView()
		{
			// Every add here has a matching remove in deattachFromRecyclerView(). A decoration
			// added twice would double the spacing.
			mThumbRecyclerView.setLayoutManager(mGreedoLayoutManager)
			mThumbRecyclerView.addItemDecoration(mItemDecoration)
			mThumbRecyclerView.adapter = recyclerViewAdapter
			mThumbRecyclerView.addOnLayoutChangeListener(mOnLayoutChangeListener)
			attached = true
			mThumbRecyclerView.addOnScrollListener(onScrollListener)
		}

		override fun deattachFromRecyclerView()
		{
			mThumbRecyclerView.setLayoutManager(null)
			mThumbRecyclerView.removeItemDecoration(mItemDecoration)
			mThumbRecyclerView.adapter = null
			mThumbRecyclerView.removeOnLayoutChangeListener(mOnLayoutChangeListener)
			attached = false
			mThumbRecyclerView.removeOnScrollListener(onScrollListener)
		}

		override fun reloadLists()
		{
			// update collectibles to the recyclerview
			mThumbRecyclerView.adapter = recyclerViewAdapter
		}

		override fun notifyDataSetChanged()
		{
			// Cached ratios belong to the previous result list and are dropped before the rebind.
			mAspectRatioMap.clear()
			recyclerViewAdapter.notifyDataSetChanged()
		}

		override fun getFirstVisiblePosition(): Int
		{
			return mGreedoLayoutManager.findFirstVisibleItemPosition()
		}

		override fun getLastVisiblePosition(): Int
		{
			return mGreedoLayoutManager.findLastVisibleItemPosition()
		}

		override fun getFirstVisibleCollectibleIndex(): Int
		{
			// The header counts as position 0, so the result is -1 while the header is the first
			// visible cell.
			return mGreedoLayoutManager.findFirstVisibleItemPosition() - getHeaderCells().size
		}

		override fun scrollCollectibleIndexToTop(index: Int)
		{
			//offset with the addition of an extra cell
			val position = index + getHeaderCells().size
			val firstPosition = mGreedoLayoutManager.findFirstVisibleItemPosition()
			val lastPosition = mGreedoLayoutManager.findLastVisibleItemPosition()
			// A target that is already on screen is left where it is, so the list does not jump.
			if (position >= firstPosition && position <= lastPosition) return
			mGreedoLayoutManager.scrollToPositionWithOffset(position, 0)
		}

		override fun configureSlider()
		{
			super.configureSlider()
			val slider = slider ?: return
			val maxThumbs = getMaxThumbsForCurrentWidth()
			// The slider runs from 0 to maxThumbs - 1 in whole steps.
			val maxThumbsTmp = maxThumbs - 1
			val minValue = 0
			slider.valueFrom = minValue.toFloat()
			slider.valueTo = maxThumbsTmp.toFloat()
			slider.stepSize = 1f
			// The slider is inverted: its value is maxThumbs minus the current column count. For
			// example, with maxThumbs 8 and 4 columns the value is 4. A higher value means fewer,
			// larger thumbnails.
			var position = maxThumbs - Math.round((mThumbRecyclerView.width / desiredWidth.toDouble())).toInt()
			if (position < 0)
			{
				position = 0
			}
			if (position > maxThumbsTmp)
			{
				position = maxThumbsTmp
			}
			slider.value = position.toFloat()
		}
	}

	private var mCollectibles: List<PartialResult>? = null

	lateinit var mPrefs: Prefs
		private set
	lateinit var mThumbRecyclerView: RecyclerView
		private set

	var toggleThumbLayoutImageButton: ImageButton? = null
		private set
	var slider: Slider? = null
		private set

	enum class ThumbViewLayoutStyle(val id: Int)
	{
		GRID(0),
		GREEDO(1);

		companion object
		{
			fun getStyleForId(id: Int): ThumbViewLayoutStyle
			{
				// Any id other than GREEDO's falls back to GRID.
				if (id == GREEDO.id) return GREEDO
				return GRID
			}
		}
	}
}
