/*
 * Sorts by edition release date, held as separate year, month and day columns. It compares year,
 * then month, then day, with title as the last tie-break, and the cell shows the localized date.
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

public class SortOptionEditionReleaseDate extends SortOption<PartialResultDate> {
    
    /**
     * The order of these three columns matters, because updatePartialResult reads them at
     * columnOffset, columnOffset + 1 and columnOffset + 2.
     */
    private static final List<String> COLUMNS = Arrays.asList(
        DatabaseHelper.compileColumns("movie", "editionReleaseYear"),
        DatabaseHelper.compileColumns("movie", "editionReleaseMonth"),
        DatabaseHelper.compileColumns("movie", "editionReleaseDay")
    );

    public SortOptionEditionReleaseDate(String displayName, String sortOptionIdentifier, boolean hasSections, boolean defaultSortAsc, SortClass sortClass) {
        super(displayName, sortOptionIdentifier, hasSections, defaultSortAsc, sortClass);
    }

    @Override
    public List<String> getPartialResultsColumns() {
        List<String> list = super.getPartialResultsColumns();
        list.addAll(COLUMNS);
        return list;
    }

    @Override
    public PartialResultDate getNewPartialResult(int id) {
        return new PartialResultDate(id);
    }

    @Override
    public void updatePartialResult(PartialResultDate partialResult, DatabaseHelper.WrappedCursor cursor, int columnOffset, Prefs prefs) {
        // The base hook does nothing; the offset it gets is moved back by the three columns.
        super.updatePartialResult(partialResult, cursor, columnOffset - COLUMNS.size(), prefs);
        
        int year = cursor.getInt(columnOffset);
        int month = cursor.getInt(columnOffset + 1);
        int day = cursor.getInt(columnOffset + 2);
        
        // All three parts are stored exactly as read, and the comparators work on these raw
        // values.
        partialResult.setYear(year);
        partialResult.setMonth(month);
        partialResult.setDay(day);
        
        String releaseDateString = CLZStringUtils.localizedDate(year, month, day, true);
        // When localizedDate returns an empty string, the cell is cleared rather than showing a
        // bare "Edition: " prefix.
        if (!TextUtils.isEmpty(releaseDateString)) {
            partialResult.setCellField("Edition: "+releaseDateString); 
        } else {
            partialResult.setCellField(""); 
        }
    }

    @Override
    protected ComparatorChain getComparatorChain(boolean ascending, SortSettings sortSettings) {
        ComparatorChain comparatorChain = super.getComparatorChain(ascending, sortSettings);
        
        // All three parts reverse together for descending. Ascending puts year 2001 month 3 before
        // year 2001 month 11: the years tie and 3 < 11. Items with equal dates fall to the title
        // comparator, always ascending.
        comparatorChain.addComparator(PartialResultDate.COMPARATOR_YEAR, !ascending);
        comparatorChain.addComparator(PartialResultDate.COMPARATOR_MONTH, !ascending);
        comparatorChain.addComparator(PartialResultDate.COMPARATOR_DAY, !ascending);
        if (sortSettings.getIgnoreSortTitles()) {
            comparatorChain.addComparator(PartialResultMovies.COMPARATOR_TITLE, false);
        } else {
            comparatorChain.addComparator(PartialResultMovies.COMPARATOR_SORT_TITLE, false);
        }
        return comparatorChain;
    }
    
    @Override
	public boolean shouldShowInListView() {
		return true;
	}

}
