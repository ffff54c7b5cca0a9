package com.renvinia.android.roboguice;

import com.renvinia.android.database.Database;
import com.renvinia.android.entity.Collectible;
import com.ximpleware.BookMark;

/**
 * How the desktop import reads the collectibles of an app from its XML: the list and item tag
 * names, the database the items go into, and how one item element becomes a collectible.
 */
public interface CollectibleParserConfigInterface
{
	String getCollectibleListTagName();

	String getCollectibleTagName();

	Database getDatabase();

	Collectible parseCollectible(BookMark bookMark) throws com.ximpleware.NavException;
}
