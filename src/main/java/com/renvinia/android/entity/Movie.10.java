package com.renvinia.android.entity;

import android.content.Context;
import android.text.TextUtils;

import com.renvinia.CLZStringUtils;
import com.renvinia.android.ActorRole;
import com.renvinia.android.CrewMember;
import com.renvinia.android.CrewType;
import com.renvinia.android.MoviePrefs;
import com.renvinia.android.database.CoreUpdateSetting;
import com.renvinia.android.database.DatabaseHelper;
import com.renvinia.android.database.MovieDatabase;
import com.renvinia.android.entity.manytomany.MovieCinematography;
import com.renvinia.android.entity.manytomany.MovieDirector;
import com.renvinia.android.entity.manytomany.MovieMusician;
import com.renvinia.android.entity.manytomany.MovieProducer;
import com.renvinia.android.entity.manytomany.MovieWriter;
import com.renvinia.android.enums.Color;
import com.renvinia.android.enums.Layer;
import com.renvinia.android.search.CoreSearchParameters;
import com.renvinia.android.util.CoverDownloader;
import com.renvinia.android.util.FilePathHelper;
import com.renvinia.android.util.Prefs;
import com.renvinia.android.util.PriceStringUtils;
import com.renvinia.android.util.VTDHelp;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.ximpleware.BookMark;
import com.ximpleware.VTDNav;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.ListUtils;

@DatabaseTable(tableName = "movie")
public class Movie extends Collectible {

    @DatabaseField(columnName = "currentValueCents")
    private int mCurrentValueCents;

    private List<ActorRole> mActors;
    private List<Director> directors;
    private List<Writer> writers;
    private List<Producer> producers;
    private List<Musician> musicians;
    private List<Cinematography> cinematographies;

    @DatabaseField(columnName = "numberOfImdbVotes")
    private int mNumberOfImdbVotes;

    @ForeignCollectionField(eager = true)
    protected ForeignCollection<Loan> loans;

    /**
     * Loaded eagerly and kept ordered by the rank column; getMostRecentOpenLoan depends on that
     * order.
     */
    @ForeignCollectionField(eager = true, orderColumnName = "rank")
    protected ForeignCollection<LoanV2> mLoanV2s;

    /**
     * foreignAutoRefresh loads the full BoxSet with the movie, so the box-set checks below can
     * read it without a separate query.
     */
    @DatabaseField(columnName = "boxset_id", foreign = true, foreignAutoRefresh = true)
    protected BoxSet mBoxSet;

    @DatabaseField(columnName = "layer_id")
    private int mLayerId;

    @DatabaseField(columnName = "color_id")
    private int mColorId;

    /**
     * Core "modified" value of the front cover last taken from core; used to decide whether a
     * newer core cover may replace it.
     */
    @DatabaseField(columnName = "coreFrontCoverTimeStamp")
    private long mCoreFrontCoverTimeStamp;

    @DatabaseField(columnName = "editionReleaseYear")
    private int mEditionReleaseYear;

    @DatabaseField(columnName = "editionReleaseMonth")
    private int mEditionReleaseMonth;

    @DatabaseField(columnName = "editionReleaseDay")
    private int mEditionReleaseDay;

    /**
     * Deletes every Loan and LoanV2 row of this movie. It refreshes first so rows stored since
     * loading are included, deletes a copied snapshot so the eager collection is not iterated
     * while rows vanish, and refreshes again so the in-memory collections end up empty.
     */
    private void clearLoans() {
        if (mLoanV2s != null) {
            try {
                mLoanV2s.refreshCollection();
                Dao<LoanV2, Integer> dao = mDatabase.getDaoForClass(LoanV2.class);
                dao.delete(new ArrayList<>(mLoanV2s));
                mLoanV2s.refreshCollection();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (loans != null) {
            try {
                loans.refreshCollection();
                Dao<Loan, Integer> dao = mDatabase.getDaoForClass(Loan.class);
                dao.delete(new ArrayList<>(loans));
                loans.refreshCollection();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lazily loads actors ordered by rank and caches them until clearActors resets the cache. On
     * SQLException the partly filled list stays cached. Rows with an empty display name are
     * skipped.
     */
    public List<ActorRole> getActors() {
        if (mActors == null) {
            mActors = new ArrayList<ActorRole>();
            try {
                Dao<MovieActor, String> dao = mDatabase.getDaoForClass(MovieActor.class);
                Dao<Actor, String> actorDao = mDatabase.getDaoForClass(Actor.class);

                QueryBuilder<MovieActor, String> movieActorBuilder = dao.queryBuilder();
                QueryBuilder<Actor, String> actorBuilder = actorDao.queryBuilder();
                movieActorBuilder.join(actorBuilder);

                Where<MovieActor, String> where = movieActorBuilder.where();
                where.eq("movie_id", this.getId());
                movieActorBuilder.orderBy("rank", true);
                // The cursor indexes 0 to 6 in the looper follow this column order exactly;
                // reordering here requires changing the getString/getInt indexes to match.
                movieActorBuilder.selectRaw(DatabaseHelper.compileColumns("actor", "displayname"),
                        DatabaseHelper.compileColumns("actor", "sortname"),
                        DatabaseHelper.compileColumns("movieactor", "role"),
                        DatabaseHelper.compileColumns("actor", "coreId"),
                        DatabaseHelper.compileColumns("actor", "imdbUrl"),
                        DatabaseHelper.compileColumns("actor", "imdbImageUrl"),
                        DatabaseHelper.compileColumns("actor", "id"));

                DatabaseHelper.loopCursorForQuery(dao, movieActorBuilder, new DatabaseHelper.CursorLooper() {
                    @Override
                    public void iterate(int position, DatabaseHelper.WrappedCursor wc) {
                        String displayName = wc.getString(0);
                        if (!TextUtils.isEmpty(displayName)) {
                            ActorRole actorRole = new ActorRole(displayName, wc.getString(1), wc.getString(2), wc.getInt(3),
                                    wc.getString(4), wc.getString(5), wc.getInt(6));
                            mActors.add(actorRole);
                        }
                    }
                });

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return mActors;
    }


    /**
     * Groups crew by type in a fixed order: directors, writers, producers, musicians,
     * cinematographers. Within a type, the order of each getter is kept.
     */
    public List<CrewMember> getCrewMembers() {
        List<CrewMember> crewMembers = new ArrayList<CrewMember>();
        List<Director> directors = getDirectors();
        for (Director director : directors) {
            crewMembers.add(director.toCrewMember());
        }

        List<Writer> writers = getWriters();
        for (Writer writer : writers) {
            crewMembers.add(writer.toCrewMember());
        }

        List<Producer> producers = getProducers();
        for (Producer producer : producers) {
            crewMembers.add(producer.toCrewMember());
        }

        List<Musician> musicians = getMusicians();
        for (Musician musician : musicians) {
            crewMembers.add(musician.toCrewMember());
        }

        List<Cinematography> cinematographers = getCinematographies();
        for (Cinematography cinematographer : cinematographers) {
            crewMembers.add(cinematographer.toCrewMember());
        }
        return crewMembers;
    }

    /**
     * Replaces the crew links of all five types, even types absent from the list, which end up
     * with no links. Members with a null crew type are dropped. Within a type, input order is
     * kept.
     */
    public void setCrewMembers(List<CrewMember> crewMembers) {
        MovieDatabase db = (MovieDatabase) mDatabase;

        List<Producer> newProducers = new ArrayList<Producer>();
        List<Director> newDirectors = new ArrayList<Director>();
        List<Writer> newWriters = new ArrayList<Writer>();
        List<Cinematography> newCinematographies = new ArrayList<Cinematography>();
        List<Musician> newMusicians = new ArrayList<Musician>();

        for (CrewMember cm : crewMembers) {
            CrewType type = cm.getCrewType();
            if (type == null) {
                continue;
            }
            switch (type) {
                case PRODUCER: {
                    // Looks up an existing row by core id or display name, or inserts the given
                    // fresh instance. The row is then overwritten with the incoming names and
                    // links and saved; an update failure is logged and the row is still linked.
                    Producer producer = db.getOrInsertLookUpItemOnCoreIdOrName(Producer.class, "coreId",
                            cm.getCoreId(), cm.getDisplayName(), new Producer());
                    producer.setDisplayNameAndSortName(cm.getDisplayName(), cm.getSortName());
                    producer.setCoreId(cm.getCoreId());
                    producer.setImdbImageUrl(cm.getImdbImageUrl());
                    producer.setImdbUrl(cm.getImdbUrl());
                    try {
                        mDatabase.getDaoForClass(Producer.class).update(producer);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    newProducers.add(producer);
                }
                break;
                case DIRECTOR: {
                    Director director = db.getOrInsertLookUpItemOnCoreIdOrName(Director.class, "coreId",
                            cm.getCoreId(), cm.getDisplayName(), new Director());
                    director.setDisplayNameAndSortName(cm.getDisplayName(), cm.getSortName());
                    director.setCoreId(cm.getCoreId());
                    director.setImdbImageUrl(cm.getImdbImageUrl());
                    director.setImdbUrl(cm.getImdbUrl());
                    try {
                        mDatabase.getDaoForClass(Director.class).update(director);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    newDirectors.add(director);
                }
                break;
                case WRITER: {
                    Writer writer = db.getOrInsertLookUpItemOnCoreIdOrName(Writer.class, "coreId",
                            cm.getCoreId(), cm.getDisplayName(), new Writer());
                    writer.setDisplayNameAndSortName(cm.getDisplayName(), cm.getSortName());
                    writer.setCoreId(cm.getCoreId());
                    writer.setImdbImageUrl(cm.getImdbImageUrl());
                    writer.setImdbUrl(cm.getImdbUrl());
                    try {
                        mDatabase.getDaoForClass(Writer.class).update(writer);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    newWriters.add(writer);
                }
                break;
                case CINEMATOGRAPHER: {
                    Cinematography cinematographer = db.getOrInsertLookUpItemOnCoreIdOrName(Cinematography.class, "coreId",
                            cm.getCoreId(), cm.getDisplayName(), new Cinematography());
                    cinematographer.setDisplayNameAndSortName(cm.getDisplayName(), cm.getSortName());
                    cinematographer.setCoreId(cm.getCoreId());
                    cinematographer.setImdbImageUrl(cm.getImdbImageUrl());
                    cinematographer.setImdbUrl(cm.getImdbUrl());
                    try {
                        mDatabase.getDaoForClass(Cinematography.class).update(cinematographer);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    newCinematographies.add(cinematographer);
                }
                break;
                case MUSICIAN: {
                    Musician musician = db.getOrInsertLookUpItemOnCoreIdOrName(Musician.class, "coreId",
                            cm.getCoreId(), cm.getDisplayName(), new Musician());
                    musician.setDisplayNameAndSortName(cm.getDisplayName(), cm.getSortName());
                    musician.setCoreId(cm.getCoreId());
                    musician.setImdbImageUrl(cm.getImdbImageUrl());
                    musician.setImdbUrl(cm.getImdbUrl());
                    try {
                        mDatabase.getDaoForClass(Musician.class).update(musician);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    newMusicians.add(musician);
                }
                break;
            }
        }

        // Each join table is cleared and its cached list nulled before relinking, so the getters
        // reload the new links instead of returning stale lists.
        clearManyToManyFor(MovieProducer.class);
        producers = null;
        clearManyToManyFor(MovieDirector.class);
        directors = null;
        clearManyToManyFor(MovieWriter.class);
        writers = null;
        clearManyToManyFor(MovieCinematography.class);
        cinematographies = null;
        clearManyToManyFor(MovieMusician.class);
        musicians = null;

        // Insertion happens only after all five tables are cleared. If a list repeats a row, it is
        // passed on as it is.
        mDatabase.insertLookUpItemList(this, newProducers, Producer.class, MovieProducer.class);
        mDatabase.insertLookUpItemList(this, newDirectors, Director.class, MovieDirector.class);
        mDatabase.insertLookUpItemList(this, newWriters, Writer.class, MovieWriter.class);
        mDatabase.insertLookUpItemList(this, newCinematographies, Cinematography.class, MovieCinematography.class);
        mDatabase.insertLookUpItemList(this, newMusicians, Musician.class, MovieMusician.class);
    }

    /**
     * Replaces all actor links of this movie. A null list only clears them. Ranks are 0-based and
     * count only linked actors: for roles A, B, C where B yields no actor, A gets rank 0 and C
     * rank 1.
     */
    public void setActors(List<ActorRole> actors) {
        clearActors();

        try {
            Dao<MovieActor, String> dao = mDatabase.getDaoForClass(MovieActor.class);

            int rank = 0;
            for (ActorRole actorRole : ListUtils.emptyIfNull(actors)) {
                // Finds or creates the shared Actor row. The same actor can be linked by several
                // movies, so the updates below change it for all of them.
                Actor actor = ((MovieDatabase) mDatabase).getOrInsertActor(actorRole.getCoreId(), actorRole.getActorDisplayName());
                if (actor == null) {
                    continue;
                }
                // The Actor row is written back only when core id, IMDb links or sort name differ,
                // which avoids an update per actor on every save.
                if (actor.getCoreId() != actorRole.getCoreId()
                        || !CLZStringUtils.equals(actor.getImdbUrl(), actorRole.getImdbUrl())
                        || !CLZStringUtils.equals(actor.getImdbImageUrl(), actorRole.getImdbImageUrl())
                        || !CLZStringUtils.equals(actor.sortName, actorRole.getActorSortName())) {
                    actor.setCoreId(actorRole.getCoreId());
                    actor.setImdbImageUrl(actorRole.getImdbImageUrl());
                    actor.setImdbUrl(actorRole.getImdbUrl());
                    actor.setDisplayNameAndSortName(actorRole.getActorDisplayName(), actorRole.getActorSortName());
                    try {
                        mDatabase.getDaoForClass(Actor.class).update(actor);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                MovieActor movieActor = new MovieActor();
                movieActor.setMovie(this);
                movieActor.setActor(actor);
                movieActor.setRole(actorRole.getActorRoleName());
                movieActor.setRank(rank);
                // A SQLException here ends the loop. Links already cleared and not yet recreated
                // stay missing.
                dao.create(movieActor);
                rank++;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes this movie's MovieActor rows and drops the cache so the next getActors reloads from
     * the database.
     */
    private void clearActors() {
        try {
            Dao<MovieActor, String> dao = mDatabase.getDaoForClass(MovieActor.class);
            QueryBuilder<MovieActor, String> builder = dao.queryBuilder();
            Where<MovieActor, String> where = builder.where();
            where.eq("movie_id", this.id);
            dao.delete(builder.query());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        mActors = null;
    }

    private void refreshLoanV2Collection() {
        if (mLoanV2s != null) {
            try {
                mLoanV2s.refreshCollection();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the first LoanV2 without a return date in "rank" order, or null if there is none.
     * The iterator is closed in finally even on the early return.
     */
    private LoanV2 getMostRecentOpenLoan() {
        refreshLoanV2Collection();
        if (mLoanV2s != null) {
            CloseableIterator<LoanV2> loanV2CloseableIterator = mLoanV2s.closeableIterator();
            try {
                while (loanV2CloseableIterator.hasNext()) {
                    LoanV2 loanV2 = loanV2CloseableIterator.next();
                    if (!loanV2.hasReturnDate()) {
                        return loanV2;
                    }
                }
            } finally {
                try {
                    loanV2CloseableIterator.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }


    /**
     * The year is added in parentheses only when positive. For "Alien" and 1979 this gives "Alien
     * (1979)"; otherwise yearString stays null.
     */
    public String getTitleAndYearString() {
        String yearString = null;
        if (getReleaseDateYear() > 0) {
            yearString = "(" + getReleaseDateYear() + ")";
        }
        return CLZStringUtils.concatWithSeparator(getTitle(), yearString, " ");
    }

    /**
     * A year of zero or below yields an empty string rather than "0".
     */
    public String getReleaseDateYearString() {
        if (getReleaseDateYear() > 0) {
            return "" + getReleaseDateYear();
        } else {
            return "";
        }
    }

    /**
     * A runtime of zero or below yields an empty string.
     */
    public String getRuntimeString() {
        if (getRuntime() > 0) {
            return String.valueOf(getRuntime());
        } else {
            return "";
        }
    }

    /**
     * Null when there is no box set or the box set has no front cover.
     */
    public String getBoxSetCoverPath(FilePathHelper filePathHelper) {
        String result = null;
        if (mBoxSet != null && mBoxSet.hasFrontCover(filePathHelper)) {
            result = mBoxSet.getBoxSetImagePath(filePathHelper);
        }
        return result;
    }

    public int getNumberOfImdbVotes() {
        return mNumberOfImdbVotes;
    }

    public void setNumberOfImdbVotes(int numberOfImdbVotes) {
        mNumberOfImdbVotes = numberOfImdbVotes;
    }

    @Override
    public boolean updateCoversWithCoreXml(BookMark outerBookMark, UpdateImageSettings updateImageSettings, Prefs prefs, FilePathHelper filePathHelper) {
        UpdateImageSettingsMovies movieUpdateImageSettings = (UpdateImageSettingsMovies) updateImageSettings;
        MoviePrefs moviePrefs = (MoviePrefs) prefs;
        boolean result = false;
        VTDNav vtdNav = VTDHelp.getNavigatorAtBookMark(outerBookMark);
        // Compared against mCoreFrontCoverTimeStamp below; a replace only happens when the core
        // "modified" value is strictly greater than the stored one.
        long newCoreFrontCoverTimeStamp = VTDHelp.attributeLongForNameAtChild(vtdNav, "coverfront", "modified");

        // Precedence makes this "no front cover at all, OR (no custom cover AND setting is REPLACE
        // AND the core timestamp is newer)". A movie without a front cover therefore always
        // downloads, whatever the setting or timestamp.
        if (!hasFrontCover() || !hasCustomCover()
                && moviePrefs.getCoreUpdateSettingFrontCover() == CoreUpdateSetting.REPLACE
                && newCoreFrontCoverTimeStamp > mCoreFrontCoverTimeStamp) {
            String coreFrontCoverUrl = VTDHelp.textForTag(vtdNav, "coverfront");
            if (!TextUtils.isEmpty(coreFrontCoverUrl)) {
                // A failed download is logged and skipped, and result keeps its earlier value. The
                // backdrop and back cover are still tried.
                try {
                    File tempFile = CoverDownloader.downloadCover(coreFrontCoverUrl, filePathHelper, 5);
                    setFrontCoverFile(tempFile, true, newCoreFrontCoverTimeStamp, filePathHelper);
                    result = true;
                    tempFile.delete();
                    result = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The backdrop is fetched only when the settings ask for it and none exists yet; an
        // existing backdrop is never replaced here.
        if (movieUpdateImageSettings.getDownloadBackDrop() && !hasBackdrop()) {
            String backDropUrl = VTDHelp.textForTag(vtdNav, "backdropurl");
            if (!TextUtils.isEmpty(backDropUrl)) {
                try {
                    File tempFile = CoverDownloader.downloadCover(backDropUrl, filePathHelper, 5);
                    setBackdrop(tempFile, true, filePathHelper);
                    result = true;
                    tempFile.delete();
                    result = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Restores the navigator to the bookmarked element so the back-cover tag lookup starts
        // from the same place as the earlier lookups.
        outerBookMark.setCursorPosition();

        // Back covers, like backdrops, are only filled in when missing.
        if (movieUpdateImageSettings.shouldDownloadBackCovers() && !hasBackCover()) {
            String backCoverUrl = VTDHelp.textForTag(vtdNav, "coverback");
            if (!TextUtils.isEmpty(backCoverUrl)) {
                try {
                    File tempFile = CoverDownloader.downloadCover(backCoverUrl, filePathHelper, 5);
                    setBackCoverFile(tempFile, true, filePathHelper);
                    tempFile.delete();
                    result = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Leaves the navigator back at the bookmark for the caller after the last tag lookup.
        outerBookMark.setCursorPosition();
        return result;
    }

    @Override
    public boolean getCloudV2HasCustomBoxSetCover() {
        if (mBoxSet != null) {
            return mBoxSet.getHasCustomCover();
        } else {
            return false;
        }
    }

    @Override
    public boolean getCloudV2HasCustomBoxSetBackCover() {
        if (mBoxSet != null) {
            return mBoxSet.hasCustomBackCover();
        } else {
            return false;
        }
    }

    @Override
    public boolean updateFromCoreAdditionally(Context context, CoreSearchParameters parameters, FilePathHelper filePathHelper, Prefs prefs) {
        return updateBoxSetCover(context, parameters, filePathHelper, prefs);
    }


    /**
     * The stored id is mapped back through Layer; an unknown id gets whatever that lookup returns.
     */
    public Layer getLayer() {
        return Layer.getLayerForInternalIdentifier(mLayerId);
    }

    /**
     * Null is stored as the default layer's id, so the column always holds a layer identifier.
     */
    public void setLayer(Layer layer) {
        if (layer == null) {
            mLayerId = Layer.getDefaultLayer().getInternalIdentifer();
        } else {
            mLayerId = layer.getInternalIdentifer();
        }
    }

    public Color getColor() {
        return Color.getColorForIdentifier(mColorId);
    }

    /**
     * Null is stored as the default color's id, so the column always holds a color identifier.
     */
    public void setColor(Color color) {
        if (color == null) {
            mColorId = Color.getDefaultColor().getIdentifier();
        } else {
            mColorId = color.getIdentifier();
        }
    }

    public int getEditionReleaseYear() { return mEditionReleaseYear; }

    public void setEditionReleaseYear(int editionReleaseYear) { mEditionReleaseYear = editionReleaseYear; }

    public int getEditionReleaseMonth() { return mEditionReleaseMonth; }

    public void setEditionReleaseMonth(int editionReleaseMonth) { mEditionReleaseMonth = editionReleaseMonth; }

    public int getEditionReleaseDay() { return mEditionReleaseDay; }

    public void setEditionReleaseDay(int editionReleaseDay) { mEditionReleaseDay = editionReleaseDay; }
    
    /**
     * Stored as whole cents in an int column; the decimal is converted by PriceStringUtils.
     */
    public void setCurrentValueDecimal(BigDecimal currentValue) {
        mCurrentValueCents = PriceStringUtils.getCentsForDecimal(currentValue);
    }


    /**
     * Adds the backdrop download flag to the shared back-cover setting for movie image updates.
     */
    public static class UpdateImageSettingsMovies extends UpdateImageSettings {
        private boolean mDownloadBackDrop;

        public UpdateImageSettingsMovies(boolean shouldDownloadBackCovers, boolean downloadBackDrop) {
            super(shouldDownloadBackCovers);
            mDownloadBackDrop = downloadBackDrop;
        }

        public boolean getDownloadBackDrop() {
            return mDownloadBackDrop;
        }
    }
}
