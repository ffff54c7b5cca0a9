/*
 * Maps the distributor lookup table; its columns and behavior are inherited from LookUpItem.
 */
package com.renvinia.android.entity;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName=Distributor.TABLE_NAME)
public class Distributor extends LookUpItem {

    private static final String LOG = Distributor.class.getCanonicalName();

    public static final String TABLE_NAME = "distributor";

}
