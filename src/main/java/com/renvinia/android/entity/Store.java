/*
 * Maps store lookup values to the store table and uses all LookUpItem behaviour unchanged.
 */
package com.renvinia.android.entity;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = Store.TABLE_NAME)
public class Store extends LookUpItem {
    private final static String LOG = Store.class.getName();
    public static final String TABLE_NAME = "store";
}
