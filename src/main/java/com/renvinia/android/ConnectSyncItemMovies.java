/*
 * Reads one movie entry of a Connect sync XML document, navigated with VTD-XML, into string and
 * list fields. It then compares those values with a local Movie to collect field-level differences
 * and decide whether a custom front cover must be downloaded. init must run first, because the
 * other methods read the fields it fills; until then the fields keep their null, "0" or empty-list
 * defaults. equalsCollectible appends ConnectSyncChange entries to the inherited mChangeList, and
 * its boolean result depends on that list being empty. readDisplayStringsFromCollectible instead
 * fills only the title, year and barcode from a local movie, so the display methods can also work
 * for an item known only locally. Each episode child becomes a SyncItemEpisode kept in
 * mSyncItemEpisodes.
 */
package com.renvinia.android;

import android.text.TextUtils;
import android.util.Log;

import com.renvinia.CLZStringUtils;
import com.renvinia.CLZUtils;
import com.renvinia.android.entity.Collectible;
import com.renvinia.android.entity.Movie;
import com.renvinia.android.util.VTDHelp;
import com.ximpleware.BookMark;
import com.ximpleware.NavException;
import com.ximpleware.VTDNav;

import jarjar.org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConnectSyncItemMovies extends ConnectSyncItem
{
    /**
     * Log tag used only by the cover-size debug line in equalsCollectible.
     */
    private static final String LOG = "ConnectSyncItemMovies";

    /**
     * Seen flag and viewing date of one episode element, read once in the constructor and only
     * exposed through getters afterwards.
     */
    public static class SyncItemEpisode
    {
        private int mSeenDateDay;
        private int mSeenDateMonth;
        private int mSeenDateYear;
        private boolean mSeenIt;

        /**
         * Reads relative to the nav's current cursor and does not restore the bookmark first, so
         * the caller must already have the cursor on the episode element; init does so before each
         * call.
         */
        public SyncItemEpisode(BookMark bookmark)
        {
            VTDNav vn = bookmark.getNav();
            String seenItValue = VTDHelp.attributeForNameAtChild(vn, "seenit", "boolvalue");
            // TextUtils.equals is null-safe, so a missing seenit element or attribute gives false,
            // as does any value other than exactly "1".
            mSeenIt = TextUtils.equals("1", seenItValue);

            // The helper returns the viewing date already split, and its parts are stored as ints
            // rather than the strings the outer class uses.
            VTDHelp.ParsedDate parsedDate = VTDHelp.parseConnectSyncDateForTag(vn, "viewingdate");
            mSeenDateYear = parsedDate.getYearInt();
            mSeenDateMonth = parsedDate.getMonthInt();
            mSeenDateDay = parsedDate.getDayInt();
        }

        public int getSeenDateDay()
        {
            return mSeenDateDay;
        }

        public int getSeenDateMonth()
        {
            return mSeenDateMonth;
        }

        public int getSeenDateYear()
        {
            return mSeenDateYear;
        }

        public boolean isSeenIt()
        {
            return mSeenIt;
        }
    }

    /**
     * Lookup-style values filled at the end of init by VTDHelp helpers rather than by the
     * hand-written cursor blocks.
     */
    private String mPackaging;
    private String mSeries;
    private String mEdition;

    private String mPlot;

    private String mCountry;
    private String mLanguage;

    /**
     * Starts empty but is replaced wholesale in init by the list the helper returns.
     */
    private List<String> mFormats = new ArrayList<String>();

    /**
     * Created in the constructor and appended to once per episode element found by init.
     */
    private List<SyncItemEpisode> mSyncItemEpisodes;

    /**
     * The URL comes from the coverfront element; the two byte sizes are compared against the local
     * large cover file's length in equalsCollectible to decide whether to download.
     */
    private String mOriginalCustomFrontCoverURL;
    private int mOriginalCustomFrontCoverSize;
    private int mLargeCustomFrontCoverSize;

    public String getPackaging()
    {
        return mPackaging;
    }

    public String getSeries()
    {
        return mSeries;
    }

    public String getEdition()
    {
        return mEdition;
    }

    public String getPlot()
    {
        return mPlot;
    }

    public String getCountry()
    {
        return mCountry;
    }

    public String getLanguage()
    {
        return mLanguage;
    }

    public List<String> getFormats()
    {
        return mFormats;
    }

    public List<SyncItemEpisode> getSyncItemEpisodes()
    {
        return mSyncItemEpisodes;
    }

    /**
     * Null when the element is missing, empty, or holds "0", so an absent id and a zero id compare
     * the same way.
     */
    private String mBPMovieID;
    /**
     * Defaults to "0" so that a missing element still compares as "0" against the local media id.
     */
    private String mBPMediaID = "0";

    private String mTitle;
    private String mUPC;
    private String mSortTitle;
    private String mOriginalTitle;
    private String mTitleExtension;
    /**
     * Numeric values are kept as text with a "0" default so they can be compared textually with
     * Integer.toString of the local value; for example, a missing quantity stays "0" and matches a
     * local quantity of 0.
     */
    private String mQuantity = "0";
    private String mMyRating;
    private String mNotes;
    private String mReleaseDate;

    /**
     * Date parts default to "0"; getDisplayName treats a year of "0" as no year.
     */
    private String mReleaseDateYear = "0";
    private String mReleaseDateMonth = "0";
    private String mReleaseDateDay = "0";
    private String mPurchaseDateYear = "0";
    private String mPurchaseDateMonth = "0";
    private String mPurchaseDateDay = "0";
    private String mViewingDateYear = "0";
    private String mViewingDateMonth = "0";
    private String mViewingDateDay = "0";

    /**
     * Full date texts from the date child of each date element, compared against the string
     * connectDateString builds from the local parts.
     */
    private String mPurchaseDate;
    private String mViewingDate;
    private String mStorageDevice;
    private String mStorageSlot;
    private String mNrOfDiscs = "0";
    /**
     * Genres and tags keep feed order and duplicates here, but equalsCollectible compares them as
     * sets.
     */
    private List<String> mGenres = new ArrayList<String>();

    private String mLocation;
    private String mOwner;
    private String mCondition;
    private String mStore;
    /**
     * Index defaults to "0"; equalsCollectible also resets a null index to "0" before comparing.
     */
    private String mIndex = "0";
    private String mCurrentValue;
    private String mPurchasePrice;
    private String mCollectionStatus;

    /**
     * Raw boolvalue attribute text, parsed to a boolean only when compared with the local seen
     * flag.
     */
    private String mSeenIt;
    private String mSeenWhere;
    private List<String> mTags = new ArrayList<String>();

    /**
     * Only the episode list needs creating here; every other field takes its default from its
     * initializer.
     */
    public ConnectSyncItemMovies()
    {
        mSyncItemEpisodes = new ArrayList<SyncItemEpisode>();
    }

    public String getBPMovieID()
    {
        return mBPMovieID;
    }

    public String getBPMediaID()
    {
        return mBPMediaID;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getUPC()
    {
        return mUPC;
    }

    public String getSortTitle()
    {
        return mSortTitle;
    }

    public String getOriginalTitle()
    {
        return mOriginalTitle;
    }

    public String getTitleExtension()
    {
        return mTitleExtension;
    }

    public String getQuantity()
    {
        return mQuantity;
    }

    public String getMyRating()
    {
        return mMyRating;
    }

    public String getNotes()
    {
        return mNotes;
    }

    public String getReleaseDate()
    {
        return mReleaseDate;
    }

    public String getPurchaseDate()
    {
        return mPurchaseDate;
    }

    public String getViewingDate()
    {
        return mViewingDate;
    }

    public String getStorageDevice()
    {
        return mStorageDevice;
    }

    public String getStorageSlot()
    {
        return mStorageSlot;
    }

    public String getNrOfDiscs()
    {
        return mNrOfDiscs;
    }

    public List<String> getGenres()
    {
        return mGenres;
    }

    public String getLocation()
    {
        return mLocation;
    }

    public String getOwner()
    {
        return mOwner;
    }

    public String getCondition()
    {
        return mCondition;
    }

    public String getStore()
    {
        return mStore;
    }

    public String getIndex()
    {
        return mIndex;
    }

    public String getCurrentValue()
    {
        return mCurrentValue;
    }

    public String getPurchasePrice()
    {
        return mPurchasePrice;
    }

    public String getCollectionStatus()
    {
        return mCollectionStatus;
    }

    public String getSeenIt()
    {
        return mSeenIt;
    }

    public String getSeenWhere()
    {
        return mSeenWhere;
    }

    public List<String> getTags()
    {
        return mTags;
    }

    /**
     * Each block first restores the cursor to the item element, because a successful toElement(FC)
     * leaves the cursor on the child; without the reset the next lookup would search that child's
     * children instead of the item's. A missing element or one with no text leaves the field at
     * its default. A NavException stops parsing at that point, keeps whatever was already read and
     * only prints the stack trace.
     */
    @Override
    public void init(BookMark bookMark)
    {
        VTDNav vn = bookMark.getNav();

        try
        {
            bookMark.setCursorPosition();
            if (vn.toElement(VTDNav.FC, "hash"))
            {
                // getText returns -1 when the element has no text token, in which case the field
                // keeps its default.
                int i = vn.getText();
                if (i != -1)
                {
                    // mConnectHash is inherited and filled from the item's hash child.
                    mConnectHash = vn.toString(i);
                }
            }

            bookMark.setCursorPosition();
            if (vn.toElement(VTDNav.FC, "bpmovieid"))
            {
                int i = vn.getText();
                if (i != -1)
                {
                    mBPMovieID = vn.toString(i);
                    if ("0".equals(mBPMovieID)) mBPMovieID = null; // an id of 0 means no movie id
                }
            }

            bookMark.setCursorPosition();
            if (vn.toElement(VTDNav.FC, "bpmediaid"))
            {
                int i = vn.getText();
                if (i != -1)
                {
                    mBPMediaID = vn.toString(i);
                }
            }

            bookMark.setCursorPosition();
            if (vn.toElement(VTDNav.FC, "title"))
            {
                int i = vn.getText();
                if (i != -1)
                {
                    mTitle = vn.toString(i);
                }
            }

            bookMark.setCursorPosition();
            if (vn.toElement(VTDNav.FC, "upc"))
            {
                int i = vn.getText();
                if (i != -1)
                {
                    mUPC = vn.toString(i);
                }
            }

            bookMark.setCursorPosition();
            if (vn.toElement(VTDNav.FC, "sorttitle"))
            {
                int i = vn.getText();
                if (i != -1)
                {
                    mSortTitle = vn.toString(i);
                }
            }

            bookMark.setCursorPosition();
            if (vn.toElement(VTDNav.FC, "originaltitle"))
            {
                int i = vn.getText();
                if (i != -1)
                {
                    mOriginalTitle = vn.toString(i);
                }
            }

            bookMark.setCursorPosition();
            if (vn.toElement(VTDNav.FC, "titleextension"))
            {
                int i = vn.getText();
                if (i != -1)
                {
                    mTitleExtension = vn.toString(i);
                }
            }

            bookMark.setCursorPosition();
            if (vn.toElement(VTDNav.FC, "quantity"))
            {
                int i = vn.getText();
                if (i != -1)
                {
                    mQuantity = vn.toString(i);
                }
            }

            bookMark.setCursorPosition();
            if (vn.toElement(VTDNav.FC, "myrating"))
            {
                int i = vn.getText();
                if (i != -1)
                {
                    mMyRating = vn.toString(i);
                }
            }

            bookMark.setCursorPosition();
            if (vn.toElement(VTDNav.FC, "notes"))
            {
                int i = vn.getText();
                if (i != -1)
                {
                    mNotes = vn.toString(i);
                }
            }

            bookMark.setCursorPosition();
            // A second bookmark marks the releasedate element so that year, month, day and date
            // are each searched from it. The year sits one level deeper under displayname; for
            // example,
            // <releasedate><year><displayname>1999</displayname></year><month>5</month></releasedate>
            // yields year "1999" and month "5".
            if (vn.toElement(VTDNav.FC, "releasedate"))
            {
                BookMark bm1 = new BookMark(vn);

                if (vn.toElement(VTDNav.FC, "year"))
                {
                    if (vn.toElement(VTDNav.FC, "displayname"))
                    {
                        int i = vn.getText();
                        if (i != -1)
                        {
                            mReleaseDateYear = vn.toString(i);
                        }
                    }
                }

                // The year lookup may have descended two levels, so the cursor goes back to
                // releasedate before month is searched.
                bm1.setCursorPosition();
                if (vn.toElement(VTDNav.FC, "month"))
                {
                    int i = vn.getText();
                    if (i != -1)
                    {
                        mReleaseDateMonth = vn.toString(i);
                    }
                }

                bm1.setCursorPosition();
                if (vn.toElement(VTDNav.FC, "day"))
                {
                    int i = vn.getText();
                    if (i != -1)
                    {
                        mReleaseDateDay = vn.toString(i);
                    }
                }

                bm1.setCursorPosition();
                if (vn.toElement(VTDNav.FC, "date"))
                {
                    int i = vn.getText();
                    if (i != -1)
                    {
                        // The combined date text is what equalsCollectible compares; the separate
                        // year is used for the display name.
                        mReleaseDate = vn.toString(i);
                    }
                }
            }

            bookMark.setCursorPosition();
            // Same nested-bookmark pattern as the release date, with bm2 anchored on purchasedate.
            if (vn.toElement(VTDNav.FC, "purchasedate"))
            {
                BookMark bm2 = new BookMark(vn);

                if (vn.toElement(VTDNav.FC, "year"))
                {
                    if (vn.toElement(VTDNav.FC, "displayname"))
                    {
                        int i = vn.getText();
                        if (i != -1)
                        {
                            mPurchaseDateYear = vn.toString(i);
                        }
                    }
                }

                bm2.setCursorPosition();
                if (vn.toElement(VTDNav.FC, "month"))
                {
                    int i = vn.getText();
                    if (i != -1)
                    {
                        mPurchaseDateMonth = vn.toString(i);
                    }
                }

                bm2.setCursorPosition();
                if (vn.toElement(VTDNav.FC, "day"))
                {
                    int i = vn.getText();
                    if (i != -1)
                    {
                        mPurchaseDateDay = vn.toString(i);
                    }
                }

                bm2.setCursorPosition();
                if (vn.toElement(VTDNav.FC, "date"))
                {
                    int i = vn.getText();
                    if (i != -1)
                    {
                        mPurchaseDate = vn.toString(i);
                    }
                }
            }

            bookMark.setCursorPosition();
            // Same pattern again, with bm3 anchored on viewingdate.
            if (vn.toElement(VTDNav.FC, "viewingdate"))
            {
                BookMark bm3 = new BookMark(vn);

                if (vn.toElement(VTDNav.FC, "year"))
                {
                    if (vn.toElement(VTDNav.FC, "displayname"))
                    {
                        int i = vn.getText();
                        if (i != -1)
                        {
                            mViewingDateYear = vn.toString(i);
                        }
                    }
                }

                bm3.setCursorPosition();
                if (vn.toElement(VTDNav.FC, "month"))
                {
                    int i = vn.getText();
                    if (i != -1)
                    {
                        mViewingDateMonth = vn.toString(i);
                    }
                }

                bm3.setCursorPosition();
                if (vn.toElement(VTDNav.FC, "day"))
                {
                    int i = vn.getText();
                    if (i != -1)
                    {
                        mViewingDateDay = vn.toString(i);
                    }
                }

                bm3.setCursorPosition();
                if (vn.toElement(VTDNav.FC, "date"))
                {
                    int i = vn.getText();
                    if (i != -1)
                    {
                        mViewingDate = vn.toString(i);
                    }
                }
            }

            bookMark.setCursorPosition();
            // The name comes from a displayname child rather than the element's own text;
            // location, owner, condition and store follow the same two-level lookup.
            if (vn.toElement(VTDNav.FC, "storagedevice"))
            {
                if (vn.toElement(VTDNav.FC, "displayname"))
                {
                    int i = vn.getText();
                    if (i != -1)
                    {
                        mStorageDevice = vn.toString(i);
                    }
                }
            }

            bookMark.setCursorPosition();
            if (vn.toElement(VTDNav.FC, "storageslot"))
            {
                int i = vn.getText();
                if (i != -1)
                {
                    mStorageSlot = vn.toString(i);
                }
            }

            bookMark.setCursorPosition();
            if (vn.toElement(VTDNav.FC, "nrdiscs"))
            {
                int i = vn.getText();
                if (i != -1)
                {
                    mNrOfDiscs = vn.toString(i);
                }
            }

            bookMark.setCursorPosition();
            // The loop positions on the first genre and bookmarks it on each pass, then descends
            // to displayname. It restores the bookmark before toElement(NS) so the sibling step
            // starts from the genre element rather than from displayname. Empty names are skipped,
            // and the loop ends when no next sibling element exists.
            if (vn.toElement(VTDNav.FC, "genres"))
            {
                if (vn.toElement(VTDNav.FC, "genre"))
                {
                    do
                    {
                        BookMark bookMark4 = new BookMark(vn);

                        if (vn.toElement(VTDNav.FC, "displayname"))
                        {
                            int i = vn.getText();
                            if (i != -1)
                            {
                                String graph = vn.toString(i);
                                if (StringUtils.isNotEmpty(graph))
                                {
                                    mGenres.add(graph);
                                }
                            }
                        }

                        bookMark4.setCursorPosition();
                    } while (vn.toElement(VTDNav.NS));
                }
            }

            bookMark.setCursorPosition();
            if (vn.toElement(VTDNav.FC, "location"))
            {
                if (vn.toElement(VTDNav.FC, "displayname"))
                {
                    int i = vn.getText();
                    if (i != -1)
                    {
                        mLocation = vn.toString(i);
                    }
                }
            }

            bookMark.setCursorPosition();
            if (vn.toElement(VTDNav.FC, "owner"))
            {
                if (vn.toElement(VTDNav.FC, "displayname"))
                {
                    int i = vn.getText();
                    if (i != -1)
                    {
                        mOwner = vn.toString(i);
                    }
                }
            }

            bookMark.setCursorPosition();
            if (vn.toElement(VTDNav.FC, "condition"))
            {
                if (vn.toElement(VTDNav.FC, "displayname"))
                {
                    int i = vn.getText();
                    if (i != -1)
                    {
                        mCondition = vn.toString(i);
                    }
                }
            }

            bookMark.setCursorPosition();
            if (vn.toElement(VTDNav.FC, "store"))
            {
                if (vn.toElement(VTDNav.FC, "displayname"))
                {
                    int i = vn.getText();
                    if (i != -1)
                    {
                        mStore = vn.toString(i);
                    }
                }
            }

            bookMark.setCursorPosition();
            // Index text is read as is; a missing element keeps the "0" default.
            if (vn.toElement(VTDNav.FC, "index"))
            {
                int i = vn.getText();
                if (i != -1)
                {
                    mIndex = vn.toString(i);
                }
            }

            bookMark.setCursorPosition();
            if (vn.toElement(VTDNav.FC, "currentvalue"))
            {
                int i = vn.getText();
                if (i != -1)
                {
                    mCurrentValue = vn.toString(i);
                }
            }

            bookMark.setCursorPosition();
            if (vn.toElement(VTDNav.FC, "purchaseprice"))
            {
                int i = vn.getText();
                if (i != -1)
                {
                    mPurchasePrice = vn.toString(i);
                }
            }

            bookMark.setCursorPosition();
            // The status is taken from the listid attribute instead of the text; getAttrVal
            // returns -1 when the attribute is absent, leaving the field null.
            if (vn.toElement(VTDNav.FC, "collectionstatus"))
            {
                int i = vn.getAttrVal("listid");
                if (i != -1)
                {
                    mCollectionStatus = vn.toString(i);
                }
            }

            bookMark.setCursorPosition();
            // Stores the raw boolvalue attribute text, for example "1", to be parsed during
            // comparison.
            if (vn.toElement(VTDNav.FC, "seenit"))
            {
                int i = vn.getAttrVal("boolvalue");
                if (i != -1)
                {
                    mSeenIt = vn.toString(i);
                }
            }

            bookMark.setCursorPosition();
            if (vn.toElement(VTDNav.FC, "seenwhere"))
            {
                int i = vn.getText();
                if (i != -1)
                {
                    mSeenWhere = vn.toString(i);
                }
            }

            bookMark.setCursorPosition();
            // Same bookmark-and-sibling loop as genres, collecting non-empty tag display names.
            if (vn.toElement(VTDNav.FC, "tags"))
            {
                if (vn.toElement(VTDNav.FC, "tag"))
                {
                    do
                    {
                        BookMark bookMark5 = new BookMark(vn);

                        if (vn.toElement(VTDNav.FC, "displayname"))
                        {
                            int i = vn.getText();
                            if (i != -1)
                            {
                                String str = vn.toString(i);
                                if (StringUtils.isNotEmpty(str))
                                {
                                    mTags.add(str);
                                }
                            }
                        }

                        bookMark5.setCursorPosition();
                    } while (vn.toElement(VTDNav.NS));
                }
            }

            // The cursor is reset to the item element before the lookup helpers run.
            bookMark.setCursorPosition();
            mCountry = VTDHelp.parseConnectLookUpItemForTag(vn, "country");
            mLanguage = VTDHelp.parseConnectLookUpItemForTag(vn, "language");
            // The returned list replaces the initial empty list.
            mFormats = VTDHelp.parseConnectLookUpItemListForTag(vn, "formats", "format");

            // For each episode element, a bookmark on it is handed to SyncItemEpisode. The
            // bookmark is then restored so toElement(NS) steps from the episode element to its
            // next sibling.
            if (vn.toElement(VTDNav.FC, "episodes"))
            {
                if (vn.toElement(VTDNav.FC, "episode"))
                {
                    do
                    {
                        BookMark bookMark1 = new BookMark(vn);

                        SyncItemEpisode episode = new SyncItemEpisode(bookMark1);
                        mSyncItemEpisodes.add(episode);

                        bookMark1.setCursorPosition();
                    } while (vn.toElement(VTDNav.NS));
                }
            }
            // The cursor is reset to the item element again before the remaining tag helpers.
            bookMark.setCursorPosition();
            mPlot = VTDHelp.textForTag(vn, "plot");
            mEdition = VTDHelp.parseConnectLookUpItemForTag(vn, "edition");
            mSeries = VTDHelp.parseConnectLookUpItemForTag(vn, "series");
            mPackaging = VTDHelp.parseConnectLookUpItemForTag(vn, "package");

            mOriginalCustomFrontCoverURL = VTDHelp.textForTag(vn, "coverfront");
            mOriginalCustomFrontCoverSize = VTDHelp.intForTag(vn, "coverfrontfilesize");
            mLargeCustomFrontCoverSize = VTDHelp.intForTag(vn, "coverfrontfilesizelarge");

            // Any cover URL provisionally marks the cover for download; equalsCollectible later
            // replaces this flag based on the file sizes.
            if (StringUtils.isNotEmpty(mOriginalCustomFrontCoverURL)) mShouldDownloadCustomCover = true;
        } catch (NavException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to the title when the sort title is null or empty.
     */
    public String getSortName()
    {
        if(StringUtils.isNotEmpty(mSortTitle)) return mSortTitle;
        return mTitle;
    }

    /**
     * Concatenating onto "" turns a null title into the text "null". The year is appended unless
     * it is empty or "0"; for example, title "Alien" with year "1979" gives "Alien (1979)", while
     * the default year "0" gives just "Alien".
     */
    public String getDisplayName()
    {
        String result = "" + mTitle;

        if(StringUtils.isNotEmpty(mReleaseDateYear) && !"0".equals(mReleaseDateYear)) result += " (" + mReleaseDateYear + ")";

        return result;
    }

    /**
     * Only the title changes; getDisplayName still appends the stored year.
     */
    public void setDisplayName(String newDisplayName)
    {
        mTitle = newDisplayName;
    }

    /**
     * The barcode serves as the detail line.
     */
    public String getDetailsString()
    {
        return mUPC;
    }

    /**
     * The collectible must be a Movie, otherwise the cast throws ClassCastException. Each field
     * pair is compared as local value first and synced value second, and each difference adds a
     * labelled ConnectSyncChange carrying both values. The method also sets the cover download
     * flag, and returns true only when mChangeList is empty at the end.
     */
    public boolean equalsCollectible(Collectible c1)
    {
        Movie m = (Movie)c1;

        if(!CLZStringUtils.equals(m.getClzID(), mBPMovieID)) {mChangeList.add(new ConnectSyncChange("CLZ Movie ID", m.getClzID(), mBPMovieID));}
        if(!CLZStringUtils.equals(m.getClzMediaID(), mBPMediaID)) {mChangeList.add(new ConnectSyncChange("CLZMEDIAID", m.getClzMediaID(), mBPMediaID));}
        if(!CLZStringUtils.equals(m.getTitle(), mTitle)) {mChangeList.add(new ConnectSyncChange("Title", m.getTitle(), mTitle));}
        if(!CLZStringUtils.equals(m.getBarcode(), mUPC)) {mChangeList.add(new ConnectSyncChange("Barcode", m.getBarcode(), mUPC));}
        if(!CLZStringUtils.equals(m.getRawSortTitle(), mSortTitle)) {mChangeList.add(new ConnectSyncChange("Sort Title", m.getRawSortTitle(), mSortTitle));}
        if(!CLZStringUtils.equals(m.getOriginalTitle(), mOriginalTitle)) {mChangeList.add(new ConnectSyncChange("Original Title", m.getOriginalTitle(), mOriginalTitle));}
        if(!CLZStringUtils.equals(m.getTitleExtension(), mTitleExtension)) {mChangeList.add(new ConnectSyncChange("Title Extension", m.getTitleExtension(), mTitleExtension));}
        // Quantity is compared as text; for example, a local quantity of 2 becomes "2" and matches
        // a feed value of "2".
        if(!CLZStringUtils.equals(Integer.toString(m.getQuantity()), mQuantity)) {mChangeList.add(new ConnectSyncChange("Quantity", Integer.toString(m.getQuantity()), mQuantity));}
        // Rating is compared numerically, so the feed text is parsed before comparing, while the
        // recorded change shows the local number and the raw feed text.
        if(m.getMyRating() != CLZUtils.safeParseInt(mMyRating)) {mChangeList.add(new ConnectSyncChange("My Rating", "" + m.getMyRating(), mMyRating));}
        if(!CLZStringUtils.equals(m.getNotes(), mNotes)) {mChangeList.add(new ConnectSyncChange("Notes", m.getNotes(), mNotes));}

        // The local year, month and day are turned into one date string so they can be compared
        // with the feed's combined date text.
        String clzReleaseDateString = ConnectSyncItem.connectDateString(m.getReleaseDateYear(), m.getReleaseDateMonth(), m.getReleaseDateDay());
        if(!CLZStringUtils.equals(clzReleaseDateString, mReleaseDate)) {mChangeList.add(new ConnectSyncChange("Release Date", clzReleaseDateString, mReleaseDate));}

        String clzPurchaseDateString = ConnectSyncItem.connectDateString(m.getPurchaseDateYear(), m.getPurchaseDateMonth(), m.getPurchaseDateDay());
        if(!CLZStringUtils.equals(clzPurchaseDateString, mPurchaseDate)) {mChangeList.add(new ConnectSyncChange("Purchase Date", clzPurchaseDateString, mPurchaseDate));}

        String clzViewingDateString = ConnectSyncItem.connectDateString(m.getViewingDateYear(), m.getViewingDateMonth(), m.getViewingDateDay());
        if(!CLZStringUtils.equals(clzViewingDateString, mViewingDate)) {mChangeList.add(new ConnectSyncChange("Viewing Date", clzViewingDateString, mViewingDate));}

        String storageDevString = m.getStorageDeviceString();
        if(!CLZStringUtils.equals(storageDevString, mStorageDevice)) {mChangeList.add(new ConnectSyncChange("Storage Device", storageDevString, mStorageDevice));}
        if(!CLZStringUtils.equals(m.getStorageSlot(), mStorageSlot)) {mChangeList.add(new ConnectSyncChange("Storage Slot", m.getStorageSlot(), mStorageSlot));}

        String discsString = Integer.toString(m.getNumberOfDiscs());
        if(!CLZStringUtils.equals(discsString, mNrOfDiscs)) {mChangeList.add(new ConnectSyncChange("Number of Discs", discsString, mNrOfDiscs));}

        // Genres are compared as sets, ignoring order and duplicates; for example, local [Drama,
        // Action] equals feed [Action, Drama, Drama]. Both sides are joined with ", " only for the
        // change entry.
        Set<String> clzGenreSet = new HashSet<String>();
        List<String> clzGenreList = m.getGenreStringList();
        clzGenreSet.addAll(clzGenreList);
        if(!clzGenreSet.equals(new HashSet<String>(mGenres))) {mChangeList.add(new ConnectSyncChange("Genres", StringUtils.join(clzGenreSet, ", "), StringUtils.join(mGenres, ", ")));}

        String locationString = m.getLocationString();
        if(!CLZStringUtils.equals(locationString, mLocation)) {mChangeList.add(new ConnectSyncChange("Location", locationString, mLocation));}

        String ownerString = m.getOwnerString();
        if(!CLZStringUtils.equals(ownerString, mOwner)) {mChangeList.add(new ConnectSyncChange("Owner", ownerString, mOwner));}

        String conditionString = m.getConditionString();
        if(!CLZStringUtils.equals(conditionString, mCondition)) {mChangeList.add(new ConnectSyncChange("Condition", conditionString, mCondition));}

        String storeString = m.getStoreString();
        if(!CLZStringUtils.equals(storeString, mStore)) {mChangeList.add(new ConnectSyncChange("Store", storeString, mStore));}

        // a missing index counts as 0
        if(mIndex == null) mIndex = "0";
        // The local index is compared as decimal text against the feed value, which is "0" when
        // the feed had none.
        String indexString = Integer.toString(m.getIndex());
        if(!CLZStringUtils.equals(indexString, mIndex)) {mChangeList.add(new ConnectSyncChange("Index", indexString, mIndex));}

        if(!CLZStringUtils.equals(m.getCurrentValue(), mCurrentValue)) {mChangeList.add(new ConnectSyncChange("Current Value", m.getCurrentValue(), mCurrentValue));}
        if(!CLZStringUtils.equals(m.getPurchasePrice(), mPurchasePrice)) {mChangeList.add(new ConnectSyncChange("Purchase Price", m.getPurchasePrice(), mPurchasePrice));}

        // The local status is reduced to its numeric code as text so it matches the listid
        // attribute read in init.
        String collectionStatusString = Integer.toString(m.getCollectionStatus().getCode());
        if(!CLZStringUtils.equals(collectionStatusString, mCollectionStatus)) {mChangeList.add(new ConnectSyncChange("Collection Status", collectionStatusString, mCollectionStatus));}

        // Seen-it is compared as booleans; the change shows "Yes" or "No" for the local side and
        // the raw feed text for the other.
        if(m.getSeenIt() != CLZUtils.safeParseBooleanYesNo(mSeenIt)) mChangeList.add(new ConnectSyncChange("Seen It", m.getSeenIt()?"Yes":"No", mSeenIt));
        if(!CLZStringUtils.equals(m.getSeenWhereString(), mSeenWhere)) {mChangeList.add(new ConnectSyncChange("Seen Where", m.getSeenWhereString(), mSeenWhere));}

        // Tags follow the same set comparison as genres.
        Set<String> clzTagsSet = new HashSet<String>();

        List<String> clzTagsList = m.getTagsStringList();
        clzTagsSet.addAll(clzTagsList);
        if(!clzTagsSet.equals(new HashSet<String>(mTags))) {mChangeList.add(new ConnectSyncChange("Tags", StringUtils.join(clzTagsSet, ", "), StringUtils.join(mTags, ", ")));}

        // The local size is the large cover file's length, 0 when no path is set; File.length also
        // returns 0 for a file that does not exist.
        long clzFileSize = 0;
        if(StringUtils.isNotEmpty(m.getFrontCoverLargePath()))
        {
            File f = new File(m.getFrontCoverLargePath());
            clzFileSize = f.length();
        }

        Log.d(LOG, "local: " + clzFileSize + " orig: " + mOriginalCustomFrontCoverSize + " large: " + mLargeCustomFrontCoverSize);

        // No download when the feed reports neither size, or when either reported positive size
        // equals the local file length. Otherwise a "Cover" change with null values is recorded,
        // which alone makes the result false. For example, orig 0, large 52000 and local 52000
        // means no download; orig 120000, large 52000 and local 0 means download.
        if(mOriginalCustomFrontCoverSize <= 0 && mLargeCustomFrontCoverSize <= 0) {
            mShouldDownloadCustomCover = false;
        }else if(mOriginalCustomFrontCoverSize > 0 && mOriginalCustomFrontCoverSize == clzFileSize) {
            mShouldDownloadCustomCover = false;
        }else if(mLargeCustomFrontCoverSize > 0 && mLargeCustomFrontCoverSize == clzFileSize) {
                mShouldDownloadCustomCover = false;
        }else {
            mShouldDownloadCustomCover = true;
            mChangeList.add(new ConnectSyncChange("Cover", null, null));
        }

        // True only when no field or cover change was recorded in mChangeList.
        if(mChangeList.size() == 0) return true;
        return false;
    }

    /**
     * The large-image URL is derived from the original cover URL by the inherited converter.
     */
    public String getCustomFrontCoverURLLarge()
    {
        return ConnectSyncItem.convertOriginalImageURLToLarge(mOriginalCustomFrontCoverURL);
    }

    /**
     * Fills just the fields that getDisplayName and getDetailsString read, so a local-only movie
     * can be displayed. A local year of 0 becomes "0", which getDisplayName then leaves out.
     */
    @Override
    public void readDisplayStringsFromCollectible(Collectible c)
    {
        Movie m = (Movie) c;
        mTitle = m.getTitle();
        mReleaseDateYear = "" + m.getReleaseDateYear();
        mUPC = m.getBarcode();
    }

}
