/*
 * Stores one Movie-to-Region assignment per row, so a movie can carry several regions and a region
 * can apply to many movies.
 */
package com.renvinia.android.entity.manytomany;

import com.renvinia.android.entity.Movie;
import com.renvinia.android.entity.Region;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = MovieRegion.TABLE_NAME)
public class MovieRegion extends ManyToMany<Movie, Region> {

    private static final String LOG = MovieRegion.class.getName();

    public static final String TABLE_NAME = "movieregion";

    /**
     * The two foreign fields hold only ids. Unless refreshed, objects read back from them carry
     * nothing but the id. Both columns are indexed.
     */
    @DatabaseField(columnName = "collectible_id", foreign = true, index = true)
    protected Movie collectible;

    @DatabaseField(columnName = "lookupitem_id", foreign = true, index = true)
    protected Region lookupItem;

    @Override
    public Movie getCollectible() {
        return collectible;
    }

    @Override
    public void setCollectible(Movie collectible) {
        this.collectible = collectible;
    }

    /**
     * Region end of the link, possibly holding only its id.
     */
    @Override
    public Region getLookupItem() {
        return lookupItem;
    }

    @Override
    public void setLookupItem(Region lookupItem) {
        this.lookupItem = lookupItem;
    }

}
