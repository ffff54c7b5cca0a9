/*
 * Persists a disc row owned by a Movie, with its Episode rows loaded eagerly through a foreign
 * collection. Two copy paths write episode rows through the Database's Episode DAO. duplicateTo
 * fills another Disc and saves fresh episode copies that point at it, while copyFrom pulls rank
 * and episodes from another Disc into this one.
 */
package com.renvinia.android.entity;

import com.renvinia.android.database.Database;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Iterator;

@DatabaseTable(tableName=Disc.TABLE_NAME)

public class Disc {

    private static final String LOG = Disc.class.getCanonicalName();

    public static final String TABLE_NAME = "disc";

    public static final String ID_FIELD_NAME = "id";

    @DatabaseField(generatedId=true, columnName = "id")
    protected int id;

    @DatabaseField
    protected int rank;

    @DatabaseField(foreign=true)
    protected Movie movie;

    @ForeignCollectionField(eager=true)
    protected ForeignCollection<Episode> episodes;

    public Disc()
    {

    }

    public Disc(Movie movie)
    {
        this.movie = movie;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public Movie getMovie() {
        return movie;
    }

    public void setMovie(Movie movie) {
        this.movie = movie;
    }

    public ForeignCollection<Episode> getEpisodes() {
        return episodes;
    }

    public void setEpisodes(ForeignCollection<Episode> episodes) {
        this.episodes = episodes;
    }

    /**
     * Each duplicated episode stores disc as its foreign parent, so disc needs its generated id
     * before this runs. A SQLException on one episode is printed and the loop goes on with the
     * next.
     */
    public void duplicateTo(Disc disc, Movie duplicateParent, Database database) {
        disc.setMovie(duplicateParent);
        disc.setRank(getRank());

        Iterator<Episode> ep = this.episodes.iterator();

        while (ep.hasNext())
        {
            Episode episode = ep.next();

            Episode duplicateEpisode = new Episode();

            episode.duplicateTo(duplicateEpisode, disc);

            try {
                database.getDaoForClass(Episode.class).createOrUpdate(duplicateEpisode);
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Only rank and episodes are taken from fromDisc; this disc keeps its own id and movie.
     */
    public void copyFrom(Disc fromDisc, Database database) {
        this.setRank(fromDisc.getRank());

        for (Episode gone : fromDisc.getEpisodes())
        {
            Episode inLocal = new Episode();

            try {
                // Creating the empty episode first gives it a generated id, so the later update
                // writes the copied fields and the disc link onto that same row.
                database.getDaoForClass(Episode.class).create(inLocal);
            } catch (SQLException e) {
                e.printStackTrace();
            }

            inLocal.setDisc(this);

            inLocal.copyFrom(gone);

            try {
                database.getDaoForClass(Episode.class).update(inLocal);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

}
