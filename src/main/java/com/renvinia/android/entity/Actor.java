/*
 * ORMLite entity for the actor table that adds two optional string columns, an IMDb page URL and
 * an IMDb image URL, to the inherited look-up item with core id; plain getters and setters expose
 * them.
 */
package com.renvinia.android.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = Actor.TABLE_NAME)
public class Actor extends LookUpItemWithCoreId {
  public static final String TABLE_NAME = "actor";
  public static final String COLUMN_NAME_IMDB_URL = "imdbUrl";
  public static final String COLUMN_NAME_IMDB_IMAGE_URL = "imdbImageUrl";

  @DatabaseField(columnName = COLUMN_NAME_IMDB_URL)
  private String mImdbUrl;

  @DatabaseField(columnName = COLUMN_NAME_IMDB_IMAGE_URL)
  private String mImdbImageUrl;

  public String getImdbUrl() {
    return mImdbUrl;
  }

  public void setImdbUrl(String imdbUrl) {
    mImdbUrl = imdbUrl;
  }

  public String getImdbImageUrl() {
    return mImdbImageUrl;
  }

  public void setImdbImageUrl(String imdbImageUrl) {
    mImdbImageUrl = imdbImageUrl;
  }
}
