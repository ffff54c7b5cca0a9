/*
 * Maps the edition lookup table; its columns and behavior are inherited from LookUpItem.
 */
package com.renvinia.android.entity;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName=Edition.TABLE_NAME)
public class Edition extends LookUpItem {

    private static final String LOG = Edition.class.getCanonicalName();

    public static final String TABLE_NAME = "edition";

}
