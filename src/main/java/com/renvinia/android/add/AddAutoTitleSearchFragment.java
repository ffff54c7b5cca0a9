/*
 * Abstract base for an add-by-title search tab that hosts two child fragments, a results list and
 * a detail view, and keeps them in step with searches and selections. A full search runs through
 * coreSearchDidStart and coreSearchDidEnd: the results are stored, filtered and handed to the
 * results fragment. Instant (SAYT) results arrive through onComplete. Picking a result fetches its
 * details when its XML is empty, then hands it to the active layout manager. The tablet manager
 * shows both children in a vertical split; the phone manager pushes the detail onto the child back
 * stack. Loading state goes to the LoadingListener, and selection and back stack changes go to the
 * add-tab listener.
 */
package com.renvinia.android.add;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renvinia.R;
import com.renvinia.android.CoreSearch;
import com.renvinia.android.CoreSearchResult;
import com.renvinia.android.edit.EditActivity;
import com.renvinia.android.edit.EditPrefillValues;
import com.renvinia.android.fragment.AddAutoDetailFragment;
import com.renvinia.android.interf.AddTab;
import com.renvinia.android.interf.LoadingListener;
import com.renvinia.android.search.InstantSearchResult;
import com.renvinia.android.util.CLZResponse;
import com.renvinia.android.util.CLZSnackBar;
import com.renvinia.android.util.Prefs;
import com.renvinia.android.view.DraggableSplitViewOrientation;
import com.google.inject.Inject;
import com.google.inject.Injector;

import jarjar.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * SR fixes the result type used by the results child fragment; subclasses supply the search box,
 * the prefill values and the enter-key action.
 */
public abstract class AddAutoTitleSearchFragment<SR extends CoreSearchResult> extends AddAutoSearchFragment implements AddTab, CoreSearchResultsFragment.CoreSearchResultsFragmentListener, InstantSearchResult.ResultLoadListener
{
	/**
	 * The tags let onViewCreated find child fragments restored by the FragmentManager, so existing
	 * instances are reused rather than added a second time.
	 */
	protected static final String FRAGMENT_TAG_RESULTS = "FRAGMENT_TAG_RESULTS";
	protected static final String FRAGMENT_TAG_DETAIL = "FRAGMENT_TAG_DETAIL";

	private CoreSearchResultsFragment<SR> mCoreSearchResultsFragment;
	private AddAutoDetailFragment mAddAutoDetailFragment;

	/**
	 * Set by setActive, willBecomeActive and willBecomeInactive; onCreate reads it to decide
	 * whether the keyboard should open on the first resume.
	 */
	private boolean mIsActive = false;
	private boolean mTryShowKeyboardOnResume = false;

	public boolean isActive()
	{
		return mIsActive;
	}

	public void setActive(boolean isActive)
	{
		mIsActive = isActive;
	}

	/**
	 * Returns null when the box or its text is null, otherwise the current text.
	 */
	protected static String getString(EditText editText)
	{
		if(editText != null && editText.getText() != null)
			return editText.getText().toString();
		else
			return null;
	}

	/**
	 * The last full, unfiltered list from coreSearchDidEnd, kept so reloadCurrentCoreSearchResults
	 * can reapply the current filter later without searching again.
	 */
	private List<CoreSearchResult> mCurrentCoreSearchResults;
	/**
	 * Only reloadCurrentCoreSearchResults uses this; the instant-search path in onComplete always
	 * passes false.
	 */
	private boolean mIncludeAddManuallyCell = true;

	public void setIncludeAddManuallyCell(boolean includeAddManuallyCell)
	{
		mIncludeAddManuallyCell = includeAddManuallyCell;
	}

	@Override
	public Fragment getFragment()
	{
		return this;
	}

	public CoreSearchResultsFragment<SR> getCoreSearchResultsFragment()
	{
		return mCoreSearchResultsFragment;
	}

	private LoadingListener mLoadingListener;

	@Override
	public void setLoadingListener(LoadingListener loadingListener)
	{
		mLoadingListener = loadingListener;
	}

	@Inject
	private Prefs mPrefs;
	@Inject
	private Injector mInjector;
	@Inject
	private InputMethodManager mInputMethodManager;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Registered here and removed in onDestroy; each push or pop of the child back stack (such
		// as the phone detail page) tells the add-tab listener the selection may have changed.
		getChildFragmentManager().addOnBackStackChangedListener(mOnBackStackChangedListener);

		// Only a tab that is already active when it is created arms the flag; onResume consumes it
		// once.
		if(mIsActive) // hack so we show keyboard on first load
		{
			mTryShowKeyboardOnResume = true;
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		getChildFragmentManager().removeOnBackStackChangedListener(mOnBackStackChangedListener);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// The unchecked cast reuses a results fragment restored under its tag after recreation.
		mCoreSearchResultsFragment = (CoreSearchResultsFragment<SR>) getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_RESULTS);
		if(mCoreSearchResultsFragment == null)
		{
			// A fresh instance is not attached yet; the layout managers add it to the child
			// FragmentManager.
			mCoreSearchResultsFragment = mInjector.getInstance(CoreSearchResultsFragment.class);
		}
		mCoreSearchResultsFragment.setAddListener(this);
		mCoreSearchResultsFragment.setListener(this);

		mAddAutoDetailFragment = (AddAutoDetailFragment) getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_DETAIL);
		if(mAddAutoDetailFragment == null)
		{
			mAddAutoDetailFragment = mInjector.getInstance(getAddAutoDetailFragmentClass());
		}
		mAddAutoDetailFragment.setAddListener(this);

		// Both child fields are set before the superclass step runs, so they are already assigned
		// for any code that depends on that step.
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The flag is cleared before showing, so the keyboard opens at most once per creation.
		if(shouldShowKeyboardOnFirstOpen() && mTryShowKeyboardOnResume)
		{
			mTryShowKeyboardOnResume = false;
			tryShowSoftInputOnMainSearch();
		}
	}

	protected void detachEnterActionToTextView(EditText searchBar)
	{
		searchBar.setOnEditorActionListener(null);
	}

	protected void attachEnterActionToTextView(final EditText searchBar)
	{
		searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(final TextView v, int actionId, KeyEvent event)
			{
				// Fires on the IME search action or on a hardware Enter key-down. It returns true
				// even for empty text, so an empty query is consumed and does nothing. Other
				// actions return false and keep default handling.
				if ((actionId == EditorInfo.IME_ACTION_SEARCH) || ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))
				{
					if((searchBar.getText() != null) && (StringUtils.isNotEmpty(searchBar.getText().toString())))
						didEnterActionOnEditText(searchBar);
					return true;
				}

				return false;
			}
		});
	}

	protected abstract void didEnterActionOnEditText(EditText searchBar);

	/**
	 * Override to supply a specialised detail fragment; both onViewCreated and the phone
	 * showDetails create it through the injector.
	 */
	protected Class<? extends AddAutoDetailFragment> getAddAutoDetailFragmentClass()
	{
		return AddAutoDetailFragment.class;
	}

	@Override
	public boolean popBackStack()
	{
		// Pops only when there is an entry and the state is not yet saved, because popping after
		// state is saved would throw. It returns true only when a pop was queued, so the caller
		// knows back was handled here.
		if(getChildFragmentManager().getBackStackEntryCount() > 0 && !getChildFragmentManager().isStateSaved())
		{
			getChildFragmentManager().popBackStack();
			return true;
		}

		return false;
	}

	// add::CoreSearchResultsFragmentListener:

	@Override
	public void didSelectSearchResult(CoreSearchResultsFragment caller, final CoreSearchResult coreSearchResult)
	{
		// Empty result XML means the details have not been fetched. They are fetched under a
		// loading indicator and then shown; otherwise the result is shown at once.
		if(TextUtils.isEmpty(coreSearchResult.getResultXML()))
		{
			coreSearchResult.searchDetails(getContext(), getIAPHelper(), mPrefs, new CoreSearchResult.CoreSearchResultDetailListener()
			{
				@Override
				public void coreDetailSearchDidStart(CoreSearchResult result) {
					if(mLoadingListener != null)
						mLoadingListener.shouldShowLoading();
				}

				@Override
				public void coreDetailSearchDidFinish(CoreSearchResult result, CLZResponse response)
				{
					if(mLoadingListener != null)
						mLoadingListener.shouldHideLoading();

					showDetail(result);
				}
			});
		}
		else
		{
			showDetail(coreSearchResult);
		}
	}

	@Override
	public void didSelectCantFind(CoreSearchResultsFragment caller)
	{
		// Opens the editor in add mode with option index 0; request code 45 routes the reply to
		// onActivityResult, and prefill values are attached only when present.
		Intent addIntent = new Intent(getActivity(), EditActivity.class);
		addIntent.putExtra("INTENT_EXTRA_ADD_MODE", true);
		addIntent.putExtra("INTENT_EXTRA_ADD_OPTION_INDEX", 0);

		EditPrefillValues editPrefillValues = getEditPrefillValues();
		if(editPrefillValues != null)
			addIntent.putExtra("INTENT_EXTRA_PREFILL", editPrefillValues);

		startActivityForResult(addIntent, 45);
	}

	@Override
	public void shouldShowLoadingScreen(CoreSearchResultsFragment caller)
	{
		if(mLoadingListener != null)
			mLoadingListener.shouldShowLoading();
	}

	@Override
	public void shouldHideLoadingScreen(CoreSearchResultsFragment caller)
	{
		if(mLoadingListener != null)
			mLoadingListener.shouldHideLoading();
	}

	public void didChangeSelection(CoreSearchResultsFragment caller)
	{
		if(getAddTabListener() != null)
			getAddTabListener().didChangeSelection(AddAutoTitleSearchFragment.this);
	}

	private void showDetail(CoreSearchResult coreSearchResult)
	{
		// The detail callback can arrive after the fragment is detached; without this guard, the
		// layout manager would touch a FragmentManager no longer usable.
		if(!isAdded())
			return;

		getLayoutManager().showDetails(coreSearchResult);

		if(getAddTabListener() != null)
			getAddTabListener().didChangeSelection(AddAutoTitleSearchFragment.this);
	}


	// add::CoreSearchResultsFragmentListener:END

	@Override
	public void coreSearchDidStart(CoreSearch coreSearch)
	{
		super.coreSearchDidStart(coreSearch);

		// A new full search drops any single instant-search selection.
		mSingleSAYTResult = null;
		
		if(mLoadingListener != null)
			mLoadingListener.shouldShowLoading();

		if(getAddTabListener() != null)
			getAddTabListener().didSearch(AddAutoTitleSearchFragment.this);

		hideKeyboard();
	}


	@Override
	public void coreSearchDidEnd(CoreSearch search, CLZResponse response)
	{
		// The detail is cleared both before the superclass step and again after the reload, so it
		// ends empty whatever those steps do.
		mSingleSAYTResult = null;
		if(mAddAutoDetailFragment != null)
		{
			mAddAutoDetailFragment.setCoreSearchResult(null);
		}
		super.coreSearchDidEnd(search, response);

		if(mLoadingListener != null)
			mLoadingListener.shouldHideLoading();

		// The unfiltered list is stored; filtering happens in reloadCurrentCoreSearchResults.
		mCurrentCoreSearchResults = search.getCoreSearchResults();
		analyzeSearchResults(search.getCoreSearchResults());

		reloadCurrentCoreSearchResults();

		if(mAddAutoDetailFragment != null)
			mAddAutoDetailFragment.setCoreSearchResult(null);

		// The message shows only on a successful search with zero results, so an error never also
		// reports "no results".
		if(!response.isError() && search.getCoreSearchResults().size() == 0)
		{
			CLZSnackBar.showSnackBar(getActivity(), "No results found", 0);
		}
	}

	protected void reloadCurrentCoreSearchResults()
	{
		if(mCoreSearchResultsFragment != null)
		{
			// The cast requires the filter hook to return an ArrayList; the default returns its
			// input unchanged. Selection is then cleared and the list scrolled to the top, so
			// stale highlights never carry over.
			List<CoreSearchResult> searchResults = getSearchResultsForCurrentFilter(mCurrentCoreSearchResults);
			mCoreSearchResultsFragment.setCoreItems((ArrayList<CoreSearchResult>) searchResults, mIncludeAddManuallyCell);
			mCoreSearchResultsFragment.clearSelection();
			mCoreSearchResultsFragment.scrollToTop();
		}
	}

	/**
	 * Empty hook; it gets the full, unfiltered list before the results are reloaded.
	 */
	protected void analyzeSearchResults(List<CoreSearchResult> coreSearchResults)
	{
	}

	@Override
	public void onLoading()
	{
		if(mLoadingListener != null)
			mLoadingListener.shouldShowLoading();
	}

	@Override
	public void onStopLoading()
	{
		if(mLoadingListener != null)
			mLoadingListener.shouldHideLoading();
	}

	/**
	 * The first instant-search result, set only when shouldSelectSAYTResult is true; full
	 * searches, new instant results and activityAddedSearchResults reset it.
	 */
	private CoreSearchResult mSingleSAYTResult;

	@Override
	public void onComplete(List<CoreSearchResult> searchResults, CLZResponse response)
	{
		mSingleSAYTResult = null;
		
		// An error is reported, but any results that came with it are still shown below.
		if(response.isError())
		{
			handleResponseError(response);
		}

		// An empty list leaves the previous items in place; the add-manually cell is always left
		// out for instant results.
		if(searchResults.size() > 0)
		{
			mCoreSearchResultsFragment.setCoreItems((ArrayList<CoreSearchResult>) searchResults, false);
			if(shouldExpandSAYTResult())
				mCoreSearchResultsFragment.expandFirstParent();

			if(shouldSelectSAYTResult())
			{
				// reload detail view
				if(searchResults.size() > 0)
				{
					mSingleSAYTResult = searchResults.get(0);
					if(getAddTabListener() != null)
						getAddTabListener().didChangeSelection(AddAutoTitleSearchFragment.this);

					// Details are fetched silently, with no loading indicator. When they arrive,
					// the detail fragment shows that result.
					if(TextUtils.isEmpty(mSingleSAYTResult.getResultXML()))
						mSingleSAYTResult.searchDetails(getContext(), getIAPHelper(), mPrefs, new CoreSearchResult.CoreSearchResultDetailListener()
						{
							@Override
							public void coreDetailSearchDidStart(CoreSearchResult result) { }

							@Override
							public void coreDetailSearchDidFinish(CoreSearchResult result, CLZResponse response)
							{
								if(mAddAutoDetailFragment != null)
									mAddAutoDetailFragment.setCoreSearchResult(result);
							}
						});
				}
			}
			else
			{
				// Without auto-selection, the detail view is cleared so it does not show a result
				// from an earlier list.
				if(mAddAutoDetailFragment != null)
					mAddAutoDetailFragment.setCoreSearchResult(null);
			}
		}
	}

	/**
	 * Hooks default to false; subclasses switch on expanding or selecting the first instant
	 * result.
	 */
	protected boolean shouldExpandSAYTResult()
	{
		return false;
	}

	protected boolean shouldSelectSAYTResult()
	{
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Reacts only to the add-manually request, and only with extras. A missing ID reads as 0
		// through getInt, and the snackbar shows only for a non-empty message.
		if(requestCode == 45 && data != null && data.getExtras() != null)
		{
			if(getAddTabListener() != null)
			{
				int lastAddedID = data.getExtras().getInt("ACTIVITY_RESULT_LASTADDEDID");
				getAddTabListener().didAddManually(AddAutoTitleSearchFragment.this, lastAddedID);
			}

			String snackBarMessage = data.getExtras().getString("ACTIVITY_RESULT_SNACKBARMESSAGE");
			if(!TextUtils.isEmpty(snackBarMessage))
			{
				CLZSnackBar.showSnackBar(getActivity(), snackBarMessage, 0);
			}
		}
	}

	protected abstract EditText getPrimarySearchBox();

	protected abstract EditPrefillValues getEditPrefillValues();

	// AddTab delegate

	@Override
	public void willBecomeActive()
	{
		// Opens the keyboard and notifies the listener each time the tab becomes active.
		mIsActive = true;

		if(shouldShowKeyboardOnFirstOpen())
			tryShowSoftInputOnMainSearch();

		if(getAddTabListener() != null)
			getAddTabListener().didChangeSelection(this);
	}

	@Override
	public void willBecomeInactive()
	{
		mIsActive = false;

		// Clearing focus stops the hidden tab's search box from keeping input focus.
		if(getPrimarySearchBox() != null)
			getPrimarySearchBox().clearFocus();
	}

	private void tryShowSoftInputOnMainSearch()
	{
		if(getPrimarySearchBox() != null)
		{
			getPrimarySearchBox().requestFocus();

			// showSoftInput returns false when the request is not accepted, for example before the
			// box is ready. It then retries once after 300 ms on a Handler bound to the current
			// thread's Looper, re-reading the box in case it is gone.
			if(!mInputMethodManager.showSoftInput(getPrimarySearchBox(), 0))
			{
				// retry after 300 ms
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if(getPrimarySearchBox() != null)
						{
							mInputMethodManager.showSoftInput(getPrimarySearchBox(), 0);
							Log.d("d","d");
						}
					}
				}, 300);
			}
		}
	}

	@Override
	public void activityAddedSearchResults(List<CoreSearchResult> addedSearchResults)
	{
		mSingleSAYTResult = null;
		// Added results are deselected, any detail page on the back stack is popped, and the list
		// is reloaded, so the tab returns to a clean results view.
		for(CoreSearchResult searchResult : addedSearchResults)
			searchResult.deSelectAll();

		if(getChildFragmentManager().getBackStackEntryCount() > 0 && !getChildFragmentManager().isStateSaved())
			getChildFragmentManager().popBackStack();

		if(mCoreSearchResultsFragment != null)
			mCoreSearchResultsFragment.reload();

		if(getAddTabListener() != null)
			getAddTabListener().didChangeSelection(this);
	}

	/**
	 * These fixed answers tell the host this tab never has unsaved edits, action mode, loading
	 * state or a last-added ID of its own.
	 */
	@Override
	public boolean hasUnsavedChanges()
	{
		return false;
	}

	@Override
	public boolean isAddAuto()
	{
		return false;
	}

	public boolean isInActionMode()
	{
		return false;
	}

	@Override
	public boolean isLoading()
	{
		return false;
	}

	public int getNumberOfSelectionsInActionMode()
	{
		return 0;
	}

	public void save()
	{

	}

	public int getLastAddedCollectibleID()
	{
		return 0;
	}

	protected void hideKeyboard()
	{
		if(getActivity() != null)
		{
			// Uses the window token of the activity's content view, so the keyboard hides
			// whichever view holds focus.
			mInputMethodManager.hideSoftInputFromWindow(getActivity().findViewById(android.R.id.content).getWindowToken(), 0);
		}
	}

	/**
	 * Built at construction, so it already exists when onCreate registers it.
	 */
	private FragmentManager.OnBackStackChangedListener mOnBackStackChangedListener = new FragmentManager.OnBackStackChangedListener()
	{
		public void onBackStackChanged()
		{
			if(getAddTabListener() != null)
				getAddTabListener().didChangeSelection(AddAutoTitleSearchFragment.this);
		}
	};

	/**
	 * Identity by default. Overrides must return an ArrayList because
	 * reloadCurrentCoreSearchResults casts the result.
	 */
	protected List<CoreSearchResult> getSearchResultsForCurrentFilter(List<CoreSearchResult> searchResults)
	{
		return searchResults;
	}

	protected boolean shouldShowKeyboardOnFirstOpen()
	{
		return true;
	}

	/**
	 * Adds both children without a container, then hands them to the split view.
	 * executePendingTransactions runs first so both are attached before the split view takes them.
	 */
	abstract class TabletLayoutManagerTitle extends AddAutoSearchFragment.TabletLayoutManager
	{
		@Override
		void onViewCreated(View view)
		{
			super.onViewCreated(view);

			if(getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_RESULTS) == null)
			{
				FragmentTransaction t = getChildFragmentManager().beginTransaction();
				t.add(mCoreSearchResultsFragment, FRAGMENT_TAG_RESULTS);
				t.commit();
			}

			if(getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_DETAIL) == null)
			{
				FragmentTransaction t = getChildFragmentManager().beginTransaction();
				t.add(mAddAutoDetailFragment, FRAGMENT_TAG_DETAIL);
				t.commit();
			}
			getChildFragmentManager().executePendingTransactions();

			mCoreSearchResultsFragment.setSelectionMode(1);

			mContentViewGroup.addView(mSplitView1);
			mSplitView1.setOrientation(DraggableSplitViewOrientation.VERTICAL);
			mSplitView1.setFirstController(mCoreSearchResultsFragment);
			mSplitView1.setSecondController(mAddAutoDetailFragment);

		}

		@Override
		void showDetails(final CoreSearchResult coreSearchResult)
		{
			// On tablet, the detail pane already exists, so showing a result only updates it in
			// place.
			mAddAutoDetailFragment.setCoreSearchResult(coreSearchResult);
		}

		@Override
		void restoreSplitterPositions(Prefs.AddAutoSplitterSettings addAutoSplitterSettings)
		{
			// A stored value of -1, or no settings, keeps the current split; otherwise the stored
			// position for the current orientation is cast to int and applied.
			if(isInPortraitMode())
			{
				if(addAutoSplitterSettings == null || addAutoSplitterSettings.getSpl1Portrait() == -1)
				{
					// no stored position, keep the current split
				}
				else
				{
					mSplitView1.setSplitPosition((int) addAutoSplitterSettings.getSpl1Portrait());
					mSplitView1.requestLayout();
				}

			}
			else // landscape
			{
				if(addAutoSplitterSettings == null || addAutoSplitterSettings.getSpl1Landscape() == -1)
				{
					// no stored position, keep the current split
				}
				else
				{
					mSplitView1.setSplitPosition((int) addAutoSplitterSettings.getSpl1Landscape());
					mSplitView1.requestLayout();
				}
			}
		}

		@Override
		void onViewDestroy()
		{
			// Removal uses commitAllowingStateLoss because view teardown can follow a state save,
			// when a plain commit would throw.
			super.onViewDestroy();

			if(getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_RESULTS) != null)
			{
				FragmentTransaction t = getChildFragmentManager().beginTransaction();
				t.remove(mCoreSearchResultsFragment);
				t.commitAllowingStateLoss();
			}

			if(getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_DETAIL) != null)
			{
				FragmentTransaction t = getChildFragmentManager().beginTransaction();
				t.remove(mAddAutoDetailFragment);
				t.commitAllowingStateLoss();
			}
			getChildFragmentManager().executePendingTransactions();
		}
	}

	/**
	 * On phone, the results fill the content container and the detail replaces the whole root as a
	 * back-stack page.
	 */
	protected abstract class PhoneLayoutManagerTitle extends AddAutoSearchFragment.PhoneLayoutManager
	{
		@Override
		void onViewCreated(View view)
		{
			super.onViewCreated(view);

			if(getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_RESULTS) == null)
			{
				FragmentTransaction t = getChildFragmentManager().beginTransaction();
				t.add(R.id.addAutoContent, mCoreSearchResultsFragment, FRAGMENT_TAG_RESULTS);
				t.commit();
			}
			getChildFragmentManager().executePendingTransactions();
		}

		@Override
		void showDetails(CoreSearchResult coreSearchResult)
		{
			// A detail page is created only when none exists, so repeated taps do not stack pages.
			// Each page is a new injected instance with its own result and listener.
			if(getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_DETAIL) == null)
			{
				AddAutoDetailFragment addAutoDetailFragment = mInjector.getInstance(getAddAutoDetailFragmentClass());
				addAutoDetailFragment.setCoreSearchResult(coreSearchResult);
				addAutoDetailFragment.setAddListener(AddAutoTitleSearchFragment.this);

				// When the activity is finishing or state is saved, the page is dropped, so that
				// tap shows nothing. addToBackStack lets back return to the results, and the four
				// animations cover enter, exit, pop-enter and pop-exit.
				if(getActivity() != null && !getActivity().isFinishing() && !getChildFragmentManager().isStateSaved())
				{
					FragmentTransaction t = getChildFragmentManager().beginTransaction();
					t.addToBackStack(null);
					t.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
					t.replace(R.id.addAutoRoot, addAutoDetailFragment, FRAGMENT_TAG_DETAIL);
					t.commit();
					getChildFragmentManager().executePendingTransactions();

				}
			}
		}

		@Override
		void onViewDestroy()
		{
			super.onViewDestroy();

			// Only the results fragment is removed here; a detail page belongs to the back stack.
			if(getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_RESULTS) != null)
			{
				FragmentTransaction t = getChildFragmentManager().beginTransaction();
				t.remove(mCoreSearchResultsFragment);
				t.commitAllowingStateLoss();
			}
			getChildFragmentManager().executePendingTransactions();
		}
	}
}
