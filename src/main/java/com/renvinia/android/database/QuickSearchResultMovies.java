/*
 * Holds the id, title, sort title, year and thumbnail URL for one quick-search result. The fields
 * are set only in the constructor, and the year is kept as a string.
 */
package com.renvinia.android.database;

public class QuickSearchResultMovies extends QuickSearchResult {
	private String mThumbUrl, mTitle, mSortTitle, mYear;
	
	public QuickSearchResultMovies(int theId, String theTitle, String theSortTitle, String theYear, String theThumbUrl)
	{
		super(theId);
		
		mThumbUrl = theThumbUrl;
		mTitle = theTitle;
		mSortTitle = theSortTitle;
		mYear = theYear;
	}

	public String getThumbUrl()
	{
		return mThumbUrl;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public String getSortTitle()
	{
		return mSortTitle;
	}

	public String getYear()
	{
		return mYear;
	}
}
