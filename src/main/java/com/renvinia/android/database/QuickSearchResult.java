package com.renvinia.android.database;

/**
 * One quick-search hit: the database id of the found collectible.
 */
public class QuickSearchResult {
	private final int mId;

	public QuickSearchResult(int theId)
	{
		mId = theId;
	}

	public int getId()
	{
		return mId;
	}
}
