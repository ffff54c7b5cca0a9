/*
 * Attaches one Subtitle to one Movie per row; together the rows form each movie's list of
 * subtitles.
 */
package com.renvinia.android.entity.manytomany;

import com.renvinia.android.entity.Movie;
import com.renvinia.android.entity.Subtitle;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = MovieSubtitle.TABLE_NAME)
public class MovieSubtitle extends ManyToMany<Movie, Subtitle> {

    private static final String LOG = MovieSubtitle.class.getName();

    public static final String TABLE_NAME = "moviesubtitle";

    /**
     * Foreign key to Movie, persisted as its id and indexed.
     */
    @DatabaseField(columnName = "collectible_id", foreign = true, index = true)
    protected Movie collectible;

    /**
     * Foreign key to Subtitle, persisted as its id and indexed, so either side can be queried
     * without scanning.
     */
    @DatabaseField(columnName = "lookupitem_id", foreign = true, index = true)
    protected Subtitle lookupItem;

    @Override
    public Movie getCollectible() {
        return collectible;
    }

    @Override
    public void setCollectible(Movie collectible) {
        this.collectible = collectible;
    }

    /**
     * Returned as loaded; after a plain query only its id is set.
     */
    @Override
    public Subtitle getLookupItem() {
        return lookupItem;
    }

    @Override
    public void setLookupItem(Subtitle lookupItem) {
        this.lookupItem = lookupItem;
    }

}
