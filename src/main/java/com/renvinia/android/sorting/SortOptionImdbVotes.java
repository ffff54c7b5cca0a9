/*
 * Sorts movies by their IMDb vote count. The count is added as one extra query column, read into a
 * number result, shown as a formatted cell label and used as the sort key.
 * getPartialResultsColumns and updatePartialResult must stay aligned: the column is appended after
 * the base columns, and the offset handed in points at it.
 */
package com.renvinia.android.sorting;

import com.renvinia.android.database.DatabaseHelper;
import com.renvinia.android.database.PartialResultMovies;
import com.renvinia.android.database.PartialResultNumber;
import com.renvinia.android.util.Prefs;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.comparators.ComparatorChain;

public class SortOptionImdbVotes extends SortOption<PartialResultNumber> {
    private static final List<String> COLUMNS = Arrays.asList(
            DatabaseHelper.compileColumns("movie", "numberOfImdbVotes")
    );

    public SortOptionImdbVotes(String name, String identifier, boolean isImportant, boolean isListView, SortClass sortClass) {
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
        // The base gets the offset moved back by this class's column count, so an offset of 7
        // reaches it as 6.
        super.updatePartialResult(partialResult, cursor, offset - COLUMNS.size(), prefs);

        int imdbVotes = cursor.getInt(offset);
        partialResult.setNumber(imdbVotes);
        // Zero or negative counts leave the label untouched here. Positive counts are grouped by
        // the default locale, so 1234567 may read "Votes: 1,234,567".
        if (imdbVotes > 0) {
            partialResult.setCellField("Votes: " + NumberFormat.getInstance().format(imdbVotes));
        }
    }

    @Override
    protected ComparatorChain getComparatorChain(boolean isSorted, SortSettings sortSettings) {
        ComparatorChain chain = super.getComparatorChain(isSorted, sortSettings);

        // ComparatorChain reverses this comparator when isSorted is false. Equal vote counts fall
        // back to title or sort title in natural order.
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
        return true;
    }
}
