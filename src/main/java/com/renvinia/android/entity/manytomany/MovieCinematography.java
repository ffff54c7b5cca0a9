/*
 * Each row links one Movie to one Cinematography entry, so a movie can list several entries and an
 * entry can be reused across movies.
 */
package com.renvinia.android.entity.manytomany;

import com.renvinia.android.entity.Cinematography;
import com.renvinia.android.entity.Movie;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = MovieCinematography.TABLE_NAME)
public class MovieCinematography extends ManyToMany<Movie, Cinematography> {

    private static final String LOG = MovieCinematography.class.getName();

    public static final String TABLE_NAME = "moviecinematography";

    /**
     * Both foreign columns hold ids, not copies of the rows. Both are indexed so either side of
     * the link can be queried directly.
     */
    @DatabaseField(columnName = "collectible_id", foreign = true, index = true)
    protected Movie collectible;

    @DatabaseField(columnName = "lookupitem_id", foreign = true, index = true)
    protected Cinematography lookupItem;

    @Override
    public Movie getCollectible() {
        return collectible;
    }

    @Override
    public void setCollectible(Movie collectible) {
        this.collectible = collectible;
    }

    /**
     * Returns the Cinematography as loaded; after a query it may hold only its id.
     */
    @Override
    public Cinematography getLookupItem() {
        return lookupItem;
    }

    @Override
    public void setLookupItem(Cinematography lookupItem) {
        this.lookupItem = lookupItem;
    }

}
