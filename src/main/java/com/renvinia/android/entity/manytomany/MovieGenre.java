/*
 * Join entity between Movie and Genre: one row per genre assigned to a movie, with typed accessors
 * that satisfy ManyToMany.
 */
package com.renvinia.android.entity.manytomany;

import com.renvinia.android.entity.Genre;
import com.renvinia.android.entity.Movie;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = MovieGenre.TABLE_NAME)
public class MovieGenre extends ManyToMany<Movie, Genre> {

    private static final String LOG = MovieGenre.class.getName();

    public static final String TABLE_NAME = "moviegenre";

    /**
     * Indexed foreign key to the movie. A Movie read through this field has only its id set unless
     * it is refreshed.
     */
    @DatabaseField(columnName = "collectible_id", foreign = true, index = true)
    protected Movie collectible;

    /**
     * Indexed foreign key to the genre; the same storage rule applies.
     */
    @DatabaseField(columnName = "lookupitem_id", foreign = true, index = true)
    protected Genre lookupItem;

    @Override
    public Movie getCollectible() {
        return collectible;
    }

    @Override
    public void setCollectible(Movie collectible) {
        this.collectible = collectible;
    }

    @Override
    public Genre getLookupItem() {
        return lookupItem;
    }

    @Override
    public void setLookupItem(Genre lookupItem) {
        this.lookupItem = lookupItem;
    }

}
