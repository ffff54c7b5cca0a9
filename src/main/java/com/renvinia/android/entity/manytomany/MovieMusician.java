/*
 * Connects a Movie with a Musician, one link per row, so a musician can appear across many films.
 * The accessors fulfil ManyToMany for these two types.
 */
package com.renvinia.android.entity.manytomany;

import com.renvinia.android.entity.Movie;
import com.renvinia.android.entity.Musician;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = MovieMusician.TABLE_NAME)
public class MovieMusician extends ManyToMany<Movie, Musician> {

    private static final String LOG = MovieMusician.class.getName();

    public static final String TABLE_NAME = "moviemusician";

    /**
     * Saved as the movie's id and indexed, for listing a movie's musicians.
     */
    @DatabaseField(columnName = "collectible_id", foreign = true, index = true)
    protected Movie collectible;

    /**
     * Saved as the musician's id and indexed, for listing a musician's movies.
     */
    @DatabaseField(columnName = "lookupitem_id", foreign = true, index = true)
    protected Musician lookupItem;

    @Override
    public Movie getCollectible() {
        return collectible;
    }

    @Override
    public void setCollectible(Movie collectible) {
        this.collectible = collectible;
    }

    @Override
    public Musician getLookupItem() {
        return lookupItem;
    }

    @Override
    public void setLookupItem(Musician lookupItem) {
        this.lookupItem = lookupItem;
    }

}
