/*
 * ORMLite-mapped look-up item stored in the audiotrack table, with no fields beyond those it
 * inherits.
 */
package com.renvinia.android.entity;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = AudioTrack.TABLE_NAME)
public class AudioTrack extends LookUpItem {
  private static final String LOG = AudioTrack.class.getName();
  public static final String TABLE_NAME = "audiotrack";

}
