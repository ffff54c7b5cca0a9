/*
 * Maps storage device lookup values to the storagedevice table and uses all LookUpItem behaviour
 * unchanged.
 */
package com.renvinia.android.entity;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = StorageDevice.TABLE_NAME)
public class StorageDevice extends LookUpItem {
    private final static String LOG = StorageDevice.class.getName();
    public static final String TABLE_NAME = "storagedevice";
}
