/*
 * Abstract tab fragment that lays out search panes, shows a loading overlay over the activity and
 * coordinates with a barcode scanner fragment. When its view is created it picks a tablet or phone
 * pane delegate, depending on whether the activity has a pl_panes view. When the activity is
 * created it builds the root search fragment through the injector, unless a menu fragment already
 * exists. While a scanner fragment is tracked, showing or hiding the loading screen only refreshes
 * the scanner's list; otherwise a tagged overlay fragment is added to or removed from the
 * activity's fragment manager. Back stack changes drop the scanner reference once it is gone and
 * toggle the action bar.
 */
package com.renvinia.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renvinia.CLZXingAndroid.CaptureFragment;
import com.renvinia.R;
import com.renvinia.android.AppConstants;
import com.renvinia.android.CoreSearch;
import com.renvinia.android.CoreSearchResult;
import com.renvinia.android.activity.AddAutoActivity;
import com.renvinia.android.interf.AddTab;
import com.renvinia.android.interf.LoadingListener;
import com.renvinia.android.service.AddAutoService;
import com.renvinia.android.util.Prefs;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.zxing.BarcodeFormat;
import com.mapsaurus.paneslayout.NoDrawerPhoneFragmentDelegate;
import com.mapsaurus.paneslayout.PanesFragment;
import com.mapsaurus.paneslayout.PanesLayout;
import com.mapsaurus.paneslayout.TabletFragmentDelegate;

import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.collections4.ListUtils;

import roboguice.inject.InjectView;

@Deprecated
abstract public class AddAutoTabFragment extends PanesFragment implements AddTab, FragmentManager.OnBackStackChangedListener, CaptureFragment.BarcodeCaptureListener {

	/**
	 * Empty here, so the calls from the lifecycle and pane methods below have an effect only where
	 * a subclass overrides it.
	 */
	public void updateButtons() {

	}

	public static final String FRAGMENT_TAG_BARCODESCANNER = "FRAGMENT_TAG_BARCODESCANNER";
	/**
	 * isLoading and hideLoadingScreen look the overlay up by this tag, so they still work after
	 * the field reference is lost.
	 */
	private static final String FRAGMENT_TAG_LOADING = "FRAGMENT_TAG_LOADING";

	private AddAutoLoadingFragment mAddAutoLoadingFragment;
	/**
	 * While this is non-null, showLoadingScreen and hideLoadingScreen only refresh its list;
	 * onBackStackChanged clears it once no fragment with the scanner tag remains.
	 */
	private BarcodeScanFragment mBarcodeScanFragment;
	@Inject private Prefs mPrefs;
	@Inject private AppConstants mAppConstants;
	@Inject private Injector mInjector;
	/**
	 * Stays null on layouts without the panes view, which is why expandMenuFragment checks it.
	 */
	@Nullable @InjectView(tag = "pl_panes") private PanesLayout mPanesLayout;
	/**
	 * Set only when showLoadingScreen runs without a scanner present; nothing in this class resets
	 * it.
	 */
	private boolean mDidSearch = false;

	public boolean didSearch(){
		return mDidSearch;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		FrameLayout fl = new FrameLayout(getActivity());
		inflater.inflate(R.layout.fragment_addauto, fl, true);
		return fl;
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		getActivity().getSupportFragmentManager().addOnBackStackChangedListener(this);

		if (getActivity().findViewById(R.id.pl_panes) != null) {
			setPaneDelegate(new TabletFragmentDelegate(this));
		} else {
			setPaneDelegate(new NoDrawerPhoneFragmentDelegate(this));
		}
		// The delegate must be set before it receives onCreate; the pane sizer is set afterwards.
		getPaneDelegate().onCreate(savedInstanceState);
		setPaneSizer(new PanesFragment.DefaultPaneSizer());
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Skips creation when a menu fragment already exists, for example on a retained instance,
		// so the existing one is not replaced.
		if (getMenuFragment() == null){
			// The injector builds the fragment so its injected fields are filled; the subclass
			// chooses the class.
			AddAutoFragment rootFragment = mInjector.getInstance(getRootFragmentClass());
			setMenuFragment(rootFragment);
		}
	}

	abstract public Class<? extends AddAutoSearchFragment> getRootFragmentClass();

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Removes the listener that onViewCreated registered, keeping registration tied to the
		// view's lifetime.
		getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fields survive configuration changes, but the activity is recreated, so the tagged
		// fragments are looked up again below.
		setRetainInstance(true);

		mAddAutoLoadingFragment = (AddAutoLoadingFragment) getActivity().getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_LOADING);
		mBarcodeScanFragment = (BarcodeScanFragment) getActivity().getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_BARCODESCANNER);
		// Passes an existing scanner the menu fragment's search history; this cast requires the
		// menu fragment to be an AddAutoSearchFragment.
		if (mBarcodeScanFragment != null){
			((BarcodeScanFragment) mBarcodeScanFragment).setHistoryList(((AddAutoSearchFragment) getMenuFragment()).getCoreSearches());
		}

	}

	public void showLoadingScreen() {
		// With a scanner showing, no overlay is added and mDidSearch stays unchanged.
		if (mBarcodeScanFragment != null) {
			mBarcodeScanFragment.updateList();
			return;
		}

		// Adds at most one overlay; if one is already referenced, the call only sets the flag.
		if (mAddAutoLoadingFragment == null) {
			mAddAutoLoadingFragment = new AddAutoLoadingFragment();
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.add(R.id.coordinatorLayout, mAddAutoLoadingFragment, FRAGMENT_TAG_LOADING);
			ft.commit();
		}
		if (mBarcodeScanFragment != null) {
			mBarcodeScanFragment.updateList();
		}
		mDidSearch = true;
	}

	public void hideLoadingScreen() {

		if (mBarcodeScanFragment != null) {
			mBarcodeScanFragment.updateList();
			//Dont null this. We need it for the back button logic
			return;
		}


		// Recovers the overlay by tag if the reference was lost; the activity check covers a
		// detached fragment.
		if (mAddAutoLoadingFragment == null && getActivity() != null) {
			mAddAutoLoadingFragment = (AddAutoLoadingFragment) getActivity().getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_LOADING);
		}
		if (mAddAutoLoadingFragment != null && getActivity() != null) {
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.remove(mAddAutoLoadingFragment);
			ft.commit();
		}
		// Cleared even when nothing was removed, so the next show adds a fresh overlay.
		mAddAutoLoadingFragment = null;
	}

	@Override
	public boolean isLoading() {
		// Asks the fragment manager rather than the field, so the answer matches what is actually
		// attached.
		return (getActivity().getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_LOADING) != null);
	}

	@Override
	public void save() {
	}


	@Override
	public void onDetach() {
		super.onDetach();
	}

	public void onPause() {
		super.onPause();
	}


	@Override
	public void onBackStackChanged() {
		super.onBackStackChanged();
		updateButtons();
		// The scanner was popped: dropping the reference makes the loading calls use the overlay
		// again, and the action bar is restored.
		if (getActivity().getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_BARCODESCANNER) == null) {

			mBarcodeScanFragment = null;
			((AppCompatActivity) getActivity()).getSupportActionBar().show();

		} else {
			// Only phone layouts, which lack the panes view, hide the action bar while the scanner
			// is showing.
			if (getActivity().findViewById(R.id.pl_panes) == null) {
				((AppCompatActivity) getActivity()).getSupportActionBar().hide();
			}
		}
	}

	public void insertSearchResults(final List<CoreSearchResult> results, final AddAutoService.AddMode mode) {
		// Empty result lists are not forwarded; the host activity must be an AddAutoActivity.
		if (results.size() > 0) {
			((AddAutoActivity) getActivity()).addSearchResults(results, mode);
		}
	}

	public void refreshLists() {
		List<Fragment> fragments = getChildFragmentManager().getFragments();
		// emptyIfNull lets the loop run safely when getFragments returns null.
		for (Fragment fragment : ListUtils.emptyIfNull(fragments)) {
			if (fragment instanceof AddAutoFragment) {
				((AddAutoFragment) fragment).refreshList();
			}
		}
	}

	@Override
	public void activityAddedSearchResults(List<CoreSearchResult> results){
	}

	@Override
	public boolean isAddAuto(){
		return true;
	}

	@Override
	public abstract List<CoreSearchResult> getSelectedCoreSearchResults();

	@Deprecated
	public abstract List<CoreSearch> getSelectedCoreSearches();

	public abstract void serviceDidAddSearchResults(List<CoreSearchResult> results);

	@Override
	public boolean isInActionMode(){
		return false;
	}

	@Override
	public int getNumberOfSelectionsInActionMode(){
		return 0;
	}

	public abstract boolean shouldEnableAddbuttons();

	@Override
	public void willBecomeActive(){
	}

	@Override
	public void willBecomeInactive(){
	}

	@Override
	public void tabDidSearch() {
	}

	@Override
	public int getLastAddedCollectibleID(){
		// Always -1 in this class.
		return -1;
	}

	public void expandMenuFragment() {
		if (mPanesLayout != null) {
			// Moves the panes layout to index 0.
			mPanesLayout.setIndex(0);
		}
	}

	@Override
	public void setAddTabListener(AddAutoActivity.AddTabListener listener) {
		//needed for interface
	}

	@Override
	public void setLoadingListener(LoadingListener listener) {
		//needed for interface
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After the superclass handles back, this also pops one entry from the child back stack.
		getChildFragmentManager().popBackStack();
	}


	@Override
	public void onBarcodeRead(final CaptureFragment fragment, String barcode, BarcodeFormat barcodeFormat, String upc2, BarcodeFormat barcodeFormat2) {
		// An EAN-13 code with a leading zero is handled as UPC-A
		if (barcodeFormat == BarcodeFormat.EAN_13 && barcode.length() == 13 && barcode.charAt(0) == '0'){
			// Example: EAN-13 "0012345678905" becomes the 12-digit UPC-A "012345678905".
			barcode = barcode.substring(1);
			barcodeFormat = BarcodeFormat.UPC_A;
		}
		((CaptureFragment.BarcodeCaptureListener) getMenuFragment()).onBarcodeRead(fragment, barcode, barcodeFormat, upc2, barcodeFormat2);

		if (mBarcodeScanFragment != null){
			mBarcodeScanFragment.updateList();
		}

	}

	@Override
	public boolean popBackStack() {
		// Pops only when an entry exists and state is not saved, because popping after the state
		// is saved throws an IllegalStateException; false tells the caller nothing was popped.
		if (getChildFragmentManager().getBackStackEntryCount() >= 1 && !getChildFragmentManager().isStateSaved()) {
			getChildFragmentManager().popBackStack();
			return true;
		}
		return false;
	}

	public void onResume() {
		super.onResume();
		updateButtons();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void setMenuFragment(Fragment fragment) {
		super.setMenuFragment(fragment);
		updateButtons();
	}

	@Override
	public void clearFragments() {
		super.clearFragments();
		updateButtons();
	}

	@Override
	public void addFragment(Fragment prevFragment, Fragment newFragment) {
		super.addFragment(prevFragment, newFragment);
		updateButtons();
	}
}
