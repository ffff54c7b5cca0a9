/*
 * Maps owner lookup values to the owner table and uses all LookUpItem behaviour unchanged.
 */
package com.renvinia.android.entity;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = Owner.TABLE_NAME)
public class Owner extends LookUpItem {
    private final static String LOG = Owner.class.getName();
    public static final String TABLE_NAME = "owner";
}
