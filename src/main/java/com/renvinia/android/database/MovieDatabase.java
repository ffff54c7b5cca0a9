/*
 * Wraps the movie-specific database helper behind the generic Database base class. Every method
 * except the constructor calls ensureValidInstance. It then forwards to the helper held in the
 * inherited mDatabaseHelper field, cast to DatabaseHelperMovies, and returns that result
 * unchanged. The nested ImdbUpdateMovie is an immutable value carrier that
 * getMoviesForImdbUpdateWithClzId returns as rows.
 */
package com.renvinia.android.database;

import android.app.Application;

import com.renvinia.android.AppConstants;
import com.renvinia.android.ClzIdMovie;
import com.renvinia.android.entity.Actor;
import com.renvinia.android.entity.BoxSet;
import com.renvinia.android.entity.Collectible;
import com.renvinia.android.entity.LookUpItem;
import com.renvinia.android.entity.Movie;
import com.renvinia.android.util.FilePathHelper;
import com.renvinia.android.util.Prefs;

import gnu.trove.list.TIntList;

import java.util.List;

public class MovieDatabase extends Database
{
	/**
	 * Immutable snapshot of the per-movie values returned by an update lookup keyed by a ClzId.
	 * Every field is final and set once in the constructor, so a changed value needs a new
	 * instance.
	 */
	public static class ImdbUpdateMovie {
    	private final int mId;
    	private final String mRating, mTitle, mSortTitle;
    	private final int mVotes, mReleaseYear;
    	
    	public ImdbUpdateMovie(int theId, String theRating, int theVotes, String theTitle, String theSortTitle, int theReleaseYear)
		{
			mId = theId;
			mRating = theRating;
			mVotes = theVotes;
			mTitle = theTitle;
			mSortTitle = theSortTitle;
			mReleaseYear = theReleaseYear;
		}

		public int getId()
		{
			return mId;
		}

		public String getRating()
		{
			return mRating;
		}

		public int getVotes()
		{
			return mVotes;
		}

		public String getTitle()
		{
			return mTitle;
		}

		public String getSortTitle()
		{
			return mSortTitle;
		}

		public int getReleaseYear()
		{
			return mReleaseYear;
		}
    }
	
	/**
	 * Passes all dependencies unchanged to Database; this class keeps no state beyond what the
	 * base class holds.
	 */
	public MovieDatabase(Application theApplication, Class theDatabaseHelperClazz,AppConstants theAppConstants, FilePathHelper theFilePathHelper, Prefs thePrefs)
	{
		super(theApplication, theDatabaseHelperClazz, theAppConstants, theFilePathHelper, thePrefs);
	}
	
	/**
	 * Narrows the base return type so callers can reach helper methods that exist only for movies.
	 * The cast throws ClassCastException if the inherited helper is of another type.
	 */
	@Override
	public DatabaseHelperMovies getHelper()
	{
		ensureValidInstance();
		return (DatabaseHelperMovies)mDatabaseHelper;
	}
	
	public List<Movie> getMoviesForBoxSet(BoxSet theBoxSet)
	{
		ensureValidInstance();
		return ((DatabaseHelperMovies)mDatabaseHelper).getMoviesForBoxSet(theBoxSet);
	}

	public boolean boxSetExistsInDatabase(String theBoxSetName)
	{
		ensureValidInstance();
		return ((DatabaseHelperMovies)mDatabaseHelper).boxSetExistsInDatabase(theBoxSetName);
	}

	public void convertBluRayNames()
	{
		ensureValidInstance();
		((DatabaseHelperMovies)mDatabaseHelper).convertBluRayNames();
	}

	/**
	 * The wildcard return type leaves the concrete Collectible subtype to the helper, so callers
	 * can read elements but cannot add to the list.
	 */
	public List<? extends Collectible> getRecentPurchases(DatabaseFilter theFilter, int theMaxCount) 
	{
		ensureValidInstance();
		return ((DatabaseHelperMovies)mDatabaseHelper).getRecentPurchases(theFilter, theMaxCount);
	}

	public List<MovieStats> getMovieStatisticsInfo(DatabaseFilter theFilter) 
	{
		ensureValidInstance();
		return ((DatabaseHelperMovies)mDatabaseHelper).getMovieStatisticsInfo(theFilter);
	}

	public List<ClzIdMovie> getClzIdForCollectibleIds(TIntList theCollectibleIds) 
	{
		ensureValidInstance();
		return ((DatabaseHelperMovies)mDatabaseHelper).getClzIdForCollectibleIds(theCollectibleIds);
	}

	/**
	 * Both identifiers are handed to the helper together, and the result is a list, so callers
	 * must handle zero or several matching movies.
	 */
	public List<Movie> getMoviesForId(String theImdbId, String theTmdbId) 
	{
		ensureValidInstance();
		return ((DatabaseHelperMovies)mDatabaseHelper).getMoviesForId(theImdbId, theTmdbId);
	}

	public int getNumberOfEpisodes(DatabaseFilter theDatabaseFilter) 
	{
		ensureValidInstance();
		return ((DatabaseHelperMovies)mDatabaseHelper).getNumberOfEpisodes(theDatabaseFilter);
	}

	public String getRandomBackdropCover(DatabaseFilter theDatabaseFilter) 
	{
		ensureValidInstance();
		return ((DatabaseHelperMovies)mDatabaseHelper).getRandomBackdopCover(theDatabaseFilter);
	}

	public List<ImdbUpdateMovie> getMoviesForImdbUpdateWithClzId(String theClzId) 
	{
		ensureValidInstance();
		return ((DatabaseHelperMovies)mDatabaseHelper).getMoviesForImdbUpdateWithClzId(theClzId);
	}

	public Actor getOrInsertActor(int theClzId, String theName)
	{
		ensureValidInstance();
		return ((DatabaseHelperMovies)mDatabaseHelper).getOrInsertActor(theClzId, theName);
	}

	/**
	 * The type parameter ties the result to theClass, so the caller gets back T without a cast.
	 * theDefaultItem is forwarded to the helper unchanged.
	 */
	public <T extends LookUpItem> T getOrInsertLookUpItemOnCoreIdOrName(Class<T> theClass, String theImdbId, int theClzId, String theName, T theDefaultItem)
	{
		ensureValidInstance();
		return ((DatabaseHelperMovies)mDatabaseHelper).getOrInsertLookUpItemOnCoreIdOrName(theClass, theImdbId, theClzId, theName, theDefaultItem);
	}

	public String getActorNameForId(int theActorId) 
	{
		ensureValidInstance();
		return ((DatabaseHelperMovies)mDatabaseHelper).getActorNameForId(theActorId);
	}
}
