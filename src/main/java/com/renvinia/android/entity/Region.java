/*
 * Maps region lookup values to the region table and uses all LookUpItem behaviour unchanged.
 */
package com.renvinia.android.entity;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = Region.TABLE_NAME)
public class Region extends LookUpItem {
    private final static String LOG = Region.class.getName();
    public static final String TABLE_NAME = "region";
}
