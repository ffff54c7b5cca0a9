/*
 * Each row tags one Movie with one Tag, giving a many-to-many relation served through ManyToMany's
 * typed accessors.
 */
package com.renvinia.android.entity.manytomany;

import com.renvinia.android.entity.Movie;
import com.renvinia.android.entity.Tag;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = MovieTag.TABLE_NAME)
public class MovieTag extends ManyToMany<Movie, Tag> {

    private static final String LOG = MovieTag.class.getName();

    public static final String TABLE_NAME = "movietag";

    /**
     * Stores the movie's id; the index lets all tags of a movie be found quickly.
     */
    @DatabaseField(columnName = "collectible_id", foreign = true, index = true)
    protected Movie collectible;

    /**
     * Stores the tag's id and is indexed, for finding every movie that has a tag.
     */
    @DatabaseField(columnName = "lookupitem_id", foreign = true, index = true)
    protected Tag lookupItem;

    @Override
    public Movie getCollectible() {
        return collectible;
    }

    @Override
    public void setCollectible(Movie collectible) {
        this.collectible = collectible;
    }

    @Override
    public Tag getLookupItem() {
        return lookupItem;
    }

    @Override
    public void setLookupItem(Tag lookupItem) {
        this.lookupItem = lookupItem;
    }

}
