/*
 * Lists several search results, one row each, and opens a detail fragment for the one the user
 * taps. Once the view exists, an adapter is filled from the inherited mCoreSearchResultList and
 * attached to the inherited mListView, and refreshList just re-notifies that adapter. A tap
 * creates a detail fragment through the injector, hands it the tapped result, and asks the parent
 * tab fragment to add it after this one. Rows are highlighted by collection status only, because
 * the wish list is not checked.
 */
package com.renvinia.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvinia.android.CoreSearchResult;
import com.renvinia.android.activity.AddAutoActivity;
import com.renvinia.android.add.AddAutoDetailFragmentMovies;
import com.renvinia.android.database.Database;
import com.renvinia.android.util.CLZArrayAdapter;
import com.renvinia.android.util.Prefs;
import com.renvinia.javamobile.android.movies.R;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.squareup.picasso.Picasso;

public class AddAutoMultipleResultsFragment extends AddAutoSearchResultsFragment {
    private static final String LOG = "AddAutoMultipleResultsFragment";

    @Inject
    private Database mDatabase;

    @Inject
    private Injector mInjector;

    @Inject
    private Prefs mPrefs;

    /**
     * This stays null until onViewCreated, so refreshList must not be called before the view is
     * created.
     */
    private MyAdapter mArrayAdapter;

    public AddAutoMultipleResultsFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void refreshList() {
        mArrayAdapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mArrayAdapter = new MyAdapter(getActivity(), R.layout.search_listviewitem);
        mArrayAdapter.setItems(mCoreSearchResultList);

        mListView.setAdapter(mArrayAdapter);
        mListView.setFastScrollEnabled(false);

        // The host must be an AddAutoActivity, or this cast throws. In tablet mode the list uses
        // single choice, so the tapped row stays checked.
        AddAutoActivity saFragment = (AddAutoActivity)getActivity();
        boolean intTabletMode = saFragment.inTabletMode();
        if ( intTabletMode )
            mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                // The click position maps directly to the adapter item, because this list has no
                // header row.
                CoreSearchResult detailUPC = mArrayAdapter.getItem(position);

                // The detail fragment is built by the injector, not with new, so its @Inject
                // fields get filled.
                AddAutoDetailFragmentMovies detailFragment = mInjector.getInstance(AddAutoDetailFragmentMovies.class);
                detailFragment.setCoreSearchResult(detailUPC);

                getParentTabFragment().addFragment(AddAutoMultipleResultsFragment.this, detailFragment);
            }
        });
    }

    /**
     * The row view arrives as convertView and is filled in place and returned. Every lookup below
     * assumes it is already a search_listviewitem layout.
     */
    private class MyAdapter extends CLZArrayAdapter<CoreSearchResult> {

        public MyAdapter(@NonNull Context context, @LayoutRes int resource) {
            super(context, resource);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent, final CoreSearchResult aItem) {
            View view = convertView;

            TextView mTitle = view.findViewById(R.id.search_listviewitem_title);
            TextView mSecondaryDetails = view.findViewById(R.id.search_listviewitem_year);
            TextView mNumResults = view.findViewById(R.id.search_listviewitem_numresults);
            CheckBox mCheckbox = view.findViewById(R.id.search_listviewitem_checkbox);

            ImageView mThumbView = view.findViewById(R.id.search_listviewitem_thumb);

            // Picasso shows the placeholder until the thumbnail URL loads into the image view.
            Picasso.with(AddAutoMultipleResultsFragment.this.getContext()).load(aItem.getThumbURLString())
                    .placeholder(R.drawable.cover_placeholder_thumb)
                    .into(mThumbView);

            // The checkbox is removed from the layout entirely. The result count is set INVISIBLE
            // instead, which keeps its space so the row layout does not shift.
            mCheckbox.setVisibility(View.GONE);

            mTitle.setText( aItem.getPrimaryDetailsString() );
            mSecondaryDetails.setText( aItem.getSecondaryDetailsString() );

            // Passing false means only collection membership changes the color, and wish-list
            // entries keep the theme color.
            setHighLightedIfExists(aItem, false, mTitle, mSecondaryDetails);

            mNumResults.setVisibility(View.INVISIBLE);

            return view;
        }

    }

}
