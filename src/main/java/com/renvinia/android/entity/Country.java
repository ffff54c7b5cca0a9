package com.renvinia.android.entity;

import com.j256.ormlite.table.DatabaseTable;

/**
 * Lookup list in the "country" table. All behaviour comes from LookUpItem.
 */
@DatabaseTable(tableName = Country.TABLE_NAME)
public class Country extends LookUpItem {
    private final static String LOG = Country.class.getName();
    public static final String TABLE_NAME = "country";
}
