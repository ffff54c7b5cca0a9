/*
 * Join row tying one Movie to one AspectRatio, so a movie can carry several aspect ratios and a
 * ratio can be shared by many movies. The accessors fill in ManyToMany's generic contract using
 * concretely typed fields.
 */
package com.renvinia.android.entity.manytomany;

import com.renvinia.android.entity.AspectRatio;
import com.renvinia.android.entity.Movie;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = MovieAspectRatio.TABLE_NAME)
public class MovieAspectRatio extends ManyToMany<Movie, AspectRatio> {

    private static final String LOG = MovieAspectRatio.class.getName();

    public static final String TABLE_NAME = "movieaspectratio";

    /**
     * Stored as the Movie's id in collectible_id. The column is indexed so all links of one movie
     * can be found without a table scan.
     */
    @DatabaseField(columnName = "collectible_id", foreign = true, index = true)
    protected Movie collectible;

    @DatabaseField(columnName = "lookupitem_id", foreign = true, index = true)
    protected AspectRatio lookupItem;

    @Override
    public Movie getCollectible() {
        return collectible;
    }

    @Override
    public void setCollectible(Movie collectible) {
        this.collectible = collectible;
    }

    @Override
    public AspectRatio getLookupItem() {
        return lookupItem;
    }

    @Override
    public void setLookupItem(AspectRatio lookupItem) {
        this.lookupItem = lookupItem;
    }

}
