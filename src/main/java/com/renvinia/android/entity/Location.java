/*
 * Maps lookup items to the location table; all columns and behaviour come from LookUpItem.
 */
package com.renvinia.android.entity;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = Location.TABLE_NAME)
public class Location extends LookUpItem {
	private static final String LOG = Location.class.getName();

	public static final String TABLE_NAME = "location";

}
