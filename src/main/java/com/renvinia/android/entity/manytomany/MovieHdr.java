/*
 * Records that a Movie has a given Hdr entry, one pair per row, through the generic ManyToMany
 * contract.
 */
package com.renvinia.android.entity.manytomany;

import com.renvinia.android.entity.Hdr;
import com.renvinia.android.entity.Movie;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = MovieHdr.TABLE_NAME)
public class MovieHdr extends ManyToMany<Movie, Hdr> {

    public static final String TABLE_NAME = "moviehdr";

    /**
     * Both columns store the ids of the linked objects and carry indexes, so queries by movie or
     * by Hdr stay fast.
     */
    @DatabaseField(columnName = "collectible_id", foreign = true, index = true)
    protected Movie collectible;

    @DatabaseField(columnName = "lookupitem_id", foreign = true, index = true)
    protected Hdr lookupItem;

    @Override
    public Movie getCollectible() {
        return collectible;
    }

    @Override
    public void setCollectible(Movie collectible) {
        this.collectible = collectible;
    }

    /**
     * May be a shallow Hdr with just its id set after a query.
     */
    @Override
    public Hdr getLookupItem() {
        return lookupItem;
    }

    @Override
    public void setLookupItem(Hdr lookupItem) {
        this.lookupItem = lookupItem;
    }

}
