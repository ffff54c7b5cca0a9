package com.renvinia.android.entity;

import com.j256.ormlite.table.DatabaseTable;

/**
 * Lookup list in the "extra" table. All behaviour comes from LookUpItem.
 */
@DatabaseTable(tableName = Extra.TABLE_NAME)
public class Extra extends LookUpItem {
    private final static String LOG = Extra.class.getName();
    public static final String TABLE_NAME = "extra";
}
