/*
 * Runs a movie title search for a barcode that gave no match and lets the user pick a result or
 * add the movie by hand. createSearch turns the text field into a CoreSearchMovies title search,
 * and the base class shows it through the two adapters defined here. The instant-search adapter
 * shows quick suggestions plus a show-all row. The full-results adapter adds a can't-find row that
 * opens the edit screen with request code 45. When that screen returns data, onActivityResult
 * passes its result code and data to the host activity and closes it.
 */
package com.renvinia.android.add;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.renvinia.android.AppConstants;
import com.renvinia.android.CoreSearch;
import com.renvinia.android.CoreSearchMovies;
import com.renvinia.android.CoreSearchResultMovies;
import com.renvinia.android.MoviePrefs;
import com.renvinia.android.edit.EditActivity;
import com.renvinia.android.edit.EditPrefillValuesMovies;
import com.renvinia.android.iap.IapHelper;
import com.renvinia.android.search.CoreSearchParametersBase;
import com.renvinia.android.search.CoreSearchParametersTitleSearch;
import com.renvinia.android.search.InstantSearchManagerMovies;
import com.renvinia.android.search.InstantSearchResultMovie;
import com.google.inject.Inject;
import com.google.inject.Injector;

public class SearchMissingBarcodeFragmentMovies extends SearchMissingBarcodeFragment {

    @Inject private Injector mInjector;
    @Inject private AppConstants mAppConstants;
    @Inject private MoviePrefs mMoviePrefs;
    @Inject private IapHelper mIapHelper;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    protected CoreSearch createSearch() {
        // Returns null when the field is empty or the fragment has no context, so no search object
        // is built.
        String searchTerm = mSearchEditText.getText().toString();
        Context context = getContext();

        if (context == null || TextUtils.isEmpty(searchTerm)) {
            return null;
        }

        CoreSearchMovies coreSearchMovies = mInjector.getInstance(CoreSearchMovies.class);
        // Parameters combine the base settings, the preferred data language code, the search term,
        // the adult-search flag, three fixed flags and the audience rating region.
        CoreSearchParametersBase coreSearchParametersBase = new CoreSearchParametersBase(context, mIapHelper, mMoviePrefs);
        coreSearchMovies.setCoreSearchParameters(new CoreSearchParametersTitleSearch(
                coreSearchParametersBase,
                mMoviePrefs.getPreferredDataLanguage().getCode(),
                searchTerm,
                mMoviePrefs.getAdultSearchEnabled(),
                true,
                false,
                true,
                mMoviePrefs.getCurrentAudienceRatingRegion()));

        // The title is read from the field again and matches searchTerm, since both reads happen
        // in the same call.
        coreSearchMovies.setTitle(mSearchEditText.getText().toString());
        coreSearchMovies.setQueryType(CoreSearchMovies.QueryType.MOVIE_SEARCH);

        return coreSearchMovies;
    }

    @Override
    protected InstantSearchAdapter getInstantSearchAdapter() {
        // Returns a field initialized at construction, so it is never null once the fragment
        // exists.
        return mInstantSearchAdapter;
    }

    @Override
    protected CoreSearchResultAdapter getCoreSearchResultAdapter() {
        return mCoreSearchResultCantFindAdapter;
    }

    /**
     * Full-results adapter with its own view holder for the can't-find row, bound to a fixed
     * prompt.
     */
    private CoreSearchResultCantFindAdapter<MovieSearchResultViewHolder, SearchResultCantFindViewHolder, CoreSearchResultMovies> mCoreSearchResultCantFindAdapter = new CoreSearchResultCantFindAdapter<MovieSearchResultViewHolder, SearchResultCantFindViewHolder, CoreSearchResultMovies>() {
        @Override
        public SearchResultCantFindViewHolder getNewCantFindViewHolder(ViewGroup parent) {
            return SearchResultCantFindViewHolder.getNewViewHolder(parent);
        }

        @Override
        public MovieSearchResultViewHolder getNewSearchResultViewHolder(ViewGroup parent) {
            return MovieSearchResultViewHolder.newMovieSearchResultViewHolder(parent);
        }

        @Override
        public void bindViewHolder(SearchResultCantFindViewHolder holder) {
            holder.getTextView().setText("Not found? Add this movie manually...");
        }

        @Override
        public void bindViewHolder(MovieSearchResultViewHolder holder, CoreSearchResultMovies searchResult) {
            holder.bind(searchResult);
        }

        @Override
        public void didSelectCantFind() {
            // Opens the edit activity in single-add mode with option index 0, prefilled with the
            // typed text and the barcode. Code 45 is the value onActivityResult checks.
            Intent intent = new Intent(getActivity(), mAppConstants.getEditActivityClass());
            intent.putExtra("INTENT_EXTRA_EDIT_MODE", EditActivity.EditMode.SINGLE_ADD);
            intent.putExtra("INTENT_EXTRA_ADD_OPTION_INDEX", 0);
            intent.putExtra("INTENT_EXTRA_PREFILL", new EditPrefillValuesMovies(mSearchEditText.getText().toString(), mBarcode));
            // 45: request code for adding manually
            startActivityForResult(intent, 45);
        }

        @Override
        public void didSelectResult(CoreSearchResultMovies coreSearchResultMovies) {
            // The chosen result goes to the base class's pickSearchResult.
            pickSearchResult(coreSearchResultMovies);
        }
    };

    /**
     * Instant-search adapter whose selection callbacks forward to the fragment's own methods.
     */
    private InstantSearchAdapter<InstantSearchResultMovie, InstantSearchResultViewHolderMovies, InstantSearchAdapter.DefaultShowAllViewHolder> mInstantSearchAdapter = new InstantSearchAdapter<InstantSearchResultMovie, InstantSearchResultViewHolderMovies, InstantSearchAdapter.DefaultShowAllViewHolder>() {

        @Override
        public InstantSearchResultViewHolderMovies getNewResultViewHolder(ViewGroup viewGroup) {
            return InstantSearchResultViewHolderMovies.newInstantSearchViewHolder(viewGroup);
        }

        @Override
        public DefaultShowAllViewHolder getNewShowAllViewHolder(ViewGroup viewGroup) {
            return DefaultShowAllViewHolder.newViewHolder(viewGroup);
        }

        @Override
        public void didSelectResult(InstantSearchResultMovie instantSearchResultMovie) {
            // The qualified this is required: the adapter has a method with the same name, so an
            // unqualified call would call itself forever.
            SearchMissingBarcodeFragmentMovies.this.didSelectResult(instantSearchResultMovie);
        }

        @Override
        public void didSelectShowAll() {
            SearchMissingBarcodeFragmentMovies.this.didSelectShowAll();
        }

        @Override
        public void bindResult(InstantSearchResultViewHolderMovies instantSearchResultViewHolderMovies, InstantSearchResultMovie instantSearchResultMovie) {
            instantSearchResultViewHolderMovies.bindInstantSearchResult(instantSearchResultMovie);
        }

        @Override
        public void bindShowAll(DefaultShowAllViewHolder defaultShowAllViewHolder) {
            // For a typed term such as matrix, the label reads: Show all results for "matrix".
            defaultShowAllViewHolder.mTextView.setText("Show all results for \"" + mSearchEditText.getText().toString() + "\"");
        }

    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a manual-add return carrying data closes the host. If it comes back without data,
        // the user stays on the search screen.
        if (requestCode == 45 && data != null) {
            getActivity().setResult(resultCode, data);
            getActivity().finish();
        }
    }

    @Override
    public InstantSearchHelper.InstantSearchSettings getInstantSearchSettings() {
        // Instant search uses the adult-search preference plus three fixed flags.
        return new InstantSearchManagerMovies.InstantSearchSettingsMovies(mMoviePrefs.getAdultSearchEnabled(), true, true, false);
    }
}
