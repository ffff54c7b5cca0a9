/*
 * Sorts by the movie table's currentValueCents column, breaking ties by title, and shows the
 * formatted value as the cell text.
 */
package com.renvinia.android.sorting;

import com.renvinia.android.database.DatabaseHelper;
import com.renvinia.android.database.PartialResultMovies;
import com.renvinia.android.database.PartialResultNumber;
import com.renvinia.android.util.Prefs;
import com.renvinia.android.util.PriceStringUtils;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.comparators.ComparatorChain;

public class SortOptionCurrentValue extends SortOption<PartialResultNumber> {
	
	private static final List<String> COLUMNS = Arrays.asList(
		DatabaseHelper.compileColumns("movie", "currentValueCents")
	);

	public SortOptionCurrentValue(String displayName, String sortOptionIdentifier, boolean hasSections, boolean defaultSortAsc, SortClass sortClass) {
		super(displayName, sortOptionIdentifier, hasSections, defaultSortAsc, sortClass);
	}

	@Override
	public List<String> getPartialResultsColumns() {
		List<String> list = super.getPartialResultsColumns();
		// The base list is empty, so the partial-result query gets exactly this one column.
		list.addAll(COLUMNS);
		return list;
	}

	@Override
    public PartialResultNumber getNewPartialResult(int id) {
        return new PartialResultNumber(id);
    }

	@Override
	public void updatePartialResult(PartialResultNumber partialResult, DatabaseHelper.WrappedCursor cursor, int columnOffset, Prefs prefs) {
		// The base hook does nothing; the offset it gets is moved back by this option's one
		// column.
		super.updatePartialResult(partialResult, cursor, columnOffset - COLUMNS.size(), prefs);
		
		int currentValueC = cursor.getInt(columnOffset);
		// The number is stored even when it is 0, so every item still sorts by value. The cell
		// text is set only for positive amounts, formatted with the currency from prefs; otherwise
		// any earlier text is left as it was.
		partialResult.setNumber(currentValueC);	
		if (currentValueC > 0) {
			partialResult.setCellField("Value: "+PriceStringUtils.Companion.toPriceStringWithCurrency(currentValueC, prefs.getCurrentClzCurrency()));
		}
	}

	@Override
	protected ComparatorChain getComparatorChain(boolean ascending, SortSettings sortSettings) {
		ComparatorChain comparatorChain = super.getComparatorChain(ascending, sortSettings);
		
		// Value order flips with ascending; ties always fall to title in ascending order, using
		// the plain title when sort titles are ignored and the sort title otherwise.
		comparatorChain.addComparator(PartialResultNumber.COMPARATOR_NUMBER, !ascending);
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
