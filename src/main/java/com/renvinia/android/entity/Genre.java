/*
 * Maps the genre table, inheriting its columns and behavior from GenreBase.
 */
package com.renvinia.android.entity;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName=Genre.TABLE_NAME)
public class Genre extends GenreBase {

    private static final String LOG = Genre.class.getCanonicalName();

    public static final String TABLE_NAME = "genre";

}
