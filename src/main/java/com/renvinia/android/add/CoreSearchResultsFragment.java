/*
 * Shows search results as a FlexibleAdapter list of single rows, expandable parent rows with child
 * rows, and an optional trailing "can't find" row, and reports taps to a registered listener.
 * setCoreItems stores the results, converts them through getFlexibleItemsForCoreItems, appends the
 * subclass's can't-find item when asked, and hands the list to updateDataSet. The item and holder
 * types are inner classes, so their click handlers call this fragment's didSelectSearchResult or
 * didSelectCantFind directly. Each holder keeps the result it was last bound to and reports that
 * one on click. Items create their holders through a subclass-supplied ViewHolderFactory, and
 * parent items build their child items once, at construction, from the result's sub-results.
 */
package com.renvinia.android.add;

import android.view.View;
import android.widget.ImageButton;

import com.renvinia.R;
import com.renvinia.android.CoreSearchResult;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractExpandableItem;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.iterators.ReverseListIterator;

public abstract class CoreSearchResultsFragment<CSR extends CoreSearchResult> extends CoreFragment<CSR> {
	/**
	 * Selection callbacks are skipped while this is null, so a fragment with no listener still
	 * handles taps without failing.
	 */
	private CoreSearchResultsFragmentListener mListener;

	/**
	 * Of these callbacks, the methods of this class call only didSelectSearchResult and
	 * didSelectCantFind.
	 */
	interface CoreSearchResultsFragmentListener {
		void didChangeSelection(CoreSearchResultsFragment fragment);

		void shouldShowLoadingScreen(CoreSearchResultsFragment fragment);

		void shouldHideLoadingScreen(CoreSearchResultsFragment fragment);

		void shouldShowFullCover(CoreSearchResultsFragment fragment, String titleString, View coverView);

		void didSelectSearchResult(CoreSearchResultsFragment fragment, CoreSearchResult searchResult);

		void didSelectCantFind(CoreSearchResultsFragment fragment);
	}

	public CoreSearchResultsFragmentListener getListener() {
		return mListener;
	}

	public void setListener(CoreSearchResultsFragmentListener listener) {
		mListener = listener;
	}

	/**
	 * Results are stored before the rows are built from the same list, and the can't-find row is
	 * appended last so it sits below every result; with an empty list and the flag set it is the
	 * only row. The list returned by getFlexibleItemsForCoreItems must accept add.
	 */
	public void setCoreItems(List<CSR> coreItems, boolean shouldAddCantFindItem) {
		setCoreItems(coreItems);

		List<AbstractFlexibleItem> flexibleItems = getFlexibleItemsForCoreItems(coreItems);
		if (shouldAddCantFindItem) {
			flexibleItems.add(getNewCantFindItem());
		}
		updateDataSet(flexibleItems);
	}

	protected void didSelectSearchResult(CoreSearchResult coreSearchResult) {
		if (mListener != null) {
			mListener.didSelectSearchResult(this, coreSearchResult);
		}
	}

	protected void didSelectCantFind() {
		if (mListener != null) {
			mListener.didSelectCantFind(this);
		}
	}

	/**
	 * Expand the item at the first position.
	 */
	public void expandFirstParent() {
		// Adapter position 0 is passed straight to the adapter, so this acts on whatever row is
		// first; only a ParentItem there has children to show.
		getFlexibleAdapter().expand(0);
	}

	@Override
	public List<CoreSearchResult> getCheckedCoreSearchResults() {
		List<CoreSearchResult> checkedCoreSearchResults = new ArrayList<>();

		List<CSR> coreSearchResults = getCoreItems();
		if (coreSearchResults != null) {
			for (CSR coreSearchResult : coreSearchResults) {
				checkedCoreSearchResults.addAll(coreSearchResult.getCheckedSearchResults());
			}
		}

		return checkedCoreSearchResults;
	}

	/**
	 * CantFindItem equals only itself, so each item returned here is a distinct row to the
	 * adapter.
	 */
	protected abstract CantFindItem getNewCantFindItem();

	/**
	 * Subclasses return true to list a parent's children in reverse; every ParentItem constructor
	 * reads it.
	 */
	boolean shouldFlipChildResults() {
		return false;
	}

	protected interface LoadSubResults {
		void didLoadSubResults();
	}

	/**
	 * Lets a subclass pick the concrete ChildItem type that ParentItem creates for each
	 * sub-result, with the shared child view holder factory passed along.
	 */
	abstract class ChildItemFactory<SR extends CoreSearchResult, CVH extends ChildViewHolder<SR>, CVHF extends ViewHolderFactory<CVH>, CI extends ChildItem<SR, CVH, CVHF>> {

		public abstract CI getNewChildItem(CVHF childViewHolderFactory, SR coreSearchResult);
	}

	public abstract class SingleViewHolder<SR extends CoreSearchResult> extends FlexibleViewHolder {
		/**
		 * Read on click, so a recycled holder reports the result it was most recently bound to.
		 */
		private SR mCoreSearchResult;

		SingleViewHolder(View view, FlexibleAdapter flexibleAdapter) {
			super(view, flexibleAdapter);
		}

		abstract void updateExists(SR coreSearchResult);

		public void bind(SR coreSearchResult) {
			mCoreSearchResult = coreSearchResult;
			updateExists(mCoreSearchResult);
		}

		@Override
		public void onClick(View v) {
			// The base click handling runs first, then the listener hears of the selection.
			super.onClick(v);
			didSelectSearchResult(mCoreSearchResult);
		}
	}

	public class SingleItem<SR extends CoreSearchResult, VH extends SingleViewHolder<SR>> extends AbstractFlexibleItem<VH> {

		private SR mCoreSearchResult;
		private ViewHolderFactory<VH> mSingleViewHolderFactory;

		SingleItem(ViewHolderFactory<VH> factory, SR coreSearchResult) {
			mSingleViewHolderFactory = factory;
			mCoreSearchResult = coreSearchResult;
		}

		@Override
		public boolean equals(Object otherObject) {
			if (otherObject instanceof SingleItem) {
				SingleItem otherItem = (SingleItem) otherObject;
				if (mCoreSearchResult == otherItem.mCoreSearchResult) {
					return true;
				}
			}
			return false;
		}

		@Override
		public int getLayoutRes() {
			return R.layout.searchresult_single;
		}

		@Override
		public VH createViewHolder(View view, FlexibleAdapter adapter) {
			return mSingleViewHolderFactory.getNewViewHolder(view, adapter);
		}

		@Override
		public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, VH holder, int position, List<Object> payloads) {
			holder.bind(mCoreSearchResult);
		}
	}

	public abstract class CantFindViewHolder extends FlexibleViewHolder {

		CantFindViewHolder(View view, FlexibleAdapter flexibleAdapter) {
			super(view, flexibleAdapter);
		}

		public void bind() {
		}

		@Override
		public void onClick(View v) {
			super.onClick(v);
			didSelectCantFind();
		}
	}

	public abstract class CantFindItem<CFVH extends CantFindViewHolder> extends AbstractFlexibleItem<CFVH> {

		private ViewHolderFactory<CFVH> mCantFindViewHolderFactory;

		CantFindItem(ViewHolderFactory<CFVH> factory) {
			mCantFindViewHolderFactory = factory;
		}

		@Override
		public boolean equals(Object otherObject) {
			if (this == otherObject) {
				return true;
			}
			return false;
		}

		@Override
		public int getLayoutRes() {
			return R.layout.searchresult_cantfind;
		}

		@Override
		public CFVH createViewHolder(View view, FlexibleAdapter adapter) {
			return mCantFindViewHolderFactory.getNewViewHolder(view, adapter);
		}

		@Override
		public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, CFVH holder, int position, List<Object> payloads) {
			holder.bind();
		}
	}

	abstract class ChildViewHolder<SR extends CoreSearchResult> extends FlexibleViewHolder {
		private SR mCoreSearchResult;

		ChildViewHolder(View view, FlexibleAdapter flexibleAdapter) {
			super(view, flexibleAdapter);
		}

		abstract void updateExists(SR coreSearchResult);

		public void bind(SR coreSearchResult, boolean isLast) {
			mCoreSearchResult = coreSearchResult;
			updateExists(mCoreSearchResult);
		}

		@Override
		public void onClick(View v) {
			super.onClick(v);
			didSelectSearchResult(mCoreSearchResult);
		}
	}

	class ChildItem<SR extends CoreSearchResult, CIVH extends ChildViewHolder<SR>, CVHF extends ViewHolderFactory<CIVH>> extends AbstractFlexibleItem<CIVH> {

		private CVHF mChildViewHolderFactory;
		/**
		 * Set by ParentItem to mark the final child in display order; false until then.
		 */
		private boolean mIsLast = false;
		private SR mCoreSearchResult;

		ChildItem(CVHF factory, SR coreSearchResult) {
			mChildViewHolderFactory = factory;
			mCoreSearchResult = coreSearchResult;
		}

		public void setIsLast(boolean isLast) {
			mIsLast = isLast;
		}

		@Override
		public boolean equals(Object otherObject) {
			if (otherObject instanceof ChildItem) {
				ChildItem otherItem = (ChildItem) otherObject;
				if (mCoreSearchResult == otherItem.mCoreSearchResult) {
					return true;
				}
			}
			return false;
		}

		@Override
		public int getLayoutRes() {
			return R.layout.searchresult_child;
		}

		@Override
		public CIVH createViewHolder(View view, FlexibleAdapter adapter) {
			return mChildViewHolderFactory.getNewViewHolder(view, adapter);
		}

		@Override
		public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, CIVH holder, int position, List<Object> payloads) {
			holder.bind(mCoreSearchResult, mIsLast);
		}

		public SR getCoreSearchResult() {
			return mCoreSearchResult;
		}
	}

	abstract class ParentViewHolder<SR extends CoreSearchResult> extends MyExpandableViewHolder {

		private SR mCoreSearchResult;
		/**
		 * Reassigned in ParentItem.bindViewHolder on every bind, because a holder can be recycled
		 * across parents.
		 */
		ParentItem mParentItem;

		ParentViewHolder(View view, FlexibleAdapter flexibleAdapter) {
			super(view, flexibleAdapter);
		}

		abstract void updateExists(SR coreSearchResult);

		public void bind(SR coreSearchResult) {
			mCoreSearchResult = coreSearchResult;
			updateExists(mCoreSearchResult);
		}

		@Override
		protected boolean isViewExpandableOnClick() {
			return false;
		}

		@Override
		public void onClick(View view) {
			super.onClick(view);
			// A subclass can return false from isSelectable to make a parent row ignore taps.
			if (isSelectable()) {
				didSelectSearchResult(mCoreSearchResult);
			}
		}

		void setExpandButtonClickListener(final ImageButton expandButton) {
			expandButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles first, then schedules the icon refresh, which reads the new
					// expansion state once the delay has passed.
					myToggleExpansion();
					updateExpandButtonImage(expandButton, true);
				}
			});
		}

		// Delayed so the adapter's expansion state is up to date
		void updateExpandButtonImage(final ImageButton expandButton, boolean animate) {
			itemView.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Down arrow when expanded, left arrow when collapsed, judged at this holder's
					// current adapter position.
					expandButton.setImageResource(mAdapter.isExpanded(getFlexibleAdapterPosition()) ? R.drawable.ic_disclose_down_24dp : R.drawable.ic_disclose_left_24dp);
				}
			}, 50);
		}

		public boolean isSelectable() {
			return true;
		}
	}

	class ParentItem<SR extends CoreSearchResult, VH extends ParentViewHolder<SR>, CVH extends ChildViewHolder<SR>, CI extends ChildItem<SR, CVH, CVHF>, CVHF extends ViewHolderFactory<CVH>, CIF extends ChildItemFactory<SR, CVH, CVHF, CI>> extends AbstractExpandableItem<VH, CI> {

		/**
		 * Final so the reference compared in equals stays fixed for the item's lifetime.
		 */
		final SR mCoreSearchResult;
		private ViewHolderFactory<VH> mParentViewholderFactory;

		ParentItem(ViewHolderFactory<VH> factory, CIF childItemFactory, CVHF childViewHolderFactory, SR coreSearchResult) {
			super();
			mParentViewholderFactory = factory;

			mCoreSearchResult = coreSearchResult;
			// A raw iterator lets the reversed and forward cases share one loop, with each element
			// cast to SR.
			final Iterator iterator;
			if (shouldFlipChildResults()) {
				iterator = new ReverseListIterator<>(mCoreSearchResult.getSubResults());
			}
			else {
				iterator = mCoreSearchResult.getSubResults().iterator();
			}
			while (iterator.hasNext()) {
				SR childSearchResult = (SR) iterator.next();
				CI childItem = childItemFactory.getNewChildItem(childViewHolderFactory, childSearchResult);
				// After taking the element, hasNext is false only for the final child in iteration
				// order. For example, sub-results A, B, C flipped come out C, B, A, and A is the
				// one marked last.
				childItem.setIsLast(!iterator.hasNext());
				addSubItem(childItem);
			}
		}

		@Override
		public boolean equals(Object otherObject) {
			if (otherObject instanceof ParentItem) {
				ParentItem otherItem = (ParentItem) otherObject;
				if (mCoreSearchResult == otherItem.mCoreSearchResult) {
					return true;
				}
			}
			return false;
		}

		@Override
		public int getLayoutRes() {
			return R.layout.searchresult_parent;
		}

		@Override
		public VH createViewHolder(View view, FlexibleAdapter adapter) {
			return mParentViewholderFactory.getNewViewHolder(view, adapter);
		}

		@Override
		public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, VH holder, int position, List<Object> payloads) {
			holder.mParentItem = this;
			holder.bind(mCoreSearchResult);
		}

		@Override
		public boolean isSelectable() {
			return true;
		}
	}
}
