/*
 * Builds the choices offered when adding movies: a core search option with three tabs (barcode,
 * title, IMDb number) and a manual option with no tabs. The tab fragments and the collectible
 * names come from fields that Guice fills, so getAddOptions needs the object to have been injected
 * first. If it was not, mInjector and mAppConstants are null and the first use throws.
 */
package com.renvinia.android;

import com.renvinia.R;
import com.renvinia.android.add.AddByBarcodeFragmentMovies;
import com.renvinia.android.add.AddAutoImdbFragment;
import com.renvinia.android.add.AddAutoTitleFragment;
import com.renvinia.android.interf.AddTabProvider;
import com.google.inject.Inject;
import com.google.inject.Injector;

import java.util.ArrayList;
import java.util.List;

public class AddTabProviderMovies extends AddTabProvider {
    @Inject private AppConstants mAppConstants;
    @Inject private Injector mInjector;

    @Override
    public List<AddOption> getAddOptions() {
        // Options come back in the order they are added, so core search is first and manual is
        // second.
        List<AddOption> addOptionList = new ArrayList<>();

        List<AddTuple> addTupleList = new ArrayList<>();
        // Each fragment comes from the injector, so its own @Inject members are filled. The tabs
        // keep this insertion order: barcode, title, then IMDb number.
        addTupleList.add(new AddTuple(mInjector.getInstance(AddByBarcodeFragmentMovies.class), "Barcode"));
        addTupleList.add(new AddTuple(mInjector.getInstance(AddAutoTitleFragment.class), "Title"));
        addTupleList.add(new AddTuple(mInjector.getInstance(AddAutoImdbFragment.class), "IMDb Nr."));

        // The last two arguments are the collectible name for a count of one and for a count of
        // two, taken from the same constants for both options.
        addOptionList.add(new AddOption(
                "Add Movies from Core",
                R.drawable.ic_add,
                addTupleList,
                mAppConstants.collectibleNameForCount(1),
                mAppConstants.collectibleNameForCount(2)
        ));

        // Manual adding has no search tabs
        List<AddTuple> manual = new ArrayList<>();

        addOptionList.add(new AddOption(
                "Add Manually",
                R.drawable.ic_note_add,
                manual,
                mAppConstants.collectibleNameForCount(1),
                mAppConstants.collectibleNameForCount(2)
        ));

        return addOptionList;
    }
}
