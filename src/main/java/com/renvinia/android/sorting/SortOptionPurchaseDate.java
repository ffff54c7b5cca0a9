/*
 * Sorts movies by purchase date, read as separate year, month and day columns into a date result.
 * Each row gets a localized "Purchased:" label, and rows are ordered by year, then month, then
 * day, then title. The three columns are appended after the base columns in the same order
 * updatePartialResult reads them, at offset, offset + 1 and offset + 2.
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

public class SortOptionPurchaseDate extends SortOption<PartialResultDate> {
    private static final List<String> COLUMNS = Arrays.asList(
            DatabaseHelper.compileColumns("movie", "purchaseDateYear"),
            DatabaseHelper.compileColumns("movie", "purchaseDateMonth"),
            DatabaseHelper.compileColumns("movie", "purchaseDateDay")
    );

    public SortOptionPurchaseDate(String name, String identifier, boolean isImportant, boolean isListView, SortClass sortClass) {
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
        // With three added columns, the base receives the offset minus 3, so 10 becomes 7.
        super.updatePartialResult(partialResult, cursor, offset - COLUMNS.size(), prefs);

        int purchaseYear = cursor.getInt(offset);
        int purchaseMonth = cursor.getInt(offset + 1);
        int purchaseDay = cursor.getInt(offset + 2);

        partialResult.setYear(purchaseYear);
        partialResult.setMonth(purchaseMonth);
        partialResult.setDay(purchaseDay);

        // The label is built from the values read back from the result after setting them, not
        // from the local ints.
        String purchaseDate = CLZStringUtils.localizedDate(partialResult.getYear(), partialResult.getMonth(), partialResult.getDay(), true);

        // An empty formatted date gets an explicit empty label, so the "Purchased:" prefix never
        // appears alone.
        if (!TextUtils.isEmpty(purchaseDate)) {
            purchaseDate = "Purchased: " + purchaseDate;
            partialResult.setCellField(purchaseDate);
        } else {
            partialResult.setCellField("");
        }
    }

    @Override
    protected ComparatorChain getComparatorChain(boolean isSorted, SortSettings sortSettings) {
        ComparatorChain chain = super.getComparatorChain(isSorted, sortSettings);

        // All three date parts are reversed together when isSorted is false. For example,
        // 2020-03-01 and 2020-01-15 tie on year and are split by month; only full-date ties reach
        // the title comparator.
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
