/*
 * Maps packaging lookup values to the packaging table and uses all LookUpItem behaviour unchanged.
 */
package com.renvinia.android.entity;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = Packaging.TABLE_NAME)
public class Packaging extends LookUpItem {
    private final static String LOG = Packaging.class.getName();
    public static final String TABLE_NAME = "packaging";
}
