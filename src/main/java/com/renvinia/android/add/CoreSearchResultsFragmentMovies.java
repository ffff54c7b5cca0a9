/*
 * Turns movie search results into FlexibleAdapter rows and binds each row's views.
 * getFlexibleItemsForCoreItems sorts each CoreSearchResultMovies into an expandable parent, a
 * child or a single row, and each row kind is paired with a factory that builds its view holder.
 * Parents are given the child item factory and child view holder factory, and use them to build
 * their sub rows. Expanding a parent that has no sub items first runs a background CoreSearch for
 * that result's media, copies the sub results onto it, rebuilds the child rows, then retries the
 * expansion. The holders load thumbnails with Picasso and report cover taps to the fragment's
 * listener.
 */
package com.renvinia.android.add;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvinia.android.CoreSearch;
import com.renvinia.android.CoreSearchResultMovies;
import com.renvinia.android.MoviePrefs;
import com.renvinia.android.database.Database;
import com.renvinia.android.enums.FormatIcon;
import com.renvinia.android.fragment.ThreeButtonDialogFragment;
import com.renvinia.android.iap.IapHelper;
import com.renvinia.android.util.CLZResponse;
import com.renvinia.android.view.AddAutoTreeBranchView;
import com.renvinia.javamobile.android.movies.R;
import com.squareup.picasso.Picasso;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.collections4.ListUtils;

public class CoreSearchResultsFragmentMovies extends CoreSearchResultsFragment<CoreSearchResultMovies> {
    /**
     * The factories are created once, with the fragment, and every item built here holds a
     * reference to these shared instances.
     */
    private ParentViewHolderFactoryMovies mParentViewHolderFactoryMovies = new ParentViewHolderFactoryMovies();
    private ChildItemFactoryMovies mChildItemFactoryMovies = new ChildItemFactoryMovies();
    private ChildViewHolderFactoryMovies mChildViewHolderFactoryMovies = new ChildViewHolderFactoryMovies();
    private SingleViewHolderFactoryMovies mSingleViewHolderFactoryMovies = new SingleViewHolderFactoryMovies();
    private CantFindViewHolderFactoryMovies mCantFindViewHolderFactoryMovies = new CantFindViewHolderFactoryMovies();

    @Inject private Database mDatabase;
    /**
     * mPrefs and mIapHelper are passed to generateCoreSearchForMedia when a parent item loads its
     * sub results.
     */
    @Inject private MoviePrefs mPrefs;
    @Inject private IapHelper mIapHelper;

    public CoreSearchResultsFragmentMovies() {
    }

    // Results with sub results or media become expandable parents; the rest are children or single rows.
    @Override
    public List<AbstractFlexibleItem> getFlexibleItemsForCoreItems(List<CoreSearchResultMovies> coreSearchResults) {
        List<AbstractFlexibleItem> allItems = new ArrayList<>();

        // emptyIfNull turns a null input list into an empty one, so a null argument returns an
        // empty item list instead of throwing.
        for (CoreSearchResultMovies searchResult : ListUtils.emptyIfNull(coreSearchResults)) {
            // The parent test comes first, so a result that has a parent and also media, say
            // getNumMedia() of 2, still becomes an expandable parent rather than a child row.
            if (searchResult.getNumberOfSubResults() > 0 || searchResult.getNumMedia() > 0) {
                allItems.add(new ParentItemMovies(mParentViewHolderFactoryMovies, mChildItemFactoryMovies, mChildViewHolderFactoryMovies, searchResult));
            } else if (searchResult.getParentSearchResult() != null) {
                allItems.add(new ChildItemMovies(mChildViewHolderFactoryMovies, searchResult));
            } else {
                allItems.add(new SingleItemMovies(mSingleViewHolderFactoryMovies, searchResult));
            }
        }
        return allItems;
    }

    /**
     * An instance is handed to each ParentItemMovies so that it can produce ChildItemMovies for
     * its sub results.
     */
    private class ChildItemFactoryMovies extends ChildItemFactory<CoreSearchResultMovies,ChildViewHolderMovies, ChildViewHolderFactoryMovies, ChildItemMovies> {

        @Override
        public ChildItemMovies getNewChildItem(ChildViewHolderFactoryMovies viewHolderfactoryMovies, CoreSearchResultMovies coreSearchResult) {
            return new ChildItemMovies(viewHolderfactoryMovies, coreSearchResult);
        }
    }

    private class ChildViewHolderFactoryMovies extends CoreFragment.ViewHolderFactory<ChildViewHolderMovies> {

        @Override
        public ChildViewHolderMovies getNewViewHolder(View view, FlexibleAdapter adapter) {
            return new ChildViewHolderMovies(view, adapter);
        }
    }

    private class ChildItemMovies extends ChildItem<CoreSearchResultMovies, ChildViewHolderMovies, ChildViewHolderFactoryMovies> {

        ChildItemMovies(ChildViewHolderFactoryMovies viewHolderfactoryMovies, CoreSearchResultMovies coreSearchResult) {
            super(viewHolderfactoryMovies, coreSearchResult);
        }
    }

    /**
     * Child rows show the UPC rather than a title, plus a format icon and a tree branch drawing
     * that ties them to the parent row above.
     */
    private class ChildViewHolderMovies extends ChildViewHolder<CoreSearchResultMovies> {
        ImageView mThumbImageView;
        TextView mTopTextView;
        ImageView mFormatImageView;
        CoreSearchResultMovies mCoreSearchResult;
        AddAutoTreeBranchView mAddAutoTreeBranchView;

        ChildViewHolderMovies(View itemView, FlexibleAdapter adapter) {
            super(itemView, adapter);

            mAddAutoTreeBranchView = (AddAutoTreeBranchView) itemView.findViewById(R.id.AddAutoTreeBranchView);
            mThumbImageView = (ImageView) itemView.findViewById(R.id.thumb);
            mTopTextView = (TextView) itemView.findViewById(R.id.topTextView);
            mFormatImageView = (ImageView) itemView.findViewById(R.id.formatImageView);
        }

        @Override
        public void bind(final CoreSearchResultMovies coreSearchResult, boolean isLast) {
            super.bind(coreSearchResult, isLast);
            mCoreSearchResult = coreSearchResult;

            Picasso.get()
                   .load(coreSearchResult.getThumbURLString())
                   .placeholder(R.drawable.cover_placeholder_thumb)
                   .into(mThumbImageView);

            mTopTextView.setText(coreSearchResult.getUPC());

            // The icon shows only when the format name maps to an icon that is not the "other"
            // one. The else branch sets resource 0 to clear an icon left over from a recycled row,
            // and uses GONE so the icon takes no space.
            FormatIcon formatIcon = FormatIcon.iconForFormatName(coreSearchResult.getFormat());
            if (formatIcon != null && !formatIcon.isOther()) {
                mFormatImageView.setImageResource(formatIcon.getDrawableID());
                mFormatImageView.setVisibility(View.VISIBLE);
            } else {
                mFormatImageView.setImageResource(0);
                mFormatImageView.setVisibility(View.GONE);
            }

            // Every child except the last draws the branch below it. With three children, the
            // first two draw a bottom branch and the third ends the line.
            mAddAutoTreeBranchView.setDrawBottomBranch(!isLast);

            // A large cover URL makes the thumbnail tappable. Otherwise the listener is removed
            // and clickability turned off, because a recycled holder may still carry the listener
            // of an earlier row. The listener is looked up at tap time because it may be null
            // then.
            if (!TextUtils.isEmpty(coreSearchResult.getCoverLargeUrl())) {
                mThumbImageView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (getListener() != null) {
                            getListener().shouldShowFullCover(CoreSearchResultsFragmentMovies.this, coreSearchResult.getCoverLargeUrl(), mThumbImageView);
                        }
                    }
                });
            }
            else {
                mThumbImageView.setOnClickListener(null);
                mThumbImageView.setClickable(false);
            }
        }

        @Override
        void updateExists(CoreSearchResultMovies coreSearchResult) {
            // The flag arguments differ per holder kind: parent rows pass true first, child rows
            // pass true third, and single rows pass false for both.
            setHighLightedIfExists(false, coreSearchResult, true, mTopTextView);
        }
    }

    private class ParentItemMovies extends ParentItem<CoreSearchResultMovies, ParentViewHolderMovies, ChildViewHolderMovies, ChildItemMovies, ChildViewHolderFactoryMovies, ChildItemFactoryMovies> {

        public ParentItemMovies(CoreFragment.ViewHolderFactory<ParentViewHolderMovies> parentViewHolderfactoryMovies, ChildItemFactoryMovies childItemFactoryMovies, ChildViewHolderFactoryMovies childViewHolderFactoryMovies, CoreSearchResultMovies coreSearchResult) {
            super(parentViewHolderfactoryMovies, childItemFactoryMovies, childViewHolderFactoryMovies, coreSearchResult);
        }

        /**
         * With no context the search is not started, and the callback never runs, so the expansion
         * that asked for sub results stays pending.
         */
        void loadSubresults(LoadSubResults loadSubResultsInterface) {
            CoreSearch coreSearch = mCoreSearchResult.generateCoreSearchForMedia(getContext(), mIapHelper, mPrefs);

            if (getContext() != null) {
                coreSearch.startSearchingInBackground(getContext(), new CoreSearch.CoreSearchListener() {
                    @Override
                    public void coreSearchDidStart(CoreSearch coreSearch) {
                        if (getListener() != null) {
                            getListener().shouldShowLoadingScreen(CoreSearchResultsFragmentMovies.this);
                        }
                    }

                    @Override
                    public void coreSearchDidEnd(CoreSearch coreSearch, CLZResponse response) {
                        if (getListener() != null) {
                            getListener().shouldHideLoadingScreen(CoreSearchResultsFragmentMovies.this);
                        }

                        // An error shows a dialog and skips didLoadSubResults, so the expansion is
                        // not retried.
                        if (response.isError()) {
                            ThreeButtonDialogFragment.newInstance("Error", response.getResponseMessage())
                                                     .show(getChildFragmentManager());
                        } else {
                            // Only the first returned result's sub results are copied. An empty or
                            // null result list leaves the current sub results as they are, but the
                            // child rows are still rebuilt from them.
                            if (ListUtils.emptyIfNull(coreSearch.getCoreSearchResults()).size() > 0) {
                                mCoreSearchResult.setSubResults(coreSearch.getCoreSearchResults().get(0).getSubResults());
                            }

                            // The child rows have to exist before didLoadSubResults runs, because
                            // that callback uses hasSubItems to decide whether to retry the
                            // expansion.
                            loadSubItems();

                            loadSubResultsInterface.didLoadSubResults();
                        }
                    }
                });
            }
        }

        void loadSubItems() {
            // Starting from a fresh empty list means that loading again replaces the children
            // rather than appending duplicates.
            setSubItems(new ArrayList<CoreSearchResultsFragment.ChildItem>());

            for (Iterator<CoreSearchResultMovies> iterator = ListUtils.emptyIfNull(mCoreSearchResult.getSubResults()).iterator();iterator.hasNext();) {
                CoreSearchResultMovies subSearchResultMovies = iterator.next();
                ChildItemMovies childItem = new ChildItemMovies(mChildViewHolderFactoryMovies, subSearchResultMovies);
                // hasNext is checked after next(), so it is false only for the final element. For
                // sub results [a, b, c], only c is marked last. An empty or null list adds no
                // children.
                childItem.setIsLast(!iterator.hasNext());
                addSubItem(childItem);
            }
        }
    }

    private class ParentViewHolderFactoryMovies extends CoreFragment.ViewHolderFactory<ParentViewHolderMovies> {

        @Override
        public ParentViewHolderMovies getNewViewHolder(View view, FlexibleAdapter adapter) {
            return new ParentViewHolderMovies(view, adapter);
        }
    }

    private class ParentViewHolderMovies extends ParentViewHolder<CoreSearchResultMovies> {
        ImageView mThumbImageView;
        TextView mTopTextView;
        TextView mBottomTextView;
        TextView mActorsTextView;
        ImageButton mExpandButton;

        ParentViewHolderMovies(View itemView, FlexibleAdapter adapter) {
            super(itemView, adapter);

            mThumbImageView = (ImageView) itemView.findViewById(R.id.thumb);
            mTopTextView = (TextView) itemView.findViewById(R.id.topTextView);
            mBottomTextView = (TextView) itemView.findViewById(R.id.bottomTextView);
            mActorsTextView = (TextView) itemView.findViewById(R.id.actorsTextView);
            // The button is stored and registered for expansion clicks in one step.
            setExpandButtonClickListener(mExpandButton = (ImageButton) itemView.findViewById(R.id.expandButton));

            updateExpandButtonImage(mExpandButton, false);
        }

        @Override
        public void bind(final CoreSearchResultMovies coreSearchResult) {
            super.bind(coreSearchResult);

            Picasso.get()
                   .load(coreSearchResult.getThumbURLString())
                   .placeholder(R.drawable.cover_placeholder_thumb)
                   .into(mThumbImageView);

            mTopTextView.setText(coreSearchResult.getTitle());
            mBottomTextView.setText(coreSearchResult.getMatchReleaseDate());
            mActorsTextView.setText(coreSearchResult.getTopCast());
            // The button image is reset on every bind, so a recycled holder does not keep the
            // expansion look of a previous row.
            updateExpandButtonImage(mExpandButton, false);

            if (!TextUtils.isEmpty(coreSearchResult.getCoverLargeUrl())) {
                mThumbImageView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (getListener() != null) {
                            getListener().shouldShowFullCover(CoreSearchResultsFragmentMovies.this, coreSearchResult.getCoverLargeUrl(), mThumbImageView);
                        }
                    }
                });
            }
            else {
                mThumbImageView.setOnClickListener(null);
                mThumbImageView.setClickable(false);
            }
        }

        @Override
        void updateExists(CoreSearchResultMovies coreSearchResult) {
            setHighLightedIfExists(true, coreSearchResult, false, mTopTextView);
        }

        @Override
        void myToggleExpansion() {
            // The cast relies on the bound item being a ParentItemMovies, as is every parent row
            // built in getFlexibleItemsForCoreItems.
            final ParentItemMovies parentItem = (ParentItemMovies)mParentItem;

            // Sub results are fetched on first expansion, then expansion is retried.
            if (!parentItem.hasSubItems()) {
                parentItem.loadSubresults(new LoadSubResults() {
                    @Override
                    public void didLoadSubResults() {
                        if (parentItem.hasSubItems()) {
                            myToggleExpansion();
                        }
                    }
                });
            } else {
                super.myToggleExpansion();
            }

            // On a first expansion this runs once straight after the search starts, before any sub
            // results arrive, and again inside the retried call. The button update and the
            // expansion listener therefore fire twice.
            updateExpandButtonImage(mExpandButton, true);

            if (getExpansionListener() != null) {
                getExpansionListener().fragmentDidChangeExpansionStatus();
            }
        }
    }

    private class SingleItemMovies extends SingleItem<CoreSearchResultMovies, SingleViewHolderMovies> {

        SingleItemMovies(CoreFragment.ViewHolderFactory<SingleViewHolderMovies> viewHolderfactoryMovies, CoreSearchResultMovies coreSearchResult) {
            super(viewHolderfactoryMovies, coreSearchResult);
        }
    }

    /**
     * Single rows show the title, release date and top cast, like parent rows, but have no expand
     * button.
     */
    private class SingleViewHolderMovies extends SingleViewHolder<CoreSearchResultMovies> {
        CoreSearchResultMovies mCoreSearchResult;
        ImageView mThumbImageView;
        TextView mTopTextView;
        TextView mBottomTextView;
        TextView mActorsTextView;

        SingleViewHolderMovies(View itemView, FlexibleAdapter adapter) {
            super(itemView, adapter);

            mThumbImageView = (ImageView) itemView.findViewById(R.id.thumb);
            mTopTextView = (TextView) itemView.findViewById(R.id.topTextView);
            mBottomTextView = (TextView) itemView.findViewById(R.id.bottomTextView);
            mActorsTextView = (TextView) itemView.findViewById(R.id.actorsTextView);
        }

        @Override
        public void bind(final CoreSearchResultMovies coreSearchResult) {
            super.bind(coreSearchResult);
            // The result is kept in a field, and the loads and texts below read it from there,
            // apart from the top cast and cover lines, which use the parameter.
            mCoreSearchResult = coreSearchResult;

            Picasso.get()
                   .load(mCoreSearchResult.getThumbURLString())
                   .placeholder(R.drawable.cover_placeholder_thumb)
                   .into(mThumbImageView);

            mTopTextView.setText(mCoreSearchResult.getTitle());
            mBottomTextView.setText(mCoreSearchResult.getMatchReleaseDate());
            mActorsTextView.setText(coreSearchResult.getTopCast());

            if (!TextUtils.isEmpty(coreSearchResult.getCoverLargeUrl())) {
                mThumbImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getListener() != null) {
                            getListener().shouldShowFullCover(CoreSearchResultsFragmentMovies.this, coreSearchResult.getCoverLargeUrl(), mThumbImageView);
                        }
                    }
                });
            }
            else {
                mThumbImageView.setOnClickListener(null);
                mThumbImageView.setClickable(false);
            }
        }

        @Override
        void updateExists(CoreSearchResultMovies coreSearchResult) {
            setHighLightedIfExists(false, coreSearchResult, false, mTopTextView);
        }
    }

    private class SingleViewHolderFactoryMovies extends ViewHolderFactory<SingleViewHolderMovies> {

        @Override
        public SingleViewHolderMovies getNewViewHolder(View view, FlexibleAdapter adapter) {
            return new SingleViewHolderMovies(view, adapter);
        }
    }

    private class CantFindItemMovies extends CantFindItem<CantFindViewHolderMovies> {

        CantFindItemMovies(CoreFragment.ViewHolderFactory<CantFindViewHolderMovies> cantFindViewHolderFactory) {
            super(cantFindViewHolderFactory);
        }
    }

    private class CantFindViewHolderFactoryMovies extends CoreFragment.ViewHolderFactory<CantFindViewHolderMovies> {

        @Override
        public CantFindViewHolderMovies getNewViewHolder(View view, FlexibleAdapter adapter) {
            return new CantFindViewHolderMovies(view, adapter);
        }
    }

    private class CantFindViewHolderMovies extends CantFindViewHolder {

        private TextView mTextView;

        CantFindViewHolderMovies(View itemView, FlexibleAdapter adapter) {
            super(itemView, adapter);

            mTextView = (TextView) itemView.findViewById(R.id.topTextView);
        }

        @Override
        public void bind() {
            super.bind();

            // Every "can't find" row shows the same fixed prompt, whatever the search returned.
            mTextView.setText("Not found? Add this movie manually");
        }
    }

    @Override
    protected CantFindItem getNewCantFindItem() {
        return new CantFindItemMovies(mCantFindViewHolderFactoryMovies);
    }
}
