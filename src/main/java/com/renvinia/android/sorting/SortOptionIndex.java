/*
 * Sorts movie results by their index value alone. It adds no query columns, has no per-row update
 * step and no title tie-break, and shouldShowInListView returns false.
 */
package com.renvinia.android.sorting;

import com.renvinia.android.database.PartialResultMovies;

import org.apache.commons.collections4.comparators.ComparatorChain;

public class SortOptionIndex extends SortOption<PartialResultMovies> {
    public SortOptionIndex(String name, String identifier, boolean isImportant, boolean isListView, SortClass sortClass) {
        super(name, identifier, isImportant, isListView, sortClass);
    }

    @Override
    public PartialResultMovies getNewPartialResult(int objectID) {
        return new PartialResultMovies(objectID);
    }

    @Override
    protected ComparatorChain getComparatorChain(boolean isSorted, SortSettings sortSettings) {
        ComparatorChain chain = super.getComparatorChain(isSorted, sortSettings);

        // Passing !isSorted makes ComparatorChain reverse the index order when isSorted is false.
        chain.addComparator(PartialResultMovies.COMPARATOR_INDEX, !isSorted);

        return chain;
    }

    @Override
    public boolean shouldShowInListView() {
        return false;
    }
}
