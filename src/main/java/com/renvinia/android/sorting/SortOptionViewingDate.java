/*
 * Sorts movies by the date they were seen, with title breaking ties. The date is stored as
 * separate year, month and day columns. The three columns are appended to the query, read back by
 * position into a PartialResultDate, and compared most significant part first. Each row's cell
 * text is a localized date prefixed with "Seen: ", or blank when no date string comes back.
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

public class SortOptionViewingDate extends SortOption<PartialResultDate> {

	/**
	 * Read by position in updatePartialResult: year at the offset, month at +1 and day at +2.
	 */
	private static final List<String> COLUMNS = Arrays.asList(
		DatabaseHelper.compileColumns("movie", "viewingDateYear"),
		DatabaseHelper.compileColumns("movie", "viewingDateMonth"),
		DatabaseHelper.compileColumns("movie", "viewingDateDay")
	);

	public SortOptionViewingDate(String uniqueId, String title, boolean startAscending, boolean isSelected, SortClass sortClass) {
		super(uniqueId, title, startAscending, isSelected, sortClass);
	}

	@Override
	public List<String> getPartialResultsColumns() {
		List<String> columns = super.getPartialResultsColumns();
		columns.addAll(COLUMNS);
		return columns;
	}

	@Override
	public PartialResultDate getNewPartialResult(int ix) {
		return new PartialResultDate(ix);
	}

	@Override
	public void updatePartialResult(PartialResultDate partialResult, DatabaseHelper.WrappedCursor wrappedCursor, int columnOffset, Prefs prefs) {
		// The base fields use the offset shifted back by this class's three columns, while the
		// date parts start at columnOffset.
		super.updatePartialResult(partialResult, wrappedCursor, columnOffset-COLUMNS.size(), prefs);

		int year = wrappedCursor.getInt(columnOffset);
		int month = wrappedCursor.getInt(columnOffset + 1);
		int day = wrappedCursor.getInt(columnOffset + 2);

		partialResult.setYear(year);
		partialResult.setMonth(month);
		partialResult.setDay(day);

		String dateString = CLZStringUtils.localizedDate(year, month, day, true);
		// An empty formatted date leaves the cell blank rather than showing a bare "Seen: " label.
		if (TextUtils.isEmpty(dateString) == false) {
			partialResult.setCellField("Seen: " + dateString);
		} else {
			partialResult.setCellField("");
		}
	}

	@Override
	protected ComparatorChain getComparatorChain(boolean ascending, SortSettings sortSettings) {
		ComparatorChain comparatorChain = super.getComparatorChain(ascending, sortSettings);

		// Comparing year, then month, then day, all reversed together for descending, gives full
		// date order. For example, two viewings with equal year and month and days 5 and 12 put
		// day 5 first when ascending and day 12 first when descending.
		comparatorChain.addComparator(PartialResultDate.COMPARATOR_YEAR, !ascending);
		comparatorChain.addComparator(PartialResultDate.COMPARATOR_MONTH, !ascending);
		comparatorChain.addComparator(PartialResultDate.COMPARATOR_DAY, !ascending);

		// The title tie-breaker is never reversed, so movies seen on the same date stay in
		// ascending title order.
		if (sortSettings.getIgnoreSortTitles()) {
			comparatorChain.addComparator(PartialResultMovies.COMPARATOR_TITLE);
		} else {
			comparatorChain.addComparator(PartialResultMovies.COMPARATOR_SORT_TITLE);
		}

		return comparatorChain;
	}

	@Override
	public boolean shouldShowInListView() {
		return true;
	}
}
