/*
 * Gives the import parser the list tag and collectible tag names plus the database, and turns each
 * bookmarked element into a Movie bound to that database.
 */
package com.renvinia.android;

import com.renvinia.android.database.Database;
import com.renvinia.android.entity.Collectible;
import com.renvinia.android.entity.Movie;
import com.renvinia.android.roboguice.CollectibleParserConfigInterface;
import com.ximpleware.BookMark;

/**
 * How the desktop import reads movies: "movie" elements in a "movielist", each read into a new
 * Movie.
 */
public class CollectibleParserConfigMovies implements CollectibleParserConfigInterface
{
	private final Database mDatabase;

	public CollectibleParserConfigMovies(Database database)
	{
		mDatabase = database;
	}

	@Override
	public String getCollectibleListTagName()
	{
		return "movielist";
	}

	@Override
	public String getCollectibleTagName()
	{
		return "movie";
	}

	@Override
	public Database getDatabase()
	{
		return mDatabase;
	}

	@Override
	public Collectible parseCollectible(BookMark bookMark) throws com.ximpleware.NavException
	{
		Movie movie = new Movie();
		movie.setDatabase(mDatabase);
		// Each call builds a fresh Movie, with its database set and buffers prepared before
		// loadFromXML reads the element.
		movie.prepareDelayedInsertsBuffers();
		movie.loadFromXML(bookMark);
		return movie;
	}
}
