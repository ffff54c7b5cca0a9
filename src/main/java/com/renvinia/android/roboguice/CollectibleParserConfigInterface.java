package com.renvinia.android.roboguice;

import com.renvinia.android.database.Database;
import com.renvinia.android.entity.Collectible;
import com.ximpleware.BookMark;

/**
 * Tells the desktop import how the collectibles of an export file look and how one is read into
 * the database.
 */
public interface CollectibleParserConfigInterface
{
	/** The element holding the collectible elements, e.g. "movielist". */
	String getCollectibleListTagName();

	/** The element of one collectible, e.g. "movie". */
	String getCollectibleTagName();

	Database getDatabase();

	/**
	 * A new collectible, bound to the database, with the fields (the id included) read from the
	 * element at the bookmark. It is not stored yet.
	 */
	Collectible parseCollectible(BookMark bookMark);
}
