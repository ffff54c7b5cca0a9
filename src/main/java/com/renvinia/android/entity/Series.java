/*
 * Maps series lookup values to the series table and uses all LookUpItem behaviour unchanged.
 */
package com.renvinia.android.entity;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = Series.TABLE_NAME)
public class Series extends LookUpItem {
    private final static String LOG = Series.class.getName();
    public static final String TABLE_NAME = "series";
}
