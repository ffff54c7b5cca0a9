package com.renvinia.android.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Tombstone of a deleted collectible: its sync GUID (the connect hash) and title, kept until the
 * delete has been sent to the cloud.
 */
@DatabaseTable(tableName = DeletedBase.TABLE_NAME)
public class DeletedBase
{
    public static final String TABLE_NAME = "deleted";

    @DatabaseField(generatedId = true)
    protected int id;

    @DatabaseField(columnName = "guid", index = true)
    private String mGuid;

    @DatabaseField(columnName = "title")
    private String mTitle;

    public String getGuid() {
        return mGuid;
    }

    public void setGuid(String guid) {
        mGuid = guid;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }
}
