/*
 * Sorts movies by release date, combining the year filled in by the base step with month and day
 * from two extra columns. Each row gets a localized "Released:" label, and rows are ordered by
 * year, month, day and title. Because the year is not queried here, only two columns are added and
 * read, at offset and offset + 1.
 */
package com.renvinia.android.sorting;

import android.text.TextUtils;

import com.renvinia.CLZStringUtils;
import com.renvinia.android.database.DatabaseHelper;
import com.renvinia.android.database.PartialResultDate;
import com.renvinia.android.database.PartialResultMovies;
import com.renvinia.android.util.Prefs;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.comparators.ComparatorChain;

public class SortOptionReleaseDate extends SortOption<PartialResultDate> {
    private static final List<String> COLUMNS = Arrays.asList(
        DatabaseHelper.compileColumns("movie", "releaseDateMonth"),
        DatabaseHelper.compileColumns("movie", "releaseDateDay")
    );

    public SortOptionReleaseDate(String name, String identifier, boolean isImportant, boolean isListView, SortClass sortClass) {
        super(name, identifier, isImportant, isListView, sortClass);
    }

    @Override
    public List<String> getPartialResultsColumns() {
        List<String> columns = super.getPartialResultsColumns();
        columns.addAll(COLUMNS);
        return columns;
    }

    @Override
    public PartialResultDate getNewPartialResult(int objectID) {
        return new PartialResultDate(objectID);
    }

    @Override
    public void updatePartialResult(PartialResultDate partialResult, DatabaseHelper.WrappedCursor cursor, int offset, Prefs prefs) {
        // This must run first, since the year read next comes from what the base fills in. It
        // receives the offset minus 2, so 8 becomes 6.
        super.updatePartialResult(partialResult, cursor, offset - COLUMNS.size(), prefs);

        // The year comes from the base columns; only month and day are queried here
        int releaseYear = partialResult.getReleaseYear();
        int releaseMonth = cursor.getInt(offset);
        int releaseDay = cursor.getInt(offset + 1);

        partialResult.setYear(releaseYear);
        partialResult.setMonth(releaseMonth);
        partialResult.setDay(releaseDay);

        // Unlike the purchase date, the label is built straight from the local ints.
        String releaseDate = CLZStringUtils.localizedDate(releaseYear, releaseMonth, releaseDay, true);

        // An empty formatted date gets an explicit empty label, so the "Released:" prefix never
        // appears alone.
        if (!TextUtils.isEmpty(releaseDate)) {
            releaseDate = "Released: " + releaseDate;
            partialResult.setCellField(releaseDate);
        } else {
            partialResult.setCellField("");
        }
    }

    @Override
    protected ComparatorChain getComparatorChain(boolean isSorted, SortSettings sortSettings) {
        ComparatorChain chain = super.getComparatorChain(isSorted, sortSettings);

        // All three date comparators are reversed when isSorted is false. Movies from the same
        // year and month are split by day before title.
        chain.addComparator(PartialResultDate.COMPARATOR_YEAR, !isSorted);
        chain.addComparator(PartialResultDate.COMPARATOR_MONTH, !isSorted);
        chain.addComparator(PartialResultDate.COMPARATOR_DAY, !isSorted);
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
