/*
 * Shows the editions of a single movie search result. Row 0 is a header with the title, details
 * and cover, and each later row shows one edition with its barcode, format icon and thumbnail. The
 * first element of the inherited mCoreSearchResultList is handed to an edition adapter that builds
 * the rows. Tapping any row, including the header, pushes a detail fragment through the parent tab
 * fragment. Quick-add buttons insert just that row's result into the collection or the wish list,
 * and a manual popup may be shown once the view is created.
 */
package com.renvinia.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvinia.android.CoreSearchResult;
import com.renvinia.android.CoreSearchResultMovies;
import com.renvinia.android.activity.AddAutoActivity;
import com.renvinia.android.add.AddAutoDetailFragmentMovies;
import com.renvinia.android.database.Database;
import com.renvinia.android.enums.FormatIcon;
import com.renvinia.android.service.AddAutoService;
import com.renvinia.android.util.CLZEditionArrayAdapter;
import com.renvinia.android.util.Prefs;
import com.renvinia.javamobile.android.movies.R;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.squareup.picasso.Picasso;

import java.util.Arrays;

public class AddAutoSearchResultsFragmentMovies extends AddAutoSearchResultsFragment {
    private static final String LOG = "AddAutoSearchResultsFragmentMovies";

    @Inject
    private Database mDatabase;

    @Inject
    private Injector mInjector;

    @Inject
    private Prefs mPrefs;

    /**
     * This is the first result of the inherited list. It stays null when that list is null or
     * empty, and in that case the adapter receives null.
     */
    private CoreSearchResult mCoreSearchResult;
    private MyAdapter mListAdapter;

    public AddAutoSearchResultsFragmentMovies() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void refreshList() {
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mCoreSearchResultList != null && mCoreSearchResultList.size() > 0) {
            mCoreSearchResult = mCoreSearchResultList.get(0);
        }

        // The top layout is used for position 0 and the normal layout for every later position.
        mListAdapter = new MyAdapter(getActivity(), R.layout.searchresults_top_listviewitem, R.layout.searchresults_listviewitem);
        mListAdapter.setCoreSearchResult(mCoreSearchResult);

        mListView.setAdapter(mListAdapter);
        mListView.setFastScrollEnabled(false);

        AddAutoActivity saFragment = (AddAutoActivity)getActivity();
        boolean inTabletMode = saFragment.inTabletMode();
        if ( inTabletMode )
            mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                // Position 0 is the header result itself, so tapping the header also opens a
                // detail view.
                CoreSearchResult coreSearchResult = mListAdapter.getItem(position);

                AddAutoDetailFragmentMovies detailFragment = mInjector.getInstance(AddAutoDetailFragmentMovies.class);
                detailFragment.setCoreSearchResult(coreSearchResult);

                getParentTabFragment().addFragment(AddAutoSearchResultsFragmentMovies.this, detailFragment);
            }
        });

        // The dialog tag is only a lookup key for the fragment manager.
        if (mPrefs.shouldShowManualAddAuto()) {
            ManualPopupDialogFragment fragment = new ManualPopupDialogFragment();
            fragment.setManualPage(ManualPopupDialogFragment.ManualPage.ADD_SCREEN);
            fragment.show(getFragmentManager(), "irrelevant");
        }
    }

    private class MyAdapter extends CLZEditionArrayAdapter {

        public MyAdapter(@NonNull Context context, @LayoutRes int topResId, @LayoutRes int normalResId) {
            super(context, topResId, normalResId);
        }

        /**
         * Position 0 binds the header views. Every other position casts the item to
         * CoreSearchResultMovies, which throws if a non-movie result ends up there.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent, final CoreSearchResult item) {
            View view = convertView;

            // Either button may be absent from a layout, in which case findViewById gives null;
            // the null checks below handle that.
            ImageButton quickAddCollection = view.findViewById(R.id.quickadd_collection);
            ImageButton quickAddWishlist = view.findViewById(R.id.quickadd_wishlist);

            if (position == 0) { // Top layout
                TextView title = view.findViewById(R.id.searchresults_title);
                TextView detail = view.findViewById(R.id.searchresults_detail);
                ImageView thumb = view.findViewById(R.id.searchresults_thumb);
                title.setText(item.getPrimaryDetailsString());
                detail.setText(item.getSecondaryDetailsString());

                Picasso.with(AddAutoSearchResultsFragmentMovies.this.getContext()).load(item.getThumbURLString())
                        .placeholder(R.drawable.cover_placeholder_thumb)
                        .into(thumb);

                // Passing true means wish-list entries get their own highlight color, as well as
                // collection entries.
                setHighLightedIfExists(item, true, title, detail);
            }
            else {
                CoreSearchResultMovies movie = (CoreSearchResultMovies)item;
                ImageView formatIcon = view.findViewById(R.id.searchresults_formaticon);
                ImageView thumb = view.findViewById(R.id.searchresults_thumb);
                TextView barcode = view.findViewById(R.id.searchresults_barcode);
                barcode.setText(movie.getUPC());

                // An unrecognized format name returns null and falls back to the OTHER icon.
                FormatIcon icon = FormatIcon.iconForFormatName(movie.getFormat());
                if (icon != null) {
                    formatIcon.setImageResource(icon.getLargeDrawableID());
                }
                else {
                    formatIcon.setImageResource(FormatIcon.OTHER.getLargeDrawableID());
                }

                setHighLightedIfExists(item, true, barcode);

                Picasso.with(AddAutoSearchResultsFragmentMovies.this.getContext()).load(movie.getThumbURLString())
                        .placeholder(R.drawable.cover_placeholder_thumb)
                        .into(thumb);
            }

            // setOnClickListener replaces any earlier listener. A reused row therefore acts on the
            // item bound now, which the closure captures.
            if (quickAddCollection != null) {
                quickAddCollection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Arrays.asList wraps the single result as a fixed-size one-element list
                        // for the batch insert call.
                        getParentTabFragment().insertSearchResults(Arrays.asList(item), AddAutoService.AddMode.COLLECTION);
                    }
                });
            }

            if (quickAddWishlist != null) {
                quickAddWishlist.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The same single-item insert as above, with the wish list as the target.
                        getParentTabFragment().insertSearchResults(Arrays.asList(item), AddAutoService.AddMode.WISH_LIST);
                    }
                });
            }

            return view;
        }
    }

}
