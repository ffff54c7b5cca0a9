package com.renvinia.android.sorting;

import android.text.TextUtils;

import com.renvinia.CLZStringUtils;
import com.renvinia.android.database.DatabaseHelper;
import com.renvinia.android.database.PartialResultMovies;
import com.renvinia.android.database.PartialResultString;
import com.renvinia.android.util.Prefs;

import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.comparators.ComparatorChain;

/**
 * Sorts by the format table's sortname, normalized for sorting, with title as tie-break; it sets
 * no cell text and is not shown in the list view.
 */
public class SortOptionFormatTitle extends SortOption<PartialResultString> {
    
    /**
     * Holds one column, read at columnOffset in updatePartialResult.
     */
    private static final List<String> COLUMNS = Collections.singletonList(
        DatabaseHelper.compileColumns("format", "sortname")
    );

    public SortOptionFormatTitle(String displayName, String sortOptionIdentifier, boolean hasSections, boolean defaultSortAsc, SortClass sortClass) {
        super(displayName, sortOptionIdentifier, hasSections, defaultSortAsc, sortClass);
    }

    @Override
    public List<String> getPartialResultsColumns() {
        List<String> list = super.getPartialResultsColumns();
        list.addAll(COLUMNS);
        return list;
    }

    @Override
    public PartialResultString getNewPartialResult(int id) {
        return new PartialResultString(id);
    }

    @Override
    public void updatePartialResult(PartialResultString partialResult, DatabaseHelper.WrappedCursor cursor, int columnOffset, Prefs prefs) {
        super.updatePartialResult(partialResult, cursor, columnOffset - COLUMNS.size(), prefs);
        
        String sortName = cursor.getString(columnOffset);
        // A null or empty sortname falls back to the primary format already held by the partial
        // result, not a value from the cursor row.
        if (TextUtils.isEmpty(sortName)) {
            sortName = partialResult.getPrimaryFormat();
        }
        // The sortname and the fallback both pass through normalizeForSorting, so they compare
        // alike.
        sortName = CLZStringUtils.normalizeForSorting(sortName);
        partialResult.setString(sortName);
    }

    @Override
    protected ComparatorChain getComparatorChain(boolean ascending, SortSettings sortSettings) {
        ComparatorChain comparatorChain = super.getComparatorChain(ascending, sortSettings);
        
        // The format string reverses for descending; items with the same format fall to title,
        // always ascending.
        comparatorChain.addComparator(PartialResultString.COMPARATOR_STRING, !ascending);
        if (sortSettings.getIgnoreSortTitles()) {
            comparatorChain.addComparator(PartialResultMovies.COMPARATOR_TITLE, false);
        } else {
            comparatorChain.addComparator(PartialResultMovies.COMPARATOR_SORT_TITLE, false);
        }
        return comparatorChain;
    }

    @Override
	public boolean shouldShowInListView() {
		return false;
	}

}
