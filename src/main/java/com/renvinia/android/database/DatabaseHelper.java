/*
 * Abstract ORMLite SQLite helper that stores one kind of collectible, the lookup items attached to
 * it, sub-collections and a table of deleted GUIDs, leaving table names, entity classes, schema
 * creation and upgrades, and partial-result mapping to subclass hooks. setDependencies must run
 * before methods that touch mPrefs, mFilePathHelper, mAppConstants, mDatabase or the collectible
 * object factory. Data access goes through getDaoForClass, then ORMLite query builders or raw SQL
 * whose Android cursor is walked by the loopCursor helpers with a CursorLooper callback. Static
 * LookUpItemInfo entries tell counting, deleting and merging whether a lookup class links through
 * a many-to-many table or direct collectible columns. Changes that touch collectibles set their
 * dirty flag for later sync, and the async methods report back through a Handler bound to the
 * calling thread.
 */
package com.renvinia.android.database;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.renvinia.CLZStringUtils;
import com.renvinia.CLZUtils;
import com.renvinia.android.AppConstants;
import com.renvinia.android.ClzId;
import com.renvinia.android.CollectibleObjectFactory;
import com.renvinia.android.CoreSearchResult;
import com.renvinia.android.entity.Collectible;
import com.renvinia.android.entity.DeletedBase;
import com.renvinia.android.entity.LookUpItem;
import com.renvinia.android.entity.PlotNoteBase;
import com.renvinia.android.entity.SearchFields;
import com.renvinia.android.entity.SubCollectionBase;
import com.renvinia.android.entity.manytomany.ManyToMany;
import com.renvinia.android.enums.CollectionStatus;
import com.renvinia.android.iap.License;
import com.renvinia.android.sorting.SortOption;
import com.renvinia.android.sorting.SortSettings;
import com.renvinia.android.util.FilePathHelper;
import com.renvinia.android.util.Prefs;
import com.renvinia.android.util.TIntListUtils;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import jarjar.org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.io.FileUtils;

public abstract class DatabaseHelper
    extends OrmLiteSqliteOpenHelper
{
    /**
     * Log tag used by every Log call in this class.
     */
    private static final String LOG = "DatabaseHelper";

    /**
     * Chunk size passed to TIntListUtils.splitList wherever id lists are turned into raw "id in
     * (...)" clauses or partial-result queries, which keeps each generated statement bounded.
     */
    public static final int MAX_IDS_IN_SQLITE_STATEMENT = 100;

    /**
     * Column type names for raw ALTER TABLE statements; performCloudV2BaseDatabaseTransition uses
     * the SMALLINT and INTEGER ones.
     */
    protected static final String SQLITE_TYPE_NULL = "NULL";
    protected static final String SQLITE_TYPE_INTEGER = "INTEGER";
    protected static final String SQLITE_TYPE_REAL = "REAL";
    protected static final String SQLITE_TYPE_TEXT = "TEXT";
    protected static final String SQLITE_TYPE_BLOB = "BLOB";
    protected static final String SQLITE_TYPE_VARCHAR = "VARCHAR";
    protected static final String SQLITE_TYPE_SMALLINT = "SMALLINT";

    /**
     * Null means the cache is off; getOrInsertLookUpItem consults it before querying and fills it
     * after, and enable/disableLookupItemCache replace the instance.
     */
    private LookUpItemCache mLookUpItemCache = null;
    /**
     * Facade handed to each newly inserted collectible via setDatabase and to the
     * CollectibleObjectFactory, so it is null until setDependencies runs.
     */
    private Database mDatabase;

    protected Application application;
    protected Prefs mPrefs;
    protected AppConstants mAppConstants;
    protected FilePathHelper mFilePathHelper;

    /**
     * Starts true and is set back to true by clearDatabase after the files are removed.
     */
    protected boolean mCacheCleared = true;
    /**
     * Created in setDependencies and installed by getDaoForClass on the main collectible DAO so
     * loaded collectibles are built by it.
     */
    private CollectibleObjectFactory mCollectibleObjectFactory;

    /**
     * These lists are static, so their entries are shared by every helper instance and outlive any
     * single one.
     */
    protected static final List<Class<? extends LookUpItem>> lookUpItemClasses = new ArrayList<>();
    protected static final List<Class> additionalClasses = new ArrayList<>();
    protected static final List<Class> allDatabaseClasses = new ArrayList<>();
    protected static final List<Class> manytoManyClasses = new ArrayList<>();
    /**
     * Searched in order by getLookUpInfoForLookUpItemClass; countUsage, merge and
     * deleteLookUpItemAndMarkCollectiblesDirty throw an Error when a lookup class has no entry
     * here.
     */
    protected static final List<LookUpItemInfo> lookUpItemInfoList = new ArrayList<>();

    /**
     * Plain holder for a row id plus added and modified year, month and day values; it has no
     * behaviour of its own.
     */
    static class ConvertDates
    {
        int id;
        int addedYear;
        int addedMonth;
        int addedDay;
        int modifiedYear;
        int modifiedMonth;
        int modifiedDay;
    }

    /**
     * Immutable pairing of a collectible id with a cover file path.
     */
    protected static class CoverMigration
    {
        final int collectibleId;
        final String coverPath;

        CoverMigration(int collectibleId, String coverPath)
        {
            this.collectibleId = collectibleId;
            this.coverPath = coverPath;
        }
    }

    /**
     * Describes how one lookup class is tied to collectibles: a non-null mManyToManyClass selects
     * the link-table path (whose raw SQL uses mManyToManyTableName), otherwise the lookup id is
     * stored directly in the listed collectible columns.
     */
    public static class LookUpItemInfo
    {
        private final Class mLookUpItemClass;
        private final Class mManyToManyClass;
        private final List<String> mCollectibleColumnNames;
        /**
         * Only the four-argument constructor sets this; the raw SQL in countUsage, merge and
         * deletion reads it whenever mManyToManyClass is non-null.
         */
        private String mManyToManyTableName;

        /**
         * A null or empty column name yields a null column list, not a one-element list containing
         * an empty name.
         */
        public LookUpItemInfo(Class lookUpItemClass, Class manyToManyClass, String collectibleColumnName)
        {
            this(lookUpItemClass, manyToManyClass, asList(collectibleColumnName));
        }

        public LookUpItemInfo(Class lookUpItemClass, Class manyToManyClass, List<String> collectibleColumnNames)
        {
            mLookUpItemClass = lookUpItemClass;
            mManyToManyClass = manyToManyClass;
            mCollectibleColumnNames = collectibleColumnNames;
        }

        public LookUpItemInfo(Class lookUpItemClass, Class manyToManyClass, List<String> collectibleColumnNames, String manyToManyTableName)
        {
            this(lookUpItemClass, manyToManyClass, collectibleColumnNames);
            mManyToManyTableName = manyToManyTableName;
        }

        /**
         * Returns an immutable single-element list, so the column list cannot be extended later.
         */
        private static List<String> asList(String collectibleColumnName)
        {
            if (TextUtils.isEmpty(collectibleColumnName)) {
                return null;
            } else {
                return Collections.singletonList(collectibleColumnName);
            }
        }
    }

    /**
     * Read-only view over an Android cursor handed to CursorLooper callbacks, exposing only the
     * count and typed reads of the current row.
     */
    public static final class WrappedCursor
    {
        private final Cursor mCursor;

        public WrappedCursor(Cursor cursor)
        {
            mCursor = cursor;
        }

        public int getCount()
        {
            return mCursor.getCount();
        }

        public int getInt(int columnIndex)
        {
            return mCursor.getInt(columnIndex);
        }

        public String getString(int columnIndex)
        {
            return mCursor.getString(columnIndex);
        }

        /**
         * Any non-zero integer reads as true, so 0 gives false while 1 or 2 give true.
         */
        public boolean getBoolean(int columnIndex)
        {
            return mCursor.getInt(columnIndex) != 0;
        }
    }

    /**
     * Callback for the loop helpers: index counts rows from 0 and the cursor is already on that
     * row; the helpers advance the cursor themselves after the call, so the callback should only
     * read.
     */
    public interface CursorLooper
    {
        void iterate(int index, WrappedCursor cursor);
    }

    /**
     * Carries a collectible query while filter clauses are being added: where stays null until the
     * first clause exists, and numClauses counts the clauses that finishWhere later joins.
     */
    static class CollectibleQueryBuilder
    {
        QueryBuilder<? extends Collectible,Integer> queryBuilder;
        Where<? extends Collectible,Integer> where;
        int numClauses;

        CollectibleQueryBuilder(QueryBuilder<? extends Collectible, Integer> queryBuilder, Where<? extends Collectible, Integer> where, int numClauses)
        {
            this.queryBuilder = queryBuilder;
            this.where = where;
            this.numClauses = numClauses;
        }

        /**
         * Call after all clauses and select columns are set and before the statement is prepared,
         * so the counted clauses are combined with AND.
         */
        void finishWhere()
        {
            finishWhere(numClauses);
        }

        /**
         * ORMLite's and(int) merges the given number of preceding clauses into one AND; with no
         * where, nothing is added and the query stays unfiltered.
         */
        void finishWhere(int clauses)
        {
            if (where != null) {
                where.and(clauses);
            }
        }
    }

    /** Helper class, can be used to wrap an integer in order to change its value inside a lambda */
    static class Int
    {
        /**
         * Mutable counter captured by anonymous CursorLooper classes, which can only capture
         * effectively final locals.
         */
        public int mInt = 0;
    }

    /** Helper class, can be used to wrap a string in order to change its value inside a lambda */
    static class FinalStringer
    {
        public String string = "";
    }

    static class NonFinalString
    {
        /**
         * Starts null, so the cover-path getters return null when no row matches.
         */
        public String string;
    }

    /**
     * Only opens the SQLite helper; setDependencies must follow before most other methods are
     * usable.
     */
    public DatabaseHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion)
    {
        super(context, databaseName, factory, databaseVersion);
    }

    /**
     * Null whenever the cache is disabled.
     */
    public LookUpItemCache getLookUpItemCache()
    {
        return mLookUpItemCache;
    }

    /**
     * Must run before the DAO or cache methods; each call replaces the object factory with a new
     * one bound to the given database facade.
     */
    public void setDependencies(@NonNull Application application, FilePathHelper filePathHelper, AppConstants appConstants, Prefs prefs,
                                Database database)
    {
        this.application = application;
        mFilePathHelper = filePathHelper;
        mAppConstants = appConstants;
        mPrefs = prefs;
        mDatabase = database;
        mCollectibleObjectFactory = new CollectibleObjectFactory(database);
    }

    /**
     * Subclass hooks that fix names, entity classes, schema creation and upgrade, and how partial
     * results are queried and read.
     */
    @Override
    abstract public String getDatabaseName();
    abstract public int getDatabaseVersion();
    abstract protected void createTables(SQLiteDatabase database, ConnectionSource connectionSource) throws java.sql.SQLException;
    abstract protected void upgradeTables(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) throws java.sql.SQLException;
    abstract public String getCollectibleTableName();
    abstract protected void prefillDatabaseValues();
    abstract protected QueryBuilder<? extends PlotNoteBase, Integer> getPlotNoteSearchQueryBuilder(String searchString);
    abstract protected Database.ExistIds getExistingCollectibleIds(CoreSearchResult searchResult, boolean checkForApiID, String apiName);
    abstract protected Database.ExistIds getExistingCollectibleIds(ClzId clzId, boolean checkForApiID, String apiName);
    abstract public Class<? extends Collectible> getCollectibleClass();
    abstract public Class getMainCollectibleClass();
    abstract protected Class<? extends SubCollectionBase> getSubCollectionClass();
    abstract public List<PartialResult> getPartialResultsForCursor(Cursor cursor, SortOption sortSetting, License license);

    /**
     * No-op by default; deletion and merge call it for each affected lookup item before its links
     * are removed or repointed.
     */
    void doAdditionalMarkingForModificationsToLookUpItem(LookUpItem lookUpItem) {}

    /**
     * No-op by default; getFilteredCollectibleQueryBuilder calls it with the shared where, which
     * is still null when no status or sub-collection clause was added.
     */
    protected void addLookUpItemIdFilter(QueryBuilder<? extends Collectible, Integer> qb, Where<? extends Collectible, Integer> where, LookUpItemFilter lookUpItemIdFilter) throws java.sql.SQLException {}

    /**
     * Wraps table and column in single quotes and joins them with a dot separator via
     * CLZStringUtils.concatWithSeparator, giving the qualified form used in raw where and select
     * clauses.
     */
    public static String compileColumns(String tableName, String columnName)
    {
        return CLZStringUtils.concatWithSeparator("'" + tableName + "'", "'" + columnName + "'", ".");
    }

    /**
     * SQLite raises an error when the column already exists; it is printed and swallowed, so a
     * repeated schema step does not abort the caller.
     */
    public static void addColumnToTable(SQLiteDatabase db, String tableName, String columnName, String type)
    {
        String addColStatement = "ALTER TABLE '" + tableName + "' ADD COLUMN '" + columnName + "' " + type;

        try {
            db.execSQL(addColStatement);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty or null defaultValue adds no DEFAULT clause; otherwise the value goes in as a
     * quoted literal, so "0" becomes DEFAULT '0'.
     */
    static void addColumnToTable(SQLiteDatabase db, String tableName, String columnName, String type, String defaultValue)
    {
        String addColStatement = "ALTER TABLE '" + tableName + "' ADD COLUMN '" + columnName + "' " + type;

        if (!TextUtils.isEmpty(defaultValue)) {
            addColStatement += " DEFAULT '" + defaultValue + "'";
        }

        try {
            db.execSQL(addColStatement);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The index name is table_column_idx, for example "books" and "dirty" give books_dirty_idx;
     * there is no IF NOT EXISTS, so creating it twice fails and the error is only printed.
     */
    static void createIndex(SQLiteDatabase db, String tableName, String columnName)
    {
        String indexName = tableName + "_" + columnName + "_idx";
        String createIndexStatement = "CREATE INDEX '" + indexName + "'  ON '" + tableName + "' ( '" + columnName + "' )";

        try {
            db.execSQL(createIndexStatement);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the index step even when adding the column failed, so an existing column still gets its
     * index if none exists yet.
     */
    static void addColumnAndCreateIndex(SQLiteDatabase db, String tableName, String columnName, String type)
    {
        addColumnToTable(db, tableName, columnName, type);
        createIndex(db, tableName, columnName);
    }

    /**
     * Turns the builder into SQL text first; if preparation fails the error is printed and the
     * callback never runs.
     */
    public static void loopCursorForQuery(Dao dao, QueryBuilder qb, CursorLooper cursorLooper)
    {
        String queryString;

        try {
            queryString = qb.prepareStatementString();
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
            return;
        }

        loopCursorForQuery(dao, queryString, cursorLooper);

    }

    /**
     * Runs the SQL as a raw ORMLite query, unwraps the underlying Android cursor, calls the
     * callback once per row with a zero-based index, then closes both cursor and iterator.
     */
    public static void loopCursorForQuery(Dao dao, String queryString, CursorLooper cursorLooper)
    {
        CloseableIterator iterator;

        try {
            GenericRawResults<String[]> rawResults = dao.queryRaw(queryString);
            iterator = rawResults.closeableIterator();
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
            return;
        }

        // The cast relies on the Android connection source, whose raw results are
        // AndroidDatabaseResults wrapping a real Cursor.
        Cursor cursor = ((AndroidDatabaseResults)iterator.getRawResults()).getRawCursor();
        // On an empty result moveToFirst fails and isAfterLast is already true, so the loop body
        // never runs.
        cursor.moveToFirst();

        int i = 0;
        WrappedCursor wc = new WrappedCursor(cursor);
        while (!cursor.isAfterLast()) {
            cursorLooper.iterate(i, wc);
            cursor.moveToNext();
            i++;
        }

        cursor.close();
        iterator.closeQuietly();
    }

    /**
     * Same row walk as loopCursorForQuery over a cursor the caller already holds; the cursor is
     * closed afterwards.
     */
    static void loopAndCloseCursor(Cursor cursor, CursorLooper cursorLooper)
    {
        cursor.moveToFirst();
        int i=0;

        WrappedCursor wc = new WrappedCursor(cursor);
        while (!cursor.isAfterLast()) {
            cursorLooper.iterate(i, wc);
            cursor.moveToNext();
            i++;
        }

        cursor.close();
    }

    /**
     * Prepares the builder's SQL and hands it to the string overload; a preparation failure skips
     * the callback.
     */
    static void loopCursorForFirst(Dao dao, QueryBuilder qb, CursorLooper cursorLooper)
    {
        String queryString = null;

        try {
            queryString = qb.prepareStatementString();
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
            return;
        }

        loopCursorForFirst(dao, queryString, cursorLooper);
    }

    /**
     * Calls the callback exactly once with index 0 whether or not a row exists; the callers here
     * run single-row aggregates such as MAX or count.
     */
    static void loopCursorForFirst(Dao dao, String queryString, CursorLooper cursorLooper)
    {
        CloseableIterator iterator;

        try {
            GenericRawResults<String[]> rawResults = dao.queryRaw(queryString);
            iterator = rawResults.closeableIterator();
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
            return;
        }

        Cursor cursor = ((AndroidDatabaseResults)iterator.getRawResults()).getRawCursor();
        cursor.moveToFirst();

        cursorLooper.iterate(0, new WrappedCursor(cursor));
        cursor.close();
        iterator.closeQuietly();
    }

    /**
     * The close flag lets the caller keep using the cursor afterwards; otherwise identical to
     * loopAndCloseCursor.
     */
    static void loopCursor(Cursor cursor, boolean close, CursorLooper cursorLooper)
    {
        cursor.moveToFirst();

        int i=0;
        WrappedCursor wrappedCursor = new WrappedCursor(cursor);
        while (!cursor.isAfterLast()) {
            cursorLooper.iterate(i, wrappedCursor);
            cursor.moveToNext();
            i++;
        }

        if (close) {
            cursor.close();
        }
    }

    /**
     * Adds the two normalized name columns, then fills them for existing rows; an add that fails
     * because the column exists is swallowed so the fill still runs.
     */
    @SuppressWarnings("unchecked")
    <L extends LookUpItem> void addSearchAndFilterColumnsToLookUpItemTable(SQLiteDatabase db, String tableName, Class<L> lookUpClass)
    {
        addColumnToTable(db, tableName, "normalizedDisplayname", "VARCHAR");
        addColumnToTable(db, tableName, "normalizedSortname", "VARCHAR");
        generateNormalizedDisplayNamesAndSortNamesForLookupItemTable(lookUpClass);
    }

    /**
     * Fills the normalized display names and sort names for all rows of the lookup item table
     */
    @SuppressWarnings("unchecked")
    <L extends LookUpItem>
    void generateNormalizedDisplayNamesAndSortNamesForLookupItemTable(Class<L> lookUpClass)
    {
        long startTime = System.currentTimeMillis();

        try {
            // Loads every row, computes the normalized names in memory, then writes all rows back
            // inside one callBatchTasks call instead of issuing separate unbatched updates.
            final Dao dao = getDaoForClass(lookUpClass);

            List<L> lookUpItems = dao.queryBuilder().query();

            int counter = lookUpItems.size();
            
            // emptyIfNull keeps a null query result from throwing in either loop.
            for (L lookUpItem : ListUtils.emptyIfNull(lookUpItems)) {
                lookUpItem.generateNormalizedDisplayNameAndSortName();
            }

            dao.callBatchTasks(new Callable() {
                @Override
                public Object call() throws Exception {
                    for (LookUpItem lookUpItem : ListUtils.emptyIfNull(lookUpItems)) {
                        dao.update(lookUpItem);
                    }
                    return null;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

// -------------------------------------------------------------------------------------------------------------
// Starting filtered queries section
// -------------------------------------------------------------------------------------------------------------

    Set<String> getClzIdsForCollectionStatus(Set<CollectionStatus> collectionstatuses, String rawQueryWhereClause)
    {
        // Collects clzID values of collectibles matching the given statuses; the HashSet removes
        // duplicates, and a null clzID can appear as a null entry.
        final Set<String> clzIdSet = new HashSet<>();

        try {
            // The filter is built from the statuses and rawQueryWhereClause, with no search string
            // and no lookup filter.
            CollectibleQueryBuilder cqb = getFilteredCollectibleQueryBuilder(new DatabaseFilter(collectionstatuses, null, rawQueryWhereClause, null));

            QueryBuilder qb = cqb.queryBuilder;

            // Selecting only clzID makes column 0 of each raw row that value.
            qb.selectRaw("clzID");

            // Must follow selectRaw and precede preparation so the status clauses are joined with
            // AND.
            cqb.finishWhere();

            Dao collectibleDao = getDaoForClass(getMainCollectibleClass());

            loopCursorForQuery(collectibleDao, qb, new CursorLooper() {
                        @Override
                        public void iterate(int index, @NonNull WrappedCursor cursor)
                        {
                            clzIdSet.add(cursor.getString(0));
                        }
                    });

        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
        return clzIdSet;
    }

// -------------------------------------------------------------------------------------------------------------
// End filtered queries section
// -------------------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource)
    {
        // The overridden callback cannot throw the checked java.sql.SQLException, so it is logged
        // and rethrown unchecked, which makes opening the database fail.
        try {
            createTables(db, connectionSource);
        } catch (java.sql.SQLException e) {
            Log.e(LOG, "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Same wrapping as onCreate around the subclass's upgrade hook.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion)
    {
        try {
            upgradeTables(db, connectionSource, oldVersion, newVersion);
        } catch (java.sql.SQLException e) {
            Log.e(LOG, "Can't upgrade database", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Blocked with an Error so every DAO comes from getDaoForClass, which installs the collectible
     * object factory and initializes the DAO.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz)
    {
        throw new Error("Dont use this method, use getDaoForClass() instead!");
    }

    /**
     * Returns ORMLite's DAO for the class; the main collectible class (matched by identity) gets
     * the object factory, and every DAO is initialized before use.
     */
    public <T> Dao<T, Integer> getDaoForClass(Class<T> clazz) throws java.sql.SQLException
    {
        Dao<T, Integer> dao = super.getDao(clazz);

        if (clazz == getMainCollectibleClass()) {
            ((Dao) dao).setObjectFactory(mCollectibleObjectFactory);
        }

        // The cast assumes the DAO is ORMLite's BaseDaoImpl, the type returned by its standard DAO
        // creation.
        BaseDaoImpl<T, Integer> baseDao = (BaseDaoImpl<T, Integer>) dao;
        baseDao.initialize();

        return dao;
    }

    /**
     * Adds the dirty and usn columns, resets the stored update count to -1 and creates the deleted
     * table; unlike addColumnToTable, these raw ALTERs are not wrapped, so an error propagates to
     * the caller.
     */
    protected void performCloudV2BaseDatabaseTransition(SQLiteDatabase db, ConnectionSource connectionSource) throws java.sql.SQLException
    {
        db.execSQL("ALTER TABLE " + getCollectibleTableName() + " ADD COLUMN dirty" + " " + SQLITE_TYPE_SMALLINT);
        db.execSQL("ALTER TABLE " + getCollectibleTableName() + " ADD COLUMN usn" + " " + SQLITE_TYPE_INTEGER);
        mPrefs.setLastUpdateCount(-1);
        TableUtils.createTable(connectionSource, DeletedBase.class);
    }

    /**
     * Closes the helper before deleting the database directory and file, then recreates the empty
     * directory; the SQLite file is removed through the application's database path for
     * getDatabaseName.
     */
    public void clearDatabase()
    {
        close();

        try {
            FileUtils.deleteDirectory(new File(mFilePathHelper.getDatabasePath()));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A false result is only logged; the method carries on and resets state either way.
        boolean deletedNewDatabaseFile = application.getDatabasePath(getDatabaseName()).delete();
        if (deletedNewDatabaseFile) {
            Log.d(LOG, "New database file deleted");
        } else {
            Log.d(LOG, "Failed to delete new database file");
        }

        mCacheCleared = true;
        mPrefs.setDidSearchV2Conversion(true);
        (new File(mFilePathHelper.getDatabasePath())).mkdirs(); // create database path again
    }

// -------------------------------------------------------------------------------------------------------------
// Start marking/querying REMOTE IDs section
// -------------------------------------------------------------------------------------------------------------

    abstract Map<Integer, ClzId> getCollectibleIdClzIdMap();

    /**
     * Maps each non-empty connectHash to its collectible id; when two rows share a hash, the row
     * read later wins.
     */
    Map<String, Integer> getAllConnectHashes()
    {
        Map<String, Integer> connectHashes = new HashMap<>();

        try {
            QueryBuilder<? extends Collectible, Integer> qb = getDaoForClass(getCollectibleClass()).queryBuilder();
            // ORMLite adds the id column itself when selectColumns is used on an entity with an
            // id, so getId is filled even though only connectHash is named.
            qb.selectColumns("connectHash");
            List<? extends Collectible> collectibles = qb.query();
            for (Collectible collectible : collectibles) {
                if (StringUtils.isNotEmpty(collectible.getConnectHash())) {
                    connectHashes.put(collectible.getConnectHash(), collectible.getId());
                }
            }
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }

        return connectHashes;
    }

// -------------------------------------------------------------------------------------------------------------
// End marking/querying REMOTE IDs section
// -------------------------------------------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    public <C extends Collectible, L extends LookUpItem, M extends ManyToMany> void insertLookUpItemList(C collectible, List<L> lookUpItems, Class<L> lookUpClass, Class<M> manyToManyClass)
    {
        // For each non-null item, resolves or creates the lookup row by display name and links it
        // to the collectible unless that link already exists.
        try {
            Dao<M, Integer> m2mDao = (Dao<M, Integer>) getDaoForClass(manyToManyClass);

            // Increments only when a link is actually created; for items [A, B, C] with B already
            // linked, A gets 0 and C gets 1.
            int sortorder = 0;

            for (L lookUpItem : lookUpItems) {

                if (lookUpItem == null) {
                    continue;
                }

                // Passing false means an existing row keeps its stored sort name.
                LookUpItem existem = getOrInsertLookUpItem(lookUpClass, lookUpItem.getDisplayName(), lookUpItem.getGeneratedSortName(), false);
                if (existem == null) {
                    continue;
                }

                QueryBuilder<M, Integer> qb = m2mDao.queryBuilder();
                // A pair already in the link table is skipped, so repeated names in the input
                // create one link.
                boolean allreadyadded = (qb.where().eq("collectible_id", collectible.getId()).and().eq("lookupitem_id", existem.getId()).countOf() != 0);

                if (!allreadyadded) {
                    try {
                        M m2m = manyToManyClass.newInstance();
                        m2m.setCollectible(collectible);
                        m2m.setLookupItem(existem);
                        m2m.setSortOrder(sortorder++);

                        m2mDao.create(m2m);
                    } catch (IllegalAccessException | InstantiationException e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
    }
    /**
     * Loads the collectible by id, then removes it through the object overload.
     */
    public void deleteCollectible(int id)
    {
        deleteCollectible(getCollectible(id));
    }

    public void deleteCollectible(Collectible collectible)
    {
        try {
            Dao<Collectible, Integer> collectibleDao = (Dao<Collectible, Integer>)getDaoForClass(getCollectibleClass());
            // Runs the entity's own delete preparation before its row is removed by id.
            collectible.prepareForDelete();
            collectibleDao.deleteById(collectible.getId());
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates and stores a new collectible with id set to the current MAX(id) plus 1, a fresh
     * connectHash, empty SearchFields and today's date added, then returns it reloaded through the
     * DAO; null on SQL failure.
     */
    @SuppressWarnings("unchecked")
    public <T extends Collectible> T insertNewCollectible()
    {
        Collectible collectible = null;
        try {
            Dao<T, Integer> collectibleDao = (Dao<T, Integer>) getDaoForClass(getMainCollectibleClass());

            try {
                collectible = (Collectible) getMainCollectibleClass().newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            collectible.setDatabase(mDatabase);

            final Int i = new Int();
            // Kept at 1 only if the MAX query cannot be prepared or run; on an empty table MAX(id)
            // is NULL, getInt reads it as 0, and the new id is also 1.
            i.mInt = 1;

            QueryBuilder<T, Integer> qb = collectibleDao.queryBuilder();
            qb.selectRaw("MAX(id)");
            loopCursorForFirst(collectibleDao, qb, new CursorLooper() {
                @Override
                public void iterate(int index, @NonNull WrappedCursor cursor)
                {
                    i.mInt = cursor.getInt(0) + 1;
                }
            });

            collectible.setId(i.mInt);
            collectible.setConnectHash(CLZStringUtils.getNewConnectHash());
            collectible.setSearchFields(new SearchFields());
            collectible.setDateAdded(new Date(), CLZUtils.todayYear(), CLZUtils.todayMonth(), CLZUtils.todayDayOfMonth());

            collectibleDao.create((T) collectible);

            // Reloading returns the instance built through the object factory and the DAO rather
            // than the local object.
            collectible = (Collectible) getDaoForClass(getMainCollectibleClass()).queryForId(i.mInt);

        } catch (java.sql.SQLException e) {
            e.printStackTrace();
            collectible = null;
        }

        return (T) collectible;
    }

    /**
     * Returns the highest value of the index column, or 0 when the table is empty or the query
     * fails; rows with 3 and 7 give 7.
     */
    public int getHighestIndexNumberInDatabase()
    {
        int index = 0;
        try {

            Dao<Collectible, Integer> dao = (Dao<Collectible, Integer>) getDaoForClass(getMainCollectibleClass());
            QueryBuilder<Collectible, Integer> qb = dao.queryBuilder();
            // Square brackets quote index, which is a reserved word in SQLite.
            qb.selectRaw("MAX([index])");

            GenericRawResults<String[]> rawResults = dao.queryRaw(qb.prepareStatementString());
            String[] results = rawResults.getFirstResult();
            // MAX over an empty table yields NULL, which arrives as an empty or null string and
            // leaves the result at 0.
            if ((results.length > 0) && StringUtils.isNotEmpty(results[0])) {
                index = Integer.parseInt(results[0]);
            }

        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }

        return index;
    }

    /**
     * Empty or null hashes return null without querying; otherwise the first row with that exact
     * connectHash, or null when none matches.
     */
    public Collectible getCollectibleForConnectHash(String connectHash)
    {
        if (TextUtils.isEmpty(connectHash)) {
            return null;
        }

        Collectible collectible = null;
        try {
            Dao collectibleDao = getDaoForClass(getCollectibleClass());
            QueryBuilder qb = collectibleDao.queryBuilder();
            qb.where().eq("connectHash", connectHash);
            collectible = (Collectible) qb.queryForFirst();

        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }

        return collectible;
    }

    /**
     * Intentionally empty.
     */
    public void warmUpLookUpItemCache()
    {
    }

    /**
     * Each call starts a fresh empty cache, discarding any items cached before.
     */
    public void enableLookupItemCache()
    {
        mLookUpItemCache = new LookUpItemCache();
    }
    public void disableLookupItemCache()
    {
        mLookUpItemCache = null;
    }

    /**
     * Finds the first row whose column equals unique, or creates a new object with that
     * identifier; null for missing arguments or SQL failure.
     */
    public <T extends StringIdentifyableDBObject> T getOrInsertDBObject(Class<T> clazz, String columnName, String unique)
    {
        if (clazz == null
            || StringUtils.isEmpty(columnName)
            || StringUtils.isEmpty(unique)) {
            return null;
        }

        try {
            Dao<T, Integer> lookUpDao = (Dao<T, Integer>) getDaoForClass(clazz);
            QueryBuilder<T, Integer> qb = lookUpDao.queryBuilder();
            // SelectArg binds the value as a parameter instead of splicing it into the SQL text.
            qb.where().eq(columnName, new SelectArg(unique));

            List<T> details = qb.query();
            if (details.size() <= 0) {
                try {
                    T dbObject = clazz.newInstance();
                    dbObject.setIdentifier(unique);
                    lookUpDao.create(dbObject);
                    return dbObject;
                } catch (IllegalAccessException |InstantiationException e) {
                    throw new RuntimeException(e);
                }
            }

            return details.get(0);

        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Exact display-name match bypassing the cache, and never inserts; null when none matches or
     * the query fails.
     */
    public <T extends LookUpItem> T getLookUpItem(Class<T> clazz, String displayName)
    {
        T item = null;
        try {
            Dao<T, Integer> lookUpDao = (Dao<T, Integer>) getDaoForClass(clazz);
            QueryBuilder<T, Integer> qb = lookUpDao.queryBuilder();
            SelectArg sa = new SelectArg(displayName);
            qb.where().eq("displayname", sa);
            item = qb.queryForFirst();
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }

        return item;
    }

    /**
     * Resolves a lookup item by display name through the cache, then the table, inserting a new
     * row when neither has it; with checkForUpdatedSortName the stored sort name is brought in
     * line with sortName.
     */
    @SuppressWarnings("unchecked")
    public <T extends LookUpItem> T getOrInsertLookUpItem(Class<T> clazz, String displayname, String sortName, boolean checkForUpdatedSortName)
    {
        if (clazz == null || StringUtils.isEmpty(displayname)) {
            return null;
        }

        T item = null;

        // A cache hit skips the database except when a differing sort name must be written back.
        if (mLookUpItemCache != null) {
            item = (T)mLookUpItemCache.get(clazz, displayname);
            if (item != null) {
                if (checkForUpdatedSortName) {
                    String oldsortname = item.getRawSortName();
                    // Compares against the raw stored sort name, so the update runs only on a real
                    // change.
                    if (!CLZStringUtils.equals(oldsortname, sortName)) {
                        item.setDisplayNameAndSortName(displayname, sortName);
                        try {
                            Dao<T, Integer> lookUpDao = (Dao<T, Integer>) getDaoForClass(clazz);
                            lookUpDao.update(item);
                        } catch (java.sql.SQLException e) {
                            e.printStackTrace();
                        }
                    }
                }

                return item;
            }
        }

        try {
            Dao<T, Integer> lookUpDao = (Dao<T, Integer>) getDaoForClass(clazz);

            QueryBuilder<T, Integer> qb = lookUpDao.queryBuilder();
            SelectArg sa = new SelectArg(displayname);
            qb.where().eq("displayname", sa);

            item = qb.queryForFirst();
            if (item == null) {
                try {
                    item = clazz.newInstance();
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new RuntimeException(e);
                }

                item.setDisplayNameAndSortName(displayname, sortName);

                // New ids are assigned explicitly as MAX(id) plus 1: existing ids 1 to 5 give 6,
                // an empty table gives 1.
                QueryBuilder<T, Integer> biggestIdqb = lookUpDao.queryBuilder();
                biggestIdqb.selectRaw("MAX(id)");

                GenericRawResults<String[]> rawResults = lookUpDao.queryRaw(biggestIdqb.prepareStatementString());
                String[] results = rawResults.getFirstResult();
                int id = 1;
                if ((results.length > 0) && StringUtils.isNotEmpty(results[0])) {
                    id = Integer.parseInt(results[0]) + 1;
                }

                item.setId(id);
                lookUpDao.create(item);
            }

            // add it in the memory map, to save on database searches

            if (mLookUpItemCache != null) {
                // Cached under the requested display name whether the row was found or just
                // created.
                mLookUpItemCache.put(clazz, item, displayname);
            }

            // Also runs right after an insert, re-setting the same names and issuing an extra
            // update.
            if (checkForUpdatedSortName) {
                item.setDisplayNameAndSortName(displayname, sortName);
                lookUpDao.update(item);
            }

        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }

        return item;
    }

    /**
     * Persists collectible edits; with summarise, duplicate fields are synced before the row
     * update and search fields refreshed after it; updateDateModified stamps today's date first.
     */
    public <T extends Collectible> void saveCollectibleChanges(T collectible, boolean summarise, boolean updateDateModified)
    {
        try {
            if (summarise) {
                collectible.syncDuplicateFields();
            }

            if (updateDateModified) {
                collectible.setDateModified(new Date(), CLZUtils.todayYear(), CLZUtils.todayMonth(), CLZUtils.todayDayOfMonth());
            }

            Dao collectibleDao = getDaoForClass(getMainCollectibleClass());
            collectibleDao.update(collectible);

            if (summarise) {
                collectible.updateSearchFields(false);
            }

        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * willLoad fires synchronously on the caller's thread before work starts; didLoad arrives
     * later on the thread whose Looper the Handler captured.
     */
    public interface PartialResultsListener
    {
        void willLoad();
        void didLoad(List<PartialResult> partialResults);
    }

    /**
     * Get {@link PartialResult}s for parameter collectibleIds, in a separate thread. Notify listener when finished
     */
    public void getPartialResultsForCollectibleIds(
            @NonNull final TIntList collectibleIds,
            @NonNull final SortOption sortOption,
            @NonNull final License license,
            @NonNull final PartialResultsListener listener)
    {
        // new Handler() binds to the calling thread's Looper and throws when that thread has none,
        // so call this from a Looper thread such as the main thread.
        listener.willLoad();
        final Handler mainThreadHandler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                final List<PartialResult> partialResults = getPartialResultsForCollectibleIds(collectibleIds, sortOption, license);
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        listener.didLoad(partialResults);
                    }
                });
            }
        }).start();
    }

    /**
     * Sync query to get {@link PartialResult}s for parameter collectibleIds. Note: should run in a separate thread
     */
    @NonNull
    public List<PartialResult> getPartialResultsForCollectibleIds(@NonNull TIntList collectibleIds, @NonNull SortOption sortOption, @NonNull License license)
    {
        long startTime = System.currentTimeMillis();

        List<PartialResult> returnResults = new ArrayList<>();
        // Ids are queried in chunks, and results are appended in chunk order, each chunk's order
        // coming from the subclass's query configuration.
        List<TIntList> splitIds = TIntListUtils.splitList(collectibleIds, MAX_IDS_IN_SQLITE_STATEMENT); //query max 100 at once

        try {
            CloseableIterator iterator;
            Dao collectibleDao = getDaoForClass(getMainCollectibleClass());

            for (TIntList idSubset : splitIds) {
                QueryBuilder qb = collectibleDao.queryBuilder();

                // The subclass restricts the query to idSubset and picks the columns that
                // getPartialResultsForCursor reads back from the raw cursor.
                configureQueryBuilderForPartialResults(qb, sortOption, idSubset);

                GenericRawResults<String[]> rawResults = collectibleDao.queryRaw(qb.prepareStatementString());
                iterator = rawResults.closeableIterator();
                Cursor cursor = ((AndroidDatabaseResults)iterator.getRawResults()).getRawCursor();

                returnResults.addAll(getPartialResultsForCursor(cursor, sortOption, license));
                cursor.close();
                iterator.closeQuietly();
            }
        } catch (java.sql.SQLException e) {
            // On failure, results gathered from earlier chunks are still returned.
            e.printStackTrace();
        }

        long diff = System.currentTimeMillis() - startTime;
        Log.d(LOG, "getPartialResultsForCollectibleIds: " + diff + "ms for " + collectibleIds.size() + " items");

        return returnResults;
    }

    /**
     * Exactly 1 uses the singular name and any other count, including 0, the plural; a
     * non-breaking space keeps number and noun from wrapping apart.
     */
    protected String getSummaryForDBResults(List<PartialResult> partialResults)
    {
        String summary;

        if (partialResults.size() == 1) {
            summary = Integer.toString(partialResults.size()) + "\u00A0" +
                    mAppConstants.getCollectibleName().toLowerCase();
        } else {
            summary = Integer.toString(partialResults.size()) + "\u00A0" +
                    mAppConstants.getCollectibleNamePlural().toLowerCase();
        }

        return summary;
    }

    /**
     * Return the current number of search results
     */
    String getListHeaderCellString(List<PartialResult> partialResults, DatabaseFilter databaseFilter)
    {
        // With a non-empty search string the text is the count plus " Results"; otherwise the
        // count plus the lowercased singular or plural collectible name, for example "1" plus the
        // singular name.
        String results;

        if (databaseFilter != null && !TextUtils.isEmpty(databaseFilter.getSearchString())) {
            results = partialResults.size() + " Results";
        } else {
            String collectiblelabel = partialResults.size() == 1 ? mAppConstants.getCollectibleName() : mAppConstants.getCollectibleNamePlural();
            results = Integer.toString(partialResults.size()) + " " + collectiblelabel.toLowerCase();
        }

        return results;
    }

    /**
     * Returns every display name of the lookup table, duplicates included, in query order; null
     * when the query fails.
     */
    @SuppressWarnings("unchecked")
    public <L extends LookUpItem> String[] getAutoCompleteValues(Class<L> lookUpClass)
    {
        String[] autoComplete;

        try {
            final Dao dao = getDaoForClass(lookUpClass);
            QueryBuilder< L, Integer> qb = dao.queryBuilder();
            qb.selectColumns("displayname");

            GenericRawResults<String[]> rawResults = qb.queryRaw();

            List<String> list = new ArrayList<>();
            for (String[] results : rawResults) {
                list.add(results[0]);
            }

            autoComplete = new String[list.size()];
            list.toArray(autoComplete);

        } catch (java.sql.SQLException e) {
            return null;
        }

        return autoComplete;
    }

    /**
     * Builds an unfinished collectible query from the filter: status clause, sub-collection
     * clause, search join and lookup filter; the caller adds its select and then calls
     * finishWhere.
     */
    @SuppressWarnings("unchecked")
    public CollectibleQueryBuilder getFilteredCollectibleQueryBuilder(DatabaseFilter databaseFilter) throws java.sql.SQLException
    {
        Dao collectibleDao = getDaoForClass(getCollectibleClass());
        QueryBuilder qb = collectibleDao.queryBuilder();

        Where where = null;
        int numClauses = 0;

        // A null or empty status set adds no status clause, so collectibles of any status match.
        if (SetUtils.emptyIfNull(databaseFilter.getCollectionstatuses()).size() > 0) {

            if (!SetUtils.isEqualSet(CollectionStatus.allStatuses(), SetUtils.emptyIfNull(databaseFilter.getCollectionstatuses()))) {
                // we don't need to apply if all filters are on

                where = qb.where();
                where.in("collectionStatus", databaseFilter.getCollectionstatuses());

                // Each clause counted here is one that finishWhere will later AND together.
                numClauses++;
            }
        }

        /* only add this when getSubCollectionForHash() returns a subcollection */
        SubCollectionBase subCollectionBase = getSubCollectionForHash(databaseFilter.getCollectionHash());
        if (subCollectionBase != null) {
            if (where == null) {
                where = qb.where();
            }

            where.eq("subcollection_id", subCollectionBase.getId());
            numClauses++;
        }

        CollectibleQueryBuilder cqb = applySearchFieldForFilteredCollectibleQueryBuilder(databaseFilter.getSearchString(),
                new CollectibleQueryBuilder(qb,where,numClauses));

        if (databaseFilter.getLookUpItemIdFilter() != null) {
            addLookUpItemIdFilter(qb, where, databaseFilter.getLookUpItemIdFilter());
        }

        return cqb;
    }

    /**
     * A blank term leaves the builder untouched; otherwise single quotes are doubled and the
     * collectible query is left-joined to SearchFields rows whose search column contains the term.
     */
    CollectibleQueryBuilder applySearchFieldForFilteredCollectibleQueryBuilder(String searchTerm, CollectibleQueryBuilder collectibleQueryBuilder) throws java.sql.SQLException
    {
        if (StringUtils.isNotBlank(searchTerm)) {
            // Doubling quotes turns O'Brien into O''Brien before it is wrapped in % for the LIKE
            // match.
            String currentSearch = searchTerm.replaceAll("'", "''");
            Dao searchDao = getDaoForClass(SearchFields.class);
            QueryBuilder searchQb = searchDao.queryBuilder();
            searchQb.where().like("search", "%" + currentSearch + "%");
            collectibleQueryBuilder.queryBuilder.leftJoin(searchQb);
        }
        return collectibleQueryBuilder;
    }

    /**
     * Counts collectibles matching the filter with a raw count over the prepared statement; 0 when
     * no row returns or the query fails.
     */
    public int countCollectibles(DatabaseFilter databaseFilter)
    {
        int count = 0;

        try {
            CollectibleQueryBuilder queryBuilder = getFilteredCollectibleQueryBuilder(databaseFilter);
            QueryBuilder qb = queryBuilder.queryBuilder;
            // The count uses the table name from mAppConstants, while other queries here use
            // getCollectibleTableName.
            qb.selectRaw("count(" + mAppConstants.getCollectibleTableName() + ".id) as numitems");

            queryBuilder.finishWhere();

            // The prepared statement's SQL text is run directly with rawQuery and no bound
            // arguments.
            PreparedQuery preparedQuery = qb.prepare();

            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = db.rawQuery(preparedQuery.getStatement(), null);

            if (cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
            cursor.close();

        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * Returns ids of collectibles matching the filter, in query order, and logs the elapsed time.
     */
    TIntList getCollectibleIdsForFilter(DatabaseFilter databaseFilter)
    {
        long startTime = System.currentTimeMillis();

        final TIntArrayList returnIds = new TIntArrayList();

        try {
            CollectibleQueryBuilder queryBuilder = getFilteredCollectibleQueryBuilder(databaseFilter);

            // The id column is table-qualified so it refers to the collectible row when the search
            // join is present.
            queryBuilder.queryBuilder.selectRaw(compileColumns(getCollectibleTableName(), "id"));
            queryBuilder.finishWhere();

            QueryBuilder qb = queryBuilder.queryBuilder;
            qb.prepareStatementString();

            Dao collectibleDao = getDaoForClass(getMainCollectibleClass());
            loopCursorForQuery(collectibleDao, queryBuilder.queryBuilder, new CursorLooper() {
                @Override
                public void iterate(int index, @NonNull WrappedCursor cursor)
                {
                    returnIds.add(cursor.getInt(0));
                }
            });

        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }

        long diff = System.currentTimeMillis() - startTime;

        Log.d(LOG, "getCollectibleIdsForFilter: " + diff + "ms");

        return returnIds;
    }

// -------------------------------------------------------------------------------------------------------------
// Start CLOUD 2.0 specific section
// -------------------------------------------------------------------------------------------------------------
    public List<String> getDirtyGUIDs()
    {
        // Gathers connectHash values of rows whose dirty flag is set, in query order.
        final List<String> returnset = new ArrayList<>();

        try {
            Dao<Collectible,Integer> dao = (Dao<Collectible,Integer>) getDaoForClass(getCollectibleClass());
            QueryBuilder<Collectible,Integer> qb = dao.queryBuilder();
            qb.where().eq("dirty", true);

            qb.selectRaw("connectHash");

            loopCursorForQuery(dao, qb, new CursorLooper() {
                @Override
                public void iterate(int i, @NonNull WrappedCursor cursor)
                {
                    returnset.add(cursor.getString(0));
                }
            });

        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }

        return returnset;
    }

    /**
     * Entity class whose table clearDeletedTable empties.
     */
    abstract Class<? extends DeletedBase> getDeletedClass();

    /**
     * Lists GUIDs from every deleted record, skipping those with an empty or null guid.
     */
    public List<String> getDeletedGUIDs()
    {
        List<String> returnset = new ArrayList<>();

        try {
            Dao<DeletedBase,Integer> deleteddao = (Dao<DeletedBase,Integer>) getDaoForClass(DeletedBase.class);
            List<DeletedBase> list = deleteddao.queryForAll();

            for (DeletedBase deletedbase : list) {
                if (StringUtils.isNotEmpty(deletedbase.getGuid())) {
                    returnset.add(deletedbase.getGuid());
                }
            }

        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
        return returnset;
    }

    /**
     * First deleted record with this guid, or null when none exists or the query fails.
     */
    public DeletedBase getDeletedItemForGUID(String guid)
    {
        try {
            Dao<DeletedBase,Integer> deletedDao = (Dao<DeletedBase,Integer>) getDaoForClass(DeletedBase.class);
            QueryBuilder<DeletedBase,Integer> qb = deletedDao.queryBuilder();
            Where where = qb.where();
            where.eq("guid", guid);

            List<DeletedBase> list = qb.query();
            if (list != null && list.size() > 0) {
                return list.get(0);
            }

        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Removes deleted records for the guid; a failure is printed and ignored.
     */
    void deleteDeleteForGUID(String guid)
    {
        try {
            Dao<DeletedBase,Integer> deletedDao = (Dao<DeletedBase,Integer>) getDaoForClass(DeletedBase.class);
            // IS compares like = but also matches when both sides are NULL; the statement runs
            // through executeRaw.
            deletedDao.executeRaw("DELETE FROM deleted WHERE guid IS ?", String.valueOf(guid));
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mark all collectibles as dirty.
     */
    void makeAllDirty()
    {
        // A null where clause updates every row of the collectible table; the affected count is
        // only logged.
        ContentValues cv = new ContentValues();
        cv.put("dirty", 1);

        SQLiteDatabase db = getWritableDatabase();
        int count = db.update(getCollectibleTableName(), cv, null, null);
        Log.d(LOG, "All dirty, num rows affected: " + count);
    }

    /**
     * Clears the dirty flag on every row in one update.
     */
    void makeAllNonDirty()
    {
        ContentValues cv = new ContentValues();
        cv.put("dirty", 0);

        SQLiteDatabase db = getWritableDatabase();
        int count = db.update(getCollectibleTableName(), cv, null, null);
        Log.d(LOG, "All non dirty, num rows affected: " + count);
    }

    /**
     * Collectibles without a connectHash are skipped, because the deleted record is keyed by that
     * value as its guid.
     */
    void addToDeleted(Collectible collectible)
    {
        if (TextUtils.isEmpty(collectible.getConnectHash())) {
            return;
        }

        try {
            Dao<DeletedBase,Integer> deletedDao = (Dao<DeletedBase,Integer>) getDaoForClass((DeletedBase.class));
            DeletedBase deletedBase = new DeletedBase();
            deletedBase.setGuid(collectible.getConnectHash());
            deletedBase.setTitle(collectible.getDeletedTitle());

            deletedDao.create(deletedBase);

        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the table of getDeletedClass in one call; errors are printed only.
     */
    void clearDeletedTable()
    {
        try {
            TableUtils.clearTable(getConnectionSource(), getDeletedClass());
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
    }
// -------------------------------------------------------------------------------------------------------------
// End CLOUD 2.0 specific section
// -------------------------------------------------------------------------------------------------------------
    public long totalNumberOfCollectibles()
    {
        // Counts every row with no filter; 0 if the count fails.
        long count = 0;

        try {
            Dao collectibleDao = getDaoForClass(getCollectibleClass());
            QueryBuilder qb = collectibleDao.queryBuilder();
            count = qb.countOf();

        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }

        return count;
    }


    /**
     * Loads every row of the lookup table; an empty list on failure.
     */
    List<? extends LookUpItem> getLookUpItemsForClass(Class<? extends LookUpItem> lookUpClass)
    {
        List<LookUpItem> items = new ArrayList<>();

        try {
            Dao lookupDao = getDaoForClass(lookUpClass);

            List<LookUpItem> returnItems = lookupDao.queryBuilder().query();
            items.addAll(returnItems);

        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }

        return items;
    }

    /**
     * Async method. Fetches lookup items in separate thread, notifying listener in main thread.
     */
    void getLookupItems(final Class<? extends LookUpItem> lookUpClass, final Database.OnLookupItemFetchListener listener)
    {
        // Fires before the background query; the results are posted back to the thread that
        // created the Handler.
        listener.onWillFetchLookupItems();

        final Handler mainThreadHandler = new Handler();
        new Thread(new Runnable() {
            @SuppressWarnings("unchecked")
            public void run()
            {
                List<LookUpItem> lookupItems = new ArrayList<>();

                try {
                    Dao lookupDao = getDaoForClass(lookUpClass);
                    QueryBuilder qb = lookupDao.queryBuilder();
                    lookupItems.addAll(qb.query());
                } catch (java.sql.SQLException e) {
                    e.printStackTrace();
                }

                // The HashSet removes items that compare equal, and on a failed query an empty set
                // is still delivered.
                final Set<LookUpItem> returnItems = new HashSet<>(lookupItems);

                mainThreadHandler.post(new Runnable() {
                    @Override public void run()
                    {
                        listener.onDidFetchLookupItems(returnItems);
                    }
                });
            }
        }).start();
    }

    /**
     * Note, this is Sync! (blocking)
     */
    @SuppressWarnings("unchecked")
    public void saveLookupItemChanges(LookUpItem lookUpItem)
    {
        try {
            // The DAO is chosen by the item's runtime class, so subclasses go to their own table.
            Dao dao = getDaoForClass(lookUpItem.getClass());
            dao.update(lookUpItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Async method. Sorts partialresults in background thread, notifying listener when complete
     */
    public void sortCollectibles(final List<PartialResult> inPartialResults, final SortOption sortOption, final boolean sortAsc,
                                 final SortSettings sortSettings, final Database.OnCollectibleSortListener listener)
    {
        // Sorts the given list in place on a background thread, so the caller must not modify it
        // until didSortCollectibles arrives.
        listener.willSortCollectibles();

        final Handler mainThreadHandler = new Handler();
        new Thread(new Runnable() {
            @SuppressWarnings("unchecked")
            public void run() {
                List<PartialResult> partialResults = inPartialResults;

                sortOption.sort(partialResults, sortAsc, sortSettings);

                List<List<PartialResult>> sectionedCollectibleIds = null;
                List<String> sectionTitles = null;
                if (sortOption.hasSections()) {
                    // With sections, the list passed to the listener is the concatenation of
                    // non-empty sections, not the sorted input itself.
                    DBSectionInfo sectionInfo = makeSections(partialResults, sortOption, sortAsc, sortSettings);
                    partialResults = sectionInfo.mSortedCollectibles;
                    sectionedCollectibleIds = sectionInfo.mSectionedCollectibles;
                    sectionTitles = sectionInfo.mSectionTitles;
                }

                final String summary = getSummaryForDBResults(partialResults);

                final List finalPartialResults = partialResults;
                final List finalSectionedCollectibleIds = sectionedCollectibleIds;
                final List finalSectionTitles = sectionTitles;
                mainThreadHandler.post(new Runnable() {
                    @Override public void run()
                    {
                        listener.didSortCollectibles(finalPartialResults, finalSectionedCollectibleIds, finalSectionTitles, summary);
                    }
                });
            }
        }).start();
    }

    /**
     * Sorts the list &amp; returns the sorted list in result
     *
     * @param sortSettings     sortsettings for sorting. This parameter can be null for some sortoptions
     * @return Instance of {@link com.renvinia.android.database.Database.SortedPartialResults} with the result
     */
    public Database.SortedPartialResults sortCollectiblesSync(List<PartialResult> inPartialResults, SortOption sortOption, boolean sortAsc, SortSettings sortSettings)
    {
        // Synchronous version of sortCollectibles: sorts the given list in place, optionally
        // splits it into sections, and returns list, sections, titles and summary together.
        sortOption.sort(inPartialResults, sortAsc, sortSettings);

        List<List<PartialResult>> sectionedCollectibleIds = null;
        List<String> sectionTitles = null;
        List<PartialResult> partialResultList = inPartialResults;

        if (sortOption.hasSections()) {
            DBSectionInfo sectionInfo = makeSections(inPartialResults, sortOption, sortAsc, sortSettings);

            partialResultList = sectionInfo.mSortedCollectibles;
            sectionedCollectibleIds = sectionInfo.mSectionedCollectibles;
            sectionTitles = sectionInfo.mSectionTitles;
        }

        final String summary = getSummaryForDBResults(partialResultList);

        return new Database.SortedPartialResults(partialResultList, sectionedCollectibleIds, sectionTitles, summary);
    }


    /**
     * Holds the non-empty sections, their matching titles at the same positions, and the flattened
     * list in section order.
     */
    public static class DBSectionInfo
    {
        private final List<List<PartialResult>> mSectionedCollectibles;
        private final List<String> mSectionTitles;
        private final List<PartialResult> mSortedCollectibles;

        public DBSectionInfo(List<List<PartialResult>> sectionedCollectibles, List<PartialResult> sortedCollectibles, List<String> sectionTitles)
        {
            mSectionedCollectibles = sectionedCollectibles;
            mSectionTitles = sectionTitles;
            mSortedCollectibles = sortedCollectibles;
        }

    }

    /**
     * Buckets results under the option's section titles, drops empty sections, and flattens what
     * remains, so the final order follows the title list and, within a section, the input order.
     */
    public DBSectionInfo makeSections(List<PartialResult> partialResults, SortOption sortOption, boolean sortAsc, SortSettings sortSettings)
    {
        List<List<PartialResult>> tempSections = new ArrayList<>();

        List<String> sectionTitles = sortOption.getSectionTitlesForDirection(sortAsc);

        for (int i = 0; i < sectionTitles.size(); i++) {
            tempSections.add(new ArrayList<PartialResult>());
        }

        // Results whose title is empty or matches no section fall into "#"; when the titles lack
        // "#", such results are left out of every section.
        int indexSectionOfPound = sectionTitles.indexOf("#");

        for (PartialResult partialResult : partialResults) {
            int whichSection = indexSectionOfPound;

            String sectionTitle = sortOption.getSectionTitleForResult(partialResult, sortSettings);
            if (!TextUtils.isEmpty(sectionTitle)) {
                for (int j = 0; j < sectionTitles.size(); j++) {
                    // Case-insensitive, so a result titled "a" lands in section "A"; for titles
                    // ["#", "A", "B"], results titled "a", "Z" and "" go to A, #, # respectively.
                    if (StringUtils.equalsIgnoreCase(sectionTitles.get(j), sectionTitle)) {
                        whichSection = j;
                        break;
                    }
                }
            }

            if (whichSection != -1) {
                tempSections.get(whichSection).add(partialResult);
            }
        }

        List<List<PartialResult>> collectiblesInSection = new ArrayList<>();
        List<String> sectionTitlesInSection = new ArrayList<>();

        // Titles are copied alongside their sections so indexes stay aligned after empty sections
        // are dropped.
        for (int i = 0; i < tempSections.size(); i++) {
            List<PartialResult> section = tempSections.get(i);
            if (section.size() > 0) {
                collectiblesInSection.add(section);
                sectionTitlesInSection.add(sectionTitles.get(i));
            }
        }

        List<List<PartialResult>> sectionedCollectibles = new ArrayList<>();
        for (int i = 0; i < collectiblesInSection.size(); i++) {
            sectionedCollectibles.add(collectiblesInSection.get(i));
        }

        List<PartialResult> sortedCollectibles = new ArrayList<>();
        for (List<PartialResult> section : sectionedCollectibles) {
            sortedCollectibles.addAll(section);
        }

        return new DBSectionInfo(sectionedCollectibles, sortedCollectibles, sectionTitlesInSection);
    }

    /**
     * Loads a fresh copy of the collectible with this id through the main DAO; null when missing
     * or on failure.
     */
    @SuppressWarnings("unchecked")
    public Collectible getCollectible(int id)
    {
        Collectible collectible;

        try {
            Dao collectibleDao = getDaoForClass(getMainCollectibleClass());
            QueryBuilder qb = collectibleDao.queryBuilder();
            Where where = qb.where();
            where.eq("id", id);

            collectible = (Collectible) qb.queryForFirst();

        } catch (java.sql.SQLException e) {
            e.printStackTrace();
            return null;
        }

        return collectible;
    }

    @Deprecated
    protected abstract void ensureConstantLookUpItems();

    /**
     * Matches by exact class identity, so a subclass of a registered lookup class finds no entry;
     * null when nothing matches.
     */
    protected LookUpItemInfo getLookUpInfoForLookUpItemClass(Class lookUpItemClass)
    {
        LookUpItemInfo returnlookUpItemInfo = null;

        for (LookUpItemInfo lookUpItemInfo : lookUpItemInfoList) {
            if (lookUpItemInfo.mLookUpItemClass == lookUpItemClass) {
                returnlookUpItemInfo = lookUpItemInfo;
                break;
            }
        }

        return returnlookUpItemInfo;
    }

    /**
     * Finds collectibles that use the lookup item: through a join chain collectible to link table
     * to lookup row filtered by id, or one query per direct column.
     */
    List<Collectible> getCollectiblesForLookUpItem(LookUpItem lookUpItem)
    {
        List<Collectible> collectibles = new ArrayList<>();

        LookUpItemInfo lookUpItemInfo = getLookUpInfoForLookUpItemClass(lookUpItem.getClass());
        if (lookUpItemInfo == null) {
            String error = "Could not find lookupitem info for class: " + lookUpItem.getClass().getName();
            Log.d(LOG, error);
            return collectibles;
        }

        if (lookUpItemInfo.mManyToManyClass != null) {
            try {
                QueryBuilder itemQb = getDaoForClass(getCollectibleClass()).queryBuilder();

                Dao dao = getDaoForClass(lookUpItem.getClass());
                QueryBuilder qb = dao.queryBuilder();
                Where where = qb.where();
                where.eq("id", lookUpItem.getId());

                QueryBuilder m2mQb = getDaoForClass(lookUpItemInfo.mManyToManyClass).queryBuilder();

                // Chaining both left joins filters collectibles to those linked to this lookup id.
                itemQb.leftJoin(m2mQb);
                m2mQb.leftJoin(qb);

                collectibles.addAll(itemQb.query());

            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        } else {
            try {
                // Results of each column query are appended, so a collectible referencing the item
                // in two columns appears twice.
                for (String columnName : ListUtils.emptyIfNull(lookUpItemInfo.mCollectibleColumnNames)) {
                    QueryBuilder qb = getDaoForClass(getCollectibleClass()).queryBuilder();
                    Where where = qb.where();
                    where.eq(columnName, lookUpItem.getId());

                    collectibles.addAll(qb.query());
                }
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }

        return collectibles;
    }

    /**
     * Counts uses of a lookup item: link rows pointing to it, or the sum of per-column matches; an
     * item in column A of 3 rows and column B of 2 rows gives 5, a row matching both counted
     * twice.
     */
    public int countUsage(LookUpItem lookUpItem)
    {
        final Int usecount = new Int();

        LookUpItemInfo lookUpItemInfo = getLookUpInfoForLookUpItemClass(lookUpItem.getClass());
        if (lookUpItemInfo == null) {
            Log.e(LOG, "Couldn't find lookupiteminfo!");
            throw new Error();
        }

        if (lookUpItemInfo.mManyToManyClass != null) {
            try {
                // The lookup DAO only serves as a runner for the raw count query; the count itself
                // reads the link table.
                Dao dao = getDaoForClass(lookUpItemInfo.mLookUpItemClass);
                String rawCountString = "SELECT count(collectible_id)" +
                                        " FROM " +
                                        lookUpItemInfo.mManyToManyTableName +
                                        " WHERE lookupitem_id = " +
                                        lookUpItem.getId();

                loopCursorForFirst(dao, rawCountString, new CursorLooper() {
                    @Override
                    public void iterate(int i, @NonNull WrappedCursor cursor)
                    {
                        usecount.mInt += cursor.getInt(0);
                    }
                });

            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        } else {
            for (String columnName : ListUtils.emptyIfNull(lookUpItemInfo.mCollectibleColumnNames)) {
                try {
                    Dao dao = getDaoForClass(lookUpItemInfo.mLookUpItemClass);
                    String rawCountString = "SELECT count(id)" +
                                            " FROM " +
                                            getCollectibleTableName() +
                                            " WHERE " +
                                            columnName +
                                            " = " +
                                            lookUpItem.getId();

                    loopCursorForFirst(dao, rawCountString, new CursorLooper() {
                        @Override
                        public void iterate(int i, @NonNull WrappedCursor cursor)
                        {
                            usecount.mInt += cursor.getInt(0);
                        }
                    });

                } catch (java.sql.SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        return usecount.mInt;
    }

    /**
     * Deletes a lookup item and its links, then saves every affected collectible as dirty;
     * affected collectibles are gathered first because the lookup query cannot find them once
     * links are removed.
     */
    public void deleteLookUpItemAndMarkCollectiblesDirty(LookUpItem lookUpItem)
    {
        Log.d(LOG, "Deleting lookupitem: " + lookUpItem.getDisplayName());

        LookUpItemInfo lookUpItemInfo = getLookUpInfoForLookUpItemClass(lookUpItem.getClass());
        if (lookUpItemInfo == null) {
            throw new Error("Couldn't find lookupiteminfo!");
        }

        // delete & remove lookup item/collectible connections, in order to do this, we need to mark collectible dirty

        List<Collectible> collectibles;
        if (lookUpItemInfo.mManyToManyClass != null) {
            collectibles = getCollectiblesForLookUpItem(lookUpItem);

            doAdditionalMarkingForModificationsToLookUpItem(lookUpItem);

            SQLiteDatabase db = getWritableDatabase();
            // Removes link rows with a bound id argument before the item row itself is deleted.
            int count = db.delete(lookUpItemInfo.mManyToManyTableName, "lookupitem_id = ?", new String[] { String.valueOf(lookUpItem.getId()) } );
            Log.d(LOG, "Number of deleted many to many: " + count);

            try {
                Dao dao = getDaoForClass(lookUpItem.getClass());

                lookUpItem.prepareForDelete(mFilePathHelper);
                dao.delete(lookUpItem);

            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }

            for (Collectible collectible : collectibles) {
                // Each collectible is reloaded so the save writes its current state without the
                // removed link, and saveCollectibleChanges with summarise refreshes its search
                // fields.
                Collectible c = getCollectible(collectible.getId());
                c.setDirty(true);
                saveCollectibleChanges(c, true, true);
            }

        } else { // NON many-to-many link

            collectibles = getCollectiblesForLookUpItem(lookUpItem);

            doAdditionalMarkingForModificationsToLookUpItem(lookUpItem);

            SQLiteDatabase db = getWritableDatabase();
            // Direct links are cleared by setting each referencing column to NULL.
            for (String columnName : lookUpItemInfo.mCollectibleColumnNames) {
                ContentValues cv = new ContentValues();
                cv.putNull(columnName);
                db.update(getCollectibleTableName(), cv, columnName + " = ?", new String[] { String.valueOf(lookUpItem.getId()) });
            }

            try {
                Dao dao = getDaoForClass(lookUpItem.getClass());
                lookUpItem.prepareForDelete(mFilePathHelper);
                dao.delete(lookUpItem);

            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }

            for (Collectible collectible : collectibles) {
                Collectible c = getCollectible(collectible.getId());
                // update and mark dirty
                c.setDirty(true);
                saveCollectibleChanges(c, true, true);
            }
        }
    }

    /**
     * Folds the listed lookup items into mergetarget: references are repointed to the target's id,
     * the merged rows are deleted, and every affected collectible is saved dirty.
     */
    @SuppressWarnings("unchecked")
    public void merge(List<LookUpItem> items, LookUpItem mergetarget)
    {
        LookUpItemInfo lookUpItemInfo = getLookUpInfoForLookUpItemClass(mergetarget.getClass());
        if (lookUpItemInfo == null) {
            Log.e(LOG, "Couldn't find lookupiteminfo!");
            throw new Error("Couldn't find lookupiteminfo!");
        }

        List<Collectible> modifiedcollectibles = new ArrayList<>();

        if (lookUpItemInfo.mManyToManyClass == null) {

            // gather all collectibles first

            for (LookUpItem lookUpItem : items) {
                // Items are compared to the target by id, so the target may appear in the list
                // without being deleted.
                if (lookUpItem.getId() == mergetarget.getId()) {
                    continue; // do nothing with the mergetarget of course
                }

                modifiedcollectibles.addAll(getCollectiblesForLookUpItem(lookUpItem));
                
                doAdditionalMarkingForModificationsToLookUpItem(lookUpItem);

                SQLiteDatabase db = getWritableDatabase();
                for (String columnName : ListUtils.emptyIfNull(lookUpItemInfo.mCollectibleColumnNames)) {
                    // Repoints every row of each direct column from the old id to the target id,
                    // for example SET column = 12 WHERE column = 7.
                    String updateClause =
                            "UPDATE " +
                            getCollectibleTableName() +
                            " SET " +
                            columnName +
                            " = " +
                            mergetarget.getId() +
                            " WHERE " +
                            columnName +
                            " = " +
                            lookUpItem.getId();
                    db.execSQL(updateClause);
                }

                try {
                    // Rows are deleted with the target's DAO, which assumes every listed item is
                    // the target's class.
                    Dao dao = getDaoForClass(mergetarget.getClass());
                    dao.delete(lookUpItem);
                } catch (java.sql.SQLException e) {
                    e.printStackTrace();
                }
            }
        } else {
            for (LookUpItem lookUpItem : items) {
                if (lookUpItem.getId() == mergetarget.getId()) {
                    continue; // do nothing with the mergetarget of course
                }

                modifiedcollectibles.addAll(getCollectiblesForLookUpItem(lookUpItem));
                
                doAdditionalMarkingForModificationsToLookUpItem(lookUpItem);

                // change many to many lookupitem_id to mergetarget id

                SQLiteDatabase db = getWritableDatabase();
                // Repointed links can duplicate an existing target link for the same collectible,
                // which the cleanup below removes.
                String updateStatement = "UPDATE " +
                                         lookUpItemInfo.mManyToManyTableName +
                                         " SET lookupitem_id = " +
                                         mergetarget.getId() +
                                         " WHERE lookupitem_id = " +
                                         lookUpItem.getId();
                db.execSQL(updateStatement);

                try {
                    Dao dao = getDaoForClass(mergetarget.getClass());
                    dao.delete(lookUpItem);
                } catch (java.sql.SQLException e) {
                    e.printStackTrace();
                }
            }

            // begin cleanup! delete duplicates!

            String duplicate_deleteString = "DELETE FROM " +
                                            lookUpItemInfo.mManyToManyTableName +
                                            " WHERE id NOT IN (SELECT max(id) FROM " +
                                            lookUpItemInfo.mManyToManyTableName +
                                            " GROUP BY collectible_id, lookupitem_id)";

            // Keeps the highest link id per collectible and lookup pair: links 4 and 9 both
            // joining collectible 7 to the target leave only 9.
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL(duplicate_deleteString);
        }

        // for each collectible id, set it to dirty !

        for (Collectible modifiedcollectible : modifiedcollectibles) {
            // A collectible gathered for several merged items is reloaded and saved once per
            // occurrence.
            Collectible c = getCollectible(modifiedcollectible.getId()); // get updated collectible within this context, dont modify the object from the list
            c.setDirty(true);
            saveCollectibleChanges(c, true, true);
        }
    }

    /**
     * Deletes the given lookup rows on a background thread after prepareForDelete; didComplete is
     * posted whether or not the deletion succeeded.
     */
    @SuppressWarnings("unchecked")
    public void deleteLookupItems(final Class<? extends LookUpItem> lookupItemClass, final List<? extends LookUpItem> lookUpItems,
                                  final Database.GenericEmptyResultListener listener)
    {
        final Handler mainThreadHandler = new Handler();
        new Thread(new Runnable() {
            public void run()
            {
                try {
                    Dao dao = getDaoForClass(lookupItemClass);

                    for (LookUpItem lookUpItem : lookUpItems) {
                        lookUpItem.prepareForDelete(mFilePathHelper);
                        dao.delete(lookUpItem);
                    }

                } catch (java.sql.SQLException e) {
                    e.printStackTrace();
                }

                mainThreadHandler.post(new Runnable() {
                    @Override public void run()
                    {
                        listener.didComplete();
                    }
                });
            }
        }).start();
    }

    /**
     * Fetches the class's lookup items asynchronously, then counts usage of each on another
     * background thread and reports those with a count of 0.
     */
    public void findObsoleteItems(final Class<? extends LookUpItem> lookUpClass, final Database.LookupItemsResultListener listener)
    {
        getLookupItems(lookUpClass, new Database.OnLookupItemFetchListener() {
            @Override
            public void onWillFetchLookupItems()
            {
            }

            @Override
            public void onDidFetchLookupItems(@NonNull final Set<? extends LookUpItem> lookUpItems)
            {
                final Handler mainThreadHandler = new Handler();
                new Thread(new Runnable() {
                    @SuppressWarnings("unchecked")
                    public void run()
                    {
                        final List<LookUpItem> obsoleteItems = new ArrayList<>();

                        for (LookUpItem lookUpItem : lookUpItems) {
                            int count = countUsage(lookUpItem);
                            if (count == 0) {
                                obsoleteItems.add(lookUpItem);
                            }
                        }

                        mainThreadHandler.post(new Runnable() {
                            @Override public void run()
                            {
                                listener.didReturn(obsoleteItems);
                            }
                        });
                    }
                }).start();
            }

        });
    }

    /**
     * One query per name, so results follow the input order and names without a matching row are
     * skipped.
     */
    @SuppressWarnings("unchecked")
    public List<LookUpItem> getLookupItems(List<String> displaynames, Class<? extends LookUpItem> lookUpClass)
    {
        List<LookUpItem> returnitems = new ArrayList<>();
        try {
            Dao dao = getDaoForClass(lookUpClass);
            for (String displayname : ListUtils.emptyIfNull(displaynames)) {
                QueryBuilder qb = dao.queryBuilder();
                Where where = qb.where();
                SelectArg sa = new SelectArg(displayname);
                where.eq("displayname", sa);

                LookUpItem item = (LookUpItem)qb.queryForFirst();
                if (item != null) {
                    returnitems.add(item);
                }
            }

        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }

        return returnitems;
    }

    /**
     * Fetches items whose display name is in the list, with bound arguments, using one IN query
     * per chunk; 60 names give three queries of 25, 25 and 10.
     */
    @SuppressWarnings("unchecked")
    public List<LookUpItem> fetchLookupItems(Class<? extends LookUpItem> lookUpClass, List<String> displaynames)
    {
        List<LookUpItem> returnitems = new ArrayList<>();
        List<SelectArg> args = new ArrayList<>();

        for (String displayname : displaynames) {
            args.add(new SelectArg(displayname));
        }

        try {
            Dao dao = getDaoForClass(lookUpClass);

            // query 25 args per run

            List<List<SelectArg>> partitions = ListUtils.partition(args, 25);
            for (List<SelectArg> partition : partitions) {

                QueryBuilder qb = dao.queryBuilder();
                Where where = qb.where();
                where.in("displayname", partition);

                // Each chunk's order is decided by the database, and names with no row simply add
                // nothing.
                List<LookUpItem> results = qb.query();
                for (LookUpItem result : results) {
                    returnitems.add(result);
                }
            }

        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }

        return returnitems;
    }

    /**
     * Ids of all collectibles, read as raw column 0 in query order.
     */
    @SuppressWarnings("unchecked")
    public TIntList getAllCollectibleIDs()
    {
        final TIntList uniqueIDs = new TIntArrayList();

        try {
            Dao collectibleDao = getDaoForClass(getMainCollectibleClass());
            QueryBuilder qb = collectibleDao.queryBuilder();
            qb.selectRaw("id");

            loopCursorForQuery(collectibleDao, qb, new CursorLooper() {
                        @Override
                        public void iterate(int index, @NonNull WrappedCursor cursor)
                        {
                            uniqueIDs.add(cursor.getInt(0));
                        }
                    });

        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }

        return uniqueIDs;
    }

    /**
     * Non-empty clzID values deduplicated through a HashSet, so the returned order is unspecified.
     */
    @SuppressWarnings("unchecked")
    List<String> getAllUniqueClzIdsInDatabase()
    {
        final Set<String> uniqueClzIdSet = new HashSet<>();

        try {
            Dao collectibleDao = getDaoForClass(getMainCollectibleClass());
            QueryBuilder qb = collectibleDao.queryBuilder();
            qb.selectRaw("clzID");

            loopCursorForQuery(collectibleDao, qb, new CursorLooper() {
                @Override
                public void iterate(int index, @NonNull WrappedCursor cursor)
                {
                    String clzid = cursor.getString(0);
                    if (!TextUtils.isEmpty(clzid)) {
                        uniqueClzIdSet.add(clzid);
                    }
                }
            });

        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }

        return new ArrayList<>(uniqueClzIdSet);
    }

    /**
     * Fetches every collectible id, then runs one UPDATE per id setting a newly generated
     * connectHash.
     */
    public void generateConnectHashesForAllCollectiblesIfEmpty()
    {
        SQLiteDatabase db;

        for (int id : getAllCollectibleIDs().toArray()) {
            String sql = "UPDATE " +
                         mAppConstants.getCollectibleTableName() +
                         " SET connectHash = '" +
                         CLZStringUtils.getNewConnectHash() +
                         "' WHERE id = '" +
                         id +
                         "'";

            db = getWritableDatabase();
            db.execSQL(sql);
        }
    }

    /**
     * Reads frontCoverLargePath for the id; null when no row matches, and with several rows the
     * last one read wins.
     */
    @SuppressWarnings("unchecked")
    public String getFrontCoverPathForCollectibleId(String collectibleId)
    {
        final NonFinalString nStr = new NonFinalString();

        try {
            Dao collectibleDao = getDaoForClass(getMainCollectibleClass());

            QueryBuilder qb = collectibleDao.queryBuilder();
            qb.selectRaw("frontCoverLargePath");

            Where where = qb.where();
            where.eq("id", collectibleId);

            loopCursorForQuery(collectibleDao, qb, new CursorLooper() {
                        @Override public void iterate(int index, @NonNull WrappedCursor cursor)
                        {
                            nStr.string = cursor.getString(0);
                        }
             });

        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }

        return nStr.string;
    }

    /**
     * Same lookup as the front cover, reading backCoverPath instead.
     */
    @SuppressWarnings("unchecked")
    public String getBackCoverPathForCollectibleId(String collectibleId)
    {
        final NonFinalString nStr = new NonFinalString();

        try {
            Dao collectibleDao = getDaoForClass(getMainCollectibleClass());

            QueryBuilder qb = collectibleDao.queryBuilder();
            qb.selectRaw("backCoverPath");

            Where where = qb.where();
            where.eq("id", collectibleId);

            loopCursorForQuery(collectibleDao, qb, new CursorLooper() {
                        @Override public void iterate(int index, @NonNull WrappedCursor cursor)
                        {
                            nStr.string = cursor.getString(0);
                        }
                    });

        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }

        return nStr.string;
    }

    /**
     * Linear scan of all sub-collections for an exact hash match; null for an empty or unknown
     * hash.
     */
    SubCollectionBase getSubCollectionForHash(String hash)
    {
        if (TextUtils.isEmpty(hash)) {
            return null;
        }

        List<? extends SubCollectionBase> subCollections = getSubCollections();
        for (SubCollectionBase subCollectionBase : subCollections) {
            if (hash.equals(subCollectionBase.getHash())) {
                return subCollectionBase;
            }
        }
        return null;
    }

    /**
     * Subclass hooks listing sub-collections and creating the default one that
     * ensureValidCollection relies on.
     */
    abstract <T extends SubCollectionBase> List<T> getSubCollections();
    abstract SubCollectionBase insertDefaultSubCollection();

    /**
     * Creates and stores a default-constructed row of the class; null for a null class or SQL
     * failure.
     */
    public <T> T insertDBObject(Class<T> clazz)
    {
        if (clazz == null) {
            return null;
        }

        try {
            Dao<T, Integer> collectibleDao = (Dao<T, Integer>) getDaoForClass(clazz);

            T dbObject;
            try {
                dbObject = clazz.newInstance();
            } catch (IllegalAccessException | InstantiationException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }

            collectibleDao.create(dbObject);
            return dbObject;
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * In the background, deletes the sub-collection's collectibles, recording each in the deleted
     * table first, then the sub-collection row itself, and posts didComplete afterwards.
     */
    void removeSubCollection(final SubCollectionBase subCollection, final Database.GenericEmptyResultListener listener)
    {
        final Handler mainThreadHandler = new Handler();
        new Thread(() -> {
            try {
                // The sub-collection clause comes from this hash resolving through
                // getSubCollectionForHash, and passing all statuses adds no status clause.
                CollectibleQueryBuilder queryBuilder = getFilteredCollectibleQueryBuilder(
                        new DatabaseFilter(CollectionStatus.allStatuses(), "", subCollection.getHash(), null));

                QueryBuilder collectibleQb = queryBuilder.queryBuilder;
                queryBuilder.finishWhere();

                for (Collectible collectible : (List<Collectible>) collectibleQb.query()) {
                    addToDeleted(collectible);
                    deleteCollectible(collectible);
                }

                List<Integer> ids = new ArrayList<>();
                ids.add(subCollection.getId());

                Dao<SubCollectionBase, Integer> subCollectionDao = (Dao<SubCollectionBase, Integer>) getDaoForClass(getSubCollectionClass());
                subCollectionDao.deleteIds(ids);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }

            mainThreadHandler.post(() -> listener.didComplete());
        }).start();
    }

    /**
     * Moves every collectible of one sub-collection to another, marking each dirty with a fresh
     * modified date, then deletes the emptied sub-collection row.
     */
    void mergeSubCollections(SubCollectionBase fromSubCollection, SubCollectionBase toSubCollection)
    {

        try {
            CollectibleQueryBuilder queryBuilder = getFilteredCollectibleQueryBuilder(
                    new DatabaseFilter(CollectionStatus.allStatuses(), "", fromSubCollection.getHash(), null));

            QueryBuilder collectibleQb = queryBuilder.queryBuilder;
            queryBuilder.finishWhere();

            for (Collectible collectible : (List<Collectible>) collectibleQb.query()) {
                collectible.setSubCollection(toSubCollection);
                collectible.setDirty(true);
                saveCollectibleChanges(collectible, false, true);
            }

            List<Integer> ids = new ArrayList<>();
            ids.add(fromSubCollection.getId());

            Dao<SubCollectionBase, Integer> subCollectionDao = (Dao<SubCollectionBase, Integer>) getDaoForClass(getSubCollectionClass());
            subCollectionDao.deleteIds(ids);
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Per chunk of ids, one update sets subcollection_id and a second sets the dirty flag for the
     * same rows.
     */
    void moveToCollection(TIntList ids, SubCollectionBase subCollection)
    {
        List<TIntList> splitIds = TIntListUtils.splitList(ids, MAX_IDS_IN_SQLITE_STATEMENT); //query max N at once

        try {
            Dao collectibleDao = getDaoForClass(getCollectibleClass());

            for (TIntList partition : splitIds) {
                UpdateBuilder updateBuilder = collectibleDao.updateBuilder();
                updateBuilder.where().raw(compileColumns(getCollectibleTableName(), "id") + " in (" + TIntListUtils.commaSeparatedString(partition) + ")");
                updateBuilder.updateColumnValue("subcollection_id", subCollection.getId());
                updateBuilder.update();

                UpdateBuilder updateBuilder2 = collectibleDao.updateBuilder();
                updateBuilder2.where().raw(compileColumns(getCollectibleTableName(), "id") + " in (" + TIntListUtils.commaSeparatedString(partition) + ")");
                updateBuilder2.updateColumnValue("dirty", true);
                updateBuilder2.update();
            }
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * When the stored current hash matches no sub-collection, makes sure the default "CLZ-0000"
     * one exists and stores it as current.
     */
    void ensureValidCollection()
    {
        if (getSubCollectionForHash(mPrefs.getCurrentCollectionHash()) == null) {
            String defaultHash = "CLZ-0000"; // default

            if (getSubCollectionForHash(defaultHash) == null) {
                insertDefaultSubCollection();
            }

            mPrefs.setCurrentCollectionHash(defaultHash); // in order to ensure it gets set when we get here
        }
    }

    /**
     * A null list gives an empty result instead of throwing.
     */
    List<String> getClzIdsForPartialResults(List<PartialResult> partialResults)
    {
        if (partialResults == null) {
            return new ArrayList<>();
        }

        TIntList ids = PartialResult.getIdListFromPartialResults(partialResults);
        return getClzIdsForCollectibleIds(ids);
    }

    /**
     * Looks up clzID values for the ids in chunks of 50 and deduplicates them, so the order is
     * unspecified; an empty list on failure.
     */
    @SuppressWarnings("unchecked")
    List<String> getClzIdsForCollectibleIds(final TIntList collectibleIds)
    {
        List<TIntList> splitIds = TIntListUtils.splitList(collectibleIds, 50);

        try {
            final Dao collectibleDao = getDaoForClass(getCollectibleClass());
            final Set<String> returnIds = new HashSet<>();

            for (TIntList partition : splitIds) {
                QueryBuilder qb = collectibleDao.queryBuilder();
                qb.selectRaw("clzID");
                qb.where().raw(compileColumns(getCollectibleTableName(), "id") + " in (" + TIntListUtils.commaSeparatedString(partition) + ")");

                loopCursorForQuery(collectibleDao, qb, new CursorLooper() {
                    @Override
                    public void iterate(int index, @NonNull WrappedCursor cursor)
                    {
                        returnIds.add(cursor.getString(0));
                    }
                });
            }

            return new ArrayList<>(returnIds);

        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    /**
     * Every collectible whose clzID equals the given value; an empty list on failure.
     */
    @SuppressWarnings("unchecked")
    List<Collectible> getCollectiblesWithClzId(String clzID)
    {
        List<Collectible> collectibles = new ArrayList<>();

        try {
            QueryBuilder collectibleQb = getDaoForClass(getCollectibleClass()).queryBuilder();
            collectibleQb.where().eq("clzID", clzID);
            collectibles.addAll(collectibleQb.query());
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
        return collectibles;
    }


    /**
     * Returns the ids from parameter ids that have a clzID above 0
     */
    @SuppressWarnings("unchecked")
    TIntList getLinkedCollectibledIdsFor(TIntList ids)
    {
        // A NULL clzID is read by getInt as 0, so such rows are treated as not linked.
        final TIntArrayList returnIds = new TIntArrayList();
        List<TIntList> splitList = TIntListUtils.splitList(ids, MAX_IDS_IN_SQLITE_STATEMENT);

        try {
            for (TIntList partition : splitList) {
                Dao dao = getDaoForClass(getCollectibleClass());
                QueryBuilder qb = dao.queryBuilder();
                qb.where().raw(compileColumns(getCollectibleTableName(), "id") + " in (" + TIntListUtils.commaSeparatedString(partition) + ")");
                qb.selectRaw(compileColumns(getCollectibleTableName(), "id"), compileColumns(getCollectibleTableName(), "clzID"));

                loopCursorForQuery(dao, qb, new CursorLooper() {
                    @Override
                    public void iterate(int index, @NonNull WrappedCursor cursor)
                    {
                        int id = cursor.getInt(0);
                        if (cursor.getInt(1) > 0) {
                            returnIds.add(id);
                        }
                    }
                });
            }

        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }

        return returnIds;
    }

    /**
     * Loads full collectibles for the ids chunk by chunk; chunk results are appended in order and
     * missing ids add nothing.
     */
    @SuppressWarnings("unchecked")
    List<Collectible> getCollectiblesWithCollectibleIds(TIntList ids)
    {
        List<Collectible> returnCollectibles = new ArrayList<>();
        List<TIntList> splitList = TIntListUtils.splitList(ids, MAX_IDS_IN_SQLITE_STATEMENT);

        try {
            for (TIntList partition : splitList) {

                Dao dao = getDaoForClass(getCollectibleClass());
                QueryBuilder qb = dao.queryBuilder();
                qb.where().raw(compileColumns(getCollectibleTableName(), "id") + " in (" + TIntListUtils.commaSeparatedString(partition) + ")");
                List<Collectible> collectibles = qb.query();
                returnCollectibles.addAll(collectibles);
            }

        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }

        return returnCollectibles;
    }

    /**
     * Returns the collectibles for parameter ids that have a clzID of 0 or null
     */
    @SuppressWarnings("unchecked")
    public List<Collectible> getUnlinkedCollectiblesWithCollectibleIds(TIntList ids)
    {
        // Same chunked loading as getCollectiblesWithCollectibleIds, restricted by the raw clause
        // to rows whose clzID is 0 or NULL.
        List<Collectible> returnCollectibles = new ArrayList<>();
        List<TIntList> splitList = TIntListUtils.splitList(ids, MAX_IDS_IN_SQLITE_STATEMENT);

        try {
            for (TIntList partition : splitList) {
                Dao dao = getDaoForClass(getCollectibleClass());
                QueryBuilder qb = dao.queryBuilder();

                String rawQuery = compileColumns(getCollectibleTableName(), "id") + " in (" +
                        TIntListUtils.commaSeparatedString(partition) +
                        ") AND (" +
                        compileColumns(getCollectibleTableName(), "clzID") +
                        " = 0 OR " +
                        compileColumns(getCollectibleTableName(), "clzID") + " is null)";

                qb.where().raw(rawQuery);

                List<Collectible> collectibles = qb.query();
                returnCollectibles.addAll(collectibles);
            }

        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }

        return returnCollectibles;
    }

    /**
     * generate new, different connect hashes
     */
    @SuppressWarnings("unchecked")
    public void regenerateGuids()
    {
        // Loads every collectible and updates each separately with a newly generated connectHash.
        try {
            Dao collectibleDao = getDaoForClass(getMainCollectibleClass());
            List<Collectible> collectibles = collectibleDao.queryBuilder().query();

            for (Collectible collectible : collectibles) {
                collectible.setConnectHash(CLZStringUtils.getNewConnectHash());
                collectibleDao.update(collectible);
            }
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts rows with this exact display name; a failed query returns true, so an error counts as
     * the item existing.
     */
    @SuppressWarnings("unchecked")
    boolean lookUpItemExists(String item, Class<? extends LookUpItem> lookUpClass)
    {
        int count = 0;

        try {
            Dao dao = getDaoForClass(lookUpClass);
            QueryBuilder qb = dao.queryBuilder();
            Where where = qb.where();
            SelectArg sa = new SelectArg(item);
            where.eq("displayname", sa);
            count = (int)qb.countOf();
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
            return true;
        }

        return (count >= 1);
    }

    /**
     * Queries by id and returns the first match, or null when none exists or the query fails.
     */
    @SuppressWarnings("unchecked")
    LookUpItem getLookUpItemWithId(int id, Class<? extends LookUpItem> lookUpClass)
    {
        LookUpItem lookUpItem = null;

        try {
            Dao dao = getDaoForClass(lookUpClass);
            QueryBuilder qb = dao.queryBuilder();
            Where where = qb.where();
            where.eq("id", id);

            List<LookUpItem> list = qb.query();
            if (list.size() > 0) {
                lookUpItem = list.get(0);
            }

        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }

        return lookUpItem;
    }

    /**
     * Configure parameter queryBuilder to get {@link PartialResult}s from parameter idList
     *
     * @param queryBuilder not null
     * @param sortOption not null
     * @param idList not null
     */
    public abstract void configureQueryBuilderForPartialResults(@NonNull QueryBuilder<? extends Collectible, Integer> queryBuilder,
                                                                @NonNull SortOption sortOption,
                                                                @NonNull
                                                                TIntList idList);
}
