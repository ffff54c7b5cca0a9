/*
 * Runs the barcode flow of an add screen. A scanned or typed barcode becomes a search that runs in
 * the background, and each search that finishes without error joins a queue that is shared with
 * the list fragment and written to a file after every change. A finished search that can be
 * submitted opens a submit screen, and its outcome comes back through onActivityResult. Chosen
 * results are shown in a detail view. Two layout managers arrange the scanner, list and detail
 * children in draggable split views, one for tablets and one for phones. onCreate must load the
 * queue before onViewCreated hands it to the children.
 */
package com.renvinia.android.add;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renvinia.CLZUtils;
import com.renvinia.CLZXingAndroid.CaptureFragment;
import com.renvinia.R;
import com.renvinia.android.AppConstants;
import com.renvinia.android.CoreSearch;
import com.renvinia.android.CoreSearchResult;
import com.renvinia.android.activity.AddAutoActivity;
import com.renvinia.android.fragment.AddAutoDetailFragment;
import com.renvinia.android.fragment.RoboORMSherlockDialogFragment;
import com.renvinia.android.fragment.ThreeButtonDialogFragment;
import com.renvinia.android.interf.LoadingListener;
import com.renvinia.android.util.CLZResponse;
import com.renvinia.android.util.CLZSnackBar;
import com.renvinia.android.util.FilePathHelper;
import com.renvinia.android.util.ObjectPersister;
import com.renvinia.android.util.Prefs;
import com.renvinia.android.view.DraggableSplitView;
import com.renvinia.android.view.DraggableSplitViewOrientation;
import com.google.inject.Inject;
import com.google.inject.Injector;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.collections4.ListUtils;

/**
 * Subclasses fix the search type CS and supply how a search is created, how duplicates are
 * detected, the submit screen, the help dialog and whether extension barcodes are scanned.
 */
public abstract class AddAutoBarcodeSearchFragment<CS extends CoreSearch> extends AddAutoSearchFragment implements BarcodeScanFragment.BarcodeCaptureListener, CoreSearchFragment.CoreSearchFragmentListener, FragmentManager.OnBackStackChangedListener, BarcodeScanFragment.BarcodeScanFragmentListener {

	@Inject
	private InputMethodManager mInputMethodManager;
	@Inject
	private Vibrator mVibrator;
	@Inject
	private AudioManager mAudioManager;
	@Inject
	private FilePathHelper mFilePathHelper;
	@Inject
	private Prefs mPrefs;
	@Inject
	private AppConstants mAppConstants;
	@Inject
	private Injector mInjector;

	/**
	 * The three child fragments are looked up by tag or created by the injector in onViewCreated,
	 * and the layout managers below read them.
	 */
	private BarcodeScanFragment mBarcodeScanFragment;
	private CoreSearchFragment<CS> mCoreSearchFragment;
	private AddAutoDetailFragment mAddAutoDetailFragment;
	private LoadingListener mLoadingListener;
	private boolean mIsActive = false;
	/**
	 * The queue of finished searches. This same list instance is handed to the list fragment
	 * through setCoreItems, loadQueue replaces it in onCreate, and it is saved after each change.
	 */
	private ArrayList<CS> mCoreSearchList = new ArrayList<>();
	/**
	 * Created in onCreate from the search queue file path, before loadQueue and any saveQueue can
	 * use it.
	 */
	private ObjectPersister<ArrayList<CS>> mSearchQueuePersister;
	private SoundPool mSoundPool;
	private int mBeepSoundID = 0;
	/**
	 * Set to true when a new barcode is accepted and set back to false 1500 ms later by a timer
	 * thread.
	 */
	private boolean mScanTimeOut = false;
	/**
	 * The search whose submit screen is open. It is kept across recreation as its index in the
	 * queue and cleared once onActivityResult has handled the return.
	 */
	private CS mCurrentMissingBarcodeSearch;

	/**
	 * Passed to requestPermissions so the camera request can be told apart.
	 */
	private static final int PERMISSION_REQUEST_CODE_CAMERA = 5673;

	private static final String FRAGMENT_TAG_CONFIRM_DELETE = "FRAGMENT_TAG_CONFIRM_DELETE";
	private static final String STATE_MISSING_BARCODE_SEARCH_INDEX = "STATE_MISSING_BARCODE_SEARCH_INDEX";
	protected static final String FRAGMENT_TAG_SEARCHES = "FRAGMENT_TAG_SEARCHES";
	protected static final String FRAGMENT_TAG_DETAIL = "FRAGMENT_TAG_DETAIL";
	protected static final String FRAGMENT_TAG_SCANNER = "FRAGMENT_TAG_SCANNER";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The persister must exist before loadQueue runs on the next lines.
		mSearchQueuePersister = new ObjectPersister<>(mFilePathHelper.getSearchQueueFileString());
		mSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		mBeepSoundID = mSoundPool.load(getActivity(), R.raw.beep, 1);
		// Removed again in onDestroy so the child manager holds no reference after this fragment
		// is gone.
		getChildFragmentManager().addOnBackStackChangedListener(this);
		loadQueue();
		// The queue is read back from the file, so the pending search is restored by position:
		// with a saved index of 2 and three queued searches it becomes the third one, while -1 or
		// an out-of-range index leaves it null.
		if (savedInstanceState != null) {
			int index = savedInstanceState.getInt(STATE_MISSING_BARCODE_SEARCH_INDEX, -1);
			if (index >= 0 && index < mCoreSearchList.size()) {
				mCurrentMissingBarcodeSearch = mCoreSearchList.get(index);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// indexOf gives -1 when the pending search is null or no longer queued, and onCreate then
		// restores nothing.
		outState.putInt(STATE_MISSING_BARCODE_SEARCH_INDEX, mCoreSearchList.indexOf(mCurrentMissingBarcodeSearch));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getChildFragmentManager().removeOnBackStackChangedListener(this);
		mSoundPool.release();
		mSoundPool = null;
		// The queue is written here only when the fragment is being removed.
		if (isRemoving()) {
			saveQueue();
		}
	}

	protected abstract boolean shouldScanExtensionBarcodes();

	@Override
	public boolean isAddAuto() {
		return false;
	}

	public void save() {}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// After recreation the child manager may still hold the children under their tags, so
		// those are reused; new ones come from the injector so their fields are injected.
		mBarcodeScanFragment = (BarcodeScanFragment) getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_SCANNER);
		if (mBarcodeScanFragment == null) {
			mBarcodeScanFragment = mInjector.getInstance(BarcodeScanFragment.class);
		}
		mBarcodeScanFragment.setBarcodeCaptureListener(this);
		mBarcodeScanFragment.setBarcodeScanFragmentListener(this);
		mBarcodeScanFragment.setExtensionSupport(shouldScanExtensionBarcodes());
		mBarcodeScanFragment.setManualFocusEnabled(mPrefs.getManualFocusEnabled());
		mBarcodeScanFragment.setOptimizeForOneDimensionalScanning(true);

		// The layout managers read these fields, so they are assigned before the superclass call.
		mCoreSearchFragment = (CoreSearchFragment<CS>) getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_SEARCHES);
		if (mCoreSearchFragment == null) {
			mCoreSearchFragment = mInjector.getInstance(CoreSearchFragment.class);
		}
		mCoreSearchFragment.setListener(this);
		// The list fragment receives the queue instance itself, not a copy made here.
		mCoreSearchFragment.setCoreItems(mCoreSearchList);
		mCoreSearchFragment.setAddListener(this);

		mAddAutoDetailFragment = (AddAutoDetailFragment) getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_DETAIL);
		if (mAddAutoDetailFragment == null) {
			mAddAutoDetailFragment = mInjector.getInstance(getAddAutoDetailFragmentClass());
		}
		mAddAutoDetailFragment.setAddListener(this);

		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public boolean isLoading() {
		return false;
	}

	@Override
	public Fragment getFragment() {
		return this;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The scanner is reactivated on resume only while this tab is the active one.
		if (mIsActive && mBarcodeScanFragment != null) {
			mBarcodeScanFragment.willBecomeActive();
		}
		if (getAddTabListener() != null) {
			getAddTabListener().didChangeSelection(this);
		}
	}

	@Override
	public boolean canScanBarcodes() {
		return true;
	}

	@Override
	public boolean popBackStack() {
		if (!isAdded()) { return false; }

		// Popping after the state is saved throws IllegalStateException, so in that case nothing
		// is popped and false is returned.
		if (getChildFragmentManager().getBackStackEntryCount() > 0 && !getChildFragmentManager().isStateSaved()) {
			getChildFragmentManager().popBackStack();
			return true;
		}
		return false;
	}

	@Override
	public void setLoadingListener(LoadingListener listener) {
		mLoadingListener = listener;
	}

	@Override
	public void willBecomeActive() {
		// The permission is checked before anything else. When it is missing, this call also shows
		// a rationale dialog or asks for the permission, and it returns false.
		boolean hasCameraPermission = checkCameraPermissions();

		mIsActive = true;
		if (mBarcodeScanFragment != null) {
			mBarcodeScanFragment.willBecomeActive();
		}

		if (getActivity() != null) {
			// Moves focus to the activity's content root and hides the soft keyboard for that
			// window.
			View view = getActivity().findViewById(android.R.id.content);
			if (view != null) {
				view.requestFocus();
				mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
		if (getAddTabListener() != null) {
			getAddTabListener().didChangeSelection(this);
		}

		// just make sure that it pops up the first time we go to add auto

		if (hasCameraPermission && !mPrefs.didPopUpBarcodeScanningTips()) {
			showBarcodeHelpMenu(getBarcodeScanFragment());
		}
	}

	@Override
	public void willBecomeInactive() {
		mIsActive = false;
		if (mBarcodeScanFragment != null) {
			mBarcodeScanFragment.willBecomeInactive();
		}
	}

	@Override
	public boolean hasUnsavedChanges() {
		return false;
	}

	@Override
	public void onBarcodeRead(BarcodeScanFragment scannerFragment, String barcode) {
		Log.d("SCAN", barcode);

		// Duplicates are judged by the subclass. A barcode already in the queue only shows a
		// message in the scanner: no sound, vibration or search.
		if (!doesBarcodeSearchExist(mCoreSearchList, barcode)) {
			mScanTimeOut = true;
			// The true argument makes the timer thread a daemon. The task clears the flag after
			// 1500 ms and then cancels the timer so its thread ends.
			final Timer timer = new Timer(true);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					mScanTimeOut = false;
					timer.cancel();
				}
			}, 1500);

			if (mPrefs.getScanVibrateEnabled()) {
				mVibrator.vibrate(500);
			}
			if (mPrefs.getScanSoundEnabled()) {
				// The beep plays once with no loop, at priority 1 and normal rate.
				mSoundPool.play(mBeepSoundID, mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC), mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC), 1, 0, 1);
			}

			CS search = createSearch(barcode);
			// Sound and vibration have already happened, but the search is only started while the
			// fragment still has a context.
			if (getContext() != null) {
				doSearch(getContext(), search);
			}
		} else {
			mBarcodeScanFragment.showAlreadyScanned(barcode + " is already scanned");
		}
	}

	protected abstract CS createSearch(String barcode);

	protected abstract boolean doesBarcodeSearchExist(List<CS> searches, String barcode);

	private void doSearch(Context context, CS search) {
		// This fragment is passed as the listener, so progress comes back through
		// coreSearchDidStart and coreSearchDidEnd.
		search.startSearchingInBackground(context, this);
	}

	public BarcodeScanFragment getBarcodeScanFragment() {
		return mBarcodeScanFragment;
	}

	@Override
	public void coreSearchDidStart(CoreSearch search) {
		super.coreSearchDidStart(search);

		if (mLoadingListener != null) {
			mLoadingListener.shouldShowLoading();
		}

		// Decoding pauses while the search runs. coreSearchDidEnd restarts scanning, unless it
		// opens the submit screen.
		CaptureFragment fragment = mBarcodeScanFragment;
		if (fragment != null) {
			fragment.pauseDecoding();
		}
		if (getAddTabListener() != null) {
			getAddTabListener().didSearch(this);
		}
	}

	@Override
	public void coreSearchDidEnd(CoreSearch search, CLZResponse response) {
		super.coreSearchDidEnd(search, response);

		if (mLoadingListener != null) {
			mLoadingListener.shouldHideLoading();
		}

		// A search joins the queue only if it is not already there and its response is not an
		// error, yet the queue is saved in every case.
		CS castedSearch = (CS) search;
		if (!mCoreSearchList.contains(castedSearch) && !response.isError()) {
			mCoreSearchList.add(castedSearch);
		}
		saveQueue();

		if (getAddTabListener() != null) {
			getAddTabListener().didChangeSelection(this);
		}

		if (mCoreSearchFragment != null && !response.isError()) {
			// Only this one search is appended to the list view, so the list is not rebuilt from
			// the queue.
			mCoreSearchFragment.addCoreItemsAndScrollDown(CLZUtils.wrapInList(castedSearch));
		}

		// For a search that can be submitted, the scanner is deactivated and the search is
		// recorded for onActivityResult. Otherwise scanning starts again.
		if (search.canSubmit()) {
			mCurrentMissingBarcodeSearch = (CS) search;
			willBecomeInactive();
			showSubmitBarcodeScreen((CS) search);
		} else {
			mBarcodeScanFragment.startScanning();
		}
	}

	@Override
	public void didSelectNoResults(CoreSearchFragment fragment, CoreSearch search) {
		// Tapping a search that has no results opens its submit screen, except while the list is
		// in action mode.
		if (search.canSubmit() && !isInActionMode()) {
			mCurrentMissingBarcodeSearch = (CS) search;
			willBecomeInactive();
			showSubmitBarcodeScreen((CS) search);
		}
	}

	protected abstract void showSubmitBarcodeScreen(CS search);

	@Override
	public void didSelectSearchResult(CoreSearchFragment fragment, CoreSearchResult result) {
		// A result without detail XML fetches its details first. The detail view then opens when
		// the fetch finishes, whether or not the response is an error.
		if (TextUtils.isEmpty(result.getResultXML())) {
			result.searchDetails(getContext(), getIAPHelper(), mPrefs, new CoreSearchResult.CoreSearchResultDetailListener() {
				@Override
				public void coreDetailSearchDidStart(CoreSearchResult result) {
					if (mLoadingListener != null) {
						mLoadingListener.shouldShowLoading();
					}
				}

				@Override
				public void coreDetailSearchDidFinish(CoreSearchResult result, CLZResponse response) {
					if (mLoadingListener != null) {
						mLoadingListener.shouldHideLoading();
					}
					showDetail(result);
				}
			});
		} else {
			showDetail(result);
		}
	}

	@Override
	public void shouldClearQueue(CoreSearchFragment fragment) {
		mCoreSearchList.clear();
		if (mCoreSearchFragment != null) {
			mCoreSearchFragment.setCoreItems(mCoreSearchList);
			mCoreSearchFragment.stopActionMode();
		}
		if (getAddTabListener() != null) {
			getAddTabListener().didChangeSelection(this);
		}
		saveQueue();
	}

	public void shouldRemoveSearchesWithBarcodes(final List<String> barcodes) {
		List<CoreSearch> searchesToRemove = new ArrayList<>();
		// A null barcode list counts as empty. The base getSearchForBarcode returns null, so
		// searches are only collected when a subclass overrides it. The list is refreshed and
		// saved either way.
		for(String barcode : ListUtils.emptyIfNull(barcodes)) {
			CoreSearch search = getSearchForBarcode(mCoreSearchList, barcode);
			if(search != null) {
				searchesToRemove.add(search);
			}
		}
		shouldRemoveSearches(searchesToRemove);
	}

	@Override
	public void shouldRemoveSearches(final List<CoreSearch> searches) {
		// removeAll matches by equals, and the list view then gets the same queue instance again.
		mCoreSearchList.removeAll(searches);
		if (mCoreSearchFragment != null) {
			mCoreSearchFragment.setCoreItems(mCoreSearchList);
			mCoreSearchFragment.stopActionMode();
		}
		if (getAddTabListener() != null) {
			getAddTabListener().didChangeSelection(this);
		}
		saveQueue();
	}

	@Override
	public void didChangeSelection(CoreSearchFragment fragment) {
		if (getAddTabListener() != null) {
			getAddTabListener().didChangeSelection(this);
		}
	}

	@Override
	public void activityAddedSearchResults(List<CoreSearchResult> searchResults) {
		List<CoreSearch> searchesToRemove = new ArrayList<>();
		// Matches are collected first and removed in a second loop, because removing inside the
		// for-each would throw ConcurrentModificationException.
		for (CS search : mCoreSearchList) {
			if (search.doesContainResults(searchResults)) {
				searchesToRemove.add(search);
			}
		}
		for (CoreSearch search : searchesToRemove) {
			mCoreSearchList.remove(search);
		}
		mCoreSearchFragment.setCoreItems(mCoreSearchList);
		if (getAddTabListener() != null) {
			getAddTabListener().didChangeSelection(this);
		}
		if (mAddAutoDetailFragment != null) {
			// After the add, the detail view is cleared and the top back stack entry is popped if
			// the state allows it.
			mAddAutoDetailFragment.setCoreSearchResult(null);
		}
		saveQueue();
		if (getChildFragmentManager().getBackStackEntryCount() > 0 && !getChildFragmentManager().isStateSaved()) {
			getChildFragmentManager().popBackStack();
		}
	}

	private void showDetail(CoreSearchResult result) {
		// The active layout manager decides how the result is shown: the tablet fills its fixed
		// detail pane, and the phone pushes a new detail fragment.
		getLayoutManager().showDetails(result);
		if (getAddTabListener() != null) {
			getAddTabListener().didChangeSelection(this);
		}
	}

	/**
	 * Used both in onViewCreated and by the phone layout when it builds each detail fragment.
	 */
	protected Class<? extends AddAutoDetailFragment> getAddAutoDetailFragmentClass() {
		return AddAutoDetailFragment.class;
	}

	@Override
	public void onBackStackChanged() {
		// Any back stack entry covers the scanner, so decoding pauses; once the stack is empty,
		// scanning starts again.
		if (getChildFragmentManager().getBackStackEntryCount() > 0) {
			CaptureFragment fragment = mBarcodeScanFragment;
			if (fragment != null) {
				fragment.pauseDecoding();
			}
		} else {
			BarcodeScanFragment fragment = mBarcodeScanFragment;
			if (fragment != null) {
				fragment.startScanning();
			}
		}
		if (getAddTabListener() != null) {
			getAddTabListener().didChangeSelection(this);
		}
	}

	@Override
	public void didInputBarcodeManually(BarcodeScanFragment fragment, String barcode) {
		// Same duplicate check as a scan, but with no sound, vibration or timer. A duplicate shows
		// a snackbar instead of a scanner message.
		if (!doesBarcodeSearchExist(mCoreSearchList, barcode)) {
			CS search = createSearch(barcode);
			if (getContext() != null) {
				doSearch(getContext(), search);
			}
		} else {
			CLZSnackBar.showSnackBar(getActivity(), barcode + " is already in queue", 0);
		}
	}

	@Override
	public final void showBarcodeHelpMenu(BarcodeScanFragment fragment) {
		// Scanning stops while the tips dialog is open and restarts when it is dismissed. The
		// preference flag set below keeps the automatic first-time popup from coming back.
		getBarcodeScanFragment().stopScanning();
		BarcodeHelpFragment barcodeHelpFragment = getNewBarcodeHelpFragment();
		barcodeHelpFragment.setOnDismissListener(new RoboORMSherlockDialogFragment.OnDismissListener() {
			@Override
			public void dialogDidDismiss(RoboORMSherlockDialogFragment fragment) {
				getBarcodeScanFragment().startScanning();
			}
		});
		barcodeHelpFragment.show(getChildFragmentManager(), "BarcodeHelpFragment");
		mPrefs.setDidPopUpBarcodeScanningTips(true);
	}

	protected abstract BarcodeHelpFragment getNewBarcodeHelpFragment();

	/**
	 * Subclasses override this to find a queued search by barcode; this version finds none.
	 */
	protected CoreSearch getSearchForBarcode(List<CS> searches, String barcode) {
		return null;
	}

	public int getLastAddedCollectibleID() {
		return 0;
	}

	private void saveQueue() {
		// A failed write is only logged, and the queue in memory stays as it is.
		boolean saved = mSearchQueuePersister.writeToFile(mCoreSearchList);
		if (!saved) {
			Log.d("AddAutoBarcode", "Failed to persist search queue");
		}
	}

	private void loadQueue() {
		// A null result from the file is replaced by an empty queue.
		mCoreSearchList = mSearchQueuePersister.getFromFile();
		if (mCoreSearchList == null) {
			Log.d("AddAutoBarcode", "Failed to load persistent queue from disk");
			mCoreSearchList = new ArrayList<>();
		}
		for (CS search : mCoreSearchList) {
			// Each loaded search gets its dependencies from the injector before it is used.
			search.injectDependecies(mInjector);
		}
	}

	private boolean checkCameraPermissions() {
		final Activity activity = getActivity();
		if (activity == null) {
			return false;
		}

		// Granted returns true. Otherwise, when a rationale should be shown, a dialog asks first
		// and its positive button makes the request; in the other case the request is made at
		// once. Both of those paths return false.
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
				ThreeButtonDialogFragment.newInstance(
						"Permissions needed",
						mAppConstants.getAppPrettyName() + " needs the camera permission for barcode scanning",
						mCameraPermissionDialogListener
				).show(getChildFragmentManager());
			} else {
				requestPermissions(new String[]{ Manifest.permission.CAMERA }, PERMISSION_REQUEST_CODE_CAMERA);
			}
			return false;
		}
		return true;
	}

	private ThreeButtonDialogFragment.OnPositiveButtonClickListener mCameraPermissionDialogListener = new ThreeButtonDialogFragment.OnPositiveButtonClickListener() {
		@Override
		public void onPositiveButtonClicked(ThreeButtonDialogFragment threeButtonDialogFragment) {
			requestPermissions(new String[]{ Manifest.permission.CAMERA }, PERMISSION_REQUEST_CODE_CAMERA);
		}
	};

	public boolean isInActionMode() {
		if (mCoreSearchFragment != null) {
			return mCoreSearchFragment.isInActionMode();
		}
		return false;
	}

	public int getNumberOfSelectionsInActionMode() {
		if (mCoreSearchFragment != null) {
			return mCoreSearchFragment.numberOfSelectedItemsInActionMode();
		}
		return 0;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 473 is handled. A result left in the static MissingBarcodeResult field
		// is taken and the field is cleared so it is used once; the result is then selected, tied
		// to the pending search and appended to that search's results.
		if (requestCode == 473) {
			CoreSearchResult result = MissingBarcodeResult.MISSING_BARCODE_SEARCHRESULT;
			if (result != null) {
				MissingBarcodeResult.MISSING_BARCODE_SEARCHRESULT = null;
				result.setIsSelected(true);
				result.setOverrideBarcodeWithSearch(mCurrentMissingBarcodeSearch);
				mCurrentMissingBarcodeSearch.getCoreSearchResults().add(result);
			} else if (resultCode == 45) {
				// With result code 45 and no static result, the pending search leaves the queue.
				// The returned snackbar message is shown, and an added ID other than -1 is passed
				// to AddAutoActivity.
				mCoreSearchList.remove(mCurrentMissingBarcodeSearch);
				if (data != null) {
					String message = data.getStringExtra("ACTIVITY_RESULT_SNACKBARMESSAGE");
					int addedID = data.getIntExtra("ACTIVITY_RESULT_LASTADDEDID", -1);
					CLZSnackBar.showSnackBar(getActivity(), message, -1);
					if (addedID != -1 && getActivity() instanceof AddAutoActivity) {
						AddAutoActivity addAutoActivity = (AddAutoActivity) getActivity();
						addAutoActivity.didAddManually();
						addAutoActivity.setLastAddedID(addedID);
					}
				}
			}
			// Both branches end the same way: the queue is saved, the list view is refreshed, the
			// pending search is cleared and the scanner is reactivated, since it was made inactive
			// before the submit screen opened.
			saveQueue();
			mCoreSearchFragment.setCoreItems(mCoreSearchList);
			mCurrentMissingBarcodeSearch = null;

			willBecomeActive();
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Runs for any request code and any outcome, and shows the tips only if they have never
		// been shown.
		if(!mPrefs.didPopUpBarcodeScanningTips()) {
			showBarcodeHelpMenu(getBarcodeScanFragment());
		}
	}

	// ======================================================================================================================
	// TabletLayoutManagerBarcode
	// ======================================================================================================================

	abstract class TabletLayoutManagerBarcode extends TabletLayoutManager {
		/**
		 * The inner split with the list and the detail pane, placed as the second side of
		 * mSplitView1.
		 */
		DraggableSplitView mSplitView2;

		@Override
		void onViewCreated(View view) {
			// The inner split is created and passed to setDragViews before the superclass call.
			mSplitView2 = new DraggableSplitView(view.getContext());
			mSplitView2.setListener(this);
			setDragViews(mSplitView2);
			super.onViewCreated(view);

			mCoreSearchFragment.setSelectionMode(1);


			// A child is added only when its tag is missing, so children the manager already
			// restored are not added twice. executePendingTransactions then attaches all three
			// before they are placed in the split views.
			if (getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_SEARCHES) == null) {
				FragmentTransaction t = getChildFragmentManager().beginTransaction();
				t.add(mCoreSearchFragment, FRAGMENT_TAG_SEARCHES);
				t.commit();
			}

			if (getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_DETAIL) == null) {
				FragmentTransaction t = getChildFragmentManager().beginTransaction();
				t.add(mAddAutoDetailFragment, FRAGMENT_TAG_DETAIL);
				t.commit();
			}

			if (getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_SCANNER) == null) {
				FragmentTransaction t = getChildFragmentManager().beginTransaction();
				t.add(mBarcodeScanFragment, FRAGMENT_TAG_SCANNER);
				t.commit();
			}

			getChildFragmentManager().executePendingTransactions();

			// The outer split's orientation follows the device orientation, and the inner split is
			// always vertical. In landscape both splits start at 0.3.
			boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

			mRootViewGroup.addView(mSplitView1);
			mSplitView1.setFirstController(mBarcodeScanFragment);
			mSplitView1.setSecondController(mSplitView2);

			mSplitView2.setFirstController(mCoreSearchFragment);
			mSplitView2.setSecondController(mAddAutoDetailFragment);

			mSplitView1.setOrientation(isPortrait ? DraggableSplitViewOrientation.HORIZONTAL : DraggableSplitViewOrientation.VERTICAL);
			mSplitView2.setOrientation(DraggableSplitViewOrientation.VERTICAL);

			if (!isPortrait) {
				mSplitView1.setDefaultSplitPercent(0.3);
				mSplitView2.setDefaultSplitPercent(0.3);
			}
		}

		@Override
		void onViewDestroy() {
			super.onViewDestroy();

			if (getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_SEARCHES) == null) {
				FragmentTransaction t = getChildFragmentManager().beginTransaction();
				t.remove(mCoreSearchFragment);
				t.commit();
			}

			if (getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_DETAIL) == null) {
				FragmentTransaction t = getChildFragmentManager().beginTransaction();
				t.remove(mAddAutoDetailFragment);
				t.commit();
			}

			if (getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_SCANNER) == null) {
				FragmentTransaction t = getChildFragmentManager().beginTransaction();
				t.remove(mBarcodeScanFragment);
				t.commit();
			}

			getChildFragmentManager().executePendingTransactions();
		}

		@Override
		void showDetails(CoreSearchResult result) {
			// On tablets the detail fragment stays in place and only receives the new result.
			mAddAutoDetailFragment.setCoreSearchResult(result);
		}

		@Override
		void saveSplitterPositions(Prefs.AddAutoSplitterSettings settings) {
			// The inner splitter position is stored in the portrait or landscape setting,
			// whichever matches the current orientation.
			super.saveSplitterPositions(settings);
			if (isInPortraitMode()) {
				settings.setSpl2Portrait(mSplitView2.getSplitPosition());
			} else {
				settings.setSpl2Landscape(mSplitView2.getSplitPosition());
			}
		}

		@Override
		void restoreSplitterPositions(Prefs.AddAutoSplitterSettings settings) {

			if (isInPortraitMode()) {
				// Stored positions of -1 are skipped. Both splitters are restored only when both
				// values exist, and each value is cast to int.
				if (settings != null && settings.getSpl1Portrait() != -1 && settings.getSpl2Portrait() != -1) {
					mSplitView1.setSplitPosition((int) settings.getSpl1Portrait());
					mSplitView2.setSplitPosition((int) settings.getSpl2Portrait());
				}
			} else {
				if (settings != null && settings.getSpl1Landscape() != -1 && settings.getSpl2Landscape() != -1) {
					mSplitView1.setSplitPosition((int) settings.getSpl1Landscape());
					mSplitView2.setSplitPosition((int) settings.getSpl2Landscape());
				}
			}
		}
	}

	// ======================================================================================================================

	abstract class PhoneLayoutManagerBarcode extends PhoneLayoutManager {

		/**
		 * The single split, with the scanner on the first side and the list on the second.
		 */
		DraggableSplitView mSplitView;

		@Override
		void onViewCreated(View view) {
			mSplitView = new DraggableSplitView(view.getContext());
			mSplitView.setListener(this);
			setDragViews(mSplitView);

			super.onViewCreated(view);

			// As on tablets, a child is added only when its tag is missing, and the pending adds
			// run at once so the split view can take them.
			if (getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_SEARCHES) == null) {
				FragmentTransaction t = getChildFragmentManager().beginTransaction();
				t.add(mCoreSearchFragment, FRAGMENT_TAG_SEARCHES);
				t.commit();
			}
			if (getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_SCANNER) == null) {
				FragmentTransaction t = getChildFragmentManager().beginTransaction();
				t.add(mBarcodeScanFragment, FRAGMENT_TAG_SCANNER);
				t.commit();
			}

			getChildFragmentManager().executePendingTransactions();

			mRootViewGroup.addView(mSplitView);
			mSplitView.setOrientation(DraggableSplitViewOrientation.HORIZONTAL);
			mSplitView.setFirstController(mBarcodeScanFragment);
			mSplitView.setSecondController(mCoreSearchFragment);
		}

		@Override
		void onViewDestroy() {
			super.onViewDestroy();
			if (getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_SEARCHES) == null) {
				FragmentTransaction t = getChildFragmentManager().beginTransaction();
				t.remove(mCoreSearchFragment);
				t.commit();
			}
			if (getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_SCANNER) == null) {
				FragmentTransaction t = getChildFragmentManager().beginTransaction();
				t.remove(mBarcodeScanFragment);
				t.commit();
			}
			getChildFragmentManager().executePendingTransactions();
		}

		@Override
		void saveSplitterPositions(Prefs.AddAutoSplitterSettings settings) {
			super.saveSplitterPositions(settings);
			// Only the outer splitter exists here, and it is stored per orientation.
			if (isInPortraitMode()) {
				settings.setSpl1Portrait(mSplitView.getSplitPosition());
			} else {
				settings.setSpl1Landscape(mSplitView.getSplitPosition());
			}
		}

		@Override
		void restoreSplitterPositions(Prefs.AddAutoSplitterSettings settings) {
			if (isInPortraitMode()) {
				// A missing settings object or a stored -1 leaves the split at its current
				// position.
				if (settings != null && settings.getSpl1Portrait() != -1) {
					mSplitView.setSplitPosition((int) settings.getSpl1Portrait());
				}
			} else {
				if (settings != null && settings.getSpl1Landscape() != -1) {
					mSplitView.setSplitPosition((int) settings.getSpl1Landscape());
				}
			}
		}

		@Override
		void showDetails(CoreSearchResult result) {
			// Skipped after the state is saved, since the commit would then throw. Each call
			// builds a new detail fragment, replaces the content of addAutoRoot and adds that to
			// the back stack, so onBackStackChanged pauses decoding while it is shown and Back
			// returns to the scanner.
			if (!getChildFragmentManager().isStateSaved()) {
				AddAutoDetailFragment detailFragment;
                detailFragment = mInjector.getInstance(getAddAutoDetailFragmentClass());
				detailFragment.setCoreSearchResult(result);
				detailFragment.setAddListener(AddAutoBarcodeSearchFragment.this);
				FragmentTransaction t = getChildFragmentManager().beginTransaction();
				t.addToBackStack(null);
				t.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
				t.replace(R.id.addAutoRoot, detailFragment, FRAGMENT_TAG_DETAIL);
				t.commit();
				getChildFragmentManager().executePendingTransactions();
			}
		}
	}
}
