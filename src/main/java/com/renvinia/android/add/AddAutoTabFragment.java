/*
 * Provides an abstract base fragment for an add tab that runs online searches and passes the
 * chosen results to its host activity. In onCreate it reads shared helpers from the application
 * instance, binds its dialog listeners by tag, and re-attaches itself to any account dialog
 * already in the child fragment manager. On resume it may insert a onboarding overlay into a
 * fragment the subclass picks. Nested layout managers keep splitter positions in Prefs under a key
 * each subclass supplies: they restore when the view is created and save when a drag ends. When a
 * search ends, the tab listener is told first, then error codes become dialogs or open the
 * purchase screen.
 */
package com.renvinia.android.add;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.renvinia.R;
import com.renvinia.android.AppConstants;
import com.renvinia.android.CLZApplication;
import com.renvinia.android.CoreSearch;
import com.renvinia.android.CoreSearchResult;
import com.renvinia.android.activity.AddAutoActivity;
import com.renvinia.android.enums.CollectionStatus;
import com.renvinia.android.fragment.AccountDialogFragment;
import com.renvinia.android.fragment.RoboORMSherlockFragment;
import com.renvinia.android.fragment.ThreeButtonDialogFragment;
import com.renvinia.android.iap.IapHelper;
import com.renvinia.android.interf.AddTab;
import com.renvinia.android.search.SearchResponse;
import com.renvinia.android.util.CLZResponse;
import com.renvinia.android.util.FilePathHelper;
import com.renvinia.android.util.Prefs;
import com.renvinia.android.view.DraggableSplitView;
import com.renvinia.android.view.DraggableSplitViewListener;

import java.util.List;

@Deprecated
public abstract class AddAutoTabFragment extends RoboORMSherlockFragment implements AddTab, CoreSearch.CoreSearchListener, AccountDialogFragment.AccountDialogFragmentListener
{
  /**
   * Set from outside through setAddTabListener and may still be null, so coreSearchDidEnd and
   * shouldAddSearchResults check it before use.
   */
  protected AddAutoActivity.AddTabListener mAddTabListener;

  /**
   * Stays null until onResume inflates the overlay, which is why hideOnboardingView checks for
   * null.
   */
  private ViewGroup mOnboardingView = null;
  /**
   * Set before inflating, so each fragment instance tries to show the overlay at most once even
   * though onResume runs many times. It is not saved in the bundle, so a recreated fragment asks
   * shouldShowOnboardingView again.
   */
  private boolean mDidAddOnboardingView = false;
  /**
   * These helpers are assigned in onCreate and are null before it, so the layout managers' use of
   * mPrefs depends on onCreate having run first.
   */
  private AppConstants mAppConstants;
  private IapHelper mIapHelper;
  private FilePathHelper mFilePathHelper;
  private Prefs mPrefs;

  // Helper
  public abstract class LayoutManager implements DraggableSplitViewListener
  {
    /**
     * Found by id in onViewCreated; each is null if the inflated layout has no view with that id.
     */
    ViewGroup mRootViewGroup;
    ViewGroup mContentViewGroup;

    /**
     * Looks up the stored settings under this layout's key and passes them to
     * restoreSplitterPositions. The save path checks the same lookup for null, so overrides of
     * restore should expect null when nothing has been stored yet.
     */
    void onViewCreated(View view)
    {
      mRootViewGroup = (ViewGroup) view.findViewById(R.id.addAutoRoot);
      mContentViewGroup = (ViewGroup) view.findViewById(R.id.addAutoContent);

      Prefs.AddAutoSplitterSettings settings = mPrefs.getAddAutoSplitterSettingsForID(getAddAutoSplitterSettingsId());
      restoreSplitterPositions(settings);
    }

    /**
     * Key for this layout's stored splitter settings; two layouts that share a key would overwrite
     * each other's positions.
     */
    abstract String getAddAutoSplitterSettingsId();

    abstract int getLayoutResourceId();

    /**
     * No-op by default; only managers that own a splitter override restore and save.
     */
    void restoreSplitterPositions(Prefs.AddAutoSplitterSettings inSettings)
    {
      // don't restore
    }

    void saveSplitterPositions(Prefs.AddAutoSplitterSettings inOutSettings)
    {
      // don't save
    }

    abstract void showDetailsFragment();

    void onViewDestroy()
    {
    }

    abstract void showImageFullScreen(String inPath);

    /**
     * Reads the current configuration on each call, so the answer follows rotation.
     */
    boolean isInPortraitMode()
    {
      return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    abstract void loadSearchResultInDetailsFragment(CoreSearchResult inCoreSearchResult);

    // Draggable SPlit delegates
    @Override
    public void onDraggableSplitViewDidStartDragging(DraggableSplitView splitView)
    {
    }

    /**
     * Passing the split view as parent with attachToRoot false gives each handle that parent's
     * layout params without adding it to the parent here.
     */
    void setDragViews(DraggableSplitView inSplitView)
    {
      inSplitView.setHorizontalDragView(LayoutInflater.from(inSplitView.getContext()).inflate(R.layout.view_drag_horizontal, inSplitView, false));
      inSplitView.setVerticalDragView(LayoutInflater.from(inSplitView.getContext()).inflate(R.layout.view_drag_vertical, inSplitView, false));
    }

    /**
     * Read-modify-write: existing settings are loaded so values not touched by this save survive,
     * and a new object is made only when none is stored. For example, a landscape drag updates
     * only the landscape slot while the stored portrait value is kept.
     */
    @Override
    public void onDraggableSplitViewDidEndDragging(DraggableSplitView splitView)
    {
      // get settings, create new settings if needed
      Prefs.AddAutoSplitterSettings settings = mPrefs.getAddAutoSplitterSettingsForID(getAddAutoSplitterSettingsId());
      if (settings == null)
        settings = new Prefs.AddAutoSplitterSettings();
      saveSplitterPositions(settings);
      mPrefs.setAddAutoSplitterSettingsForID(settings, getAddAutoSplitterSettingsId());
    }

    @Override
    public void onDraggableSplitViewDidDrag(DraggableSplitView splitView)
    {
    }
  }

  /**
   * Tablet layouts add a split view whose position is stored per orientation.
   */
  abstract class TabletLayoutManager extends LayoutManager
  {
    DraggableSplitView mSplitView1;

    @Override
    void onViewCreated(View view)
    {
      // The split view is built before super.onViewCreated because super calls
      // restoreSplitterPositions, and an override reading mSplitView1 would find it null
      // otherwise. It is not added to any view hierarchy here.
      mSplitView1 = new DraggableSplitView(view.getContext());
      mSplitView1.setListener(this);

      setDragViews(mSplitView1);
      super.onViewCreated(view);
    }

    /**
     * Stores the first splitter's position in the slot for the current orientation, so portrait
     * and landscape keep separate positions.
     */
    @Override
    void saveSplitterPositions(Prefs.AddAutoSplitterSettings inOutSettings)
    {
      super.saveSplitterPositions(inOutSettings);
      if (isInPortraitMode())
        inOutSettings.setSpl1Portrait(mSplitView1.getSplitPosition());
      else
        inOutSettings.setSpl1Landscape(mSplitView1.getSplitPosition());
    }
  }

  /**
   * Phone layouts add no splitter and keep the base no-op save and restore.
   */
  protected abstract class PhoneLayoutManager extends LayoutManager
  {
    @Override
    void onViewCreated(View view)
    {
      super.onViewCreated(view);
    }
  }

  enum Layout {
    TABLET_LANDSCAPE,
    TABLET_PORTRAIT,
    PHONE
  }

  /**
   * Masks screenLayout down to its size bits. Only x-large screens count as tablets: a large
   * screen in landscape returns PHONE, and so does an x-large screen whose orientation is neither
   * portrait nor landscape.
   */
  protected Layout determineLayout()
  {
    int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    int orientation = getResources().getConfiguration().orientation;
    if (screenSize >= Configuration.SCREENLAYOUT_SIZE_XLARGE && orientation == Configuration.ORIENTATION_LANDSCAPE)
    {
      // x-large tablet in landscape
      return Layout.TABLET_LANDSCAPE;
    }
    else if (screenSize >= Configuration.SCREENLAYOUT_SIZE_XLARGE && orientation == Configuration.ORIENTATION_PORTRAIT)
    {
      // x-large tablet in portrait
      return Layout.TABLET_PORTRAIT;
    }
    else
    {
      // phone, or one of the "normal", "small" or "large" screens
      return Layout.PHONE;
    }
  }

  protected IapHelper getIAPHelper()
  {
    return mIapHelper;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);

    // The layout id comes from the subclass; the value returned by super.onCreateView is ignored.
    int layoutResourceId = getLayoutResourceId();
    return inflater.inflate(layoutResourceId, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // The helpers are read before the dialog bindings below, because the listeners they bind use
    // mAppConstants once a button is pressed.
    mPrefs = CLZApplication.Companion.getInstance().getPrefs();
    mAppConstants = CLZApplication.Companion.getInstance().getAppConstants();
    mIapHelper = CLZApplication.Companion.getInstance().getIapHelper();
    mFilePathHelper = CLZApplication.Companion.getInstance().getFilePathHelper();

    ThreeButtonDialogFragment.bindListener(getChildFragmentManager(), FRAGMENT_TAG_INVALID_USER_ERROR, mOnInvalidUserErrorListener);
    ThreeButtonDialogFragment.bindListener(getChildFragmentManager(), FRAGMENT_TAG_INVALID_LOGIN_ERROR, mOnInvalidLoginErrorListener);
    ThreeButtonDialogFragment.bindListener(getChildFragmentManager(), FRAGMENT_TAG_INVALID_RIGHTS, mOnInvalidRightsErrorListener);

    // This tag must match the one used when the login listener shows the dialog.
    AccountDialogFragment fragment = (AccountDialogFragment) getChildFragmentManager().findFragmentByTag("FRAGMENT_TAG_ACCOUNT_DIALOG");
    if (fragment != null)
    {
      fragment.setAccountDialogFragmentListener(this);
    }
  }

  public void hideOnboardingView()
  {
    // Hides rather than removes, so the overlay stays in the fragment it was added to, and
    // mDidAddOnboardingView stops it from being inflated again.
    if (mOnboardingView != null)
    {
      mOnboardingView.setVisibility(View.GONE);
    }
  }

  abstract boolean shouldShowOnboardingView();
  abstract int getOnboardingLayoutId();
  abstract String getOnboardingText();
  abstract int getOnboardingLeftMarginDp();
  abstract int getOnboardingTopMarginDp();
  abstract OnboardingViewAddable getFragmentForOnboarding();
  abstract void userDidDismissOnboardingView();

  // lifecycle
  @Override
  public void onResume()
  {
    super.onResume();

    if (!mDidAddOnboardingView)
    {
      if (shouldShowOnboardingView())
      {
        mDidAddOnboardingView = true;

        // getView() is expected to be non-null here because onResume comes after onCreateView. The
        // overlay is inflated against the root for layout params but not attached;
        // getFragmentForOnboarding places it using the dp margins.
        LayoutInflater inflater = LayoutInflater.from(getView().getContext());
        mOnboardingView = (ViewGroup) inflater.inflate(getOnboardingLayoutId(), (ViewGroup) getView(), false);

        TextView onboardingTextView = (TextView) mOnboardingView.findViewById(R.id.onboardingTextView);
        onboardingTextView.setText(getOnboardingText());

        TextView dismissButton = (TextView) mOnboardingView.findViewById(R.id.onboardingDismissButton);
        dismissButton.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            // The subclass is told about the dismissal before the overlay is hidden.
            userDidDismissOnboardingView();
            hideOnboardingView();
          }
        });

        getFragmentForOnboarding().addOnboardingView(mOnboardingView, getOnboardingLeftMarginDp(), getOnboardingTopMarginDp());
      }
    }
  }

  /* AddTab interface */

  public AddAutoActivity.AddTabListener getAddTabListener()
  {
    return mAddTabListener;
  }

  @Override
  public void setAddTabListener(AddAutoActivity.AddTabListener listener)
  {
    mAddTabListener = listener;
  }

  @Override
  abstract public boolean shouldLockPortrait();

  /**
   * No-op default; subclasses that support instant search override it.
   */
  @Override
  public void setInstaSearchParameters(String inTitle, String inIssue)
  {
    // do nothing
  }

  @Override
  abstract public boolean popBackStack();

  @Override
  abstract public void willBecomeInactive();

  @Override
  abstract public void willBecomeActive();

  @Override
  public void setBlockScanning(boolean inBlock)
  {
    // do nothing
  }

  @Override
  abstract public String getAddActionForAnalytics();

  @Override
  public void navigateToSearchable()
  {
  }

  /**
   * Hook for subclasses to adjust results before adding; empty here.
   */
  protected void prepareSearchResultsForAdding(List<CoreSearchResult> inCoreSearchResults)
  {
    // do nothing, can be overridden
  }

  @Override
  abstract public Fragment getFragment();

  @Override
  abstract public void clearSearchAndFocusKeyboard();

  @Override
  abstract public boolean isLoading();

  @Override
  abstract public boolean isInActionMode();

  @Override
  abstract public int getNumberOfUnsavedBarcodeResults();

  @Override
  abstract public String getAddTabTitle();

  /* CoreSearchListener interface */

  @Override
  public void coreSearchDidStart(CoreSearch coreSearch)
  {
    // Any search start hides the overlay.
    hideOnboardingView();
  }

  @Override
  public void coreSearchDidEnd(CoreSearch coreSearch, CLZResponse response)
  {
    // The listener is told whatever the result, before any error handling; response must be
    // non-null because isError is called on it unconditionally.
    if (getAddTabListener() != null)
    {
      getAddTabListener().didChangeSelection(this);
    }

    if (response.isError())
    {
      handleResponseError(response);
    }
  }

  private static final String FRAGMENT_TAG_INVALID_USER_ERROR = "FRAGMENT_TAG_INVALID_USER_ERROR";
  private static final String FRAGMENT_TAG_INVALID_LOGIN_ERROR = "FRAGMENT_TAG_INVALID_LOGIN_ERROR";
  private static final String FRAGMENT_TAG_INVALID_RIGHTS = "FRAGMENT_TAG_INVALID_RIGHTS";

  /**
   * Converts the raw code to a SearchResponse. The isAdded guard matters because showing a dialog
   * needs the child fragment manager; when the fragment is detached, the error is dropped.
   */
  void handleResponseError(CLZResponse response)
  {
    SearchResponse searchResponse = SearchResponse.getResponseForCode(response.getResponseCode());

    if (isAdded())
    {
      if (searchResponse == SearchResponse.INVALID_USER)
      {
        ThreeButtonDialogFragment.newInstance("Subscription required", "In order to use this online feature you need a valid subscription.",
          "Manage subscriptions", null, "Cancel",
          mOnInvalidUserErrorListener).show(getChildFragmentManager(), FRAGMENT_TAG_INVALID_USER_ERROR);
      }
      else if (searchResponse == SearchResponse.INVALID_LOGIN || response.getResponseCode() == 401)
      {
        ThreeButtonDialogFragment.newInstance("Not logged in", "Incorrect username/password combination",
          "Open login screen", null, "Cancel",
          mOnInvalidLoginErrorListener).show(getChildFragmentManager(), FRAGMENT_TAG_INVALID_LOGIN_ERROR);
      }
      else if (searchResponse == SearchResponse.INVALID_RIGHTS)
      {
        // Same text as the invalid-user case, but with a different tag and listener.
        ThreeButtonDialogFragment.newInstance("Subscription required", "In order to use this online feature you need a valid subscription.",
          "Manage subscriptions", null, "Cancel",
          mOnInvalidRightsErrorListener).show(getChildFragmentManager(), FRAGMENT_TAG_INVALID_RIGHTS);
      }
      else if (searchResponse == SearchResponse.NO_CLZ_ACCOUNT_MATCHING_RECEIPT)
      {
        ThreeButtonDialogFragment.newInstance("Error", "Can't search CLZ Core. To resolve this, please close the app, then restart.").show(getChildFragmentManager());
      }
      else if (searchResponse == SearchResponse.FREE_MODE_SEARCH_LIMIT_EXCEEDED)
      {
        // The purchase screen opens only while an activity is attached; otherwise nothing is
        // shown.
        FragmentActivity activity = getActivity();
        if (activity != null)
        {
          Intent intent = new Intent(activity, mAppConstants.getIapActivityClass());
          startActivityForResult(intent, 3813);
        }
      }
      else
      {
        // Any other error shows the server's own message.
        ThreeButtonDialogFragment.newInstance("Error", response.getResponseMessage()).show(getChildFragmentManager());
      }
    }
  }

  /**
   * Only the positive button gets a handler: it opens the purchase activity. The invalid-rights
   * listener below does the same.
   */
  private ThreeButtonDialogFragment.OnButtonClickListener mOnInvalidUserErrorListener = new ThreeButtonDialogFragment.OnPositiveButtonClickListener()
  {
    @Override
    public void onPositiveButtonClicked(ThreeButtonDialogFragment frag)
    {
      Intent intent = new Intent(getActivity(), mAppConstants.getIapActivityClass());
      startActivity(intent);
    }
  };

  private ThreeButtonDialogFragment.OnButtonClickListener mOnInvalidRightsErrorListener = new ThreeButtonDialogFragment.OnPositiveButtonClickListener()
  {
    @Override
    public void onPositiveButtonClicked(ThreeButtonDialogFragment frag)
    {
      Intent intent = new Intent(getActivity(), mAppConstants.getIapActivityClass());
      startActivity(intent);
    }
  };

  /**
   * Opens the account dialog under the tag that onCreate looks up, so this fragment stays its
   * listener after recreation.
   */
  private ThreeButtonDialogFragment.OnButtonClickListener mOnInvalidLoginErrorListener = new ThreeButtonDialogFragment.OnPositiveButtonClickListener()
  {
    @Override
    public void onPositiveButtonClicked(ThreeButtonDialogFragment frag)
    {
      AccountDialogFragment dialogFragment = new AccountDialogFragment();
      dialogFragment.setAccountDialogFragmentListener(AddAutoTabFragment.this);
      dialogFragment.show(getChildFragmentManager(), "FRAGMENT_TAG_ACCOUNT_DIALOG");
    }
  };

  public void shouldAddSearchResults(List<CoreSearchResult> inCoreSearchResults, CollectionStatus inCollectionStatus, AddSearchResultsServiceOptions inAddSearchResultsOptions)
  {
    // Without a listener, the results are not added; only a toast is shown.
    if (mAddTabListener != null)
      mAddTabListener.shouldAddSearchResults(inCoreSearchResults, inCollectionStatus, inAddSearchResultsOptions);
    else
      Toast.makeText(getContext(), "Error while adding: Code 2", Toast.LENGTH_LONG).show();
  }

  /* AccountDialogFragmentListener interface */

  @Override
  public void didLoginSuccessfully(AccountDialogFragment accountDialogFragment, CLZResponse response)
  {
    // On a successful login the dialog is just closed; the search is not repeated.
    accountDialogFragment.dismiss();
  }

  /**
   * Each subclass builds its add options from the results about to be added.
   */
  abstract AddSearchResultsServiceOptions getAddSearchResultsOptions(List<CoreSearchResult> coreSearchResultList);

  @Override
  abstract public void activityAddedSearchResults(List<CoreSearchResult> coreSearchResults);

  /**
   * Used by onCreateView to pick the fragment's layout.
   */
  abstract int getLayoutResourceId();
}
