/*
 * Extends the basic result with the movie fields needed to list and sort a collection: titles,
 * formats, running time, rating, year, quantity and status. Titles are kept both as given and
 * normalized. The sort title is normalized when it is set, while the plain title is normalized on
 * first read and then cached. Each static comparator orders by one field: strings go through the
 * shared alphanumeric comparator, and ints are compared by subtraction in ascending order.
 */
package com.renvinia.android.database;

import android.text.TextUtils;

import com.renvinia.CLZStringUtils;
import com.renvinia.android.enums.CollectionStatus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class PartialResultMovies extends PartialResult
{
	private String mTitle;
	private String mSortTitle, mNormalizedSortTitle;
	private int mRunningTime;
	private int mIndex;
	private CollectionStatus mCollectionStatus;
	private boolean mSeenIt;
	private String mNormalizedTitle;
	private String mImdbRating;
	private int mReleaseYear;
	private int mQuantity;
	private String mClzId;
	private String mBackdropPath;

	/**
	 * Starts empty with capacity 1; element 0 is treated as the primary format.
	 */
	private List<String> mFormats = new ArrayList<String>(1);
	
	public PartialResultMovies(int theId)
	{
		super(theId);
	}

	public String getClzId() {
    	return mClzId;
    }

	public void setClzId(String theClzId) {
    	this.mClzId = theClzId;
    }

	public String getTitle()
	{
		return mTitle;
	}

	public void setTitle(String theTitle)
	{
		mTitle = theTitle;
	}

	public String getNormalizedSortTitle()
    {
		// this field is used for sorting
		return mNormalizedSortTitle;
    }

	/**
	 * A null or empty argument falls back to the current title, so call setTitle first; otherwise
	 * the fallback is whatever title is set at that moment, which is null at first. The normalized
	 * copy is built here so the sort-title comparator does not normalize on every comparison.
	 */
	public void setSortTitle(String theTitle)
	{
    	if (TextUtils.isEmpty(theTitle)) {
    		theTitle = getTitle();
    	}

    	mSortTitle = theTitle;
    	mNormalizedSortTitle = CLZStringUtils.normalizeForSorting(theTitle);
	}
	
	public String getSortTitle()
	{
		return mSortTitle;
	}

	/**
	 * Returns an empty string, never null, when no format has been added.
	 */
	public String getPrimaryFormat() {
		if(mFormats.size() > 0) {
			return mFormats.get(0);
		}
		
		return "";
	}
	
	/**
	 * Returns the live list, so changes made by the caller affect getPrimaryFormat.
	 */
	public List<String> getFormats()
	{
		return mFormats;
	}
	
	/**
	 * Null and empty formats are skipped, so addFormat("") followed by addFormat("DVD") makes
	 * "DVD" the primary format.
	 */
	public void addFormat(final String theFormat) 
	{
		if(!TextUtils.isEmpty(theFormat)) {
			mFormats.add(theFormat);
		}
	}
	
	
	
	public int getRunningTime()
	{
		return mRunningTime;
	}

	public void setRunningTime(int theRunningTime)
	{
		mRunningTime = theRunningTime;
	}
	
	public int getReleaseYear() {
    	return mReleaseYear;
    }

	public void setReleaseYear(int theReleaseYear) {
    	this.mReleaseYear = theReleaseYear;
    }

	public String getImdbRating() {
    	return mImdbRating;
    }

	public void setImdbRating(String theImdbRating) {
    	mImdbRating = theImdbRating;
    }

	public int getIndex() {
    	return mIndex;
    }

	public void setIndex(int theIndex) {
    	this.mIndex = theIndex;
    }
	
	public CollectionStatus getCollectionStatus() {
    	return mCollectionStatus;
    }

	public void setCollectionStatus(CollectionStatus theCollectionStatus) {
    	mCollectionStatus = theCollectionStatus;
    }

	public boolean getSeenIt() {
    	return mSeenIt;
    }

	public void setSeenIt(boolean theSeenIt) {
    	mSeenIt = theSeenIt;
    }

	/**
	 * Computed on the first call and cached. setTitle does not clear the cache, so the title must
	 * be set before this is first read.
	 */
	public String getNormalizedTitle() {
		if (mNormalizedTitle == null) {
			mNormalizedTitle = CLZStringUtils.normalizeForSearchingAndSortingNotNull(getTitle());
		}

    	return mNormalizedTitle;
    }
	
	public int getQuantity() {
    	return mQuantity;
    }

	public void setQuantity(int theQuantity) {
    	this.mQuantity = theQuantity;
    }

	public String getBackdropPath() {
    	return mBackdropPath;
    }

	public void setBackdropPath(String theBackdropPath) {
    	this.mBackdropPath = theBackdropPath;
    }
	
	
	
	public static final Comparator<PartialResultMovies> COMPARATOR_SORT_TITLE = new Comparator<PartialResultMovies>() {
		@Override
		public int compare(PartialResultMovies lhs, PartialResultMovies rhs) {
			return ALPHA_NUM_COMPARATOR.compare(lhs.getNormalizedSortTitle(), rhs.getNormalizedSortTitle());
		}
	};
	public static final Comparator<PartialResultMovies> COMPARATOR_TITLE = new Comparator<PartialResultMovies>() {
		@Override
		public int compare(PartialResultMovies lhs, PartialResultMovies rhs) {
			return ALPHA_NUM_COMPARATOR.compare(lhs.getNormalizedTitle(), rhs.getNormalizedTitle());
		}
	};
	public static final Comparator<PartialResultMovies> COMPARATOR_INDEX = new Comparator<PartialResultMovies>() {
		@Override
		public int compare(PartialResultMovies lhs, PartialResultMovies rhs) {
			return lhs.getIndex() - rhs.getIndex();
		}
	};
	public static final Comparator<PartialResultMovies> COMPARATOR_RUNNING_TIME = new Comparator<PartialResultMovies>() {
		@Override
		public int compare(PartialResultMovies lhs, PartialResultMovies rhs) {
			return lhs.getRunningTime() - rhs.getRunningTime();
		}
	};
	/**
	 * The rating is held as a string, so it is ordered alphanumerically rather than parsed as a
	 * number.
	 */
	public static final Comparator<PartialResultMovies> COMPARATOR_IMDB_RATING = new Comparator<PartialResultMovies>() {
		@Override
		public int compare(PartialResultMovies lhs, PartialResultMovies rhs) {
			return ALPHA_NUM_COMPARATOR.compare(lhs.getImdbRating(), rhs.getImdbRating());
		}
	};
}
