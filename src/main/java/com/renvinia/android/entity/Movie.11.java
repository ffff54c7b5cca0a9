package com.renvinia.android.entity;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.renvinia.CLZStringUtils;
import com.renvinia.CLZUtils;
import com.renvinia.android.add.PrefillData;
import com.renvinia.android.add.PrefillDataMovies;
import com.renvinia.android.database.DatabaseHelper;
import com.renvinia.android.database.MovieDatabase;
import com.renvinia.android.entity.manytomany.MovieAspectRatio;
import com.renvinia.android.entity.manytomany.MovieAudioTrack;
import com.renvinia.android.entity.manytomany.MovieCinematography;
import com.renvinia.android.entity.manytomany.MovieDirector;
import com.renvinia.android.entity.manytomany.MovieExtra;
import com.renvinia.android.entity.manytomany.MovieFormat;
import com.renvinia.android.entity.manytomany.MovieGenre;
import com.renvinia.android.entity.manytomany.MovieHdr;
import com.renvinia.android.entity.manytomany.MovieMusician;
import com.renvinia.android.entity.manytomany.MovieProducer;
import com.renvinia.android.entity.manytomany.MovieRegion;
import com.renvinia.android.entity.manytomany.MovieStudio;
import com.renvinia.android.entity.manytomany.MovieSubtitle;
import com.renvinia.android.entity.manytomany.MovieTag;
import com.renvinia.android.entity.manytomany.MovieWriter;
import com.renvinia.android.util.FilePathHelper;
import com.renvinia.android.util.PriceStringUtils;
import com.renvinia.android.util.VTDHelp;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.ximpleware.BookMark;
import com.ximpleware.VTDNav;

import java.io.File;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * ORMLite entity for the "movie" table. Both prices are kept as whole cents in int columns and
 * only leave the class as BigDecimal through the *Decimal accessors.
 */
@DatabaseTable(tableName = "movie")
public class Movie extends Collectible {

    @DatabaseField(columnName = "quickSearchTitle")
    private String mQuickSearchTitle;

    @Deprecated
    @DatabaseField
    private String actors;

    @ForeignCollectionField(eager = true)
    protected ForeignCollection<Disc> discs;

    @ForeignCollectionField(eager = true)
    protected ForeignCollection<Link> links;

    @DatabaseField(columnName = "coreFrontCoverTimeStamp")
    private long mCoreFrontCoverTimeStamp;

    @DatabaseField
    protected String imdbNumber;

    @DatabaseField(columnName = "hasCustomCast")
    private boolean hasCustomCast;
    @DatabaseField(columnName = "hasCustomCrew")
    private boolean hasCustomCrew;

    // PriceString
    @DatabaseField(columnName = "currentValueCents")
    private int mCurrentValueCents;
    @DatabaseField(columnName = "purchasePriceCents")
    private int mPurchasePriceCents;

    @DatabaseField(columnName = "boxset_id", foreign = true, foreignAutoRefresh = true)
    protected BoxSet mBoxSet;

    @DatabaseField(columnName = "dateAdded")
    private long mDateAdded;

    // PriceString
    public BigDecimal getCurrentValueDecimal() {
        // The stored cents are turned into a decimal on every call, so 1999 cents comes back as
        // the value 19.99.
        return PriceStringUtils.getDecimalForCents(mCurrentValueCents);
    }

    // PriceString
    // dont use this method but the getDecimal one instead
    @Deprecated
    @Override
    public String getCurrentValue() {
        // The String price accessors throw an Error rather than an Exception, so a handler that
        // only catches Exception will not swallow a call to them.
        throw new Error("Use getCurrentValueDecimal");
    }

    // PriceString
    // dont use this method but the getDecimal one instead
    @Deprecated
    @Override
    public void setCurrentValue(String currentValue) {
        throw new Error("Use setCurrentValueDecimal");
    }

    // PriceString
    public BigDecimal getPurchasePriceDecimal() {
        return PriceStringUtils.getDecimalForCents(mPurchasePriceCents);
    }

    // PriceString
    // don't use this method but the getDecimal one instead
    @Deprecated
    @Override
    public String getPurchasePrice() {
        throw new Error("Use getCurrentValueDecimal");
    }

    // PriceString
    public void setPurchasePriceDecimal(BigDecimal purchasePrice) {
        // The decimal is stored as whole cents, so 19.99 is kept as 1999.
        mPurchasePriceCents = PriceStringUtils.getCentsForDecimal(purchasePrice);
    }

    // PriceString
    // don't use this method but the getDecimal one instead
    @Deprecated
    @Override
    public void setPurchasePrice(String purchasePrice) {
        throw new Error("Use getCurrentValueDecimal");
    }

    // QuickFill

    @Override
    public void applyQuickFillDataForInitialAdd(PrefillData prefillData) {
        // The base fields are filled first. The cast below throws ClassCastException for any
        // PrefillData that is not PrefillDataMovies.
        super.applyQuickFillDataForInitialAdd(prefillData);

        // A null prefill still lets the base class run; only the movie-specific fields are
        // skipped.
        if (prefillData == null) {
            return;
        }
        PrefillDataMovies prefillDataMovies = (PrefillDataMovies) prefillData;

        // go over all the fields...

        if (TextUtils.isEmpty(prefillDataMovies.getSeries()) == false) {
            setSeries(prefillDataMovies.getSeries());
        }
        if (TextUtils.isEmpty(prefillDataMovies.getCountry()) == false) {
            setCountry(prefillDataMovies.getCountry());
        }
        if (TextUtils.isEmpty(prefillDataMovies.getLanguage()) == false) {
            setLanguage(prefillDataMovies.getLanguage());
        }
        if (CLZUtils.isEmpty(prefillDataMovies.getGenres()) == false) {
            setGenres(prefillDataMovies.getGenres());
        }
        if (prefillDataMovies.getRunningTime() != null && prefillDataMovies.getRunningTime() > 0) {
            setRuntime(prefillDataMovies.getRunningTime());
        }
        if (TextUtils.isEmpty(prefillDataMovies.getAudienceRating()) == false) {
            setAudienceRating(prefillDataMovies.getAudienceRating());
        }
        if (prefillDataMovies.getColor() != null) {
            setColor(prefillDataMovies.getColor());
        }
        if (TextUtils.isEmpty(prefillDataMovies.getLocation()) == false) {
            setLocation(prefillDataMovies.getLocation());
        }
        if (prefillDataMovies.getQuantity() != null) {
            setQuantity(prefillDataMovies.getQuantity());
        }
        if (prefillDataMovies.getMyRating() != null) {
            setMyRating(prefillDataMovies.getMyRating());
        }
        // Movie Details
        if (CLZUtils.isEmpty(prefillDataMovies.getFormats()) == false) {
            setFormats(prefillDataMovies.getFormats());
        }
        if (TextUtils.isEmpty(prefillDataMovies.getPackaging()) == false) {
            setPackaging(prefillDataMovies.getPackaging());
        }
        if (TextUtils.isEmpty(prefillDataMovies.getEdition()) == false) {
            setEdition(prefillDataMovies.getEdition());
        }
        if (TextUtils.isEmpty(prefillDataMovies.getBoxSet()) == false) {
            // setBoxSet may leave mBoxSet null, so the order is only set once a box set is
            // actually attached.
            setBoxSet(prefillDataMovies.getBoxSet());
            MovieDatabase movieDatabase = (MovieDatabase) mDatabase;
            if (mBoxSet != null) {
                // The order is the count of movies the database returns for this box set, so a box
                // set holding 3 movies gives order 3.
                setBoxSetOrder(movieDatabase.getMoviesForBoxSet(mBoxSet).size());
            }
        }
        if (CLZUtils.isEmpty(prefillDataMovies.getExtras()) == false) {
            setExtras(prefillDataMovies.getExtras());
        }
        if (CLZUtils.isEmpty(prefillDataMovies.getRegions()) == false) {
            setRegions(prefillDataMovies.getRegions());
        }
        if (CLZUtils.isEmpty(prefillDataMovies.getAudioTracks()) == false) {
            setAudioTracks(prefillDataMovies.getAudioTracks());
        }
        if (CLZUtils.isEmpty(prefillDataMovies.getSubtitles()) == false) {
            setSubtitles(prefillDataMovies.getSubtitles());
        }
        if (CLZUtils.isEmpty(prefillDataMovies.getScreenRatios()) == false) {
            setAspectRatios(prefillDataMovies.getScreenRatios());
        }
        if (prefillDataMovies.getHdr() != null) {
            setHdrEnum(prefillDataMovies.getHdr());
        }
        if (prefillDataMovies.getLayer() != null) {
            setLayer(prefillDataMovies.getLayer());
        }
        if (TextUtils.isEmpty(prefillDataMovies.getStorageDevice()) == false) {
            setStorageDevice(prefillDataMovies.getStorageDevice());
        }
        if (TextUtils.isEmpty(prefillDataMovies.getStorageSlot()) == false) {
            setStorageSlot(prefillDataMovies.getStorageSlot());
        }
        // Purchase
        if (TextUtils.isEmpty(prefillDataMovies.getOwner()) == false) {
            setOwner(prefillDataMovies.getOwner());
        }
        // When "today" is requested, it takes precedence and the explicit year, month and day
        // prefill values are ignored. A null Boolean counts as false.
        if (prefillDataMovies.getFillPurchseDateWithToday() != null && prefillDataMovies.getFillPurchseDateWithToday() == true) {
            setPurchaseDateYear(CLZUtils.todayYear());
            setPurchaseDateMonth(CLZUtils.todayMonth());
            setPurchaseDateDay(CLZUtils.todayDayOfMonth());
        } else {
            if (prefillDataMovies.getPurchaseDateYear() != null && prefillDataMovies.getPurchaseDateYear() > 0) {
                setPurchaseDateYear(prefillDataMovies.getPurchaseDateYear());
            }
            if (prefillDataMovies.getPurchaseDateMonth() != null && prefillDataMovies.getPurchaseDateMonth() > 0) {
                setPurchaseDateMonth(prefillDataMovies.getPurchaseDateMonth());
            }
            if (prefillDataMovies.getPurchaseDateDay() != null && prefillDataMovies.getPurchaseDateDay() > 0) {
                setPurchaseDateDay(prefillDataMovies.getPurchaseDateDay());
            }
        }
        // A zero price is treated as "no price". BigDecimal.equals also compares scale, so 0.00
        // passes this check and is stored as 0 cents.
        if (prefillDataMovies.getPurchasePrice() != null && prefillDataMovies.getPurchasePrice().equals(BigDecimal.ZERO) == false) {
            setPurchasePriceDecimal(prefillDataMovies.getPurchasePrice());
        }
        if (TextUtils.isEmpty(prefillDataMovies.getStore()) == false) {
            setStore(prefillDataMovies.getStore());
        }
        if (TextUtils.isEmpty(prefillDataMovies.getCondition()) == false) {
            setCondition(prefillDataMovies.getCondition());
        }
        // Viewing Info
        if (prefillDataMovies.getSeenIt() != null) {
            setSeenIt(prefillDataMovies.getSeenIt());
        }
        if (TextUtils.isEmpty(prefillDataMovies.getSeenWhere()) == false) {
            setSeenWhereString(prefillDataMovies.getSeenWhere());
        }
        if (prefillDataMovies.getFillViewingDateWithToday() != null && prefillDataMovies.getFillViewingDateWithToday() == true) {
            setViewingDateYear(CLZUtils.todayYear());
            setViewingDateMonth(CLZUtils.todayMonth());
            setViewingDateDay(CLZUtils.todayDayOfMonth());
        } else {
            if (prefillDataMovies.getViewingDateYear() != null && prefillDataMovies.getViewingDateYear() > 0) {
                setViewingDateYear(prefillDataMovies.getViewingDateYear());
            }
            if (prefillDataMovies.getViewingDateMonth() != null && prefillDataMovies.getViewingDateMonth() > 0) {
                setViewingDateMonth(prefillDataMovies.getViewingDateMonth());
            }
            if (prefillDataMovies.getViewingDateDay() != null && prefillDataMovies.getViewingDateDay() > 0) {
                setViewingDateDay(prefillDataMovies.getViewingDateDay());
            }
        }
        // Other Info
        if (CLZUtils.isEmpty(prefillDataMovies.getTags()) == false) {
            setTags(prefillDataMovies.getTags());
        }
        if (TextUtils.isEmpty(prefillDataMovies.getNotes()) == false) {
            setNotes(prefillDataMovies.getNotes());
        }
        if (TextUtils.isEmpty(prefillDataMovies.getDistributor()) == false) {
            setDistributor(prefillDataMovies.getDistributor());
        }
    }

    @Override
    public void applyQuickFillDataForCollectionStatusChange(PrefillData prefillData) {
        super.applyQuickFillDataForCollectionStatusChange(prefillData);
        // A collection status change reapplies the full initial-add prefill after the base class's
        // own handling.
        applyQuickFillDataForInitialAdd(prefillData);
    }

    /**
     * Marks one episode, picked by its index in getEpisodes(), and writes it straight to the
     * database.
     */
    public void toggleEpisodeSeenIt(int position, boolean seenIt) {
        List<Episode> episodes = getEpisodes();

        // An out-of-range position is ignored without any error.
        if (position < 0 || position >= episodes.size()) {
            return;
        }

        Episode episode = episodes.get(position);
        episode.toggleSeenIt(seenIt);

        try {
            Dao<Episode, Integer> dao = mDatabase.getDaoForClass(Episode.class);
            // If the update fails, the exception is only printed, and the in-memory episode keeps
            // the new seen state.
            dao.update(episode);
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void copyFrom(Collectible other, FilePathHelper filePathHelper) {
        super.copyFrom(other, filePathHelper);

        Movie movie = (Movie) other;

        setPlot(movie.getPlot());
        setNotes(movie.getNotes());

        for (Link otherLink : movie.links) {
            // Each child row is created empty first so it gets its own id, then filled from the
            // source, attached to this movie and updated. If the create fails, the update is still
            // attempted.
            Link newLink = new Link();
            try {
                mDatabase.getDaoForClass(Link.class).create(newLink);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            newLink.copyFrom(otherLink);
            newLink.setMovie(this);
            try {
                mDatabase.getDaoForClass(Link.class).update(newLink);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        setBarcode(movie.getBarcode());
        setClzMediaID(movie.getClzMediaID());

        this.imdbNumber = movie.imdbNumber;
        setImdbRating(movie.getImdbRating());
        setReleaseDateYear(movie.getReleaseDateYear());
        setReleaseDateMonth(movie.getReleaseDateMonth());
        setReleaseDateDay(movie.getReleaseDateDay());
        setNumberOfDiscs(movie.getNumberOfDiscs());
        setRuntime(movie.getRuntime());
        setStorageSlot(movie.getStorageSlot());
        setOriginalTitle(movie.getOriginalTitle());
        setTitleExtension(movie.getTitleExtension());

        // The deprecated actors column is still copied, so older data stays the same on the copy.
        this.actors = movie.actors;

        setViewingDateYear(movie.getViewingDateYear());
        setViewingDateMonth(movie.getViewingDateMonth());
        setViewingDateDay(movie.getViewingDateDay());
        setSeenWhereString(movie.getSeenWhereString());
        setImdbLink(movie.getImdbLink());

        for (Disc otherDisc : movie.discs) {
            Disc newDisc = new Disc();
            try {
                mDatabase.getDaoForClass(Disc.class).create(newDisc);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            newDisc.copyFrom(otherDisc, mDatabase);
            newDisc.movie = this;
            try {
                mDatabase.getDaoForClass(Disc.class).update(newDisc);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        setEdition(movie.getEditionString());
        setStorageDevice(movie.getStorageDeviceString());
        setFormats(movie.getFormatStringList());
        setLocation(movie.getLocationString());
        setAudienceRating(movie.getAudienceRatingString());
        setSeries(movie.getSeriesString());
        setOwner(movie.getOwnerString());
        setSeenWhereString(movie.getSeenWhereString());
        setStore(movie.getStoreString());
        setPackaging(movie.getPackagingString());
        setDistributor(movie.getDistributorString());
        setCondition(movie.getConditionString());
        setCountry(movie.getCountryString());
        setLanguage(movie.getLanguageString());
        setBoxSet(movie.getBoxSetString());
        setSeenIt(movie.getSeenIt());
        setMyRating(movie.getMyRating());
        setIsTvSeries(movie.isTvSeries());
        // These fields are assigned directly rather than through setters, so the cents and
        // timestamps are copied unchanged.
        mQuickSearchTitle = movie.mQuickSearchTitle;
        setNumberOfImdbVotes(movie.getNumberOfImdbVotes());
        setLayer(movie.getLayer());
        setColor(movie.getColor());
        setEditionReleaseYear(movie.getEditionReleaseYear());
        setEditionReleaseMonth(movie.getEditionReleaseMonth());
        setEditionReleaseDay(movie.getEditionReleaseDay());
        mCurrentValueCents = movie.mCurrentValueCents;
        mPurchasePriceCents = movie.mPurchasePriceCents;
        mCoreFrontCoverTimeStamp = movie.mCoreFrontCoverTimeStamp;

        // Lookup values are linked to this movie through their join tables. The lookup rows
        // themselves come from the source movie's lists.
        mDatabase.insertLookUpItemList(this, movie.getDirectors(), Director.class, MovieDirector.class);
        mDatabase.insertLookUpItemList(this, movie.getStudios(), Studio.class, MovieStudio.class);
        mDatabase.insertLookUpItemList(this, movie.getSubtitles(), Subtitle.class, MovieSubtitle.class);
        mDatabase.insertLookUpItemList(this, movie.getCinematographies(), Cinematography.class, MovieCinematography.class);
        mDatabase.insertLookUpItemList(this, movie.getMusicians(), Musician.class, MovieMusician.class);
        mDatabase.insertLookUpItemList(this, movie.getProducers(), Producer.class, MovieProducer.class);
        mDatabase.insertLookUpItemList(this, movie.getWriters(), Writer.class, MovieWriter.class);
        mDatabase.insertLookUpItemList(this, movie.getAudioTracks(), AudioTrack.class, MovieAudioTrack.class);
        mDatabase.insertLookUpItemList(this, movie.getAspectRatios(), AspectRatio.class, MovieAspectRatio.class);
        mDatabase.insertLookUpItemList(this, movie.getRegions(), Region.class, MovieRegion.class);
        mDatabase.insertLookUpItemList(this, movie.getTags(), Tag.class, MovieTag.class);
        mDatabase.insertLookUpItemList(this, movie.getFormats(), Format.class, MovieFormat.class);
        mDatabase.insertLookUpItemList(this, movie.getHdrs(), Hdr.class, MovieHdr.class);
        mDatabase.insertLookUpItemList(this, movie.getExtras(), Extra.class, MovieExtra.class);
        mDatabase.insertLookUpItemList(this, movie.getGenres(), Genre.class, MovieGenre.class);

        // Actors are copied as link rows that point at the same Actor ids, so no new Actor rows
        // are created. Role and rank are kept.
        final List<ActorCopy> actorCopies = new ArrayList<>();
        try {
            Dao<MovieActor, Integer> actorLinkDao = mDatabase.getDaoForClass(MovieActor.class);
            final Dao<Actor, Integer> actorDao = mDatabase.getDaoForClass(Actor.class);

            QueryBuilder<MovieActor, Integer> qb = actorLinkDao.queryBuilder();
            qb.join(actorDao.queryBuilder());
            qb.where().eq("movie_id", movie.getId());
            // Ordering by rank makes the copies get inserted in cast order.
            qb.orderBy("rank", true);
            // The column order here fixes the cursor indexes used below: 0 is the actor id, 1 the
            // role, 2 the rank.
            qb.selectRaw(DatabaseHelper.compileColumns("actor", "id"),
                    DatabaseHelper.compileColumns("movieactor", "role"),
                    DatabaseHelper.compileColumns("movieactor", "rank")
            );

            DatabaseHelper.loopCursorForQuery(actorLinkDao, qb, new DatabaseHelper.CursorLooper() {
                @Override
                public void iterate(int index, DatabaseHelper.WrappedCursor cursor) {
                    int actorId = cursor.getInt(0);
                    String role = cursor.getString(1);
                    int rank = cursor.getInt(2);
                    actorCopies.add(new ActorCopy(actorId, role, rank));
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // The catch sits outside the loop, so one failed insert skips all the actors after it.
        try {
            for (ActorCopy actorCopy : actorCopies) {
                SQLiteDatabase writableDatabase = mDatabase.getHelper().getWritableDatabase();
                // Raw SQL is used for the join row, and the source movie's rank is written as-is.
                String sql = "INSERT INTO movieactor (movie_id, actor_id, role, rank) VALUES (?, ?, ?, ?)";
                writableDatabase.execSQL(sql, new Object[]{getId(), actorCopy.actorId, actorCopy.role, actorCopy.rank});
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        // The backdrop is only copied when the source path is set and the file exists on disk.
        if (other.getBackdropPath() != null && new File(other.getBackdropPath()).exists()) {
            setBackdrop(new File(other.getBackdropPath()), true, filePathHelper);
        }
        // The box set order is recomputed for this movie rather than taken from the source.
        if (mBoxSet != null) {
            setBoxSetOrder(((MovieDatabase) mDatabase).getMoviesForBoxSet(mBoxSet).size());
        }

        for (CloudLink otherCloudLink : movie.getCloudLinks()) {
            CloudLink newCloudLink = new CloudLink();
            try {
                mDatabase.getDaoForClass(CloudLink.class).create(newCloudLink);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            newCloudLink.copyFrom(otherCloudLink);
            newCloudLink.setMovie(this);
            try {
                mDatabase.getDaoForClass(CloudLink.class).update(newCloudLink);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        setHasCustomCast(movie.hasCustomCast);
        setHasCustomCrew(movie.hasCustomCrew);
    }

    /**
     * Null when the movie is in no box set.
     */
    @Override
    public String getBoxSetFrontCoverPath(FilePathHelper filePathHelper) {
        if (mBoxSet != null) {
            return mBoxSet.getBoxSetImagePath(filePathHelper);
        } else {
            return null;
        }
    }

    @Override
    public String getBoxSetBackCoverPath(FilePathHelper filePathHelper) {
        if (mBoxSet != null) {
            return mBoxSet.getBoxSetBackCoverImagePath(filePathHelper);
        } else {
            return null;
        }
    }

    @Override
    public String getProgressString() {
        String yearString;
        // A year of 0 or less counts as unknown. For example, "Alien" with 1979 gives "Alien
        // (1979)", and with no year gives just "Alien".
        if (getReleaseDateYear() > 0) {
            yearString = "(" + getReleaseDateYearString() + ")";
        } else {
            yearString = null;
        }
        return CLZStringUtils.concatWithSeparatorNotNull(getTitle(), yearString, " ");
    }

    /**
     * Image update options that add a backdrop download choice to the base back-cover choice.
     */
    public static class UpdateImageSettingsMovies extends UpdateImageSettings {
        private boolean mDownloadBackDrop;

        public UpdateImageSettingsMovies(boolean downloadBackCover, boolean downloadBackDrop) {
            super(downloadBackCover);
            mDownloadBackDrop = downloadBackDrop;
        }

        public boolean getDownloadBackDrop() {
            return mDownloadBackDrop;
        }
    }

    @Override
    public void clearClzCoreIds() {
        // The ids are cleared to empty strings, not null.
        setClzID("");
        setClzMediaID("");
    }

    @SuppressWarnings("unused")
    private static class ConnectEpisode {
        private boolean mSeenIt;
        private int mSeenDateYear;
        private int mSeenDateMonth;
        private int mSeenDateDay;

        public ConnectEpisode(BookMark bookMark) {
            VTDNav nav = VTDHelp.getNavigatorAtBookMark(bookMark);
            // Only an attribute value of exactly "1" counts as seen. A missing attribute or any
            // other value means not seen.
            mSeenIt = TextUtils.equals("1", VTDHelp.attributeForNameAtChild(nav, "seenit", "boolvalue"));

            VTDHelp.ParsedDate parsedDate = VTDHelp.parseConnectSyncDateForTag(nav, "viewingdate");
            mSeenDateYear = parsedDate.getYearInt();
            mSeenDateMonth = parsedDate.getMonthInt();
            mSeenDateDay = parsedDate.getDayInt();
        }

        public boolean isSeenIt() {
            return mSeenIt;
        }

        public int getSeenDateYear() {
            return mSeenDateYear;
        }

        public int getSeenDateMonth() {
            return mSeenDateMonth;
        }

        public int getSeenDateDay() {
            return mSeenDateDay;
        }
    }

    public boolean hasCustomCast() {
        return hasCustomCast;
    }

    public void setHasCustomCast(boolean hasCustomCast) {
        this.hasCustomCast = hasCustomCast;
    }

    public boolean hasCustomCrew() {
        return hasCustomCrew;
    }

    public void setHasCustomCrew(boolean hasCustomCrew) {
        this.hasCustomCrew = hasCustomCrew;
    }

    @Override
    public void setFrontCoverFile(File coverFile, boolean andCoverItemSummary, long timeStamp, FilePathHelper filePathHelper) {
        super.setFrontCoverFile(coverFile, andCoverItemSummary, timeStamp, filePathHelper);
        // The core timestamp always follows the last timestamp given for the front cover.
        mCoreFrontCoverTimeStamp = timeStamp;
    }

    @Override
    public void clearFrontCovers() {
        super.clearFrontCovers();
        // 0 marks that no front cover timestamp is set.
        mCoreFrontCoverTimeStamp = 0L;
    }

    public long getDateAdded() {
        return mDateAdded;
    }

    @Override
    public boolean isBackdropStillUsed() {
        // This class always reports the backdrop as not used.
        return false;
    }

    /**
     * Holds one actor link row read from the source movie, so the query cursor can be finished
     * before the inserts start.
     */
    private static class ActorCopy {
        final int actorId;
        final String role;
        final int rank;

        public ActorCopy(int actorId, String role, int rank) {
            this.actorId = actorId;
            this.role = role;
            this.rank = rank;
        }
    }
}
