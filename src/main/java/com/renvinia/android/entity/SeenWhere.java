/*
 * Maps seen-where lookup values to the seenwhere table and uses all LookUpItem behaviour
 * unchanged.
 */
package com.renvinia.android.entity;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = SeenWhere.TABLE_NAME)
public class SeenWhere extends LookUpItem {
    private final static String LOG = SeenWhere.class.getName();
    public static final String TABLE_NAME = "seenwhere";
}
