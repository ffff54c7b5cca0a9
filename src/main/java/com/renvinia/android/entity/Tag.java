/*
 * Maps the lookup item stored in table "tag", adding no fields beyond LookUpItem.
 */
package com.renvinia.android.entity;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = Tag.TABLE_NAME)
public class Tag extends LookUpItem {

    private static final String LOG = Tag.class.getName();

    public static final String TABLE_NAME = "tag";

}
