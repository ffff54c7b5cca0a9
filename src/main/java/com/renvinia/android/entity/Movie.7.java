package com.renvinia.android.entity;
import android.text.TextUtils;
import com.renvinia.CLZUtils;
import com.renvinia.android.ActorRole;
import com.renvinia.android.CrewMember;
import com.renvinia.android.CrewType;
import com.renvinia.android.XMLImport;
import com.renvinia.android.enums.CollectionStatus;
import com.renvinia.android.enums.Color;
import com.renvinia.android.enums.HdrEnum;
import com.renvinia.android.enums.Layer;
import com.renvinia.android.util.FilePathHelper;
import com.renvinia.android.util.Prefs;
import com.renvinia.android.util.VTDHelp;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.ximpleware.BookMark;
import com.ximpleware.NavException;
import com.ximpleware.VTDNav;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.ListUtils;

/**
 * Movie row in the "movie" table. Fields are mapped by ORMLite, and release and viewing dates are
 * stored as separate year, month and day ints.
 */
@DatabaseTable(tableName = "movie")
public class Movie extends Collectible {

  @DatabaseField(columnName = "clzMediaID")
  protected String clzMediaID;

  // my rating
  @DatabaseField(columnName = "myRating")
  protected int mMyRating;

  // is seen it
  @DatabaseField(columnName = "seenIt")
  protected boolean mSeenIt;

  @DatabaseField(columnName = "releaseDateYear")
  protected int mReleaseDateYear;

  @DatabaseField(columnName = "releaseDateMonth")
  protected int releaseDateMonth;

  @DatabaseField(columnName = "releaseDateDay")
  protected int releaseDateDay;

  @DatabaseField
  private String titleExtension;

  // boxset id
  @DatabaseField(columnName = "boxset_id", foreign = true, foreignAutoRefresh = true)
  protected BoxSet mBoxSet;

  /**
   * This default is also the order assigned during sync when the movie has no box set, so the same
   * number means "not in a box set".
   */
  @DatabaseField(defaultValue = "999999", columnName = "boxsetOrder")
  private int mBoxSetOrder;

  @DatabaseField(columnName = "barcode")
  protected String barcode;

  // subcollection id
  @DatabaseField(columnName = "subcollection_id", foreign = true, foreignAutoRefresh = true)
  private SubCollection mSubCollection;

  @DatabaseField(columnName = "dateAdded")
  private long mDateAdded;

  @DatabaseField(columnName = "dateModified")
  private long mDateModified;

  @DatabaseField(columnName = "viewingDateYear")
  private int viewingDateYear;

  @DatabaseField(columnName = "viewingDateMonth")
  private int viewingDateMonth;

  @DatabaseField(columnName = "viewingDateDay")
  private int viewingDateDay;

  @DatabaseField
  private String storageSlot;

  @DatabaseField
  private String originalTitle;

  @DatabaseField(columnName = "numberOfDiscs")
  protected int numberOfDiscs;

  // loans
  @ForeignCollectionField(eager = true, orderColumnName = "rank")
  protected ForeignCollection<LoanV2> mLoanV2s;

  @DatabaseField(columnName = "hasCustomCast")
  private boolean hasCustomCast;
  @DatabaseField(columnName = "hasCustomCrew")
  private boolean hasCustomCrew;

  /**
   * Overwrites this movie from a Connect sync XML element. Every lookup is relative to the movie
   * element, so after each step into a child element the cursor is put back at bookMark. Skipping
   * a restore makes later tags resolve inside the wrong element.
   */
  @Override
  public void updateWithConnectSyncXml(BookMark bookMark, FilePathHelper filePathHelper, Prefs prefs) {
    VTDNav nav = VTDHelp.getNavigatorAtBookMark(bookMark);

    connectHash = VTDHelp.textForTag(nav, "hash");
    clzID = VTDHelp.textForTag(nav, "bpmovieid");
    clzMediaID = VTDHelp.textForTag(nav, "bpmediaid");

    title = VTDHelp.textForTag(nav, "title");
    barcode = VTDHelp.textForTag(nav, "upc");
    setSortTitle(VTDHelp.textForTag(nav, "sorttitle"));
    originalTitle = VTDHelp.textForTag(nav, "originaltitle");
    titleExtension = VTDHelp.textForTag(nav, "titleextension");

    quantity = VTDHelp.intForTag(nav, "quantity");
    mMyRating = VTDHelp.intForTag(nav, "myrating");
    setNotes(VTDHelp.textForTag(nav, "notes"));

    VTDHelp.ParsedDate releaseDate = VTDHelp.parseConnectSyncDateForTag(nav, "releasedate");
    mReleaseDateYear = releaseDate.getYearInt();
    releaseDateMonth = releaseDate.getMonthInt();
    releaseDateDay = releaseDate.getDayInt();

    VTDHelp.ParsedDate purchaseDate = VTDHelp.parseConnectSyncDateForTag(nav, "purchasedate");
    purchaseDateYear = purchaseDate.getYearInt();
    purchaseDateMonth = purchaseDate.getMonthInt();
    purchaseDateDay = purchaseDate.getDayInt();

    VTDHelp.ParsedDate viewingDate = VTDHelp.parseConnectSyncDateForTag(nav, "viewingdate");
    viewingDateYear = viewingDate.getYearInt();
    viewingDateMonth = viewingDate.getMonthInt();
    viewingDateDay = viewingDate.getDayInt();

    setStorageDevice(VTDHelp.parseConnectLookUpItemForTag(nav, "storagedevice"));
    storageSlot = VTDHelp.textForTag(nav, "storageslot");

    numberOfDiscs = VTDHelp.intForTag(nav, "nrdiscs");

    setGenres(VTDHelp.parseConnectLookUpItemListForTag(nav, "genres", "genre"));

    setLocation(VTDHelp.parseConnectLookUpItemForTag(nav, "location"));
    setOwner(VTDHelp.parseConnectLookUpItemForTag(nav, "owner"));
    setCondition(VTDHelp.parseConnectLookUpItemForTag(nav, "condition"));
    setStore(VTDHelp.parseConnectLookUpItemForTag(nav, "store"));

    index = VTDHelp.intForTag(nav, "index");

    setCurrentValueDecimal(XMLImport.parseDecimalFromConnectXml(nav, "currentvalue"));
    setPurchasePriceDecimal(XMLImport.parseDecimalFromConnectXml(nav, "purchaseprice"));

    setCollectionStatus(CollectionStatus.statusForCode(VTDHelp.attributeIntForNameAtChild(nav, "collectionstatus", "listid")));

    // Only a boolvalue of exactly 1 counts as seen.
    mSeenIt = (VTDHelp.attributeIntForNameAtChild(nav, "seenit", "boolvalue") == 1);

    setSeenWhereString(VTDHelp.textForTag(nav, "seenwhere"));

    setTags(VTDHelp.parseConnectLookUpItemListForTag(nav, "tags", "tag"));

    setCountry(VTDHelp.parseConnectLookUpItemForTag(nav, "country"));
    setLanguage(VTDHelp.parseConnectLookUpItemForTag(nav, "language"));

    setFormats(VTDHelp.parseConnectLookUpItemListForTag(nav, "formats", "format"));

    List<ConnectEpisode> connectEpisodes = new ArrayList<>();

    if (VTDHelp.toFC(nav, "episodes")) {
      if (VTDHelp.toFC(nav, "episode")) {
        do {
          BookMark episodeBookMark = new BookMark(nav);
          connectEpisodes.add(new ConnectEpisode(episodeBookMark));
          // Return the cursor to this episode element so toNextSibling moves to the next episode,
          // not from wherever parsing left it.
          episodeBookMark.setCursorPosition();
        } while (VTDHelp.toNextSibling(nav));
      }
    }
    bookMark.setCursorPosition();

    // Stored episodes and synced episodes are paired by position. Pairing stops at the shorter
    // list, so extra stored episodes keep their seen state and viewing date.
    Iterator<Episode> episodeIterator = getEpisodes().iterator();
    Iterator<ConnectEpisode> connectEpisodesIterator = connectEpisodes.iterator();
    while (episodeIterator.hasNext()) {
      if (!connectEpisodesIterator.hasNext()) {
        break;
      }

      Episode episode = episodeIterator.next();
      ConnectEpisode connectEpisode = connectEpisodesIterator.next();

      episode.setSeenIt(connectEpisode.isSeenIt());
      episode.setViewingDateYear(connectEpisode.getSeenDateYear());
      episode.setViewingDateMonth(connectEpisode.getSeenDateMonth());
      episode.setViewingDateDay(connectEpisode.getSeenDateDay());

      try {
        // A failed update is logged and the remaining episodes are still processed.
        mDatabase.getDaoForClass(Episode.class).update(episode);
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }

    setPlot(VTDHelp.textForTag(nav, "plot"));
    setEdition(VTDHelp.parseConnectLookUpItemForTag(nav, "edition"));
    setSeries(VTDHelp.parseConnectLookUpItemForTag(nav, "series"));
    setPackaging(VTDHelp.parseConnectLookUpItemForTag(nav, "package"));
    setIsTvSeries(VTDHelp.boolvalueForTag(nav, "istvseries"));

    // A missing audiencerating element clears any rating already stored.
    if (VTDHelp.toFC(nav, "audiencerating")) {
      BookMark ratingBookMark = new BookMark(nav);
      updateAudienceRatingWithBookMark(ratingBookMark, filePathHelper);
    } else {
      setAudienceRating(null);
    }
    bookMark.setCursorPosition();

    setRegions(VTDHelp.parseConnectLookUpItemListForTag(nav, "regions", "region"));

    setRuntime(VTDHelp.intForTag(nav, "runtime"));
    setStudios(VTDHelp.parseConnectLookUpItemListForTag(nav, "studios", "studio"));
    setDistributor(VTDHelp.parseConnectLookUpItemForTag(nav, "distributor"));

    mDateAdded = VTDHelp.parseUnixEpoch(nav, "addeddate");
    mDateModified = VTDHelp.parseUnixEpoch(nav, "modifieddate");

    // Sync replaces the loans. Existing ones are cleared and each loan in the XML is created
    // again.
    clearLoans();
    List<LoanV2> loanList = new ArrayList<>();

    try {
      if (nav.toElement(VTDNav.FC, "loans")) {
        if (nav.toElement(VTDNav.FC, "loan")) {
          do {
            BookMark loanBookMark = new BookMark(nav);
            LoanV2 loan = new LoanV2();
            loan.parseCloudLoan(loanBookMark, mDatabase);
            loan.setCollectible(this);
            // Restore the loan element before creating the row and looking for the next sibling.
            loanBookMark.setCursorPosition();
            try {
              mDatabase.getDaoForClass(LoanV2.class).create(loan);
            } catch (SQLException e) {
              e.printStackTrace();
            }

            loanList.add(loan);
          } while (nav.toElement(VTDNav.NS));
        }
      }
    } catch (NavException e) {
      e.printStackTrace();
    }
    bookMark.setCursorPosition();

    // Ranks are assigned only after every loan row exists, so each loan is written a second time
    // to store its rank.
    LoanV2Base.fixRanks(loanList);
    try {
      Dao<LoanV2, ?> loanDao = mDatabase.getDaoForClass(LoanV2.class);

      for (LoanV2 loan : ListUtils.emptyIfNull(loanList)) {
        loanDao.update(loan);
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }

    // Refresh the eager collection so it shows the recreated loans in rank order.
    if (mLoanV2s != null) {
      try {
        mLoanV2s.refreshCollection();
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }
    bookMark.setCursorPosition();

    if (VTDHelp.toFC(nav, "boxset")) {
      String boxSetName = VTDHelp.textForTag(nav, "displayname");

      // The box set is found or inserted by display name. Its rank is read inside the boxset
      // element and becomes this movie's position in the set.
      mBoxSet = mDatabase.getOrInsertLookUpItem(BoxSet.class, boxSetName);
      if (mBoxSet != null) {
        mBoxSet.loadFromConnectXml(new BookMark(nav), filePathHelper);
        mBoxSetOrder = VTDHelp.intForTag(nav, "rank");
        try {
          mDatabase.getDaoForClass(BoxSet.class).update(mBoxSet);
        } catch (SQLException e) {
          e.printStackTrace();
        }
      } else {
        // No box set could be obtained, so use the same order as a movie outside any set.
        mBoxSetOrder = CLZUtils.safeParseInt("999999");
      }
    } else {
      // A movie with no boxset element is removed from any box set it had.
      mBoxSet = null;
      mBoxSetOrder = CLZUtils.safeParseInt("999999");
    }
    bookMark.setCursorPosition();

    // actually a sub collection
    if (VTDHelp.toFC(nav, "collection")) {
      mSubCollection = SubCollectionBase.getOrInsertFromCloudXml(nav, mDatabase, SubCollection.class);
    } else {
      // A movie with no collection element loses its sub collection.
      mSubCollection = null;
    }
    bookMark.setCursorPosition();

    setColor(Color.getColorForIdentifier(VTDHelp.attributeIntForNameAtChild(nav, "color", "listid")));

    HdrEnum hdr = HdrEnum.getHdrEnumForIdentifier(VTDHelp.attributeIntForNameAtChild(nav, "hdr", "listid"));
    List<String> hdrList = new ArrayList<>();
    // The HDR list always holds exactly one entry.
    hdrList.add(hdr.getDisplayName());
    setHdrWithStringList(hdrList);

    setLayer(Layer.getLayerForConnectIdentifier(VTDHelp.attributeIntForNameAtChild(nav, "layer", "listid")));
    setAspectRatios(VTDHelp.parseConnectLookUpItemListForTag(nav, "screenratios", "screenratio"));
    setExtras(VTDHelp.parseConnectLookUpItemListForTag(nav, "extras", "extra"));
    setAudioTracks(VTDHelp.parseConnectLookUpItemListForTag(nav, "audiotracks", "audiotrack"));
    setSubtitles(VTDHelp.parseConnectLookUpItemListForTag(nav, "subtitles", "subtitle"));

    VTDHelp.ParsedDate editionReleaseDate = VTDHelp.parseConnectSyncDateForTag(nav, "mediareleasedate");

    setEditionReleaseYear(editionReleaseDate.getYearInt());
    setEditionReleaseMonth(editionReleaseDate.getMonthInt());
    setEditionReleaseDay(editionReleaseDate.getDayInt());

    // Start from an empty list, so a sync without links clears the stored links.
    setCloudLinks(new ArrayList<>());
    if (VTDHelp.toFC(nav, "links")) {
      if (VTDHelp.toFC(nav, "link")) {
        // Links are numbered from 1 in document order, so three link elements get orders 1, 2 and
        // 3.
        int order = 1;
        List<CloudLink> links = new ArrayList<>();

        do {
          CloudLink link = new CloudLink();
          link.setUrl(VTDHelp.textForTag(nav, "url"));
          link.setDescription(VTDHelp.textForTag(nav, "description"));
          link.setOrder(order++);
          links.add(link);
        } while (VTDHelp.toNextSibling(nav));

        setCloudLinks(links);
      }
    }
    bookMark.setCursorPosition();

    // Keep the old flag before the setter overwrites it. The old flag decides whether the cast
    // must be reloaded from core data.
    boolean currentHasCustomCast = hasCustomCast;
    setHasCustomCast(VTDHelp.boolvalueForTag(nav, "usecustomcast"));
    // With a custom cast the actor list is replaced even when no cast element exists, which leaves
    // it empty.
    if (hasCustomCast) {
      List<ActorRole> actors = new ArrayList<>();

      if (VTDHelp.toFC(nav, "cast")) {
        if (VTDHelp.toFC(nav, "star")) {
          do {
            BookMark actorBookMark = new BookMark(nav);

            String character = VTDHelp.textForTag(nav, "character");
            if (VTDHelp.toFC(nav, "person")) {
              int coreId = VTDHelp.intForTag(nav, "coreid");
              String name = VTDHelp.textForTag(nav, "displayname");
              String sortName = VTDHelp.textForTag(nav, "sortname");
              String link = VTDHelp.textForTag(nav, "url");
              String imageUrl = VTDHelp.textForTag(nav, "image");

              // Entries without a display name are dropped.
              if (!TextUtils.isEmpty(name)) {
                actors.add(new ActorRole(name, sortName, character, coreId, link, imageUrl, 0));
              }
            }

            // Back to the star element so the next sibling is another star.
            actorBookMark.setCursorPosition();
          } while (VTDHelp.toNextSibling(nav));
        }
      }

      setActors(actors);

      bookMark.setCursorPosition();
    } else if (currentHasCustomCast){
      if (VTDHelp.toFC(nav, "coredata")) {
        if (VTDHelp.toFC(nav, "movieinfo")) {
          if (VTDHelp.toFC(nav, "movielist")) {
            if (VTDHelp.toFC(nav, "movie")) {
              BookMark coreMovieBookMark = new BookMark(nav);
              updateCastFromCoreMovieBookMark(coreMovieBookMark);
            }
          }
        }
      }
      bookMark.setCursorPosition();
    }
    bookMark.setCursorPosition();

    // Same pattern as the cast: keep the old flag, so turning custom crew off reloads the crew
    // from core data.
    boolean currentHasCustomCrew = hasCustomCrew;
    setHasCustomCrew(VTDHelp.boolvalueForTag(nav, "usecustomcrew"));
    if (hasCustomCrew) {
      if (VTDHelp.toFC(nav, "crew")) {
        if (VTDHelp.toFC(nav, "crewmember")) {
          List<CrewMember> crewMembers = new ArrayList<>();

          do {
            BookMark crewMemberBookMark = new BookMark(nav);

            String roleId = VTDHelp.textForTag(nav, "roleid");
            if (VTDHelp.toFC(nav, "person")) {
              int coreId = VTDHelp.intForTag(nav, "coreid");
              String name = VTDHelp.textForTag(nav, "displayname");
              String sortName = VTDHelp.textForTag(nav, "sortname");
              String link = VTDHelp.textForTag(nav, "url");
              String imageUrl = VTDHelp.textForTag(nav, "image");
              CrewType crewType = CrewType.Companion.getCrewTypeForRoleId(roleId);

              // Members with an unrecognised role id or no display name are dropped.
              if (crewType != null && !TextUtils.isEmpty(name)) {
                crewMembers.add(new CrewMember(name, sortName, crewType, coreId, link, imageUrl));
              }
            }

            // Back to the crewmember element so the next sibling is another crew member.
            crewMemberBookMark.setCursorPosition();
          } while (VTDHelp.toNextSibling(nav));

          setCrewMembers(crewMembers);

          bookMark.setCursorPosition();
        }
      }
    } else if (currentHasCustomCrew) {
      if (VTDHelp.toFC(nav, "coredata")) {
        if (VTDHelp.toFC(nav, "movieinfo")) {
          if (VTDHelp.toFC(nav, "movielist")) {
            if (VTDHelp.toFC(nav, "movie")) {
              BookMark coreMovieBookMark = new BookMark(nav);
              updateCrewFromCoreMovieBookMark(coreMovieBookMark);
            }
          }
        }
      }
      bookMark.setCursorPosition();
    }
    bookMark.setCursorPosition();
  }
}
