/*
 * Maps the lookup item stored in table "subtitle"; it adds no fields beyond LookUpItem.
 */
package com.renvinia.android.entity;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = Subtitle.TABLE_NAME)
public class Subtitle extends LookUpItem {

    private static final String LOG = Subtitle.class.getName();

    public static final String TABLE_NAME = "subtitle";

}
