/*
 * Sorts movies by purchase price, stored as a whole number of cents in one extra column. The list
 * cell shows that price formatted in the currency from Prefs. Sorting uses the raw cents, then
 * title.
 */
package com.renvinia.android.sorting;

import com.renvinia.android.database.DatabaseHelper;
import com.renvinia.android.database.PartialResultMovies;
import com.renvinia.android.database.PartialResultNumber;
import com.renvinia.android.util.Prefs;
import com.renvinia.android.util.PriceStringUtils;

import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.comparators.ComparatorChain;

public class SortOptionPurchasePrice extends SortOption<PartialResultNumber> {
    private static final List<String> COLUMNS = Collections.singletonList(
            DatabaseHelper.compileColumns("movie", "purchasePriceCents")
    );

    public SortOptionPurchasePrice(String name, String identifier, boolean isImportant, boolean isListView, SortClass sortClass) {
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
        // The offset moves back by one for the base, since singletonList adds exactly one column.
        super.updatePartialResult(partialResult, cursor, offset - COLUMNS.size(), prefs);

        int purchasePriceCents = cursor.getInt(offset);
        partialResult.setNumber(purchasePriceCents);
        // Zero or negative prices get no label. Otherwise the cents and the current currency
        // setting go to the formatter, so the label follows that setting whenever rows are
        // updated.
        if (purchasePriceCents > 0) {
            partialResult.setCellField("Purchased: " + PriceStringUtils.Companion.toPriceStringWithCurrency(purchasePriceCents, prefs.getCurrentClzCurrency()));
        }
    }

    @Override
    protected ComparatorChain getComparatorChain(boolean isSorted, SortSettings sortSettings) {
        ComparatorChain chain = super.getComparatorChain(isSorted, sortSettings);

        // Reversed when isSorted is false. Equal prices fall back to title or sort title in
        // natural order.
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
