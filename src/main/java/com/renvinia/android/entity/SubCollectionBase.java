/*
 * Stores a sub-collection identified by a hash string, with a display name and a sort rank, and
 * moves it between the database and cloud XML. getOrInsertFromCloudXml finds or creates the row by
 * hash, copies the XML values in, lets subclasses read more through parseAdditionalSyncFields and
 * then writes the row back. exportToConnectXml writes the same three values in the other
 * direction. The hash also serves as the string identifier, and subclasses can override the hook
 * and the type and icon getters, which return 0 here.
 */
package com.renvinia.android.entity;

import android.text.TextUtils;

import com.renvinia.XMLStringBuilder;
import com.renvinia.android.ConnectExportable;
import com.renvinia.android.database.Database;
import com.renvinia.android.database.StringIdentifyableDBObject;
import com.renvinia.android.util.VTDHelp;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ximpleware.VTDNav;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.collections4.ListUtils;

@DatabaseTable(tableName = SubCollectionBase.TABLE_NAME)
public class SubCollectionBase implements StringIdentifyableDBObject, ConnectExportable
{
    // Database
    public static final String TABLE_NAME = "subcollection";

    public static final String COLUMN_NAME_ID = "id";
    public static final String COLUMN_NAME_DISPLAY_NAME = "displayname";
    public static final String COLUMN_NAME_SORT_RANK = "sortrank";
    public static final String COLUMN_NAME_HASH = "hash";

    /**
     * Hash given to the default collection by setValuesForDefaultCollection.
     */
    public static final String DEFAULT_COLLECTION_HASH = "CLZ-0000";

    /**
     * Generated locally; rows are matched across sync by mHash, not by this id.
     */
    @DatabaseField(columnName = COLUMN_NAME_ID, generatedId = true)
    private int mId;

    @DatabaseField(columnName = COLUMN_NAME_DISPLAY_NAME)
    private String mDisplayName;

    @DatabaseField(columnName = COLUMN_NAME_SORT_RANK, index = true)
    private int mSortRank;

    @DatabaseField(columnName = COLUMN_NAME_HASH, index = true)
    private String mHash;

    public void setDisplayName(String displayName)
    {
        mDisplayName = displayName;
    }

    public void setSortRank(int sortRank)
    {
        mSortRank = sortRank;
    }

    public void setHash(String hash)
    {
        mHash = hash;
    }

    /**************************************/
    /******  getters & setters *************/
    /**************************************/
    public int getId() {
        return mId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public int getSortRank() {
        return mSortRank;
    }

    public String getHash() { return mHash; }

    /**
     * Returns null when the XML has no hash or an empty one, and in that case nothing is written
     * to the database.
     */
    public static <T extends SubCollectionBase> T getOrInsertFromCloudXml(VTDNav vn, Database database, Class<T> clazz)
    {
        String hash = VTDHelp.textForTag(vn, "hash");
        if (TextUtils.isEmpty(hash)) {
            return null;
        }

        // Finds the row whose hash column matches and creates one when none exists, so repeated
        // syncs of the same hash update a single row.
        T subCollectionBase = database.getOrInsertDBObject(clazz, SubCollectionBase.COLUMN_NAME_HASH, hash);

        subCollectionBase.setDisplayName(VTDHelp.textForTag(vn, "displayname"));
        // The XML names the rank sortid, matching the tag that exportToConnectXml writes.
        subCollectionBase.setSortRank(VTDHelp.intForTag(vn, "sortid"));
        subCollectionBase.parseAdditionalSyncFields(vn);

        // The update has to follow the setters and the hook; otherwise the copied values stay only
        // in memory.
        try {
            Dao<T, Integer> subCollectionDao = (Dao<T, Integer>)database.getDaoForClass(clazz);
            subCollectionDao.update(subCollectionBase);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return subCollectionBase;
    }

    /**
     * Empty hook for subclasses to read extra tags from the same navigator before the row is
     * updated.
     */
    public void parseAdditionalSyncFields(VTDNav vn) {

    }

    public int getCollectionTypeId()
    {
        return 0;
    }

    public int getCollectionPickerIconResId()
    {
        return 0;
    }

    /**
     * Example: ranks 0, 3 and 2 give 3, and a null or empty list gives -1.
     */
    public static int getHighestSortRank(List<SubCollectionBase> subCollections)
    {
        int highestSortRank = -1;
        for (SubCollectionBase subCollectionBase : ListUtils.emptyIfNull(subCollections)) {
            if (subCollectionBase.mSortRank > highestSortRank) {
                highestSortRank = subCollectionBase.mSortRank;
            }
        }

        return highestSortRank;
    }


    @Override
    public void setIdentifier(String identifier)
    {
        // the identifier is the hash
        setHash(identifier);
    }

    @Override
    public void exportToConnectXml(XMLStringBuilder xmlBuilder)
    {
        xmlBuilder.appendWithTagName(getDisplayName(), "displayname");
        // Written as sortid, the same tag getOrInsertFromCloudXml reads the rank from.
        xmlBuilder.appendWithTagName(getSortRank(), "sortid");
        xmlBuilder.appendWithTagName(getHash(), "hash");
    }

    /**
     * Sets rank 0 and the default hash; the display name and id are left as they are.
     */
    public void setValuesForDefaultCollection()
    {
        setSortRank(0);
        setIdentifier(DEFAULT_COLLECTION_HASH);
    }
}
