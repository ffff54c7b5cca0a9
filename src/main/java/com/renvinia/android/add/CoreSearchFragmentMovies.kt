/*
 * Turns a list of barcode searches into movie rows for a flexible adapter, one row per search.
 * Searches with no results become a status row, a single result becomes a single row, and several
 * results become a parent row whose children are the individual results. Each item gets one of the
 * fragment's shared factories, which builds its view holder. A child checkbox writes the selection
 * into its result and calls didChangeSelection, which rebinds every row so each parent shows the
 * thumbnail of its selected child.
 */
package com.renvinia.android.add

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.WindowInsetsCompat
import com.renvinia.CLZStringUtils
import com.renvinia.android.CoreSearchMovies
import com.renvinia.android.CoreSearchResultMovies
import com.renvinia.android.enums.FormatIcon
import com.renvinia.android.util.doOnApplyWindowInsetsPadding
import com.renvinia.javamobile.android.movies.R
import com.squareup.picasso.Picasso
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import org.apache.commons.collections4.ListUtils
import org.greenrobot.eventbus.Subscribe

class CoreSearchFragmentMovies : CoreSearchFragment<CoreSearchMovies>() {
    /**
     * Built once per fragment and shared by every item of its kind; the child item factory gets
     * this fragment so each child item it makes can reach back to it.
     */
    private val mChildItemFactory = ChildItemFactoryMovies(this)
    private val mNoResultsFactory = NoResultsViewHolderMoviesFactory()
    private val mSingleResultsFactory = SingleResultViewHolderMoviesFactory()
    private val mParentViewHolderFactory = ParentViewHolderFactoryMovies()
    private val mChildViewHolderFactory = ChildViewHolderFactoryMovies()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Apply system bar insets to bottomToolbar for edge-to-edge
        mBottomToolbar.doOnApplyWindowInsetsPadding { v, insets, padding ->
            val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Only the bottom padding changes: it is the padding value passed by the helper plus
            // the system bar inset, so 8 px of padding and a 48 px navigation bar give 56 px. The
            // other sides keep their current padding.
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, padding.bottom + systemBarsInsets.bottom)
        }
    }

    // == didChangeSelection ==
    override fun didChangeSelection() {
        // notifyDataSetChanged rebinds every visible row, so ParentViewHolderMovies.bind scans
        // again for the selected child and swaps the parent thumbnail and cover click.
        super.didChangeSelection()
        // Force ui update.
        flexibleAdapter.notifyDataSetChanged()
    }

    /**
     * Produces exactly one item per search, in input order; searches with 0, 1 and 3 results give
     * a no-results item, a single-result item and a parent item.
     */
    override fun getFlexibleItemsForCoreItems(coreSearchMovies: List<CoreSearchMovies>): List<AbstractFlexibleItem<*>> {
        val retVal = mutableListOf<AbstractFlexibleItem<*>>()
        // A null list is treated as empty, which yields an empty item list.
        val sourceMovies = ListUtils.emptyIfNull(coreSearchMovies)
        for (movies in sourceMovies) {
            // The row type depends only on the result count: 0, exactly 1, or more than 1.
            if (movies.coreSearchResults.size == 0) {
                retVal.add(NoResultsItemMovies(movies, mNoResultsFactory))
            } else if (movies.coreSearchResults.size > 1) {
                retVal.add(ParentItemMovies(mParentViewHolderFactory, mChildItemFactory, mChildViewHolderFactory, movies))
            } else {
                retVal.add(SingleResultItemMovies(movies, mSingleResultsFactory))
            }
        }

        return retVal
    }

    /**
     * Invoked through EventBus when a BoxSetOptionChangeEvent is posted; it recomputes the add
     * button label.
     */
    @Subscribe
    fun onEvent(event: BoxSetOptionChangeEvent) = updateAddButtonText()

    private inner class SingleResultItemMovies(coreSearch: CoreSearchMovies, viewHolderFactory: SingleResultViewHolderMoviesFactory)
        : SingleResultItem<CoreSearchMovies, SingleResultViewHolderMovies, SingleResultViewHolderMoviesFactory>(coreSearch, viewHolderFactory)
    internal inner class SingleResultViewHolderMovies(view: View, adapter: FlexibleAdapter<*>)
        : SingleResultViewHolder<CoreSearchMovies>(view, adapter) {
        val mThumbImageView: ImageView
        private val mTitleView: TextView
        private val mBarcodeView: TextView
        private val mFormatImageView: ImageView

        init {
            mThumbImageView = view.findViewById(R.id.thumb)
            mTitleView = view.findViewById(R.id.topTextView)
            mBarcodeView = view.findViewById(R.id.bottomTextView)

            mFormatImageView = view.findViewById(R.id.formatImageView)
        }

        override fun bind(coreSearch: CoreSearchMovies) {
            super.bind(coreSearch)
            // searchResult must be non-null for a single-result row, because the !! on the next
            // call throws otherwise.
            val movies = coreSearch.searchResult as CoreSearchResultMovies?

            val picasso = Picasso.get()
            picasso.load(movies!!.displayThumbCover)
                    .placeholder(R.drawable.empty_cover_thumbnail)
                    .into(mThumbImageView)

            mTitleView.text = movies.title
            // With box set movies the count is appended after the barcode with a space separator,
            // so barcode 123 and a count of 3 show "123 (3 movies)"; otherwise only the barcode is
            // shown.
            if (movies.numBoxSetMovies > 0) {
                mBarcodeView.text = CLZStringUtils.concatWithSeparator(
                        coreSearch.barcode, "(" + movies.numBoxSetMovies + " movies)", " ")
            } else {
                mBarcodeView.text = coreSearch.barcode
            }
            val formatIcon = FormatIcon.iconForFormatName(movies.format)
            // The format icon is hidden both for unknown formats and for icons flagged as other;
            // resource 0 clears the image left over from a recycled row.
            if (formatIcon != null && !formatIcon.isOther) {
                mFormatImageView.setImageResource(formatIcon.drawableID)
                mFormatImageView.visibility = View.VISIBLE
            } else {
                mFormatImageView.setImageResource(0)
                mFormatImageView.visibility = View.GONE
            }
            
            // A front cover enables a tap that asks the listener to show it full size. Otherwise
            // the old listener is removed and clickable is reset, because setting a listener
            // earlier made the recycled view clickable.
            if (!TextUtils.isEmpty(movies.displayFrontCover)) {
                mThumbImageView.setOnClickListener { listener?.shouldShowFullCover(this@CoreSearchFragmentMovies, movies.displayFrontCover, mThumbImageView) }
            } else {
                mThumbImageView.setOnClickListener(null)
                mThumbImageView.isClickable = false
            }
        }

        // The single row passes the result held by the search rather than the search itself, with
        // the title as the view to highlight.
        override fun updateExist(coreSearch: CoreSearchMovies) {
            val coreMovies = coreSearch.searchResult
            setHighLightedIfExists(false, coreMovies, false, mTitleView)
        }
    }

    private inner class SingleResultViewHolderMoviesFactory : CoreFragment.ViewHolderFactory<SingleResultViewHolderMovies>() {
        override fun getNewViewHolder(view: View, flexibleAdapter: FlexibleAdapter<*>): SingleResultViewHolderMovies {
            return SingleResultViewHolderMovies(view, flexibleAdapter)
        }
    }

    // == ParentViewHolder
    internal inner class ParentViewHolderMovies(view: View, adapter: FlexibleAdapter<*>)
        : ParentViewHolder<CoreSearchMovies>(view, adapter) {

        /**
         * The parent row uses the first selected child's thumbnail and large cover; when no child
         * is selected both stay null, giving a placeholder image and no cover tap.
         */
        override fun bind(coreSearch: CoreSearchMovies) {
            super.bind(coreSearch)

            mBarcodeTextView.text = coreSearch.barcode
            var coverUrl: String? = null
            var thumbUrl: String? = null
            for (coreSearchSeries in coreSearch.coreSearchResults) {
                if (coreSearchSeries.isSelected) {
                    coverUrl = coreSearchSeries.coverLargeUrl
                    thumbUrl = coreSearchSeries.thumbURLString
                    break
                }
            }

            // With no thumbnail URL the placeholder drawable is loaded directly into the view.
            if (TextUtils.isEmpty(thumbUrl)) {
                Picasso.get().load(R.drawable.empty_cover_thumbnail).into(mThumbImageView)
            } else {
                Picasso.get()
                        .load(thumbUrl)
                        .placeholder(R.drawable.empty_cover_thumbnail)
                        .into(mThumbImageView)
            }

            if (!TextUtils.isEmpty(coverUrl)) {
                // coverUrl is not reassigned after the loop, so the value checked as non-empty
                // here is the one the !! reads.
                mThumbImageView.setOnClickListener { listener?.shouldShowFullCover(this@CoreSearchFragmentMovies, coverUrl!!, mThumbImageView) }
            } else {
                mThumbImageView.setOnClickListener(null)
                mThumbImageView.isClickable = false
            }
        }
    }

    /**
     * Passes the three shared factories and the search on to ParentItem; the movie types in the
     * generic list fix which holders and items it works with.
     */
    private inner class ParentItemMovies constructor(factory: ParentViewHolderFactoryMovies,
                                                     childItemFactory: ChildItemFactoryMovies,
                                                     childViewHolderFactory: ChildViewHolderFactoryMovies,
                                                     coreSearch: CoreSearchMovies)
        : ParentItem<CoreSearchResultMovies, CoreSearchMovies, ParentViewHolderMovies,
            ChildViewHolderMovies, ChildItemMovies,
            ChildViewHolderFactoryMovies, ParentViewHolderFactoryMovies, ChildItemFactoryMovies>(
            factory, childItemFactory, childViewHolderFactory, coreSearch)

    private inner class ParentViewHolderFactoryMovies
        : CoreFragment.ViewHolderFactory<ParentViewHolderMovies>() {
        override fun getNewViewHolder(view: View, flexibleAdapter: FlexibleAdapter<*>): ParentViewHolderMovies {
            return ParentViewHolderMovies(view, flexibleAdapter)
        }
    }

    // == ChildItems ==
    private inner class ChildItemFactoryMovies constructor(private val coreSearchFragmentMovies: CoreSearchFragmentMovies)
        : ChildItemFactory<CoreSearchResultMovies,
            ChildViewHolderMovies, ChildViewHolderFactoryMovies,
            ChildItemMovies>() {
        /**
         * Creates one child item per search result and gives it the fragment held by this factory.
         */
        override fun getNewChildItem(viewHolderFactory: ChildViewHolderFactoryMovies,
                                     coreSearchResult: CoreSearchResultMovies): ChildItemMovies {
            return ChildItemMovies(coreSearchResult, viewHolderFactory, coreSearchFragmentMovies)
        }
    }

    private inner class ChildItemMovies(coreSearchResult: CoreSearchResultMovies,
                                        viewHolderFactory: ChildViewHolderFactoryMovies,
                                        coreSearchFragment: CoreSearchFragmentMovies)
        : ChildItem<CoreSearchResultMovies, ChildViewHolderMovies,
            ChildViewHolderFactoryMovies>(coreSearchResult, viewHolderFactory, coreSearchFragment)

    internal inner class ChildViewHolderMovies(view: View, adapter: FlexibleAdapter<*>)
        : ChildItemViewHolder<CoreSearchResultMovies>(view, adapter) {
        val mThumbImageView: ImageView
        private val mTitleView: TextView
        private val mFormatImageView: ImageView
        private val mCheckBox: CheckBox

        init {
            mThumbImageView = view.findViewById(R.id.thumb)
            mTitleView = view.findViewById(R.id.topTextView)

            mFormatImageView = view.findViewById(R.id.formatImageView)
            mCheckBox = view.findViewById(R.id.checkBox)
        }

        override fun bind(coreSearchResult: CoreSearchResultMovies, coreSearchFragment: CoreSearchFragment<*>) {
            super.bind(coreSearchResult, coreSearchFragment)
            // The listener must be cleared before isChecked is set below; otherwise the recycled
            // checkbox would fire the previous row's listener and write the wrong selection into
            // another result.
            mCheckBox.setOnCheckedChangeListener(null)

            Picasso.get().load(coreSearchResult.displayThumbCover)
                    .placeholder(R.drawable.empty_cover_thumbnail)
                    .into(mThumbImageView)
            mTitleView.text = coreSearchResult.title

            val formatIcon = FormatIcon.iconForFormatName(coreSearchResult.format)
            if (formatIcon != null && !formatIcon.isOther) {
                mFormatImageView.setImageResource(formatIcon.drawableID)
                mFormatImageView.visibility = View.VISIBLE
            } else {
                mFormatImageView.setImageResource(0)
                mFormatImageView.visibility = View.GONE
            }

            mCheckBox.isChecked = coreSearchResult.isSelected
            // Each toggle stores the new state on the result and calls didChangeSelection, which
            // refreshes the whole list so the parent row reflects the choice.
            mCheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
                coreSearchResult.isSelected = isChecked
                this@CoreSearchFragmentMovies.didChangeSelection()
            }

            // As in the single row, the cover tap is enabled only for a non-empty large cover URL;
            // otherwise the recycled view's listener and clickable flag are reset.
            if (!TextUtils.isEmpty(coreSearchResult.coverLargeUrl)) {
                mThumbImageView.setOnClickListener { listener?.shouldShowFullCover(this@CoreSearchFragmentMovies, coreSearchResult.coverLargeUrl!!, mThumbImageView) }
            } else {
                mThumbImageView.setOnClickListener(null)
                mThumbImageView.isClickable = false
            }
        }

        /**
         * Child rows pass the result itself and true as the third argument, where the single row
         * passes false.
         */
        override fun updateExist(coreSearchResult: CoreSearchResultMovies) {
            setHighLightedIfExists(false, coreSearchResult, true, mTitleView)
        }
    }

    private inner class ChildViewHolderFactoryMovies
        : CoreFragment.ViewHolderFactory<ChildViewHolderMovies>() {
        override fun getNewViewHolder(view: View, flexibleAdapter: FlexibleAdapter<*>): ChildViewHolderMovies {
            return ChildViewHolderMovies(view, flexibleAdapter)
        }
    }

    private inner class NoResultsViewHolderMovies(view: View, adapter: FlexibleAdapter<*>)
        : NoResultsViewHolder<CoreSearchMovies>(view, adapter) {
        private val mTopTextView: TextView
        private val mBarcodeTextView: TextView
        private val mProgressBar: ProgressBar

        init {
            mTopTextView = view.findViewById(R.id.topTextView)
            mBarcodeTextView = view.findViewById(R.id.bottomTextView)
            mProgressBar = view.findViewById(R.id.progressBar)
        }

        /**
         * isSearching picks between the searching text with a visible progress bar and the
         * no-results text with the bar gone; the barcode is shown in both cases.
         */
        override fun bind(coreSearch: CoreSearchMovies) {
            super.bind(coreSearch)

            mBarcodeTextView.text = coreSearch.barcode
            if (coreSearch.isSearching) {
                mTopTextView.text = "Searching..."
                mProgressBar.visibility = View.VISIBLE
            } else {
                mTopTextView.text = "No Results"
                mProgressBar.visibility = View.GONE
            }
        }
    }

    /**
     * Each call builds a new holder for the given view; the one factory instance is shared by
     * every no-results item.
     */
    private inner class NoResultsViewHolderMoviesFactory : CoreFragment.ViewHolderFactory<NoResultsViewHolderMovies>() {
        override fun getNewViewHolder(view: View, flexibleAdapter: FlexibleAdapter<*>): NoResultsViewHolderMovies {
            return NoResultsViewHolderMovies(view, flexibleAdapter)
        }
    }

    private inner class NoResultsItemMovies(coreSearch: CoreSearchMovies, viewHolderFactory: NoResultsViewHolderMoviesFactory)
        : NoResultsItem<CoreSearchMovies, NoResultsViewHolderMovies, NoResultsViewHolderMoviesFactory>(coreSearch, viewHolderFactory)

}
