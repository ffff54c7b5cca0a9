package com.renvinia.android.fragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.R
import com.renvinia.android.CLZApplication
import com.renvinia.android.activity.MainLayoutActivity
import com.renvinia.android.database.Database
import com.renvinia.android.database.PartialResult
import com.renvinia.android.entity.SubCollectionBase
import com.renvinia.android.main.ListTopBarListener
import com.renvinia.android.sorting.SortOption
import com.renvinia.android.util.PinnedHeaderListView
import com.renvinia.android.util.Prefs
import com.renvinia.android.view.ResizableController
import com.renvinia.android.view.Size
import com.google.android.material.slider.Slider

abstract class CollectibleListFragment
	: RoboORMSherlockFragment(), MainLayoutActivity.SelectionModeFragment, ResizableController, ListTopBarListener {
	
	lateinit var mPrefs: Prefs
	private var mLayout: MainLayoutActivity.Layout? = null
	
	private var mCollectibles: List<PartialResult>? = null
	private var mSectionedCollectibles: List<List<PartialResult>>? = null
	
	private lateinit var mSectionedListView: PinnedHeaderListView
	private lateinit var mListView: ListView
	lateinit var mThumbRecyclerView: RecyclerView
	private lateinit var cardViewLayout: CardViewLayout
	private lateinit var cardViewRecyclerView: RecyclerView
	
	
	private var mCurrentThumbLayout: ThumbLayout? = null
	
	private var mCurrentlyShownListView: View? = null
	private var mListViewHeight = 0
	
	private var initialScrollTo: Int? = null
	
	private val database: Database = CLZApplication.instance.database
	
	open class CollectibleListFragmentOptions(val sortOption: SortOption<*>)
	
	open inner class SliderViewHolder( itemView: View ) : RecyclerView.ViewHolder( itemView ) {
		val slider: Slider = itemView.findViewById( R.id.slider )
		
		val totalsTextView: TextView = itemView.findViewById<TextView>( R.id.totalsTextView )
	}
	
	
	// When no view exists yet, the index is only stored in initialScrollTo and no scroll happens.
	// Indexes outside 0 until the collectible count, or calls with no list shown, do nothing.
	fun scrollToIndex( element: Int ) {
		val view = view
		if ( view == null ) {
			// not attached to a view yet, remember the index for later.
			initialScrollTo = element
			return
		}
		
		val currentlyShownListView = mCurrentlyShownListView ?: return;
		if ( element < 0 ) return;
		if ( element >= ( mCollectibles?.size?: 0 ) ) return;
		
		var ref = element;
		if ( currentlyShownListView === mSectionedListView ) {
			// in case we have a sectioned listview
			
			var headerCount = 0;
			// Counts the section headers up to and including the target's section. With section
			// sizes [3, 4] and element 5, the loop stops in the second section, so headerCount is
			// 2 and ref becomes 7 (header, 3 items, header, then the target).
			for ( list in (mSectionedCollectibles?: listOf())) {
				headerCount++;
				ref -= list.size
				if ( ref < 0 ) break;
			}
			ref = element + headerCount;
		}
		
		var jOffset = 0;
		if ( currentlyShownListView === mSectionedListView ) {
			if (mSectionedListView.height > 0 ) {
				// Offset from the top is half of what remains after subtracting mListViewHeight. A
				// height of 1000 with mListViewHeight 100 gives 450. It stays 0 until the list has
				// been measured.
				jOffset = ( mSectionedListView.height - mListViewHeight ) / 2;
			}
			// The sectioned list shifts by one more row than the plain list for the same header
			// cell count.
			if ( numberOfRegularListHeaderCells > 0 ) ref += ( 1 + numberOfRegularListHeaderCells );
			val firstVisiblePosition: Int = mSectionedListView.firstVisiblePosition;
			val lastVisiblePosition: Int = mSectionedListView.lastVisiblePosition;
			// A row that is already visible is left where it is.
			if ( ref in firstVisiblePosition..lastVisiblePosition ) return;
			
			// Unlike the plain list, the sectioned list is positioned only after a 200 ms delay.
			mSectionedListView.postDelayed( {
				mSectionedListView.setSelectionFromTop( ref, jOffset )
			}, 200 );
			
		} else if ( currentlyShownListView === mListView ) {
			if ( mListView.height > 0 )
				jOffset = ( mListView.height - mListViewHeight ) / 2;
			
			if ( numberOfRegularListHeaderCells > 0 ) ref += numberOfRegularListHeaderCells
			
			val firstVisiblePosition: Int = mListView.firstVisiblePosition
			val lastVisiblePosition: Int = mListView.lastVisiblePosition
			if ( ref in firstVisiblePosition..lastVisiblePosition ) return
			
			mListView.setSelectionFromTop( ref, jOffset );
			
		} else if ( currentlyShownListView === mThumbRecyclerView ) {
			
			val thumbLayout: ThumbLayout? = mCurrentThumbLayout;
			// Only the sectioned branch changes ref, so the thumb layout gets the raw collectible
			// index.
			thumbLayout?.scrollCollectibleIndexToTop( ref );
			
		} else if ( currentlyShownListView == cardViewRecyclerView ) {
			
			cardViewLayout.scrolCollectibleIndexToMiddle( element ); // when in a card view, do not do the visibility check, just always scroll
		}
	}
	
	// Same index mapping as scrollToIndex, but nothing is deferred when there is no view. The
	// sectioned list scrolls at once instead of after a delay.
	fun scrollToIndexIfNotVisible( iNonAdjustedRef: Int ) {
		val currentlyShownListView = mCurrentlyShownListView ?: return;
		if ( iNonAdjustedRef < 0 ) return;
		if ( iNonAdjustedRef >= ( mCollectibles?.size?: 0 ) ) return;
		if ( currentlyShownListView == null ) return;
		
		var iAdjusted = iNonAdjustedRef;
		
		var jOffset = 0;
		if ( currentlyShownListView === mSectionedListView ) {
			// every section up to the target one adds a header row
			var headerCount = 0;
			for ( list in (mSectionedCollectibles?: listOf())) {
				headerCount++;
				iAdjusted -= list.size
				if ( iAdjusted < 0 ) break;
			}
			
			iAdjusted = iNonAdjustedRef + headerCount;
		}
		
		if ( currentlyShownListView === mSectionedListView ) {
			
			if ( mSectionedListView.height > 0 ) {
				jOffset = ( mSectionedListView.height - mListViewHeight ) / 2;
			}
			if ( numberOfRegularListHeaderCells > 0 ) iAdjusted += ( 1 + numberOfRegularListHeaderCells )
			
			if ( iAdjusted < mSectionedListView.firstVisiblePosition || iAdjusted > mSectionedListView.lastVisiblePosition ) {
				mSectionedListView.setSelectionFromTop( iAdjusted, jOffset )
			}
			
		} else if ( currentlyShownListView === mListView ) {
			
			if ( mListView.height > 0 ) {
				jOffset = ( mListView.height - mListViewHeight ) / 2;
			}
			if ( numberOfRegularListHeaderCells > 0 ) iAdjusted += numberOfRegularListHeaderCells
			
			if ( iAdjusted < mListView.firstVisiblePosition || iAdjusted > mListView.lastVisiblePosition ) {
				mListView.setSelectionFromTop( iAdjusted, jOffset )
			}
			
		} else if ( currentlyShownListView === mThumbRecyclerView ) {
			
			if ( mThumbRecyclerView.height > 0 )
				jOffset = mThumbRecyclerView.height;
					
			val thumbLayout: ThumbLayout? = mCurrentThumbLayout;
			thumbLayout?.scrollCollectibleIndexToTop( iAdjusted );
			
		} else if ( currentlyShownListView == cardViewRecyclerView ) {
			// iAdjusted equals iNonAdjustedRef here, because only the sectioned branch adds header
			// rows.
			val firstVisiblePosition = cardViewLayout.firstVisiblePosition
			val lastVisiblePosition = cardViewLayout.lastVisiblePosition
			
			if (( firstVisiblePosition <= iAdjusted ) && ( lastVisiblePosition >= iAdjusted ) ) return
			
			cardViewRecyclerView.post {
				cardViewLayout.scrollCollectibleIndexToTop( iNonAdjustedRef )
			}
		}
	}
	
	
	fun scrollToTop() {
		// Without a view the lateinit list views may be uninitialized, so touching them here could
		// throw.
		if ( view == null ) return
		
		// All three lists are reset, whichever one is shown. The card view is not reset.
		mSectionedListView.post {
			mSectionedListView.setSelection( 0 )
		}
		mListView.post {
			mListView.setSelection( 0 )
		}
		mThumbRecyclerView.post {
			mThumbRecyclerView.scrollTo( 0, 0 )
		}
	}
	
	
	fun setLayout( layout: MainLayoutActivity.Layout? ) {
		mLayout = layout
	}
	
	override fun getResizableView(): View {
		// Throws if called while the fragment has no view.
		return requireView()
	}
	
	override fun getMinimumSizeDp(): Size? {
		return Size( 200, 200 )
	}
	
	protected open val collectibleListFragmentOptions: CollectibleListFragmentOptions
		get() {
			val subCollectionHash = mPrefs.currentCollectionHash
			val subCollection: SubCollectionBase? = database.getSubCollection( subCollectionHash )
			// A missing sub-collection falls back to collection type 0 for the saved sort option.
			val collectionTypeId: Int = subCollection?.collectionTypeId ?: 0
			
			val sortOption: SortOption<*> = mPrefs.getSavedSortOptionConfig( collectionTypeId )
			return CollectibleListFragmentOptions( sortOption )
		}
	
	open fun getNewSliderViewHolder( parent: ViewGroup ): SliderViewHolder {
		// attachToRoot is false because RecyclerView attaches item views itself.
		val view: View = LayoutInflater.from( parent.context ).inflate(R.layout.thumbview_scroller, parent, false )
		view.tag = -999
		
		return SliderViewHolder( view )
	}
	
	
}
