/*
 * Sorts collection items by the storage device they are kept in, then by slot within that device,
 * with title as the last tie-breaker. The query is widened in two ways: it left-joins the storage
 * device table, and it adds three columns (device display name, device sort name and item slot).
 * updatePartialResult reads those columns back by position into a PartialResultStorageDeviceSlot.
 * Those values drive the comparator chain, and the device and slot are joined into the text shown
 * in the list cell.
 */
package com.renvinia.android.sorting;

import com.renvinia.CLZStringUtils;
import com.renvinia.android.database.DatabaseHelper;
import com.renvinia.android.database.PartialResultMovies;
import com.renvinia.android.database.PartialResultStorageDeviceSlot;
import com.renvinia.android.entity.Collectible;
import com.renvinia.android.entity.StorageDevice;
import com.renvinia.android.util.Prefs;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.comparators.ComparatorChain;

public class SortOptionStorageDevice extends SortOption<PartialResultStorageDeviceSlot> {

	/**
	 * Order matters because updatePartialResult reads these by position: display name at the
	 * offset, sort name at +1 and slot at +2.
	 */
	private static final List<String> COLUMNS = Arrays.asList(
		DatabaseHelper.compileColumns("storagedevice", "displayname"),
		DatabaseHelper.compileColumns("storagedevice", "sortname"),
		DatabaseHelper.compileColumns("movie", "storageSlot"));
	
	public SortOptionStorageDevice(String uniqueId, String title, boolean startAscending, boolean isSelected, SortClass sortClass) {
		super(uniqueId, title, startAscending, isSelected, sortClass);
	}

	@Override
	public List<String> getPartialResultsColumns() {
		List<String> columns = super.getPartialResultsColumns();
		// Appended after the base columns, so this option's three values come last in each row.
		columns.addAll(COLUMNS);
		return columns;
	}

	@Override
	public void performJoinsForQueryBuilder(DatabaseHelper databaseHelper, QueryBuilder<? extends Collectible, Integer> queryBuilder) {
		super.performJoinsForQueryBuilder(databaseHelper, queryBuilder);

		try {
			// A left join keeps items that have no storage device; their device columns come back
			// null instead of the row being dropped. If building the join throws, the error is
			// only printed and the query goes on without the join.
			queryBuilder.leftJoin(databaseHelper.getDaoForClass(StorageDevice.class).queryBuilder());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public PartialResultStorageDeviceSlot getNewPartialResult(int ix) {
		return new PartialResultStorageDeviceSlot(ix);
	}

	@Override
	public void updatePartialResult(PartialResultStorageDeviceSlot partialResult, DatabaseHelper.WrappedCursor wrappedCursor, int columnOffset, Prefs prefs) {
		// The base fields are read with the offset moved back by this class's three columns, while
		// this class's own values start at columnOffset itself.
		super.updatePartialResult(partialResult, wrappedCursor, columnOffset-COLUMNS.size(), prefs);

		partialResult.setStorageDevice(wrappedCursor.getString(columnOffset));
		partialResult.setStorageDeviceSort(wrappedCursor.getString(columnOffset + 1));
		partialResult.setStorageSlot(wrappedCursor.getString(columnOffset + 2));

		// The cell text is the device display name and the slot, passed to concatWithSeparator
		// with ", " as the separator.
		partialResult.setCellField(CLZStringUtils.concatWithSeparator(partialResult.getStorageDevice(), partialResult.getStorageSlot(), ", "));
	}

	@Override
	protected ComparatorChain getComparatorChain(boolean ascending, SortSettings sortSettings) {
		ComparatorChain comparatorChain = super.getComparatorChain(ascending, sortSettings);

		// Only the device order flips with direction. Slot and title comparators are added
		// unreversed, so within one device, slots and then titles stay ascending even in a
		// descending sort.
		comparatorChain.addComparator(PartialResultStorageDeviceSlot.COMPARATOR_STORAGE_DEVICE, !ascending);
		comparatorChain.addComparator(PartialResultStorageDeviceSlot.COMPARATOR_STORAGE_SLOT);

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
