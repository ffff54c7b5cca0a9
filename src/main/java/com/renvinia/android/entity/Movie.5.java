package com.renvinia.android.entity;
import android.text.TextUtils;

import com.renvinia.CLZStringUtils;
import com.renvinia.XMLStringBuilder;
import com.renvinia.android.ActorRole;
import com.renvinia.android.MoviePrefs;
import com.renvinia.android.Template;
import com.renvinia.android.database.MovieDatabase;
import com.renvinia.android.iap.License;
import com.renvinia.android.util.FilePathHelper;
import com.renvinia.android.util.FilePathHelperMovies;
import com.renvinia.android.util.Prefs;
import com.renvinia.android.util.PriceStringUtils;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import jarjar.org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import org.apache.commons.io.IOUtils;

/**
 * An ORMLite entity stored in the "movie" table; foreign fields are loaded with each row.
 */
@DatabaseTable(tableName = "movie")
public class Movie extends Collectible
{
    @DatabaseField
    private String storageSlot;
    /**
     * foreignAutoRefresh loads the referenced row whenever a movie is queried, not just its id.
     */
    @DatabaseField(columnName = "audienceRating_id", foreign = true, foreignAutoRefresh = true)
    protected AudienceRating audienceRating;

    /* seenit */

    @DatabaseField(columnName = "viewingDateDay")
    private int viewingDateDay;
    @DatabaseField(columnName = "viewingDateMonth")
    private int viewingDateMonth;
    @DatabaseField(columnName = "viewingDateYear")
    private int viewingDateYear;

    /* RELEASEDATE */
    @DatabaseField(columnName = "releaseDateDay")
    protected int releaseDateDay;
    @DatabaseField(columnName = "releaseDateMonth")
    protected int releaseDateMonth;

    @DatabaseField
    private String originalTitle;

    @DatabaseField(columnName = "barcode")
    protected String barcode;

    @DatabaseField(columnName = "country_id", foreign = true, foreignAutoRefresh = true)
    protected Country mCountry;

    @DatabaseField(columnName = "language_id", foreign = true, foreignAutoRefresh = true)
    protected Language mLanguage;

    /* STORAGE */
    @DatabaseField(columnName = "location_id", foreign = true, foreignAutoRefresh = true)
    protected Location location;
    @DatabaseField(columnName = "distributor_id", foreign = true, foreignAutoRefresh = true)
    protected Distributor distributor;
    @DatabaseField(columnName = "store_id", foreign = true, foreignAutoRefresh = true)
    protected Store store;
    @DatabaseField(columnName = "packaging_id", foreign = true, foreignAutoRefresh = true)
    protected Packaging packaging;

    @DatabaseField(columnName = "condition_id", foreign = true, foreignAutoRefresh = true)
    protected Condition condition;

    @DatabaseField(columnName = "numberOfDiscs")
    protected int numberOfDiscs;

    @DatabaseField(columnName = "seenIt")
    protected boolean mSeenIt;

    /* IMDB */
    @DatabaseField(columnName = "imdbRating")
    protected String imdbRating;

    @DatabaseField(columnName = "runtime")
    protected int runtime;

    @DatabaseField(columnName = "storageDevice_id", foreign = true, foreignAutoRefresh = true)
    protected StorageDevice storageDevice;

    /**
     * Eager collections are loaded together with the movie, so the iterations in toTemplateXML
     * need no further query.
     */
    @ForeignCollectionField(eager = true)
    protected ForeignCollection<Disc> discs;
    @ForeignCollectionField(eager = true)
    protected ForeignCollection<Link> links;
    /**
     * foreignAutoCreate inserts a new PlotNote row when the movie is saved with a note that has no
     * id yet.
     */
    @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    protected PlotNote plotNote;

    @DatabaseField(columnName = "series_id", foreign = true, foreignAutoRefresh = true)
    protected Series series;

    @DatabaseField(columnName = "owner_id", foreign = true, foreignAutoRefresh = true)
    protected Owner owner;

    @DatabaseField(columnName = "boxset_id", foreign = true, foreignAutoRefresh = true)
    protected BoxSet mBoxSet;

    @DatabaseField(columnName = "edition_id", foreign = true, foreignAutoRefresh = true)
    protected Edition edition;

    @DatabaseField(columnName = "seenWhereString")
    private String seenWhereString;

    @DatabaseField
    private String titleExtension;

    /**
     * Not a database field, so ORMLite does not persist it in this table.
     */
    private List<Genre> genres;

    /**
     * Writes the movie as one movie element for templates; most tags are skipped when their value
     * is null, empty or not positive.
     */
    @Override
    public XMLStringBuilder toTemplateXML(XMLStringBuilder xmlStringBuilder, final Prefs prefs, final License license, FilePathHelper filePathHelper)
    {
        // A null builder gets a fresh one, so callers can start a document or append to an
        // existing one.
        XMLStringBuilder xmlStringBuilderToReturn = xmlStringBuilder == null ? new XMLStringBuilder() : xmlStringBuilder;

        // The cast requires a MoviePrefs instance; any other Prefs subtype throws
        // ClassCastException before any XML is written.
        final MoviePrefs moviePrefs = (MoviePrefs) prefs;

        xmlStringBuilderToReturn.append("<movie>");

        xmlStringBuilderToReturn.appendWithTagName(id, "id");

        // The index is written only when the preference is on and the index is positive.
        if (prefs.getShowIndexInUi() && index > 0) {
            xmlStringBuilderToReturn.appendWithTagName(index, "index");
        }

        if (hasBackdrop()) {
            // The tag carries a fixed value rather than a path; its presence alone reflects
            // hasBackdrop().
            xmlStringBuilderToReturn.appendWithTagName("no_url", "backgroundbackdrop");
        }

        if (frontCoverLargePath != null && frontCoverLargePath.length() > 0) {
            xmlStringBuilderToReturn.appendWithTagName("file://" + frontCoverLargePath, "coverfront");
        }

        if (!TextUtils.isEmpty(getBackCoverPath())) {
            xmlStringBuilderToReturn.appendWithTagName("file://" + getBackCoverPath(), "coverback");
        }

        if (collectionStatus != null) {
            xmlStringBuilderToReturn.append("<collectionstatus listid=\"").append(collectionStatus.getCode()).append("\">")
                    .append(collectionStatus.getPrettyName()).append("</collectionstatus>");
        }

        if (title != null && title.length() > 0) {
            xmlStringBuilderToReturn.appendWithTagName(title, "title");
        }

        if (titleExtension != null && titleExtension.length() > 0) {
            xmlStringBuilderToReturn.appendWithTagName(titleExtension, "titleextension");
        }

        // Unlike title, the original title is written whenever it is non-null, even when it is
        // empty.
        if (originalTitle != null) {
            xmlStringBuilderToReturn.appendWithTagName(originalTitle, "originaltitle");
        }

        if (plotNote != null && plotNote.getPlot() != null && plotNote.getPlot().length() > 0) {
            xmlStringBuilderToReturn.appendWithTagName(CLZStringUtils.addBreaks(plotNote.getPlot()), "plot");
        }

        if (series != null) {
            series.toTemplateXML(xmlStringBuilderToReturn, "series");
        }

        if (prefs.getShowMyRatingInUi()) {
            xmlStringBuilderToReturn.append("<myrating>");
            // The rating is written whenever the preference is on, whatever its value.
            xmlStringBuilderToReturn.appendWithTagName(getMyRating() + "", "displayname");
            xmlStringBuilderToReturn.append("</myrating>");
        }

        if (audienceRating != null) {
            audienceRating.toTemplateXML(xmlStringBuilderToReturn, "mpaarating");

            File entityImage = new File(audienceRating.getLogoFileName());
            if (entityImage.exists()) {
                xmlStringBuilderToReturn.appendWithTagName(audienceRating.getLogoFileName(),"mpaaratinglogo");
            }
        }

        if(audienceRating != null) {
            xmlStringBuilderToReturn.appendOpenTag("audiencerating");
            xmlStringBuilderToReturn.appendWithTagName(audienceRating.getDisplayName(), "displayname");

            // The helper is cast to FilePathHelperMovies whenever an audience rating is set, so
            // callers must pass that subtype or this throws ClassCastException.
            final FilePathHelperMovies filePathHelperMovies = (FilePathHelperMovies)filePathHelper;

            // The helper paths are joined to the logo name by plain concatenation, so they must
            // end with a separator to form a valid file path.
            File entityImage = new File(filePathHelperMovies.getAudienceRatingImagePath() + audienceRating.getLogoFileName());
            File templateImageFile = new File(filePathHelperMovies.getTemplatesPath() + audienceRating.getLogoFileName());
            // The templateimage tag and the copy depend only on the source logo existing.
            if (entityImage.exists()) {
                xmlStringBuilderToReturn.appendWithTagName(audienceRating.getLogoFileName(),"templateimage");

                // copy the rating logo next to the templates so the template can reference it
                if (!templateImageFile.exists()) {
                    // The streams are declared outside the try so that finally can close them;
                    // closeQuietly accepts null when opening failed partway.
                    FileInputStream fis = null;
                    FileOutputStream fos = null;
                    try {
                        fis = new FileInputStream(entityImage);
                        // Passing false truncates the target, but the copy only runs when the
                        // template copy is missing, so an existing template image is never
                        // refreshed.
                        fos = new FileOutputStream(templateImageFile,false);

                        IOUtils.copy(fis,fos);

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        IOUtils.closeQuietly(fis);
                        IOUtils.closeQuietly(fos);
                    }
                }
            }

            xmlStringBuilderToReturn.appendCloseTag("audiencerating");

        }

        // <seenit>yes</seenit>
        if (moviePrefs.getShowSeenItInUi()) {
            xmlStringBuilderToReturn.appendYesNoWithTagName(mSeenIt, "seenit");
        }

        // <viewingdate displayname="2017-02-02">2017-02-02</viewingdate>
        xmlStringBuilderToReturn.appendDateForTemplateXml(viewingDateYear, viewingDateMonth, viewingDateDay, "viewingdate");

        // <edition id="2">
        //   <editionname sortname="Reinventionheit">Reinventing Editionheit</editionname>
        if (edition != null) {
            edition.toTemplateXML(xmlStringBuilderToReturn, "edition");
        }

        // <releasedate displayname="1982-06-25">1982-06-25</releasedate>
        xmlStringBuilderToReturn.appendDateForTemplateXml(getReleaseDateYear(), releaseDateMonth, releaseDateDay, "releasedate");

        // <quantity>2</quantity>
        if (quantity > 0) {
            xmlStringBuilderToReturn.appendWithTagName(quantity, "quantity");
        }

        if (StringUtils.isNotEmpty(barcode)) {
            xmlStringBuilderToReturn.appendWithTagName(barcode, "upc");
        }

        if (runtime > 0) {
            // The unit is appended to the number, e.g. 120 becomes "120 mins".
            xmlStringBuilderToReturn.appendWithTagName(runtime + " mins", "runtimeminutes");
        }

        // <genres><genre listid="4">Drama</genre></genres>
        if (getGenres().size() > 0) {
            xmlStringBuilderToReturn.append("<genres>");
            for (Genre genre : genres) {
                genre.toTemplateXML(xmlStringBuilderToReturn, "genre");
            }
            xmlStringBuilderToReturn.append("</genres>");
        }

        // The cast element is always written, so a movie without actors gets an empty cast.
        xmlStringBuilderToReturn.appendOpenTag("cast");
        //<cast>
        //  <star>
        //      <person>
        //          <url>url</url>
        //          <displayname>Actor Name</displayname>
        //      </person>
        //      <character>Character Name</character>
        //  </star>
        //  <role id="dfActor"/>
        //  <roleid>dfActor</roleid>
        //</cast>

        for (ActorRole actorRole : getActors()) {
            xmlStringBuilderToReturn.appendOpenTag("star");
            xmlStringBuilderToReturn.appendOpenTag("person");
            xmlStringBuilderToReturn.appendWithTagName("http://actor_" + actorRole.getActorDatabaseId() + ".html", "url");
            xmlStringBuilderToReturn.appendWithTagName(actorRole.getActorDisplayName(), "displayname");
            xmlStringBuilderToReturn.appendCloseTag("person");
            xmlStringBuilderToReturn.appendWithTagName(actorRole.getActorRoleName(), "character");
            xmlStringBuilderToReturn.appendCloseTag("star");

            // The role and roleid elements sit beside each star, not inside it, and are repeated
            // once per actor.
            xmlStringBuilderToReturn.appendOpenTagWithAttr("role", "id", "dfActor");
            xmlStringBuilderToReturn.appendCloseTag("role");

            xmlStringBuilderToReturn.appendWithTagName("dfActor", "roleid");
        }
        xmlStringBuilderToReturn.appendCloseTag("cast");

        //   <crew>
        //     <crewmember>
        //       <person>
        //         <url/>
        //         <displayname>Director Name</displayname>
        //       </person>
        //       <jobdepartment id="2">Directing</jobdepartment>
        //     </crewmember>

        xmlStringBuilderToReturn.append("<crew>");
        // Crew members are written in this fixed order: directors, writers, producers, musicians,
        // then cinematography; all use the crewmember tag.
        for (Director item : getDirectors()) {
            item.toTemplateXML(xmlStringBuilderToReturn, "crewmember");
        }
        for (Writer item : getWriters()) {
            item.toTemplateXML(xmlStringBuilderToReturn, "crewmember");
        }
        for (Producer item : getProducers()) {
            item.toTemplateXML(xmlStringBuilderToReturn, "crewmember");
        }
        for (Musician item : getMusicians()) {
            item.toTemplateXML(xmlStringBuilderToReturn, "crewmember");
        }
        for (Cinematography item : getCinematographies()) {
            item.toTemplateXML(xmlStringBuilderToReturn, "crewmember");
        }
        xmlStringBuilderToReturn.append("</crew>");

        // <links>
        //    <link lt="VIDEO" id="Y8vbmLYrC5Q">
        //      <displayname>Trailer 1</displayname>
        //      <url>https://www.youtube.com/embed/Y8vbmLYrC5Q</url>
        //      <linktype display="Trailer">VIDEO</linktype>
        //      <templateicon/>
        //    </link>
        //  </links>
        if (moviePrefs.getShowYoutubeTrailersInTemplate() && links != null && links.size() > 0) {
            // Links are written only when the trailer preference is on, even if the movie has
            // links.
            xmlStringBuilderToReturn.append("<links>");
            for (Link item : links) {
                item.toTemplateXML(xmlStringBuilderToReturn, "link");
            }
            xmlStringBuilderToReturn.append("</links>");
        }

        if (getStudios().size() > 0) {
            xmlStringBuilderToReturn.append("<studios>");
            for (Studio item : getStudios()) {
                item.toTemplateXML(xmlStringBuilderToReturn, "studio");
            }
            xmlStringBuilderToReturn.append("</studios>");
        }

        if (getAspectRatios().size() > 0) {
            xmlStringBuilderToReturn.append("<ratios>");
            for (AspectRatio item : getAspectRatios()) {
                item.toTemplateXML(xmlStringBuilderToReturn, "ratio");
            }
            xmlStringBuilderToReturn.append("</ratios>");
        }

        if (getAudioTracks().size() > 0) {
            xmlStringBuilderToReturn.append("<audios>");
            for (AudioTrack item : getAudioTracks()) {
                item.toTemplateXML(xmlStringBuilderToReturn, "audio");
            }
            xmlStringBuilderToReturn.append("</audios>");
        }

        if (getSubtitles().size() > 0) {
            xmlStringBuilderToReturn.append("<subtitles>");
            for (Subtitle item : getSubtitles()) {
                item.toTemplateXML(xmlStringBuilderToReturn, "subtitle");
            }
            xmlStringBuilderToReturn.append("</subtitles>");
        }

        if (distributor != null) {
            distributor.toTemplateXML(xmlStringBuilderToReturn, "distributor");
        }

        if (packaging != null) {
            packaging.toTemplateXML(xmlStringBuilderToReturn, "packaging");
        }

        if (location != null) {
            location.toTemplateXML(xmlStringBuilderToReturn, "location");
        }

        if (storageDevice != null) {
            storageDevice.toTemplateXML(xmlStringBuilderToReturn, "storagedevice");
        }

        // <tags>
        //  <tag listid="4">test1</tag>
        //  <tag listid="2">test2</tag>
        if (getTags().size() > 0) {
            xmlStringBuilderToReturn.append("<tags>");
            for (Tag item : getTags()) {
                item.toTemplateXML(xmlStringBuilderToReturn, "tag");
            }
            xmlStringBuilderToReturn.append("</tags>");
        }

        // Only the most recent open loan is exported; earlier or closed loans are left out.
        LoanV2 mostRecentOpenLoan = getMostRecentOpenLoan();
        if (mostRecentOpenLoan != null) {
            mostRecentOpenLoan.exportToTemplateXML(xmlStringBuilderToReturn);
        }

        //   <episodes>
        //     <episode>
        //       <disc_episodenumber>4</disc_episodenumber>
        //       <episode_episodenumber>4</episode_episodenumber>
        //       <episode_overallregion>A</episode_overallregion>
        //       <season_seasonnumber>0</season_seasonnumber>
        //       <title>The Mist</title>
        //     </episode>
        //   </episodes>

        if (discs != null && discs.size() > 0) {
            // Episodes from all discs are flattened into one list; discs without episodes add
            // nothing, but the wrapper tags are still written.
            xmlStringBuilderToReturn.append("<episodes>");
            for (Disc disc : discs) {
                if (disc.episodes != null && disc.episodes.size() > 0) {
                    for (Episode episode : disc.episodes) {
                        episode.toTemplateXML(xmlStringBuilderToReturn, "episode");
                    }
                }
            }
            xmlStringBuilderToReturn.append("</episodes>");
        }

        //   <discs>
        //     <disc>
        //       <title>Disc 1</title>
        //       <storagedevice id="1">Blu-Ray Disc</storagedevice>
        //       <storageslot>Slot 9</storageslot>
        //       <episodes>
        //         <episode>
        //           <disc_episodenumber>21</disc_episodenumber>
        //           <episode_episodenumber>21</episode_episodenumber>
        //           <episode_overallregion>F</episode_overallregion>
        //           <season_seasonnumber>4</season_seasonnumber>
        //           <title>Family Man</title>
        //         </episode>
        //       </episodes>
        //     </disc>
        //   </discs>

                if (discs != null && discs.size() > 0) {
            // When discs exist, a single disc element is written with all episodes inside it; the
            // storage device and slot come from the movie, not from each disc.
            xmlStringBuilderToReturn.appendOpenTag("discs").appendOpenTag("disc");

            xmlStringBuilderToReturn.append("<episodes>");
            for (Disc disc : discs) {
                if (disc.episodes != null && disc.episodes.size() > 0) {
                    for (Episode episode : disc.episodes) {
                        episode.toTemplateXML(xmlStringBuilderToReturn, "episode");
                    }
                }
            }
            xmlStringBuilderToReturn.append("</episodes>");

            // all episodes are exported as a single disc
            xmlStringBuilderToReturn.appendWithTagName("Disc 1", "title");

                if (storageDevice != null) {
                    storageDevice.toTemplateXML(xmlStringBuilderToReturn, "storagedevice");
                }
                if (storageSlot != null && storageSlot.length() > 0) {
                    xmlStringBuilderToReturn.appendWithTagName(storageSlot, "storageslot");
                }

            xmlStringBuilderToReturn.appendCloseTag("disc").appendCloseTag("discs");
        }
        else {
                // Without discs, a disc block is written only when a storage device is set; a
                // storage slot on its own does not produce one.
                if (getStorageDevice() != null) {
                    xmlStringBuilderToReturn.appendOpenTag("discs").appendOpenTag("disc");

                    getStorageDevice().toTemplateXML(xmlStringBuilderToReturn, "storagedevice");

                    if (!TextUtils.isEmpty(storageSlot)) {
                        xmlStringBuilderToReturn.appendWithTagName(storageSlot, "storageslot");
                    }

                    xmlStringBuilderToReturn.appendCloseTag("disc").appendCloseTag("discs");
                }
        }

        // Notes are written whenever non-null, even when empty, while the plot above needs at
        // least one character.
        if (plotNote != null && plotNote.getNote() != null) {
            xmlStringBuilderToReturn.appendWithTagName(CLZStringUtils.addBreaks(plotNote.getNote()), "notes");
        }

        if (audienceRating != null) {
            audienceRating.toTemplateXML(xmlStringBuilderToReturn, "mpaarating");
        }

        // The slot is also written at top level, independent of the disc block above.
        if (storageSlot != null && storageSlot.length() > 0) {
            xmlStringBuilderToReturn.appendWithTagName(storageSlot, "storageslot");
        }

        if (getRegions().size() > 0) {
            xmlStringBuilderToReturn.append("<regions>");
            for (Region item : getRegions()) {
                item.toTemplateXML(xmlStringBuilderToReturn, "region");
            }
            xmlStringBuilderToReturn.append("</regions>");
        }

        if (owner != null) {
            owner.toTemplateXML(xmlStringBuilderToReturn, "owner");
        }

        xmlStringBuilderToReturn.appendDateForTemplateXml(purchaseDateYear, purchaseDateMonth, purchaseDateDay, "purchasedate");

        // <purchaseprice displayname="2.46">€2,46</purchaseprice>

        if (getPurchasePriceDecimal() != null) {
            // Both price tags receive the same currency-formatted string.
            xmlStringBuilderToReturn.appendWithTagName(PriceStringUtils.Companion.toPriceStringWithCurrency(getPurchasePriceDecimal(), prefs.getCurrentClzCurrency()), "purchaseprice");
        }

        if (getPurchasePriceDecimal() != null) {
            xmlStringBuilderToReturn.appendWithTagName(PriceStringUtils.Companion.toPriceStringWithCurrency(getPurchasePriceDecimal(), prefs.getCurrentClzCurrency()), "purchasepricefloat");
        }

        // Negative disc counts are clamped to 0, and 0 is then skipped, so for example -1 emits no
        // nrdiscs tag.
        int actualNumberOfDiscs = numberOfDiscs;
        if (actualNumberOfDiscs <= 0) {
            actualNumberOfDiscs = 0;
        }

        if (actualNumberOfDiscs > 0) {
            xmlStringBuilderToReturn.appendWithTagName(actualNumberOfDiscs, "nrdiscs");
        }

        if (store != null) {
            store.toTemplateXML(xmlStringBuilderToReturn, "store");
        }

        if (condition != null) {
            condition.toTemplateXML(xmlStringBuilderToReturn, "condition");
        }

        if (getCurrentValueDecimal() != null) {
            // As with the purchase price, both value tags receive the same formatted string.
            xmlStringBuilderToReturn.appendWithTagName(PriceStringUtils.Companion.toPriceStringWithCurrency(getCurrentValueDecimal(), prefs.getCurrentClzCurrency()), "currentvalue");
        }

        if (getCurrentValueDecimal() != null) {
            xmlStringBuilderToReturn.appendWithTagName(PriceStringUtils.Companion.toPriceStringWithCurrency(getCurrentValueDecimal(), prefs.getCurrentClzCurrency()), "currentvaluefloat");
        }

        if (StringUtils.isNotEmpty(seenWhereString)) {
            xmlStringBuilderToReturn.appendWithTagName(seenWhereString, "seenwhere");
        }

        // <imdburl>http://www.imdb.com/title/tt0125664/</imdburl>

        String imdbLink = getImdbLink();
        // With a single argument, isNoneEmpty behaves like isNotEmpty.
        if (StringUtils.isNoneEmpty(imdbLink)) {
            xmlStringBuilderToReturn.appendWithTagName(imdbLink, "imdburl");
        }

        if (StringUtils.isNotEmpty(imdbRating)) {
            xmlStringBuilderToReturn.appendWithTagName(imdbRating, "imdbrating");
        }

        if (getNumberOfImdbVotes() > 0) {
            xmlStringBuilderToReturn.appendWithTagName(getNumberOfImdbVotes(), "imdbvotes");
        }

        LookUpItem.exportToTemplateXML(xmlStringBuilderToReturn, mCountry, "country");
        LookUpItem.exportToTemplateXML(xmlStringBuilderToReturn, mLanguage, "language");

        //  <formats>
        //    <format>
        //      <format listid="54">Digital Hi Definition (3D)</format>
        //      <formatfield1>k9</formatfield1>
        //      <formatfield2>634k</formatfield2>
        //    </format>
        //  </formats>

        Template template = prefs.getTemplate();
        // The dark-template flag is passed through so the format export can depend on it.
        Format.exportToTemplateXML(xmlStringBuilderToReturn, getFormats(), "formats", "format", template.isDarkTemplate());

        LookUpItem.exportToTemplateXML(xmlStringBuilderToReturn, packaging, "package");

        // <boxset>
        //   <displayname>My Bandings</displayname>
        //   <url>movies://boxset+id=25</url>
        //   <hasposter>false</hasposter>
        //   <hasthumb>false</hasthumb>
        //   <items>
        //   <item>Rocky</item>
        //    <item>Rocky II</item>

        if (mBoxSet != null) {
            // This runs a database query for every movie in the box set during export, and it
            // requires mDatabase to be a MovieDatabase.
            mBoxSet.toTemplateXML(xmlStringBuilderToReturn, "boxset", ((MovieDatabase)mDatabase).getMoviesForBoxSet(mBoxSet), filePathHelper);
        }

        LookUpItem.exportToTemplateXML(xmlStringBuilderToReturn, getExtras(), "extras", "extra");

        xmlStringBuilderToReturn.appendDateForTemplateXml(getEditionReleaseYear(), getEditionReleaseMonth(), getEditionReleaseDay(), "dvdreleasedate");

        // getColor(), getLayer() and getHdrEnum() are dereferenced without null checks, so each
        // must return a value; these tags are always written.
        xmlStringBuilderToReturn.appendWithTagName(getColor().getDisplayName(), "color");
        xmlStringBuilderToReturn.appendWithTagName(getLayer().getConnectIdentifier(), "layersnum");
        xmlStringBuilderToReturn.appendWithTagName(getLayer().getDisplayName(), "layers");
        xmlStringBuilderToReturn.appendWithTagName(getHdrEnum().getIdentifier(), "hdrnum");
        xmlStringBuilderToReturn.appendWithTagName(getHdrEnum().getDisplayName(), "hdr");

        CloudLink.exportToTemplateXml(xmlStringBuilderToReturn, getCloudLinks());

        xmlStringBuilderToReturn.append("</movie>");

        // This is the builder that was passed in, or the new one created when null was given.
        return xmlStringBuilderToReturn;
    }

}
