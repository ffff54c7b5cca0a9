/*
 * Link table row pairing one Movie with one AudioTrack, one pairing per row. The typed accessors
 * fill in ManyToMany's generic getCollectible/getLookupItem contract.
 */
package com.renvinia.android.entity.manytomany;

import com.renvinia.android.entity.AudioTrack;
import com.renvinia.android.entity.Movie;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = MovieAudioTrack.TABLE_NAME)
public class MovieAudioTrack extends ManyToMany<Movie, AudioTrack> {

    private static final String LOG = MovieAudioTrack.class.getName();

    public static final String TABLE_NAME = "movieaudiotrack";

    /**
     * ORMLite writes only the movie's id here. On read, the Movie object has just its id set until
     * it is refreshed.
     */
    @DatabaseField(columnName = "collectible_id", foreign = true, index = true)
    protected Movie collectible;

    /**
     * Indexed like collectible_id, so links can also be searched from the track side.
     */
    @DatabaseField(columnName = "lookupitem_id", foreign = true, index = true)
    protected AudioTrack lookupItem;

    @Override
    public Movie getCollectible() {
        return collectible;
    }

    @Override
    public void setCollectible(Movie collectible) {
        this.collectible = collectible;
    }

    @Override
    public AudioTrack getLookupItem() {
        return lookupItem;
    }

    @Override
    public void setLookupItem(AudioTrack lookupItem) {
        this.lookupItem = lookupItem;
    }

}
