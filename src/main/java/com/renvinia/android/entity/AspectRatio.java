/*
 * ORMLite look-up entity for the aspectratio table, adding nothing to its parent.
 */
package com.renvinia.android.entity;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = AspectRatio.TABLE_NAME)
public class AspectRatio extends LookUpItem {
  public static final String TABLE_NAME = "aspectratio";

}
