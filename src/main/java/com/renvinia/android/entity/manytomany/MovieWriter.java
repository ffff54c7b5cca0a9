/*
 * Links one Movie to one Writer per row. Writer entries reached this way can then be turned into
 * crew members or template XML by Writer.
 */
package com.renvinia.android.entity.manytomany;

import com.renvinia.android.entity.Movie;
import com.renvinia.android.entity.Writer;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = MovieWriter.TABLE_NAME)
public class MovieWriter extends ManyToMany<Movie, Writer> {

    private static final String LOG = MovieWriter.class.getName();

    public static final String TABLE_NAME = "moviewriter";

    /**
     * Only the movie's id is written; the indexed column supports listing a movie's writers.
     */
    @DatabaseField(columnName = "collectible_id", foreign = true, index = true)
    protected Movie collectible;

    /**
     * Only the writer's id is written. A Writer read from here may need a refresh before
     * displayName is set, and toTemplateXML writes nothing without it.
     */
    @DatabaseField(columnName = "lookupitem_id", foreign = true, index = true)
    protected Writer lookupItem;

    @Override
    public Movie getCollectible() {
        return collectible;
    }

    @Override
    public void setCollectible(Movie collectible) {
        this.collectible = collectible;
    }

    @Override
    public Writer getLookupItem() {
        return lookupItem;
    }

    @Override
    public void setLookupItem(Writer lookupItem) {
        this.lookupItem = lookupItem;
    }

}
