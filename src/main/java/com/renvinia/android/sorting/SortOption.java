/*
 * Base for list sort options. Each subclass names the extra database columns it needs, fills a
 * per-item partial result from a cursor row, and builds a comparator chain that sort() applies to
 * the list. The default hooks add no columns, joins or where clause. They also give A to Z section
 * titles and an empty title for each item.
 */
package com.renvinia.android.sorting;

import com.renvinia.android.database.DatabaseHelper;
import com.renvinia.android.database.PartialResult;
import com.renvinia.android.entity.Collectible;
import com.renvinia.android.util.Prefs;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.comparators.ComparatorChain;

public abstract class SortOption<T extends PartialResult> {

	private boolean mHasSections;
	private String mDisplayName;
	private String mSortOptionIdentifier;
	private boolean mDefaultSortAsc;
	private SortClass mSortClass;
	
	public SortOption(String displayName, String sortOptionIdentifier, boolean hasSections, boolean defaultSortAsc, SortClass sortClass) {
		mDisplayName = displayName;
		mSortOptionIdentifier = sortOptionIdentifier;
		mHasSections = hasSections;
		mDefaultSortAsc = defaultSortAsc;
		mSortClass = sortClass;
	}
	
	public boolean defaultSortAsc() {
		return mDefaultSortAsc;
	}
	
	/**
	 * No effect here; subclasses read their own columns from the cursor starting at columnOffset.
	 */
	public void updatePartialResult(T partialResult, DatabaseHelper.WrappedCursor cursor, int columnOffset, Prefs prefs) {
	}
	public abstract boolean shouldShowInListView();

	public List<String> getPartialResultsColumns() {
		// Returns a fresh mutable list so subclasses can append their columns to it.
		return new ArrayList<>();
	}
	
	public boolean hasSections() {
		return mHasSections;
	}
	
	public String getSortOptionIdentifier() {
		return mSortOptionIdentifier;
	}
	
	public String getDisplayName() {
		return mDisplayName;
	}
		
	public void performJoinsForQueryBuilder(DatabaseHelper dbHelper,
			QueryBuilder<? extends Collectible, Integer> queryBuilder) {
	}
	
	public String getAdditionalWhereStatementRaw() {
		return null;
	}
	
	public final void sort(List<T> list, boolean ascending, SortSettings sortSettings) {
	    ComparatorChain comparatorChain = getComparatorChain(ascending, sortSettings);
	    
		// Collections.sort is stable, so items equal under every comparator in the chain keep
		// their current order.
		Collections.sort(list, comparatorChain);
	}
	
	/**
	 * Starts with an empty chain; subclasses add comparators with addComparator(comparator,
	 * reverse), passing !ascending so their order flips for descending.
	 */
	protected ComparatorChain getComparatorChain(boolean ascending, SortSettings sortSettings) {
	    return new ComparatorChain();
    }
	
    public abstract T getNewPartialResult(int id);
	
	public List<String> getSectionTitlesForDirection(boolean ascending) {
		return getDefaultAZSectionTitles();
	}
	
	public String getSectionTitleForResult(T result, SortSettings sortSettings) {
		return "";
	}
	
	protected List<String> getDefaultAZSectionTitles() {
        // Builds 27 titles: "#" first, then A to Z from code points 97 to 122, upper-cased.
        List<String> sectionList = new ArrayList<String>();
        sectionList.add("#");
        for (int i = 0; i < 26; i++) {
            char c = (char) (i + 97); // if capital letter is desired use 65
            String listChar = Character.toString(c);
            listChar = listChar.toUpperCase();
            sectionList.add(listChar);
        }
        return sectionList;
    }

	public SortClass getSortClass() {
		return mSortClass;
	}

}
