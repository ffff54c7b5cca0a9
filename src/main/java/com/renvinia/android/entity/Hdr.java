/*
 * Maps the hdr lookup table onto LookUpItem's inherited columns.
 */
package com.renvinia.android.entity;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName=Hdr.TABLE_NAME)
public class Hdr extends LookUpItem {

    public static final String TABLE_NAME = "hdr";

}
