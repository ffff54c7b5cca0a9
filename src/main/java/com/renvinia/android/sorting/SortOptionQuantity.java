/*
 * Sorts movies by quantity, read from one extra column into a number result, with title as the
 * tie-break. It sets no cell label, and shouldShowInListView returns false. The appended column is
 * the one read at offset, so the column list and the update step must stay aligned.
 */
package com.renvinia.android.sorting;

import com.renvinia.android.database.DatabaseHelper;
import com.renvinia.android.database.PartialResultMovies;
import com.renvinia.android.database.PartialResultNumber;
import com.renvinia.android.util.Prefs;

import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.comparators.ComparatorChain;

public class SortOptionQuantity extends SortOption<PartialResultNumber> {
    private static final List<String> COLUMNS = Collections.singletonList(
            DatabaseHelper.compileColumns("movie", "quantity")
    );

    public SortOptionQuantity(String name, String identifier, boolean isImportant, boolean isListView, SortClass sortClass) {
        super(name, identifier, isImportant, isListView, sortClass);
    }

    @Override
    public List<String> getPartialResultsColumns() {
        List<String> columns = super.getPartialResultsColumns();
        columns.addAll(COLUMNS);
        return columns;
    }

    @Override
    public PartialResultNumber getNewPartialResult(int objectID) {
        return new PartialResultNumber(objectID);
    }

    @Override
    public void updatePartialResult(PartialResultNumber partialResult, DatabaseHelper.WrappedCursor cursor, int offset, Prefs prefs) {
        // The base reads its columns from the offset minus one, since the quantity column is last.
        super.updatePartialResult(partialResult, cursor, offset - COLUMNS.size(), prefs);

        int quantity = cursor.getInt(offset);
        // Only the sort key is stored. No label is set for any value, zero included.
        partialResult.setNumber(quantity);
    }

    @Override
    protected ComparatorChain getComparatorChain(boolean isSorted, SortSettings sortSettings) {
        ComparatorChain chain = super.getComparatorChain(isSorted, sortSettings);

        // Reversed when isSorted is false. Ties go to title or sort title, depending on
        // getIgnoreSortTitles.
        chain.addComparator(PartialResultNumber.COMPARATOR_NUMBER, !isSorted);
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
