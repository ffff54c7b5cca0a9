/*
 * Maps studio lookup values to the studio table and uses all LookUpItem behaviour unchanged.
 */
package com.renvinia.android.entity;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = Studio.TABLE_NAME)
public class Studio extends LookUpItem {
    private final static String LOG = Studio.class.getName();
    public static final String TABLE_NAME = "studio";
}
