package com.renvinia.android.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Normalized search text of one collectible; the collectible refers to it through its
 * searchfields_id column and the full search joins on it.
 */
@DatabaseTable(tableName = SearchFields.TABLE_NAME)
public class SearchFields
{
    public static final String TABLE_NAME = "searchfields";

    @DatabaseField(generatedId = true)
    protected int id;

    @DatabaseField(columnName = "search")
    String search;
}
