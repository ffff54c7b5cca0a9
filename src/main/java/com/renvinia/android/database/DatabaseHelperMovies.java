/*
 * Defines the movie collection's SQLite schema and the movie-specific queries on top of the shared
 * DatabaseHelper, using ORMLite DAOs alongside raw SQL. A static block fills the base class's
 * shared class lists. createTables walks those lists to build a new database, and the generic
 * lookup-item code reads them. upgradeTables instead brings an existing database forward one
 * version at a time, reshaping tables and copying data into the new layout. The other methods
 * serve the movie table: partial list results, statistics, duplicate checks by core id, box sets,
 * episode counts, and find-or-create for actors and crew, which uses a core-id cache only while
 * enableLookupItemCache is in effect. Merging, deleting, counting and filtering treat actors apart
 * from other lookup items because movieactor links through movie_id and actor_id, whereas the
 * other join tables queried here use collectible_id and lookupitem_id.
 */
package com.renvinia.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.renvinia.CLZStringUtils;
import com.renvinia.CLZUtils;
import com.renvinia.XMLStringBuilder;
import com.renvinia.android.ClzId;
import com.renvinia.android.ClzIdMovie;
import com.renvinia.android.CoreSearchResult;
import com.renvinia.android.CoreSearchResultMovies;
import com.renvinia.android.MoviePrefs;
import com.renvinia.android.entity.Actor;
import com.renvinia.android.entity.AspectRatio;
import com.renvinia.android.entity.AudienceRating;
import com.renvinia.android.entity.AudioTrack;
import com.renvinia.android.entity.BoxSet;
import com.renvinia.android.entity.Cinematography;
import com.renvinia.android.entity.CloudLink;
import com.renvinia.android.entity.Collectible;
import com.renvinia.android.entity.Condition;
import com.renvinia.android.entity.Country;
import com.renvinia.android.entity.Deleted;
import com.renvinia.android.entity.DeletedBase;
import com.renvinia.android.entity.Director;
import com.renvinia.android.entity.Disc;
import com.renvinia.android.entity.Distributor;
import com.renvinia.android.entity.Edition;
import com.renvinia.android.entity.Episode;
import com.renvinia.android.entity.Extra;
import com.renvinia.android.entity.Format;
import com.renvinia.android.entity.Genre;
import com.renvinia.android.entity.Hdr;
import com.renvinia.android.entity.Language;
import com.renvinia.android.entity.Link;
import com.renvinia.android.entity.Loan;
import com.renvinia.android.entity.LoanV2;
import com.renvinia.android.entity.Loaner;
import com.renvinia.android.entity.LoanerV2;
import com.renvinia.android.entity.Location;
import com.renvinia.android.entity.LookUpItem;
import com.renvinia.android.entity.Movie;
import com.renvinia.android.entity.MovieActor;
import com.renvinia.android.entity.Musician;
import com.renvinia.android.entity.Owner;
import com.renvinia.android.entity.Packaging;
import com.renvinia.android.entity.PlotNote;
import com.renvinia.android.entity.PlotNoteBase;
import com.renvinia.android.entity.Producer;
import com.renvinia.android.entity.Region;
import com.renvinia.android.entity.SearchFields;
import com.renvinia.android.entity.SeenWhere;
import com.renvinia.android.entity.Series;
import com.renvinia.android.entity.StorageDevice;
import com.renvinia.android.entity.Store;
import com.renvinia.android.entity.Studio;
import com.renvinia.android.entity.SubCollection;
import com.renvinia.android.entity.SubCollectionBase;
import com.renvinia.android.entity.Subtitle;
import com.renvinia.android.entity.Tag;
import com.renvinia.android.entity.Writer;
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
import com.renvinia.android.enums.CollectionStatus;
import com.renvinia.android.iap.License;
import com.renvinia.android.sorting.SortOption;
import com.renvinia.android.util.PriceStringUtils;
import com.renvinia.android.util.TIntListUtils;
import com.renvinia.android.util.VTDHelp;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.ximpleware.BookMark;
import com.ximpleware.VTDNav;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import jarjar.org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.collections4.ListUtils;

public class DatabaseHelperMovies extends DatabaseHelper
{
  /**
   * Name of the SQLite file passed to the base helper in the constructor and reported by
   * getDatabaseName.
   */
  public static final String DATABASE_NAME = "database";
  /**
   * Schema version passed to the base helper and returned by getDatabaseVersion; upgradeTables
   * steps up from version 1, and its last block starts from 22, so raising this value needs a new
   * block appended after that one.
   */
  public static final int DATABASE_VERSION = 23;

  /**
   * Display name of the sub-collection that insertDefaultSubCollection creates; the v12 → v13
   * migration assigns every existing movie to it.
   */
  public static final String DEFAULT_COLLECTION_NAME = "My movie collection";

  /**
   * Log tag taken from the base DatabaseHelper class, so this class's timing and migration
   * messages appear under the base helper's tag.
   */
  private static final String LOG = DatabaseHelper.class.getName();

  /**
   * Cache of lookup items keyed by core id and display name. It exists only between
   * enableLookupItemCache and disableLookupItemCache, and every reader checks for null, so the
   * find-or-create methods fall back to plain queries while it is off.
   */
  private CoreIdLookUpItemCache mCoreIdLookUpItemCache = null;

  /**
   * Runs once at class load and appends the movie entities to lists inherited from the base
   * helper. The order of the sections matters: allDatabaseClasses is filled from the three lists
   * above it, so a class added to one of them after the addAll calls would never get a table from
   * createTables.
   */
  static
  {
    final List<Class> additionalClassList = additionalClasses;
    additionalClassList.add(Episode.class);
    additionalClassList.add(Link.class);
    additionalClassList.add(PlotNote.class);
    additionalClassList.add(SearchFields.class);
    additionalClassList.add(Disc.class);
    additionalClassList.add(DeletedBase.class);
    additionalClassList.add(LoanV2.class);
    additionalClassList.add(LoanerV2.class);
    additionalClassList.add(SubCollection.class);
    additionalClassList.add(CloudLink.class);
    additionalClassList.add(MovieActor.class);

    final List lookUpItemClassList = lookUpItemClasses;
    lookUpItemClassList.add(AspectRatio.class);
    lookUpItemClassList.add(AudienceRating.class);
    lookUpItemClassList.add(AudioTrack.class);
    lookUpItemClassList.add(Cinematography.class);
    lookUpItemClassList.add(Condition.class);
    lookUpItemClassList.add(Country.class);
    lookUpItemClassList.add(Director.class);
    lookUpItemClassList.add(Distributor.class);
    lookUpItemClassList.add(Edition.class);
    lookUpItemClassList.add(Format.class);
    lookUpItemClassList.add(Genre.class);
    lookUpItemClassList.add(Language.class);
    lookUpItemClassList.add(Loaner.class);
    lookUpItemClassList.add(Location.class);
    lookUpItemClassList.add(Musician.class);
    lookUpItemClassList.add(Owner.class);
    lookUpItemClassList.add(Packaging.class);
    lookUpItemClassList.add(Producer.class);
    lookUpItemClassList.add(Region.class);
    lookUpItemClassList.add(SeenWhere.class);
    lookUpItemClassList.add(Series.class);
    lookUpItemClassList.add(StorageDevice.class);
    lookUpItemClassList.add(Store.class);
    lookUpItemClassList.add(Studio.class);
    lookUpItemClassList.add(Subtitle.class);
    lookUpItemClassList.add(Tag.class);
    lookUpItemClassList.add(Writer.class);
    lookUpItemClassList.add(Hdr.class);
    lookUpItemClassList.add(Extra.class);
    lookUpItemClassList.add(BoxSet.class);
    lookUpItemClassList.add(Actor.class);

    final List<Class> manyToManyClassList = manytoManyClasses;
    manyToManyClassList.add(MovieAspectRatio.class);
    manyToManyClassList.add(MovieAudioTrack.class);
    manyToManyClassList.add(MovieCinematography.class);
    manyToManyClassList.add(MovieDirector.class);
    manyToManyClassList.add(MovieGenre.class);
    manyToManyClassList.add(Loan.class);
    manyToManyClassList.add(MovieMusician.class);
    manyToManyClassList.add(MovieProducer.class);
    manyToManyClassList.add(MovieRegion.class);
    manyToManyClassList.add(MovieStudio.class);
    manyToManyClassList.add(MovieSubtitle.class);
    manyToManyClassList.add(MovieTag.class);
    manyToManyClassList.add(MovieWriter.class);
    manyToManyClassList.add(MovieHdr.class);
    manyToManyClassList.add(MovieExtra.class);
    manyToManyClassList.add(MovieFormat.class);

    // Each LookUpItemInfo takes one of two shapes. Items a movie can hold several of, such as
    // genres or directors, carry a join class and a join table name. Single-valued items, such as
    // condition or series, carry only the name of their foreign-key column on the movie table.
    final List<LookUpItemInfo> infoList = lookUpItemInfoList;
    infoList.add(new LookUpItemInfo(AspectRatio.class, MovieAspectRatio.class, null, "movieaspectratio"));
    infoList.add(new LookUpItemInfo(AspectRatio.class, MovieAspectRatio.class, null, "movieaspectratio"));
    infoList.add(new LookUpItemInfo(AudienceRating.class, null, "audienceRating_id"));
    infoList.add(new LookUpItemInfo(AudioTrack.class, MovieAudioTrack.class, null, "movieaudiotrack"));
    infoList.add(new LookUpItemInfo(Cinematography.class, MovieCinematography.class, null, "moviecinematography"));
    infoList.add(new LookUpItemInfo(Condition.class, null, "condition_id"));
    infoList.add(new LookUpItemInfo(Country.class, null, "country_id"));
    infoList.add(new LookUpItemInfo(Director.class, MovieDirector.class, null, "moviedirector"));
    infoList.add(new LookUpItemInfo(Distributor.class, null, "distributor_id"));
    infoList.add(new LookUpItemInfo(Edition.class, null, "edition_id"));
    infoList.add(new LookUpItemInfo(Format.class, MovieFormat.class, null, "movieformat"));
    infoList.add(new LookUpItemInfo(Genre.class, MovieGenre.class, null, "moviegenre"));
    infoList.add(new LookUpItemInfo(Language.class, null, "language_id"));
    infoList.add(new LookUpItemInfo(Location.class, null, "location_id"));
    infoList.add(new LookUpItemInfo(Musician.class, MovieMusician.class, null, "moviemusician"));
    infoList.add(new LookUpItemInfo(Owner.class, null, "owner_id"));
    infoList.add(new LookUpItemInfo(Packaging.class, null, "packaging_id"));
    infoList.add(new LookUpItemInfo(Producer.class, MovieProducer.class, null, "movieproducer"));
    infoList.add(new LookUpItemInfo(Region.class, MovieRegion.class, null, "movieregion"));
    infoList.add(new LookUpItemInfo(SeenWhere.class, null, "seenWhere_id"));
    infoList.add(new LookUpItemInfo(Series.class, null, "series_id"));
    infoList.add(new LookUpItemInfo(StorageDevice.class, null, "storageDevice_id"));
    infoList.add(new LookUpItemInfo(Store.class, null, "store_id"));
    infoList.add(new LookUpItemInfo(Studio.class, MovieStudio.class, null, "moviestudio"));
    infoList.add(new LookUpItemInfo(Subtitle.class, MovieSubtitle.class, null, "moviesubtitle"));
    infoList.add(new LookUpItemInfo(Tag.class, MovieTag.class, null, "movietag"));
    infoList.add(new LookUpItemInfo(Writer.class, MovieWriter.class, null, "moviewriter"));
    infoList.add(new LookUpItemInfo(BoxSet.class, null, "boxset_id"));
    infoList.add(new LookUpItemInfo(Extra.class, MovieExtra.class, null, "movieextra"));
    infoList.add(new LookUpItemInfo(Hdr.class, MovieHdr.class, null, "moviehdr"));
    infoList.add(new LookUpItemInfo(Actor.class, MovieActor.class, null, "movieactor"));
    infoList.add(new LookUpItemInfo(Director.class, MovieDirector.class, null, "moviedirector"));
    infoList.add(new LookUpItemInfo(Writer.class, MovieWriter.class, null, "moviewriter"));
    infoList.add(new LookUpItemInfo(Producer.class, MovieProducer.class, null, "movieproducer"));
    infoList.add(new LookUpItemInfo(Musician.class, MovieMusician.class, null, "moviemusician"));
    infoList.add(new LookUpItemInfo(Cinematography.class, MovieCinematography.class, null, "moviecinematography"));

    // Every table createTables builds: support tables, lookup tables, join tables and finally the
    // movie table itself.
    final List allClassList = allDatabaseClasses;
    allClassList.addAll(additionalClasses);
    allClassList.addAll(lookUpItemClasses);
    allClassList.addAll(manytoManyClasses);
    allClassList.add(Movie.class);
  }

  /**
   * Opens the movie database under DATABASE_NAME at DATABASE_VERSION; the null argument is passed
   * straight to the base constructor.
   */
  public DatabaseHelperMovies(Context context)
  {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public Class<Movie> getCollectibleClass()
  {
    return Movie.class;
  }

  @Override
  public String getDatabaseName()
  {
    return DATABASE_NAME;
  }

  /**
   * Builds a fresh schema by creating one table per class in allDatabaseClasses, in list order. It
   * then seeds constant lookup items, which for movies is an empty step, and logs the elapsed
   * milliseconds.
   */
  @Override
  protected void createTables(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) throws SQLException
  {
    long startTime = System.currentTimeMillis();
    Log.d(LOG, "Init database");

    for (Class dbClass : allDatabaseClasses)
    {
      TableUtils.createTable(connectionSource, dbClass);
    }

    ensureConstantLookUpItems();

    Log.d(LOG, "Database created in " + (System.currentTimeMillis() - startTime) + "ms");
  }

  /**
   * Migrates an existing database forward through a chain of single-step blocks: each block tests
   * oldVersion, does its work and sets oldVersion to the next number, so the following block fires
   * in turn. For example, a database stored at version 20 runs the 20, 21 and 22 blocks in that
   * order and skips all earlier ones. newVersion is not consulted, so the end point is set by the
   * last block.
   */
  @Override
  protected void upgradeTables(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) throws SQLException
  {
    if (oldVersion == 1)
    {
      Log.d(LOG, "Database migration. v1 -> v2");
      sqLiteDatabase.execSQL("ALTER TABLE movie ADD COLUMN seenWhereString TEXT");
      oldVersion = 2;
    }

    if (oldVersion == 2)
    {
      sqLiteDatabase.execSQL("CREATE INDEX connectHash_idx ON movie ( connectHash )");
      oldVersion = 3;
    }

    if (oldVersion == 3)
    {
      // Adds a description column to links and relabels every link present at version 3 as a
      // trailer, setting both its description and its typeID.
      sqLiteDatabase.execSQL("ALTER TABLE link ADD COLUMN description TEXT");
      sqLiteDatabase.execSQL("UPDATE link SET description = 'Trailer'");
      sqLiteDatabase.execSQL("UPDATE link SET typeID = 'TRAILERURL'");
      oldVersion = 4;
    }

    if (oldVersion == 4)
    {
      Log.d(LOG, "Database migration. v4 -> v5");
      sqLiteDatabase.execSQL("ALTER TABLE movie ADD COLUMN backdropPath TEXT");
      oldVersion = 5;
    }

    if (oldVersion == 5)
    {
      Log.d(LOG, "Database migration. v5 -> v6");
      // The version 5 → 6 step is handed to performCloudV2BaseDatabaseTransition, which receives
      // both the raw database and the ORMLite connection source.
      performCloudV2BaseDatabaseTransition(sqLiteDatabase, connectionSource);
      oldVersion = 6;
    }

    if (oldVersion == 6)
    {
      long startTime = System.currentTimeMillis();
      Log.d(LOG, "Database migration. v6 -> v7");

      // Adds a sortorder column through addColumnAndCreateIndex to each multi-valued join table;
      // the format join table is created further down in this step instead.
      addColumnAndCreateIndex(sqLiteDatabase, "movieaspectratio", "sortorder", "INTEGER");
      addColumnAndCreateIndex(sqLiteDatabase, "movieaudiotrack", "sortorder", "INTEGER");
      addColumnAndCreateIndex(sqLiteDatabase, "moviecinematography", "sortorder", "INTEGER");
      addColumnAndCreateIndex(sqLiteDatabase, "moviedirector", "sortorder", "INTEGER");
      addColumnAndCreateIndex(sqLiteDatabase, "moviegenre", "sortorder", "INTEGER");
      addColumnAndCreateIndex(sqLiteDatabase, "moviemusician", "sortorder", "INTEGER");
      addColumnAndCreateIndex(sqLiteDatabase, "movieproducer", "sortorder", "INTEGER");
      addColumnAndCreateIndex(sqLiteDatabase, "movieregion", "sortorder", "INTEGER");
      addColumnAndCreateIndex(sqLiteDatabase, "moviestudio", "sortorder", "INTEGER");
      addColumnAndCreateIndex(sqLiteDatabase, "moviesubtitle", "sortorder", "INTEGER");
      addColumnAndCreateIndex(sqLiteDatabase, "movietag", "sortorder", "INTEGER");
      addColumnAndCreateIndex(sqLiteDatabase, "moviewriter", "sortorder", "INTEGER");

      final String tvTable = "episode";
      addColumnToTable(sqLiteDatabase, tvTable, "seenit", "INTEGER");
      addColumnToTable(sqLiteDatabase, tvTable, "viewingdateyear", "INTEGER");
      addColumnToTable(sqLiteDatabase, tvTable, "viewingdatemonth", "INTEGER");
      addColumnToTable(sqLiteDatabase, tvTable, "viewingdateday", "INTEGER");

      // Creates the tables the rest of this step writes into. MovieFormat must exist before the
      // format rows are inserted below, and the movie table gains country_id and language_id
      // columns for the two new lookups.
      TableUtils.createTableIfNotExists(connectionSource, Country.class);
      TableUtils.createTableIfNotExists(connectionSource, Language.class);
      TableUtils.createTableIfNotExists(connectionSource, MovieFormat.class);

      addColumnToTable(sqLiteDatabase, "movie", "country_id", "INTEGER");
      addColumnToTable(sqLiteDatabase, "movie", "language_id", "INTEGER");

      Log.d(LOG, "Tables updated in " + (System.currentTimeMillis() - startTime) + "ms");

      long formatMigrationStart = System.currentTimeMillis();

      try
      {
        // Moves each movie's single format into the MovieFormat join table. Only format_id is
        // selected, so each Movie loaded here carries just its format reference. A movie whose
        // getFormat is null gets no join row, and every row gets sortorder 0 because each movie
        // contributes at most one row.
        final Dao<Movie, Integer> movieDao = getDaoForClass(Movie.class);
        final QueryBuilder<Movie, Integer> queryBuilder = movieDao.queryBuilder();
        queryBuilder.selectColumns("format_id");
        final List<Movie> movies = queryBuilder.query();

        final List<MovieFormat> movieFormatList = new ArrayList<MovieFormat>();
        for (Movie m : movies)
        {
          final Format f = m.getFormat();
          if (f != null)
          {
            final MovieFormat movieFormat = new MovieFormat();
            movieFormat.setCollectible(m);
            movieFormat.setLookupItem(f);
            movieFormat.setSortOrder(0);
            movieFormatList.add(movieFormat);
          }
        }

        final Dao<MovieFormat, Integer> movieFormatDao = getDaoForClass(MovieFormat.class);
        try
        {
          // Inserts the collected rows as one ORMLite batch. A failure is printed and swallowed,
          // and the blanking of format_id below still runs afterwards.
          movieFormatDao.callBatchTasks(new Callable<Object>()
          {
            @Override
            public Object call() throws SQLException
            {
              for (MovieFormat movieFormat : movieFormatList)
              {
                movieFormatDao.create(movieFormat);
              }

              return null;
            }
          });
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }

        // Clears the old single-format column on every movie once the join rows have been written;
        // from here on, formats are read through movieformat, as
        // configureQueryBuilderForPartialResults does.
        sqLiteDatabase.execSQL("UPDATE 'movie' SET 'format_id' = ''");
      }
      catch (android.database.SQLException e)
      {
        e.printStackTrace();
      }

      Log.d(LOG, "Formats migrated in " + (System.currentTimeMillis() - formatMigrationStart) + "ms");

      oldVersion = 7;
    }

    if (oldVersion == 7)
    {
      long startTime = System.currentTimeMillis();
      Log.d(LOG, "Database migration. v7 -> v8");
      sqLiteDatabase.execSQL("DROP TABLE IF EXISTS uservalues");

      // migrate my rating values
      addColumnAndCreateIndex(sqLiteDatabase, "movie", "myRating", "INTEGER");
      // Copies each movie's rating from the displayname of its myrating row into the new inline
      // column before the myrating table is dropped. A movie whose myRating_id matches no row gets
      // NULL, because the scalar subquery then returns no value. Release years below follow the
      // same copy-then-drop order.
      sqLiteDatabase.execSQL("UPDATE movie SET myRating = (SELECT displayname FROM myrating where movie.myRating_id = myrating.id) WHERE movie.id = id");
      sqLiteDatabase.execSQL("DROP TABLE IF EXISTS myrating");

      // migrate releasedateyear values
      addColumnAndCreateIndex(sqLiteDatabase, "movie", "releaseDateYear", "INTEGER");
      sqLiteDatabase.execSQL("UPDATE movie SET releaseDateYear = (SELECT displayname FROM releasedateyear where movie.releaseDateYear_id = releasedateyear.id) WHERE movie.id = id");
      sqLiteDatabase.execSQL("DROP TABLE IF EXISTS releasedateyear");

      // migrate seenit values
      addColumnAndCreateIndex(sqLiteDatabase, "movie", "seenIt", "SMALLINT");
      // Turns the old seenit lookup ids into a boolean column: id 1 becomes 1 and id 2 becomes 0.
      // Rows with any other seenIt_id keep whatever value the new column was created with.
      sqLiteDatabase.execSQL("UPDATE movie SET seenIt = 1 WHERE movie.seenIt_id = 1");
      sqLiteDatabase.execSQL("UPDATE movie SET seenIt = 0 WHERE movie.seenIt_id = 2");
      sqLiteDatabase.execSQL("DROP TABLE IF EXISTS seenit");

      Log.d(LOG, "v7 -> v8 migration in " + (System.currentTimeMillis() - startTime) + "ms");

      oldVersion = 8;
    }

    if (oldVersion == 8)
    {
      Log.d(LOG, "Start v8 -> v9");
      addColumnToTable(sqLiteDatabase, "movie", "quickSearchTitle", "VARCHAR");
      Log.d(LOG, "End v8 -> v9");

      oldVersion = 9;
    }

    if (oldVersion == 9)
    {
      // Every existing movie receives the day the migration runs, taken from CLZUtils, as both its
      // added and its last-modified date, stored as separate year, month and day columns; the v10
      // → v11 step later folds these into timestamps.
      addColumnToTable(sqLiteDatabase, "movie", "addedDateYear", "INTEGER");
      addColumnToTable(sqLiteDatabase, "movie", "addedDateMonth", "INTEGER");
      addColumnToTable(sqLiteDatabase, "movie", "addedDateDay", "INTEGER");
      sqLiteDatabase.execSQL("UPDATE movie SET addedDateYear = '" + CLZUtils.todayYear() + "'");
      sqLiteDatabase.execSQL("UPDATE movie SET addedDateMonth = '" + CLZUtils.todayMonth() + "'");
      sqLiteDatabase.execSQL("UPDATE movie SET addedDateDay = '" + CLZUtils.todayDayOfMonth() + "'");

      addColumnToTable(sqLiteDatabase, "movie", "lastModifiedDateYear", "INTEGER");
      addColumnToTable(sqLiteDatabase, "movie", "lastModifiedDateMonth", "INTEGER");
      addColumnToTable(sqLiteDatabase, "movie", "lastModifiedDateDay", "INTEGER");
      sqLiteDatabase.execSQL("UPDATE movie SET lastModifiedDateYear = '" + CLZUtils.todayYear() + "'");
      sqLiteDatabase.execSQL("UPDATE movie SET lastModifiedDateMonth = '" + CLZUtils.todayMonth() + "'");
      sqLiteDatabase.execSQL("UPDATE movie SET lastModifiedDateDay = '" + CLZUtils.todayDayOfMonth() + "'");

      oldVersion = 10;
    }

    if (oldVersion == 10)
    {
      addColumnToTable(sqLiteDatabase, "movie", "isTvSeries", "SMALLINT");

      TableUtils.createTableIfNotExists(connectionSource, BoxSet.class);
      addColumnToTable(sqLiteDatabase, "movie", "boxset_id", "INTEGER");
      addColumnToTable(sqLiteDatabase, "movie", "boxsetOrder", "INTEGER", "999999");

      TableUtils.createTableIfNotExists(connectionSource, LoanerV2.class);
      TableUtils.createTableIfNotExists(connectionSource, LoanV2.class);

      addColumnToTable(sqLiteDatabase, "movie", "dateAdded", "BIGINT");
      addColumnToTable(sqLiteDatabase, "movie", "dateModified", "BIGINT");

      // Reads every movie's id and its six split date parts into ConvertDates objects first. The
      // combined values are written in a separate batch afterwards, so no update runs while the
      // query cursor is still being walked.
      final List<ConvertDates> convertDates = new ArrayList<ConvertDates>();
      final Dao<Movie, Integer> movieDao = getDaoForClass(Movie.class);
      final QueryBuilder<Movie, Integer> queryBuilder = movieDao.queryBuilder();
      queryBuilder.selectRaw("id", "addedDateYear", "addedDateMonth", "addedDateDay", "lastModifiedDateYear", "lastModifiedDateMonth", "lastModifiedDateDay");
      loopCursorForQuery(movieDao, queryBuilder, new CursorLooper()
      {
        @Override
        public void iterate(int index, WrappedCursor cursor)
        {
          ConvertDates convertDate = new ConvertDates();
          convertDate.id = cursor.getInt(0);
          convertDate.addedYear = cursor.getInt(1);
          convertDate.addedMonth = cursor.getInt(2);
          convertDate.addedDay = cursor.getInt(3);

          convertDate.modifiedYear = cursor.getInt(4);
          convertDate.modifiedMonth = cursor.getInt(5);
          convertDate.modifiedDay = cursor.getInt(6);

          convertDates.add(convertDate);
        }
      });

      try
      {
        // For each movie id, stores CLZUtils.getUnixTimeStampFor of the old year, month and day
        // into dateAdded and dateModified. All statements run inside one batch; an exception is
        // printed and the step carries on.
        movieDao.callBatchTasks(new Callable<Object>()
        {
          @Override
          public Object call()
          {
            for (ConvertDates convertDate : convertDates)
            {
              sqLiteDatabase.execSQL("UPDATE movie SET dateAdded = " + CLZUtils.getUnixTimeStampFor(convertDate.addedYear, convertDate.addedMonth, convertDate.addedDay) + " WHERE id = " + convertDate.id);
              sqLiteDatabase.execSQL("UPDATE movie SET dateModified = " + CLZUtils.getUnixTimeStampFor(convertDate.modifiedYear, convertDate.modifiedMonth, convertDate.modifiedDay) + " WHERE id = " + convertDate.id);
            }

            return null;
          }
        });
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      // Collects all movie ids, then marks as a TV series each movie with at least one episode
      // reachable through its discs (movie → disc.movie_id → episode.disc_id). Movies without
      // discs or episodes are not updated here.
      final TIntList movieIds = new TIntArrayList();
      final Dao<Movie, Integer> movieDao2 = getDaoForClass(Movie.class);
      final QueryBuilder<Movie, Integer> queryBuilder2 = movieDao2.queryBuilder();
      queryBuilder2.selectRaw("id");
      loopCursorForQuery(movieDao2, queryBuilder2, new CursorLooper()
      {
        @Override
        public void iterate(int index, WrappedCursor cursor)
        {
          movieIds.add(cursor.getInt(0));
        }
      });

      TIntArrayList seriesIds = new TIntArrayList();
      TIntIterator iter = movieIds.iterator();
      while (iter.hasNext())
      {
        int movieId = iter.next();
        // Only the row count matters: any joined row means the movie has an episode. Each cursor
        // is closed before the loop moves to the next id.
        Cursor c = sqLiteDatabase.rawQuery("SELECT e.id FROM disc as d JOIN episode as e on e.disc_id = d.id WHERE d.movie_id = " + movieId, null);
        if (c.getCount() > 0)
        {
          seriesIds.add(movieId);
        }

        c.close();
      }

      iter = seriesIds.iterator();
      while (iter.hasNext())
      {
        int movieId = iter.next();
        sqLiteDatabase.execSQL("UPDATE movie SET isTvSeries = 1 WHERE movie.id = " + movieId);
      }

      oldVersion = 11;
    }

    if (oldVersion == 11)
    {
      addColumnToTable(sqLiteDatabase, "movie", "imdbLink", "VARCHAR");

      // Builds imdbLink from each movie's stored imdbNumber through
      // CLZStringUtils.imdbNumberToUrlStringWithTracking. When that yields an empty string, the
      // movie's imdbLink is left untouched. The link is bound as a parameter, while the movie id
      // is concatenated into the SQL.
      final TIntList collectibleIDs = getAllCollectibleIDs();
      final TIntIterator iter = collectibleIDs.iterator();
      while (iter.hasNext())
      {
        int movieId = iter.next();
        Cursor c = sqLiteDatabase.rawQuery("SELECT imdbNumber FROM movie WHERE movie.id = " + movieId, null);
        while (c.moveToNext())
        {
          String imdbLink = CLZStringUtils.imdbNumberToUrlStringWithTracking(c.getString(0));
          if (!TextUtils.isEmpty(imdbLink))
          {
            sqLiteDatabase.execSQL("UPDATE movie SET imdbLink = ? WHERE movie.id = " + movieId, new Object[]{imdbLink});
          }
        }

        c.close();
      }

      oldVersion = 12;
    }

    if (oldVersion == 12)
    {
      // Introduces sub-collections: the table and a movie column are created, then one default
      // sub-collection is inserted and every existing movie is assigned to it. The insert has to
      // come first, because its generated id is the value the UPDATE writes into subcollection_id.
      TableUtils.createTable(connectionSource, SubCollection.class);
      addColumnAndCreateIndex(sqLiteDatabase, "movie", "subcollection_id", "INTEGER");

      final SubCollectionBase defaultSubCollection = insertDefaultSubCollection();
      final String defaultSubCollectionHash = defaultSubCollection.getHash();

      sqLiteDatabase.execSQL("UPDATE movie SET subcollection_id = '" + defaultSubCollection.getId() + "'");

      // Stores the default sub-collection's hash as the current collection in the preferences.
      mPrefs.setCurrentCollectionHash(defaultSubCollectionHash);

      addColumnToTable(sqLiteDatabase, "movie", "numberOfImdbVotes", "INTEGER");
      addColumnToTable(sqLiteDatabase, "movie", "hasCustomCover", "SMALLINT");

      oldVersion = 13;
    }

    if (oldVersion == 13)
    {
      // Removes movieformat rows whose collectible_id matches no movie id, leaving only join rows
      // that point at an existing movie.
      String dbQuery = "DELETE from movieformat WHERE movieformat.collectible_id NOT IN (SELECT movie.id FROM movie)";
      sqLiteDatabase.execSQL(dbQuery);

      oldVersion = 14;
    }

    if (oldVersion == 14)
    {
      // Adds layer, color and edition release date columns, then creates Hdr and Extra with their
      // join tables. ORMLite's createTable has no if-not-exists check, so these four tables must
      // be absent at version 14.
      addColumnToTable(sqLiteDatabase, "movie", "layer_id", "INTEGER");
      addColumnToTable(sqLiteDatabase, "movie", "color_id", "INTEGER");
      addColumnToTable(sqLiteDatabase, "movie", "editionReleaseYear", "INTEGER");
      addColumnToTable(sqLiteDatabase, "movie", "editionReleaseMonth", "INTEGER");
      addColumnToTable(sqLiteDatabase, "movie", "editionReleaseDay", "INTEGER");

      TableUtils.createTable(connectionSource, Hdr.class);
      TableUtils.createTable(connectionSource, MovieHdr.class);
      TableUtils.createTable(connectionSource, Extra.class);
      TableUtils.createTable(connectionSource, MovieExtra.class);
      oldVersion = 15;
    }

    if (oldVersion == 15)
    {
      long startTimeSession = System.currentTimeMillis();

      // Calls addSearchAndFilterColumnsToLookUpItemTable for every lookup table, passing each
      // table name together with its entity class.
      addSearchAndFilterColumnsToLookUpItemTable(sqLiteDatabase, "aspectratio", AspectRatio.class);
      addSearchAndFilterColumnsToLookUpItemTable(sqLiteDatabase, "audiencerating", AudienceRating.class);
      addSearchAndFilterColumnsToLookUpItemTable(sqLiteDatabase, "audiotrack", AudioTrack.class);
      addSearchAndFilterColumnsToLookUpItemTable(sqLiteDatabase, "cinematography", Cinematography.class);
      addSearchAndFilterColumnsToLookUpItemTable(sqLiteDatabase, "condition", Condition.class);
      addSearchAndFilterColumnsToLookUpItemTable(sqLiteDatabase, "country", Country.class);
      addSearchAndFilterColumnsToLookUpItemTable(sqLiteDatabase, "director", Director.class);
      addSearchAndFilterColumnsToLookUpItemTable(sqLiteDatabase, "distributor", Distributor.class);
      addSearchAndFilterColumnsToLookUpItemTable(sqLiteDatabase, "edition", Edition.class);
      addSearchAndFilterColumnsToLookUpItemTable(sqLiteDatabase, "format", Format.class);
      addSearchAndFilterColumnsToLookUpItemTable(sqLiteDatabase, "genre", Genre.class);
      addSearchAndFilterColumnsToLookUpItemTable(sqLiteDatabase, "language", Language.class);
      addSearchAndFilterColumnsToLookUpItemTable(sqLiteDatabase, "loaner", Loaner.class);
      addSearchAndFilterColumnsToLookUpItemTable(sqLiteDatabase, "location", Location.class);
      addSearchAndFilterColumnsToLookUpItemTable(sqLiteDatabase, "musician", Musician.class);
      addSearchAndFilterColumnsToLookUpItemTable(sqLiteDatabase, "owner", Owner.class);
      addSearchAndFilterColumnsToLookUpItemTable(sqLiteDatabase, "packaging", Packaging.class);
      addSearchAndFilterColumnsToLookUpItemTable(sqLiteDatabase, "producer", Producer.class);
      addSearchAndFilterColumnsToLookUpItemTable(sqLiteDatabase, "region", Region.class);
      addSearchAndFilterColumnsToLookUpItemTable(sqLiteDatabase, "seenwhere", SeenWhere.class);
      addSearchAndFilterColumnsToLookUpItemTable(sqLiteDatabase, "series", Series.class);
      addSearchAndFilterColumnsToLookUpItemTable(sqLiteDatabase, "storagedevice", StorageDevice.class);
      addSearchAndFilterColumnsToLookUpItemTable(sqLiteDatabase, "store", Store.class);
      addSearchAndFilterColumnsToLookUpItemTable(sqLiteDatabase, "studio", Studio.class);
      addSearchAndFilterColumnsToLookUpItemTable(sqLiteDatabase, "subtitle", Subtitle.class);
      addSearchAndFilterColumnsToLookUpItemTable(sqLiteDatabase, "tag", Tag.class);
      addSearchAndFilterColumnsToLookUpItemTable(sqLiteDatabase, "writer", Writer.class);

      addSearchAndFilterColumnsToLookUpItemTable(sqLiteDatabase, "hdr", Hdr.class);
      addSearchAndFilterColumnsToLookUpItemTable(sqLiteDatabase, "extra", Extra.class);
      addSearchAndFilterColumnsToLookUpItemTable(sqLiteDatabase, "boxset", BoxSet.class);

      // Starts the actor migration: actors move out of an XML text column on movie into the Actor
      // table and the MovieActor join table. Parsing fills in-memory collections first, and both
      // tables are then written in two batches.
      TableUtils.createTable(connectionSource, Actor.class);
      TableUtils.createTable(connectionSource, MovieActor.class);

      long startTime = System.currentTimeMillis();

      // Actors are de-duplicated by exact display name across all movies, and ids are handed out
      // from 1 upward in order of first appearance. For example, if movie 1 lists X then Y and
      // movie 2 lists X, then X gets id 1 and Y gets id 2. The join rows are (1, 1, rank 0), (1,
      // 2, rank 1) and (2, 1, rank 0).
      final Map<String, TempActor> tempActorMap = new HashMap<String, TempActor>();
      final List<TempMovieActor> tempMovieActors = new ArrayList<TempMovieActor>();
      long actorId = 1;

      final TIntList allCollectibleIds = getAllCollectibleIDs();
      TIntIterator iterator = allCollectibleIds.iterator();
      while (iterator.hasNext())
      {
        int movieId = iterator.next();
        Cursor c = sqLiteDatabase.rawQuery("SELECT actors FROM movie WHERE movie.id = " + movieId, null);
        while (c.moveToNext())
        {
          // The stored value holds sibling star elements, so it is wrapped in a single root
          // element to form one parseable XML document; an empty or null value yields an empty
          // root with no stars.
          XMLStringBuilder xmlstring = new XMLStringBuilder();
          xmlstring.appendOpenTag("root");

          String xmlActors = c.getString(0);
          if (!TextUtils.isEmpty(xmlActors))
          {
            xmlstring.append(xmlActors);
          }

          xmlstring.appendCloseTag("root");


          BookMark rootBookmark = VTDHelp.rootBookmarkForXMLString(xmlstring.toString());
          if (rootBookmark != null)
          {
            VTDNav vn = rootBookmark.getNav();
            // Moves to the first star child of the root; if there is none, the movie contributes
            // nothing. The do-while then visits each star sibling in document order.
            if (VTDHelp.toFC(vn, "star"))
            {
              long rank = 0;
              do
              {
                // Bookmarks the star element because the reads below descend into its children.
                // setCursorPosition at the end of each pass returns the navigator to this star, so
                // toNextSibling steps to the next star rather than to a sibling of person.
                BookMark starBookmark = new BookMark(vn);

                String role = VTDHelp.textForTag(vn, "character");
                // A missing character element is stored as an empty role rather than null.
                if (role == null)
                {
                  role = "";
                }

                String personName;
                // A star is kept only if it has a person child with a non-empty displayname; stars
                // without a name produce no join row.
                if (VTDHelp.toFC(vn, "person") && !TextUtils.isEmpty(personName = VTDHelp.textForTag(vn, "displayname")))
                {
                  TempActor tempActor = tempActorMap.get(personName);
                  if (tempActor == null)
                  {
                    tempActor = new TempActor(actorId, personName);
                    actorId++;

                    tempActorMap.put(personName, tempActor);
                  }

                  tempMovieActors.add(new TempMovieActor(movieId, tempActor.id, role, rank));
                }

                // rank advances for every star, including skipped ones, so ranks mirror position
                // in the XML and can have gaps: stars A, then an unnamed one, then B, give A rank
                // 0 and B rank 2.
                rank++;
                starBookmark.setCursorPosition();
              }
              while (VTDHelp.toNextSibling(vn));
            }


          }
        }
        c.close();
      }

      Log.d(LOG, "Actor XML parsed in " + (System.currentTimeMillis() - startTime) + "ms");

      // clean out contents of old actors xml
      sqLiteDatabase.execSQL("UPDATE movie SET actors = NULL");

      startTime = System.currentTimeMillis();
      try
      {
        final Dao<Actor, ?> actorDao = getDaoForClass(Actor.class);
        actorDao.callBatchTasks(new Callable<Object>()
        {
          @Override
          public Object call()
          {
            // Inserts each actor with its preassigned id, so the join rows built during parsing
            // point at the right rows. The same normalized form of the name is written to both
            // normalizedDisplayname and normalizedSortname. Failures are printed and the migration
            // continues.
            for (TempActor tempActor : tempActorMap.values())
            {
              String normalizedName = CLZStringUtils.normalizeForSearchingAndSortingNotNull(tempActor.displayName);
              sqLiteDatabase.execSQL("INSERT INTO actor (id, displayname, normalizedDisplayname, normalizedSortname) VALUES (?, ?, ?, ?)", new Object[]{tempActor.id, tempActor.displayName, normalizedName, normalizedName});
            }

            return null;
          }
        });
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      Log.d(LOG, "Actors inserted in " + (System.currentTimeMillis() - startTime) + "ms");

      startTime = System.currentTimeMillis();
      try
      {
        final Dao<MovieActor, ?> movieActorDao = getDaoForClass(MovieActor.class);
        movieActorDao.callBatchTasks(new Callable<Object>()
        {
          @Override
          public Object call()
          {
            // Writes one movieactor row per kept star, with its role and rank. These actor ids
            // refer to the rows inserted in the batch above, so this batch has to come after that
            // one.
            for (TempMovieActor tempMovieActor : tempMovieActors)
            {
              sqLiteDatabase.execSQL("INSERT INTO movieactor (movie_id, actor_id, role, rank) VALUES (?, ?, ?, ?)", new Object[]{tempMovieActor.movieId, tempMovieActor.actorId, tempMovieActor.role, tempMovieActor.rank});
            }

            return null;
          }
        });
      }
      catch (Exception e)
      {
        e.printStackTrace();

      }

      Log.d(LOG, "MovieActors inserted in " + (System.currentTimeMillis() - startTime) + "ms");
      Log.d(LOG, "v15-16 time + " + (System.currentTimeMillis() - startTimeSession) + "ms");

      oldVersion = 16;
    }

    if (oldVersion == 16)
    {
      addColumnToTable(sqLiteDatabase, "movie", "currentValueCents", "INTEGER");
      addColumnToTable(sqLiteDatabase, "movie", "purchasePriceCents", "INTEGER");

      // Converts the free-text currentValue and purchasePrice into integer cents columns. All rows
      // are read into MovieValue holders first, and each movie is then updated on its own.
      final List<MovieValue> movieValues = new ArrayList<MovieValue>();
      try
      {
        final Dao<Movie, Integer> movieDao = getDaoForClass(Movie.class);
        final QueryBuilder<Movie, Integer> queryBuilder = movieDao.queryBuilder();
        queryBuilder.selectRaw(DatabaseHelper.compileColumns("movie", "id"), DatabaseHelper.compileColumns("movie", "currentValue"), DatabaseHelper.compileColumns("movie", "purchasePrice"));

        loopCursorForQuery(movieDao, queryBuilder, new CursorLooper()
        {
          @Override
          public void iterate(int row, WrappedCursor cursor)
          {
            MovieValue movieValue = new MovieValue(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
            movieValues.add(movieValue);
          }
        });
      }
      catch (SQLException e)
      {
        e.printStackTrace();
      }

      for (final MovieValue movieValue : movieValues)
      {
        int currentValueCents = 0;
        int purchasePriceCents = 0;

        // Empty or null price text becomes 0 cents; any other text is parsed by
        // PriceStringUtils.getCentsForCurrencyString.
        if (!TextUtils.isEmpty(movieValue.currentValue))
        {
          currentValueCents = PriceStringUtils.getCentsForCurrencyString(movieValue.currentValue);
        }

        if (!TextUtils.isEmpty(movieValue.purchasePrice))
        {
          purchasePriceCents = PriceStringUtils.getCentsForCurrencyString(movieValue.purchasePrice);
        }

        final ContentValues cv = new ContentValues();
        cv.put("currentValueCents", currentValueCents);
        cv.put("purchasePriceCents", purchasePriceCents);
        sqLiteDatabase.update("movie", cv, "id = " + movieValue.movieId, null);
      }

      oldVersion = 17;
    }

    if (oldVersion == 17)
    {
      addColumnToTable(sqLiteDatabase, "audiencerating", "coreId", "INTEGER");
      addColumnToTable(sqLiteDatabase, "audiencerating", "regionCode", "VARCHAR");

      oldVersion = 18;
    }

    if (oldVersion == 18)
    {
      // Sets frontCoverSmallPath to an empty string, not NULL, on every movie before
      // mFilePathHelper.cleanUpThumbnailImages runs.
      ContentValues cv = new ContentValues();
      cv.put("frontCoverSmallPath", "");
      sqLiteDatabase.update("movie", cv, null, null);

      mFilePathHelper.cleanUpThumbnailImages();

      oldVersion = 19;
    }

    if (oldVersion == 19)
    {
      TableUtils.createTable(connectionSource, CloudLink.class);
      addColumnToTable(sqLiteDatabase, "boxset", "hasCustomCover", "SMALLINT");

      oldVersion = 20;
    }

    if (oldVersion == 20)
    {
      addColumnToTable(sqLiteDatabase, "movie", "backCoverPath", "VARCHAR");
      addColumnToTable(sqLiteDatabase, "movie", "hasCustomBackCover", "SMALLINT");
      addColumnToTable(sqLiteDatabase, "boxset", "hasCustomBackCover", "SMALLINT");

      oldVersion = 21;
    }

    if (oldVersion == 21)
    {
      // Adds the custom cast and crew flags. Each person table (actor, producer, director, writer,
      // musician, cinematography) gets a coreId column plus IMDb url and image columns.
      addColumnToTable(sqLiteDatabase, "movie", "hasCustomCast", "SMALLINT");
      addColumnToTable(sqLiteDatabase, "movie", "hasCustomCrew", "SMALLINT");

      addColumnAndCreateIndex(sqLiteDatabase, "actor", "coreId", "INTEGER");
      addColumnToTable(sqLiteDatabase, "actor", "imdbUrl", "VARCHAR");
      addColumnToTable(sqLiteDatabase, "actor", "imdbImageUrl", "VARCHAR");

      addColumnAndCreateIndex(sqLiteDatabase, "producer", "coreId", "INTEGER");
      addColumnToTable(sqLiteDatabase, "producer", "imdbUrl", "VARCHAR");
      addColumnToTable(sqLiteDatabase, "producer", "imdbImageUrl", "VARCHAR");

      addColumnAndCreateIndex(sqLiteDatabase, "director", "coreId", "INTEGER");
      addColumnToTable(sqLiteDatabase, "director", "imdbUrl", "VARCHAR");
      addColumnToTable(sqLiteDatabase, "director", "imdbImageUrl", "VARCHAR");

      addColumnAndCreateIndex(sqLiteDatabase, "writer", "coreId", "INTEGER");
      addColumnToTable(sqLiteDatabase, "writer", "imdbUrl", "VARCHAR");
      addColumnToTable(sqLiteDatabase, "writer", "imdbImageUrl", "VARCHAR");

      addColumnAndCreateIndex(sqLiteDatabase, "musician", "coreId", "INTEGER");
      addColumnToTable(sqLiteDatabase, "musician", "imdbUrl", "VARCHAR");
      addColumnToTable(sqLiteDatabase, "musician", "imdbImageUrl", "VARCHAR");

      addColumnAndCreateIndex(sqLiteDatabase, "cinematography", "coreId", "INTEGER");
      addColumnToTable(sqLiteDatabase, "cinematography", "imdbUrl", "VARCHAR");
      addColumnToTable(sqLiteDatabase, "cinematography", "imdbImageUrl", "VARCHAR");

      // Collects movies with no usable clzID, meaning null, empty or the string "0"; the lambda
      // returns early for any other value. Those movies are then flagged as having custom cast and
      // crew. For example, clzID "0" is flagged, while "12345" is not.
      final TIntList clzIdMovieIds = new TIntArrayList();
      try
      {
        final Dao<Movie, Integer> movieDao = getDaoForClass(Movie.class);
        final QueryBuilder<Movie, Integer> queryBuilder = movieDao.queryBuilder();
        queryBuilder.selectRaw(DatabaseHelper.compileColumns("movie", "id"), DatabaseHelper.compileColumns("movie", "clzID"));

        loopCursorForQuery(movieDao, queryBuilder, (index, cursor) -> {
          int movieId = cursor.getInt(0);
          String clzId = cursor.getString(1);

          if (!StringUtils.isEmpty(clzId) && !"0".equals(clzId))
            return;

          clzIdMovieIds.add(movieId);
        });
      }
      catch (SQLException e)
      {
        e.printStackTrace();
      }

      // One ContentValues setting both flags to 1 is reused for every update, since only the id in
      // the WHERE clause changes.
      ContentValues cv = new ContentValues();
      cv.put("hasCustomCast", 1);
      cv.put("hasCustomCrew", 1);

      TIntIterator iter = clzIdMovieIds.iterator();
      while (iter.hasNext())
      {
        int movieId = iter.next();
        sqLiteDatabase.update("movie", cv, "id = " + movieId, null);
      }

      oldVersion = 22;
    }

    if (oldVersion == 22)
    {
      long startTime = new Date().getTime();
      // Fills the new coreFrontCoverTimeStamp column from the modification time of each movie's
      // large cover file.
      addColumnToTable(sqLiteDatabase, "movie", "coreFrontCoverTimeStamp", "INTEGER");

      final List<CoverMigration> coverMigrations = new ArrayList<>();

      try
      {
        final Dao<Movie, Integer> movieDao = getDaoForClass(Movie.class);
        final QueryBuilder<Movie, Integer> queryBuilder = movieDao.queryBuilder();
        queryBuilder.selectRaw(DatabaseHelper.compileColumns("movie", "id"), DatabaseHelper.compileColumns("movie", "frontCoverLargePath"), DatabaseHelper.compileColumns("movie", "hasCustomCover"));

        loopCursorForQuery(movieDao, queryBuilder, (row, cursor) -> {
          int id = cursor.getInt(0);
          String path = cursor.getString(1);
          boolean hasCustomCover = cursor.getBoolean(2);

          // Movies with a custom cover or without a large cover path are skipped; the rest are
          // queued with their path.
          if (hasCustomCover || TextUtils.isEmpty(path))
            return;

          coverMigrations.add(new CoverMigration(id, path));
        });
      }
      catch (SQLException e)
      {
        e.printStackTrace();
      }

      for (CoverMigration coverMigration : coverMigrations)
      {
        final File f = new File(coverMigration.coverPath);
        // A queued movie whose cover file no longer exists is skipped, and its column stays unset.
        if (!f.exists())
          continue;

        // File.lastModified returns milliseconds, so dividing by 1000 stores whole seconds; for
        // example, 5999 ms becomes 5.
        long unixTime = (long)(f.lastModified() / 1000);
        final ContentValues cv = new ContentValues();
        cv.put("coreFrontCoverTimeStamp", unixTime);

        sqLiteDatabase.update("movie", cv, "id = " + coverMigration.collectibleId, null);
      }

      // The logged count is the number of queued movies, including those skipped because their
      // file was missing.
      Log.d(LOG, "Cover migration: " + coverMigrations.size() + " covers in " + (System.currentTimeMillis() - startTime) + "ms");
    }
  }

  @Override
  public Class getMainCollectibleClass()
  {
    return Movie.class;
  }

  /**
   * Turns on the base cache and a fresh core-id cache together; entries from an earlier enable are
   * dropped because a new instance replaces the old one.
   */
  @Override
  public void enableLookupItemCache()
  {
    super.enableLookupItemCache();
    mCoreIdLookUpItemCache = new CoreIdLookUpItemCache();
  }

  /**
   * Dropping the reference makes getOrInsertActor, getOrInsertLookUpItemOnCoreIdOrName and
   * warmUpLookUpItemCache go back to querying the database directly.
   */
  @Override
  public void disableLookupItemCache()
  {
    super.disableLookupItemCache();
    mCoreIdLookUpItemCache = null;
  }

  /**
   * Finds the movies linked to a person-type lookup item. Actors, directors, writers, producers,
   * musicians and cinematographers each get a movie query joined through their own join table to
   * the person table and filtered on the item's id. Every other type is handled by the base class.
   * On a database error the exception is printed and the list comes back empty.
   */
  @Override
  public List<Collectible> getCollectiblesForLookUpItem(LookUpItem lookUpItem)
  {
    List<Collectible> collectibles = new ArrayList<>();

    if (lookUpItem instanceof Actor)
    {
      try
      {
        QueryBuilder<Movie, Integer> qb = getDaoForClass(Movie.class).queryBuilder();
        QueryBuilder<Actor, Integer> qb2 = getDaoForClass(Actor.class).queryBuilder();
        qb2.where().eq("id", lookUpItem.getId());
        QueryBuilder<MovieActor, Integer> qb3 = getDaoForClass(MovieActor.class).queryBuilder();

        // ORMLite folds the joined builders' where clauses into the outer query, so the id
        // condition on qb2 narrows the movie rows to those linked to this person.
        qb.leftJoin(qb3);
        qb3.leftJoin(qb2);

        collectibles.addAll(qb.query());
      }
      catch (SQLException e)
      {
        e.printStackTrace();
      }
    }
    else if (lookUpItem instanceof Director)
    {
      try
      {
        QueryBuilder<Movie, Integer> qb = getDaoForClass(Movie.class).queryBuilder();
        QueryBuilder<Director, Integer> qb2 = getDaoForClass(Director.class).queryBuilder();
        qb2.where().eq("id", lookUpItem.getId());
        QueryBuilder<MovieDirector, Integer> qb3 = getDaoForClass(MovieDirector.class).queryBuilder();

        qb.leftJoin(qb3);
        qb3.leftJoin(qb2);

        collectibles.addAll(qb.query());
      }
      catch (SQLException e)
      {
        e.printStackTrace();
      }
    }
    else if (lookUpItem instanceof Writer)
    {
      try
      {
        QueryBuilder<Movie, Integer> qb = getDaoForClass(Movie.class).queryBuilder();
        QueryBuilder<Writer, Integer> qb2 = getDaoForClass(Writer.class).queryBuilder();
        qb2.where().eq("id", lookUpItem.getId());
        QueryBuilder<MovieWriter, Integer> qb3 = getDaoForClass(MovieWriter.class).queryBuilder();

        qb.leftJoin(qb3);
        qb3.leftJoin(qb2);

        collectibles.addAll(qb.query());
      }
      catch (SQLException e)
      {
        e.printStackTrace();
      }

    }
    else if (lookUpItem instanceof Producer)
    {
      try
      {
        QueryBuilder<Movie, Integer> qb = getDaoForClass(Movie.class).queryBuilder();
        QueryBuilder<Producer, Integer> qb2 = getDaoForClass(Producer.class).queryBuilder();
        qb2.where().eq("id", lookUpItem.getId());
        QueryBuilder<MovieProducer, Integer> qb3 = getDaoForClass(MovieProducer.class).queryBuilder();

        qb.leftJoin(qb3);
        qb3.leftJoin(qb2);

        collectibles.addAll(qb.query());
      }
      catch (SQLException e)
      {
        e.printStackTrace();
      }
    }
    else if (lookUpItem instanceof Musician)
    {
      try
      {
        QueryBuilder<Movie, Integer> qb = getDaoForClass(Movie.class).queryBuilder();
        QueryBuilder<Musician, Integer> qb2 = getDaoForClass(Musician.class).queryBuilder();
        qb2.where().eq("id", lookUpItem.getId());
        QueryBuilder<MovieMusician, Integer> qb3 = getDaoForClass(MovieMusician.class).queryBuilder();

        qb.leftJoin(qb3);
        qb3.leftJoin(qb2);

        collectibles.addAll(qb.query());
      }
      catch (SQLException e)
      {
        e.printStackTrace();
      }
    }
    else if (lookUpItem instanceof Cinematography)
    {
      try
      {
        QueryBuilder<Movie, Integer> qb = getDaoForClass(Movie.class).queryBuilder();
        QueryBuilder<Cinematography, Integer> qb2 = getDaoForClass(Cinematography.class).queryBuilder();
        qb2.where().eq("id", lookUpItem.getId());
        QueryBuilder<MovieCinematography, Integer> qb3 = getDaoForClass(MovieCinematography.class).queryBuilder();

        qb.leftJoin(qb3);
        qb3.leftJoin(qb2);

        collectibles.addAll(qb.query());
      }
      catch (SQLException e)
      {
        e.printStackTrace();
      }
    }
    else
    {
      collectibles.addAll(super.getCollectiblesForLookUpItem(lookUpItem));
    }

    return collectibles;
  }

  /**
   * Merges several actors into one. Join rows are re-pointed to the surviving actor, the other
   * actors are deleted, duplicate links are removed, and each affected movie is saved dirty. Any
   * other lookup type goes to the base merge.
   */
  @Override
  public void merge(List<LookUpItem> preMergeItems, LookUpItem postMergeItem)
  {
    if (postMergeItem instanceof Actor)
    {
      List<Collectible> collectiblesToUpdate = new ArrayList<>();

      for (LookUpItem preMergeItem : preMergeItems)
      {
        // The surviving actor may appear in the pre-merge list; skipping it keeps it from being
        // deleted or re-pointed onto itself.
        if (preMergeItem.getId() == postMergeItem.getId())
          continue;

        // Flags and collects the affected movies before the UPDATE below, because once actor_id is
        // rewritten the old actor no longer finds them.
        doAdditionalMarkingForModificationsToLookUpItem(preMergeItem);
        collectiblesToUpdate.addAll(getCollectiblesForLookUpItem(preMergeItem));

        String updateMovieActorSQL = "UPDATE movieactor SET actor_id = " + postMergeItem.getId() + " WHERE actor_id = " + preMergeItem.getId();
        getWritableDatabase().execSQL(updateMovieActorSQL);

        try
        {
          Dao lookUpItemDao = getDaoForClass(postMergeItem.getClass());
          lookUpItemDao.delete(preMergeItem);

        }
        catch (SQLException e)
        {
          e.printStackTrace();
        }
      }

      // After re-pointing, a movie that listed both the old and the surviving actor has two rows
      // for the same pair, so only the highest row id per (movie_id, actor_id) is kept. For
      // example, rows 10 (movie 5, actor 3) and 12 (movie 5, actor 7), merged into actor 7, both
      // read (5, 7), so row 10 is deleted.
      String deleteNonUniqueMovieActorSQL = "DELETE FROM movieactor WHERE id NOT IN (SELECT max(id) FROM movieactor GROUP BY movie_id, actor_id)";
      getWritableDatabase().execSQL(deleteNonUniqueMovieActorSQL);

      // Each movie is reloaded by id so the saved copy reflects the updated links, then marked
      // dirty and saved.
      for (Collectible collectibleToUpdate : collectiblesToUpdate)
      {
        collectibleToUpdate = getCollectible(collectibleToUpdate.getId());
        collectibleToUpdate.setDirty(true);
        saveCollectibleChanges(collectibleToUpdate, true, true);
      }

      return;
    }

    super.merge(preMergeItems, postMergeItem);
  }

  /**
   * Returns the ids and collection statuses of movies that match a core search result, across all
   * collection statuses and within searchValue. Every lookup adds a clzID condition, and a product
   * id search also requires the media id to match.
   */
  @Override
  protected Database.ExistIds getExistingCollectibleIds(CoreSearchResult coreSearchResult, boolean productIdSearch, String searchValue)
  {
    Database.ExistIds existIds = new Database.ExistIds();

    CoreSearchResultMovies coreSearchResultMovies = (CoreSearchResultMovies)coreSearchResult;

    try
    {
      DatabaseFilter databaseFilter = new DatabaseFilter(CollectionStatus.allStatuses(), null, searchValue, null);

      CollectibleQueryBuilder collectibleQueryBuilder = getFilteredCollectibleQueryBuilder(databaseFilter);

      // numClauses counts the conditions the filter has already put on where; each condition added
      // here raises the total, so finishWhere combines all of them.
      int totalNumClauses = collectibleQueryBuilder.numClauses;

      QueryBuilder<? extends Collectible, Integer> queryBuilder = collectibleQueryBuilder.queryBuilder;

      if (productIdSearch)
      {
        collectibleQueryBuilder.where.eq("clzID", coreSearchResultMovies.getID());
        // A result without a media id (a movie's "Default" edition) matches the movies stored without one.
        if (coreSearchResultMovies.getMediaID() == null) {
          collectibleQueryBuilder.where.isNull("clzMediaID");
        } else {
          collectibleQueryBuilder.where.eq("clzMediaID", coreSearchResultMovies.getMediaID());
        }

        totalNumClauses += 2;
      }
      else
      {
        collectibleQueryBuilder.where.eq("clzID", coreSearchResultMovies.getID());

        totalNumClauses++;
      }

      collectibleQueryBuilder.finishWhere(totalNumClauses);

      // Only id and collectionStatus are selected, in that order, to match the cursor indexes read
      // in iterate.
      queryBuilder.selectRaw(compileColumns("movie", "id"), compileColumns("movie", "collectionStatus"));

      loopCursorForQuery(getDaoForClass(getMainCollectibleClass()), queryBuilder, new CursorLooper()
      {
        @Override
        public void iterate(int index, WrappedCursor cursor)
        {
          int id = cursor.getInt(0);
          CollectionStatus status = CollectionStatus.getEnum(cursor.getString(1));

          existIds.addId(id, status);
        }
      });
    }
    catch (SQLException e)
    {
      e.printStackTrace();
    }

    return existIds;
  }

  /**
   * Same lookup as the CoreSearchResult overload, keyed by a ClzIdMovie instead; here the media id
   * is always compared with eq, without a separate null branch.
   */
  @Override
  protected Database.ExistIds getExistingCollectibleIds(ClzId clzId, boolean productIds, String searchValue)
  {
    ClzIdMovie clzIdMovie = (ClzIdMovie)clzId;

    Database.ExistIds existIds = new Database.ExistIds();

    try
    {
      DatabaseFilter databaseFilter = new DatabaseFilter(CollectionStatus.allStatuses(), null, searchValue, null);
      CollectibleQueryBuilder collectibleQueryBuilder = getFilteredCollectibleQueryBuilder(databaseFilter);

      int totalNumClauses = collectibleQueryBuilder.numClauses;

      QueryBuilder<? extends Collectible, Integer> queryBuilder = collectibleQueryBuilder.queryBuilder;

      if (productIds)
      {
        collectibleQueryBuilder.where.eq("clzID", clzIdMovie.getClzId());
        collectibleQueryBuilder.where.eq("clzMediaID", clzIdMovie.getMediaId());

        totalNumClauses += 2;
      }
      else
      {
        collectibleQueryBuilder.where.eq("clzID", clzIdMovie.getClzId());

        totalNumClauses++;
      }

      collectibleQueryBuilder.finishWhere(totalNumClauses);

      queryBuilder.selectRaw(DatabaseHelper.compileColumns("movie", "id"), DatabaseHelper.compileColumns("movie", "collectionStatus"));

      loopCursorForQuery(getDaoForClass(getMainCollectibleClass()), queryBuilder, new CursorLooper()
      {
        @Override
        public void iterate(int index, WrappedCursor cursor)
        {
          int id = cursor.getInt(0);
          CollectionStatus status = CollectionStatus.getEnum(cursor.getString(1));

          existIds.addId(id, status);
        }
      });
    }
    catch (SQLException e)
    {
      e.printStackTrace();
    }

    return existIds;
  }

  /**
   * Movies have no constant lookup items to seed, so this call at the end of createTables does
   * nothing.
   */
  @Override
  protected void ensureConstantLookUpItems()
  {

  }

  /**
   * For actors, counts the movieactor rows that reference the actor; loopCursorForFirst reads only
   * the first row, which holds the COUNT result. A movie that links the same actor twice counts
   * twice. Other lookup types use the base count.
   */
  @Override
  public int countUsage(LookUpItem lookUpItem)
  {
    if (lookUpItem instanceof Actor)
    {
      // Int serves as a mutable holder because the anonymous looper can capture only final locals;
      // it stays 0 if the query fails.
      final Int i = new Int();

      try
      {
        loopCursorForFirst(getDaoForClass(Actor.class), "SELECT count(movie_id) FROM movieactor WHERE actor_id = " + lookUpItem.getId(), new CursorLooper()
        {
          @Override
          public void iterate(int index, WrappedCursor cursor)
          {
            i.mInt += cursor.getInt(0);
          }
        });
      }
      catch (SQLException e)
      {
        e.printStackTrace();
      }

      return i.mInt;
    }

    return super.countUsage(lookUpItem);
  }

  @Override
  public String getCollectibleTableName()
  {
    return "movie";
  }

  /**
   * Builds a PlotNote query that matches searchText anywhere in plot or note; or(2) joins the two
   * LIKE clauses just added. % and _ inside searchText keep their LIKE wildcard meaning. If the
   * DAO cannot be obtained, null is returned.
   */
  @Override
  protected QueryBuilder<? extends PlotNoteBase, Integer> getPlotNoteSearchQueryBuilder(String searchText)
  {
    QueryBuilder<PlotNote, Integer> plotNoteQueryBuilder = null;

    try
    {
      plotNoteQueryBuilder = getDaoForClass(PlotNote.class).queryBuilder();
      Where where = plotNoteQueryBuilder.where();
      where.like("plot", "%" + searchText + "%");
      where.like("note", "%" + searchText + "%");
      where.or(2);

    }
    catch (SQLException e)
    {
      e.printStackTrace();
    }

    return plotNoteQueryBuilder;
  }

  @Override
  Class<? extends DeletedBase> getDeletedClass()
  {
    return Deleted.class;
  }

  /**
   * Prepares a query for the list rows of the given movie ids. Movies are left-joined to
   * movieformat and format so the format name can be selected, then the sort option adds its own
   * joins, columns and optional raw condition. Because of the format join, a movie with several
   * formats comes back once per format, ordered by movieformat.sortorder;
   * getPartialResultsForCursor merges those rows by id.
   */
  @Override
  public void configureQueryBuilderForPartialResults(QueryBuilder<? extends Collectible, Integer> collectibleQueryBuilder, SortOption sortOption, TIntList ids)
  {
    try
    {
      // Joins so we can sort by format
      QueryBuilder<MovieFormat, Integer> movieFormatQueryBuilder = getDaoForClass(MovieFormat.class).queryBuilder();
      movieFormatQueryBuilder.leftJoin(getDaoForClass(Format.class).queryBuilder());
      collectibleQueryBuilder.leftJoin(movieFormatQueryBuilder);
    }
    catch (SQLException e)
    {
      e.printStackTrace();
    }

    sortOption.performJoinsForQueryBuilder(this, collectibleQueryBuilder);

    // The standard columns come first and the sort option's columns follow;
    // getPartialResultsForCursor reads by position, so this order has to be kept.
    final List<String> columnNames = new ArrayList<>();
    columnNames.addAll(getStandardPartialResultsColumns());
    columnNames.addAll(sortOption.getPartialResultsColumns());

    collectibleQueryBuilder.orderByRaw(DatabaseHelper.compileColumns("movieformat", "sortorder") + " ASC");
    collectibleQueryBuilder.selectRaw(columnNames.toArray(new String[columnNames.size()]));

    if (!TextUtils.isEmpty(sortOption.getAdditionalWhereStatementRaw()))
    {
      // The ids are inlined as a comma-separated list; when the sort option has an extra
      // condition, it is ANDed after the id restriction.
      collectibleQueryBuilder.where().raw(DatabaseHelper.compileColumns("movie", "id") + " in (" + TIntListUtils.commaSeparatedString(ids) + ") AND " + sortOption.getAdditionalWhereStatementRaw());
    }
    else
    {
      collectibleQueryBuilder.where().raw(DatabaseHelper.compileColumns("movie", "id") + " in (" + TIntListUtils.commaSeparatedString(ids) + ")");
    }
  }

  /**
   * Column list for partial results. Its order is the read order in getPartialResultsForCursor,
   * and its size, 14, marks where the sort-option columns begin, so adding or moving a column here
   * needs the same change there.
   */
  private List<String> getStandardPartialResultsColumns()
  {
    final List<String> columns = new ArrayList<>();
    columns.add(DatabaseHelper.compileColumns("movie", "id"));
    columns.add(DatabaseHelper.compileColumns("movie", "title"));
    columns.add(DatabaseHelper.compileColumns("movie", "sortTitle"));
    columns.add(DatabaseHelper.compileColumns("format", "displayname"));
    columns.add(DatabaseHelper.compileColumns("movie", "runtime"));
    columns.add(DatabaseHelper.compileColumns("movie", "releaseDateYear"));
    columns.add(DatabaseHelper.compileColumns("movie", "imdbRating"));
    columns.add(DatabaseHelper.compileColumns("movie", "index"));
    columns.add(DatabaseHelper.compileColumns("movie", "collectionStatus"));
    columns.add(DatabaseHelper.compileColumns("movie", "seenIt"));
    columns.add(DatabaseHelper.compileColumns("movie", "frontCoverLargePath"));
    columns.add(DatabaseHelper.compileColumns("movie", "quantity"));
    columns.add(DatabaseHelper.compileColumns("movie", "clzID"));
    columns.add(DatabaseHelper.compileColumns("movie", "backdropPath"));

    return (columns);
  }

  /**
   * Turns the cursor from configureQueryBuilderForPartialResults into one PartialResultMovies per
   * movie. Rows are grouped by movie id because the format join repeats a movie once per format.
   * Repeated rows overwrite the scalar fields with the same values, and each row adds its format.
   * The returned list follows HashMap iteration order, not cursor order.
   */
  @Override
  public List<PartialResult> getPartialResultsForCursor(Cursor cursor, final SortOption sortOption, License license)
  {
    final List<PartialResult> partialResults = new ArrayList<>();
    final Map<Integer, PartialResultMovies> partialResultMap = new HashMap<>();

    // Index of the first sort-option column; with 14 standard columns, the sort option starts
    // reading at index 14.
    final int startData = getStandardPartialResultsColumns().size();
    loopCursor(cursor, false, new CursorLooper()
    {
      @Override
      public void iterate(int index, WrappedCursor cursor)
      {
        int i = 0;
        int movieId = cursor.getInt(i++);

        PartialResultMovies partialResult = partialResultMap.get(movieId);
        if (partialResult == null)
        {
          // The sort option creates the result object, so its concrete type must be
          // PartialResultMovies for this cast to succeed.
          partialResult = (PartialResultMovies)sortOption.getNewPartialResult(movieId);
          partialResultMap.put(movieId, partialResult);
        }

        partialResult.setTitle(cursor.getString(i++));
        partialResult.setSortTitle(cursor.getString(i++));
        // Appends rather than sets, so a movie with formats A and B spread over two rows ends up
        // holding both.
        partialResult.addFormat(cursor.getString(i++));
        partialResult.setRunningTime(cursor.getInt(i++));
        partialResult.setReleaseYear(cursor.getInt(i++));
        partialResult.setImdbRating(cursor.getString(i++));
        partialResult.setIndex(cursor.getInt(i++));
        partialResult.setCollectionStatus(CollectionStatus.getEnum(cursor.getString(i++)));
        partialResult.setSeenIt(cursor.getBoolean(i++));
        partialResult.setFullCoverPath(cursor.getString(i++));
        partialResult.setQuantity(cursor.getInt(i++));
        partialResult.setClzId(cursor.getString(i++));
        partialResult.setBackdropPath(cursor.getString(i++));

        // Hands the same cursor row to the sort option so it can read its extra columns starting
        // at startData.
        sortOption.updatePartialResult(partialResult, cursor, startData, mPrefs);
      }
    });

    partialResults.addAll(partialResultMap.values());

    return (partialResults);
  }

  /**
   * Returns all sub-collections ordered by sortrank ascending, or an empty list if the query
   * fails.
   */
  @Override
  List<SubCollection> getSubCollections()
  {
    List<SubCollection> subCollectionList = new ArrayList<>();

    try
    {
      QueryBuilder<SubCollection, Integer> queryBuilder = getDaoForClass(SubCollection.class).queryBuilder();
      queryBuilder.orderBy("sortrank", true);
      subCollectionList = queryBuilder.query();
    }
    catch (SQLException e)
    {
      e.printStackTrace();
    }

    return subCollectionList;
  }

  @Override
  protected Class<? extends SubCollectionBase> getSubCollectionClass()
  {
    return SubCollection.class;
  }

  /**
   * Creates and stores the default sub-collection named DEFAULT_COLLECTION_NAME. If obtaining the
   * DAO fails, the result is null; if only the insert fails, the unsaved object is still returned.
   */
  @Override
  SubCollectionBase insertDefaultSubCollection()
  {
    SubCollection defaultSubCollection = null;

    try
    {
      Dao<SubCollection, Integer> subCollectionDao = getDaoForClass(SubCollection.class);
      defaultSubCollection = new SubCollection();
      defaultSubCollection.setDisplayName(DEFAULT_COLLECTION_NAME);
      defaultSubCollection.setValuesForDefaultCollection();
      subCollectionDao.create(defaultSubCollection);
    }
    catch (SQLException e)
    {
      e.printStackTrace();
    }

    return defaultSubCollection;
  }

  /**
   * Returns the movies in a box set ordered by boxsetOrder ascending, or an empty list if the
   * query fails.
   */
  List<Movie> getMoviesForBoxSet(BoxSet boxSet)
  {
    List<Movie> movies = new ArrayList<>();

    try
    {
      QueryBuilder<Movie, Integer> queryBuilder = getDaoForClass(Movie.class).queryBuilder();
      queryBuilder.orderBy("boxsetOrder", true);
      queryBuilder.where().eq("boxset_id", boxSet.getId());
      movies = queryBuilder.query();
    }
    catch (SQLException e)
    {
      e.printStackTrace();
    }

    return movies;
  }

  /**
   * True when at least one box set has exactly this display name; the name is bound through
   * SelectArg rather than inlined, and a query failure yields false.
   */
  boolean boxSetExistsInDatabase(String boxSetName)
  {
    long boxSetCount = 0;

    try
    {
      QueryBuilder<BoxSet, Integer> queryBuilder = getDaoForClass(BoxSet.class).queryBuilder();
      queryBuilder.where().eq("displayname", new SelectArg(boxSetName));
      boxSetCount = queryBuilder.countOf();
    }
    catch (SQLException e)
    {
      e.printStackTrace();
    }

    return boxSetCount > 0;
  }

  /**
   * Renames formats by merging. If no "Blu-ray" format exists yet, it is created, and the "Blu-ray
   * Disc" format, created first if absent, is merged into it so its movies move over. "Ultra HD
   * Blu-ray" is merged into "4K UHD" the same way. Once a new name exists, that pair is left
   * alone, so later calls change nothing.
   */
  void convertBluRayNames()
  {
    final String oldBluRayTag = "Blu-ray Disc";

    // is the new tag not present?
    if (getLookUpItem(Format.class, "Blu-ray") == null)
    {
      final LookUpItem newBlurayLookUp = getOrInsertLookUpItem(Format.class, "Blu-ray", null, false);
      // Format is not an Actor, so merge takes the base class path here.
      final List<LookUpItem> oldBlurayLookUps = Collections.singletonList(getOrInsertLookUpItem(Format.class, oldBluRayTag, null, false));
      merge(oldBlurayLookUps, newBlurayLookUp);
    }

    final String oldUHDTag = "Ultra HD Blu-ray";

    // is the new tag not present?
    if (getLookUpItem(Format.class, "4K UHD") == null)
    {
      final LookUpItem newUHDLookUp = getOrInsertLookUpItem(Format.class, "4K UHD", null, false);
      final List<LookUpItem> oldUHDLookUps = Collections.singletonList(getOrInsertLookUpItem(Format.class, oldUHDTag, null, false));
      merge(oldUHDLookUps, newUHDLookUp);
    }
  }

  /**
   * Returns up to number filtered movies, newest dateAdded first, with index descending as the
   * tie-breaker; on failure the list is empty.
   */
  List<? extends Collectible> getRecentPurchases(final DatabaseFilter databaseFilter, final int number)
  {
    try
    {
      CollectibleQueryBuilder queryBuilder = getFilteredCollectibleQueryBuilder(databaseFilter);
      QueryBuilder<? extends Collectible, Integer> collectibleQueryBuilder = queryBuilder.queryBuilder;
      queryBuilder.finishWhere();
      collectibleQueryBuilder.orderBy("dateAdded", false);
      collectibleQueryBuilder.orderBy("index", false);
      collectibleQueryBuilder.limit((long)number);

      List<? extends Collectible> movies = collectibleQueryBuilder.query();

      return movies;
    }
    catch (SQLException e)
    {
      e.printStackTrace();
    }

    return new ArrayList<>();
  }

  /**
   * Collects per-movie statistics for the filtered movies. The map keeps the first row seen for
   * each id, so a movie the filter query returns more than once is counted once.
   */
  List<MovieStats> getMovieStatisticsInfo(final DatabaseFilter databaseFilter)
  {
    final Map<Integer, MovieStats> movieStatsMap = new HashMap<>();
    try
    {
      Dao<Movie, Integer> movieDao = getDaoForClass(Movie.class);
      CollectibleQueryBuilder collectibleQueryBuilder = getFilteredCollectibleQueryBuilder(databaseFilter);
      QueryBuilder<? extends Collectible, Integer> queryBuilder = collectibleQueryBuilder.queryBuilder;
      collectibleQueryBuilder.finishWhere();

      queryBuilder.selectRaw(DatabaseHelper.compileColumns("movie", "id"), DatabaseHelper.compileColumns("movie", "quantity"), DatabaseHelper.compileColumns("movie", "isTvSeries"), DatabaseHelper.compileColumns("movie", "runtime"), DatabaseHelper.compileColumns("movie", "purchasePriceCents"), DatabaseHelper.compileColumns("movie", "currentValueCents"), DatabaseHelper.compileColumns("movie", "numberOfDiscs"));
      loopCursorForQuery(movieDao, queryBuilder, new CursorLooper()
      {
        @Override
        public void iterate(int index, WrappedCursor cursor)
        {
          int i = 0;
          int movieId = cursor.getInt(i++);
          int quantity = cursor.getInt(i++);
          boolean isTvSeries = cursor.getBoolean(i++);
          int minutes = cursor.getInt(i++);
          int purchasePriceCents = cursor.getInt(i++);
          int currentValueCents = cursor.getInt(i++);
          int numberOfDiscs = cursor.getInt(i++);

          MovieStats movieStats = movieStatsMap.get(movieId);
          if (movieStats == null)
          {
            // Runtime is read in minutes and handed on in seconds: 95 minutes becomes 5700.
            movieStats = new MovieStats(movieId, quantity, isTvSeries, minutes * 60, purchasePriceCents, currentValueCents, numberOfDiscs);
            movieStatsMap.put(movieId, movieStats);
          }
        }
      });
    }
    catch (SQLException e)
    {
      e.printStackTrace();
    }

    return new ArrayList<>(movieStatsMap.values());
  }

  /**
   * Looks up the clzID and clzMediaID pairs for the given movie ids. Ids are split into chunks of
   * at most MAX_IDS_IN_SQLITE_STATEMENT, so each IN list stays within that limit. Results are
   * appended chunk by chunk and are not aligned with the input, since an id without a movie adds
   * nothing.
   */
  public List<ClzIdMovie> getClzIdForCollectibleIds(TIntList ids)
  {
    final List<ClzIdMovie> clzIds = new ArrayList<>();
    final List<TIntList> subLists = TIntListUtils.splitList(ids, MAX_IDS_IN_SQLITE_STATEMENT);

    try
    {
      for (final TIntList subList : subLists)
      {
        final Dao dao = getDaoForClass(Movie.class);
        final QueryBuilder queryBuilder = dao.queryBuilder();
        queryBuilder.where().raw(DatabaseHelper.compileColumns(getCollectibleTableName(), "id") + " in (" + TIntListUtils.commaSeparatedString(subList) + ")");
        queryBuilder.selectRaw(DatabaseHelper.compileColumns("movie", "clzID"), DatabaseHelper.compileColumns("movie", "clzMediaID"));

        loopCursorForQuery(dao, queryBuilder, new CursorLooper()
        {
          @Override
          public void iterate(int index, WrappedCursor cursor)
          {
            final String clzId = cursor.getString(0);
            final String clzMediaId = cursor.getString(1);
            clzIds.add(new ClzIdMovie(clzId, clzMediaId));
          }
        });
      }
    }
    catch (SQLException e)
    {
      e.printStackTrace();
    }

    return (clzIds);
  }

  /**
   * Returns the movies whose clzID and clzMediaID both equal the given values, or an empty list on
   * failure.
   */
  public List<Movie> getMoviesForId(String clzId, String mediaId)
  {
    List<Movie> movies = new ArrayList<>();

    try
    {
      QueryBuilder<Movie, Integer> qb = getDaoForClass(Movie.class).queryBuilder();
      qb.where().eq("clzID", clzId).and().eq("clzMediaID", mediaId);
      movies.addAll(qb.query());
    }
    catch (SQLException e)
    {
      e.printStackTrace();
    }

    return movies;
  }

  /**
   * Preloads every actor, director, writer, producer, musician and cinematographer into the
   * core-id cache, so later find-or-create calls can skip a query. It does nothing while the cache
   * is disabled, and a failure for one type does not stop the others.
   */
  @Override
  public void warmUpLookUpItemCache()
  {
    if (mCoreIdLookUpItemCache == null)
      return;

    long startTime = System.currentTimeMillis();
    try
    {
      final List<Actor> actors = getDaoForClass(Actor.class).queryBuilder().query();
      for (Actor actor : ListUtils.emptyIfNull(actors))
      {
        mCoreIdLookUpItemCache.put(Actor.class, actor, actor.getCoreId(), actor.getDisplayName());
      }
    }
    catch (SQLException e)
    {
      e.printStackTrace();
    }
    try
    {
      final List<Director> directors = getDaoForClass(Director.class).queryBuilder().query();
      for (Director director : ListUtils.emptyIfNull(directors))
      {
        mCoreIdLookUpItemCache.put(Director.class, director, director.getCoreId(), director.getDisplayName());
      }
    }
    catch (SQLException e)
    {
      e.printStackTrace();
    }
    try
    {
      final List<Writer> writers = getDaoForClass(Writer.class).queryBuilder().query();
      for (Writer writer : ListUtils.emptyIfNull(writers))
      {
        mCoreIdLookUpItemCache.put(Writer.class, writer, writer.getCoreId(), writer.getDisplayName());
      }
    }
    catch (SQLException e)
    {
      e.printStackTrace();
    }
    try
    {
      final List<Producer> producers = getDaoForClass(Producer.class).queryBuilder().query();
      for (Producer producer : ListUtils.emptyIfNull(producers))
      {
        mCoreIdLookUpItemCache.put(Producer.class, producer, producer.getCoreId(), producer.getDisplayName());
      }
    }
    catch (SQLException e)
    {
      e.printStackTrace();
    }
    try
    {
      final List<Musician> musicians = getDaoForClass(Musician.class).queryBuilder().query();
      for (Musician musician : ListUtils.emptyIfNull(musicians))
      {
        mCoreIdLookUpItemCache.put(Musician.class, musician, musician.getCoreId(), musician.getDisplayName());
      }
    }
    catch (SQLException e)
    {
      e.printStackTrace();
    }
    try
    {
      final List<Cinematography> cinematographies = getDaoForClass(Cinematography.class).queryBuilder().query();
      for (Cinematography cinematography : ListUtils.emptyIfNull(cinematographies))
      {
        mCoreIdLookUpItemCache.put(Cinematography.class, cinematography, cinematography.getCoreId(), cinematography.getDisplayName());
      }
    }
    catch (SQLException e)
    {
      e.printStackTrace();
    }
    Log.d(LOG, "warmUpLookUpItemCache in " + (System.currentTimeMillis() - startTime) + "ms");
  }

  /**
   * Maps every movie id to a ClzIdMovie built from its clzID and clzMediaID.
   */
  @Override
  Map<Integer, ClzId> getCollectibleIdClzIdMap()
  {
    final Map<Integer, ClzId> collectibleIdClzIdMap = new HashMap<>();
    try
    {
      Dao<Movie, Integer> movieDao = getDaoForClass(Movie.class);
      QueryBuilder<Movie, Integer> movieQueryBuilder = movieDao.queryBuilder();
      movieQueryBuilder.selectColumns("id", "clzID", "clzMediaID");

      loopCursorForQuery(movieDao, movieQueryBuilder, new CursorLooper()
      {
        @Override
        public void iterate(int index, WrappedCursor cursor)
        {
          int movieId = cursor.getInt(0);
          String clzId = cursor.getString(1);
          String clzMediaId = cursor.getString(2);

          collectibleIdClzIdMap.put(movieId, new ClzIdMovie(clzId, clzMediaId));
        }
      });
    }
    catch (SQLException e)
    {
      e.printStackTrace();
    }

    return (collectibleIdClzIdMap);
  }

  /**
   * Counts episodes across the filtered movies. Inner joins go movie → disc → episode, and each
   * result row is one episode, so the cursor's row count is the answer. Movies without discs or
   * episodes contribute no rows. The filter's where is finished before the joins are added.
   */
  public int getNumberOfEpisodes(DatabaseFilter databaseFilter)
  {
    int numberOfEpisodes = 0;
    try
    {
      CollectibleQueryBuilder collectibleQueryBuilder = getFilteredCollectibleQueryBuilder(databaseFilter);
      QueryBuilder<? extends Collectible, Integer> queryBuilder = collectibleQueryBuilder.queryBuilder;
      collectibleQueryBuilder.finishWhere();

      // Join with Disc since we can go from Movie to Disc. then from Disc to Episode
      QueryBuilder<Disc, Integer> discQueryBuilder = getDaoForClass(Disc.class).queryBuilder();
      discQueryBuilder.join(getDaoForClass(Episode.class).queryBuilder());
      queryBuilder.join(discQueryBuilder);

      queryBuilder.selectRaw(DatabaseHelper.compileColumns("movie", "id"), DatabaseHelper.compileColumns("episode", "id"));

      // The built statement runs as a raw query so the underlying Android cursor can be reached
      // for getCount; both the cursor and the iterator are closed in finally.
      final String rawSql = queryBuilder.prepareStatementString();

      Cursor cursor = null;
      CloseableIterator<String[]> movieCloseableIterator = null;
      try
      {
        GenericRawResults<String[]> movieGenericRawResults = getDaoForClass(Movie.class).queryRaw(rawSql);
        movieCloseableIterator = movieGenericRawResults.closeableIterator();
        cursor = ((AndroidDatabaseResults)movieCloseableIterator.getRawResults()).getRawCursor();
        numberOfEpisodes = cursor.getCount();
      }
      catch (SQLException e)
      {
        e.printStackTrace();
      }
      finally
      {
        if (cursor != null)
        {
          cursor.close();
        }

        if (movieCloseableIterator != null)
        {
          movieCloseableIterator.closeQuietly();
        }
      }
    }
    catch (SQLException e)
    {
      e.printStackTrace();
    }

    return (numberOfEpisodes);
  }

  /**
   * Picks the backdropPath of one random filtered movie whose backdrop is neither NULL nor empty,
   * using ORDER BY RANDOM() with LIMIT 1. If nothing matches, the holder's string is returned as
   * it was created.
   */
  String getRandomBackdopCover(final DatabaseFilter databaseFilter)
  {
    final FinalStringer finalStringer = new FinalStringer();

    try
    {
      final Dao<? extends Collectible, Integer> collectibleDao = getDaoForClass(getMainCollectibleClass());
      final CollectibleQueryBuilder collectibleQueryBuilder = getFilteredCollectibleQueryBuilder(databaseFilter);

      QueryBuilder<? extends Collectible, Integer> queryBuilder = collectibleQueryBuilder.queryBuilder;
      int numClauses = collectibleQueryBuilder.numClauses;

      // Two conditions are added here, so numClauses grows by two before finishWhere combines them
      // with the filter's own.
      collectibleQueryBuilder.where.isNotNull("backdropPath");
      collectibleQueryBuilder.where.not().eq("backdropPath", "");

      numClauses += 2;

      collectibleQueryBuilder.finishWhere(numClauses);

      queryBuilder.selectRaw(DatabaseHelper.compileColumns("movie", "backdropPath"));
      queryBuilder.orderByRaw("RANDOM()");
      queryBuilder.limit(1L);

      loopCursorForQuery(collectibleDao, queryBuilder, (index, cursor) -> {
        finalStringer.string = cursor.getString(0);
      });
    }
    catch (SQLException e)
    {
      e.printStackTrace();
    }

    return (finalStringer.string);
  }

  /**
   * Collects, for every movie with this clzID, the fields an IMDb update needs; the selected
   * column order matches the ImdbUpdateMovie constructor arguments.
   */
  List<MovieDatabase.ImdbUpdateMovie> getMoviesForImdbUpdateWithClzId(final String clzId)
  {
    final List<MovieDatabase.ImdbUpdateMovie> movies = new ArrayList<>();

    try
    {
      Dao<?, Integer> dao = getDaoForClass(getCollectibleClass());
      QueryBuilder<?, Integer> queryBuilder = dao.queryBuilder();
      queryBuilder.where().eq("clzID", clzId);

      queryBuilder.selectRaw(compileColumns("movie", "id"), compileColumns("movie", "imdbRating"), compileColumns("movie", "numberOfImdbVotes"), compileColumns("movie", "title"), compileColumns("movie", "sortTitle"), compileColumns("movie", "releaseDateYear"));

      loopCursorForQuery(dao, queryBuilder, (index, cursor) -> {
        MovieDatabase.ImdbUpdateMovie updateMovie = new MovieDatabase.ImdbUpdateMovie(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3), cursor.getString(4), cursor.getInt(5));
        movies.add(updateMovie);
      });
    }
    catch (SQLException e)
    {
      e.printStackTrace();
    }

    return (movies);
  }

  @Override
  public int getDatabaseVersion()
  {
    return DATABASE_VERSION;
  }

  @Override
  protected void prefillDatabaseValues()
  {

  }

  /**
   * Holds one movie's old text prices during the v16 → v17 migration until they are parsed into
   * cents.
   */
  private static class MovieValue
  {
    int movieId;
    String currentValue;
    String purchasePrice;

    MovieValue(int movieId, String currentValue, String purchasePrice)
    {
      this.movieId = movieId;
      this.currentValue = currentValue;
      this.purchasePrice = purchasePrice;
    }
  }

  /**
   * An actor collected while parsing the old XML: its preassigned row id and the exact display
   * name used as the de-duplication key.
   */
  private static class TempActor
  {
    long id;
    String displayName;

    TempActor(long id, String displayName)
    {
      this.id = id;
      this.displayName = displayName;
    }
  }

  /**
   * One parsed movie–actor link, with the character name as role and the star's position in the
   * XML as rank.
   */
  private static class TempMovieActor
  {
    long movieId;
    long actorId;
    String role;
    long rank;

    TempMovieActor(long movieId, long actorId, String role, long rank)
    {
      this.movieId = movieId;
      this.actorId = actorId;
      this.role = role;
      this.rank = rank;
    }
  }

  /**
   * Finds or creates an actor, trying in turn the core-id cache, the coreId column (only when
   * coreId is positive), and an exact displayname match. If all of these fail and the name is not
   * empty, a new actor is inserted; with an empty name and no match, the result is null. A name
   * match is returned as found, even if its stored coreId differs from the one passed.
   */
  Actor getOrInsertActor(int coreId, String displayName)
  {
    Actor actor = null;

    if (mCoreIdLookUpItemCache != null)
    {
      actor = mCoreIdLookUpItemCache.get(Actor.class, coreId, displayName);
    }

    if (actor == null)
    {
      if (coreId > 0)
      {
        try
        {
          QueryBuilder<Actor, Integer> qb = getDaoForClass(Actor.class).queryBuilder();
          SelectArg selectArg = new SelectArg(coreId);
          qb.where().eq("coreId", selectArg);
          actor = qb.queryForFirst();
        }
        catch (SQLException e)
        {
          e.printStackTrace();
        }
      }

      // try to match on name

      if (actor == null && !TextUtils.isEmpty(displayName))
      {
        try
        {
          QueryBuilder<Actor, Integer> qb = getDaoForClass(Actor.class).queryBuilder();
          SelectArg selectArg = new SelectArg(displayName);
          qb.where().eq("displayname", selectArg);
          actor = qb.queryForFirst();
        }
        catch (SQLException e)
        {
          e.printStackTrace();
        }
      }

      // Couldn't find anything? Create it

      if (actor == null && !TextUtils.isEmpty(displayName))
      {
        actor = new Actor();
        actor.setCoreId(coreId);
        actor.setDisplayNameAndSortName(displayName, null);

        try
        {
          Dao dao = getDaoForClass(Actor.class);
          QueryBuilder qb = dao.queryBuilder();
          // The new id is one above the current largest id: with ids up to 41 the actor gets 42.
          // On an empty table MAX(id) yields no text, so maxId is 0 and the first actor gets 1.
          qb.selectRaw("MAX(id)");
          GenericRawResults<String[]> rawResults = dao.queryRaw(qb.prepareStatementString());
          String[] result = rawResults.getFirstResult();

          int maxId = result.length > 0 && StringUtils.isNotEmpty(result[0]) ? Integer.parseInt(result[0]) : 0;
          actor.setId(1 + maxId);

          dao.create(actor);
        }
        catch (SQLException e)
        {
          e.printStackTrace();

          // If the insert fails, null is returned rather than an actor that has no row.
          actor = null;
        }
      }
    }

    // Whatever actor is returned gets cached under its own coreId and display name.
    if (actor != null && mCoreIdLookUpItemCache != null)
    {
      mCoreIdLookUpItemCache.put(Actor.class, actor, actor.getCoreId(), actor.getDisplayName());
    }

    return (actor);
  }

  <T extends LookUpItem> T getOrInsertLookUpItemOnCoreIdOrName(Class<T> lookUpItemClass, String coreIdColumn, int coreId, String displayName, T newLookUpItem)
  {
    // Generic form of getOrInsertActor for lookup types whose core id is stored in the column
    // named by coreIdColumn. The caller supplies newLookUpItem, which is used only when nothing
    // matches: it is then given the name and an id of MAX(id) + 1, and inserted. Unlike
    // getOrInsertActor, the result is cached under the coreId and displayName passed in, not under
    // the stored item's values.
    LookUpItem lookUpItem = null;
    T returnLookUpItem = null;

    if (mCoreIdLookUpItemCache != null)
    {
      lookUpItem = mCoreIdLookUpItemCache.get(lookUpItemClass, coreId, displayName);
    }

    if (lookUpItem == null)
    {
      if (coreId > 0)
      {
        try
        {
          QueryBuilder<T, Integer> qb = getDaoForClass(lookUpItemClass).queryBuilder();
          SelectArg selectArg = new SelectArg(coreId);
          qb.where().eq(coreIdColumn, selectArg);
          lookUpItem = qb.queryForFirst();
        }
        catch (SQLException e)
        {
          e.printStackTrace();
        }
      }

      // try to match on name

      if (lookUpItem == null && !TextUtils.isEmpty(displayName))
      {
        try
        {
          QueryBuilder<T, Integer> qb = getDaoForClass(lookUpItemClass).queryBuilder();
          SelectArg selectArg = new SelectArg(displayName);
          qb.where().eq("displayname", selectArg);
          lookUpItem = qb.queryForFirst();
        }
        catch (SQLException e)
        {
          e.printStackTrace();
        }
      }

      // Couldn't find anything? Create it
      if (lookUpItem == null && !TextUtils.isEmpty(displayName))
      {
        newLookUpItem.setDisplayNameAndSortName(displayName, null);

        try
        {
          Dao dao = getDaoForClass(lookUpItemClass);
          QueryBuilder qb = dao.queryBuilder();
          qb.selectRaw("MAX(id)");
          GenericRawResults<String[]> rawResults = dao.queryRaw(qb.prepareStatementString());
          String[] result = rawResults.getFirstResult();

          int maxId = result.length > 0 && StringUtils.isNotEmpty(result[0]) ? Integer.parseInt(result[0]) : 0;
          newLookUpItem.setId(1 + maxId);

          dao.create(newLookUpItem);

          returnLookUpItem = newLookUpItem;
        }
        catch (SQLException e)
        {
          e.printStackTrace();
        }
      }
    }

    // A newly created item comes first; otherwise the found item is returned, or null when
    // creation failed or the name was empty.
    if (returnLookUpItem == null)
    {
      returnLookUpItem = (T)lookUpItem;
    }

    if (returnLookUpItem != null && mCoreIdLookUpItemCache != null)
    {
      mCoreIdLookUpItemCache.put(lookUpItemClass, returnLookUpItem, coreId, displayName);
    }

    return (returnLookUpItem);
  }

  /**
   * After the base class clears the database, the cast-and-crew update flag in MoviePrefs is
   * turned off; the cast requires mPrefs to be a MoviePrefs.
   */
  @Override
  public void clearDatabase()
  {
    super.clearDatabase();
    MoviePrefs moviePrefs = (MoviePrefs)mPrefs;
    moviePrefs.setShouldUpdateCastAndCrew(false);
  }

  /**
   * Deletes an actor and marks the movies that used it dirty; other lookup types go to the base
   * class.
   */
  @Override
  public void deleteLookUpItemAndMarkCollectiblesDirty(LookUpItem lookUpItem)
  {
    if (lookUpItem instanceof Actor)
    {
      // Delete it from all collectibles
      List<Collectible> collectibles = getCollectiblesForLookUpItem(lookUpItem);
      // The linked movies are gathered and flagged with hasCustomCast before the movieactor rows
      // are removed, since afterwards the actor no longer finds them.
      doAdditionalMarkingForModificationsToLookUpItem(lookUpItem);

      String whereClause = "actor_id = ?";
      String[] whereArgs = new String[] { String.valueOf(lookUpItem.getId()) };

      // Removes every link to the actor, passing the id as a bound argument.
      int deleted = getWritableDatabase().delete("movieactor", whereClause, whereArgs);
      Log.d(LOG, "Number of deleted many to many: " + deleted);

      try
      {
        Dao lookUpItemDao = getDaoForClass(lookUpItem.getClass());
        // prepareForDelete receives the file path helper before the row itself is deleted.
        lookUpItem.prepareForDelete(mFilePathHelper);
        lookUpItemDao.delete(lookUpItem);
      }
      catch (SQLException e)
      {
        e.printStackTrace();
      }

      // Mark the affected collectibles dirty
      for (Collectible collectible : collectibles)
      {
        // Each movie is reloaded so the saved copy no longer lists the deleted actor, then saved
        // as dirty.
        collectible = getCollectible(collectible.getId());
        collectible.setDirty(true);
        saveCollectibleChanges(collectible, true, true);
      }

      return;
    }

    super.deleteLookUpItemAndMarkCollectiblesDirty(lookUpItem);
  }

  /**
   * Beyond the base marking, flags the movies whose cast or crew a lookup-item change touches.
   * Actors set hasCustomCast on movies linked through movieactor. Director, writer, producer,
   * musician and cinematographer items set hasCustomCrew through their own join table. For writer
   * 8, movies whose id appears as collectible_id in moviewriter rows with lookupitem_id 8 are
   * flagged.
   */
  @Override
  void doAdditionalMarkingForModificationsToLookUpItem(LookUpItem lookUpItem)
  {
    super.doAdditionalMarkingForModificationsToLookUpItem(lookUpItem);

    // Map that holds table to check for
    Map<Class<? extends LookUpItem>, String> classTableNames = new HashMap<>();
    // Matching uses the item's exact runtime class as the key, so only these five classes qualify
    // for the crew flag; SQL errors are printed, not thrown.
    classTableNames.put(Director.class, "moviedirector");
    classTableNames.put(Writer.class, "moviewriter");
    classTableNames.put(Producer.class, "movieproducer");
    classTableNames.put(Musician.class, "moviemusician");
    classTableNames.put(Cinematography.class, "moviecinematography");

    if (lookUpItem instanceof Actor)
    {
      try
      {
        String query = "UPDATE " + getCollectibleTableName() + " SET hasCustomCast = 1 WHERE " + DatabaseHelper.compileColumns(getCollectibleTableName(), "id") + " IN (SELECT movie_id FROM movieactor WHERE actor_id = " + lookUpItem.getId() + ")";
        Log.d(LOG, "Query: " + query);
        getWritableDatabase().execSQL(query);
      }
      catch (android.database.SQLException e)
      {
        e.printStackTrace();
      }
    }
    else if (classTableNames.containsKey(lookUpItem.getClass()))
    {
      String tableName = classTableNames.get(lookUpItem.getClass());

      try
      {
        String query = "UPDATE " + getCollectibleTableName() + " SET hasCustomCrew = 1 WHERE " + DatabaseHelper.compileColumns(getCollectibleTableName(), "id") + " IN (SELECT collectible_id FROM " + tableName + " WHERE lookupitem_id = " + lookUpItem.getId() + ")";
        Log.d(LOG, "Query: " + query);
        getWritableDatabase().execSQL(query);
      }
      catch (android.database.SQLException e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * For an actor filter, left-joins movieactor restricted to the actor's id, so ORMLite's merged
   * where limits the movie query to that actor's movies. Any other filter type adds nothing here.
   */
  @Override
  protected void addLookUpItemIdFilter(QueryBuilder<? extends Collectible, Integer> queryBuilder, Where<? extends Collectible, Integer> where, LookUpItemFilter lookUpItemFilter) throws SQLException
  {
    if (lookUpItemFilter != null && lookUpItemFilter instanceof LookUpItemFilterActor)
    {
      QueryBuilder<MovieActor, Integer> qb = getDaoForClass(MovieActor.class).queryBuilder();
      qb.where().eq("actor_id", lookUpItemFilter.getLookUpItemId());

      queryBuilder.leftJoin(qb);
    }
  }

  /**
   * Returns the actor's display name, or "Unknown Actor" when no row has this id or the query
   * fails.
   */
  String getActorNameForId(int id)
  {
    try
    {
      Dao<Actor, Integer> dao = getDaoForClass(Actor.class);
      Actor actor = dao.queryForId(id);
      if (actor != null)
      {
        return actor.getDisplayName();
      }
    }
    catch (SQLException e)
    {
      e.printStackTrace();
    }

    return ("Unknown Actor");
  }
}
