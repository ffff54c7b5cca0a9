package com.renvinia.android;

import com.renvinia.android.entity.Collectible;
import com.ximpleware.BookMark;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One collectible as read from a Connect sync XML element, to be compared with the local copy.
 * Subclasses read their fields in init and record each difference in mChangeList.
 */
public abstract class ConnectSyncItem
{
	protected String mConnectHash;
	protected boolean mShouldDownloadCustomCover;
	protected List<ConnectSyncChange> mChangeList = new ArrayList<ConnectSyncChange>();

	/** Reads the item from the element the bookmark points at. */
	public abstract void init(BookMark bookMark);

	/** Takes the strings shown for the item from the local collectible. */
	public abstract void readDisplayStringsFromCollectible(Collectible c);

	public String getConnectHash()
	{
		return mConnectHash;
	}

	public boolean shouldDownloadCustomCover()
	{
		return mShouldDownloadCustomCover;
	}

	public List<ConnectSyncChange> getChangeList()
	{
		return mChangeList;
	}

	/**
	 * The date as the date element of Connect XML holds it: "yyyy-mm-dd", "yyyy-mm" or "yyyy",
	 * depending on which parts are set; null without a year.
	 */
	public static String connectDateString(int year, int month, int day)
	{
		if (year > 0 && month > 0 && day > 0) {
			return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
		}
		else if (year > 0 && month > 0) {
			return String.format(Locale.US, "%04d-%02d", year, month);
		}
		else if (year > 0) {
			return String.format(Locale.US, "%04d", year);
		}
		return null;
	}

	/**
	 * The address of the large version of an uploaded image: "_large" goes before the file
	 * extension of the original's address. Null or empty stays as it is.
	 */
	public static String convertOriginalImageURLToLarge(String originalURL)
	{
		if (originalURL == null || originalURL.isEmpty()) {
			return originalURL;
		}
		int lastSlash = originalURL.lastIndexOf('/');
		int lastDot = originalURL.lastIndexOf('.');
		if (lastDot > lastSlash) {
			return originalURL.substring(0, lastDot) + "_large" + originalURL.substring(lastDot);
		}
		return originalURL + "_large";
	}
}
