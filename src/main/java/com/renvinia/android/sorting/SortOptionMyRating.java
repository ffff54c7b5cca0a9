/*
 * Sorts movies by the user's own rating, read from one extra query column into a number result
 * that also sets the list cell. The column appended in getPartialResultsColumns is the one read at
 * offset in updatePartialResult, so the two must stay in step.
 */
package com.renvinia.android.sorting;

import com.renvinia.android.database.DatabaseHelper;
import com.renvinia.android.database.PartialResultMovies;
import com.renvinia.android.database.PartialResultNumber;
import com.renvinia.android.util.Prefs;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.comparators.ComparatorChain;

public class SortOptionMyRating extends SortOption<PartialResultNumber> {
    private static final List<String> COLUMNS = Arrays.asList(
        DatabaseHelper.compileColumns("movie", "myRating")
    );

    public SortOptionMyRating(String name, String identifier, boolean isImportant, boolean isListView, SortClass sortClass) {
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
        // The base receives the offset moved back by the single added column, for example 5
        // becomes 4.
        super.updatePartialResult(partialResult, cursor, offset - COLUMNS.size(), prefs);

        int rating = cursor.getInt(offset);
        partialResult.setNumber(rating);
        // Rows rated zero or less get no label or star. A rating of 4 shows as "4" next to the
        // open-star drawable.
        if (rating > 0) {
            partialResult.setCellField(Integer.toString(rating));
            partialResult.setImageResource(com.renvinia.R.drawable.ic_star_single_open);
        }
    }

    @Override
    protected ComparatorChain getComparatorChain(boolean isSorted, SortSettings sortSettings) {
        ComparatorChain chain = super.getComparatorChain(isSorted, sortSettings);

        // The rating comparator is reversed when isSorted is false. Equal ratings are ordered by
        // title or sort title, depending on getIgnoreSortTitles.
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
