package com.renvinia.android.entity;

import com.j256.ormlite.table.DatabaseTable;

/**
 * A movie collection (sub-collection) row; all behaviour comes from SubCollectionBase.
 */
@DatabaseTable(tableName = SubCollectionBase.TABLE_NAME)
public class SubCollection extends SubCollectionBase
{
}
