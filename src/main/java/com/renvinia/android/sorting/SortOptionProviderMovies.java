/*
 * Holds one shared instance of each movie sort option and exposes them as an ordered list. The
 * list is built lazily on the first request into the static cache inherited from
 * SortOptionProvider. Each constant gets a display name, a lowercase identifier used for lookups,
 * an importance flag, a list-view flag and a SortClass of text, date or number. The order of the
 * list decides what callers see and which option is the default.
 */
package com.renvinia.android.sorting;

import java.util.ArrayList;
import java.util.List;

public class SortOptionProviderMovies extends SortOptionProvider {
    /**
     * Title is the only option flagged important, and one of three constructed with the list-view
     * flag set, with format-then-title and storage device. The identifier strings are what lookups
     * compare against, so renaming one makes the old string fall back to the default.
     */
    public static final SortOptionTitle SORT_OPTION_TITLE = new SortOptionTitle("Title", "title", true, true, SortClass.TEXT);
    public static final SortOptionReleaseDate SORT_OPTION_RELEASE_DATE = new SortOptionReleaseDate("Release Date", "releasedate", false, false, SortClass.DATE);
    public static final SortOptionFormatTitle SORT_OPTION_FORMAT_TITLE = new SortOptionFormatTitle("Format, then Title", "formattitle", false, true, SortClass.TEXT);
    public static final SortOptionRunningTime SORT_OPTION_RUNNING_TIME = new SortOptionRunningTime("Runtime", "runtime", false, false, SortClass.NUMBER);
    public static final SortOptionImdb SORT_OPTION_IMDB = new SortOptionImdb("IMDb Rating", "imdbrating", false, false, SortClass.NUMBER);
    public static final SortOptionImdbVotes SORT_OPTION_IMDB_VOTES = new SortOptionImdbVotes("IMDb Number of Votes", "imdbvotes", false, false, SortClass.NUMBER);
    public static final SortOptionDateAdded SORT_OPTION_DATE_ADDED = new SortOptionDateAdded("Date Added", "dateadded", false, false, SortClass.DATE);
    public static final SortOptionDateModified SORT_OPTION_DATE_MODIFIED = new SortOptionDateModified("Date Modified", "datemodified", false, false, SortClass.DATE);
    public static final SortOptionViewingDate SORT_OPTION_VIEWING_DATE = new SortOptionViewingDate("Viewing Date", "viewingdate", false, false, SortClass.DATE);
    public static final SortOptionMyRating SORT_OPTION_MY_RATING = new SortOptionMyRating("My Rating", "myrating", false, false, SortClass.NUMBER);
    public static final SortOptionPurchaseDate SORT_OPTION_PURCHASE_DATE = new SortOptionPurchaseDate("Date Purchased", "purchasedate", false, false, SortClass.DATE);
    public static final SortOptionPurchasePrice SORT_OPTION_PURCHASE_PRICE = new SortOptionPurchasePrice("Price Purchased", "purchaseprice", false, false, SortClass.NUMBER);
    public static final SortOptionCurrentValue SORT_OPTION_CURRENT_VALUE = new SortOptionCurrentValue("Current Value", "currentvalue", false, false, SortClass.NUMBER);
    public static final SortOptionQuantity SORT_OPTION_QUANTITY = new SortOptionQuantity("Quantity", "quantity", false, false, SortClass.NUMBER);
    public static final SortOptionIndex SORT_OPTION_INDEX = new SortOptionIndex("Index", "index", false, false, SortClass.NUMBER);
    public static final SortOptionStorageDevice SORT_OPTION_STORAGE_DEVICE = new SortOptionStorageDevice("Storage Device", "storagedevice", false, true, SortClass.TEXT);
    public static final SortOptionEditionReleaseDate SORT_OPTION_EDITION_RELEASE_DATE = new SortOptionEditionReleaseDate("Edition Release Date", "editionreleasedate", false, false, SortClass.DATE);

    public SortOptionProviderMovies() {
        super();
    }

    @Override
    public List<SortOption> getSortOptions() {
        // The null check fills the cache only once. Later calls return the same list object, so
        // every caller shares it.
        if (mSortOptionList == null) {
            mSortOptionList = new ArrayList<SortOption>();

            // All 17 constants are added, in an order that differs from the declarations: edition
            // release date is placed right after release date.
            mSortOptionList.add(SORT_OPTION_TITLE);
            mSortOptionList.add(SORT_OPTION_RELEASE_DATE);
            mSortOptionList.add(SORT_OPTION_EDITION_RELEASE_DATE);
            mSortOptionList.add(SORT_OPTION_FORMAT_TITLE);
            mSortOptionList.add(SORT_OPTION_RUNNING_TIME);
            mSortOptionList.add(SORT_OPTION_IMDB);
            mSortOptionList.add(SORT_OPTION_IMDB_VOTES);
            mSortOptionList.add(SORT_OPTION_DATE_ADDED);
            mSortOptionList.add(SORT_OPTION_DATE_MODIFIED);
            mSortOptionList.add(SORT_OPTION_VIEWING_DATE);
            mSortOptionList.add(SORT_OPTION_MY_RATING);
            mSortOptionList.add(SORT_OPTION_PURCHASE_DATE);
            mSortOptionList.add(SORT_OPTION_PURCHASE_PRICE);
            mSortOptionList.add(SORT_OPTION_CURRENT_VALUE);
            mSortOptionList.add(SORT_OPTION_QUANTITY);
            mSortOptionList.add(SORT_OPTION_INDEX);
            mSortOptionList.add(SORT_OPTION_STORAGE_DEVICE);
        }

        return mSortOptionList;
    }

    /**
     * Gives direct access to the date-added option without a lookup by identifier.
     */
    public SortOption getDateAddedSortOption() {
        return SORT_OPTION_DATE_ADDED;
    }

    /**
     * The default is whatever comes first in the list, which is Title. Reordering the adds changes
     * both the default and the fallback for unknown identifiers.
     */
    public SortOption getDefaultSortOption() {
        return getSortOptions().get(0);
    }
}
