package com.renvinia.android.entity;

import android.content.Context;
import android.text.TextUtils;

import com.renvinia.CLZStringUtils;
import com.renvinia.android.MoviePrefs;
import com.renvinia.android.database.CoreUpdateSetting;
import com.renvinia.android.entity.manytomany.MovieAspectRatio;
import com.renvinia.android.entity.manytomany.MovieAudioTrack;
import com.renvinia.android.entity.manytomany.MovieFormat;
import com.renvinia.android.entity.manytomany.MovieRegion;
import com.renvinia.android.entity.manytomany.MovieStudio;
import com.renvinia.android.entity.manytomany.MovieSubtitle;
import com.renvinia.android.enums.Color;
import com.renvinia.android.enums.Layer;
import com.renvinia.android.enums.LinkType;
import com.renvinia.android.search.CoreSearchParameters;
import com.renvinia.android.search.CoreUpdateSettings;
import com.renvinia.android.search.CoreUpdateSettingsMovie;
import com.renvinia.android.util.FilePathHelper;
import com.renvinia.android.util.Prefs;
import com.renvinia.android.util.VTDHelp;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.ximpleware.BookMark;
import com.ximpleware.NavException;
import com.ximpleware.VTDNav;
import jarjar.org.apache.commons.lang3.StringUtils;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Lookup lists such as formats, studios and regions are stored through the join tables in
 * manytomany.
 */
@DatabaseTable(tableName = "movie")
public class Movie extends Collectible
{
  @DatabaseField(columnName = "barcode") protected String barcode;
  @DatabaseField(columnName = "clzMediaID") protected String clzMediaID;
  @DatabaseField(columnName = "numberOfDiscs") protected int numberOfDiscs;
  @ForeignCollectionField(eager = true) protected ForeignCollection<Link> links;

  @DatabaseField(columnName = "series_id", foreign = true, foreignAutoRefresh = true) protected Series series;

  /**
   * Formats are kept through the MovieFormat join. This single-format column is deprecated.
   */
  @Deprecated
  @DatabaseField(columnName = "format_id", foreign = true, foreignAutoRefresh = true) protected Format format;


  @DatabaseField(columnName = "numberOfImdbVotes") private int mNumberOfImdbVotes;
  @DatabaseField(columnName = "edition_id", foreign = true, foreignAutoRefresh = true) protected Edition edition;

  @DatabaseField(columnName = "imdbLink") private String imdbLink;

  @DatabaseField(columnName = "country_id", foreign = true, foreignAutoRefresh = true) protected Country mCountry;
  @DatabaseField(columnName = "language_id", foreign = true, foreignAutoRefresh = true) protected Language mLanguage;
  @DatabaseField protected String imdbNumber;
  @DatabaseField(columnName = "imdbRating") protected String imdbRating;
  /**
   * 0 marks a release date part as unknown.
   */
  @DatabaseField(columnName = "releaseDateYear") protected int mReleaseDateYear;
  @DatabaseField(columnName = "releaseDateMonth") protected int releaseDateMonth;
  @DatabaseField(columnName = "releaseDateDay") protected int releaseDateDay;
  @DatabaseField(columnName = "runtime") protected int runtime;
  @DatabaseField(columnName = "distributor_id", foreign = true, foreignAutoRefresh = true) protected Distributor distributor;
  @DatabaseField(columnName = "packaging_id", foreign = true, foreignAutoRefresh = true) protected Packaging packaging;

  /**
   * These are not columns and are held in memory only.
   */
  private List<AudioTrack> audioTracks;
  private List<Region> regions;
  private List<Format> mFormats;
  private List<Genre> genres;

  @DatabaseField(columnName = "hasCustomCast") private boolean hasCustomCast;
  @DatabaseField(columnName = "hasCustomCrew") private boolean hasCustomCrew;

  @ForeignCollectionField(eager = true) protected ForeignCollection<Disc> discs;

  /**
   * Merges the core XML at bookMark into this movie and returns whether a tracked field changed.
   * Each lookup moves the cursor, so the navigator is reset to bookMark between sections.
   */
  @Override public boolean updateWithCoreXml(Context context, final BookMark bookMark, final CoreUpdateSettings coreUpdateSettings,
                                             final CoreSearchParameters coreSearchParameters, final Prefs prefs, final FilePathHelper filePathhelper)
  {

//------ move to start position --------
    final VTDNav vtdNav = VTDHelp.getNavigatorAtBookMark(bookMark);
//-----------------------------------

    final boolean overwritePersonalFields = coreUpdateSettings.getOverwritePersonalFields();
    UpdateResult updateResult = new UpdateResult();

    UpdateFromCoreType updateFromType = coreUpdateSettings.getUpdateFromCoreType();

    // Movie-specific settings and prefs are required, and any other type fails with
    // ClassCastException.
    CoreUpdateSettingsMovie coreUpdateSettingsMovie = (CoreUpdateSettingsMovie) coreUpdateSettings;
    MoviePrefs moviePrefs = (MoviePrefs) prefs;

    // In audience-rating-only mode nothing else is touched. The rating is applied only when the
    // element has a non-empty displayname, using the bookmark taken on the audiencerating element
    // before its child was read.
    if (coreUpdateSettingsMovie.getJustUpdateAudienceRating()) {
      boolean audienceRatingUpdated = false;
      if (VTDHelp.toFC(vtdNav, "audiencerating")) {
        BookMark audienceBookMark = new BookMark(vtdNav);
        if (!TextUtils.isEmpty(VTDHelp.textForTag(vtdNav, "displayname"))) {
          audienceRatingUpdated = updateAudienceRatingWithBookMark(audienceBookMark, filePathhelper);
        }
      }

      // The cursor goes back to the caller's bookmark before the early return.
      bookMark.setCursorPosition();

      return audienceRatingUpdated;
    }

    boolean mightBeModified = false;

    // Core values replace a personal field only when overwritePersonalFields is set or the field
    // is empty. The fields below follow the same pattern.
    if (overwritePersonalFields || TextUtils.isEmpty(clzID)) {
      String newClzID = VTDHelp.textForTag(vtdNav, "bpmovieid");
      mightBeModified |= !CLZStringUtils.equals(clzID, newClzID);
      clzID = newClzID;
    }

    // A media id of "0" counts as unset, just like an empty one.
    if (overwritePersonalFields || TextUtils.isEmpty(clzMediaID) || "0".equals(clzMediaID)) {
      String newClzMediaID = VTDHelp.textForTag(vtdNav, "bpmediaid");
      mightBeModified |= !CLZStringUtils.equals(clzMediaID, newClzMediaID);
      clzMediaID = newClzMediaID;
    }

    if (overwritePersonalFields || StringUtils.isEmpty(barcode)) {
      String newBarcode = VTDHelp.textForTag(vtdNav, "upc");
      mightBeModified |= !CLZStringUtils.equals(barcode, newBarcode);
      barcode = newBarcode;
    }

    // Formats are never touched on ADD_FROM_SYNC. Otherwise the movie preference, together with
    // whether the list is empty, decides.
    if (updateFromType != UpdateFromCoreType.ADD_FROM_SYNC &&
        CoreUpdateSetting.shouldUpdate(updateFromType, moviePrefs.getCoreUpdateSettingFormat(), getFormats().isEmpty())) {
      List<String> oldFormatStrings = getFormatStringList();

      clearManyToManyFor(MovieFormat.class);
      mFormats = null;

      // Only one format is read from the XML, so this path leaves at most one format on the movie.
      Format newFormat = VTDHelp.lookupItemForTag(vtdNav, "format", Format.class, mDatabase);
      if (newFormat != null) {
        List<Format> newList = new ArrayList<Format>();
        newList.add(newFormat);
        mDatabase.insertLookUpItemList(this, newList, Format.class, MovieFormat.class);
      }
      // List equality is order-sensitive, so the same formats in another order count as a change.
      mightBeModified |= !oldFormatStrings.equals(getFormatStringList());
    }

    if (overwritePersonalFields || StringUtils.isEmpty(title)) {
      String newShortTitle = VTDHelp.textForTag(vtdNav, "title");
      mightBeModified |= !CLZStringUtils.equals(title, newShortTitle);
      title = newShortTitle;
    }

    if (overwritePersonalFields || StringUtils.isEmpty(getRawSortTitle())) {
      String newSortTitle = VTDHelp.textForTag(vtdNav, "titlesort");
      mightBeModified |= !CLZStringUtils.equals(getRawSortTitle(), newSortTitle);
      setSortTitle(newSortTitle);
    }

    if (overwritePersonalFields || StringUtils.isEmpty(getCountryString())) {
      Country newCountry = VTDHelp.lookupItemForTag(vtdNav, "country", Country.class, mDatabase);
      mightBeModified |= !LookUpItem.isEqual(mCountry, newCountry);
      mCountry = newCountry;
    }

    if (overwritePersonalFields || StringUtils.isEmpty(getLanguageString())) {
      Language newLanguage = VTDHelp.lookupItemForTag(vtdNav, "language", Language.class, mDatabase);
      mightBeModified |= !LookUpItem.isEqual(mLanguage, newLanguage);
      mLanguage = newLanguage;
    }

    try {
      if (vtdNav.toElement(VTDNav.FC, "discs")) {
        if (vtdNav.toElement(VTDNav.FC, "disc")) {
          if (overwritePersonalFields || numberOfDiscs == 0) {
            // The count is taken from the stored discs collection. The XML only decides whether
            // this runs, by holding at least one disc element.
            int newNumberOfDisks = discs.size();
            mightBeModified |= (newNumberOfDisks != numberOfDiscs);
            numberOfDiscs = newNumberOfDisks;
          }
        }
      }
    } catch (NavException e) {
      e.printStackTrace();
    }

//------ move to start position --------
    bookMark.setCursorPosition();
//-----------------------------------

    if (overwritePersonalFields || StringUtils.isEmpty(getPlot())) {
      String plot = VTDHelp.textForTag(vtdNav, "plot");
      // The plot lives in a separate PlotNote row and is saved at once. A failed save is only
      // printed and does not change the result.
      mightBeModified |= !CLZStringUtils.equals(getPlotNote().getPlot(), plot);
      getPlotNote().setPlot(plot);

      try {
        mDatabase.getDaoForClass(PlotNote.class).update(getPlotNote());
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }

    // The date is parsed once. Year, month and day are each filled on their own when 0, so a
    // stored year can stay beside a newly filled month.
    VTDHelp.ParsedDate releaseDate = VTDHelp.parseDateForTag(vtdNav, "releasedate");

    if (overwritePersonalFields || mReleaseDateYear == 0) {
      int newReleaseDateYear = releaseDate.getYearInt();
      mightBeModified |= mReleaseDateYear != newReleaseDateYear;
      mReleaseDateYear = newReleaseDateYear;
    }

    if (overwritePersonalFields || releaseDateMonth == 0) {
      int newReleaseDateMonth = releaseDate.getMonthInt();
      mightBeModified |= releaseDateMonth != newReleaseDateMonth;
      releaseDateMonth = newReleaseDateMonth;
    }

    if (overwritePersonalFields || releaseDateDay == 0) {
      int newReleaseDateDay = releaseDate.getDayInt();
      mightBeModified |= releaseDateDay != newReleaseDateDay;
      releaseDateDay = newReleaseDateDay;
    }

    // toFC leaves the cursor inside the imdb element, so the tags below are read relative to it.
    // The reset after this block is needed before the cast lookup.
    if (VTDHelp.toFC(vtdNav, "imdb")) {
      String number = VTDHelp.textForTag(vtdNav, "number");
      String rating = VTDHelp.textForTag(vtdNav, "rating");
      String url = VTDHelp.textForTag(vtdNav, "url");
      int numberOfVotes = VTDHelp.intForTag(vtdNav, "votes");

      // These IMDb fields are filled only when empty, even with overwritePersonalFields set. The
      // vote count is replaced whenever the XML gives a positive number.
      if (TextUtils.isEmpty(imdbNumber) && !TextUtils.isEmpty(number)) {
        mightBeModified |= !CLZStringUtils.equals(imdbNumber, number);
        imdbNumber = number;
      }
      if (TextUtils.isEmpty(imdbRating) && !TextUtils.isEmpty(rating)) {
        mightBeModified |= !CLZStringUtils.equals(imdbRating, rating);
        imdbRating = rating;
      }
      if (TextUtils.isEmpty(imdbLink) && !TextUtils.isEmpty(url)) {
        mightBeModified |= !CLZStringUtils.equals(imdbLink, url);
        imdbLink = url;
      }
      if (numberOfVotes > 0) {
        mightBeModified |= (mNumberOfImdbVotes != numberOfVotes);
        mNumberOfImdbVotes = numberOfVotes;
      }
    }

//------ move to start position --------
    bookMark.setCursorPosition();
//-----------------------------------

    if (!hasCustomCast || coreUpdateSettings.getUpdateFromCoreType() == Collectible.UpdateFromCoreType.ADD_FROM_CORE || coreUpdateSettings.getUpdateFromCoreType() == Collectible.UpdateFromCoreType.ADD_FROM_SYNC) {
      mightBeModified |= updateCastFromCoreMovieBookMark(bookMark);
    }

//------ move to start position --------
    bookMark.setCursorPosition();
//-----------------------------------

    if (!hasCustomCrew || coreUpdateSettings.getUpdateFromCoreType() == Collectible.UpdateFromCoreType.ADD_FROM_CORE || coreUpdateSettings.getUpdateFromCoreType() == Collectible.UpdateFromCoreType.ADD_FROM_SYNC) {
      mightBeModified |= updateCrewFromCoreMovieBookMark(bookMark);
    }

//------ move to start position --------
    bookMark.setCursorPosition();
//-----------------------------------

    if (overwritePersonalFields || runtime == 0) {
      int newRuntime = VTDHelp.intForTag(vtdNav, "runtime");
      mightBeModified |= runtime != newRuntime;
      runtime = newRuntime;
    }

    if (overwritePersonalFields || getStudios().isEmpty()) {
      List<Studio> newStudios = VTDHelp.lookupItemListForTag(vtdNav, "studios", "studio", Studio.class, mDatabase);
      // Change is judged by count only, so swapping one studio for another is not reported.
      // Regions, subtitles, audio tracks, aspect ratios and genres follow the same rule.
      mightBeModified |= (getStudios().size() != newStudios.size());

      mDatabase.insertLookUpItemList(this, newStudios, Studio.class, MovieStudio.class);
    }

    // Only the first distributor is kept. When the XML lists none, the distributor is cleared.
    if (overwritePersonalFields || TextUtils.isEmpty(getDistributorString())) {
      List<Distributor> newDistributors = VTDHelp.lookupItemListForTag(vtdNav, "distributors", "distributor", Distributor.class, mDatabase);
      Distributor newDistributor = null;
      if (newDistributors.size() > 0) {
        newDistributor = newDistributors.get(0);
      }
      mightBeModified |= !LookUpItem.isEqual(distributor, newDistributor);
      distributor = newDistributor;
    }

    if (updateFromType != UpdateFromCoreType.ADD_FROM_SYNC &&
        CoreUpdateSetting.shouldUpdate(updateFromType, moviePrefs.getCoreUpdateSettingGenre(), getGenres().isEmpty())) {
      
      List<Genre> newGenres = VTDHelp.lookupItemListForTag(vtdNav, "genres", "genre", Genre.class, mDatabase);
      List<Genre> oldGenres = getGenres();
      
      mightBeModified |= (newGenres.size() != oldGenres.size());
      setGenres(LookUpItem.getDisplayStringList(newGenres));
    }

    if (overwritePersonalFields || TextUtils.isEmpty(getAudienceRatingString())) {
      if (VTDHelp.toFC(vtdNav, "audiencerating")) {
        BookMark audienceBookMark = new BookMark(vtdNav);
        mightBeModified |= updateAudienceRatingWithBookMark(audienceBookMark, filePathhelper);
      }

      bookMark.setCursorPosition();
    }

    if (overwritePersonalFields || StringUtils.isEmpty(getPackagingString())) {
      Packaging newPackaging = VTDHelp.lookupItemForTag(vtdNav, "package", Packaging.class, mDatabase);
      mightBeModified |= !LookUpItem.isEqual(packaging, newPackaging);
      packaging = newPackaging;
    }

    List<Episode> oldEpisodes = getEpisodes();
    List<Episode> episodes = new ArrayList<Episode>();

    // Episodes always belong to the first disc. A movie without discs first gets a new disc of
    // rank 1, so setDisc below never receives null.
    Disc disc = null;
    Iterator<Disc> discIterator = discs.iterator();
    if (discIterator.hasNext()) {
      disc = discIterator.next();
    }
    if (disc == null) {
      disc = new Disc();
      disc.setRank(1);
      disc.setMovie(this);
      discs.add(disc);
      try {
        mDatabase.getDaoForClass(Disc.class).create(disc);
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }

    try {
      int rank = 1;
      if (vtdNav.toElement(VTDNav.FC, "episodes")) {
        if (vtdNav.toElement(VTDNav.FC, "episode")) {
          do {

            // Each child lookup descends from the episode element. Going back to this bookmark
            // before every lookup and before the NS step keeps sibling traversal on the episode
            // level.
            BookMark episodeBookMark = new BookMark(vtdNav);

            String episodeTitle = null;
            if (vtdNav.toElement(VTDNav.FC, "title")) {
              int index = vtdNav.getText();
              if (index != -1) {
                episodeTitle = vtdNav.toString(index);
              }
            }

            episodeBookMark.setCursorPosition();

            int episodeRuntime = 0;
            if (vtdNav.toElement(VTDNav.FC, "runtime")) {
              int index = vtdNav.getText();
              if (index != -1) {
                episodeRuntime = Integer.parseInt(vtdNav.toString(index));
              }
            }

            episodeBookMark.setCursorPosition();

            String firstAirDateString = null;

            if (vtdNav.toElement(VTDNav.FC, "firstairdate")) {
              {
                BookMark firstAirDateBookMark = new BookMark(vtdNav);
                int year = 0;
                if (vtdNav.toElement(VTDNav.FC, "year")) {
                  // The year comes from its displayname child, while month and day are plain text.
                  // Any part that is missing or not a number stays 0.
                  if (vtdNav.toElement(VTDNav.FC, "displayname")) {
                    int index = vtdNav.getText();
                    if (index != -1) {
                      try {
                        year = Integer.parseInt(vtdNav.toString(index));
                      } catch (NumberFormatException e) {
                      }
                    }
                  }
                }

                firstAirDateBookMark.setCursorPosition();

                int month = 0;
                if (vtdNav.toElement(VTDNav.FC, "month")) {
                  int index = vtdNav.getText();
                  if (index != -1) {
                    try {
                      month = Integer.parseInt(vtdNav.toString(index));
                    } catch (NumberFormatException e) {
                    }
                  }
                }

                firstAirDateBookMark.setCursorPosition();

                int day = 0;
                if (vtdNav.toElement(VTDNav.FC, "day")) {
                  int index = vtdNav.getText();
                  if (index != -1) {
                    try {
                      day = Integer.parseInt(vtdNav.toString(index));
                    } catch (NumberFormatException e) {
                    }
                  }
                }


                firstAirDateString = CLZStringUtils.localizedDate(year, month, day, true);
              }
            }

            Episode newEpisode = new Episode();
            newEpisode.setFirstAirDate(firstAirDateString);
            newEpisode.setTitle(episodeTitle);
            newEpisode.setRank(rank);
            newEpisode.setRuntime(episodeRuntime);
            newEpisode.setDisc(disc);

            episodes.add(newEpisode);

            episodeBookMark.setCursorPosition();

            rank++;
          }
          while (vtdNav.toElement(VTDNav.NS));
        }
      }
    } catch (NavException e) {
      e.printStackTrace();
    }

//------ move to start position --------
    bookMark.setCursorPosition();
//-----------------------------------

    int minEpSize = Math.min(oldEpisodes.size(), episodes.size());
    for (int i = 0; i < minEpSize; i++) {
      Episode oldCopyFrom = oldEpisodes.get(i);
      Episode newCopyTo = episodes.get(i);
      Episode.copyPersonalInfo(oldCopyFrom,newCopyTo);
    }

    // Every update deletes all stored episodes and creates the parsed ones, whatever
    // overwritePersonalFields says. Episode changes never count toward mightBeModified.
    for (Episode episode : oldEpisodes) {
      try {
        mDatabase.getDaoForClass(Episode.class).delete(episode);
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }

    for (Episode episode : episodes) {
      try {
        mDatabase.getDaoForClass(Episode.class).create(episode);
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }

    // The TV-series flag is only ever set, and only when adding from core. An update never clears
    // it.
    if (coreUpdateSettings.getUpdateFromCoreType() == UpdateFromCoreType.ADD_FROM_CORE &&
        "1".equals(VTDHelp.attributeForNameAtChild(vtdNav, "istvseries", "boolvalue"))) {
      setIsTvSeries(true);
    }

//------ move to start position --------
    bookMark.setCursorPosition();
//-----------------------------------

    if (overwritePersonalFields || StringUtils.isEmpty(getEditionString())) {
      Edition newEdition = VTDHelp.lookupItemForTag(vtdNav, "edition", Edition.class, mDatabase);
      mightBeModified |= !LookUpItem.isEqual(edition, newEdition);
      edition = newEdition;
    }

    if (overwritePersonalFields || getRegions().isEmpty()) {
      List<Region> newRegions = VTDHelp.lookupItemListForTag(vtdNav, "regions", "region", Region.class, mDatabase);
      mightBeModified |= (getRegions().size() != newRegions.size());
      mDatabase.insertLookUpItemList(this, newRegions, Region.class, MovieRegion.class);
    }

    if (overwritePersonalFields || StringUtils.isEmpty(getSeriesString())) {
      Series newSeries = VTDHelp.lookupItemForTag(vtdNav, "series", Series.class, mDatabase);
      mightBeModified |= !LookUpItem.isEqual(series, newSeries);
      series = newSeries;
    }

    if (overwritePersonalFields || getSubtitles().size() == 0) {
      List<Subtitle> newSubtitles = VTDHelp.lookupItemListForTag(vtdNav, "subtitles", "subtitle", Subtitle.class, mDatabase);
      mightBeModified |= (getSubtitles().size() != newSubtitles.size());

      mDatabase.insertLookUpItemList(this, newSubtitles, Subtitle.class, MovieSubtitle.class);
    }

    if (overwritePersonalFields || getAudioTracks().size() == 0) {
      List<AudioTrack> newAudioTracks = VTDHelp.lookupItemListForTag(vtdNav, "audios", "audio", AudioTrack.class, mDatabase);
      mightBeModified |= (getAudioTracks().size() != newAudioTracks.size());

      mDatabase.insertLookUpItemList(this, newAudioTracks, AudioTrack.class, MovieAudioTrack.class);
    }

    if (overwritePersonalFields || getAspectRatios().size() == 0) {
      List<AspectRatio> newAspectRatios = VTDHelp.lookupItemListForTag(vtdNav, "ratios", "ratio", AspectRatio.class, mDatabase);
      mightBeModified |= (getAspectRatios().size() != newAspectRatios.size());

      mDatabase.insertLookUpItemList(this, newAspectRatios, AspectRatio.class, MovieAspectRatio.class);
    }

    // Stored links are dropped and rebuilt. Only trailer links are kept, ranked 1, 2, ... in XML
    // order, and other types do not use up a rank. Links never count toward mightBeModified.
    links.clear();

    try {
      int rank = 1;
      if (vtdNav.toElement(VTDNav.FC, "links")) {
        if (vtdNav.toElement(VTDNav.FC, "link")) {
          do {

            BookMark linkBookMark = new BookMark(vtdNav);

            String linkTypeStr = VTDHelp.textForTag(vtdNav, "urltype");

            if (StringUtils.isNotEmpty(linkTypeStr)) {
              LinkType linkType = LinkType.linkTypeFromIDString(linkTypeStr);

              if (linkType == LinkType.TRAILERURL) {
                String description = VTDHelp.textForTag(vtdNav, "description");
                String url = VTDHelp.textForTag(vtdNav, "url");

                Link link = new Link();
                link.setRank(rank);
                link.setDescription(description);
                link.setUrl(url);
                link.setTypeID(linkType);
                link.setMovie(this);

                mDatabase.getDaoForClass(Link.class).create(link);

                rank++;
              }
            }
            // Returning to the link element before the NS step keeps sibling traversal right after
            // its children were read.
            linkBookMark.setCursorPosition();
          }
          while (vtdNav.toElement(VTDNav.NS));
        }
      }
    } catch (NavException e) {
      e.printStackTrace();
    } catch (SQLException e) {
      e.printStackTrace();
    }

//------ move to start position --------
    bookMark.setCursorPosition();
//-----------------------------------

    updateBoxSetCover(context, coreSearchParameters, filePathhelper, prefs);

    if (overwritePersonalFields || getLayer() == Layer.NA) {
      Layer guessedLayer = Layer.getLayerForConnectIdentifier(VTDHelp.attributeIntForNameAtChild(vtdNav, "layers", "listid"));
      setLayer(guessedLayer);
    }

    Color guessedColor = Color.getColorForIdentifier(VTDHelp.attributeIntForNameAtChild(vtdNav, "color", "listid"));
    // Color is overwritten on every update, regardless of overwritePersonalFields. Neither color
    // nor layer counts toward mightBeModified.
    setColor(guessedColor);

    // The edition release date counts as unset only when year, month and day are all 0, so a
    // partial date is left alone. It does not count toward mightBeModified.
    if (overwritePersonalFields || (getEditionReleaseYear() == 0 && getEditionReleaseMonth() == 0 && getEditionReleaseDay() == 0)) {
      VTDHelp.ParsedDate editionReleaseDate = VTDHelp.parseDateForTag(vtdNav, "dvdreleasedate");
      setEditionReleaseYear(editionReleaseDate.getYearInt());
      setEditionReleaseMonth(editionReleaseDate.getMonthInt());
      setEditionReleaseDay(editionReleaseDate.getDayInt());
    }

    updateResult.mResult = mightBeModified;

    // This runs after the result is fixed, so setting one disc here is never reported as a
    // modification.
    if (coreUpdateSettings.getUpdateFromCoreType() == UpdateFromCoreType.ADD_FROM_CORE && getNumberOfDiscs() == 0) {
      setNumberOfDiscs(1);
    }

    return updateResult.mResult;
  }
}
