/*
 * A movie title-search tab: typing in the search bar drives an instant-search dropdown, and its
 * "show all" row runs a full background title search whose filters all come from MoviePrefs.
 * onCreate picks a phone or tablet layout manager before calling super, then reuses child
 * fragments found by tag or makes new ones through the injector. onViewCreated wires the dropdown
 * adapter into the instant-search helper, and onDestroyView detaches it again. The "searching for"
 * label is rebuilt on each resume, and both the label and the instant-search cache are refreshed
 * whenever the search-mode dialog reports a change.
 */
package com.renvinia.android.add;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvinia.CLZStringUtils;
import com.renvinia.android.CoreSearch;
import com.renvinia.android.CoreSearchMovies;
import com.renvinia.android.CoreSearchResult;
import com.renvinia.android.MoviePrefs;
import com.renvinia.android.edit.EditPrefillValues;
import com.renvinia.android.edit.EditPrefillValuesMovies;
import com.renvinia.android.fragment.AddAutoDetailFragment;
import com.renvinia.android.search.CoreSearchParametersBase;
import com.renvinia.android.search.CoreSearchParametersTitleSearch;
import com.renvinia.android.search.InstantSearchManagerMovies;
import com.renvinia.android.search.InstantSearchResultMovie;
import com.renvinia.android.util.CLZResponse;
import com.renvinia.javamobile.android.movies.R;
import com.google.inject.Inject;
import com.google.inject.Injector;

import jarjar.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * Registers itself with `this` in two roles: as the settings provider the instant-search helper
 * reads filters from, and as the listener the search-mode dialog calls back.
 */
public class AddAutoTitleSearchFragmentMovies extends AddAutoTabSingleSearchFragment implements InstantSearchHelper.InstantSearchSettingsProvider, PickAddAutoSearchModeDialogFragment.PickAddAutoSearchModeListener {

  /**
   * Source of every search filter used here: adult content, movies, TV series, box sets, data
   * language and audience rating region.
   */
  @Inject private MoviePrefs mPrefs;

  @InjectView(tag = "instantSearchRecyclerView") private RecyclerView mInstantSearchRecyclerView;
  @InjectView(tag = "searchingForButton") private ImageButton mSearchingForButton;
  @InjectView(tag = "searchingForTextView") private TextView mSearchingForTextView;
  @InjectView(tag = "searchBar") private EditText mSearchBar;

  @Inject private InstantSearchHelper mInstantSearchHelper;
  @Inject private Injector mInjector;

  /**
   * Both child fragments are assigned in onCreate and handed to the base class only through the
   * getters above, so they are null before onCreate.
   */
  private CoreSearchResultsFragmentMovies mCoreSearchResultsFragmentMovies;
  private AddAutoDetailFragmentMovies mAddAutoDetailFragmentMovies;

  @Override
  LayoutManager getLayoutManager() {
    return mLayoutManager;
  }

  @Override
  AddAutoDetailFragment getAddAutoDetailFragment() {
    return mAddAutoDetailFragmentMovies;
  }

  @Override
  AddSearchResultsServiceOptions getAddSearchResultsOptions(List<CoreSearchResult> results) {
    // The results list is not consulted; only the box-set-as-single-entry preference shapes the
    // options.
    boolean wants2SidedBoxSetSmart = mPrefs.addBoxSetAsSingleEntry();
    return new AddSearchResultsServiceOptionsMovies(wants2SidedBoxSetSmart);
  }

  @Override
  CoreSearchResultsFragment getCoreSearchResultsFragment() {
    return mCoreSearchResultsFragmentMovies;
  }

  /**
   * The phone and tablet managers share one layout resource and differ only in the splitter
   * settings id, so each form factor keeps its own splitter settings.
   */
  private class PhoneLayoutManagerTitleMovie extends PhoneLayoutManagerTitle {
    @Override
    String getAddAutoSplitterSettingsId() {
      return "SPLITTER_ID_TITLE_PHONE";
    }

    @Override
    int getLayoutResourceId() {
      return R.layout.add_title_search;
    }
  }

  private class TabletLayoutManagerTitleMovie extends TabletLayoutManagerTitle {
    @Override
    String getAddAutoSplitterSettingsId() {
      return "SPLITTER_ID_TITLE_TABLET";
    }

    @Override
    int getLayoutResourceId() {
      return R.layout.add_title_search;
    }
  }

  /**
   * Assigned before super.onCreate, so it is already set for any call to getLayoutManager made
   * while the base class runs its own onCreate.
   */
  private LayoutManager mLayoutManager;

  /**
   * Feeds the dropdown with result rows plus one "show all" row, and routes taps either to a
   * single result or to a full search.
   */
  private InstantSearchAdapter mInstantSearchAdapter = new InstantSearchAdapter<InstantSearchResultMovie,
          InstantSearchResultViewHolderMovies,
          InstantSearchAdapter.DefaultShowAllViewHolder>() {
    @Override
    public InstantSearchResultViewHolderMovies getNewResultViewHolder(ViewGroup parent) {
      return InstantSearchResultViewHolderMovies.newInstantSearchViewHolder(parent);
    }

    @Override
    public InstantSearchAdapter.DefaultShowAllViewHolder getNewShowAllViewHolder(ViewGroup parent) {
      return InstantSearchAdapter.DefaultShowAllViewHolder.newViewHolder(parent);
    }

    @Override
    public void didSelectResult(InstantSearchResultMovie result) {
      // Keyboard and dropdown are closed before the context check, so they close even when the
      // fragment is no longer attached.
      hideKeyboard();
      mInstantSearchHelper.forceHide();
      Context context = getContext();
      if (context == null) {
        return;
      }
      // This fragment is passed as the receiver when the instant result is turned into a core
      // search result.
      result.getCoreSearchResult(context, AddAutoTitleSearchFragmentMovies.this);

    }

    @Override
    public void didSelectShowAll() {
      // A null or empty query does nothing, and the dropdown then stays open; otherwise the
      // dropdown closes and a full search runs on the current text.
      if (mSearchBar.getText() != null && StringUtils.isNotEmpty(mSearchBar.getText().toString())) {
        mInstantSearchHelper.forceHide();
        search(mSearchBar.getText().toString());
      }
    }

    @Override
    public void bindShowAll(InstantSearchAdapter.DefaultShowAllViewHolder viewHolder) {
      // The label echoes the live text, e.g. typing Alien shows: Show all results for "Alien".
      viewHolder.mTextView.setText(
              "Show all results for \"" + mSearchBar.getText().toString() + "\"");
    }

    @Override
    public void bindResult(InstantSearchResultViewHolderMovies viewHolder, InstantSearchResultMovie result) {
      viewHolder.bindInstantSearchResult(result);
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    mLayoutManager = (determineLayout() == Layout.PHONE) ?
                      new PhoneLayoutManagerTitleMovie() :
                      new TabletLayoutManagerTitleMovie();
    super.onCreate(savedInstanceState);

    // After recreation the child fragments are found again by tag and reused; a new instance is
    // made only when none is found, so duplicates are not stacked.
    mCoreSearchResultsFragmentMovies = (CoreSearchResultsFragmentMovies) getChildFragmentManager().findFragmentByTag("FRAGMENT_TAG_RESULTS");
    if (mCoreSearchResultsFragmentMovies == null) {
      mCoreSearchResultsFragmentMovies = mInjector.getInstance(CoreSearchResultsFragmentMovies.class);
    }

    mAddAutoDetailFragmentMovies = (AddAutoDetailFragmentMovies) getChildFragmentManager().findFragmentByTag("FRAGMENT_TAG_DETAIL");
    if (mAddAutoDetailFragmentMovies == null) {
      mAddAutoDetailFragmentMovies = mInjector.getInstance(AddAutoDetailFragmentMovies.class);
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    attachEnterActionToTextView(mSearchBar);

    mInstantSearchRecyclerView.setAdapter(mInstantSearchAdapter);
    mInstantSearchRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    // The root view must be a FrameLayout or this cast fails. Attaching here and detaching in
    // onDestroyView pairs the helper with each view lifetime.
    mInstantSearchHelper.attach((FrameLayout) view, mSearchBar, mInstantSearchRecyclerView, mInstantSearchAdapter);
    mInstantSearchHelper.setInstantSearchSettingsProvider(this);

    mSearchingForButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A fresh dialog is built on each tap, with this fragment as listener so
        // PickAddAutoSearchModeDidChange runs when the mode changes.
        PickAddAutoSearchModeDialogFragment fragment = mInjector.getInstance(PickAddAutoSearchModeDialogFragment.class);
        fragment.setListener(AddAutoTitleSearchFragmentMovies.this);
        fragment.show(getChildFragmentManager(), "mooie ding");
      }
    });
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    mInstantSearchHelper.detach();
  }

  @Override
  public void coreSearchDidStart(CoreSearch coreSearch) {
    super.coreSearchDidStart(coreSearch);
  }

  @Override
  public void coreSearchDidEnd(CoreSearch coreSearch, CLZResponse response) {
    super.coreSearchDidEnd(coreSearch, response);

    // Once a full search ends, the dropdown is closed so it does not cover the results.
    mInstantSearchHelper.forceHide();
  }

  @Override
  protected EditPrefillValues getEditPrefillValues() {
    // The manual-edit form is prefilled with the search bar text as its first value; the second
    // value is left null.
    return new EditPrefillValuesMovies(getString(mSearchBar), null);
  }

  @Override
  protected EditText getPrimarySearchBox() {
    return mSearchBar;
  }

  /**
   * Returns without searching when detached. Otherwise it combines the shared base parameters with
   * language, query, the adult flag, the three type filters and the rating region, then starts a
   * new CoreSearchMovies instance per query with this fragment passed to it.
   */
  private void search(String query) {
    Context context = getContext();
    if (context == null) {
      return;
    }

    CoreSearchParametersBase searchParamBase = new CoreSearchParametersBase(context, getIAPHelper(), mPrefs);
    CoreSearchParametersTitleSearch searchParams = new CoreSearchParametersTitleSearch(searchParamBase,
                                                                                       mPrefs.getPreferredDataLanguage().getCode(),
                                                                                       query,
                                                                                       mPrefs.getAdultSearchEnabled(),
                                                                                       mPrefs.getSearchMovies(),
                                                                                       mPrefs.getSearchBoxSets(),
                                                                                       mPrefs.getSearchTvSeries(),
                                                                                       mPrefs.getCurrentAudienceRatingRegion());
    CoreSearchMovies coreSearch = mInjector.getInstance(CoreSearchMovies.class);
    coreSearch.setCoreSearchParameters(searchParams);
    coreSearch.startSearchingInBackground(context, this);
  }

  @Override
  protected boolean shouldSelectSAYTResult() {
    return true;
  }

  @Override
  public InstantSearchHelper.InstantSearchSettings getInstantSearchSettings() {
    // Built anew on each call from current preferences, so filter changes apply to the next
    // instant lookup without caching settings here.
    return new InstantSearchManagerMovies.InstantSearchSettingsMovies(mPrefs.getAdultSearchEnabled(),
                                                                      mPrefs.getSearchMovies(),
                                                                      mPrefs.getSearchTvSeries(),
                                                                      mPrefs.getSearchBoxSets());
  }

  /**
   * Null-checked because the view may not be injected. Example: movies and box sets enabled gives
   * "movies, box sets"; with no type enabled the text falls back to "movies, tv series".
   */
  void updateSearchingForTextView() {
    if (mSearchingForTextView != null) {

      List<String> searchingForList = new ArrayList<>();
      if (mPrefs.getSearchMovies()) {
        searchingForList.add("movies");
      }

      if (mPrefs.getSearchTvSeries()) {
        searchingForList.add("tv series");
      }

      if (mPrefs.getSearchBoxSets()) {
        searchingForList.add("box sets");
      }

      if (searchingForList.size() == 0) {
        searchingForList.add("movies");
        searchingForList.add("tv series");
      }

      String text = CLZStringUtils.concat(searchingForList, ", ");
      mSearchingForTextView.setText(text);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    updateSearchingForTextView();
  }

  @Override
  public void PickAddAutoSearchModeDidChange(PickAddAutoSearchModeDialogFragment fragment) {
    updateSearchingForTextView();
    // Clearing the cache keeps dropdown results fetched under the old filters from being shown
    // again.
    mInstantSearchHelper.setShouldClearCache();
  }
}
