/*
 * Movie variant: each barcode becomes a CoreSearchMovies movie query, unique by barcode, that
 * starts in the background and shows as a list row with a title, a format icon and a cover thumb.
 * Tapping a row opens a missing-barcode screen, a detail screen or a multi-result list depending
 * on the result count. A finished search that canSubmit opens the missing-barcode screen on its
 * own. That screen's outcome comes back through onActivityResult under request code 473, either as
 * a static handoff result attached to the pending search or as result code 45, which removes the
 * search.
 */
package com.renvinia.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvinia.android.CoreSearch;
import com.renvinia.android.CoreSearchMovies;
import com.renvinia.android.CoreSearchResultMovies;
import com.renvinia.android.activity.AddAutoActivity;
import com.renvinia.android.add.AddAutoDetailFragmentMovies;
import com.renvinia.android.add.MissingBarcodeResult;
import com.renvinia.android.add.SearchMissingBarcodeActivityMovies;
import com.renvinia.android.enums.FormatIcon;
import com.renvinia.android.util.CLZArrayAdapter;
import com.renvinia.android.util.CLZSnackBar;
import com.renvinia.javamobile.android.movies.R;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.squareup.picasso.Picasso;

import org.apache.commons.lang3.StringUtils;

public class AddAutoBarocodeSearchFragmentMovies extends AddAutoBarcodeSearchFragment
{
    private static final String LOG = AddAutoBarocodeSearchFragmentMovies.class.getSimpleName();

    @Inject private Injector mInjector;
    @Inject private InputMethodManager mInputMethodManager;

    private MyAdapter mArrayAdapter;
    /**
     * Search whose barcode is open in the missing-barcode screen; set on launch, read and then
     * cleared in onActivityResult.
     */
    private CoreSearch mCurrentMissingBarcodeSearch;

    @Override
    protected void addCoreSearch(CoreSearch coreSearch)
    {
        // A matching barcode returns before adding or starting, which guards callers other than
        // createSearch that already filters duplicates.
        super.addCoreSearch(coreSearch);

        for (CoreSearch search : getCoreSearches()) {
            if (StringUtils.equals(((CoreSearchMovies)coreSearch).getBarcode(), ((CoreSearchMovies)search).getBarcode())) {
                return;
            }
        }

        // Adds to the shared base list; this fragment is passed as the listener, which leads to
        // coreSearchDidEnd.
        getCoreSearches().add(coreSearch);
        coreSearch.startSearchingInBackground(AddAutoBarocodeSearchFragmentMovies.this);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        // The base view is discarded, and this layout is inflated against container for its layout
        // params without being attached.
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_barcodesearch, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // refreshList uses this adapter, so it must not run before onViewCreated.
        mArrayAdapter = new MyAdapter(getActivity(), R.layout.barcodesearch_listviewitem);
        getListView().setAdapter(mArrayAdapter);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
            {
                // Taps are ignored while the parent tab is loading.
                if (getParentTabFragment().isLoading()){
                    return;
                }

                mInputMethodManager.hideSoftInputFromWindow(getListView().getWindowToken(), 0);
                CoreSearch search = mArrayAdapter.getItem(position);

                // Zero results opens the missing-barcode screen only if the search canSubmit; one
                // result opens its detail; more opens the multi-result list, pushed onto the
                // parent tab.
                if (search.getCoreSearchResults().size() == 0) {
                    if (search.canSubmit()) {
                        showMissingBarcodeScreen(search);
                    }
                } else if (search.getCoreSearchResults().size() == 1) {
                    AddAutoDetailFragment fragment = mInjector.getInstance(AddAutoDetailFragmentMovies.class);
                    fragment.setCoreSearchResult(search.getCoreSearchResults().get(0));
                    if (getParentTabFragment() != null)
                        getParentTabFragment().addFragment(AddAutoBarocodeSearchFragmentMovies.this, fragment);
                } else if (search.getCoreSearchResults().size() > 1) {
                    AddAutoMultipleResultsFragment fragment = mInjector.getInstance(AddAutoMultipleResultsFragment.class);
                    fragment.setCoreSearchResultList(search.getCoreSearchResults());
                    if (getParentTabFragment() != null)
                        getParentTabFragment().addFragment(AddAutoBarocodeSearchFragmentMovies.this, fragment);
                }
            }
        });
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        // Re-binds the existing searches, for example when the view is recreated.
        mArrayAdapter.setItems(getCoreSearches());
        if (getParentTabFragment() != null)
            getParentTabFragment().updateButtons();

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    protected CoreSearch createSearch(String barcode)
    {
        // Linear, null-safe barcode comparison; a duplicate returns null, which onBarcodeRead
        // shows as already scanned.
        boolean isDupe = false;
        for (int i = 0; i < getCoreSearches().size(); i++) {
            CoreSearchMovies coreSearchMovies = (CoreSearchMovies)getCoreSearches().get(i);
            if (StringUtils.equals(coreSearchMovies.getBarcode(), barcode)) {
                isDupe = true;
                break;
            }
        }
        if (isDupe == false) {
            // Obtained from the injector so its dependencies are filled in; barcode and query type
            // are set before addCoreSearch, because that call starts the search at once.
            CoreSearchMovies search = mInjector.getInstance(CoreSearchMovies.class);
            search.setBarcode(barcode);
            search.setQueryType(CoreSearchMovies.QueryType.MOVIE_SEARCH);

            addCoreSearch(search);

            return search;
        }

        return null;
    }


    @Override
    public void refreshList()
    {
        // The adapter gets the current list again, since serviceDidAddSearchResults may have
        // replaced it.
        mArrayAdapter.setItems(getCoreSearches());
        mArrayAdapter.notifyDataSetChanged();
    }

    @Override
    public void coreSearchDidEnd(CoreSearch search, CoreSearch.Response response)
    {
        super.coreSearchDidEnd(search, response);

        // After the base handling, a submittable search opens the missing-barcode screen without a
        // tap.
        if (search.canSubmit()) {
            showMissingBarcodeScreen(search);
        }
    }

    private void showMissingBarcodeScreen(CoreSearch search)
    {
        CoreSearchMovies coreSearch = (CoreSearchMovies)search;

        Intent intent = new Intent(getActivity(), SearchMissingBarcodeActivityMovies.class);
        intent.putExtra("INTENT_EXTRA_STRING_BARCODE", coreSearch.getBarcode());
        // 473 is the request code onActivityResult checks for.
        startActivityForResult(intent, 473);

        // Stored for onActivityResult, which attaches or removes results for this search.
        mCurrentMissingBarcodeSearch = search;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 473) {
            // The picked result arrives through a static field rather than the Intent and wins
            // over any result code; nulling it stops a later return from reusing it.
            if (MissingBarcodeResult.MISSING_BARCODE_SEARCHRESULT != null) {
                CoreSearchResultMovies searchResult = (CoreSearchResultMovies) MissingBarcodeResult.MISSING_BARCODE_SEARCHRESULT;
                MissingBarcodeResult.MISSING_BARCODE_SEARCHRESULT = null;

                searchResult.setIsSelected(true);
                // The picked result is selected, tagged with the pending search's barcode, and
                // appended to that search's results, so its row shows it.
                searchResult.setOverrideBarcodeWithSearch(((CoreSearchMovies) mCurrentMissingBarcodeSearch).getBarcode());
                mCurrentMissingBarcodeSearch.getCoreSearchResults().add(searchResult);

                mArrayAdapter.notifyDataSetChanged();
            } else if (resultCode == 45) {
                getCoreSearches().remove(mCurrentMissingBarcodeSearch);

                if (data != null) {
                    String snackBarText = data.getStringExtra("ACTIVITY_RESULT_SNACKBARMESSAGE");
                    // -1 is the default meaning no id was sent, so the activity is left unchanged.
                    int lastAddedID = data.getIntExtra("ACTIVITY_RESULT_LASTADDEDID", -1);
                    CLZSnackBar.showSnackBar(getActivity(), snackBarText, -1);
                    if (lastAddedID != -1 && getActivity() instanceof AddAutoActivity) {
                        ((AddAutoActivity)getActivity()).setLastAddedID(lastAddedID);
                    }
                }

                mArrayAdapter.notifyDataSetChanged();
            }

            // Cleared for every return under this request code, whichever branch ran.
            mCurrentMissingBarcodeSearch = null;
        }
    }

    private class MyAdapter extends CLZArrayAdapter<CoreSearch>
    {
        public MyAdapter(Context context, int layoutResourceID)
        {
            super(context, layoutResourceID);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent, CoreSearch search)
        {
            TextView titleTextView = (TextView)view.findViewById(R.id.search_listviewitem_title);
            ImageView formatImageView = (ImageView)view.findViewById(R.id.formaticon);
            TextView infoTextView = (TextView)view.findViewById(R.id.search_listviewitem_year);
            ImageView thumbImageView = (ImageView)view.findViewById(R.id.search_listviewitem_thumb);

            String searchText = search.getSearchQuery();

            // The format icon shows only for an exact match whose format maps to a known icon
            // other than OTHER.
            if(search.getExactMatch() != null) {
                CoreSearchResultMovies exactMatch = (CoreSearchResultMovies) search.getExactMatch();

                FormatIcon formatIcon = FormatIcon.iconForFormatName(exactMatch.getFormat());
                if (formatIcon != null && formatIcon != FormatIcon.OTHER) {
                    formatImageView.setImageResource(formatIcon.getLargeDrawableID());
                    formatImageView.setVisibility(View.VISIBLE);
                } else {
                    formatImageView.setVisibility(View.GONE);
                }
            } else {
                formatImageView.setVisibility(View.GONE);
            }

            // Runs on every bind, so a recycled row gets this search's thumb or the placeholder.
            Picasso.with(AddAutoBarocodeSearchFragmentMovies.this.getContext())
                    .load(search.getThumbURLString())
                    .placeholder(R.drawable.cover_placeholder_thumb)
                    .into(thumbImageView);

            // Not yet searched shows the query and "Searching"; none shows "No results"; one shows
            // the match's title over the query, highlighted; more shows the count, e.g. 3 gives "3
            // Results".
            if (!search.didSearch()) {
                titleTextView.setText(searchText);
                infoTextView.setText("Searching");
            } else if (search.getCoreSearchResults().size() == 0) {
                titleTextView.setText(searchText);
                infoTextView.setText("No results");
            } else if (search.getCoreSearchResults().size() == 1) {
                CoreSearchResultMovies searchResult = (CoreSearchResultMovies) search.getExactMatch();
                titleTextView.setText(searchResult.getTitle());
                infoTextView.setText(searchText);

                setHighLightedIfExists(searchResult, true, titleTextView, infoTextView);
            } else {
                titleTextView.setText(searchText);
                infoTextView.setText(search.getCoreSearchResults().size() + " Results");
            }

            return view;
        }
    }

}
