/*
 * Base for barcode-driven add screens: scanned codes and typed entries both go to the subclass's
 * createSearch, which returns a new CoreSearch or null for a duplicate. Scan callbacks are dropped
 * while blocking is on, while the last scanned search is still running, or within two seconds of
 * the previous accepted scan. When a search ends, the pending marker is cleared, a lone detail
 * result is auto-selected, the list is refreshed and errors are shown. The shared search list
 * lives here, and the selection queries are derived from it.
 */
package com.renvinia.android.fragment;

import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renvinia.CLZStringUtils;
import com.renvinia.CLZXingAndroid.CaptureFragment;
import com.renvinia.R;
import com.renvinia.android.AppConstants;
import com.renvinia.android.CoreSearch;
import com.renvinia.android.CoreSearchResult;
import com.renvinia.android.activity.AddAutoActivity;
import com.renvinia.android.util.CLZSnackBar;
import com.renvinia.android.util.ConnectivityTester;
import com.renvinia.android.util.Prefs;
import com.google.inject.Inject;
import com.google.zxing.BarcodeFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.InjectView;

@Deprecated
public abstract class AddAutoBarcodeSearchFragment extends AddAutoSearchFragment implements CaptureFragment.BarcodeCaptureListener
{
    private static final String LOG = AddAutoBarcodeSearchFragment.class.getSimpleName();

    @Inject private AppConstants mAppConstants;
    @Inject private InputMethodManager mInputMethodManager;
    @Inject private Vibrator mVibrator;
    @Inject private Prefs mPrefs;
    @Inject private AudioManager mAudioManager;
    @Inject private ConnectivityTester mConnectivityTester;
    /**
     * Created in onCreate and released in onDestroy; mBeepSound is the id returned by load and is
     * passed to play.
     */
    private SoundPool mSoundPool;
    private int mBeepSound;

    @InjectView(tag = "addauto_searchbar1") private EditText mSearchBar;
    @InjectView(tag = "addauto_scanbutton") protected Button mScanButton;
    @InjectView(tag = "addauto_searchlistview") private ListView mListView;

    /**
     * Shared search list: subclasses add to it through getCoreSearches, and
     * serviceDidAddSearchResults replaces it with a filtered copy, so any reference kept to the
     * old list stops reflecting changes.
     */
    private List<CoreSearch> mCoreSearches = new ArrayList<CoreSearch>();
    /**
     * Search started by the last accepted scan; while it is non-null further scans are ignored,
     * and coreSearchDidEnd clears it.
     */
    private CoreSearch mCurrentBarcodeSearch;
    /**
     * When true, onBarcodeRead drops every result before any other check.
     */
    protected boolean mBlockScanning;

    public ListView getListView()
    {
        return mListView;
    }

    @Override
    public boolean supportsBarcodeScanning()
    {
        return true;
    }

    /**
     * Set in onBarcodeRead and cleared from the Timer's background thread, hence volatile.
     */
    private volatile boolean mIgnoreScanForTimeout = false;

    @Override
    public void onBarcodeRead(CaptureFragment captureFragment, String scannedFormat, BarcodeFormat zxingFormat, String scannedContents, BarcodeFormat originalRliaFormat)
    {
        if (mBlockScanning == true) {
            Log.d(LOG, "Ignoring barcode result, scanning blocked");
            return;
        }
        if (mCurrentBarcodeSearch != null) {
            Log.d(LOG, "Ignoring barcode result, still searching the last one");
            return;
        }

        if (mIgnoreScanForTimeout) {
            Log.d(LOG, "Ignoring barcode result, in scan timeout");
            return;
        }
        // Set before the search is created, so both new and duplicate scans open the two-second
        // window.
        mIgnoreScanForTimeout = true;

        // The joined format-and-contents string is what createSearch compares against existing
        // barcodes.
        String concatString = CLZStringUtils.concatWithSeparator(scannedFormat, scannedContents, "");
        CoreSearch search = createSearch(concatString);
        // Null from createSearch means a duplicate, which gets the already-scanned message and no
        // vibration or sound; the cast assumes the capture fragment is a BarcodeScanFragment.
        if (search != null) {
            mCurrentBarcodeSearch = search;
            if (mPrefs.getScanVibrateEnabled()) {
                mVibrator.vibrate(500);
            }
            if (mPrefs.getScanSoundEnabled()) {
                mSoundPool.play(mBeepSound, mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC), mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC), 1, 0, 1f);
            }
        } else {
            ((BarcodeScanFragment)captureFragment).showAlreadyScannedMessage(scannedFormat + (scannedContents == null ? "" : scannedContents));
        }

        // A new Timer per accepted scan; after 2000 ms the task reopens scanning and cancels its
        // own timer so its thread ends.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                mIgnoreScanForTimeout = false;
                timer.cancel();
            }
        }, 2000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        mBeepSound = mSoundPool.load(getActivity(), R.raw.beep, 1);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        mSoundPool.release();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Without a camera or autofocus the scan button is hidden, and the hint points to manual
        // entry.
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) == false
        || getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS) == false) {
            mScanButton.setVisibility(View.GONE);
            mSearchBar.setHint("enter barcode");
        }

        mScanButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Hide the soft keyboard when the scan button is tapped
                mInputMethodManager.hideSoftInputFromWindow(mScanButton.getWindowToken(), 0);
            }
        });

        mSearchBar.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView av, int id, KeyEvent keyEvent)
            {
                // Fires on the IME search action or an Enter key-down; returning true consumes the
                // event even when the text is empty.
                if (id == EditorInfo.IME_ACTION_SEARCH || keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    // When offline, the message is shown and the typed text is kept for a retry.
                    if (mConnectivityTester.isConnected() == false) {
                        CLZSnackBar.showSnackBar(getActivity(), "Not connected", 0);
                        return true;
                    }
                    if (TextUtils.isEmpty(getSearchString()) == false) {
                        // The return value is ignored, so a duplicate typed code just clears the
                        // bar; typed searches don't set mCurrentBarcodeSearch and so never block
                        // scanning.
                        createSearch(getSearchString());

                        mSearchBar.setText("");
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Returns null when the editable is null; TextUtils.isEmpty treats that as empty.
     */
    private String getSearchString()
    {
        String title = null;
        if (mSearchBar.getText() != null) {
            title = mSearchBar.getText().toString();
        }

        return title;
    }

    abstract protected CoreSearch createSearch(String s);

    @Override
    public List<CoreSearch> getCoreSearches()
    {
        return mCoreSearches;
    }

    /**
     * Flattens the selected results of all searches, in list order.
     */
    public List<CoreSearchResult> getSelectedCoreSearchResults()
    {
        List<CoreSearchResult> selectedSearchResults = new ArrayList<CoreSearchResult>();
        for (CoreSearch search : getCoreSearches()) {
            for (CoreSearchResult searchResult : search.getCoreSearchResults()) {
                if (searchResult.isSelected()) {
                    selectedSearchResults.add(searchResult);
                }
            }
        }
        return selectedSearchResults;
    }

    /**
     * Each search is added once if any of its results is selected; the break stops a search with
     * several selected results from being added repeatedly.
     */
    public List<CoreSearch> getSelectedCoreSearches()
    {
        List<CoreSearch> selectedCoreSearches = new ArrayList<CoreSearch>();
        for (CoreSearch search : getCoreSearches()) {
            for (CoreSearchResult searchResult : search.getCoreSearchResults()) {
                if (searchResult.isSelected()) {
                    selectedCoreSearches.add(search);
                    break;
                }
            }
        }
        return selectedCoreSearches;
    }

    @Override
    public void onLowMemoryForcedImplementation()
    {
        for (CoreSearch search : getCoreSearches()) {
            search.freeMemory();
        }
    }

    /**
     * Keeps only the searches that contain none of the given results. Example: searches A and B,
     * with one result found in B, leaves [A]. It then refreshes the list and re-applies the
     * parent's current menu fragment.
     */
    public void serviceDidAddSearchResults(List<CoreSearchResult> searchResults)
    {
        List<CoreSearch> dupeRemovedSearches = new ArrayList<CoreSearch>();

        for (CoreSearch search : getCoreSearches()) {
            boolean isDupe = false;
            for (CoreSearchResult searchResult : searchResults) {
                if (search.doesContainResult(searchResult)) {
                    isDupe = true;
                    break;
                }
            }
            if (isDupe == false) {
                dupeRemovedSearches.add(search);
            }
        }

        mCoreSearches = dupeRemovedSearches;

        refreshList();
        if (getParentTabFragment() != null)
            getParentTabFragment().setMenuFragment(getParentTabFragment().getMenuFragment());
    }

    @Override
    public void coreSearchDidEnd(CoreSearch search, CoreSearch.Response response)
    {
        // Base handling runs first, before the pending scan is cleared.
        super.coreSearchDidEnd(search, response);

        // Identity comparison: only the search started by the last scan releases the scan lock.
        if(search == mCurrentBarcodeSearch) {
            mCurrentBarcodeSearch = null;
        }

        // When the first result is a detail result it is preselected, so it is ready to add
        // without a tap.
        if (search.getCoreSearchResults().size() > 0 && search.getCoreSearchResults().get(0).isDetail() == true) {
            search.getCoreSearchResults().get(0).setIsSelected(true);
        }

        if (getParentTabFragment() != null)
            getParentTabFragment().updateButtons();
        refreshList();

        // Shown after the list refresh, so the error row is already visible when the message
        // appears.
        if (search.isResponseIsError() == true) {
            CLZSnackBar.showSnackBar(getActivity(), search.getResponseMessage(), 0);
        }

        if(getActivity() instanceof AddAutoActivity) {
            ((AddAutoActivity)getActivity()).setDidSearch(true);
        }

    }

    /**
     * Here it only clears the search bar's focus.
     */
    protected void showSubmitBarcodeDialog(CoreSearch search)
    {
        mSearchBar.clearFocus();
    }

}
