/*
 * Sorts items by the movie table's dateAdded column, read as seconds since the epoch, and shows
 * the localized date as cell text.
 */
package com.renvinia.android.sorting;

import com.renvinia.CLZStringUtils;
import com.renvinia.android.database.DatabaseHelper;
import com.renvinia.android.database.PartialResultNumber;
import com.renvinia.android.util.Prefs;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.comparators.ComparatorChain;

public class SortOptionDateAdded extends SortOption<PartialResultNumber> {
	
	private static final List<String> COLUNMS = Arrays.asList(
		DatabaseHelper.compileColumns("movie", "dateAdded")
	);

	public SortOptionDateAdded(String displayName, String sortOptionIdentifier, boolean hasSections, boolean defaultSortAsc, SortClass sortClass) {
		super(displayName, sortOptionIdentifier, hasSections, defaultSortAsc, sortClass);
	}

	@Override
	public List<String> getPartialResultsColumns() {
		List<String> list = super.getPartialResultsColumns();
		list.addAll(COLUNMS);
		return list;
	}

	@Override
    public PartialResultNumber getNewPartialResult(int id) {
        return new PartialResultNumber(id);
    }

	@Override
	public void updatePartialResult(PartialResultNumber partialResult, DatabaseHelper.WrappedCursor cursor, int columnOffset, Prefs prefs) {
		super.updatePartialResult(partialResult, cursor, columnOffset - COLUNMS.size(), prefs);
		
		// The column is read as an int of seconds; converting to milliseconds needs the long cast
		// first, since e.g. 1,600,000,000 times 1000 overflows an int.
		int dateAdded = cursor.getInt(columnOffset);
		// Zero or negative counts as no date and clears the cell, but the raw value still becomes
		// the sort number.
		if (dateAdded > 0) {
			String formattedDate = CLZStringUtils.localizedDate(new Date((long)dateAdded * 1000L), true);
			partialResult.setCellField("Added: "+formattedDate);
		} else {
			partialResult.setCellField("");
		}
		
		partialResult.setNumber(dateAdded);		
	}

	@Override
	protected ComparatorChain getComparatorChain(boolean ascending, SortSettings sortSettings) {
		ComparatorChain comparatorChain = super.getComparatorChain(ascending, sortSettings);
		
		// This is the only comparator, with no title tie-break, so items added at the same second
		// keep their prior order.
		comparatorChain.addComparator(PartialResultNumber.COMPARATOR_NUMBER, !ascending);
		
		return comparatorChain;
	}

	@Override
	public boolean shouldShowInListView() {
		return true;
	}

}
