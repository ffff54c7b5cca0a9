/*
 * Defines the abstract base for a stored collection item, whose fields map to ORMLite columns and
 * whose subclasses supply the type-specific XML, search-field and look-up logic. It holds title
 * and sort title, status, prices, purchase date, cover and backdrop file paths, and sync state:
 * the connect hash used as GUID, a dirty flag and a USN. The cover and backdrop setters copy image
 * files into FilePathHelper folders under random UUID names and delete the file they replace, and
 * prepareForDelete removes those files unless the transient flag says to keep them. loadFromXML
 * reads common fields at a VTD bookmark, and the many-to-many helpers read and write link rows
 * through mDatabase, so setDatabase must be called before any of them. The SyncableItem methods
 * pass through to generateConnectXML and updateWithConnectSyncXml, which subclasses implement.
 */
package com.renvinia.android.entity;

import android.content.Context;
import android.text.TextUtils;

import com.renvinia.CLZStringUtils;
import com.renvinia.CLZUtils;
import com.renvinia.XMLStringBuilder;
import com.renvinia.android.add.PrefillData;
import com.renvinia.android.database.Database;
import com.renvinia.android.entity.manytomany.ManyToMany;
import com.renvinia.android.enums.CollectionStatus;
import com.renvinia.android.iap.License;
import com.renvinia.android.search.CoreSearchParameters;
import com.renvinia.android.search.CoreUpdateSettings;
import com.renvinia.android.sync.SyncItem;
import com.renvinia.android.sync.SyncableItem;
import com.renvinia.android.util.FilePathHelper;
import com.renvinia.android.util.ORMLiteUtil;
import com.renvinia.android.util.Prefs;
import com.renvinia.android.util.SaveImage;
import com.renvinia.android.util.VTDHelp;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.ximpleware.BookMark;
import com.ximpleware.NavException;
import com.ximpleware.VTDNav;

import jarjar.org.apache.commons.lang3.StringEscapeUtils;
import jarjar.org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements SyncableItem so the sync layer can read the GUID, dirty flag, XML and cover paths
 * from any subclass; the abstract members below are the parts each subclass must provide.
 */
public abstract class Collectible implements Serializable, SyncableItem {
  private static final String LOG = Collectible.class.getName();

  public static final String COLUMN_NAME_ID = "id";
  public static final String COLUMN_NAME_TITLE = "title";
  public static final String COLUMN_NAME_SORT_TITLE = "sortTitle";
  public static final String COLUMN_NAME_QUANTITY = "quantity";
  public static final String COLUMN_NAME_CLZID = "clzID";
  public static final String COLUMN_NAME_BACKDROP_PATH = "backdropPath";
  public static final String COLUMN_NAME_CONNECT_HASH = "connectHash";
  public static final String COLUMN_NAME_PURCHASE_PRICE = "purchasePrice";
  public static final String COLUMN_NAME_CURRENT_VALUE = "currentValue";
  public static final String COLUMN_NAME_COLLECTION_STATUS = "collectionStatus";
  public static final String COLUMN_NAME_SUBCOLLECTION = "subcollection_id";
  public static final String COLUMN_NAME_SEARCHFIELDS = "searchfields_id";
  public static final String COLUMN_NAME_PURCHASE_DATE_YEAR = "purchaseDateYear";
  public static final String COLUMN_NAME_PURCHASE_DATE_MONTH = "purchaseDateMonth";
  public static final String COLUMN_NAME_PURCHASE_DATE_DAY = "purchaseDateDay";
  public static final String COLUMN_NAME_FRONT_COVER_LARGE_PATH = "frontCoverLargePath";
  public static final String COLUMN_NAME_BACK_COVER_PATH = "backCoverPath";
  public static final String COLUMN_NAME_DIRTY = "dirty";
  public static final String COLUMN_NAME_USN = "usn";
  public static final String COLUMN_NAME_INDEX = "index";
  public static final String COLUMN_NAME_HAS_CUSTOM_COVER = "hasCustomCover";
  public static final String COLUMN_NAME_HAS_CUSTOM_BACK_COVER = "hasCustomBackCover";

  /**
   * The deprecated column names are still mapped by the deprecated fields further down, so the
   * columns keep being read and written.
   */
  @Deprecated
  public static final String COLUMN_NAME_ADDED_DATE_YEAR = "addedDateYear";
  @Deprecated
  public static final String COLUMN_NAME_ADDED_DATE_MONTH = "addedDateMonth";
  @Deprecated
  public static final String COLUMN_NAME_ADDED_DATE_DAY = "addedDateDay";
  @Deprecated
  public static final String COLUMN_NAME_LAST_MODIFIED_DATE_YEAR = "lastModifiedDateYear";
  @Deprecated
  public static final String COLUMN_NAME_LAST_MODIFIED_DATE_MONTH = "lastModifiedDateMonth";
  @Deprecated
  public static final String COLUMN_NAME_LAST_MODIFIED_DATE_DAY = "lastModifiedDateDay";
  @Deprecated
  public static final String COLUMN_NAME_FRONT_COVER_SMALL_PATH = "frontCoverSmallPath";

  /**
   * Marked id = true rather than generated, so the value must be assigned, for example by setId or
   * loadFromXML, before the row is created.
   */
  @DatabaseField(columnName = COLUMN_NAME_ID, id = true)
  protected int id;

  @DatabaseField(columnName = COLUMN_NAME_TITLE)
  protected String title;

  /**
   * Raw sort title as stored; getGeneratedSortTitle derives and caches the normalized form from
   * it.
   */
  @DatabaseField(columnName = COLUMN_NAME_SORT_TITLE)
  private String sortTitle;

  @DatabaseField(columnName = COLUMN_NAME_COLLECTION_STATUS)
  protected CollectionStatus collectionStatus;

  /**
   * Copied by copyFrom along with title and status.
   */
  @DatabaseField(columnName = COLUMN_NAME_QUANTITY)
  protected int quantity;

  @DatabaseField(columnName = COLUMN_NAME_CLZID)
  protected String clzID;

  @DatabaseField(columnName = COLUMN_NAME_BACKDROP_PATH)
  protected String backdropPath;

  /**
   * The hash to determine basic change in the app.
   */
  @DatabaseField(columnName = COLUMN_NAME_CONNECT_HASH, index = true)
  protected String connectHash;

  /**
   * Prices are kept as strings; fixPurchasePrice and fixCurrentValue reduce them to digits and at
   * most two decimals.
   */
  @DatabaseField(columnName = COLUMN_NAME_PURCHASE_PRICE)
  protected String purchasePrice;

  @DatabaseField(columnName = COLUMN_NAME_CURRENT_VALUE)
  protected String currentValue;

  /**
   * With no columnName given, ORMLite uses the field name, which matches the
   * COLUMN_NAME_PURCHASE_DATE_* constants.
   */
  @DatabaseField
  protected int purchaseDateYear;

  @DatabaseField
  protected int purchaseDateMonth;

  @DatabaseField
  protected int purchaseDateDay;

  /**
   * Absolute path of the front cover file; hasFrontCover also checks that the file is really on
   * disk.
   */
  @DatabaseField(columnName = COLUMN_NAME_FRONT_COVER_LARGE_PATH)
  protected String frontCoverLargePath;

  @DatabaseField(columnName = COLUMN_NAME_BACK_COVER_PATH)
  protected String mBackCoverPath;

  /**
   * Set to true by copyFrom and reported to sync through isDirty.
   */
  @DatabaseField(columnName = COLUMN_NAME_DIRTY)
  protected boolean mDirty;

  /**
   * The last sync usn of this item.
   */
  @DatabaseField(columnName = COLUMN_NAME_USN)
  protected int mUSN;

  /**
   * Filled from the "index" element in loadFromXML.
   */
  @DatabaseField(columnName = COLUMN_NAME_INDEX)
  protected int index;

  /**
   * Copied by copyFrom and reported to sync through getCloudV2HasCustomCover.
   */
  @DatabaseField(columnName = COLUMN_NAME_HAS_CUSTOM_COVER)
  private boolean mHasCustomCover;

  @DatabaseField(columnName = COLUMN_NAME_HAS_CUSTOM_BACK_COVER)
  private boolean mHasCustomBackCover;

  /**
   * Not annotated, so it is not persisted: a freshly loaded instance has it null until setDatabase
   * is called, and the many-to-many helpers dereference it.
   */
  protected Database mDatabase;

  /**
   * Transient value to indicate that the original instance is in the process of being deleted and should not delete the
   * images.
   */
  private boolean mTransientLeaveTheCoversAloneExclamationMark;

  /**
   * Only read in clearFrontCovers, which deletes the file it names and clears it.
   */
  @Deprecated
  @DatabaseField(columnName = COLUMN_NAME_FRONT_COVER_SMALL_PATH)
  private String frontCoverSmallPath;

  /**
   * The added and modified date parts are written only through the private setters called by
   * setDateAdded, setDateModified and copyFrom.
   */
  @Deprecated
  @DatabaseField(columnName = COLUMN_NAME_ADDED_DATE_YEAR)
  protected int mAddedDateYear;

  @Deprecated
  @DatabaseField(columnName = COLUMN_NAME_ADDED_DATE_MONTH)
  protected int mAddedDateMonth;

  @Deprecated
  @DatabaseField(columnName = COLUMN_NAME_ADDED_DATE_DAY)
  protected int mAddedDateDay;

  @Deprecated
  @DatabaseField(columnName = COLUMN_NAME_LAST_MODIFIED_DATE_YEAR)
  protected int mLastModifiedDateYear;

  @Deprecated
  @DatabaseField(columnName = COLUMN_NAME_LAST_MODIFIED_DATE_MONTH)
  protected int mLastModifiedDateMonth;

  @Deprecated
  @DatabaseField(columnName = COLUMN_NAME_LAST_MODIFIED_DATE_DAY)
  protected int mLastModifiedDateDay;

  /*
    -----------------------------------
    MISC Constants
    -----------------------------------
   */

  public static final int FRONT_COVER_LARGE_MAX_WIDTH = 600;
  /**
   * Bounds passed to SaveImage.setImage for both front and back covers when the file is not simply
   * copied.
   */
  public static final int FRONT_COVER_LARGE_MAX_HEIGHT = 1000;

  /*
    -----------------------------------
    INIT
    -----------------------------------
   */

  public void setDatabase(@NotNull Database database) {
    mDatabase = database;
  }

  /**
   * Returns null instead of failing when no look-up item is given.
   */
  @Nullable
  protected static String safeGetDisplayName(LookUpItem lookUpItem) {
    String result = null;
    if (lookUpItem != null) {
      result = lookUpItem.getDisplayName();
    }
    return result;
  }

  /**
   * Yields 0 for a null item, an empty name or a non-numeric name; for example "12" gives 12,
   * while "12a" prints a stack trace and gives 0.
   */
  protected static int safeGetDisplayNameInt(LookUpItem lookUpItem) {
    String valueString = safeGetDisplayName(lookUpItem);
    if (!TextUtils.isEmpty(valueString)) {
      try {
        return Integer.parseInt(valueString);
      } catch (NumberFormatException e) {
        e.printStackTrace();
      }
    }
    return 0;
  }

  /**
   * Only the year, month and day arguments are stored; the Date object is not kept.
   */
  public void setDateModified(Date date, int year, int month, int day) {
    setLastModifiedDateYear(year);
    setLastModifiedDateMonth(month);
    setLastModifiedDateDay(day);
  }

  /**
   * Read by prepareForDelete to skip deleting the cover and backdrop files.
   */
  public void setTransientLeaveTheCoversAloneExclamationMark(boolean transientLeaveTheCoversAloneExclamationMark) {
    mTransientLeaveTheCoversAloneExclamationMark = transientLeaveTheCoversAloneExclamationMark;
  }

  /**
   * Creates an empty SearchFields only if none is attached, so an existing one and its values are
   * kept.
   */
  public void prepareDelayedInsertsBuffers() {
    if (searchFields == null) {
      searchFields = new SearchFields();
    }
  }

  /**
   * Copies the template's descriptive fields into this item and marks it dirty, while id, connect
   * hash, prices, current value, backdrop, index and USN are left unchanged.
   */
  public void copyFrom(Collectible template, FilePathHelper filePathHelper) {
    setTitle(template.getTitle());
    setSortTitle(template.getRawSortTitle());
    setCollectionStatus(template.getCollectionStatus());

    // Covers are copied, not moved, under new random names, so the template keeps its own files; a
    // missing file leaves this item's path unchanged.
    if (template.getFrontCoverLargePath() != null && new File(template.getFrontCoverLargePath()).exists()) {
      setFrontCoverFile(new File(template.getFrontCoverLargePath()), true, 0, filePathHelper);
    }
    if (template.getBackCoverPath() != null && new File(template.getBackCoverPath()).exists()) {
      setBackCoverFile(new File(template.getBackCoverPath()), true, filePathHelper);
    }

    setClzID(template.getClzID());
    setDirty(true);
    setPurchaseDateYear(template.getPurchaseDateYear());
    setPurchaseDateMonth(template.getPurchaseDateMonth());
    setPurchaseDateDay(template.getPurchaseDateDay());

    setQuantity(template.getQuantity());

    // The added date is set to now rather than taken from the template, while the last modified
    // date below is copied as is.
    Date date = new Date();
    setDateAdded(date, CLZUtils.getYear(date), CLZUtils.getMonth(date), CLZUtils.getDayOfMonth(date));

    setSubCollection(template.getSubCollection());

    setLastModifiedDateYear(template.mLastModifiedDateYear);
    setLastModifiedDateMonth(template.mLastModifiedDateMonth);
    setLastModifiedDateDay(template.mLastModifiedDateDay);

    setHasCustomCover(template.hasCustomCover());
    setHasCustomBackCover(template.hasCustomBackCover());
  }

  /**
   * Removes the cover files and, if no other item still uses it, the backdrop; with the transient
   * flag set, all files stay on disk.
   */
  public void prepareForDelete() {
    if (!mTransientLeaveTheCoversAloneExclamationMark) {
      clearFrontCovers();
      clearBackCover();
      clearBackdrop();
    }
  }

  /**
   * As with setDateModified, only the year, month and day parts are stored.
   */
  public void setDateAdded(Date date, int year, int month, int day) {
    setAddedDateYear(year);
    setAddedDateMonth(month);
    setAddedDateDay(day);
  }

  @Deprecated
  private void setAddedDateYear(int newYear) {
    mAddedDateYear = newYear;
  }

  @Deprecated
  private void setAddedDateMonth(int newMonth) {
    mAddedDateMonth = newMonth;
  }

  @Deprecated
  private void setAddedDateDay(int newDay) {
    mAddedDateDay = newDay;
  }

  @Deprecated
  private void setLastModifiedDateYear(int newYear) {
    mLastModifiedDateYear = newYear;
  }

  @Deprecated
  private void setLastModifiedDateMonth(int newMonth) {
    mLastModifiedDateMonth = newMonth;
  }

  @Deprecated
  private void setLastModifiedDateDay(int newDay) {
    mLastModifiedDateDay = newDay;
  }

  /*
    -----------------------------------
    GETTERS & SETTERS
    -----------------------------------
   */

  @Nullable
  public SearchFields getSearchFields() {
    return searchFields;
  }

  public void setSearchFields(SearchFields searchFields) {
    this.searchFields = searchFields;
  }

  /**
   * With foreignAutoCreate, ORMLite inserts a SearchFields row that has no id when this item is
   * created; with foreignAutoRefresh, it loads that row whenever this item is read.
   */
  @DatabaseField(columnName = COLUMN_NAME_SEARCHFIELDS, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
  protected SearchFields searchFields;

  @Nullable
  public String getBackdropPath() {
    return backdropPath;
  }

  @Nullable
  public String getFrontCoverLargePath() {
    return frontCoverLargePath;
  }

  @Nullable
  public String getBackCoverPath() {
    return mBackCoverPath;
  }

  /**
   * Changes only the stored path; no file is copied or deleted, unlike setFrontCoverFile.
   */
  public void setFrontCoverLargePath(@Nullable String path) {
    frontCoverLargePath = path;
  }

  public void setBackCoverPath(@Nullable String path) {
    mBackCoverPath = path;
  }

  /**
   * False when the path is empty or when it still points to a file that no longer exists.
   */
  public boolean hasFrontCover() {
    return StringUtils.isNotEmpty(frontCoverLargePath) && new File(frontCoverLargePath).exists();
  }

  public boolean hasBackCover() {
    return StringUtils.isNotEmpty(getBackCoverPath()) && new File(getBackCoverPath()).exists();
  }

  public boolean hasBackdrop() {
    return StringUtils.isNotEmpty(backdropPath) && new File(backdropPath).exists();
  }

  /**
   * This overload always returns an empty string; the abstract overload with an XMLStringBuilder
   * builds the real template.
   */
  @NotNull
  public String toTemplateXML() {
    return "";
  }

  /*
    -----------------------------------
    VTD XML LOADING
    -----------------------------------
   */

  public void loadFromXML(BookMark bookmark) throws NavException {
    // Each block first puts the cursor back on the bookmark, because toElement moves the navigator
    // into the matched child; without the reset, the next lookup would search that child's
    // children. A missing element or one with no text leaves the field as it was, and a
    // non-numeric id, index or status throws NumberFormatException to the caller.
    VTDNav vtdNav = VTDHelp.getNavigatorAtBookMark(bookmark);

    bookmark.setCursorPosition();
    if (vtdNav.toElement(VTDNav.FC, "id")) {
      int idTextIndex = vtdNav.getText();
      if (idTextIndex != -1) {
        id = Integer.parseInt(vtdNav.toString(idTextIndex));
      }
    }

    bookmark.setCursorPosition();
    if (vtdNav.toElement(VTDNav.FC, "sorttitle")) {
      int sorttitleIndex = vtdNav.getText();
      if (sorttitleIndex != -1) {
        sortTitle = StringEscapeUtils.unescapeXml(vtdNav.toString(sorttitleIndex));
      }
    }

    bookmark.setCursorPosition();
    if (vtdNav.toElement(VTDNav.FC, "index")) {
      int indexIndex = vtdNav.getText();
      if (indexIndex != -1) {
        index = Integer.parseInt(vtdNav.toString(indexIndex));
      }
    }

    bookmark.setCursorPosition();
    if (vtdNav.toElement(VTDNav.FC, "notes")) {
      int notesIndex = vtdNav.getText();
      if (notesIndex != -1) {
        String stringNotes = vtdNav.toString(notesIndex);
        // Line endings are normalized in this order so that "a\r\nb\rc" becomes "a\nb\nc";
        // replacing lone \r first would turn each \r\n into two line breaks.
        stringNotes = stringNotes.replaceAll("\\r\\n", "\n").replaceAll("\\r", "\n");
        // Relies on the subclass returning a non-null plot note.
        getPlotNote().setNote(stringNotes);
      }
    }

    bookmark.setCursorPosition();
    if (vtdNav.toElement(VTDNav.FC, "hash")) {
      int hashIndex = vtdNav.getText();
      if (hashIndex != -1) {
        connectHash = vtdNav.toString(hashIndex);
      }
    }

    bookmark.setCursorPosition();
    if (vtdNav.toElement(VTDNav.FC, "clzid")) {
      int clzIDIndex = vtdNav.getText();
      if (clzIDIndex != -1) {
        String stringValue = vtdNav.toString(clzIDIndex);
        clzID = stringValue;
      }
    }

    bookmark.setCursorPosition();
    if (vtdNav.toElement(VTDNav.FC, "collectionstatus")) {
      int statusIndex = vtdNav.getText();
      if (statusIndex != -1) {
        // The element holds a numeric code that CollectionStatus.statusForCode maps to the enum
        // value.
        collectionStatus = CollectionStatus.statusForCode(Integer.parseInt(vtdNav.toString(statusIndex)));
      }
    }

    bookmark.setCursorPosition();
    if (vtdNav.toElement(VTDNav.FC, "currentvalue")) {
      int valueIndex = vtdNav.getText();
      if (valueIndex != -1) {
        String stringValue = vtdNav.toString(valueIndex);
        // The stored value is what remains after CLZStringUtils.removeCurrency.
        currentValue = CLZStringUtils.removeCurrency(stringValue);
      }
    }

    // Leaves the navigator at the bookmark for the caller.
    bookmark.setCursorPosition();
  }

  /*
    -----------------------------------
    ORMLite helpers
    -----------------------------------
   */

  @NotNull
  @SuppressWarnings("UnusedReturnValue")
  protected <T extends LookUpItem, M extends ManyToMany>
  List<T> getManyToManyFor(Class<M> manyToManyClass,
                           String manyToManyClassAlias,
                           Class<T> lookUpChildClass,
                           String lookUpChildClassAlias) {
    // Builds a subquery on the link table that selects lookupitem_id for rows whose collectible_id
    // is this item's id, then queries the look-up table for those ids, joined to the link rows and
    // selecting the id and sortorder through aliased references from ORMLiteUtil.append. A
    // SQLException is printed and whatever was collected up to that point, possibly nothing, is
    // returned.
    List<T> resultList = new ArrayList<>();
    try {
      Dao<M, Integer> manyToManyDao = mDatabase.getDaoForClass(manyToManyClass);

      QueryBuilder<M, Integer> manyQB = manyToManyDao.queryBuilder();

      manyQB.selectColumns("lookupitem_id");

      Where<M, Integer> manyWhere = manyQB.where();
      manyWhere.eq("collectible_id", id);

      manyQB.orderBy("sortorder", true);

      Dao<T, Integer> dao = mDatabase.getDaoForClass(lookUpChildClass);
      QueryBuilder<T, Integer> qb = dao.queryBuilder();
      qb.where().in("id", manyQB);
      qb.selectRaw(ORMLiteUtil.append(lookUpChildClassAlias, "id"),
              ORMLiteUtil.append(manyToManyClassAlias, "sortorder"));
      qb.leftJoin(manyQB);

      // Raw rows are read with column 0 as the look-up item id; the iterator is closed in the
      // finally block even when a row fails.
      CloseableIterator<String[]> iterator = qb.queryRaw().closeableIterator();
      try {
      while (iterator.hasNext()) {
        String[] nextRaw = iterator.next();

        int itemId = -1;
        try {
          // An unparsable id keeps -1, and that row is skipped.
          itemId = Integer.parseInt(nextRaw[0]);
        } catch (NumberFormatException e) {
          e.printStackTrace();
        }

        if (itemId != -1) {
          try {
            // Requires a no-argument constructor; the instance gets only its id and is then filled
            // by dao.refresh from its row.
            T returnValue = lookUpChildClass.newInstance();
            returnValue.setId(itemId);
            dao.refresh(returnValue);

            resultList.add(returnValue);
          } catch (IllegalAccessException | InstantiationException e) {
            e.printStackTrace();
          }
        }
      }

      } finally {
        iterator.closeQuietly();
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }

    return resultList;
  }

  /**
   * Deletes every link row for this item's id, while the look-up items themselves stay; errors are
   * printed and not rethrown.
   */
  protected <M extends ManyToMany> void clearManyToManyFor(Class<M> manyToManyLookUpItemClass) {
    try {
      Dao<M, Integer> manyToManyDao = mDatabase.getDaoForClass(manyToManyLookUpItemClass);

      QueryBuilder<M, Integer> qb = manyToManyDao.queryBuilder();
      Where<M, Integer> where = qb.where();
      where.eq("collectible_id", id);

      manyToManyDao.delete(qb.query());
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  protected <L extends LookUpItem, M extends ManyToMany>
  void addManyToMany(Class<L> lookUpItemClass, Class<M> manyToManyLookUpItemClass, @Nullable List<String> list) {
    // A null list is treated as empty, so the insert step below still runs with no items.
    if (list == null) {
      list = new ArrayList<>();
    }

    List<L> lookUpItemList = new ArrayList<>();
    for (String name : list) {
      // Each name is resolved or inserted separately with no sort name, and the whole list is then
      // linked in one insertLookUpItemList call.
      L lookUpItem = mDatabase.getOrInsertLookUpItem(lookUpItemClass, name, null, false);
      lookUpItemList.add(lookUpItem);
    }

    mDatabase.insertLookUpItemList(this, lookUpItemList, lookUpItemClass, manyToManyLookUpItemClass);
  }

  protected <L extends LookUpItem, M extends ManyToMany>
  void addManyToManyWithSortName(Class<L> lookUpItemClass,
                                 Class<M> manyToManyLookUpItemClass,
                                 @Nullable List<VTDHelp.ParsedLookUpItem> parsedLookUpItemList) {
    // Same flow as addManyToMany, but each item carries its parsed sort name and passes true to
    // getOrInsertLookUpItem.
    if (parsedLookUpItemList == null) {
      parsedLookUpItemList = new ArrayList<>();
    }

    List<L> lookUpItemList = new ArrayList<>();
    for (VTDHelp.ParsedLookUpItem parsedLookUpItem : parsedLookUpItemList) {
      String name = parsedLookUpItem.getDisplayName();
      String sortName = parsedLookUpItem.getSortName();
      L lookUpItem = mDatabase.getOrInsertLookUpItem(lookUpItemClass, name, sortName, true);
      lookUpItemList.add(lookUpItem);
    }

    mDatabase.insertLookUpItemList(this, lookUpItemList, lookUpItemClass, manyToManyLookUpItemClass);
  }

  protected <L extends LookUpItem, M extends ManyToMany>
  void addManyToManyWithTempItems(Class<L> lookUpItemClass,
                                  Class<M> manyToManyLookUpItemClass,
                                  @Nullable List<LookUpItem.TempItem> tempItemList) {
    // Same flow again, with names and sort names taken from temporary items.
    if (tempItemList == null) {
      tempItemList = new ArrayList<>();
    }

    List<L> lookUpItemList = new ArrayList<>();
    for (LookUpItem.TempItem tempItem : tempItemList) {
      String name = tempItem.getDisplayName();
      String sortName = tempItem.getSortName();
      L lookUpItem = mDatabase.getOrInsertLookUpItem(lookUpItemClass, name, sortName, true);
      lookUpItemList.add(lookUpItem);
    }

    mDatabase.insertLookUpItemList(this, lookUpItemList, lookUpItemClass, manyToManyLookUpItemClass);
  }

  /*
    -----------------------------------
    GETTERS & SETTERS
    -----------------------------------
   */

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  @Nullable
  public String getTitle() {
    return title;
  }

  /**
   * Clearing the cache makes the next getGeneratedSortTitle call recompute from the new title.
   */
  public void setTitle(@Nullable String title) {
    this.title = title;
    mCachedSortTitle = null;
  }

  @Nullable
  public CollectionStatus getCollectionStatus() {
    return collectionStatus;
  }

  public void setCollectionStatus(CollectionStatus collectionStatus) {
    this.collectionStatus = collectionStatus;
  }

  @Nullable
  public String getRawSortTitle() {
    return sortTitle;
  }

  private String mCachedSortTitle;

  /**
   * Prefers the raw sort title, then the title, then "", normalized by
   * CLZStringUtils.normalizeForSorting and cached. For example, a null sort title and the title
   * "The Hobbit" caches the normalized title. Because the cache check uses isEmpty, an empty
   * result is recomputed on each call.
   */
  public String getGeneratedSortTitle() {
    if (TextUtils.isEmpty(mCachedSortTitle)) {
      if (!TextUtils.isEmpty(getRawSortTitle())) {
        mCachedSortTitle = CLZStringUtils.normalizeForSorting(getRawSortTitle());
      } else if (!TextUtils.isEmpty(getTitle())) {
        mCachedSortTitle = CLZStringUtils.normalizeForSorting(getTitle());
      } else {
        mCachedSortTitle = "";
      }
    }
    return mCachedSortTitle;
  }

  public void setSortTitle(@Nullable String sortTitle) {
    this.sortTitle = sortTitle;
    // Both setSortTitle and setTitle reset the cache.
    mCachedSortTitle = null;
  }

  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  @Nullable
  public String getClzID() {
    return clzID;
  }

  public void setClzID(@Nullable String clzID) {
    this.clzID = clzID;
  }

  /**
   * Integer.parseInt throws NumberFormatException for null as well as for non-numeric text, so
   * "123" gives 123, while null or "abc" gives 0.
   */
  public int getCLZIDInt() {
    int result = 0;
    try {
      result = Integer.parseInt(getClzID());
    } catch (NumberFormatException ignored) {
    }
    return result;
  }

  @Nullable
  public String getConnectHash() {
    return connectHash;
  }

  public void setConnectHash(@Nullable String connectHash) {
    this.connectHash = connectHash;
  }

  @Nullable
  public String getPurchasePrice() {
    return purchasePrice;
  }

  public void setPurchasePrice(@Nullable String purchasePrice) {
    this.purchasePrice = purchasePrice;
  }

  @Nullable
  public String getCurrentValue() {
    return currentValue;
  }

  public void setCurrentValue(@Nullable String currentValue) {
    this.currentValue = currentValue;
  }

  public int getQuantity() {
    return quantity;
  }

  public void setQuantity(int quantity) {
    this.quantity = quantity;
  }

  public int getPurchaseDateDay() {
    return purchaseDateDay;
  }

  public void setPurchaseDateDay(int purchaseDateDay) {
    this.purchaseDateDay = purchaseDateDay;
  }

  public int getPurchaseDateMonth() {
    return purchaseDateMonth;
  }

  public void setPurchaseDateMonth(int purchaseDateMonth) {
    this.purchaseDateMonth = purchaseDateMonth;
  }

  public int getPurchaseDateYear() {
    return purchaseDateYear;
  }

  public void setPurchaseDateYear(int purchaseDateYear) {
    this.purchaseDateYear = purchaseDateYear;
  }

  /**
   * Subclasses own the sub-collection and plot note objects; loadFromXML writes notes through
   * getPlotNote.
   */
  public abstract SubCollectionBase getSubCollection();

  public abstract void setSubCollection(SubCollectionBase subCollection);

  public abstract <T extends PlotNoteBase> void setPlotNote(T plotNote);

  public abstract PlotNoteBase getPlotNote();

  /**
   * Called by updateWithSyncItem before the sync XML is applied.
   */
  public void setUSN(int usn) {
    mUSN = usn;
  }

  public abstract String exportToSubmitToCoreXml();

  public abstract String getProgressString();

  public abstract String getUpdateAutoProgressString();

  public abstract void setDefaultValues();

  public abstract boolean updateDataWithCollectibleInfoXml(Context context,
                                                           BookMark bookMark,
                                                           CoreUpdateSettings coreUpdateSettings,
                                                           CoreSearchParameters queryParameters,
                                                           Prefs prefs,
                                                           FilePathHelper filePathHelper);

  /**
   * Empty hook that subclasses may override after an add from core.
   */
  public void finalizeAddFromCore() {
  }

  public abstract boolean updateCoversWithCollectibleInfoXml(BookMark bookMark, UpdateImageSettings updateImageSettings, Prefs prefs, FilePathHelper filePathHelper);

  /**
   * The default reports that no cover was updated.
   */
  public boolean updateCoversWithCoreXml(BookMark bookMark, UpdateImageSettings updateImageSettings, Prefs prefs, FilePathHelper filePathHelper) {
    return false;
  }

  public abstract boolean updateWithCoreXml(Context context,
                                            BookMark bookMark,
                                            CoreUpdateSettings coreUpdateSettings,
                                            CoreSearchParameters queryParameters,
                                            Prefs prefs,
                                            FilePathHelper filePathHelper);

  public boolean updateFromCoreAdditionally(@NotNull Context context, CoreSearchParameters queryParameters, @NotNull FilePathHelper filePathHelper, @NotNull Prefs prefs) {
    return false;
  }

  public abstract String generateConnectXML(FilePathHelper filePathHelper);

  public abstract void updateWithConnectSyncXml(BookMark bookMark, FilePathHelper filePathHelper, Prefs prefs);

  @NotNull
  public abstract XMLStringBuilder toTemplateXML(@NotNull XMLStringBuilder xmlBuilder, Prefs prefs, License license, FilePathHelper filePathHelper);

  public abstract boolean isBackdropStillUsed();

  /**
   * Splits the current date with CLZUtils and stores only the day parts through setDateAdded.
   */
  public void updateDateAddedToNow() {
    Date now = new Date();

    setDateAdded(now, CLZUtils.getYear(now), CLZUtils.getMonth(now), CLZUtils.getDayOfMonth(now));
  }

  /**
   * A null or missing source returns without any change. The new file always gets a random UUID
   * name in the large-cover folder, so it cannot overwrite the old file before that file is
   * deleted.
   */
  public void setFrontCoverFile(File frontCoverFile, boolean shouldCopyNotMove, long compressionRecursionCount, FilePathHelper filePathHelper) {
    if ((frontCoverFile == null) || !frontCoverFile.exists()) {
      return;
    }

    String randomFilename = UUID.randomUUID().toString() + ".jpg";
    // The old cover file is deleted only after the new one has been handled.
    String oldCoverPath = frontCoverLargePath;

    String largeCoverPath = filePathHelper.getLargeCoverImagePath() + randomFilename;

    // Not copying: the path is set only if SaveImage.setImage succeeds and becomes null otherwise,
    // and the old file is deleted in both outcomes.
    if (!shouldCopyNotMove) {
      if (SaveImage.setImage(frontCoverFile, largeCoverPath, FRONT_COVER_LARGE_MAX_WIDTH, FRONT_COVER_LARGE_MAX_HEIGHT)) {
        setFrontCoverLargePath(largeCoverPath);
      } else {
        setFrontCoverLargePath(null);
      }
      if (StringUtils.isNotEmpty(oldCoverPath)) {
        FileUtils.deleteQuietly(new File(oldCoverPath));
      }
    } else {
      // Copying: the path is switched and the old file deleted only after copyFile succeeds; on an
      // exception the item keeps its previous cover.
      try {
        FileUtils.copyFile(frontCoverFile, new File(largeCoverPath));
        setFrontCoverLargePath(largeCoverPath);
        if (StringUtils.isNotEmpty(oldCoverPath)) {
          FileUtils.deleteQuietly(new File(oldCoverPath));
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Same scheme as setFrontCoverFile with the branches in the other order; the back cover also
   * uses the front cover size bounds and goes to the back-cover folder.
   */
  public void setBackCoverFile(File backCoverFile, boolean shouldCopyNotMove, FilePathHelper filePathHelper) {
    if ((backCoverFile == null) || !backCoverFile.exists()) {
      return;
    }

    String randomFilename = UUID.randomUUID().toString() + ".jpg";
    String oldBackCoverPath = getBackCoverPath();

    String backCoverPath = filePathHelper.getBackCoverImagePath() + randomFilename;

    if (shouldCopyNotMove) {
      try {
        FileUtils.copyFile(backCoverFile, new File(backCoverPath));
        setBackCoverPath(backCoverPath);
        if (StringUtils.isNotEmpty(oldBackCoverPath)) {
          FileUtils.deleteQuietly(new File(oldBackCoverPath));
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      if (SaveImage.setImage(backCoverFile, backCoverPath, FRONT_COVER_LARGE_MAX_WIDTH, FRONT_COVER_LARGE_MAX_HEIGHT)) {
        setBackCoverPath(backCoverPath);
      } else {
        setBackCoverPath(null);
      }
      if (StringUtils.isNotEmpty(oldBackCoverPath)) {
        FileUtils.deleteQuietly(new File(oldBackCoverPath));
      }
    }
  }

  /**
   * The old backdrop file is deleted first unless isBackdropStillUsed reports another user of it.
   */
  public void setBackdrop(File backdropFile, boolean shouldCopyNotMove, FilePathHelper filePathHelper) {
    if ((backdropFile == null) || !backdropFile.exists()) {
      return;
    }

    String randomFilename = UUID.randomUUID().toString() + ".jpg";
    if (StringUtils.isNotEmpty(backdropPath) && !isBackdropStillUsed()) {
      FileUtils.deleteQuietly(new File(backdropPath));
    }

    // The new path is stored before the copy, so if the copy fails the path names a file that does
    // not exist, and hasBackdrop then returns false.
    backdropPath = filePathHelper.getBackdropImagePath() + randomFilename;

    try {
      FileUtils.copyFile(backdropFile, new File(backdropPath));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Deletes both the large file and the deprecated small file, then clears both paths.
   */
  public void clearFrontCovers() {
    if (StringUtils.isNotEmpty(frontCoverLargePath)) {
      FileUtils.deleteQuietly(new File(frontCoverLargePath));
    }

    if (StringUtils.isNotEmpty(frontCoverSmallPath)) {
      FileUtils.deleteQuietly(new File(frontCoverSmallPath));
    }

    frontCoverLargePath = null;
    frontCoverSmallPath = null;
  }

  public void clearBackCover() {
    if (StringUtils.isNotEmpty(mBackCoverPath)) {
      FileUtils.deleteQuietly(new File(mBackCoverPath));
    }

    mBackCoverPath = null;
  }

  /**
   * Deletes the file only when no other item uses it, and leaves backdropPath as it is in both
   * cases.
   */
  public void clearBackdrop() {
    if (StringUtils.isNotEmpty(backdropPath) && !isBackdropStillUsed()) {
      FileUtils.deleteQuietly(new File(backdropPath));
    }
  }

  /**
   * Traced: "€12" has no dot, so it becomes "€12.00", then "12.00" after onlyDigits, and stays
   * "12.00"; "12.345" becomes "12.34" by truncation, not rounding. A null or empty price stays as
   * it is.
   */
  public void fixPurchasePrice() {
    if (StringUtils.isNotEmpty(purchasePrice) && !purchasePrice.contains(".")) {
      purchasePrice += ".00";
    }

    purchasePrice = onlyDigits(purchasePrice);
    purchasePrice = twoDigitsAfterPoint(purchasePrice);
  }

  /**
   * Same steps as fixPurchasePrice, applied to the current value.
   */
  public void fixCurrentValue() {
    if (StringUtils.isNotEmpty(currentValue) && !currentValue.contains(".")) {
      currentValue += ".00";
    }

    currentValue = onlyDigits(currentValue);
    currentValue = twoDigitsAfterPoint(currentValue);
  }

  /**
   * Keeps only digits and dots, so "$1,299.5" becomes "1299.5"; null and empty input are returned
   * unchanged.
   */
  private String onlyDigits(String source) {
    if (StringUtils.isNotEmpty(source)) {
      source = source.replaceAll("[^\\d.]", "");
    }
    return source;
  }

  /**
   * Splits on dots, cuts the last part to two characters and rejoins the earlier parts with dots,
   * so "1.234.567" becomes "1.234.56". Input without a dot is returned unchanged, and so is "12.",
   * because split drops trailing empty parts and leaves one token.
   */
  private String twoDigitsAfterPoint(String source) {
    StringBuilder resultBuilder = new StringBuilder();
    if (StringUtils.isNotEmpty(source)) {
      String[] tokens = source.split("\\.");
      if (tokens.length > 1) {
        String decimals = tokens[tokens.length - 1];

        if (decimals.length() > 2) {
          decimals = decimals.substring(0, 2);
        }

        for (int i = 0; i < tokens.length - 1; i++) {
          resultBuilder.append(tokens[i]);
          resultBuilder.append(".");
        }

        resultBuilder.append(decimals);
        return resultBuilder.toString();
      }
    }
    return source;
  }

  public abstract void syncDuplicateFields();

  /**
   * The preview cover methods do nothing here; subclasses may override them.
   */
  public boolean hasPreviewCover() {
    return false;
  }

  public void setHasPreviewCover(boolean newValue) {

  }

  // ----------------------------------------------
  //
  //  SYNC 2.0
  //
  // ----------------------------------------------

  /**
   * Helper method to parse look up item with attributes indicated in XML (e.g. book, genre, tag, etc).
   * @param n Current navigator position.
   * @param nodeName Node indicating the look up item in the XML.
   * @param itemClass Look up item class type.
   * @param <T> Class type for look up item.
   * @return Item initialized only with ID. Null if parse failed.
   */
  @Nullable
  protected <T extends LookUpItem> T parseLookupItem(VTDNav n, String nodeName, Class<T> itemClass) {
    // The bookmark is restored before returning, whether or not the node was found, so the
    // caller's navigator position is unchanged.
    BookMark bm = new BookMark(n);

    T item = null;

    if (VTDHelp.toFC(n, nodeName)) {
      int id = VTDHelp.intForTag(n, "id");
      // Only a positive id creates an instance; an id of 0 or less gives null.
      if (id > 0) {
        try {
          item = itemClass.newInstance();
          item.id = id;
        } catch (IllegalAccessException | InstantiationException e) {
          e.printStackTrace();
        }
      }
    }

    bm.setCursorPosition();
    return item;
  }

  public enum UpdateFromCoreType {
    ADD_FROM_CORE,
    ADD_FROM_SYNC,
    UPDATE_FROM_CORE,
  }

  /**
   * Object used to return the result of an update with other information.
   */
  protected static class UpdateResult {
    public boolean mResult;

    public UpdateResult() {
    }
  }

  /**
   * GUID of sync item.
   *
   * @return GUID
   */
  @Override
  public String getGUID() {
    // The connect hash serves as the sync GUID, so it is null until one is assigned or loaded from
    // the "hash" element.
    return connectHash;
  }

  @Override
  public boolean isDirty() {
    return mDirty;
  }

  public void setDirty(boolean dirty) {
    mDirty = dirty;
  }

  /**
   * Return XML to be sent to sync for this item.
   *
   * @return XML
   */
  @Override
  public String getCloudV2XML(FilePathHelper filePathHelper) {
    return generateConnectXML(filePathHelper);
  }

  @Nullable
  @Override
  public String getCloudV2CoverPath() {
    return frontCoverLargePath;
  }

  @Nullable
  @Override
  public String getCloudV2BackCoverPath() {
    return mBackCoverPath;
  }

  /**
   * Update collectible with sync item.
   *
   * @param syncItem XML
   * @return is successful
   */
  public boolean updateWithSyncItem(SyncItem syncItem, FilePathHelper filePathHelper, Prefs prefs) {
    // Stores the USN before applying the XML, and returns true on every path.
    setUSN(syncItem.getUsn());
    updateWithConnectSyncXml(syncItem.getBookMark(), filePathHelper, prefs);
    return true;
  }

  public abstract void updateSearchFields(boolean initOnly);

  public abstract void performDelayedInserts();

  public String getDeletedTitle() {
    return getTitle();
  }

  /**
   * Never returns null: a null or empty title gives "".
   */
  public String getSyncLogTitle() {
    return StringUtils.isNotEmpty(getTitle()) ? getTitle() : "";
  }

  public abstract void clearClzCoreIds();

  @Override
  public String getDisplayString() {
    return getSyncLogTitle();
  }

  public abstract void updateConflictWithWithSyncItem(SyncItem syncItem);

  /**
   * Does this item have a custom front cover.
   *
   * @return True if the user set this cover.
   */
  public boolean hasCustomCover() {
    return mHasCustomCover;
  }

  /**
   * Does this item have a custom back cover.
   *
   * @return True if the user set this cover.
   */
  public boolean hasCustomBackCover() {
    return mHasCustomBackCover;
  }

  public void setHasCustomCover(boolean value) {
    mHasCustomCover = value;
  }

  public void setHasCustomBackCover(boolean value) {
    mHasCustomBackCover = value;
  }

  @Override
  public boolean getCloudV2HasCustomCover() {
    return hasCustomCover();
  }

  @Override
  public boolean getCloudV2HasCustomBackCover() {
    return hasCustomBackCover();
  }

  @Override
  public abstract boolean getCloudV2HasCustomBoxSetCover();

  @Override
  public abstract boolean getCloudV2HasCustomBoxSetBackCover();

  /**
   * Both box set paths default to null; subclasses with box sets may override them.
   */
  public String getBoxSetFrontCoverPath(FilePathHelper filePathHelper) {
    return null;
  }

  public String getBoxSetBackCoverPath(FilePathHelper filePathHelper) {
    return null;
  }

  /**
   * Passes through to the subclass's isLinked.
   */
  @Override
  public boolean syncableItemIsLinked() {
    return isLinked();
  }

  public abstract boolean isLinked();

  /**
   * Immutable settings object that tells the cover update methods whether back covers should be
   * downloaded.
   */
  public static class UpdateImageSettings {
    private final boolean mDownloadBackCovers;

    public UpdateImageSettings(boolean downloadBackCovers) {
      mDownloadBackCovers = downloadBackCovers;
    }

    public boolean shouldDownloadBackCovers() {
      return mDownloadBackCovers;
    }
  }

  /**
   * The image shown for the item is the front cover path, which may be null.
   */
  public String getDisplayImagePath() {
    return getFrontCoverLargePath();
  }

  /**
   * The quick-fill hooks do nothing here; subclasses may override them to apply prefill data.
   */
  public void applyQuickFillDataForInitialAdd(PrefillData prefillData) {

  }

  public void applyQuickFillDataForCollectionStatusChange(PrefillData prefillData) {

  }
}
