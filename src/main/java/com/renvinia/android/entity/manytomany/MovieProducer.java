/*
 * Each instance is one Movie–Producer link row. The overrides expose the two ends through the
 * generic ManyToMany interface.
 */
package com.renvinia.android.entity.manytomany;

import com.renvinia.android.entity.Movie;
import com.renvinia.android.entity.Producer;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = MovieProducer.TABLE_NAME)
public class MovieProducer extends ManyToMany<Movie, Producer> {

    private static final String LOG = MovieProducer.class.getName();

    public static final String TABLE_NAME = "movieproducer";

    /**
     * Foreign reference kept as an id in collectible_id. The index supports queries for all
     * producers of a movie.
     */
    @DatabaseField(columnName = "collectible_id", foreign = true, index = true)
    protected Movie collectible;

    /**
     * Foreign reference kept as an id in lookupitem_id, indexed for the reverse lookup.
     */
    @DatabaseField(columnName = "lookupitem_id", foreign = true, index = true)
    protected Producer lookupItem;

    @Override
    public Movie getCollectible() {
        return collectible;
    }

    @Override
    public void setCollectible(Movie collectible) {
        this.collectible = collectible;
    }

    @Override
    public Producer getLookupItem() {
        return lookupItem;
    }

    @Override
    public void setLookupItem(Producer lookupItem) {
        this.lookupItem = lookupItem;
    }

}
