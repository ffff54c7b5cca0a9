/*
 * Lets the user link an unknown barcode to a movie, then sends that link to a server and returns
 * the chosen result to whoever started the activity. Picking a search result pushes a
 * format-picker fragment, which reports back to this activity through its listener interface. A
 * floating action button press calls submitMissingBarcode, which finds that picker again by its
 * tag and passes its result and format to doSubmit. doSubmit posts an XML request, copies any
 * server-assigned ids into the result, stores it in
 * MissingBarcodeResult.MISSING_BARCODE_SEARCHRESULT and finishes. The inherited mBarcode,
 * mLoadingListener and mFloatingActionButtonActivityInterface are shared by every step.
 */
package com.renvinia.android.add;

import android.util.Log;

import com.renvinia.XMLStringBuilder;
import com.renvinia.android.AppConstantsMovies;
import com.renvinia.android.CoreSearchResult;
import com.renvinia.android.CoreSearchResultMovies;
import com.renvinia.android.util.CLZResponse;
import com.renvinia.android.util.ContextUtils;
import com.renvinia.android.util.Prefs;
import com.renvinia.android.util.QueryExecutor;
import com.renvinia.android.util.VTDHelp;
import com.renvinia.android.util.XMLQueryBuilder;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.ximpleware.BookMark;
import com.ximpleware.NavException;
import com.ximpleware.VTDNav;

public class SearchMissingBarcodeActivityMovies extends SearchMissingBarcodeActivity implements MissingBarcodePickFormatFragment.MissingBarcodePickFormatListener {

    private static final String FRAGMENT_TAG_RESULT_DETAILS = "FRAGMENT_TAG_RESULT_DETAILS";
    /**
     * The same tag pushes the picker and later finds it in onBackStackChanged and
     * submitMissingBarcode, so the lookups depend on both sides using this constant.
     */
    private static final String FRAGMENT_TAG_PICK_FORMAT = "FRAGMENT_TAG_PICK_FORMAT";

    @Inject private Injector mInjector;
    @Inject private AppConstantsMovies mAppConstants;
    @Inject private Prefs mPrefs;

    @Override
    public void searchFragmentDidPickSearchResult(final SearchMissingBarcodeFragment searchMissingBarcodeFragment, final CoreSearchResult searchResult) {
        super.searchFragmentDidPickSearchResult(searchMissingBarcodeFragment, searchResult);

        // The cast assumes only movie results reach this activity; any other CoreSearchResult
        // subtype throws ClassCastException here.
        CoreSearchResultMovies movieSearchResult = (CoreSearchResultMovies) searchResult;

        Log.d("PICKED", movieSearchResult.getPrimaryDetailsString());

        // Built through the injector so Guice fills the fragment's injected members. Registering
        // this activity as listener is what routes format picks and detail requests back here.
        MissingBarcodePickFormatFragment missingBarcodePickFormatFragment = mInjector.getInstance(MissingBarcodePickFormatFragment.class);
        missingBarcodePickFormatFragment.setCoreSearchResult(movieSearchResult);
        missingBarcodePickFormatFragment.setFloatingActionButtonActivityInterface(mFloatingActionButtonActivityInterface);
        missingBarcodePickFormatFragment.setMissingBarcodePickFormatListener(this);
        missingBarcodePickFormatFragment.setLoadingListener(mLoadingListener);
        pushFragment(missingBarcodePickFormatFragment, FRAGMENT_TAG_PICK_FORMAT);
    }

    @Override
    public void onBackStackChanged() {
        super.onBackStackChanged();

        // Only the top back-stack entry is checked. When the picker is on top again, the button's
        // visibility is restored from the picker's own state; other fragments leave it as it is.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            int index = getSupportFragmentManager().getBackStackEntryCount() - 1;
            String tag = getSupportFragmentManager().getBackStackEntryAt(index).getName();

            if (FRAGMENT_TAG_PICK_FORMAT.equals(tag)) {
                MissingBarcodePickFormatFragment fragment = (MissingBarcodePickFormatFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_PICK_FORMAT);
                if (fragment != null) {
                    mFloatingActionButtonActivityInterface.requestFloatingActionButtonVisible(fragment.shouldShowFloatingActionButton());
                }
            }
        }
    }

    @Override
    public void shouldShowDetailForSearchResult(CoreSearchResultMovies coreSearchResultMovies) {
        // The activity's barcode is attached to the result before the detail fragment shows it.
        coreSearchResultMovies.setOverrideBarcodeWithSearch(mBarcode);

        AddAutoDetailFragmentMovies addAutoDetailFragmentMovies = mInjector.getInstance(AddAutoDetailFragmentMovies.class);
        addAutoDetailFragmentMovies.setCoreSearchResult(coreSearchResultMovies);
        // The detail screen is view-only in this flow; submission goes through the floating action
        // button instead.
        addAutoDetailFragmentMovies.setHideAddButton(true);

        pushFragment(addAutoDetailFragmentMovies, FRAGMENT_TAG_RESULT_DETAILS);
    }

    @Override
    protected void didClickFloatingActionButton() {
        super.didClickFloatingActionButton();

        submitMissingBarcode();
    }

    @Override
    protected void submitMissingBarcode() {
        super.submitMissingBarcode();

        MissingBarcodePickFormatFragment missingBarcodePickFormatFragment = (MissingBarcodePickFormatFragment)getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_PICK_FORMAT);
        // If the picker is gone, holds no result, or no format has been picked, nothing is
        // submitted and no message is shown.
        if (missingBarcodePickFormatFragment!= null && missingBarcodePickFormatFragment.getCoreSearchResult() != null && missingBarcodePickFormatFragment.getPickedFormatInfo() != null) {
            CoreSearchResultMovies movieResult = missingBarcodePickFormatFragment.getCoreSearchResult();
            doSubmit(movieResult, missingBarcodePickFormatFragment.getPickedFormatInfo());
        }
    }

    private void doSubmit(final CoreSearchResultMovies movieResult, final FormatSyncService.FormatInfo formatInfo) {
        // The data section is four tags in fixed order: title, barcode, movieid and formatid, for
        // example the picked title, the scanned barcode, the result's current id and the picked
        // format's id.
        XMLStringBuilder xmlStringBuilder = new XMLStringBuilder();
        xmlStringBuilder.appendWithTagName(movieResult.getTitle(), "title");
        xmlStringBuilder.appendWithTagName(mBarcode, "barcode");
        xmlStringBuilder.appendWithTagName(movieResult.getID(), "movieid");
        xmlStringBuilder.appendWithTagName(formatInfo.getId(), "formatid");

        // The request is wrapped with the "missingbarcode" action, the app name, the stored user
        // name and password, a three-part app version and the device size string.
        XMLQueryBuilder queryBuilder = new XMLQueryBuilder(
                new XMLQueryBuilder.XMLQueryBuilderVars(
                        "missingbarcode",
                        mAppConstants.getConnectUtilAppName(),
                        mPrefs.getClzUserName(),
                        mPrefs.getClzPassword(),
                        ContextUtils.threeNumberAppVersionString(this),
                        ContextUtils.getDeviceSizeForContext(this).getXmlString()
                ));

        queryBuilder.appendToDataSection(xmlStringBuilder.toString());

        // Loading is shown before the request, and the callback hides it on every response, error
        // or not.
        mLoadingListener.showLoading();

        QueryExecutor.executeQuery(
                this,
                mAppConstants.getMissingBarcodeURLString(),
                queryBuilder.queryString(),
                QueryExecutor.QueryType.POST,
                true,
                new CLZResponse.DefaultParser(),
                new QueryExecutor.QueryExecutorCallback() {
                    @Override public void didExecuteQuery(String response, CLZResponse clzResponse) {
                        mLoadingListener.hideLoading();
                        // On an error response the ids stay as they were, but the activity still
                        // stores the result and finishes.
                        if (!clzResponse.isError()) {
                            try {
                                BookMark rootBookmark = VTDHelp.rootBookmarkForXMLString(response);
                                if (rootBookmark != null) {
                                    VTDNav navigator = VTDHelp.getNavigatorAtBookMark(rootBookmark);
                                    // Ids are overwritten only when the response has a data
                                    // element with a movie child under the root; otherwise the
                                    // search result's own ids remain.
                                    if (navigator.toElement(VTDNav.FIRST_CHILD, "data")) {
                                        if (navigator.toElement(VTDNav.FIRST_CHILD, "movie")) {
                                            movieResult.setID(VTDHelp.textForTag(navigator, "clzmovieid"));
                                            movieResult.setMediaID(VTDHelp.textForTag(navigator, "clzmediaid"));
                                        }
                                    }
                                }
                            } catch (NavException e) {
                                // A navigation failure is only printed; the result is still handed
                                // back with any ids already set.
                                e.printStackTrace();
                            }
                        }

                        Log.d("log","log");

                        // The static field is how the result reaches the caller, so it must be set
                        // before finish.
                        MissingBarcodeResult.MISSING_BARCODE_SEARCHRESULT = movieResult;
                        finish();
                    }
                }
        );
    }
}
