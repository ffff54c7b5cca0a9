/*
 * Links one Movie to one Format, implementing ManyToMany's accessors over two foreign-key fields
 * typed to those classes.
 */
package com.renvinia.android.entity.manytomany;

import com.renvinia.android.entity.Format;
import com.renvinia.android.entity.Movie;
import com.j256.ormlite.field.DatabaseField;

public class MovieFormat extends ManyToMany<Movie, Format> {

    private static final String LOG = MovieFormat.class.getName();

    public static final String TABLE_NAME = "movieformat";

    /**
     * Holds the movie side of the link. ORMLite persists just its id in collectible_id, which is
     * indexed.
     */
    @DatabaseField(columnName = "collectible_id", foreign = true, index = true)
    protected Movie collectible;

    /**
     * The Format side, stored by id in the indexed lookupitem_id column.
     */
    @DatabaseField(columnName = "lookupitem_id", foreign = true, index = true)
    protected Format lookupItem;

    @Override
    public Movie getCollectible() {
        return collectible;
    }

    @Override
    public void setCollectible(Movie collectible) {
        this.collectible = collectible;
    }

    @Override
    public Format getLookupItem() {
        return lookupItem;
    }

    @Override
    public void setLookupItem(Format lookupItem) {
        this.lookupItem = lookupItem;
    }

}
