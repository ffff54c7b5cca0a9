/*
 * Lookup item stored in the "condition" table, with no columns beyond those of LookUpItem.
 */
package com.renvinia.android.entity;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = Condition.TABLE_NAME)
public class Condition extends LookUpItem
{
	private static final String LOG = Condition.class.getName();

	public static final String TABLE_NAME = "condition";
}
