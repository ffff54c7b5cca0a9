/*
 * Sorts movies by running time, then title, using values already on the base movie result. It adds
 * no query columns and no per-row update step, and shouldShowInListView returns false.
 */
package com.renvinia.android.sorting;

import com.renvinia.android.database.PartialResultMovies;

import org.apache.commons.collections4.comparators.ComparatorChain;

public class SortOptionRunningTime extends SortOption<PartialResultMovies> {
    public SortOptionRunningTime(String name, String identifier, boolean isImportant, boolean isListView, SortClass sortClass) {
        super(name, identifier, isImportant, isListView, sortClass);
    }

    @Override
    public PartialResultMovies getNewPartialResult(int objectID) {
        return new PartialResultMovies(objectID);
    }

    @Override
    protected ComparatorChain getComparatorChain(boolean isSorted, SortSettings sortSettings) {
        ComparatorChain chain = super.getComparatorChain(isSorted, sortSettings);

        // ComparatorChain reverses this comparator when isSorted is false; the title comparators
        // always run in natural order.
        chain.addComparator(PartialResultMovies.COMPARATOR_RUNNING_TIME, !isSorted);
        if (sortSettings.getIgnoreSortTitles()) {
            chain.addComparator(PartialResultMovies.COMPARATOR_TITLE, false);
        } else {
            chain.addComparator(PartialResultMovies.COMPARATOR_SORT_TITLE, false);
        }

        return chain;
    }

    @java.lang.Override
    public boolean shouldShowInListView() {
        return false;
    }
}
