package com.renvinia.android.entity;

import com.j256.ormlite.table.DatabaseTable;

/**
 * Lookup list in the "language" table. All behaviour comes from LookUpItem.
 */
@DatabaseTable(tableName = Language.TABLE_NAME)
public class Language extends LookUpItem {
    private final static String LOG = Language.class.getName();
    public static final String TABLE_NAME = "language";
}
