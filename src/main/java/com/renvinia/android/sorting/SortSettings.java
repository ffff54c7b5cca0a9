package com.renvinia.android.sorting;

/**
 * The user's sorting preferences that apply to every sort option: whether the sort title of a
 * collectible, and the sort name of a pick-list item, are ignored in favour of the plain title or
 * name.
 */
public class SortSettings {

	private final boolean mIgnoreSortTitles;
	private final boolean mIgnoreLookUpItemSortNames;

	public SortSettings(boolean ignoreSortTitles, boolean ignoreLookUpItemSortNames) {
		mIgnoreSortTitles = ignoreSortTitles;
		mIgnoreLookUpItemSortNames = ignoreLookUpItemSortNames;
	}

	public boolean getIgnoreSortTitles() {
		return mIgnoreSortTitles;
	}

	public boolean getIgnoreLookUpItemSortNames() {
		return mIgnoreLookUpItemSortNames;
	}
}
