package com.renvinia.android.sorting;

import com.renvinia.android.database.PartialResultMovies;

import org.apache.commons.collections4.comparators.ComparatorChain;

/**
 * Sorts by PartialResultMovies.COMPARATOR_IMDB_RATING with title as tie-break. It adds no columns
 * and reads nothing from the cursor, comparing only data the PartialResultMovies object already
 * holds.
 */
public class SortOptionImdb extends SortOption<PartialResultMovies> {

	public SortOptionImdb(String displayName, String sortOptionIdentifier, boolean hasSections, boolean defaultSortAsc, SortClass sortClass) {
		super(displayName, sortOptionIdentifier, hasSections, defaultSortAsc, sortClass);
	}

	@Override
	public PartialResultMovies getNewPartialResult(int id) {
		return new PartialResultMovies(id);
	}
	
	@Override
	protected ComparatorChain getComparatorChain(boolean ascending, SortSettings sortSettings) {
		ComparatorChain comparatorChain = super.getComparatorChain(ascending, sortSettings);
		
		// Rating order flips for descending, while title ties stay ascending; the plain title is
		// used when sort titles are ignored.
		comparatorChain.addComparator(PartialResultMovies.COMPARATOR_IMDB_RATING, !ascending);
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
