/*
 * Many-to-many link between Movie and Studio. Each row names exactly one of each through indexed
 * foreign-key columns.
 */
package com.renvinia.android.entity.manytomany;

import com.renvinia.android.entity.Movie;
import com.renvinia.android.entity.Studio;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = MovieStudio.TABLE_NAME)
public class MovieStudio extends ManyToMany<Movie, Studio> {

    private static final String LOG = MovieStudio.class.getName();

    public static final String TABLE_NAME = "moviestudio";

    /**
     * collectible_id stores the movie's id, so a movie's studios can be fetched by index.
     */
    @DatabaseField(columnName = "collectible_id", foreign = true, index = true)
    protected Movie collectible;

    /**
     * lookupitem_id stores the studio's id, so a studio's movies can be fetched the same way.
     */
    @DatabaseField(columnName = "lookupitem_id", foreign = true, index = true)
    protected Studio lookupItem;

    @Override
    public Movie getCollectible() {
        return collectible;
    }

    @Override
    public void setCollectible(Movie collectible) {
        this.collectible = collectible;
    }

    @Override
    public Studio getLookupItem() {
        return lookupItem;
    }

    @Override
    public void setLookupItem(Studio lookupItem) {
        this.lookupItem = lookupItem;
    }

}
