/*
 * Base class for an add tab that runs one search from a primary search box and relays the search's
 * progress to the add tab listener. Pressing search or Enter with non-empty text hands the box to
 * the subclass. Full search results arrive in coreSearchDidEnd, are stored, filtered and shown.
 * Instant search results arrive in onComplete, and can optionally auto-select and show details for
 * the first result. Child back stack changes, detail display and tab activation all report a
 * selection change to the listener. The keyboard is shown once on the first resume if the tab was
 * already active when created, or each time the tab becomes active.
 */
package com.renvinia.android.add;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.renvinia.android.CoreSearch;
import com.renvinia.android.CoreSearchResult;
import com.renvinia.android.edit.EditPrefillValues;
import com.renvinia.android.enums.CollectionStatus;
import com.renvinia.android.interf.AddTab;
import com.renvinia.android.search.InstantSearchResult;
import com.renvinia.android.util.CLZResponse;
import com.renvinia.android.util.CLZSnackBar;

import jarjar.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * SR is the result type of the results fragment returned by getCoreSearchResultsFragment. This
 * class is the listener for that results fragment, for instant search loading and for core
 * fragment add requests.
 */
public abstract class AddAutoTabSingleSearchFragment<SR extends CoreSearchResult> extends AddAutoTabFragment implements AddTab, CoreSearchResultsFragment.CoreSearchResultsFragmentListener, InstantSearchResult.ResultLoadListener, CoreFragment.CoreFragmentListener {

    static protected final String FRAGMENT_TAG_RESULTS = "FRAGMENT_TAG_RESULTS";
    static protected final String FRAGMENT_TAG_DETAIL = "FRAGMENT_TAG_DETAIL";
    static protected final String FRAGMENT_TAG_SHOW_COVER = "FRAGMENT_TAG_SHOW_COVER";

    /**
     * Unfiltered list from the last completed core search; it stays null until the first search
     * ends, and reloadCurrentCoreSearchResults re-filters it on each call.
     */
    protected List<CoreSearchResult> mCurrentCoreSearchResults;

    /**
     * First instant-search result when shouldSelectSAYTResult is on; cleared when a core search
     * starts or ends, on every instant completion, and after results are added.
     */
    private CoreSearchResult mSingleSAYTResult;

    /**
     * Read in onCreate, so setActive must be called before creation for the keyboard to appear on
     * the first resume.
     */
    private boolean mIsActive = false;
    /**
     * One-shot flag, set in onCreate and consumed by the first onResume that can show the
     * keyboard.
     */
    private boolean mTryShowKeyboardOnResume = false;

    private InputMethodManager mInputMethodManager;

    /**
     * Applied only to core search results; instant search results are always shown without the
     * add-manually cell.
     */
    private boolean mIncludeAddManuallyCell = true;

    // --- public api ------------------------------------------------------------------------------

    protected abstract EditPrefillValues getEditPrefillValues();

    abstract void showDetailsFragment();

    abstract void loadSearchResultInDetailsFragment(CoreSearchResult searchResult);

    abstract void dismissDetailSheet();

    abstract CoreSearchResultsFragment<SR> getCoreSearchResultsFragment();

    public boolean isActive()
    {
        return mIsActive;
    }

    public void setActive(boolean isActive)
    {
        mIsActive = isActive;
    }

    /**
     * Returns null, not an empty string, when the box or its text is missing.
     */
    protected static String getString(EditText editText)
    {
        if ((editText != null) && (editText.getText() != null)) {
            return editText.getText().toString();
        }

        return null;
    }

    public void setIncludeAddManuallyCell(boolean includeAddManuallyCell)
    {
        mIncludeAddManuallyCell = includeAddManuallyCell;
    }

    @Override
    public Fragment getFragment()
    {
        return this;
    }

    // --- lifecycle callbacks ---------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Cached for the keyboard helpers, so the fragment must be attached to an activity here
        // and the helpers only work after onCreate.
        mInputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // listen for changes to backstack so the tab listener can update the selection
        getChildFragmentManager().addOnBackStackChangedListener(mOnBackStackChangedListener);

        // The keyboard is deferred to onResume because the search box view does not exist yet
        // during onCreate.
        if (mIsActive) {
            mTryShowKeyboardOnResume = true;
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Mirrors the registration in onCreate so the listener does not outlive the fragment.
        getChildFragmentManager().removeOnBackStackChangedListener(mOnBackStackChangedListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Called without a null check, so subclasses must return a results fragment by this point.
        getCoreSearchResultsFragment().setListener(this);
        getCoreSearchResultsFragment().setCoreFragmentListener(this);

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Both conditions are required, and the flag is cleared first, so a later resume never
        // reopens the keyboard.
        if (shouldShowKeyboardOnFirstOpen() && mTryShowKeyboardOnResume) {
            mTryShowKeyboardOnResume = false; // only try it once

            tryShowSoftInputOnMainSearch();
        }
    }

    // --- removing/adding editor action for keyboard events ---------------------------------------

    protected abstract EditText getPrimarySearchBox();

    abstract protected void didEnterActionOnEditText(EditText editText);

    protected void detachEnterActionToTextView(EditText editText)
    {
        editText.setOnEditorActionListener(null);
    }

    protected void attachEnterActionToTextView(final EditText searchBar)
    {
        searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent)
            {
                // The soft keyboard's search button arrives with a null key event, and a hardware
                // Enter arrives as a key event; only its down event counts, so one press submits
                // once.
                if ((i == EditorInfo.IME_ACTION_SEARCH && keyEvent == null) || // search action
                        (keyEvent != null && (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) // Enter key
                        ) {
                    // Empty text is still reported as consumed (true), so Enter on an empty box
                    // does nothing, not even the default editor action.
                    if ((searchBar.getText() != null) && (StringUtils.isNotEmpty(searchBar.getText().toString()))) {
                        didEnterActionOnEditText(searchBar);
                        // Dropping focus after submitting lets the keyboard close and avoids a
                        // second submit.
                        searchBar.clearFocus();
                    }
                    return true; // we consumed this
                }

                return false;
            }
        });
    }

    // --- fragments handling ----------------------------------------------------------------------

    private FragmentManager.OnBackStackChangedListener mOnBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged()
        {
            // Fires on both push and pop, for example when a details fragment opens or closes, so
            // the listener can refresh its selection state.
            if (getAddTabListener() != null) {
                getAddTabListener().didChangeSelection(AddAutoTabSingleSearchFragment.this);
            }
        }
    };

    @Override
    public boolean popBackStack()
    {
        if (!isAdded()) {
            return false;
        }
        // Popping after state is saved would throw IllegalStateException, so the method returns
        // false and the caller handles back itself.
        if ((getChildFragmentManager().getBackStackEntryCount() > 0) && (!getChildFragmentManager().isStateSaved())) {
            getChildFragmentManager().popBackStack();

            return true;
        }

        return false;
    }

    @Override
    public void didSelectSearchResult(CoreSearchResultsFragment coreSearchResultsFragment, CoreSearchResult searchResult)
    {
        // The details container is shown first in every case; results with no XML then leave it
        // without loaded content.
        showDetailsFragment();

        // results without result XML have no details to show
        if (TextUtils.isEmpty(searchResult.getResultXML())) {
            return;
        }

        showDetail(searchResult);
    }

    @Override
    public void didSelectCantFind(CoreSearchResultsFragment coreSearchResultsFragment) {
        EditPrefillValues prefillValues = getEditPrefillValues();

        if (getAddTabListener() != null) {
            getAddTabListener().showAddManually(prefillValues);
        }
    }

    @Override
    public void shouldShowLoadingScreen(CoreSearchResultsFragment coreSearchResultsFragment) {
        if (mAddTabListener != null) {
            mAddTabListener.shouldShowLoading();
        }
    }

    @Override
    public void shouldHideLoadingScreen(CoreSearchResultsFragment coreSearchResultsFragment) {
        if (mAddTabListener != null) {
            mAddTabListener.shouldHideLoading();
        }
    }

    @Override
    public void didChangeSelection(CoreSearchResultsFragment coreSearchResultsFragment)
    {
        if (getAddTabListener() != null) {
            getAddTabListener().didChangeSelection(AddAutoTabSingleSearchFragment.this);
        }
    }

    protected void showDetail(CoreSearchResult coreSearchResult)
    {
        if (isAdded()) {
            // Skipped when detached, because the subclass loader works with child fragments.
            loadSearchResultInDetailsFragment(coreSearchResult);
            if (getAddTabListener() != null) {
                getAddTabListener().didChangeSelection(AddAutoTabSingleSearchFragment.this);
            }
        }
    }

    // --- accessing local searcher callbacks ------------------------------------------------------

    @Override
    public void coreSearchDidStart(CoreSearch coreSearch)
    {
        super.coreSearchDidStart(coreSearch);

        // A new search invalidates any auto-selected instant result.
        mSingleSAYTResult = null;

        if (mAddTabListener != null) {
            mAddTabListener.shouldShowLoading();
        }

        // The keyboard is hidden so it does not cover the results while the search runs.
        hideKeyboard();
    }

    @Override
    public void coreSearchDidEnd(CoreSearch coreSearch, CLZResponse response)
    {
        mSingleSAYTResult = null;

        super.coreSearchDidEnd(coreSearch, response);

        if (mAddTabListener != null) {
            mAddTabListener.shouldHideLoading();
        }

        // analyzeSearchResults sees the raw list before the filter in
        // reloadCurrentCoreSearchResults is applied.
        mCurrentCoreSearchResults = coreSearch.getCoreSearchResults();
        analyzeSearchResults(coreSearch.getCoreSearchResults());

        reloadCurrentCoreSearchResults();

        // Only a successful empty response shows the snackbar; an error response with no results
        // shows nothing here.
        if (!response.isError() && coreSearch.getCoreSearchResults().size() == 0) {
            CLZSnackBar.showSnackBar(getActivity(), "No results found", 0);
        }
    }

    protected void reloadCurrentCoreSearchResults()
    {
        if (getCoreSearchResultsFragment() != null) {
            // The raw cast to ArrayList requires the filter to return an ArrayList instance at
            // runtime; the default filter returns the search's own list unchanged.
            List<CoreSearchResult> cores = getSearchResultsForCurrentFilter(mCurrentCoreSearchResults);
            getCoreSearchResultsFragment().setCoreItems((ArrayList) cores, mIncludeAddManuallyCell);

            // Selection is cleared and the list scrolled to the top so no stale selection or
            // position carries over to the new results.
            getCoreSearchResultsFragment().clearSelection();
            getCoreSearchResultsFragment().scrollToTop();
        }
    }

    @Override
    public void onLoading()
    {
        if (mAddTabListener != null) {
            mAddTabListener.shouldShowLoading();
        }
    }

    @Override
    public void onStopLoading()
    {
        if (mAddTabListener != null) {
            mAddTabListener.shouldHideLoading();
        }
    }

    @Override
    public void onComplete(List<? extends CoreSearchResult> list, CLZResponse response)
    {
        // An error is handled, but the list is still processed, so a non-null list is always
        // required.
        hideOnboardingView();

        mSingleSAYTResult = null;
        if (response.isError()) {
            handleResponseError(response);
        }

        if (list.size() > 0) {
            getCoreSearchResultsFragment().setCoreItems((ArrayList) list, false);

            // Example: with selection enabled and 3 results, item 0 becomes mSingleSAYTResult, the
            // listener is told, and its details load only if it has result XML.
            if (shouldExpandSAYTResult()) {
                getCoreSearchResultsFragment().expandFirstParent();
            }

            if (shouldSelectSAYTResult() && list.size() > 0) {
                mSingleSAYTResult = list.get(0);

                if (getAddTabListener() != null) {
                    getAddTabListener().didChangeSelection(this);
                }

                if (!TextUtils.isEmpty(mSingleSAYTResult.getResultXML())) {
                    showDetail(mSingleSAYTResult);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 45 is handled. Its extras carry the last added id and optional
        // snackbar text, and resultCode is not checked.
        if (requestCode == 45) {
            if ((data != null) && (data.getExtras() != null)) {
                if (getAddTabListener() != null) {
                    // Bundle.getInt returns 0 when the key is absent.
                    getAddTabListener().didAddManually(this, data.getExtras().getInt("ACTIVITY_RESULT_LASTADDEDID"));
                }

                String snackBarMessage = data.getExtras().getString("ACTIVITY_RESULT_SNACKBARMESSAGE");
                if (!TextUtils.isEmpty(snackBarMessage)) {
                    CLZSnackBar.showSnackBar(getActivity(), snackBarMessage, 0);
                }
            }
        }
    }

    // --- toggling the on-screen keyboard ---------------------------------------------------------

    protected boolean shouldShowKeyboardOnFirstOpen()
    {
        return true;
    }

    @Override
    public void willBecomeActive()
    {
        // Unlike onCreate, activation shows the keyboard immediately, with no one-shot limit.
        mIsActive = true;

        if (shouldShowKeyboardOnFirstOpen()) {
            tryShowSoftInputOnMainSearch();
        }

        if (getAddTabListener() != null) {
            getAddTabListener().didChangeSelection(AddAutoTabSingleSearchFragment.this);
        }
    }

    @Override
    public void willBecomeInactive()
    {
        // Clearing focus stops an inactive tab from keeping the keyboard's target.
        mIsActive = false;

        if (getPrimarySearchBox() != null) {
            getPrimarySearchBox().clearFocus();
        }
    }

    private void tryShowSoftInputOnMainSearch()
    {
        if (getPrimarySearchBox() != null) {
            getPrimarySearchBox().requestFocus();
            // showSoftInput returns false when the view cannot take input yet; one retry runs 300
            // ms later, and its result is ignored.
            if (!mInputMethodManager.showSoftInput(getPrimarySearchBox(), 0)) {
                // A Handler created this way posts to the calling thread's looper, here the main
                // thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        if (getPrimarySearchBox() != null) {
                            mInputMethodManager.showSoftInput(getPrimarySearchBox(), 0);
                        }
                    }
                }, 300);
            }
        }
    }

    @Override
    public void activityAddedSearchResults(List<CoreSearchResult> searchResults)
    {
        // After an add, every result is deselected, one back stack entry is popped, and the list
        // is reloaded so the shown items reflect the cleared selection.
        mSingleSAYTResult = null;

        for (CoreSearchResult coreSearchResult : searchResults) {
            coreSearchResult.deSelectAll();
        }

        // The same state-saved guard as popBackStack prevents an exception when the add finishes
        // after onSaveInstanceState.
        if ((getChildFragmentManager().getBackStackEntryCount() > 0) && (!getChildFragmentManager().isStateSaved())) {
            getChildFragmentManager().popBackStack();
        }

        if (getCoreSearchResultsFragment() != null) {
            getCoreSearchResultsFragment().reload();
        }

        if (getAddTabListener() != null) {
            getAddTabListener().didChangeSelection(AddAutoTabSingleSearchFragment.this);
        }

        dismissDetailSheet();
    }

    // --- CoreFragmentListener callbacks ----------------------------------------------------------

    @Override
    public void coreFragmentDidStartScrolling(CoreFragment coreFragment)
    {

    }

    @Override
    public void shouldAddSearchResultsFromCoreFragment(CoreFragment coreFragment, List<CoreSearchResult> coreSearchResults, CollectionStatus status)
    {
        // Empty lists are ignored. The prepare hook runs before shouldAddSearchResults, so
        // subclasses can change results before their options are computed.
        if (coreSearchResults.size() > 0) {
            prepareSearchResultsForAdding(coreSearchResults);
            shouldAddSearchResults(coreSearchResults, status, getAddSearchResultsOptions(coreSearchResults));
        }
    }

    @Override
    public void shouldShowAddAutoCollectionStatusDialogFragment(View addButton)
    {
        if (getAddTabListener() != null) {
            getAddTabListener().shouldShowAddAutoCollectionStatusDialogFragment(addButton);
        }
    }

    @Override
    protected void prepareSearchResultsForAdding(List<CoreSearchResult> searchResults)
    {
        // sub classes can override this if they want to change the search results prior to adding it
    }

    protected void hideKeyboard()
    {
        if (getActivity() != null) {
            // The activity content view's window token closes the keyboard whichever view holds
            // focus.
            mInputMethodManager.hideSoftInputFromWindow(getActivity().findViewById(android.R.id.content).getWindowToken(), 0);
        }
    }

    @Override
    public void shouldShowFullCover(CoreSearchResultsFragment coreSearchResultsFragment, String coverImageUrl, View transitionView)
    {
        if (getAddTabListener() != null) {
            getAddTabListener().shouldShowFullCover(this, coverImageUrl, transitionView);
        }
    }

    @Override
    public void navigateToSearchable()
    {
        FragmentManager fragmentManager = getChildFragmentManager();
        // Popping is skipped entirely after state save, for the same reason as in popBackStack.
        if (fragmentManager.isStateSaved()) {
            return;
        }

        while ((fragmentManager.getBackStackEntryCount() > 0)) {
            fragmentManager.popBackStack();
            // popBackStack is asynchronous, so each pop is executed before the count is rechecked;
            // without that, the loop would never see the count drop.
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public void clearSearchAndFocusKeyboard()
    {
        // Assumes the search box exists; unlike the other callers, this one does not check for
        // null.
        getPrimarySearchBox().setText("");

        tryShowSoftInputOnMainSearch();
    }

    @Override
    public boolean isInActionMode()
    {
        // These defaults report no action mode, no unsaved barcode results and no loading for this
        // tab type.
        return false;
    }

    @Override
    public int getNumberOfUnsavedBarcodeResults()
    {
        return 0;
    }

    @Override
    public boolean isLoading()
    {
        return false;
    }

    // --- submission methods for modal add activity -----------------------------------------------

    @Override
    public abstract String getAddActionForAnalytics();

    @Override
    public abstract String getAddTabTitle();

    /**
     * Filter hook applied before core results are displayed; the default shows every result.
     */
    protected List<CoreSearchResult> getSearchResultsForCurrentFilter(List<CoreSearchResult> searchResults)
    {
        return searchResults;
    }

    // --- sub class settings ----------------------------------------------------------------------

    protected boolean shouldSelectSAYTResult()
    {
        // Both instant-search behaviours are off unless a subclass enables them.
        return false;
    }

    protected boolean shouldExpandSAYTResult()
    {
        return false;
    }

    @Override
    public abstract boolean shouldLockPortrait();

    /**
     * Hook called from coreSearchDidEnd with the unfiltered results, before they are displayed.
     */
    protected void analyzeSearchResults(List<CoreSearchResult> coreSearchResults)
    {
        // implemented so classes that need to can analyze search results in coreSearchDidEnd() as soon as they're returned
    }
}
