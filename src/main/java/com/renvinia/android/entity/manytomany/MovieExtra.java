/*
 * Pairs a Movie with one Extra per row, so extras form a many-to-many list on movies; the two
 * fields back the generic accessors.
 */
package com.renvinia.android.entity.manytomany;

import com.renvinia.android.entity.Extra;
import com.renvinia.android.entity.Movie;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = MovieExtra.TABLE_NAME)
public class MovieExtra extends ManyToMany<Movie, Extra> {

    public static final String TABLE_NAME = "movieextra";

    /**
     * collectible_id and lookupitem_id keep only the ids of the linked rows. Both are indexed so
     * joins from either table avoid full scans.
     */
    @DatabaseField(columnName = "collectible_id", foreign = true, index = true)
    protected Movie collectible;

    @DatabaseField(columnName = "lookupitem_id", foreign = true, index = true)
    protected Extra lookupItem;

    @Override
    public Movie getCollectible() {
        return collectible;
    }

    @Override
    public void setCollectible(Movie collectible) {
        this.collectible = collectible;
    }

    @Override
    public Extra getLookupItem() {
        return lookupItem;
    }

    @Override
    public void setLookupItem(Extra lookupItem) {
        this.lookupItem = lookupItem;
    }

}
