package com.renvinia.android.entity;

import com.renvinia.CLZStringUtils;
import com.renvinia.XMLStringBuilder;
import com.renvinia.android.ActorRole;
import com.renvinia.android.CrewMember;
import com.renvinia.android.XMLExport;
import com.renvinia.android.entity.manytomany.MovieAspectRatio;
import com.renvinia.android.entity.manytomany.MovieAudioTrack;
import com.renvinia.android.entity.manytomany.MovieCinematography;
import com.renvinia.android.entity.manytomany.MovieDirector;
import com.renvinia.android.entity.manytomany.MovieExtra;
import com.renvinia.android.entity.manytomany.MovieFormat;
import com.renvinia.android.entity.manytomany.MovieGenre;
import com.renvinia.android.entity.manytomany.MovieHdr;
import com.renvinia.android.entity.manytomany.MovieMusician;
import com.renvinia.android.entity.manytomany.MovieProducer;
import com.renvinia.android.entity.manytomany.MovieRegion;
import com.renvinia.android.entity.manytomany.MovieStudio;
import com.renvinia.android.entity.manytomany.MovieSubtitle;
import com.renvinia.android.entity.manytomany.MovieTag;
import com.renvinia.android.entity.manytomany.MovieWriter;
import com.renvinia.android.enums.CollectionStatus;
import com.renvinia.android.util.FilePathHelper;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import jarjar.org.apache.commons.lang3.StringUtils;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "movie")
public class Movie
extends Collectible {

    @DatabaseField(columnName = "boxset_id", foreign = true, foreignAutoRefresh = true)
    protected BoxSet mBoxSet;

    /**
     * New rows that have no explicit box set order are given 999999.
     */
    @DatabaseField(columnName = "boxsetOrder", defaultValue = "999999")
    private int mBoxSetOrder;

    /**
     * Loans are loaded eagerly and sorted by the rank column, so the export writes them in rank
     * order.
     */
    @ForeignCollectionField(eager = true, orderColumnName = "rank")
    protected ForeignCollection<LoanV2> mLoanV2s;

    @DatabaseField(columnName = "subcollection_id", foreign = true, foreignAutoRefresh = true)
    private SubCollection mSubCollection;

    @DatabaseField(columnName = "country_id", foreign = true, foreignAutoRefresh = true)
    protected Country mCountry;

    @DatabaseField(columnName = "language_id", foreign = true, foreignAutoRefresh = true)
    protected Language mLanguage;

    @DatabaseField(columnName = "seenIt")
    protected boolean mSeenIt;

    @DatabaseField
    private String storageSlot;

    @DatabaseField(columnName = "barcode")
    protected String barcode;

    @DatabaseField(columnName = "numberOfDiscs")
    protected int numberOfDiscs;

    @DatabaseField(columnName = "viewingDateYear")
    private int viewingDateYear;

    @DatabaseField(columnName = "viewingDateMonth")
    private int viewingDateMonth;

    @DatabaseField(columnName = "viewingDateDay")
    private int viewingDateDay;

    @DatabaseField(columnName = "releaseDateMonth")
    protected int releaseDateMonth;

    @DatabaseField(columnName = "releaseDateDay")
    protected int releaseDateDay;

    /**
     * foreignAutoCreate makes ORMLite insert the PlotNote row when the movie is created, if the
     * note is not stored yet.
     */
    @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    protected PlotNote plotNote;

    @DatabaseField(columnName = "edition_id", foreign = true, foreignAutoRefresh = true)
    protected Edition edition;

    @DatabaseField(columnName = "series_id", foreign = true, foreignAutoRefresh = true)
    protected Series series;

    @DatabaseField(columnName = "audienceRating_id", foreign = true, foreignAutoRefresh = true)
    protected AudienceRating audienceRating;

    @DatabaseField(columnName = "packaging_id", foreign = true, foreignAutoRefresh = true)
    protected Packaging packaging;

    @DatabaseField(columnName = "clzMediaID")
    protected String clzMediaID;

    @ForeignCollectionField(eager = true)
    protected ForeignCollection<Link> links;

    @ForeignCollectionField(eager = true)
    protected ForeignCollection<Loan> loans;

    @ForeignCollectionField(eager = true)
    protected ForeignCollection<Disc> discs;

    @DatabaseField(columnName = "hasCustomCast")
    private boolean hasCustomCast;

    @DatabaseField(columnName = "hasCustomCrew")
    private boolean hasCustomCrew;

    @DatabaseField(columnName = "dateAdded")
    private long mDateAdded;

    @DatabaseField(columnName = "dateModified")
    private long mDateModified;

    @DatabaseField
    private String originalTitle;

    @DatabaseField
    private String titleExtension;

    @DatabaseField(columnName = "seenWhereString")
    private String seenWhereString;

    /**
     * Rows waiting to be inserted. They are held here until performDelayedInserts writes them,
     * which happens only after this movie has been stored.
     */
    private List<MovieAspectRatio> scheduledMovieAspectRatioInsert = null;
    private List<MovieAudioTrack> scheduledMovieAudioTrackInsert = null;
    private List<MovieCinematography> scheduledMovieCinematographyInsert = null;
    private List<MovieDirector> scheduledMovieDirectorInsert = null;
    private List<MovieGenre> scheduledMovieGenreInsert = null;
    private List<MovieMusician> scheduledMovieMusicianInsert = null;
    private List<MovieProducer> scheduledMovieProducerInsert = null;
    private List<MovieRegion> scheduledMovieRegionInsert = null;
    private List<MovieStudio> scheduledMovieStudioInsert = null;
    private List<MovieSubtitle> scheduledMovieSubtitleInsert = null;
    private List<MovieTag> scheduledMovieTagInsert = null;
    private List<MovieWriter> scheduledMovieWriterInsert = null;
    private List<Episode> scheduledEpisodeInsert = null;
    private List<Disc> scheduledDiscInsert = null;
    private List<PlotNote> scheduledPlotNoteInsert = null;

    /**
     * Writes every scheduled join row, disc, episode and plot note in one pass. If any create
     * throws, the method logs it and returns before the lists are cleared, so rows inserted before
     * the failure stay in the database and every list keeps its contents.
     */
    @Override
    public void performDelayedInserts() {
        try {
            for (MovieAspectRatio movieAspectRatio : scheduledMovieAspectRatioInsert) {
                mDatabase.getDaoForClass(MovieAspectRatio.class).create(movieAspectRatio);
            }
            for (MovieAudioTrack movieAudioTrack : scheduledMovieAudioTrackInsert) {
                mDatabase.getDaoForClass(MovieAudioTrack.class).create(movieAudioTrack);
            }
            for (MovieCinematography movieCinematography : scheduledMovieCinematographyInsert) {
                mDatabase.getDaoForClass(MovieCinematography.class).create(movieCinematography);
            }
            for (MovieDirector movieDirector : scheduledMovieDirectorInsert) {
                mDatabase.getDaoForClass(MovieDirector.class).create(movieDirector);
            }
            for (MovieGenre movieGenre : scheduledMovieGenreInsert) {
                mDatabase.getDaoForClass(MovieGenre.class).create(movieGenre);
            }
            for (MovieMusician movieMusician : scheduledMovieMusicianInsert) {
                mDatabase.getDaoForClass(MovieMusician.class).create(movieMusician);
            }
            for (MovieProducer movieProducer : scheduledMovieProducerInsert) {
                mDatabase.getDaoForClass(MovieProducer.class).create(movieProducer);
            }
            for (MovieRegion movieRegion : scheduledMovieRegionInsert) {
                mDatabase.getDaoForClass(MovieRegion.class).create(movieRegion);
            }
            for (MovieStudio movieStudio : scheduledMovieStudioInsert) {
                mDatabase.getDaoForClass(MovieStudio.class).create(movieStudio);
            }
            for (MovieSubtitle movieSubtitle : scheduledMovieSubtitleInsert) {
                mDatabase.getDaoForClass(MovieSubtitle.class).create(movieSubtitle);
            }
            for (MovieTag movieTag : scheduledMovieTagInsert) {
                mDatabase.getDaoForClass(MovieTag.class).create(movieTag);
            }
            for (MovieWriter movieWriter : scheduledMovieWriterInsert) {
                mDatabase.getDaoForClass(MovieWriter.class).create(movieWriter);
            }
            // Discs are written before episodes, the same parent-before-child order the delete
            // path follows in reverse.
            for (Disc disc : scheduledDiscInsert) {
                mDatabase.getDaoForClass(Disc.class).create(disc);
            }
            for (Episode episode : scheduledEpisodeInsert) {
                mDatabase.getDaoForClass(Episode.class).create(episode);
            }
            for (PlotNote note : scheduledPlotNoteInsert) {
                mDatabase.getDaoForClass(PlotNote.class).create(note);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return;
        }

        // The lists are reset only after every insert succeeded, so the same objects are not
        // created a second time on a later call.
        scheduledMovieAspectRatioInsert = null;
        scheduledMovieAudioTrackInsert = null;
        scheduledMovieCinematographyInsert = null;
        scheduledMovieDirectorInsert = null;
        scheduledMovieGenreInsert = null;
        scheduledMovieMusicianInsert = null;
        scheduledMovieProducerInsert = null;
        scheduledMovieRegionInsert = null;
        scheduledMovieStudioInsert = null;
        scheduledMovieSubtitleInsert = null;
        scheduledMovieTagInsert = null;
        scheduledMovieWriterInsert = null;
        scheduledDiscInsert = null;
        scheduledEpisodeInsert = null;
        scheduledPlotNoteInsert = null;
    }

    @Override
    public void prepareForDelete() {
        super.prepareForDelete();

        try {
            if (getSearchFields() != null) {
                mDatabase.getDaoForClass(SearchFields.class).delete(getSearchFields());
                // The field is nulled after the row is deleted so this object no longer points at
                // a removed search-fields row.
                searchFields = null;
            }

            if (getPlotNote() != null) {
                mDatabase.getDaoForClass(PlotNote.class).delete(plotNote);
                plotNote = null;
            }

            if (links != null) {
                Dao linkDao = mDatabase.getDaoForClass(Link.class);

                // IDs are gathered first so the links are removed with one deleteIds call instead
                // of one delete per row.
                List<Integer> linkIDs = new ArrayList<Integer>();
                for (Link link : links) {
                    linkIDs.add(link.id);
                }

                linkDao.deleteIds(linkIDs);
            }

            // Cloud links are cleared through the setter rather than by deleting rows here.
            setCloudLinks(new ArrayList<CloudLink>());

            if (loans != null) {
                List<Integer> loansIDs = new ArrayList<>();
                for (Loan loan : loans) {
                    loansIDs.add(loan.id);
                }

                mDatabase.getDaoForClass(Loan.class).deleteIds(loansIDs);
            }

            if (discs != null) {
                List<Integer> discIDs = new ArrayList<Integer>();
                // Episode IDs are read through each disc while the discs are still loaded, so they
                // are all known before the disc rows are removed.
                List<Integer> episodeIDs = new ArrayList<Integer>();
                for (Disc disc : discs) {
                    discIDs.add(disc.id);
                    if (disc.getEpisodes() != null) {
                        for (Episode episode : disc.getEpisodes()) {
                            episodeIDs.add(episode.id);
                        }
                    }
                }
                mDatabase.getDaoForClass(Disc.class).deleteIds(discIDs);
                mDatabase.getDaoForClass(Episode.class).deleteIds(episodeIDs);
            }

            clearManyToManyFor(MovieAspectRatio.class);
            clearManyToManyFor(MovieAudioTrack.class);
            clearManyToManyFor(MovieCinematography.class);
            clearManyToManyFor(MovieDirector.class);
            clearManyToManyFor(MovieExtra.class);
            clearManyToManyFor(MovieFormat.class);
            clearManyToManyFor(MovieGenre.class);
            clearManyToManyFor(MovieHdr.class);
            clearManyToManyFor(MovieMusician.class);
            clearManyToManyFor(MovieProducer.class);
            clearManyToManyFor(MovieRegion.class);
            clearManyToManyFor(MovieStudio.class);
            clearManyToManyFor(MovieSubtitle.class);
            clearManyToManyFor(MovieTag.class);
            clearManyToManyFor(MovieWriter.class);

            clearActors();
        } catch (SQLException e) {
            e.printStackTrace();
            return;
        }
    }

    @Override
    public boolean isLinked() {
        // A movie counts as linked only when clzID holds a value other than "0": null, "" and "0"
        // all give false, while "123" gives true.
        return StringUtils.isNotEmpty(clzID) && ! "0".equals(clzID);
    }

    @Override
    public String generateConnectXML(FilePathHelper filePathHelper) {
        XMLStringBuilder xmlStringBuilder = new XMLStringBuilder();
        xmlStringBuilder.append("<movie>");

        xmlStringBuilder.appendWithTagName(id, "id");
        xmlStringBuilder.appendWithTagName(getFrontCoverLargePath(), "coverfront");
        xmlStringBuilder.appendWithTagName(getBackCoverPath(), "coverback");
        xmlStringBuilder.appendWithTagName(clzMediaID, "bpmediaid");
        xmlStringBuilder.appendWithTagName(index, "index");
        xmlStringBuilder.appendWithTagName(connectHash, "hash");

        xmlStringBuilder.appendWithTagName(title, "title");
        xmlStringBuilder.appendWithTagName(getRawSortTitle(), "sorttitle");
        xmlStringBuilder.appendWithTagName(originalTitle, "originaltitle");
        xmlStringBuilder.appendWithTagName(titleExtension, "titleextension");
        xmlStringBuilder.appendWithTagName(getNotes(), "notes");

        // Concatenating with "" turns the rating into text, so a rating of 4 is written as "4".
        xmlStringBuilder.appendWithTagName("" + getMyRating(), "myrating");

        CollectionStatus.exportToConnectXML(xmlStringBuilder, collectionStatus);

        xmlStringBuilder.appendWithTagName(getGenreStringList(), "genres", "genre");

        xmlStringBuilder.appendLookUpWithTagName(getStoreString(), "store");
        xmlStringBuilder.appendLookUpWithTagName(getStorageDeviceString(), "storagedevice");
        xmlStringBuilder.appendWithTagName(storageSlot, "storageslot");
        xmlStringBuilder.appendWithTagName(getPurchasePriceDecimal(), "purchaseprice");
        xmlStringBuilder.appendWithTagName(getCurrentValueDecimal(), "currentvalue");

        xmlStringBuilder.append(CLZStringUtils.dateToXML(purchaseDateYear, purchaseDateMonth, purchaseDateDay, "purchasedate"));

        xmlStringBuilder.appendLookUpWithTagName(getConditionString(), "condition");
        xmlStringBuilder.appendLookUpWithTagName(getOwnerString(), "owner");
        xmlStringBuilder.appendWithTagName(quantity, "quantity");
        xmlStringBuilder.appendWithTagName(barcode, "upc");
        xmlStringBuilder.appendWithTagName(numberOfDiscs, "nrdiscs");

        xmlStringBuilder.appendLookUpWithTagName(getLocationString(), "location");
        xmlStringBuilder.appendWithTagName(getClzID(), "bpmovieid");

        xmlStringBuilder.append(CLZStringUtils.dateToXML(viewingDateYear, viewingDateMonth, viewingDateDay, "viewingdate"));

        xmlStringBuilder.appendYesNoWithTagName(mSeenIt, "seenit");
        xmlStringBuilder.appendWithTagName(seenWhereString, "seenwhere");

        xmlStringBuilder.append(CLZStringUtils.dateToXML(getReleaseDateYear(), releaseDateMonth, releaseDateDay, "releasedate"));

        xmlStringBuilder.appendWithTagName(getTagsStringList(), "tags", "tag");

        LookUpItem.exportToConnectXML(xmlStringBuilder, mCountry, "country");
        LookUpItem.exportToConnectXML(xmlStringBuilder, mLanguage, "language");
        LookUpItem.exportToConnectXML(xmlStringBuilder, getFormats(), "formats", "format");

        Episode.exportToConnectXML(xmlStringBuilder, getEpisodes(), "episodes", "episode");

        xmlStringBuilder.appendWithTagName(getPlot(), "plot");
        LookUpItem.exportToConnectXML(xmlStringBuilder, edition, "edition");
        LookUpItem.exportToConnectXML(xmlStringBuilder, series, "series");
        LookUpItem.exportToConnectXML(xmlStringBuilder, packaging, "package");
        xmlStringBuilder.appendYesNoWithTagName(isTvSeries(), "istvseries");

        LookUpItem.exportToConnectXML(xmlStringBuilder, audienceRating, "audiencerating");
        LookUpItem.exportToConnectXML(xmlStringBuilder, getRegions(), "regions", "region");
        xmlStringBuilder.appendWithTagName(getRuntime(), "runtime");

        LookUpItem.exportToConnectXML(xmlStringBuilder, getStudios(), "studios", "studio");
        LookUpItem.exportToConnectXML(xmlStringBuilder, getDistributor(), "distributor");

        xmlStringBuilder.appendWithTagName(getImdbLink(), "imdburl");
        xmlStringBuilder.appendWithTagName(getImdbRating(), "imdbrating");

        xmlStringBuilder.appendUnixEpoch(mDateAdded, "addeddate");
        xmlStringBuilder.appendUnixEpoch(mDateModified, "modifieddate");

        xmlStringBuilder.appendOpenTag("loans");
        // The collection is refreshed first so loans stored since this movie was loaded are
        // included. If the refresh fails, the error is only logged and the loans already in memory
        // are exported.
        if (mLoanV2s != null) {
            try {
                mLoanV2s.refreshCollection();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // The iterator holds a database cursor, so it is closed in finally even if a loan's
            // export throws.
            CloseableIterator<LoanV2> loanV2Iterator = mLoanV2s.closeableIterator();
            try {
                while (loanV2Iterator.hasNext()) {
                    LoanV2 loanV2 = loanV2Iterator.next();
                    loanV2.exportToCloudXML(xmlStringBuilder);
                }
            } finally {
                try {
                    loanV2Iterator.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        xmlStringBuilder.appendCloseTag("loans");

        xmlStringBuilder.appendOpenTag("boxset");
        // The rank is written only together with a box set, so an order value never appears
        // without its set.
        if (mBoxSet != null) {
            mBoxSet.toConnectXML(xmlStringBuilder, filePathHelper);
            xmlStringBuilder.appendWithTagName(mBoxSetOrder, "rank");
        }
        xmlStringBuilder.appendCloseTag("boxset");

        XMLExport.exportToConnectXml(xmlStringBuilder, mSubCollection, "collection");

        xmlStringBuilder.append(CLZStringUtils.dateToXML(getEditionReleaseYear(), getEditionReleaseMonth(), getEditionReleaseDay(), "mediareleasedate"));
        // The listid attribute carries the enum's identifier and the element body carries its
        // display name. Layer uses its Connect-specific identifier instead.
        xmlStringBuilder.appendOpenTagWithAttr("color", "listid", "" + getColor().getIdentifier());
        xmlStringBuilder.appendEscaped(getColor().getDisplayName());
        xmlStringBuilder.appendCloseTag("color");

        xmlStringBuilder.appendOpenTagWithAttr("hdr", "listid", "" + getHdrEnum().getIdentifier());
        xmlStringBuilder.appendEscaped(getHdrEnum().getDisplayName());
        xmlStringBuilder.appendCloseTag("hdr");

        xmlStringBuilder.appendOpenTagWithAttr("layer", "listid", "" + getLayer().getConnectIdentifier());
        xmlStringBuilder.appendEscaped(getLayer().getDisplayName());
        xmlStringBuilder.appendCloseTag("layer");

        LookUpItem.exportToConnectXML(xmlStringBuilder, getAspectRatios(), "screenratios", "screenratio");
        LookUpItem.exportToConnectXML(xmlStringBuilder, getExtras(), "extras", "extra");
        LookUpItem.exportToConnectXML(xmlStringBuilder, getAudioTracks(), "audiotracks", "audiotrack");
        LookUpItem.exportToConnectXML(xmlStringBuilder, getSubtitles(), "subtitles", "subtitle");

        xmlStringBuilder.appendOpenTag("links");
        for (CloudLink link : getCloudLinks()) {
            xmlStringBuilder.appendOpenTag("link");
            xmlStringBuilder.appendWithTagName(link.getDescription(), "description");
            xmlStringBuilder.appendWithTagName(link.getUrl(), "url");
            // Every link is exported with the fixed type "URL".
            xmlStringBuilder.appendWithTagName("URL", "urltype");
            xmlStringBuilder.appendCloseTag("link");
        }
        xmlStringBuilder.appendCloseTag("links");

        // The flag is always written, but the cast list itself is written only when the flag is
        // set.
        xmlStringBuilder.appendYesNoWithTagName(hasCustomCast, "usecustomcast");
        if (hasCustomCast) {
            xmlStringBuilder.appendOpenTag("cast");
            // Sequence numbers start at 1 and follow list order, so three actors are numbered 1, 2
            // and 3.
            int sequence = 1;
            for (ActorRole actorRole : getActors()) {
                xmlStringBuilder.appendOpenTag("star");
                {
                    xmlStringBuilder.appendOpenTag("person");
                    xmlStringBuilder.appendWithTagName(actorRole.getCoreId(), "coreid");
                    xmlStringBuilder.appendWithTagName(actorRole.getActorDisplayName(), "displayname");
                    xmlStringBuilder.appendWithTagName(actorRole.getActorSortName(), "sortname");
                    xmlStringBuilder.appendCloseTag("person");

                    xmlStringBuilder.appendWithTagName(actorRole.getActorRoleName(), "character");
                    xmlStringBuilder.appendWithTagName("dfActor", "roleid");
                    xmlStringBuilder.appendWithTagName(sequence, "sequence");
                }
                xmlStringBuilder.appendCloseTag("star");
                sequence++;
            }
            xmlStringBuilder.appendCloseTag("cast");
        }

        xmlStringBuilder.appendYesNoWithTagName(hasCustomCrew, "usecustomcrew");
        if (hasCustomCrew) {
            xmlStringBuilder.appendOpenTag("crew");
            int sequence = 1;
            for (CrewMember crewMember : getCrewMembers()) {
                xmlStringBuilder.appendOpenTag("crewmember");
                {
                    xmlStringBuilder.appendOpenTag("person");
                    {
                        xmlStringBuilder.appendWithTagName(crewMember.getCoreId(), "coreid");
                        xmlStringBuilder.appendWithTagName(crewMember.getDisplayName(), "displayname");
                        xmlStringBuilder.appendWithTagName(crewMember.getSortName(), "sortname");
                        xmlStringBuilder.appendWithTagName(crewMember.getImdbImageUrl(), "image");
                        xmlStringBuilder.appendWithTagName(crewMember.getImdbUrl(), "url");
                    }
                    xmlStringBuilder.appendCloseTag("person");

                    // A crew member without a crew type gets no roleid element. Its sequence
                    // number is still used up, so the numbering stays continuous.
                    if (crewMember.getCrewType() != null) {
                        xmlStringBuilder.appendWithTagName(crewMember.getCrewType().getDfRoleName(), "roleid");
                    }
                    xmlStringBuilder.appendWithTagName(sequence, "sequence");
                }
                xmlStringBuilder.appendCloseTag("crewmember");
                sequence++;
            }
            xmlStringBuilder.appendCloseTag("crew");
        }

        xmlStringBuilder.append("</movie>");

        return xmlStringBuilder.toString();
    }

}
