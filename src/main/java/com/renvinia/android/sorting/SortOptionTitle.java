/*
 * Sorts movies by title and groups them under A–Z section headers, using either the plain or the
 * sort title depending on the ignore-sort-titles setting. getComparatorChain orders the results,
 * and getSectionTitlesForDirection supplies the header list in the matching direction.
 * getSectionTitleForResult picks each item's header from the same title field the comparator uses,
 * so items and headers line up.
 */
package com.renvinia.android.sorting;

import android.text.TextUtils;

import com.renvinia.android.database.PartialResultMovies;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.collections4.comparators.ComparatorChain;

public class SortOptionTitle extends SortOption<PartialResultMovies> {

	public SortOptionTitle(String uniqueId, String title, boolean startAscending, boolean isSelected, SortClass sortClass) {
		super(uniqueId, title, startAscending, isSelected, sortClass);
	}

	@Override
	public PartialResultMovies getNewPartialResult(int ix) {
		return new PartialResultMovies(ix);
	}

	@Override
	protected ComparatorChain getComparatorChain(boolean ascending, SortSettings sortSettings) {
		ComparatorChain comparatorChain = super.getComparatorChain(ascending, sortSettings);

		if (sortSettings.getIgnoreSortTitles()) {
			// The title comparator is the only one added here, so it alone carries the reversal
			// for a descending sort.
			comparatorChain.addComparator(PartialResultMovies.COMPARATOR_TITLE, !ascending);
		} else {
			comparatorChain.addComparator(PartialResultMovies.COMPARATOR_SORT_TITLE, !ascending);
		}

		return comparatorChain;
	}

	@Override
	public List<String> getSectionTitlesForDirection(boolean ascending) {
		List<String> azSectionTitles = getDefaultAZSectionTitles();
		if (ascending == false) {
			// The default header list is flipped for a descending sort, so headers follow the same
			// order as the reversed items.
			azSectionTitles = Lists.reverse(azSectionTitles);
		}
		return azSectionTitles;
	}

	@Override
	public String getSectionTitleForResult(PartialResultMovies partialResult, SortSettings sortSettings) {
		// Uses the same title field as the comparator, so each item falls under the header of its
		// own sort key. For example, sort title "Alien" gives "A". An item whose chosen normalized
		// title is null or empty gets "".
		if (sortSettings.getIgnoreSortTitles()) {
			if (TextUtils.isEmpty(partialResult.getNormalizedTitle()) == false) {
				return partialResult.getNormalizedTitle().substring(0, 1);
			}
		} else {
			if (TextUtils.isEmpty(partialResult.getNormalizedSortTitle()) == false) {
				return partialResult.getNormalizedSortTitle().substring(0, 1);
			}
		}
		return "";
	}

	@Override
	public boolean shouldShowInListView() {
		return false;
	}
}
