/*
 * Declares what a tab on the add screen must provide to its host activity. It covers becoming
 * active or inactive, taking search results, reporting loading, action mode and unsaved barcode
 * results, controlling scanning and orientation, handling back navigation, and taking a listener
 * from AddAutoActivity.
 */
package com.renvinia.android.interf;

import androidx.fragment.app.Fragment;

import com.renvinia.android.CoreSearchResult;
import com.renvinia.android.activity.AddAutoActivity;

import java.util.List;

public interface AddTab {
    boolean isLoading();
    void willBecomeActive();
    void willBecomeInactive();
    void activityAddedSearchResults(List<CoreSearchResult> coreSearchResults);
    void clearSearchAndFocusKeyboard();
    int getNumberOfUnsavedBarcodeResults();
    boolean isInActionMode();
    void setInstaSearchParameters(String searchSequence, String scanMode);
    String getAddTabTitle();
    String getAddActionForAnalytics();
    Fragment getFragment();
    boolean shouldLockPortrait();
    void setBlockScanning(boolean blockScanning);
    boolean popBackStack();
    void setAddTabListener(AddAutoActivity.AddTabListener addTabListener);
    void navigateToSearchable();
}
