package com.renvinia.android.entity;

import com.j256.ormlite.table.DatabaseTable;

/**
 * Deleted-movie tombstones; same "deleted" table as DeletedBase.
 */
@DatabaseTable(tableName = DeletedBase.TABLE_NAME)
public class Deleted extends DeletedBase
{
}
