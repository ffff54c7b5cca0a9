/*
 * Wraps one shared DatabaseHelper and forwards almost every request to it, so callers never hold
 * the helper themselves. Nearly every public method first calls ensureValidInstance, which obtains
 * the helper from OpenHelperManager on first use and swaps in a new one whenever the current one
 * reports it is closed. The helper lives in a static field, so all Database objects in the process
 * share it and each re-acquisition affects every one of them. A few methods work alone:
 * needsUpgrade reads the SQLite file's version directly, ExistIds groups database ids by
 * collection status, and performInTransaction runs a block inside one write transaction.
 */
package com.renvinia.android.database;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.renvinia.android.AppConstants;
import com.renvinia.android.ClzId;
import com.renvinia.android.CoreSearchResult;
import com.renvinia.android.entity.Collectible;
import com.renvinia.android.entity.DeletedBase;
import com.renvinia.android.entity.LookUpItem;
import com.renvinia.android.entity.SubCollectionBase;
import com.renvinia.android.entity.manytomany.ManyToMany;
import com.renvinia.android.enums.CollectionStatus;
import com.renvinia.android.iap.License;
import com.renvinia.android.sorting.SortOption;
import com.renvinia.android.sorting.SortSettings;
import com.renvinia.android.util.FilePathHelper;
import com.renvinia.android.util.Prefs;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;

import gnu.trove.list.TIntList;

import jarjar.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.ListUtils;

public class Database {

  private static final String LOG = "Database";

  public interface OnCollectibleSortListener {
    void willSortCollectibles();
    void didSortCollectibles(List<PartialResult> sortedPartialResults, List<List<PartialResult>> sectionedPartialResults, List<String> sectionTitles2, String legendString);
  }

  public interface OnCollectibleIdSortListener {
    void willSortCollectibles();
    void didSortCollectibles(List<PartialResult> sortedIds);
  }

  public interface OnLookupItemFetchListener {
    void onWillFetchLookupItems();
    void onDidFetchLookupItems(Set<? extends LookUpItem> lookupItems);
  }

  public interface LookupItemsResultListener {
    void didReturn(List<LookUpItem> result);
  }

  public interface GenericEmptyResultListener {
    void didComplete();
  }

  /**
   * Helper class handed to OpenHelperManager.getHelper. The result is cast to DatabaseHelper, so
   * any class given here must produce a DatabaseHelper or ensureValidInstance throws a
   * ClassCastException.
   */
  private Class mClazz = null;  // DatabaseHelper
  private AppConstants mAppConstants;
  private Application mApplication;
  private FilePathHelper mFilePathHelper;
  private Prefs mPrefs;

  /**
   * Static and shared by every Database object. Whichever instance last re-acquired the helper is
   * the one passed to setDependencies, together with that instance's application, paths, constants
   * and prefs.
   */
  protected static DatabaseHelper mDatabaseHelper;

  public Database(Application application, Class clazz, AppConstants appConstants, FilePathHelper filePathHelper, Prefs prefs) {
    mApplication = application;
    mClazz = clazz;
    mAppConstants = appConstants;
    mFilePathHelper = filePathHelper;
    mPrefs = prefs;
  }

  /**
   * Opens the file named "database" read-only and compares its stored SQLite user version with the
   * schema version the app expects. For example, a file version of 5 against an expected 7 returns
   * true. Any exception, such as a missing file, is printed and the method returns false, so a
   * failed check reads as "no upgrade".
   */
  public boolean needsUpgrade() {
    boolean needsUpgrade = false;
    String databasePath = mApplication.getDatabasePath("database").getPath();
    if (!TextUtils.isEmpty(databasePath)) {
      try {
        SQLiteDatabase sqLiteDatabase = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY);
        if (sqLiteDatabase.getVersion() < mAppConstants.getCurrentDatabaseSchemaVersion()) {
          needsUpgrade = true;
        }
        // Closing happens only after the comparison. The handle is opened separately from the
        // shared helper, so it must not be left open here.
        sqLiteDatabase.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return needsUpgrade;
  }

  /**
   * Makes mDatabaseHelper usable for the caller. The first block covers the first use in the
   * process. The second block covers a helper that exists but has been closed. Each block is
   * followed by setDependencies, so every new helper receives this instance's collaborators and a
   * back reference to it.
   */
  protected void ensureValidInstance() {
    if (mDatabaseHelper == null) {
      DatabaseHelper helper = (DatabaseHelper) OpenHelperManager.getHelper(mApplication, mClazz);

      mDatabaseHelper = helper;
      mDatabaseHelper.setDependencies(mApplication, mFilePathHelper, mAppConstants, mPrefs, this);
    }

    if (!mDatabaseHelper.isOpen()) {
      Log.i(LOG, "DatabaseHelper was closed; providing a fresh instance");

      // Releasing before getHelper drops the hold on the closed helper, so OpenHelperManager can
      // hand out a fresh one instead of returning the same closed object.
      OpenHelperManager.releaseHelper();
      DatabaseHelper helper = (DatabaseHelper) OpenHelperManager.getHelper(mApplication, mClazz);

      mDatabaseHelper = helper;
      mDatabaseHelper.setDependencies(mApplication, mFilePathHelper, mAppConstants, mPrefs, Database.this);
    }
  }

  public void getPartialResultsForCollectibleIds(TIntList intCursor, SortOption sortOption, License license, DatabaseHelper.PartialResultsListener partialResultsListener) {
    ensureValidInstance();

    mDatabaseHelper.getPartialResultsForCollectibleIds(intCursor, sortOption, license, partialResultsListener);
  }

  public List<PartialResult> getPartialResultsForCollectibleIds(TIntList intCursor, SortOption sortOption, License license) {
    ensureValidInstance();

    return mDatabaseHelper.getPartialResultsForCollectibleIds(intCursor, sortOption, license);
  }

  /**
   * Unlike its neighbours, this does not call ensureValidInstance. It only works once some earlier
   * call has set the static helper; before that, mDatabaseHelper is null and the call throws a
   * NullPointerException.
   */
  public <T> Dao<T, Integer> getDaoForClass(Class<T> clazz) throws java.sql.SQLException {
    return mDatabaseHelper.getDaoForClass(clazz);
  }

  /**
   * The second ensureValidInstance runs after clearing. If clearDatabase left the helper closed,
   * the next caller still gets an open one.
   */
  public void clearDatabase() {
    ensureValidInstance();

    mDatabaseHelper.clearDatabase();
    ensureValidInstance();
  }

  public Collectible getCollectible(int databaseId) {
    ensureValidInstance();

    if (mDatabaseHelper != null) {
      return mDatabaseHelper.getCollectible(databaseId);
    }
    return null;
  }

  /**
   * partialResult must be non-null; only its id is used, and the lookup goes through the int
   * overload.
   */
  public Collectible getCollectible(PartialResult partialResult) {
    ensureValidInstance();

    int collectibleId = partialResult.getId();
    return getCollectible(collectibleId);
  }

  public Collectible insertNewCollectible() {
    ensureValidInstance();

    return mDatabaseHelper.insertNewCollectible();
  }

  public void enableLookupItemGetOrInsertCache() {
    ensureValidInstance();
    mDatabaseHelper.enableLookupItemCache();
  }

  public void disableLookupItemGetOrInsertCache() {
    ensureValidInstance();
    mDatabaseHelper.disableLookupItemCache();
  }

  public void deleteCollectible(int databaseId) {
    ensureValidInstance();

    mDatabaseHelper.deleteCollectible(databaseId);
  }

  public void deleteCollectible(Collectible collectible) {
    ensureValidInstance();
    mDatabaseHelper.deleteCollectible(collectible);
  }

  public <T extends LookUpItem> T getOrInsertLookUpItem(Class<T> clazz, String name, String parentName, boolean deleteOldCoverImages) {
    ensureValidInstance();

    return mDatabaseHelper.getOrInsertLookUpItem(clazz, name, parentName, deleteOldCoverImages);
  }

  /**
   * Same as the four-argument form, with deleteOldCoverImages set to false.
   */
  public <T extends LookUpItem> T getOrInsertLookUpItem(Class<T> clazz, String name, String parentName) {
    ensureValidInstance();

    return mDatabaseHelper.getOrInsertLookUpItem(clazz, name, parentName, false);
  }

  /**
   * Defaults parentName to null and deleteOldCoverImages to false.
   */
  public <T extends LookUpItem> T getOrInsertLookUpItem(Class<T> clazz, String name) {
    ensureValidInstance();

    return mDatabaseHelper.getOrInsertLookUpItem(clazz, name, null, false);
  }

  public <T extends StringIdentifyableDBObject> T getOrInsertDBObject(Class<T> clazz, String name, String parentName) {
    ensureValidInstance();

    return mDatabaseHelper.getOrInsertDBObject(clazz, name, parentName);
  }

  public <T> T insertDBObject(Class<T> clazz) {
    ensureValidInstance();

    return mDatabaseHelper.insertDBObject(clazz);
  }

  public Map<String, Integer> getAllConnectHashes() {
    ensureValidInstance();

    return mDatabaseHelper.getAllConnectHashes();
  }

  public Collectible getCollectibleForConnectHash(String connectHash) {
    ensureValidInstance();

    return mDatabaseHelper.getCollectibleForConnectHash(connectHash);
  }

  public ConnectionSource getConnectionSource() {
    ensureValidInstance();

    return mDatabaseHelper.getConnectionSource();
  }

  /**
   * Defaults both forSync and saveGUID to true. The three-argument overload below lets callers
   * turn either off.
   */
  public <T extends Collectible> void saveCollectibleChanges(T collectibleMember) {
    ensureValidInstance();

    mDatabaseHelper.saveCollectibleChanges(collectibleMember, true, true);
  }

  public <T extends Collectible> void saveCollectibleChanges(T collectibleMember, boolean forSync, boolean saveGUID) {
    ensureValidInstance();

    mDatabaseHelper.saveCollectibleChanges(collectibleMember, forSync, saveGUID);
  }

  public int getHighestIndexNumberInDatabase() {
    ensureValidInstance();

    return mDatabaseHelper.getHighestIndexNumberInDatabase();
  }

  public <C extends Collectible, L extends LookUpItem, M extends ManyToMany> void insertLookUpItemList(C newCollectible, List<L> lookUpItems, Class<L> lookUpClass, Class<M> manyToManyClass) {
    ensureValidInstance();

    mDatabaseHelper.insertLookUpItemList(newCollectible, lookUpItems, lookUpClass, manyToManyClass);
  }

  public Set<String> getClzIdsForCollectionStatus(Set<CollectionStatus> collectionStatuses, String clzId) {
    ensureValidInstance();

    return mDatabaseHelper.getClzIdsForCollectionStatus(collectionStatuses, clzId);
  }

  /**
   * Collects the database ids of existing collectibles, grouped by collection status. A status key
   * appears in the map only after addId has stored at least one id for it, so every list in the
   * map is non-empty.
   */
  public static class ExistIds {
    private Map<CollectionStatus, List<Integer>> mExistMap = new HashMap<>();

    public ExistIds() {
    }

    /**
     * Concatenates every status's ids into one new list. The order follows HashMap iteration, not
     * any status priority. Duplicates are kept as they were added.
     */
    public List<Integer> getAllExistingIds() {
      List<Integer> allIds = new ArrayList<>();
      Iterator<List<Integer>> iterator = mExistMap.values().iterator();
      while (iterator.hasNext()) {
        List<Integer> existIds = iterator.next();
        allIds.addAll(existIds);
      }
      return allIds;
    }

    /**
     * A null status is silently dropped, so its id does not appear in getAllExistingIds either.
     * Adding the same id twice stores it twice.
     */
    public void addId(int id, CollectionStatus collectionStatus) {
      if (collectionStatus == null) {
        return;
      }
      List<Integer> ids = mExistMap.get(collectionStatus);
      if (ids == null) {
        ids = new ArrayList<>();
        mExistMap.put(collectionStatus, ids);
      }
      ids.add(id);
    }

    /**
     * Returns the highest-priority status that has at least one id. The order is in collection,
     * then wish list, for sale, on order, sold, and finally not in collection. For example, ids
     * stored under SOLD and ON_WISH_LIST give ON_WISH_LIST. With nothing added, it returns null.
     */
    public CollectionStatus getExistCollectionStatus() {
      if (mExistMap.get(CollectionStatus.IN_COLLECTION) != null) {
        return CollectionStatus.IN_COLLECTION;
      } else if (mExistMap.get(CollectionStatus.ON_WISH_LIST) != null) {
        return CollectionStatus.ON_WISH_LIST;
      } else if (mExistMap.get(CollectionStatus.FOR_SALE) != null) {
        return CollectionStatus.FOR_SALE;
      } else if (mExistMap.get(CollectionStatus.ON_ORDER) != null) {
        return CollectionStatus.ON_ORDER;
      } else if (mExistMap.get(CollectionStatus.SOLD) != null) {
        return CollectionStatus.SOLD;
      } else if (mExistMap.get(CollectionStatus.NOT_IN_COLLECTION) != null) {
        return CollectionStatus.NOT_IN_COLLECTION;
      }
      return null;
    }

    /**
     * When the status has ids, this returns the map's own list, so changes the caller makes to it
     * alter this ExistIds. For a null status or one with no ids, it returns a new empty list.
     */
    public List<Integer> getDatabaseIdsForCollectionStatus(CollectionStatus collectionStatus) {
      if (collectionStatus == null) {
        return new ArrayList<>();
      }
      List<Integer> intList = mExistMap.get(collectionStatus);
      if (intList != null) {
        return intList;
      }
      return new ArrayList<>();
    }
  }


  @Deprecated
  public ExistIds getExistingCollectibleIds(CoreSearchResult coreSearchResult, boolean checkOnlyClzIds, String clzIdField) {
    ensureValidInstance();

    return mDatabaseHelper.getExistingCollectibleIds(coreSearchResult, checkOnlyClzIds, clzIdField);
  }

  public ExistIds getExistingCollectibleIds(ClzId clzId, boolean checkOnlyClzIds, String clzIdField) {
    ensureValidInstance();

    return mDatabaseHelper.getExistingCollectibleIds(clzId, checkOnlyClzIds, clzIdField);
  }

  public <L extends LookUpItem> String[] getAutoCompleteValues(Class<L> lookUpClass) {
    ensureValidInstance();

    return mDatabaseHelper.getAutoCompleteValues(lookUpClass);
  }

  public DatabaseHelper getHelper() {
    ensureValidInstance();

    return mDatabaseHelper;
  }

  public int countCollectibles(DatabaseFilter databaseFilter) {
    ensureValidInstance();

    return mDatabaseHelper.countCollectibles(databaseFilter);
  }

  public TIntList getCollectibleIdsForFilter(DatabaseFilter databaseFilter) {
    ensureValidInstance();

    return mDatabaseHelper.getCollectibleIdsForFilter(databaseFilter);
  }

  public List<String> getDirtyGUIDs() {
    ensureValidInstance();

    return mDatabaseHelper.getDirtyGUIDs();
  }

  public List<String> getDeletedGUIDs() {
    ensureValidInstance();

    return mDatabaseHelper.getDeletedGUIDs();
  }

  public DeletedBase getDeletedItemForGUID(String guid) {
    ensureValidInstance();

    return mDatabaseHelper.getDeletedItemForGUID(guid);
  }

  public void deleteDeleteForGUID(String guid) {
    ensureValidInstance();

    mDatabaseHelper.deleteDeleteForGUID(guid);
  }

  public void makeAllDirty() {
    ensureValidInstance();

    mDatabaseHelper.makeAllDirty();
  }

  public void makeAllNonDirty() {
    ensureValidInstance();

    mDatabaseHelper.makeAllNonDirty();
  }

  /**
   * Loads the collectible first, then uses the object overload. Whatever the helper returns for
   * this id, including null, is what gets passed on.
   */
  public void addToDeleted(int databaseId) {
    ensureValidInstance();

    Collectible collectible = mDatabaseHelper.getCollectible(databaseId);
    addToDeleted(collectible);
  }

  public void addToDeleted(Collectible collectibleMember) {
    ensureValidInstance();

    mDatabaseHelper.addToDeleted(collectibleMember);
  }

  public void clearDeletedTable() {
    ensureValidInstance();

    mDatabaseHelper.clearDeletedTable();
  }

  public long getTotalNumberOfCollectibles() {
    ensureValidInstance();

    return mDatabaseHelper.totalNumberOfCollectibles();
  }

  public void sortCollectibles(final List<PartialResult> partialResults, final SortOption sortOption, final boolean isReverseSorted, final SortSettings sortSettings, final Database.OnCollectibleSortListener onCollectibleSortListener) {
    ensureValidInstance();
    mDatabaseHelper.sortCollectibles(partialResults, sortOption, isReverseSorted, sortSettings, onCollectibleSortListener);
  }

  /**
   * Chains two asynchronous steps. It loads partial results for the ids, then sorts them with the
   * same options, and only then calls onCollectibleIdSortListener.didSortCollectibles.
   * willSortCollectibles on the caller's listener fires before loading starts. The inner willLoad
   * and willSortCollectibles callbacks do nothing.
   */
  @Deprecated
  public void sortCollectibleIds(final TIntList intCursor, final SortOption sortOption, final boolean isSortReverse, final SortSettings _sortSettings, final License license, final Database.OnCollectibleIdSortListener onCollectibleIdSortListener) {
    ensureValidInstance();

    onCollectibleIdSortListener.willSortCollectibles();
    getPartialResultsForCollectibleIds(intCursor, sortOption, license, new DatabaseHelper.PartialResultsListener() {
      @Override
      public void willLoad() {
      }

      @Override
      public void didLoad(final List<PartialResult> partialResults) {
        Database.this.sortCollectibles(partialResults, sortOption, isSortReverse, _sortSettings, new OnCollectibleSortListener() {
          @Override
          public void willSortCollectibles() {
          }

          @Override
          public void didSortCollectibles(List<PartialResult> sortedPartialResults, List<List<PartialResult>> sectionedPartialResults, List<String> sectionTitles2, String legendString) {
            onCollectibleIdSortListener.didSortCollectibles(partialResults);
          }
        });
      }
    });
  }

  public String getListHeaderCellString(List<PartialResult> partialResults, DatabaseFilter databaseFilter) {
    ensureValidInstance();
    return mDatabaseHelper.getListHeaderCellString(partialResults, databaseFilter);
  }

  public List<? extends LookUpItem> getLookUpItemsForClass(Class<? extends LookUpItem> clazz) {
    ensureValidInstance();
    return mDatabaseHelper.getLookUpItemsForClass(clazz);
  }

  public void getLookupItems(Class<? extends LookUpItem> clazz, OnLookupItemFetchListener onLookupItemFetchListener) {
    ensureValidInstance();

    mDatabaseHelper.getLookupItems(clazz, onLookupItemFetchListener);
  }

  public void saveLookupItemChanges(LookUpItem lookUpItem) {
    ensureValidInstance();

    mDatabaseHelper.saveLookupItemChanges(lookUpItem);
  }

  public int countUsage(LookUpItem lookUpItem) {
    ensureValidInstance();

    return mDatabaseHelper.countUsage(lookUpItem);
  }

  /**
   * A null or empty deletedItems list returns at once, without reaching the helper.
   */
  public void merge(List<LookUpItem> deletedItems, LookUpItem replaceByItem) {
    ensureValidInstance();
    if (ListUtils.emptyIfNull(deletedItems).size() == 0) {
      return;
    }
    mDatabaseHelper.merge(deletedItems, replaceByItem);
  }

  public void findObsoleteItems(Class<? extends LookUpItem> clazz, LookupItemsResultListener lookupItemsResultListener) {
    ensureValidInstance();

    mDatabaseHelper.findObsoleteItems(clazz, lookupItemsResultListener);
  }

  public List<LookUpItem> getLookupItems(List<String> values, Class<? extends LookUpItem> clazz) {
    ensureValidInstance();

    return mDatabaseHelper.getLookupItems(values, clazz);
  }

  /**
   * Returns null for a null or empty value or a null class, without querying. Otherwise it asks
   * for the single value and keeps the first match, so when several items match, the helper's
   * order decides which one is returned.
   */
  public LookUpItem getLookUpItem(String value, Class<? extends LookUpItem> clazz) {
    ensureValidInstance();

    if (StringUtils.isEmpty(value) || clazz == null) {
      return null;
    }

    List<LookUpItem> items = getLookupItems(Collections.singletonList(value), clazz);
    if (items != null && items.size() > 0) {
      return items.get(0);
    }
    return null;
  }

  public void deleteLookUpItemAndMarkCollectiblesDirty(LookUpItem lookUpItem) {
    ensureValidInstance();

    mDatabaseHelper.deleteLookUpItemAndMarkCollectiblesDirty(lookUpItem);
  }

  public void deleteLookupItems(final Class<? extends LookUpItem> clazz, final List<? extends LookUpItem> lookUpItems, final GenericEmptyResultListener emptyResultListener) {
    ensureValidInstance();

    // The helper's delete runs inside performInTransaction. A failure therefore rolls back every
    // deletion in lookUpItems together rather than leaving some of them removed.
    this.performInTransaction(new TransactionBlock() {
      @Override
      public void transaction() {
        mDatabaseHelper.deleteLookupItems(clazz, lookUpItems, emptyResultListener);
      }
    });
  }

  /**
   * Removes null entries from the caller's own list in place, so the argument is changed. For
   * example, [null, "a"] becomes ["a"] before the query runs. A list that is null, empty, or all
   * nulls returns a new empty list without querying.
   */
  public List<LookUpItem> fetchLookupItems(Class<? extends LookUpItem> clazz, List<String> elements) {
    ensureValidInstance();

    if (elements != null) {
      elements.removeAll(Collections.singleton(null));
      if (elements.size() > 0) {
        return mDatabaseHelper.fetchLookupItems(clazz, elements);
      }
    }
    return new ArrayList<>();
  }

  public TIntList getAllCollectibleIDs() {
    ensureValidInstance();

    return mDatabaseHelper.getAllCollectibleIDs();
  }

  public List<String> getAllUniqueClzIdsInDatabase() {
    ensureValidInstance();

    return mDatabaseHelper.getAllUniqueClzIdsInDatabase();
  }

  public void generateConnectHashesForAllCollectiblesIfEmpty() {
    ensureValidInstance();

    mDatabaseHelper.generateConnectHashesForAllCollectiblesIfEmpty();
  }

  /**
   * Begins a transaction on the writable database, runs the block, and marks the transaction
   * successful only if the block returns normally. endTransaction in finally then commits, or
   * rolls back if that mark was never set. Any exception from the block, checked or unchecked, is
   * rethrown wrapped in an Error, so callers catching Exception will not catch it.
   */
  public void performInTransaction(TransactionBlock transactionBlock) {
    ensureValidInstance();

    mDatabaseHelper.getWritableDatabase().beginTransaction();
    try {
      transactionBlock.transaction();
      mDatabaseHelper.getWritableDatabase().setTransactionSuccessful();
    }
    catch (Exception e) {
      throw new Error(e);
    }
    finally {
      mDatabaseHelper.getWritableDatabase().endTransaction();
    }
  }

  /**
   * Work to run inside performInTransaction. It takes no arguments and returns nothing, so results
   * must be passed out through captured variables.
   */
  public interface TransactionBlock {
    void transaction();
  }

  public String getFrontCoverPathForCollectibleId(String id) {
    ensureValidInstance();
    return mDatabaseHelper.getFrontCoverPathForCollectibleId(id);
  }

  public String getBackCoverPathForCollectibleId(String id) {
    ensureValidInstance();
    return mDatabaseHelper.getBackCoverPathForCollectibleId(id);
  }

  public List<SubCollectionBase> getSubCollections() {
    ensureValidInstance();

    return mDatabaseHelper.getSubCollections();
  }

  /**
   * Scans every sub-collection the helper returns and matches getHash() against guid, so the guid
   * is compared with the hash. It returns the first match, or null if none is found.
   */
  public SubCollectionBase getSubCollection(String guid) {
    ensureValidInstance();

    List<SubCollectionBase> subCollections = mDatabaseHelper.getSubCollections();
    for (SubCollectionBase subCollection : subCollections) {
      if (subCollection.getHash().equals(guid)) {
        return subCollection;
      }
    }
    return null;
  }

  public void removeSubCollection(SubCollectionBase subCollection, GenericEmptyResultListener genericEmptyResultListener) {
    ensureValidInstance();
    mDatabaseHelper.removeSubCollection(subCollection, genericEmptyResultListener);
  }

  public void mergeSubCollections(SubCollectionBase subCollectionTo, SubCollectionBase subCollectionFrom) {
    ensureValidInstance();
    mDatabaseHelper.mergeSubCollections(subCollectionTo, subCollectionFrom);
  }

  public SubCollectionBase getSubCollectionForHash(String hash) {
    ensureValidInstance();
    return mDatabaseHelper.getSubCollectionForHash(hash);
  }

  public SubCollectionBase insertDefaultSubCollection() {
    ensureValidInstance();
    return mDatabaseHelper.insertDefaultSubCollection();
  }

  public void moveToCollection(TIntList collectibleIds, SubCollectionBase subCollection) {
    ensureValidInstance();
    mDatabaseHelper.moveToCollection(collectibleIds, subCollection);
  }

  public void ensureValidCollection() {
    ensureValidInstance();
    mDatabaseHelper.ensureValidCollection();
  }

  public List<String> getClzIdsForPartialResults(List<PartialResult> partialResults) {
    ensureValidInstance();
    return mDatabaseHelper.getClzIdsForPartialResults(partialResults);
  }

  public List<String> getClzIdsForCollectibleIds(TIntList collectibleIds) {
    ensureValidInstance();
    return mDatabaseHelper.getClzIdsForCollectibleIds(collectibleIds);
  }

  public List<Collectible> getCollectiblesWithClzId(String clzId) {
    ensureValidInstance();
    return mDatabaseHelper.getCollectiblesWithClzId(clzId);
  }

  public List<Collectible> getCollectiblesWithCollectibleIds(TIntList collectibleIds) {
    ensureValidInstance();
    return mDatabaseHelper.getCollectiblesWithCollectibleIds(collectibleIds);
  }

  public void prefillDatabaseValues() {
    ensureValidInstance();
    mDatabaseHelper.prefillDatabaseValues();
  }

  public Map<Integer, ClzId> getCollectibleIdClzIdMap() {
    ensureValidInstance();
    return mDatabaseHelper.getCollectibleIdClzIdMap();
  }

  public TIntList getLinkedCollectibledIdsFor(TIntList collectibleIds) {
    ensureValidInstance();
    return mDatabaseHelper.getLinkedCollectibledIdsFor(collectibleIds);
  }

  public void warmUpLookUpItemCache() {
    ensureValidInstance();
    mDatabaseHelper.warmUpLookUpItemCache();
  }

  public List<Collectible> getUnlinkedCollectiblesWithCollectibleIds(TIntList collectibleIds) {
    ensureValidInstance();
    return mDatabaseHelper.getUnlinkedCollectiblesWithCollectibleIds(collectibleIds);
  }

  public void regenerateGuids() {
    ensureValidInstance();
    mDatabaseHelper.regenerateGuids();
  }

  public boolean lookUpItemExists(String value, Class<? extends LookUpItem> clazz) {
    ensureValidInstance();
    return mDatabaseHelper.lookUpItemExists(value, clazz);
  }

  public void doAdditionalMarkingForModificationsToLookUpItem(LookUpItem lookUpItem) {
    ensureValidInstance();
    mDatabaseHelper.doAdditionalMarkingForModificationsToLookUpItem(lookUpItem);
  }

  public List<Collectible> getCollectiblesForLookUpItem(LookUpItem lookUpItem) {
    ensureValidInstance();
    return mDatabaseHelper.getCollectiblesForLookUpItem(lookUpItem);
  }

  public LookUpItem getLookUpItemWithId(int id, Class<? extends LookUpItem> clazz) {
    ensureValidInstance();
    return mDatabaseHelper.getLookUpItemWithId(id, clazz);
  }

  /**
   * Holder for the four results of a synchronous sort. They are the same pieces that
   * OnCollectibleSortListener.didSortCollectibles receives: the flat list, the sectioned lists,
   * the section titles, and a summary string.
   */
  public static class SortedPartialResults {
    public List<PartialResult> partialResults;
    public List<List<PartialResult>> sectionedPartialResults;
    public List<String> sectionTitles;
    public String summary;

    public SortedPartialResults(List<PartialResult> partialResults, List<List<PartialResult>> sectionedPartialResults, List<String> sectionTitles, String summary) {
      this.partialResults = partialResults;
      this.sectionedPartialResults = sectionedPartialResults;
      this.sectionTitles = sectionTitles;
      this.summary = summary;
    }
  }

  /**
   * Blocking counterpart of sortCollectibles. It returns everything in one SortedPartialResults
   * instead of reporting through a listener.
   */
  public SortedPartialResults sortCollectiblesSync(List<PartialResult> allPartialResults, final SortOption sortOption, final boolean isReverseSorted, SortSettings sortSettings) {
    ensureValidInstance();
    return mDatabaseHelper.sortCollectiblesSync(allPartialResults, sortOption, isReverseSorted, sortSettings);
  }
}
