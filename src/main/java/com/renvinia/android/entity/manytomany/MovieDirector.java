/*
 * Associates one Movie with one Director per row. The class supplies ManyToMany's getters and
 * setters for those two concrete types.
 */
package com.renvinia.android.entity.manytomany;

import com.renvinia.android.entity.Director;
import com.renvinia.android.entity.Movie;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = MovieDirector.TABLE_NAME)
public class MovieDirector extends ManyToMany<Movie, Director> {

    private static final String LOG = MovieDirector.class.getName();

    public static final String TABLE_NAME = "moviedirector";

    /**
     * Foreign reference: the column stores the movie's id and is indexed for finding all directors
     * of a movie.
     */
    @DatabaseField(columnName = "collectible_id", foreign = true, index = true)
    protected Movie collectible;

    /**
     * Stores the director's id; indexing it makes finding every movie of a director cheap.
     */
    @DatabaseField(columnName = "lookupitem_id", foreign = true, index = true)
    protected Director lookupItem;

    @Override
    public Movie getCollectible() {
        return collectible;
    }

    @Override
    public void setCollectible(Movie collectible) {
        this.collectible = collectible;
    }

    @Override
    public Director getLookupItem() {
        return lookupItem;
    }

    @Override
    public void setLookupItem(Director lookupItem) {
        this.lookupItem = lookupItem;
    }

}
