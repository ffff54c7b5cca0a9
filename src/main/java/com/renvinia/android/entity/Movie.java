/*
 * Stores one movie in the local ORMLite database and moves its data between that database and
 * several XML formats. Scalar fields and single lookups live in the movie row. Many-valued data
 * such as genres, formats, crew, tags and regions lives in join tables, read lazily into cached
 * lists that each setter clears and rebuilds. Bulk imports must run prepareDelayedInsertsBuffers,
 * then loadFromXML, then performDelayedInserts, because loadFromXML only queues rows into those
 * buffers. Sync and core updates walk VTD-XML bookmarks and reset the cursor between sections,
 * while generateConnectXML, toTemplateXML and exportToSubmitToCoreXml write the outgoing XML.
 */
package com.renvinia.android.entity;
import android.text.TextUtils;

import com.renvinia.CLZStringUtils;
import com.renvinia.android.ActorRole;
import com.renvinia.android.entity.manytomany.MovieAspectRatio;
import com.renvinia.android.entity.manytomany.MovieAudioTrack;
import com.renvinia.android.entity.manytomany.MovieCinematography;
import com.renvinia.android.entity.manytomany.MovieDirector;
import com.renvinia.android.entity.manytomany.MovieGenre;
import com.renvinia.android.entity.manytomany.MovieMusician;
import com.renvinia.android.entity.manytomany.MovieProducer;
import com.renvinia.android.entity.manytomany.MovieRegion;
import com.renvinia.android.entity.manytomany.MovieStudio;
import com.renvinia.android.entity.manytomany.MovieSubtitle;
import com.renvinia.android.entity.manytomany.MovieTag;
import com.renvinia.android.entity.manytomany.MovieWriter;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import com.renvinia.XMLStringBuilder;
import com.renvinia.android.CrewMember;
import com.renvinia.android.XMLExport;
import com.renvinia.android.entity.manytomany.MovieExtra;
import com.renvinia.android.entity.manytomany.MovieFormat;
import com.renvinia.android.entity.manytomany.MovieHdr;
import com.renvinia.android.enums.CollectionStatus;
import com.renvinia.android.util.FilePathHelper;
import com.j256.ormlite.dao.Dao;
import jarjar.org.apache.commons.lang3.StringUtils;
import java.util.HashSet;
import org.apache.commons.collections4.ListUtils;
import com.renvinia.android.util.VTDHelp;
import com.ximpleware.BookMark;
import com.ximpleware.VTDNav;
import jarjar.org.apache.commons.lang3.StringEscapeUtils;
import com.renvinia.android.MoviePrefs;
import com.renvinia.android.Template;
import com.renvinia.android.database.MovieDatabase;
import com.renvinia.android.iap.License;
import com.renvinia.android.util.FilePathHelperMovies;
import com.renvinia.android.util.Prefs;
import com.renvinia.android.util.PriceStringUtils;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import org.apache.commons.io.IOUtils;
import com.renvinia.android.CrewType;
import com.renvinia.android.sync.SyncItem;
import com.renvinia.CLZUtils;
import com.renvinia.android.XMLImport;
import com.renvinia.android.enums.Color;
import com.renvinia.android.enums.HdrEnum;
import com.renvinia.android.enums.Layer;
import com.ximpleware.NavException;
import java.util.Iterator;
import android.content.Context;
import com.renvinia.android.database.CoreUpdateSetting;
import com.renvinia.android.enums.LinkType;
import com.renvinia.android.search.CoreSearchParameters;
import com.renvinia.android.search.CoreUpdateSettings;
import com.renvinia.android.search.CoreUpdateSettingsMovie;
import com.renvinia.android.util.QueryExecutor;
import java.util.Date;
import java.util.Set;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.apache.commons.io.FileUtils;
import com.renvinia.android.database.DatabaseHelper;
import com.renvinia.android.util.CoverDownloader;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import java.math.BigDecimal;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import com.renvinia.android.add.PrefillData;
import com.renvinia.android.add.PrefillDataMovies;

@DatabaseTable(tableName = Movie.TABLE_NAME)
public class Movie extends Collectible
{
	private final static String LOG = "com.renvinia.android.entity.Movie";

	public static final String TABLE_NAME = "movie";

	public static final String COLUMN_NAME_SERIES               = "series_id";
	public static final String COLUMN_NAME_COUNTRY              = "country_id";
	public static final String COLUMN_NAME_LANGUAGE             = "language_id";
	public static final String COLUMN_NAME_AUDIENCE_RATING      = "audienceRating_id";
	public static final String COLUMN_NAME_RELEASE_DATE_YEAR    = "releaseDateYear";
	public static final String COLUMN_NAME_FORMAT               = "format_id";
	public static final String COLUMN_NAME_DISTRIBUTOR          = "distributor_id";
	public static final String COLUMN_NAME_CONDITION            = "condition_id";
	public static final String COLUMN_NAME_OWNER                = "owner_id";
	public static final String COLUMN_NAME_LOCATION             = "location_id";
	public static final String COLUMN_NAME_PACKAGING            = "packaging_id";
	public static final String COLUMN_NAME_BOXSET               = "boxset_id";
	public static final String COLUMN_NAME_RELEASE_MONTH        = "releaseDateMonth";
	public static final String COLUMN_NAME_RELEASE_DAY          = "releaseDateDay";
	public static final String COLUMN_NAME_CURRENT_VALUE_CENTS  = "currentValueCents";
	public static final String COLUMN_NAME_PURCHASE_PRICE_CENTS = "purchasePriceCents";
	public static final String COLUMN_NAME_BOXSET_ORDER         = "boxsetOrder";
	public static final String COLUMN_NAME_LAYER_ID             = "layer_id";
	public static final String COLUMN_NAME_EDITION              = "edition_id";
	public static final String COLUMN_NAME_SEEN_WHERE           = "seenWhere_id";
	public static final String COLUMN_NAME_SEEN_WHERE_STRING    = "seenWhereString";
	public static final String COLUMN_NAME_EDITION_RELEASE_YEAR    = "editionReleaseYear";
	public static final String COLUMN_NAME_EDITION_RELEASE_MONTH   = "editionReleaseMonth";
	public static final String COLUMN_NAME_EDITION_RELEASE_DAY     = "editionReleaseDay";
	public static final String COLUMN_NAME_CORE_FRONTCOVER_TIMESTAMP = "coreFrontCoverTimeStamp";
	public static final String COLUMN_NAME_COLOR_ID                = "color_id";
	public static final String COLUMN_NAME_STORE                   = "store_id";
	public static final String COLUMN_NAME_BARCODE                 = "barcode";

	public static final String COLUMN_NAME_IMDB_RATING             = "imdbRating";
	public static final String COLUMN_NAME_IMDB_LINK               = "imdbLink";

	public static final String COLUMN_NAME_DATE_ADDED              = "dateAdded";
	public static final String COLUMN_NAME_DATE_MODIFIED           = "dateModified";
	public static final String COLUMN_NAME_QUICKSEARCH_TITLE       = "quickSearchTitle";

	public static final String COLUMN_NAME_CLZMEDIAID              = "clzMediaID";

	public static final String COLUMN_NAME_RUNTIME               = "runtime";
	public static final String COLUMN_NAME_MY_RATING             = "myRating";
	public static final String COLUMN_NAME_NUMBER_OF_IMDB_VOTES  = "numberOfImdbVotes";
	public static final String COLUMN_NAME_NUMBER_OF_DISCS       = "numberOfDiscs";
	public static final String COLUMN_NAME_STORAGE_SLOT          = "storageSlot";
	public static final String COLUMN_NAME_VIEWING_DATE_DAY      = "viewingDateDay";
	public static final String COLUMN_NAME_VIEWING_DATE_YEAR     = "viewingDateYear";
	public static final String COLUMN_NAME_VIEWING_DATE_MONTH    = "viewingDateMonth";
	public static final String COLUMN_NAME_CUSTOM_CAST           = "hasCustomCast";
	public static final String COLUMN_NAME_CUSTOM_CREW           = "hasCustomCrew";

	public static final String COLUMN_NAME_SEEN_IT = "seenIt";

	public static final String COLUMN_NAME_STORAGE_DEVICE = "storageDevice_id";
	public static final String COLUMN_NAME_IS_TV_SERIES   = "isTvSeries";

	/**
	 * Filled from the imdbnum element in loadFromXML and from imdb/number in updateWithCoreXml,
	 * which only writes it while it is still empty.
	 */
	@DatabaseField
	protected String imdbNumber;

	/**
	 * Still mapped to a column, but the only code here that touches it is getClzMovieID; nothing
	 * in this class writes it.
	 */
	@DatabaseField
	@Deprecated
	protected String clzMovieID;

	/**
	 * Written as bpmediaid by every XML writer here. updateWithCoreXml treats both an empty value
	 * and "0" as missing and refills it from core data.
	 */
	@DatabaseField(columnName = COLUMN_NAME_CLZMEDIAID)
	protected String clzMediaID;

	@DatabaseField
	private String originalTitle;

	@DatabaseField
	private String titleExtension;

	@DatabaseField(columnName = COLUMN_NAME_IMDB_LINK)
	private String imdbLink;

	/**
	 * Kept as text exactly as received; getPrettyFormattedIMDBRating derives the display form from
	 * it.
	 */
	@DatabaseField(columnName = COLUMN_NAME_IMDB_RATING)
	protected String imdbRating;

	/**
	 * Minutes as a plain int, with 0 meaning unknown: toTemplateXML and getRuntimeString skip 0,
	 * and updateWithCoreXml refills it.
	 */
	@DatabaseField(columnName = COLUMN_NAME_RUNTIME)
	protected int runtime;

	/**
	 * Exported as its decimal text. loadFromXML resets it to 0 before reading, so an export
	 * without a myrating element leaves the movie unrated.
	 */
	@DatabaseField(columnName = COLUMN_NAME_MY_RATING)
	protected int mMyRating;

	/**
	 * Legacy text column. loadFromXML stores the cast here as concatenated escaped star fragments,
	 * copyFrom copies it as is, and updateCastFromCoreMovieBookMark nulls it. The cast that the
	 * exports use comes from the movieactor join table through getActors.
	 */
	@Deprecated
	@DatabaseField(columnName = "actors")
	private String actors;

	/**
	 * setDefaultValues sets it to 1 and loadFromXML forces it to at least 1. toTemplateXML writes
	 * it only when it is above 0.
	 */
	@DatabaseField(columnName = COLUMN_NAME_NUMBER_OF_DISCS)
	protected int numberOfDiscs;

	/**
	 * The literal equals COLUMN_NAME_RELEASE_DATE_YEAR, so a change to either side needs the same
	 * change on the other to keep them naming one column.
	 */
	@DatabaseField(columnName = "releaseDateYear")
	protected int mReleaseDateYear;

	/**
	 * A date part of 0 means unset. updateWithCoreXml refills month and day on their own, without
	 * looking at the year.
	 */
	@DatabaseField(columnName = COLUMN_NAME_RELEASE_MONTH)
	protected int releaseDateMonth;

	@DatabaseField(columnName = COLUMN_NAME_RELEASE_DAY)
	protected int releaseDateDay;

	/**
	 * Unix timestamps made by CLZUtils.getUnixTimeStampForDate. generateConnectXML writes them
	 * with appendUnixEpoch and updateWithConnectSyncXml reads them back with
	 * VTDHelp.parseUnixEpoch.
	 */
	@DatabaseField(columnName = COLUMN_NAME_DATE_ADDED)
	private long mDateAdded;

	@DatabaseField(columnName = COLUMN_NAME_DATE_MODIFIED)
	private long mDateModified;

	/**
	 * Search-normalized copy of the title. Within this class only syncDuplicateFields sets it and
	 * copyFrom copies it; other title changes here do not touch it.
	 */
	@DatabaseField(columnName = COLUMN_NAME_QUICKSEARCH_TITLE)
	private String mQuickSearchTitle;

	@DatabaseField(columnName = COLUMN_NAME_NUMBER_OF_IMDB_VOTES)
	private int mNumberOfImdbVotes;

	/**
	 * Money is stored as whole cents. The decimal getters and setters convert through
	 * PriceStringUtils, and the string-based accessors throw instead.
	 */
	@DatabaseField(columnName = COLUMN_NAME_CURRENT_VALUE_CENTS)
	private int mCurrentValueCents;

	@DatabaseField(columnName = COLUMN_NAME_PURCHASE_PRICE_CENTS)
	private int mPurchasePriceCents;

	@DatabaseField(columnName = COLUMN_NAME_SEEN_WHERE_STRING)
	private String seenWhereString;

	/**
	 * Viewing date parts, 0 when unset. Quick fill can set all three to today's date.
	 */
	@DatabaseField(columnName = COLUMN_NAME_VIEWING_DATE_DAY)
	private int viewingDateDay;

	@DatabaseField(columnName = COLUMN_NAME_VIEWING_DATE_MONTH)
	private int viewingDateMonth;

	@DatabaseField(columnName = COLUMN_NAME_VIEWING_DATE_YEAR)
	private int viewingDateYear;

	/**
	 * Edition release date parts, separate from the releaseDate fields. They are exported as
	 * mediareleasedate in connect XML and as dvdreleasedate in template and core-submit XML.
	 */
	@DatabaseField(columnName = COLUMN_NAME_EDITION_RELEASE_YEAR)
	private int mEditionReleaseYear;

	@DatabaseField(columnName = COLUMN_NAME_EDITION_RELEASE_MONTH)
	private int mEditionReleaseMonth;

	@DatabaseField(columnName = COLUMN_NAME_EDITION_RELEASE_DAY)
	private int mEditionReleaseDay;

	/**
	 * Rank inside the box set. The column default and the reset in updateWithConnectSyncXml use
	 * the same digits as BOXSET_ORDER_DEFAULT_VALUE. A movie that joins a box set through quick
	 * fill or copyFrom gets the current movie count of that set as its order.
	 */
	@DatabaseField(columnName = "boxsetOrder", defaultValue = BOXSET_ORDER_DEFAULT_VALUE)
	private int mBoxSetOrder;

	/**
	 * Holds the Color identifier rather than the enum. getColor and setColor convert, and setColor
	 * maps null to the default color.
	 */
	@DatabaseField(columnName = COLUMN_NAME_COLOR_ID)
	private int mColorId;

	/**
	 * Holds the Layer internal identifier. XML uses the separate connect identifier, which is
	 * converted through Layer.getLayerForConnectIdentifier.
	 */
	@DatabaseField(columnName = COLUMN_NAME_LAYER_ID)
	private int mLayerId;

	@DatabaseField(columnName = COLUMN_NAME_STORAGE_SLOT)
	private String storageSlot;

	/**
	 * When true, updateWithConnectSyncXml takes the cast from the sync XML, and updateWithCoreXml
	 * leaves the cast alone except during ADD_FROM_CORE and ADD_FROM_SYNC.
	 */
	@DatabaseField(columnName = COLUMN_NAME_CUSTOM_CAST)
	private boolean hasCustomCast;

	@DatabaseField(columnName = COLUMN_NAME_CUSTOM_CREW)
	private boolean hasCustomCrew;

	/**
	 * Modified time of the last front cover taken from core data. updateCoversWithCoreXml compares
	 * the incoming coverfront modified attribute against it, and clearFrontCovers resets it to 0.
	 */
	@DatabaseField(columnName = COLUMN_NAME_CORE_FRONTCOVER_TIMESTAMP)
	private long mCoreFrontCoverTimeStamp;

	@DatabaseField(columnName = COLUMN_NAME_SEEN_IT)
	protected boolean mSeenIt;

	@DatabaseField(columnName = COLUMN_NAME_IS_TV_SERIES)
	private boolean mIsTvSeries;

	/**
	 * Single-valued lookups stored as foreign keys. foreignAutoRefresh makes ORMLite load the
	 * referenced row together with the movie, so display names are available without another
	 * query. loadFromXML instead assigns bare objects that carry only an id.
	 */
	@DatabaseField(foreign = true, columnName = COLUMN_NAME_LANGUAGE, foreignAutoRefresh = true)
	protected Language mLanguage;

	@DatabaseField(foreign = true, columnName = COLUMN_NAME_AUDIENCE_RATING, foreignAutoRefresh = true)
	protected AudienceRating audienceRating;

	@DatabaseField(foreign = true, columnName = COLUMN_NAME_COUNTRY, foreignAutoRefresh = true)
	protected Country mCountry;

	@DatabaseField(foreign = true, columnName = COLUMN_NAME_LOCATION, foreignAutoRefresh = true)
	protected Location location;

	@DatabaseField(foreign = true, columnName = COLUMN_NAME_DISTRIBUTOR, foreignAutoRefresh = true)
	protected Distributor distributor;

	/**
	 * Plot and notes share one PlotNote row. foreignAutoCreate lets ORMLite insert an unsaved note
	 * when the movie is created, and getPlotNote creates a note on demand.
	 */
	@DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
	protected PlotNote plotNote;

	/**
	 * Older single-format column. Current formats live in the movieformat join table behind
	 * getFormats.
	 */
	@Deprecated
	@DatabaseField(foreign = true, columnName = COLUMN_NAME_FORMAT, foreignAutoRefresh = true)
	protected Format format;

	@DatabaseField(foreign = true, columnName = COLUMN_NAME_CONDITION, foreignAutoRefresh = true)
	protected Condition condition;

	@DatabaseField(foreign = true, columnName = COLUMN_NAME_OWNER, foreignAutoRefresh = true)
	protected Owner owner;

	@DatabaseField(foreign = true, columnName = COLUMN_NAME_STORE, foreignAutoRefresh = true)
	protected Store store;

	@DatabaseField(foreign = true, columnName = COLUMN_NAME_PACKAGING, foreignAutoRefresh = true)
	protected Packaging packaging;

	@DatabaseField(foreign = true, columnName = COLUMN_NAME_EDITION, foreignAutoRefresh = true)
	protected Edition edition;

	@DatabaseField(foreign = true, columnName = COLUMN_NAME_SERIES, foreignAutoRefresh = true)
	protected Series series;

	@DatabaseField(columnName = COLUMN_NAME_BARCODE)
	protected String barcode;

	@DatabaseField(foreign = true, columnName = COLUMN_NAME_SEEN_WHERE, foreignAutoRefresh = true)
	protected SeenWhere seenWhere;

	@DatabaseField(foreign = true, columnName = COLUMN_NAME_STORAGE_DEVICE, foreignAutoRefresh = true)
	protected StorageDevice storageDevice;

	@DatabaseField(foreign = true, columnName = COLUMN_NAME_BOXSET, foreignAutoRefresh = true)
	protected BoxSet mBoxSet;

	@DatabaseField(foreign = true, columnName = "subcollection_id", foreignAutoRefresh = true)
	private SubCollection mSubCollection;

	/**
	 * Eager collections are loaded together with the movie. Code that writes rows through a DAO
	 * afterwards calls refreshCollection before it reads the collection again.
	 */
	@ForeignCollectionField(eager = true)
	protected ForeignCollection<Link> links;

	@ForeignCollectionField(eager = true)
	protected ForeignCollection<CloudLink> mCloudLinks;

	private List<Loaner> loaners;

	/**
	 * Older loan rows. clearLoans and prepareForDelete delete them, while the exports read only
	 * mLoanV2s.
	 */
	@ForeignCollectionField(eager = true)
	protected ForeignCollection<Loan> loans;

	/**
	 * Ordered by the rank column, so iteration follows rank. updateWithConnectSyncXml applies
	 * LoanV2Base.fixRanks to freshly parsed loans.
	 */
	@ForeignCollectionField(eager = true, orderColumnName = "rank")
	protected ForeignCollection<LoanV2> mLoanV2s;

	/**
	 * Each disc owns its episodes; getEpisodes flattens them in disc order.
	 */
	@ForeignCollectionField(eager = true)
	protected ForeignCollection<Disc> discs;

	/**
	 * Cache filled by getActors; null means not loaded yet, and clearActors sets it back to null.
	 */
	private List<ActorRole> mActors;
	/**
	 * Lazy caches of join-table lookups. Each getter loads its list on first use, and each setter
	 * or updater clears the join rows and nulls the cache so the next read goes to the database.
	 */
	private List<Writer>        writers;
	private List<Director>      directors;
	private List<Producer>      producers;
	private List<Musician>      musicians;
	private List<Genre>         genres;
	private List<Tag>           tags;
	private List<Region>        regions;
	private List<Studio>        studios;
	private List<Subtitle>      subtitles;
	private List<AudioTrack>    audioTracks;
	private List<AspectRatio>   aspectRatios;
	private List<Cinematography> cinematographies;
	private List<Extra>         mExtras;

	private List<Format> mFormats;
	private List<Hdr> mHdr;

	/**
	 * Buffers that collect rows during loadFromXML. They are null outside an import, and adding to
	 * one then throws a NullPointerException. prepareDelayedInsertsBuffers creates them, and
	 * performDelayedInserts flushes them and sets them back to null.
	 */
	private List<MovieAspectRatio>    scheduledMovieAspectRatioInsert    = null;
	private List<MovieAudioTrack>     scheduledMovieAudioTrackInsert     = null;
	private List<MovieCinematography> scheduledMovieCinematographyInsert = null;
	private List<MovieDirector>       scheduledMovieDirectorInsert       = null;
	private List<MovieGenre>          scheduledMovieGenreInsert          = null;
	private List<MovieMusician>       scheduledMovieMusicianInsert       = null;
	private List<MovieProducer>       scheduledMovieProducerInsert       = null;
	private List<MovieRegion>         scheduledMovieRegionInsert         = null;
	private List<MovieStudio>         scheduledMovieStudioInsert         = null;
	private List<MovieSubtitle>       scheduledMovieSubtitleInsert       = null;
	private List<MovieTag>            scheduledMovieTagInsert            = null;
	private List<MovieWriter>         scheduledMovieWriterInsert         = null;
	private List<Episode>             scheduledEpisodeInsert             = null;
	private List<Disc> scheduledDiscInsert = null;
	private List<PlotNote> scheduledPlotNoteInsert = null;


	/**
	 * Default rank text for the mBoxSetOrder column definition; updateWithConnectSyncXml parses
	 * the same digits with CLZUtils.safeParseInt.
	 */
	public static final String BOXSET_ORDER_DEFAULT_VALUE = "999999";

	/**
	 * Returns a new list copied from the eager cloud-link collection, so callers can change the
	 * list without touching the database. The closeable iterator is closed quietly once the copy
	 * is done. mCloudLinks must already have been set by ORMLite, because there is no null check
	 * here.
	 */
	public List<CloudLink> getCloudLinks() {
		List<CloudLink> cloudLinks = new ArrayList<>();

		CloseableIterator<CloudLink> iterator = mCloudLinks.closeableIterator();
		while (iterator.hasNext()) {
			cloudLinks.add(iterator.next());
		}
		iterator.closeQuietly();

		return cloudLinks;
	}

	/**
	 * Replaces all cloud links. Every current row is deleted by id through the CloudLink DAO, then
	 * each new link is added to the foreign collection, which makes ORMLite set this movie as its
	 * parent and insert it. An empty list only clears. When mCloudLinks is null nothing is deleted
	 * or added. A failed delete is logged, and the new links are still added.
	 */
	public void setCloudLinks(List<CloudLink> cloudLinks) {
		if (mCloudLinks != null) {
			List<Integer> oldCloudLinkIDs = new ArrayList<Integer>();

			for (CloudLink link : mCloudLinks) {
				oldCloudLinkIDs.add(link.id);
			}

			try {
				mDatabase.getDaoForClass(CloudLink.class).deleteIds(oldCloudLinkIDs);
			}
			catch (SQLException e) {
				e.printStackTrace();
			}

			for (CloudLink cloudLink : cloudLinks) {
				mCloudLinks.add(cloudLink);
			}
		}
	}

	public void setBoxSet(BoxSet inBoxSet)
	{
		mBoxSet = inBoxSet;
	}

	public int getBoxSetOrder()
	{
		return mBoxSetOrder;
	}

	public void setBoxSetOrder(int boxSetOrder)
	{
		mBoxSetOrder = boxSetOrder;
	}

	public boolean isTvSeries()
	{
		return mIsTvSeries;
	}

	public void setIsTvSeries(boolean inTvSeries)
	{
		mIsTvSeries = inTvSeries;
	}

	Condition getCondition()
	{
		return condition;
	}

	/**
	 * Resolves a display name to a Condition row with getOrInsertLookUpItem, which reuses a
	 * matching row or inserts a new one. Only the in-memory foreign field changes, so saving the
	 * movie row is up to the caller. The same three-argument form is used for store, owner,
	 * location and storage device.
	 */
	public void setCondition(String conditionDisplayName)
	{
		condition = mDatabase.getOrInsertLookUpItem(Condition.class, conditionDisplayName, null);
	}

	/**
	 * Returns null rather than "" when no condition is set. The store, owner, location and
	 * storage-device string getters follow the same rule.
	 */
	public String getConditionString()
	{
		if (getCondition() != null) {
			return getCondition().getDisplayName();
		}
		else {
			return null;
		}
	}

	Distributor getDistributor()
	{
		return distributor;
	}

	/**
	 * Two-argument lookup form, also used for packaging, series, audience rating, country,
	 * language, edition and the string form of setBoxSet.
	 */
	public void setDistributor(String distributorName)
	{
		distributor = mDatabase.getOrInsertLookUpItem(Distributor.class, distributorName);
	}

	public String getDistributorString()
	{
		return safeGetDisplayName(distributor);
	}

	Packaging getPackaging()
	{
		return packaging;
	}

	public void setPackaging(String packagingName)
	{
		packaging = mDatabase.getOrInsertLookUpItem(Packaging.class, packagingName);
	}

	Store getStore()
	{
		return store;
	}

	public void setStore(String storeDisplayName)
	{
		store = mDatabase.getOrInsertLookUpItem(Store.class, storeDisplayName, null);
	}

	public String getStoreString()
	{
		if (getStore() != null) {
			return getStore().getDisplayName();
		}
		else {
			return null;
		}
	}

	Owner getOwner()
	{
		return owner;
	}

	public void setOwner(String ownerDisplayName)
	{
		owner = mDatabase.getOrInsertLookUpItem(Owner.class, ownerDisplayName, null);
	}

	public String getOwnerString()
	{
		if (getOwner() != null) {
			return getOwner().getDisplayName();
		}
		else {
			return null;
		}
	}

	public String getCountryString()
	{
		return safeGetDisplayName(mCountry);
	}

	public String getLanguageString()
	{
		return safeGetDisplayName(mLanguage);
	}

	public String getSeriesString()
	{
		return safeGetDisplayName(series);
	}

	public String getPackagingString()
	{
		return safeGetDisplayName(packaging);
	}

	public String getEditionString()
	{
		return safeGetDisplayName(edition);
	}

	Series getSeries()
	{
		return series;
	}

	public void setSeries(String seriesTitle)
	{
		series = mDatabase.getOrInsertLookUpItem(Series.class, seriesTitle);
	}

	public String getAudienceRatingString()
	{
		return safeGetDisplayName(audienceRating);
	}

	public void setAudienceRating(String audienceratingTitle)
	{
		audienceRating = mDatabase.getOrInsertLookUpItem(AudienceRating.class, audienceratingTitle);
	}

	public void setCountry(String countryTitle)
	{
		mCountry = mDatabase.getOrInsertLookUpItem(Country.class, countryTitle);
	}

	public void setLanguage(String languageGroupTitle)
	{
		mLanguage = mDatabase.getOrInsertLookUpItem(Language.class, languageGroupTitle);
	}

	Location getLocation()
	{
		return location;
	}

	public void setLocation(String locationDisplayName)
	{
		location = mDatabase.getOrInsertLookUpItem(Location.class, locationDisplayName, null);
	}

	public String getLocationString()
	{
		if (getLocation() != null) {
			return getLocation().getDisplayName();
		}
		else {
			return null;
		}
	}

	Edition getEdition()
	{
		return edition;
	}

	public void setEdition(String editionName)
	{
		edition = mDatabase.getOrInsertLookUpItem(Edition.class, editionName);
	}

	public String getSeenWhereString()
	{
		return seenWhereString;
	}

	public void setSeenWhereString(String seenWhereString)
	{
		this.seenWhereString = seenWhereString;
	}

	public String getBoxSetString()
	{
		return safeGetDisplayName(mBoxSet);
	}

	/**
	 * Unlike setBoxSet(BoxSet) above, this resolves the title to a BoxSet row, inserting one when
	 * none matches.
	 */
	public void setBoxSet(String boxSetTitle)
	{
		mBoxSet = mDatabase.getOrInsertLookUpItem(BoxSet.class, boxSetTitle);
	}

	public String getImdbRating()
	{
		return imdbRating;
	}

	public void setImdbRating(String imdbRating)
	{
		this.imdbRating = imdbRating;
	}

	/**
	 * Turns the stored rating text into display text. Zero ratings written as "0", "0.0" or "0,0"
	 * become "". A non-empty value without a dot gets ".0" appended, so "7" becomes "7.0" while
	 * "7.5" stays the same. null also gives "". TextUtils.isEmpty handles null, so contains is
	 * only reached for non-empty text.
	 */
	public String getPrettyFormattedIMDBRating()
	{
		String ratingString = getImdbRating();
		if (CLZStringUtils.equals(ratingString, "0")
				|| CLZStringUtils.equals(ratingString, "0.0")
				|| CLZStringUtils.equals(ratingString, "0,0")) {
			return "";
		}
		if (!TextUtils.isEmpty(ratingString) && !ratingString.contains(".")) {
			ratingString += ".0";
		}
		if (ratingString == null) {
			return "";
		}
		return ratingString;
	}

	public String getImdbLink()
	{
		return imdbLink;
	}

	public void setImdbLink(String imdbLink)
	{
		this.imdbLink = imdbLink;
	}

	@Deprecated
	public String getClzMovieID()
	{
		return clzMovieID;
	}

	public String getClzMediaID()
	{
		return clzMediaID;
	}

	public void setClzMediaID(String clzMediaID)
	{
		this.clzMediaID = clzMediaID;
	}

	public int getNumberOfDiscs()
	{
		return numberOfDiscs;
	}

	public void setNumberOfDiscs(int i)
	{
		numberOfDiscs = i;
	}

	public boolean getSeenIt()
	{
		return mSeenIt;
	}

	public void setSeenIt(boolean seenIt)
	{
		mSeenIt = seenIt;
	}

	StorageDevice getStorageDevice()
	{
		return storageDevice;
	}

	public void setStorageDevice(String storageDeviceDisplayName)
	{
		storageDevice = mDatabase.getOrInsertLookUpItem(StorageDevice.class, storageDeviceDisplayName, null);
	}

	public String getStorageDeviceString()
	{
		if (getStorageDevice() != null) {
			return getStorageDevice().getDisplayName();
		}
		else {
			return null;
		}
	}

	public String getStorageSlot()
	{
		return storageSlot;
	}

	public void setStorageSlot(String storageSlot)
	{
		this.storageSlot = storageSlot;
	}

	public int getViewingDateDay()
	{
		return viewingDateDay;
	}

	public void setViewingDateDay(int viewingDateDay)
	{
		this.viewingDateDay = viewingDateDay;
	}

	public int getViewingDateMonth()
	{
		return viewingDateMonth;
	}

	public void setViewingDateMonth(int viewingDateMonth)
	{
		this.viewingDateMonth = viewingDateMonth;
	}

	public int getViewingDateYear()
	{
		return viewingDateYear;
	}

	public void setViewingDateYear(int viewingDateYear)
	{
		this.viewingDateYear = viewingDateYear;
	}

	public int getReleaseDateMonth()
	{
		return releaseDateMonth;
	}

	public void setReleaseDateMonth(int releaseDateMonth)
	{
		this.releaseDateMonth = releaseDateMonth;
	}

	public int getReleaseDateDay()
	{
		return releaseDateDay;
	}

	public void setReleaseDateDay(int releaseDateDay)
	{
		this.releaseDateDay = releaseDateDay;
	}

	public String getTitleExtension()
	{
		return titleExtension;
	}

	public void setTitleExtension(String titleExtension)
	{
		this.titleExtension = titleExtension;
	}

	public String getOriginalTitle()
	{
		return originalTitle;
	}

	public void setOriginalTitle(String originalTitle)
	{
		this.originalTitle = originalTitle;
	}

	public String getBarcode()
	{
		return barcode;
	}

	public void setBarcode(String inBarcode)
	{
		barcode = inBarcode;
	}

	/**
	 * The cast assumes the value is a SubCollection; any other SubCollectionBase subtype throws
	 * ClassCastException.
	 */
	@Override
	public void setSubCollection(SubCollectionBase inSubCollectionBase)
	{
		mSubCollection = (SubCollection)inSubCollectionBase;
	}

	@Override
	public SubCollectionBase getSubCollection()
	{
		return mSubCollection;
	}

	/**
	 * Opens empty buffers for an import; the super call prepares the base class buffers first.
	 * While these buffers exist, loadFromXML queues join rows, discs and episodes instead of
	 * writing them, and getPlotNote queues a new PlotNote instead of creating it. Call this before
	 * loadFromXML.
	 */
	@Override
	public void prepareDelayedInsertsBuffers()
	{
		super.prepareDelayedInsertsBuffers();
		scheduledMovieAspectRatioInsert = new ArrayList<MovieAspectRatio>();
		scheduledMovieAudioTrackInsert = new ArrayList<MovieAudioTrack>();
		scheduledMovieCinematographyInsert = new ArrayList<MovieCinematography>();
		scheduledMovieDirectorInsert = new ArrayList<MovieDirector>();
		scheduledMovieGenreInsert = new ArrayList<MovieGenre>();
		scheduledMovieMusicianInsert = new ArrayList<MovieMusician>();
		scheduledMovieProducerInsert = new ArrayList<MovieProducer>();
		scheduledMovieRegionInsert = new ArrayList<MovieRegion>();
		scheduledMovieStudioInsert = new ArrayList<MovieStudio>();
		scheduledMovieSubtitleInsert = new ArrayList<MovieSubtitle>();
		scheduledMovieTagInsert = new ArrayList<MovieTag>();
		scheduledMovieWriterInsert = new ArrayList<MovieWriter>();
		scheduledDiscInsert = new ArrayList<Disc>();
		scheduledEpisodeInsert = new ArrayList<Episode>();
		scheduledPlotNoteInsert = new ArrayList<>();
	}


    /**
     * Writes each queued row through its DAO in the order shown: join rows, then discs, then
     * episodes, then plot notes. Discs come before episodes so each disc has its generated id when
     * an episode that references it is created. Every join row stores this movie's id, so the
     * movie must already be saved. On an SQLException the method returns at once: rows written so
     * far stay, the rest are not written, and the buffers stay non-null.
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

        // Nulling the buffers ends import mode, so later getPlotNote calls create notes
        // immediately instead of queuing them.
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

    /**
     * Deletes the rows that hang off this movie: search fields, plot note, links, cloud links,
     * old-style loans, discs with their episodes, every join table and the actor links. The first
     * SQLException stops the sequence, so the later kinds of rows stay in place.
     */
    @Override
    public void prepareForDelete() {
        super.prepareForDelete();

        try {
            if (getSearchFields() != null) {
                mDatabase.getDaoForClass(SearchFields.class).delete(getSearchFields());
                searchFields = null;
            }

            if (getPlotNote() != null) {
                mDatabase.getDaoForClass(PlotNote.class).delete(plotNote);
                plotNote = null;
            }

            if (links != null) {
                Dao linkDao = mDatabase.getDaoForClass(Link.class);

                List<Integer> linkIDs = new ArrayList<Integer>();
                for (Link link : links) {
                    linkIDs.add(link.id);
                }

                linkDao.deleteIds(linkIDs);
            }

            // An empty list makes setCloudLinks delete the existing cloud links and add none.
            setCloudLinks(new ArrayList<CloudLink>());

            if (loans != null) {
                List<Integer> loansIDs = new ArrayList<>();
                for (Loan loan : loans) {
                    loansIDs.add(loan.id);
                }

                mDatabase.getDaoForClass(Loan.class).deleteIds(loansIDs);
            }

            // Episode ids are gathered while walking the discs, before either delete runs, so both
            // id lists come from the collections as loaded.
            if (discs != null) {
                List<Integer> discIDs = new ArrayList<Integer>();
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

            // Only the join rows are removed here; the lookup rows they point to, such as genres
            // and studios, stay.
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

    /**
     * A clzID of "0" counts as not linked, the same as null or empty. clearClzCoreIds sets it to
     * "", which also reads as not linked.
     */
    @Override
    public boolean isLinked() {
        return StringUtils.isNotEmpty(clzID) && ! "0".equals(clzID);
    }

    /**
     * Builds the movie element for connect sync. updateWithConnectSyncXml reads the same tag
     * names, so renaming a tag on one side needs the same change on the other. Lookups go through
     * appendLookUpWithTagName or LookUpItem.exportToConnectXML, and dates go through dateToXML
     * with their year, month and day parts.
     */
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

        // Written as decimal text, so an unrated movie sends "0".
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

        // getEpisodes refreshes the discs and their episodes from the database before this export
        // reads them.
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

        // The loans element is always written, and is empty without LoanV2 rows. The collection is
        // refreshed first so loans created through the DAO since loading are included. The
        // iterator is closed in finally, which releases it even if an export throws.
        xmlStringBuilder.appendOpenTag("loans");
        if (mLoanV2s != null) {
            try {
                mLoanV2s.refreshCollection();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            CloseableIterator<LoanV2> loanV2Iterator = mLoanV2s.closeableIterator();
            try {
                while (loanV2Iterator.hasNext()) {
                    LoanV2 loanV2 = loanV2Iterator.next();
                    loanV2.exportToCloudXML(xmlStringBuilder);
                }
            } finally {
                try {
                    loanV2Iterator.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        xmlStringBuilder.appendCloseTag("loans");

        // The boxset element is always written, but rank appears only when there is a box set.
        xmlStringBuilder.appendOpenTag("boxset");
        if (mBoxSet != null) {
            mBoxSet.toConnectXML(xmlStringBuilder, filePathHelper);
            xmlStringBuilder.appendWithTagName(mBoxSetOrder, "rank");
        }
        xmlStringBuilder.appendCloseTag("boxset");

        XMLExport.exportToConnectXml(xmlStringBuilder, mSubCollection, "collection");

        xmlStringBuilder.append(CLZStringUtils.dateToXML(getEditionReleaseYear(), getEditionReleaseMonth(), getEditionReleaseDay(), "mediareleasedate"));
        // Enum-backed fields carry their numeric id in a listid attribute and their display name
        // as escaped text. The layer uses its connect identifier, not the internal one kept in
        // mLayerId.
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

        // Every cloud link is exported with the fixed urltype URL, plus its description and url.
        xmlStringBuilder.appendOpenTag("links");
        for (CloudLink link : getCloudLinks()) {
            xmlStringBuilder.appendOpenTag("link");
            xmlStringBuilder.appendWithTagName(link.getDescription(), "description");
            xmlStringBuilder.appendWithTagName(link.getUrl(), "url");
            xmlStringBuilder.appendWithTagName("URL", "urltype");
            xmlStringBuilder.appendCloseTag("link");
        }
        xmlStringBuilder.appendCloseTag("links");

        // Cast details are sent only when the cast is flagged custom, and crew details only when
        // the crew is. Sequence numbers start at 1 and follow the list order, which for actors is
        // rank order. A crew member without a crew type still gets its person and sequence, but no
        // roleid.
        xmlStringBuilder.appendYesNoWithTagName(hasCustomCast, "usecustomcast");
        if (hasCustomCast) {
            xmlStringBuilder.appendOpenTag("cast");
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

	/**
	 * Values for a new movie: not seen, rating 0, one disc, quantity one.
	 */
	@Override
	public void setDefaultValues() {
		mSeenIt = false;
		mMyRating = 0;
		numberOfDiscs = 1;
		quantity = 1;
	}

	/**
	 * Rebuilds the free-text search value from titles, barcode, people, tags, series, episode
	 * titles, box set, plot, notes and the box set barcode. Values go through a HashSet, so
	 * duplicates collapse: a title equal to the original title is stored once. The joined order is
	 * not fixed. The newline-joined text is normalized and written straight to the SearchFields
	 * row. Nothing happens when searchFields is null.
	 */
	@Override
	public void updateSearchFields(boolean skipActors) {
		if(searchFields != null) {
			HashSet<String> buf = new HashSet<String>();

			for (ActorRole role : getActors()) {
				if (StringUtils.isNotEmpty(role.getActorDisplayName()) == true) {
					buf.add(role.getActorDisplayName());
				}
			}

			if(StringUtils.isNotEmpty(title) == true) {
				buf.add(title);
			}
			if(StringUtils.isNotEmpty(titleExtension) == true) {
				buf.add(titleExtension);
			}
			if(StringUtils.isNotEmpty(originalTitle) == true) {
				buf.add(originalTitle);
			}
			if(StringUtils.isNotEmpty(barcode) == true) {
				buf.add(barcode);
			}

			// all people lookup-table based; cached lists are cleared so they are reloaded
			directors = null;
			for (Director item : ListUtils.emptyIfNull(getDirectors())) {
				if (StringUtils.isNotEmpty(item.displayName) == true) {
					buf.add(item.displayName);
				}
			}
			writers = null;
			for (Writer item : ListUtils.emptyIfNull(getWriters())) {
				if (StringUtils.isNotEmpty(item.displayName) == true) {
					buf.add(item.displayName);
				}
			}
			producers = null;
			for (Producer item : ListUtils.emptyIfNull(getProducers())) {
				if (StringUtils.isNotEmpty(item.displayName) == true) {
					buf.add(item.displayName);
				}
			}
			tags = null;
			for (String item : getTagsStringList()) {
				buf.add(item);
			}
			if (TextUtils.isEmpty(getSeriesString()) == false) {
				buf.add(getSeriesString());
			}
			// The cast restores the element type that ListUtils.emptyIfNull loses when called on
			// the raw list.
			for (Episode item : (List<Episode>) ListUtils.emptyIfNull(getEpisodes())) {
				if (TextUtils.isEmpty(item.getTitle()) == false) {
					buf.add(item.getTitle());
				}
			}

			if(TextUtils.isEmpty(getBoxSetString()) == false) {
				buf.add(getBoxSetString());
			}
			if(TextUtils.isEmpty(getPlot()) == false) {
				buf.add(getPlot());
			}
			if(TextUtils.isEmpty(getNotes()) == false) {
				buf.add(getNotes());
			}
			if(mBoxSet != null && TextUtils.isEmpty(mBoxSet.getBarcode()) == false) {
				buf.add(mBoxSet.getBarcode());
			}

			// For example, title "X" and barcode "123" become the two lines in either order, and
			// normalizeForSearching is then applied to the whole text.
			String result = StringUtils.join(buf, '\n');
			this.searchFields.search = CLZStringUtils.normalizeForSearching(result);

			try {
				mDatabase.getDaoForClass(SearchFields.class).update(this.searchFields);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
  
	/**
	 * Reads a movie from a flat XML export with VTD-XML. Each section resets the cursor to
	 * bookMark and then looks for one child element, so sections may come in any order and a
	 * missing one leaves its field unchanged. References to lookups become new objects that carry
	 * only the parsed id. Many-valued ones are queued in the delayed-insert buffers, so
	 * prepareDelayedInsertsBuffers must have run first.
	 */
	@Override
	public void loadFromXML(BookMark bookMark) throws NavException
	{
		super.loadFromXML(bookMark);
		VTDNav vn = VTDHelp.getNavigatorAtBookMark(bookMark);
		// getText returns -1 when an element has no text, and every read below checks for it
		// before converting.
		int valueIndex = -1;
		
    // TITLE
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "title")) {
      valueIndex = vn.getText();
      if (valueIndex != -1) {
        title = vn.toString(valueIndex);
      }
    }
  
    // PLOT
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "plot")) {
      valueIndex = vn.getText();
      if (valueIndex != -1) {
        // getPlotNote queues a new note when the movie has none, so the plot is kept until
        // performDelayedInserts writes it.
        getPlotNote().setPlot(vn.toString(valueIndex));
      }
    }
  
    // SEENIT
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "seenit")) {
      valueIndex = vn.getText();
      if (valueIndex != -1) {
        // Only the text yes, in any case, marks the movie seen; any other text clears the flag.
        mSeenIt = vn.toString(valueIndex).equalsIgnoreCase("yes");
      }
    }
	  
	  // VIEWINGDATE
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "viewingdate")) {
      // bookMark4 marks the viewingdate element, so month and day are searched from it after the
      // year lookup has moved the cursor down into year/displayname.
      BookMark bookMark4 = new BookMark(vn);
      // The year comes from year/displayname, while month and day are plain text. A value that is
      // not a number is logged and the field keeps its earlier value.
      if (vn.toElement(VTDNav.FC, "year") && vn.toElement(VTDNav.FC, "displayname")) {
        valueIndex = vn.getText();
        if (valueIndex != -1) {
          try {
            viewingDateYear = Integer.parseInt(vn.toString(valueIndex));
          } catch (NumberFormatException e) {
            e.printStackTrace();
          }
        }
      }
      bookMark4.setCursorPosition();
      if (vn.toElement(VTDNav.FC, "month")) {
        valueIndex = vn.getText();
        if (valueIndex != -1) {
          try {
            viewingDateMonth = Integer.parseInt(vn.toString(valueIndex));
          } catch (NumberFormatException e) {
            e.printStackTrace();
          }
        }
      }
      bookMark4.setCursorPosition();
      if (vn.toElement(VTDNav.FC, "day")) {
        valueIndex = vn.getText();
        if (valueIndex != -1) {
          try {
            viewingDateDay = Integer.parseInt(vn.toString(valueIndex));
          } catch (NumberFormatException e) {
            e.printStackTrace();
          }
        }
      }
    }

    // MYRATING
    bookMark.setCursorPosition();
    // Reset before reading, so a file without myrating leaves the movie unrated. Unlike the date
    // parts, a non-numeric value is not caught here, and the NumberFormatException leaves
    // loadFromXML.
    mMyRating = 0;
    if (vn.toElement(VTDNav.FC, "myrating")) {
      valueIndex = vn.getText();
      if (valueIndex != -1) {
        mMyRating = Integer.parseInt(vn.toString(valueIndex));
      }
    }
  
    // RUNTIME
    bookMark.setCursorPosition();
    // A runtime that is not a number is logged and the previous value is kept.
    if (vn.toElement(VTDNav.FC, "runtime")) {
      valueIndex = vn.getText();
      if (valueIndex != -1) {
        try {
          runtime = Integer.parseInt(vn.toString(valueIndex));
        } catch (NumberFormatException e) {
          e.printStackTrace();
        }
      }
    }
  
    // TITLEEXTENSION
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "titleextension")) {
    	valueIndex = vn.getText();
    	if (valueIndex != -1) {
    		titleExtension = vn.toString(valueIndex);
    	}
    }
  
    // FORMAT
    bookMark.setCursorPosition();
    // Only the displayname of the first format element is used. It goes through setFormats, not
    // through the delayed-insert buffers.
    if (vn.toElement(VTDNav.FC, "format")) {
      String formatString = VTDHelp.textForTag(vn, "displayname");
      if (!TextUtils.isEmpty(formatString)) {
        List<String> formats = new ArrayList<String>();
        formats.add(formatString);
        setFormats(formats);     
      }
    }
  
    // GENRES
    bookMark.setCursorPosition();
    // For each genre, bookMarkGenre brings the cursor back from its id child so that VTDNav.NS
    // moves to the next genre sibling. Without that reset, NS would look for siblings of the id
    // element. The studio, ratio, audio, region and tag loops below work the same way.
    if (vn.toElement(VTDNav.FC, "genres")) {
      if (vn.toElement(VTDNav.FC, "genre")) {
        do {
          BookMark bookMarkGenre = new BookMark(vn);
          if (vn.toElement(VTDNav.FC, "id")) {
            valueIndex = vn.getText();
            if (valueIndex != -1) {
              // Integer.parseInt is not guarded here, as in the other id reads below, so an id
              // that is not a number throws out of loadFromXML.
              int genreID = Integer.parseInt(vn.toString(valueIndex));
              Genre genre = new Genre();
              genre.setId(genreID);
  
              MovieGenre movieGenre = new MovieGenre();
              movieGenre.setCollectible(this);
              movieGenre.setLookupItem(genre);
              scheduledMovieGenreInsert.add(movieGenre);
            }
          }
          bookMarkGenre.setCursorPosition();
        } while (vn.toElement(VTDNav.NS));
      }
    }
  
    // STUDIOS
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "studios")) {
      if (vn.toElement(VTDNav.FC, "studio")) {
        do {
          BookMark bookMarkStudio = new BookMark(vn);
          if (vn.toElement(VTDNav.FC, "id")) {
            valueIndex = vn.getText();
            if (valueIndex != -1) {
              int studioID = Integer.parseInt(vn.toString(valueIndex));
              Studio studio = new Studio();
              studio.setId(studioID);
  
              MovieStudio movieStudio = new MovieStudio();
              movieStudio.setCollectible(this);
              movieStudio.setLookupItem(studio);
              scheduledMovieStudioInsert.add(movieStudio);
            }
          }
          bookMarkStudio.setCursorPosition();
        } while (vn.toElement(VTDNav.NS));
      }
    }
  
    // ACTORS
    StringBuilder sb = new StringBuilder();
    // One StringBuilder collects every star, and it is stored in actors only when at least one
    // star exists, so a file without a cast keeps the old value.
    bookMark.setCursorPosition();
    // Each star becomes one escaped fragment. For example, person "A & B" with character "X" gives
    // <star><person><displayname>A &amp; B</displayname></person><character>X</character></star>.
    if (vn.toElement(VTDNav.FC, "cast")) {
      if (vn.toElement(VTDNav.FC, "star")) {
        do {
          BookMark bookMarkActor = new BookMark(vn);
          
          // A star always gets its open and close tags, even when neither the display name nor the
          // character is present.
          sb.append("<star>");

          if (vn.toElement(VTDNav.FC, "person")) {
            if (vn.toElement(VTDNav.FC, "displayname")) {
              valueIndex = vn.getText();
              if (valueIndex != -1) {
                String actor = vn.toString(valueIndex);
                sb.append("<person><displayname>")
                  .append(StringEscapeUtils.escapeXml(actor))
                  .append("</displayname></person>");
              }
            }
          }
          
          // The reset makes the character search start from the star, not from inside person.
          bookMarkActor.setCursorPosition();
          if (vn.toElement(VTDNav.FC, "character")) {
            valueIndex = vn.getText();
            if (valueIndex != -1) {
              String character = vn.toString(valueIndex);
              sb.append("<character>")
                .append(StringEscapeUtils.escapeXml(character))
                .append("</character>");
            }
          }
          
          sb.append("</star>");
          bookMarkActor.setCursorPosition();
        } while (vn.toElement(VTDNav.NS));
        
        actors = sb.toString();
      }
    }
  
    // RELEASEDATE YEAR
    bookMark.setCursorPosition();
    // A blank year or one that is not a number is skipped, and the earlier year stays.
    if (vn.toElement(VTDNav.FC, "releaseyear")) {
      valueIndex = vn.getText();
      if (valueIndex != -1) {
        String releaseyearString = vn.toString(valueIndex);
        if (StringUtils.isNotBlank(releaseyearString)) {
          try {
            mReleaseDateYear = Integer.parseInt(releaseyearString);
          } catch (NumberFormatException e) {
            e.printStackTrace();
          }
        }
      }
    }
  
    // CREW
    bookMark.setCursorPosition();
    // A crew member is kept only when it has a role id attribute and a person id. dfdirector,
    // dfwriter and dfproducer, in any case, map to directors, writers and producers; other roles
    // are ignored.
    if (vn.toElement(VTDNav.FC, "crew")) {
      if (vn.toElement(VTDNav.FC, "crewmember")) {
        do {
          BookMark bookMarkCrew = new BookMark(vn);
          if (vn.toElement(VTDNav.FC, "role")) {
            valueIndex = vn.getAttrVal("id");
            if (valueIndex != -1) {
              String roleTypeString = vn.toString(valueIndex);
              // The role attribute is read first, then the cursor returns to the crew member so
              // person/id can be found.
              bookMarkCrew.setCursorPosition();
              if (vn.toElement(VTDNav.FC, "person")) {
                if (vn.toElement(VTDNav.FC, "id")) {
                  valueIndex = vn.getText();
                  if (valueIndex != -1) {
                    int personID = Integer.parseInt(vn.toString(valueIndex));
  
                    if (roleTypeString.equalsIgnoreCase("dfdirector")) {
                      Director director = new Director();
                      director.setId(personID);
                      MovieDirector movieDirector = new MovieDirector();
                      movieDirector.setCollectible(this);
                      movieDirector.setLookupItem(director);
                      scheduledMovieDirectorInsert.add(movieDirector);
                    }
                    else if (roleTypeString.equalsIgnoreCase("dfwriter")) {
                      Writer writer = new Writer();
                      writer.setId(personID);
                      MovieWriter movieWriter = new MovieWriter();
                      movieWriter.setCollectible(this);
                      movieWriter.setLookupItem(writer);
                      scheduledMovieWriterInsert.add(movieWriter);
                    }
                    else if (roleTypeString.equalsIgnoreCase("dfproducer")) {
                      Producer producer = new Producer();
                      producer.setId(personID);
                      MovieProducer movieProducer = new MovieProducer();
                      movieProducer.setCollectible(this);
                      movieProducer.setLookupItem(producer);
                      scheduledMovieProducerInsert.add(movieProducer);
                    }
                  }
                }
              }
            }
          }
          bookMarkCrew.setCursorPosition();
        } while (vn.toElement(VTDNav.NS));
      }
    }
  
    // UPC CODE
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "upc")) {
      valueIndex = vn.getText();
      if (valueIndex != -1) {
        barcode = vn.toString(valueIndex);
      }
    }
  
    // EDITION
    bookMark.setCursorPosition();
    // The edition gets only an id, and ORMLite stores that id as the foreign key when the movie
    // row is written.
    if (vn.toElement(VTDNav.FC, "edition")) {
      if (vn.toElement(VTDNav.FC, "id")) {
        valueIndex = vn.getText();
        if (valueIndex != -1) {
          int editionId = Integer.parseInt(vn.toString(valueIndex));
          Edition edition = new Edition();
          edition.setId(editionId);
          this.edition = edition;
        }
      }
    }
  
    // DISCS
    bookMark.setCursorPosition();
    // discCount counts the disc elements, and currentDisc gives each disc its 1-based rank. With
    // no disc elements the count becomes 1, so three disc elements give numberOfDiscs 3 and none
    // give 1.
    int discCount = 0;
    int currentDisc = 1;
    if (vn.toElement(VTDNav.FC, "discs")) {
      if (vn.toElement(VTDNav.FC, "disc")) {
        do {
          discCount++;
          Disc disc = new Disc();
          disc.setRank(currentDisc);
          disc.setMovie(this);
  
          BookMark bookMarkDisc = new BookMark(vn);
          // EPISODE
          if (vn.toElement(VTDNav.FC, "episodes")) {
            if (vn.toElement(VTDNav.FC, "episode")) {
              do {
                BookMark bookMarkEpisodes = new BookMark(vn);
                Episode e = new Episode();
                e.setDisc(disc);
  
                // EPISODE TITLE
                if (vn.toElement(VTDNav.FC, "title")) {
                  valueIndex = vn.getText();
                  if (valueIndex != -1) {
                    String title = vn.toString(valueIndex);
                    e.setTitle(title);
                  }
                }
                bookMarkEpisodes.setCursorPosition();
  
                // EPISODE RUNTIME
                if (vn.toElement(VTDNav.FC, "runtimeminutes")) {
                  valueIndex = vn.getText();
                  if (valueIndex != -1) {
                    try {
                      int runtime = Integer.parseInt(vn.toString(valueIndex));
                      e.setRuntime(runtime);
                    } catch (NumberFormatException e2) {
                      e2.printStackTrace();
                    }
                  }
                }
                bookMarkEpisodes.setCursorPosition();
  
                // EPISODE SEQNUM
                if (vn.toElement(VTDNav.FC, "sequencenumber")) {
                  valueIndex = vn.getText();
                  if (valueIndex != -1) {
                    try {
                      int seqnum = Integer.parseInt(vn.toString(valueIndex));
                      // sequencenumber becomes the episode rank; an episode without one keeps the
                      // rank a new Episode starts with.
                      e.setRank(seqnum);
                    } catch (NumberFormatException e2) {
                      e2.printStackTrace();
                    }
                  }
                }
                bookMarkEpisodes.setCursorPosition();
  
                // EPISODE FIRSTAIRDATE
                if (vn.toElement(VTDNav.FC, "firstairdate")) {
                  if (vn.toElement(VTDNav.FC, "date")) {
                    valueIndex = vn.getText();
                    if (valueIndex != -1) {
                      String firstAirDateString = vn.toString(valueIndex);
                      // The first air date is stored as the raw text of date, unlike
                      // updateWithCoreXml, which builds a localized string from year, month and
                      // day.
                      e.setFirstAirDate(firstAirDateString);
                    }
                  }
                }
                bookMarkEpisodes.setCursorPosition();
  
                scheduledEpisodeInsert.add(e);
  
                bookMarkEpisodes.setCursorPosition();
              } while (vn.toElement(VTDNav.NS));
            }
          }
          
          // Each disc is queued after its episodes, which already reference the disc object, but
          // performDelayedInserts writes all discs before any episode.
          scheduledDiscInsert.add(disc);
          
          bookMarkDisc.setCursorPosition();
          currentDisc++;
  
        } while (vn.toElement(VTDNav.NS));
      }
    }
  
    if (discCount == 0) {
      discCount = 1;
    }
    numberOfDiscs = discCount;
  
    // RATING
    bookMark.setCursorPosition();
    // mpaarating/id fills audienceRating as a bare id with no name or logo.
    if (vn.toElement(VTDNav.FC, "mpaarating")) {
      if (vn.toElement(VTDNav.FC, "id")) {
          valueIndex = vn.getText();
          if (valueIndex != -1) {
            int ratingId = Integer.parseInt(vn.toString(valueIndex));
            AudienceRating audienceRating = new AudienceRating();
            audienceRating.setId(ratingId);
            this.audienceRating = audienceRating;
          }
      }
    }
    
    // SERIES
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "series")) {
      if (vn.toElement(VTDNav.FC, "id")) {
        valueIndex = vn.getText();
        if (valueIndex != -1) {
          int seriesId = Integer.parseInt(vn.toString(valueIndex));
          Series series = new Series();
          series.setId(seriesId);
          this.series = series;
        }
      }
    }
      
    // ASPECT RATIO
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "ratios")) {
      if (vn.toElement(VTDNav.FC, "ratio")) {
        do {
          BookMark bookMarkRatios = new BookMark(vn);
          if (vn.toElement(VTDNav.FC, "id")) {
            valueIndex = vn.getText();
            if (valueIndex != -1) {
              int aspectRatioId = Integer.parseInt(vn.toString(valueIndex));
              AspectRatio aspectRatio = new AspectRatio();
              aspectRatio.setId(aspectRatioId);
              
              MovieAspectRatio movieRatio = new MovieAspectRatio();
              movieRatio.setCollectible(this);
              movieRatio.setLookupItem(aspectRatio);
              scheduledMovieAspectRatioInsert.add(movieRatio);
            }
          }
          bookMarkRatios.setCursorPosition();
        } while (vn.toElement(VTDNav.NS));
      }
    }
  
    // AUDIO TRACK
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "audios")) {
      if (vn.toElement(VTDNav.FC, "audio")) {
        do {
          BookMark bookMarkAudioTracks = new BookMark(vn);
          if (vn.toElement(VTDNav.FC, "id")) {
            valueIndex = vn.getText();
            if (valueIndex != -1) {
              int audioID = Integer.parseInt(vn.toString(valueIndex));
              AudioTrack audioTrack = new AudioTrack();
              audioTrack.setId(audioID);
  
              MovieAudioTrack movieAudioTrack = new MovieAudioTrack();
              movieAudioTrack.setCollectible(this);
              movieAudioTrack.setLookupItem(audioTrack);
              scheduledMovieAudioTrackInsert.add(movieAudioTrack);
            }
          }
          bookMarkAudioTracks.setCursorPosition();
        } while (vn.toElement(VTDNav.NS));
      }
    }
  
    // REGION
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "regions")) {
      if (vn.toElement(VTDNav.FC, "region")) {
        do {
          BookMark bookMarkRegion = new BookMark(vn);
          if (vn.toElement(VTDNav.FC, "id")) {
            valueIndex = vn.getText();
            if (valueIndex != -1) {
              int regionID = Integer.parseInt(vn.toString(valueIndex));
              Region region = new Region();
              region.setId(regionID);
  
              MovieRegion movieRegion = new MovieRegion();
              movieRegion.setCollectible(this);
              movieRegion.setLookupItem(region);
              scheduledMovieRegionInsert.add(movieRegion);
            }
          }
          bookMarkRegion.setCursorPosition();
        } while (vn.toElement(VTDNav.NS));
      }
    }
  
    // LOCATION
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "location")) {
      if (vn.toElement(VTDNav.FC, "id")) {
        valueIndex = vn.getText();
        if (valueIndex != -1) {
          int locationID = Integer.parseInt(vn.toString(valueIndex));
          Location location = new Location();
          location.setId(locationID);
          this.location = location;
        }
      }
    }
  
    // TAG
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "tags")) {
      if (vn.toElement(VTDNav.FC, "tag")) {
        do {
          BookMark bookMarkTags = new BookMark(vn);
          if (vn.toElement(VTDNav.FC, "id")) {
            valueIndex = vn.getText();
            if (valueIndex != -1) {
              int tagID = Integer.parseInt(vn.toString(valueIndex));
              Tag tag = new Tag();
              tag.setId(tagID);
  
              MovieTag movieTag = new MovieTag();
              movieTag.setCollectible(this);
              movieTag.setLookupItem(tag);
              scheduledMovieTagInsert.add(movieTag);
            }
          }
          bookMarkTags.setCursorPosition();
        } while (vn.toElement(VTDNav.NS));
      }
    }
  
    // storageDevice
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "storagedevice")) {
      if (vn.toElement(VTDNav.FC, "id")) {
        valueIndex = vn.getText();
        if (valueIndex != -1) {
          int storageDeviceId = Integer.parseInt(vn.toString(valueIndex));
          StorageDevice storageDevice = new StorageDevice();
          storageDevice.setId(storageDeviceId);
          this.storageDevice = storageDevice;
        }
      }
    }
  
    // STORAGESLOT
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "storageslot")) {
      valueIndex = vn.getText();
      if (valueIndex != -1) {
        storageSlot = vn.toString(valueIndex);
      }
    }
  
    // imdbNum
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "imdbnum")) {
      valueIndex = vn.getText();
      if (valueIndex != -1) {
        imdbNumber = vn.toString(valueIndex);
      }
    }
  
    // imdbRating
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "imdbrating")) {
      valueIndex = vn.getText();
      if (valueIndex != -1) {
        imdbRating = vn.toString(valueIndex);
      }
    }
  
    // PURCHASE DATE
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "purchasedate")) {
      BookMark bookMark4 = new BookMark(vn);
      if (vn.toElement(VTDNav.FC, "year") && vn.toElement(VTDNav.FC, "displayname")) {
        valueIndex = vn.getText();
        if (valueIndex != -1) {
          try {
            purchaseDateYear = Integer.parseInt(vn.toString(valueIndex));
          } catch (NumberFormatException e) {
            e.printStackTrace();
          }
        }
      }
      bookMark4.setCursorPosition();
      if (vn.toElement(VTDNav.FC, "month")) {
        valueIndex = vn.getText();
        if (valueIndex != -1) {
          try {
            purchaseDateMonth = Integer.parseInt(vn.toString(valueIndex));
          } catch (NumberFormatException e) {
            e.printStackTrace();
          }
        }
      }
      bookMark4.setCursorPosition();
      if (vn.toElement(VTDNav.FC, "day")) {
        valueIndex = vn.getText();
        if (valueIndex != -1) {
          try {
            purchaseDateDay = Integer.parseInt(vn.toString(valueIndex));
          } catch (NumberFormatException e) {
            e.printStackTrace();
          }
        }
      }
      bookMark4.setCursorPosition();
    }
  
    // PURCHASEPRICE PRICE
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "purchaseprice")) {
      valueIndex = vn.getText();
      if (valueIndex != -1) {
        // The raw text goes into the inherited price field and is then passed through
        // fixPurchasePrice; currentvalue is handled the same way with fixCurrentValue.
        purchasePrice = vn.toString(valueIndex);
        fixPurchasePrice();
      }
    }
  
    // CURRENTVALUE PRICE
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "currentvalue")) {
      valueIndex = vn.getText();
      if (valueIndex != -1) {
        currentValue = vn.toString(valueIndex);
        fixCurrentValue();
      }
    }
    
    // release date
    bookMark.setCursorPosition();
    // Only month and day come from releasedate; the year comes from the separate releaseyear
    // element read above.
    if (vn.toElement(VTDNav.FC, "releasedate")) {
      BookMark bookMark4 = new BookMark(vn);
      if (vn.toElement(VTDNav.FC, "month")) {
        valueIndex = vn.getText();
        if (valueIndex != -1) {
          try {
            releaseDateMonth = Integer.parseInt(vn.toString(valueIndex));
          } catch (NumberFormatException e) {
            e.printStackTrace();
          }
        }
      }
      bookMark4.setCursorPosition();
      if (vn.toElement(VTDNav.FC, "day")) {
        valueIndex = vn.getText();
        if (valueIndex != -1) {
          try {
            releaseDateDay = Integer.parseInt(vn.toString(valueIndex));
          } catch (NumberFormatException e) {
            e.printStackTrace();
          }
        }
      }
      bookMark4.setCursorPosition();
    }

    // Condition
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "condition")) {
      if (vn.toElement(VTDNav.FC, "id")) {
        valueIndex = vn.getText();
        if (valueIndex != -1) {
          int conditionId = Integer.parseInt(vn.toString(valueIndex));
          Condition condition = new Condition();
          condition.setId(conditionId);
          this.condition = condition;
        }
      }
    }

    // Owner
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "owner")) {
      if (vn.toElement(VTDNav.FC, "id")) {
        valueIndex = vn.getText();
        if (valueIndex != -1) {
          int ownerId = Integer.parseInt(vn.toString(valueIndex));
          Owner owner = new Owner();
          owner.setId(ownerId);
          this.owner = owner;
        }
      }
    }
    
    // seenwhereString
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "seenwhere")) {
      valueIndex = vn.getText();
      if (valueIndex != -1) {
        seenWhereString = vn.toString(valueIndex);
      }
    }

    // Store
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "store")) {
      if (vn.toElement(VTDNav.FC, "id")) {
        valueIndex = vn.getText();
        if (valueIndex != -1) {
          int storeId = Integer.parseInt(vn.toString(valueIndex));
          Store store = new Store();
          store.setId(storeId);
          this.store = store;
        }
      }
    }
    
    // clzID
    bookMark.setCursorPosition();
    // bpmovieid fills clzID and bpmediaid fills clzMediaID, the same tag names the other readers
    // and writers in this class use.
    if (vn.toElement(VTDNav.FC, "bpmovieid")) {
      valueIndex = vn.getText();
      if (valueIndex != -1) {
        clzID = vn.toString(valueIndex);
      }
    }
    
    // clzMediaID
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "bpmediaid")) {
      valueIndex = vn.getText();
      if (valueIndex != -1) {
        clzMediaID = vn.toString(valueIndex);
      }
    }
    
    // Every movie loaded this way gets the sub collection that mDatabase returns for this fixed
    // hash, replacing any earlier one.
    setSubCollection(mDatabase.getSubCollectionForHash("CLZ-0000"));
	}

    /**
     * Writes the movie element that display templates read. It appends to the given builder, or to
     * a new one when the builder is null, and returns that builder. Empty or unset values are
     * mostly left out rather than written empty. prefs is always cast to MoviePrefs, and
     * filePathHelper is cast to FilePathHelperMovies whenever an audience rating is set.
     */
    @Override
    public XMLStringBuilder toTemplateXML(XMLStringBuilder xmlStringBuilder, final Prefs prefs, final License license, FilePathHelper filePathHelper)
    {
        XMLStringBuilder xmlStringBuilderToReturn = xmlStringBuilder == null ? new XMLStringBuilder() : xmlStringBuilder;

        final MoviePrefs moviePrefs = (MoviePrefs) prefs;

        xmlStringBuilderToReturn.append("<movie>");

        xmlStringBuilderToReturn.appendWithTagName(id, "id");

        // index is written only when the preference asks for it and the value is positive.
        if (prefs.getShowIndexInUi() && index > 0) {
            xmlStringBuilderToReturn.appendWithTagName(index, "index");
        }

        // Only a placeholder value marks that a backdrop exists; the backdrop path itself is not
        // written.
        if (hasBackdrop()) {
            xmlStringBuilderToReturn.appendWithTagName("no_url", "backgroundbackdrop");
        }

        if (frontCoverLargePath != null && frontCoverLargePath.length() > 0) {
            xmlStringBuilderToReturn.appendWithTagName("file://" + frontCoverLargePath, "coverfront");
        }

        if (!TextUtils.isEmpty(getBackCoverPath())) {
            xmlStringBuilderToReturn.appendWithTagName("file://" + getBackCoverPath(), "coverback");
        }

        // collectionstatus is appended directly rather than through appendWithTagName, with the
        // status code as listid and its pretty name as the text.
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

        // originaltitle is written whenever it is non-null, even when empty, while title and
        // titleextension need a length above 0.
        if (originalTitle != null) {
            xmlStringBuilderToReturn.appendWithTagName(originalTitle, "originaltitle");
        }

        // addBreaks is applied to both plot and notes before they are exported.
        if (plotNote != null && plotNote.getPlot() != null && plotNote.getPlot().length() > 0) {
            xmlStringBuilderToReturn.appendWithTagName(CLZStringUtils.addBreaks(plotNote.getPlot()), "plot");
        }

        if (series != null) {
            series.toTemplateXML(xmlStringBuilderToReturn, "series");
        }

        if (prefs.getShowMyRatingInUi()) {
            xmlStringBuilderToReturn.append("<myrating>");
            xmlStringBuilderToReturn.appendWithTagName(getMyRating() + "", "displayname");
            xmlStringBuilderToReturn.append("</myrating>");
        }

        if (audienceRating != null) {
            audienceRating.toTemplateXML(xmlStringBuilderToReturn, "mpaarating");

            // The logo file name is exported only when that image already exists under the
            // audience-rating image path.
            File entityImage = new File(((FilePathHelperMovies) filePathHelper).getAudienceRatingImagePath() + audienceRating.getLogoFileName());
            if (entityImage.exists()) {
                xmlStringBuilderToReturn.appendWithTagName(audienceRating.getLogoFileName(),"mpaaratinglogo");
            }
        }

        if(audienceRating != null) {
            xmlStringBuilderToReturn.appendOpenTag("audiencerating");
            xmlStringBuilderToReturn.appendWithTagName(audienceRating.getDisplayName(), "displayname");

            final FilePathHelperMovies filePathHelperMovies = (FilePathHelperMovies)filePathHelper;

            File entityImage = new File(filePathHelperMovies.getAudienceRatingImagePath() + audienceRating.getLogoFileName());
            File templateImageFile = new File(filePathHelperMovies.getTemplatesPath() + audienceRating.getLogoFileName());
            if (entityImage.exists()) {
                xmlStringBuilderToReturn.appendWithTagName(audienceRating.getLogoFileName(),"templateimage");

                // copy the rating logo next to the templates so the template can reference it
                if (!templateImageFile.exists()) {
                    // templateImageFile is checked first, so an existing copy is kept. Copy errors
                    // are logged and the export carries on, and both streams are closed quietly in
                    // finally.
                    FileInputStream fis = null;
                    FileOutputStream fos = null;
                    try {
                        fis = new FileInputStream(entityImage);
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

        // Runtime is written with a unit, so 120 becomes "120 mins".
        if (runtime > 0) {
            xmlStringBuilderToReturn.appendWithTagName(runtime + " mins", "runtimeminutes");
        }

        // <genres><genre listid="4">Drama</genre></genres>
        if (getGenres().size() > 0) {
            // getGenres in the condition fills the genres cache, and the loop then reads that
            // field directly.
            xmlStringBuilderToReturn.append("<genres>");
            for (Genre genre : genres) {
                genre.toTemplateXML(xmlStringBuilderToReturn, "genre");
            }
            xmlStringBuilderToReturn.append("</genres>");
        }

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
        // Crew members are written by each lookup's own toTemplateXML, in the order directors,
        // writers, producers, musicians, cinematographers.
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
            // Links are written only when moviePrefs enables trailers in templates and there is at
            // least one link.
            xmlStringBuilderToReturn.append("<links>");
            for (Link item : links) {
                item.toTemplateXML(xmlStringBuilderToReturn, "link");
            }
            xmlStringBuilderToReturn.append("</links>");
        }

        // List lookups such as studios, ratios, audios and subtitles are written only when
        // non-empty, each item through its own toTemplateXML.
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

        // Only one loan is exported: the first LoanV2 without a return date, in rank order.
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
            // Episodes from all discs are flattened into one list.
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
            // When discs exist, all their episodes are written again inside one disc element,
            // together with the movie-level storage device and slot. Without discs, a disc element
            // is written only when a storage device is set.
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
                if (getStorageDevice() != null) {
                    xmlStringBuilderToReturn.appendOpenTag("discs").appendOpenTag("disc");

                    getStorageDevice().toTemplateXML(xmlStringBuilderToReturn, "storagedevice");

                    if (!TextUtils.isEmpty(storageSlot)) {
                        xmlStringBuilderToReturn.appendWithTagName(storageSlot, "storageslot");
                    }

                    xmlStringBuilderToReturn.appendCloseTag("disc").appendCloseTag("discs");
                }
        }

        // notes is written whenever the note text is non-null, including an empty note.
        if (plotNote != null && plotNote.getNote() != null) {
            xmlStringBuilderToReturn.appendWithTagName(CLZStringUtils.addBreaks(plotNote.getNote()), "notes");
        }

        if (audienceRating != null) {
            audienceRating.toTemplateXML(xmlStringBuilderToReturn, "mpaarating");
        }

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
            // Prices are formatted with the current currency, and the same text is written to both
            // purchaseprice and purchasepricefloat; current value works the same way.
            xmlStringBuilderToReturn.appendWithTagName(PriceStringUtils.Companion.toPriceStringWithCurrency(getPurchasePriceDecimal(), prefs.getCurrentClzCurrency()), "purchaseprice");
        }

        if (getPurchasePriceDecimal() != null) {
            xmlStringBuilderToReturn.appendWithTagName(PriceStringUtils.Companion.toPriceStringWithCurrency(getPurchasePriceDecimal(), prefs.getCurrentClzCurrency()), "purchasepricefloat");
        }

        // A negative disc count is treated as 0, and nothing is written for 0.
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
        // The template's dark flag is passed on to Format.exportToTemplateXML together with the
        // formats.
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
            // The box set export is given every movie in the set by MovieDatabase, so mDatabase
            // must be a MovieDatabase here.
            mBoxSet.toTemplateXML(xmlStringBuilderToReturn, "boxset", ((MovieDatabase)mDatabase).getMoviesForBoxSet(mBoxSet), filePathHelper);
        }

        LookUpItem.exportToTemplateXML(xmlStringBuilderToReturn, getExtras(), "extras", "extra");

        xmlStringBuilderToReturn.appendDateForTemplateXml(getEditionReleaseYear(), getEditionReleaseMonth(), getEditionReleaseDay(), "dvdreleasedate");

        // Color, layer and HDR are always written, falling back to the defaults when unset;
        // layersnum uses the connect identifier.
        xmlStringBuilderToReturn.appendWithTagName(getColor().getDisplayName(), "color");
        xmlStringBuilderToReturn.appendWithTagName(getLayer().getConnectIdentifier(), "layersnum");
        xmlStringBuilderToReturn.appendWithTagName(getLayer().getDisplayName(), "layers");
        xmlStringBuilderToReturn.appendWithTagName(getHdrEnum().getIdentifier(), "hdrnum");
        xmlStringBuilderToReturn.appendWithTagName(getHdrEnum().getDisplayName(), "hdr");

        CloudLink.exportToTemplateXml(xmlStringBuilderToReturn, getCloudLinks());

        xmlStringBuilderToReturn.append("</movie>");

        return xmlStringBuilderToReturn;
    }

	/**
	 * Builds the XML used to submit this movie's data: ids, titles, release date, color, lookups,
	 * layer, cast and crew. Each actor is written with role dfActor and its display name, sort
	 * name and character. Crew members are written with their CrewType's df role name and role
	 * name.
	 */
	@Override
	public String exportToSubmitToCoreXml()
	{
		XMLStringBuilder stringBuilder = new XMLStringBuilder();

		stringBuilder.appendOpenTag("movie");
		stringBuilder.appendWithTagName(getClzID(), "bpmovieid");
		stringBuilder.appendWithTagName(getClzMediaID(), "bpmediaid");

		stringBuilder.appendWithTagName(getTitle(), "title");
		stringBuilder.appendWithTagName(getRawSortTitle(), "titlesort");

		stringBuilder.append(CLZStringUtils.dateToXML(getReleaseDateYear(), releaseDateMonth, releaseDateDay, "releasedate"));

		stringBuilder.appendOpenTagWithAttr("color", "listid", getColor().getIdentifier() + "");
		stringBuilder.appendEscaped(getColor().getDisplayName());
		stringBuilder.appendCloseTag("color");

		LookUpItem.exportToCoreSubmitXml(stringBuilder, getStudios(), "studios", "studio");

		stringBuilder.appendWithTagName(getRuntime(), "runtime");

		LookUpItem.exportToCoreSubmitXml(stringBuilder, mCountry, "country");
		LookUpItem.exportToCoreSubmitXml(stringBuilder, mLanguage, "language");

		stringBuilder.appendWithTagName(getPlot(), "plot");

		LookUpItem.exportToCoreSubmitXml(stringBuilder, getGenres(), "genres", "genre");

		stringBuilder.appendWithTagName(barcode, "upc");

		// format carries only the first format, from getDisplayFormat, while formats lists all of
		// them.
		LookUpItem.exportToCoreSubmitXml(stringBuilder, getDisplayFormat(), "format");

		LookUpItem.exportToCoreSubmitXml(stringBuilder, getFormats(), "formats", "format");

		LookUpItem.exportToCoreSubmitXml(stringBuilder, getEdition(), "edition");
		stringBuilder.appendWithTagName(getNumberOfDiscs(), "nritems");

		stringBuilder.append(CLZStringUtils.dateToXML(getEditionReleaseYear(), getEditionReleaseMonth(), getEditionReleaseDay(), "dvdreleasedate"));

		LookUpItem.exportToCoreSubmitXml(stringBuilder, getDistributor(), "distributor");
		LookUpItem.exportToCoreSubmitXml(stringBuilder, packaging, "package");

		stringBuilder.appendOpenTagWithAttr("layers", "listid", getLayer().getConnectIdentifier() + "");
		stringBuilder.appendEscaped(getLayer().getDisplayName());
		stringBuilder.appendCloseTag("layers");

		LookUpItem.exportToCoreSubmitXml(stringBuilder, getSubtitles(), "subtitles", "subtitle");
		LookUpItem.exportToCoreSubmitXml(stringBuilder, getRegions(), "regions", "region");
		LookUpItem.exportToCoreSubmitXml(stringBuilder, getAspectRatios(), "ratios", "ratio");
		LookUpItem.exportToCoreSubmitXml(stringBuilder, getAudioTracks(), "audios", "audio");

		stringBuilder.appendOpenTag("cast");
		{
			for (ActorRole actorRole : getActors())
			{
				stringBuilder.appendOpenTag("star");
				{
					stringBuilder.appendOpenTagWithAttr("role", "id", "dfActor");
					stringBuilder.append("Actor");
					stringBuilder.appendCloseTag("role");

					stringBuilder.appendWithTagName("dfActor", "roleid");

					stringBuilder.appendOpenTag("person");
					stringBuilder.appendWithTagName(actorRole.getActorDisplayName(), "displayname");
					stringBuilder.appendWithTagName(actorRole.getActorSortName(), "sortname");
					stringBuilder.appendCloseTag("person");

					stringBuilder.appendWithTagName(actorRole.getActorRoleName(), "character");
				}
				stringBuilder.appendCloseTag("star");
			}
		}
		stringBuilder.appendCloseTag("cast");

		stringBuilder.appendOpenTag("crew");
		{
			for (Director director : getDirectors())
			{
				director.exportToCoreSubmitXml(stringBuilder, "crewmember", CrewType.DIRECTOR.getDfRoleName(), CrewType.DIRECTOR.getRoleName());
			}

			for (Writer writer : getWriters())
			{
				writer.exportToCoreSubmitXml(stringBuilder, "crewmember", CrewType.WRITER.getDfRoleName(), CrewType.WRITER.getRoleName());
			}

			for (Producer producer : getProducers())
			{
				producer.exportToCoreSubmitXml(stringBuilder, "crewmember", CrewType.PRODUCER.getDfRoleName(), CrewType.PRODUCER.getRoleName());
			}

			for (Musician musician : getMusicians())
			{
				musician.exportToCoreSubmitXml(stringBuilder, "crewmember", CrewType.MUSICIAN.getDfRoleName(), CrewType.MUSICIAN.getRoleName());
			}

			for (Cinematography cinematographer : getCinematographies())
			{
				cinematographer.exportToCoreSubmitXml(stringBuilder, "crewmember", CrewType.CINEMATOGRAPHER.getDfRoleName(), CrewType.CINEMATOGRAPHER.getRoleName());
			}
		}
		stringBuilder.append("</crew>");

		stringBuilder.appendCloseTag("movie");

		return stringBuilder.toString();
	}

	@Override
	public String getUpdateAutoProgressString()
	{
		return getTitle();
	}

	/**
	 * Takes over only the two remote ids from the sync item, and only when they are non-empty, so
	 * an item without ids leaves the local ones as they are.
	 */
	@Override
	public void updateConflictWithWithSyncItem(SyncItem syncItem)
	{
		BookMark bookmark = syncItem.getBookMark();
		bookmark.setCursorPosition();

		VTDNav nav = VTDHelp.getNavigatorAtBookMark(bookmark);

		String syncBpMovieID = VTDHelp.textForTag(nav, "bpmovieid");
		if (StringUtils.isNotEmpty(syncBpMovieID)) setClzID(syncBpMovieID);

		String syncBpMediaID = VTDHelp.textForTag(nav, "bpmediaid");
		if (StringUtils.isNotEmpty(syncBpMediaID)) clzMediaID = syncBpMediaID;
	}

	/**
	 * Recomputes mQuickSearchTitle from the current title.
	 */
	@Override
	public void syncDuplicateFields()
	{
		mQuickSearchTitle = CLZStringUtils.normalizeForSearching(getTitle());
	}

  /**
   * Overwrites the movie with the state found in a connect sync XML element. Unlike
   * updateWithCoreXml, fields are assigned whether or not the local value is empty, so the sync
   * data wins. Lookups go through the string setters, many-valued fields replace their join rows,
   * loans are deleted and recreated, and cloud links are replaced. Each time a step descends into
   * a child, the cursor is reset to bookMark afterwards, because the helpers search from the
   * current position.
   */
  @Override
  public void updateWithConnectSyncXml(BookMark bookMark, FilePathHelper filePathHelper, Prefs prefs) {
    VTDNav nav = VTDHelp.getNavigatorAtBookMark(bookMark);

    // connectHash and both ids are taken as sent; they are the same tags generateConnectXML
    // writes.
    connectHash = VTDHelp.textForTag(nav, "hash");
    clzID = VTDHelp.textForTag(nav, "bpmovieid");
    clzMediaID = VTDHelp.textForTag(nav, "bpmediaid");

    title = VTDHelp.textForTag(nav, "title");
    barcode = VTDHelp.textForTag(nav, "upc");
    setSortTitle(VTDHelp.textForTag(nav, "sorttitle"));
    originalTitle = VTDHelp.textForTag(nav, "originaltitle");
    titleExtension = VTDHelp.textForTag(nav, "titleextension");

    // Plain int tags are read with intForTag; quantity, myrating, nrdiscs and index are all
    // replaced this way.
    quantity = VTDHelp.intForTag(nav, "quantity");
    mMyRating = VTDHelp.intForTag(nav, "myrating");
    setNotes(VTDHelp.textForTag(nav, "notes"));

    // Each date part comes from a ParsedDate int getter; purchase and viewing dates follow the
    // same pattern.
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

    // Single lookups arrive as display names and go to the string setters, which get or insert the
    // lookup rows.
    setStorageDevice(VTDHelp.parseConnectLookUpItemForTag(nav, "storagedevice"));
    storageSlot = VTDHelp.textForTag(nav, "storageslot");

    numberOfDiscs = VTDHelp.intForTag(nav, "nrdiscs");

    // List lookups replace their join rows through the string-list setters; tags, formats,
    // regions, studios and the rest follow the same path.
    setGenres(VTDHelp.parseConnectLookUpItemListForTag(nav, "genres", "genre"));

    setLocation(VTDHelp.parseConnectLookUpItemForTag(nav, "location"));
    setOwner(VTDHelp.parseConnectLookUpItemForTag(nav, "owner"));
    setCondition(VTDHelp.parseConnectLookUpItemForTag(nav, "condition"));
    setStore(VTDHelp.parseConnectLookUpItemForTag(nav, "store"));

    index = VTDHelp.intForTag(nav, "index");

    // Prices are parsed as decimals and stored as cents.
    setCurrentValueDecimal(XMLImport.parseDecimalFromConnectXml(nav, "currentvalue"));
    setPurchasePriceDecimal(XMLImport.parseDecimalFromConnectXml(nav, "purchaseprice"));

    setCollectionStatus(CollectionStatus.statusForCode(VTDHelp.attributeIntForNameAtChild(nav, "collectionstatus", "listid")));

    // seenit is read from its boolvalue attribute, and only 1 counts as seen.
    mSeenIt = (VTDHelp.attributeIntForNameAtChild(nav, "seenit", "boolvalue") == 1);

    setSeenWhereString(VTDHelp.textForTag(nav, "seenwhere"));

    setTags(VTDHelp.parseConnectLookUpItemListForTag(nav, "tags", "tag"));

    setCountry(VTDHelp.parseConnectLookUpItemForTag(nav, "country"));
    setLanguage(VTDHelp.parseConnectLookUpItemForTag(nav, "language"));

    setFormats(VTDHelp.parseConnectLookUpItemListForTag(nav, "formats", "format"));

    // Episode viewing state is matched by position: the n-th episode element updates the n-th
    // local episode from getEpisodes, and extra items on either side are skipped. With 4 local
    // episodes and 2 remote ones, only the first 2 change, and each changed episode is saved at
    // once.
    List<ConnectEpisode> connectEpisodes = new ArrayList<>();

    if (VTDHelp.toFC(nav, "episodes")) {
      if (VTDHelp.toFC(nav, "episode")) {
        do {
          BookMark episodeBookMark = new BookMark(nav);
          connectEpisodes.add(new ConnectEpisode(episodeBookMark));
          episodeBookMark.setCursorPosition();
        } while (VTDHelp.toNextSibling(nav));
      }
    }
    // The cursor returns to the movie element after walking the episodes.
    bookMark.setCursorPosition();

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

    // A missing audiencerating element clears the rating. A present one goes through
    // updateAudienceRatingWithBookMark, which may also download the logo.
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

    // Added and modified dates are read as Unix epochs, matching appendUnixEpoch in
    // generateConnectXML.
    mDateAdded = VTDHelp.parseUnixEpoch(nav, "addeddate");
    mDateModified = VTDHelp.parseUnixEpoch(nav, "modifieddate");

    // All existing LoanV2 and Loan rows are deleted first. Then each loan element is parsed,
    // linked to this movie and created.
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

    // fixRanks is applied to the new loans, and each loan is saved again so its rank reaches the
    // database. The collection is then refreshed so mLoanV2s holds the recreated rows.
    LoanV2Base.fixRanks(loanList);
    try {
      Dao<LoanV2, ?> loanDao = mDatabase.getDaoForClass(LoanV2.class);

      for (LoanV2 loan : ListUtils.emptyIfNull(loanList)) {
        loanDao.update(loan);
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }

    if (mLoanV2s != null) {
      try {
        mLoanV2s.refreshCollection();
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }
    bookMark.setCursorPosition();

    // A box set in the XML is looked up or inserted by display name, filled from the same element
    // and saved, and its rank becomes mBoxSetOrder. Without a boxset element, or when the lookup
    // returns null, the order goes back to the default digits.
    if (VTDHelp.toFC(nav, "boxset")) {
      String boxSetName = VTDHelp.textForTag(nav, "displayname");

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
        mBoxSetOrder = CLZUtils.safeParseInt("999999");
      }
    } else {
      mBoxSet = null;
      mBoxSetOrder = CLZUtils.safeParseInt("999999");
    }
    bookMark.setCursorPosition();

    // actually a sub collection
    if (VTDHelp.toFC(nav, "collection")) {
      // The collection element carries the sub collection; when it is missing, the movie loses any
      // sub collection it had.
      mSubCollection = SubCollectionBase.getOrInsertFromCloudXml(nav, mDatabase, SubCollection.class);
    } else {
      mSubCollection = null;
    }
    bookMark.setCursorPosition();

    // Color comes from the listid attribute of color.
    setColor(Color.getColorForIdentifier(VTDHelp.attributeIntForNameAtChild(nav, "color", "listid")));

    // HDR is stored as a one-element join list holding the display name of the enum matched by
    // listid.
    HdrEnum hdr = HdrEnum.getHdrEnumForIdentifier(VTDHelp.attributeIntForNameAtChild(nav, "hdr", "listid"));
    List<String> hdrList = new ArrayList<>();
    hdrList.add(hdr.getDisplayName());
    setHdrWithStringList(hdrList);

    // The layer listid is a connect identifier and is converted to the enum here.
    setLayer(Layer.getLayerForConnectIdentifier(VTDHelp.attributeIntForNameAtChild(nav, "layer", "listid")));
    setAspectRatios(VTDHelp.parseConnectLookUpItemListForTag(nav, "screenratios", "screenratio"));
    setExtras(VTDHelp.parseConnectLookUpItemListForTag(nav, "extras", "extra"));
    setAudioTracks(VTDHelp.parseConnectLookUpItemListForTag(nav, "audiotracks", "audiotrack"));
    setSubtitles(VTDHelp.parseConnectLookUpItemListForTag(nav, "subtitles", "subtitle"));

    // The edition release date is read from mediareleasedate, the tag generateConnectXML writes.
    VTDHelp.ParsedDate editionReleaseDate = VTDHelp.parseConnectSyncDateForTag(nav, "mediareleasedate");

    setEditionReleaseYear(editionReleaseDate.getYearInt());
    setEditionReleaseMonth(editionReleaseDate.getMonthInt());
    setEditionReleaseDay(editionReleaseDate.getDayInt());

    // Cloud links are cleared first, so a sync without links leaves none. The links that are
    // present get order 1, 2, 3 in document order.
    setCloudLinks(new ArrayList<>());
    if (VTDHelp.toFC(nav, "links")) {
      if (VTDHelp.toFC(nav, "link")) {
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

    // The previous flag is kept so that switching custom cast off can reload the cast from the
    // core data under coredata/movieinfo/movielist/movie. While custom cast is on, the cast
    // element replaces the actors. Stars without a display name are dropped, and their ranks come
    // from setActors.
    boolean currentHasCustomCast = hasCustomCast;
    setHasCustomCast(VTDHelp.boolvalueForTag(nav, "usecustomcast"));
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

              if (!TextUtils.isEmpty(name)) {
                actors.add(new ActorRole(name, sortName, character, coreId, link, imageUrl, 0));
              }
            }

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

    // Crew follows the same rule as the cast. Members whose roleid has no CrewType, or whose name
    // is empty, are dropped. When custom crew is on but there is no crewmember element, the crew
    // stays as it is.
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

              if (crewType != null && !TextUtils.isEmpty(name)) {
                crewMembers.add(new CrewMember(name, sortName, crewType, coreId, link, imageUrl));
              }
            }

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

  /**
   * Merges core data into this movie and returns whether anything might have changed. Most fields
   * are replaced only when overwritePersonalFields is set or the local value is empty or 0.
   * Formats and genres follow CoreUpdateSetting.shouldUpdate instead, and are never touched during
   * ADD_FROM_SYNC. Outside the audience-rating-only mode, episodes and links are rebuilt and color
   * is replaced on every call.
   */
  @Override public boolean updateWithCoreXml(Context context, final BookMark bookMark, final CoreUpdateSettings coreUpdateSettings,
                                             final CoreSearchParameters coreSearchParameters, final Prefs prefs, final FilePathHelper filePathhelper)
  {

//------ move to start position --------
    final VTDNav vtdNav = VTDHelp.getNavigatorAtBookMark(bookMark);
//-----------------------------------

    final boolean overwritePersonalFields = coreUpdateSettings.getOverwritePersonalFields();
    // updateResult only carries the final flag to the return statement.
    UpdateResult updateResult = new UpdateResult();

    UpdateFromCoreType updateFromType = coreUpdateSettings.getUpdateFromCoreType();

    CoreUpdateSettingsMovie coreUpdateSettingsMovie = (CoreUpdateSettingsMovie) coreUpdateSettings;
    MoviePrefs moviePrefs = (MoviePrefs) prefs;

    // In audience-rating-only mode nothing else is read, and the result only says whether the
    // rating changed. An element with an empty displayname is ignored here rather than clearing
    // the rating.
    if (coreUpdateSettingsMovie.getJustUpdateAudienceRating()) {
      boolean audienceRatingUpdated = false;
      if (VTDHelp.toFC(vtdNav, "audiencerating")) {
        BookMark audienceBookMark = new BookMark(vtdNav);
        if (!TextUtils.isEmpty(VTDHelp.textForTag(vtdNav, "displayname"))) {
          audienceRatingUpdated = updateAudienceRatingWithBookMark(audienceBookMark, filePathhelper);
        }
      }

      bookMark.setCursorPosition();

      return audienceRatingUpdated;
    }

    // Each step adds its change flag with |=, so a later unchanged field cannot reset it.
    boolean mightBeModified = false;

    // The ids are also refilled whenever clzID is empty; CLZStringUtils.equals compares the old
    // and the new text.
    if (overwritePersonalFields || TextUtils.isEmpty(clzID)) {
      String newClzID = VTDHelp.textForTag(vtdNav, "bpmovieid");
      mightBeModified |= !CLZStringUtils.equals(clzID, newClzID);
      clzID = newClzID;
    }

    // clzMediaID is also refilled when it is "0".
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

    // Formats are replaced as a whole: old join rows are cleared, the cache is dropped, and at
    // most one Format from the format element is inserted. The change check compares display-name
    // lists before and after, so replacing [A] with [A] reports no change.
    if (updateFromType != UpdateFromCoreType.ADD_FROM_SYNC &&
        CoreUpdateSetting.shouldUpdate(updateFromType, moviePrefs.getCoreUpdateSettingFormat(), getFormats().isEmpty())) {
      List<String> oldFormatStrings = getFormatStringList();

      clearManyToManyFor(MovieFormat.class);
      mFormats = null;

      Format newFormat = VTDHelp.lookupItemForTag(vtdNav, "format", Format.class, mDatabase);
      if (newFormat != null) {
        List<Format> newList = new ArrayList<Format>();
        newList.add(newFormat);
        mDatabase.insertLookUpItemList(this, newList, Format.class, MovieFormat.class);
      }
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

    // Country and language are single lookups found through lookupItemForTag, and
    // LookUpItem.isEqual decides whether the swap counts as a change; package, edition and series
    // below work the same way.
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
      // When the core XML has at least one disc element, numberOfDiscs is set from discs.size(),
      // the local collection. This happens only when overwriting or when the count is 0.
      if (vtdNav.toElement(VTDNav.FC, "discs")) {
        if (vtdNav.toElement(VTDNav.FC, "disc")) {
          if (overwritePersonalFields || numberOfDiscs == 0) {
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
      // The plot is written to its PlotNote row right away; getPlotNote creates the note if there
      // is none.
      String plot = VTDHelp.textForTag(vtdNav, "plot");
      mightBeModified |= !CLZStringUtils.equals(getPlotNote().getPlot(), plot);
      getPlotNote().setPlot(plot);

      try {
        mDatabase.getDaoForClass(PlotNote.class).update(getPlotNote());
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }

    // releasedate is parsed once and each part is refilled on its own, so a movie with a year but
    // month 0 gets only month and day from core data.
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

    // The three imdb text fields only fill empty values, even when overwritePersonalFields is set.
    // The vote count is replaced whenever the core value is positive.
    if (VTDHelp.toFC(vtdNav, "imdb")) {
      String number = VTDHelp.textForTag(vtdNav, "number");
      String rating = VTDHelp.textForTag(vtdNav, "rating");
      String url = VTDHelp.textForTag(vtdNav, "url");
      int numberOfVotes = VTDHelp.intForTag(vtdNav, "votes");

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
      // Cast and crew follow core data unless the user made them custom. While adding from core or
      // from sync they are loaded whatever the custom flag says.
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

    // Studios, regions, subtitles, audio tracks and aspect ratios use the same steps: read the new
    // list, compare only the counts, clear the join rows, drop the cache and insert the new list.
    // Swapping two studios for two others therefore reports no change.
    if (overwritePersonalFields || getStudios().isEmpty()) {
      List<Studio> newStudios = VTDHelp.lookupItemListForTag(vtdNav, "studios", "studio", Studio.class, mDatabase);
      mightBeModified |= (getStudios().size() != newStudios.size());

      clearManyToManyFor(MovieStudio.class);
      studios = null;
      mDatabase.insertLookUpItemList(this, newStudios, Studio.class, MovieStudio.class);
    }

    if (overwritePersonalFields || TextUtils.isEmpty(getDistributorString())) {
      // Distributors arrive as a list; only the first is kept, and an empty list clears the
      // distributor.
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
      
      // Genres are compared by count as well, then stored by display name through setGenres.
      List<Genre> newGenres = VTDHelp.lookupItemListForTag(vtdNav, "genres", "genre", Genre.class, mDatabase);
      List<Genre> oldGenres = getGenres();
      
      mightBeModified |= (newGenres.size() != oldGenres.size());
      setGenres(LookUpItem.getDisplayStringList(newGenres));
    }

    // The cursor is reset after this block because toFC moves it into audiencerating.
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

    // Episodes are always rebuilt from the XML and placed on the first disc. When the movie has no
    // disc, one with rank 1 is created, and adding it to the foreign collection inserts it.
    List<Episode> oldEpisodes = getEpisodes();
    List<Episode> episodes = new ArrayList<Episode>();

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
    }

    try {
      // rank numbers the new episodes from 1 in document order, no matter what sequence the XML
      // gives.
      int rank = 1;
      if (vtdNav.toElement(VTDNav.FC, "episodes")) {
        if (vtdNav.toElement(VTDNav.FC, "episode")) {
          do {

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

            // The first air date becomes localized text built from year, month and day; parts that
            // are missing or not numbers count as 0.
            if (vtdNav.toElement(VTDNav.FC, "firstairdate")) {
              {
                BookMark firstAirDateBookMark = new BookMark(vtdNav);
                int year = 0;
                if (vtdNav.toElement(VTDNav.FC, "year")) {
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
    // Personal episode data is copied by index from old to new episodes before the old rows are
    // deleted. With 3 old and 5 new episodes, the first 3 new ones receive it and the last 2 start
    // fresh. This rebuild does not touch the returned flag.
    for (int i = 0; i < minEpSize; i++) {
      Episode oldCopyFrom = oldEpisodes.get(i);
      Episode newCopyTo = episodes.get(i);
      Episode.copyPersonalInfo(oldCopyFrom,newCopyTo);
    }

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

    // istvseries can only switch the flag on, and only while adding from core.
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
      clearManyToManyFor(MovieRegion.class);
      regions = null;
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

      clearManyToManyFor(MovieSubtitle.class);
      subtitles = null;
      mDatabase.insertLookUpItemList(this, newSubtitles, Subtitle.class, MovieSubtitle.class);
    }

    if (overwritePersonalFields || getAudioTracks().size() == 0) {
      List<AudioTrack> newAudioTracks = VTDHelp.lookupItemListForTag(vtdNav, "audios", "audio", AudioTrack.class, mDatabase);
      mightBeModified |= (getAudioTracks().size() != newAudioTracks.size());

      clearManyToManyFor(MovieAudioTrack.class);
      audioTracks = null;
      mDatabase.insertLookUpItemList(this, newAudioTracks, AudioTrack.class, MovieAudioTrack.class);
    }

    if (overwritePersonalFields || getAspectRatios().size() == 0) {
      List<AspectRatio> newAspectRatios = VTDHelp.lookupItemListForTag(vtdNav, "ratios", "ratio", AspectRatio.class, mDatabase);
      mightBeModified |= (getAspectRatios().size() != newAspectRatios.size());

      clearManyToManyFor(MovieAspectRatio.class);
      aspectRatios = null;
      mDatabase.insertLookUpItemList(this, newAspectRatios, AspectRatio.class, MovieAspectRatio.class);
    }

    // links.clear removes the existing link rows through the foreign collection. Only links whose
    // urltype maps to TRAILERURL are recreated, ranked 1, 2, 3 in order.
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

    // The layer is refilled only when overwriting or while it is NA; the color below is replaced
    // by the core value every time.
    if (overwritePersonalFields || getLayer() == Layer.NA) {
      Layer guessedLayer = Layer.getLayerForConnectIdentifier(VTDHelp.attributeIntForNameAtChild(vtdNav, "layers", "listid"));
      setLayer(guessedLayer);
    }

    Color guessedColor = Color.getColorForIdentifier(VTDHelp.attributeIntForNameAtChild(vtdNav, "color", "listid"));
    setColor(guessedColor);

    // The edition release date is refilled only when all three parts are 0.
    if (overwritePersonalFields || (getEditionReleaseYear() == 0 && getEditionReleaseMonth() == 0 && getEditionReleaseDay() == 0)) {
      VTDHelp.ParsedDate editionReleaseDate = VTDHelp.parseDateForTag(vtdNav, "dvdreleasedate");
      setEditionReleaseYear(editionReleaseDate.getYearInt());
      setEditionReleaseMonth(editionReleaseDate.getMonthInt());
      setEditionReleaseDay(editionReleaseDate.getDayInt());
    }

    updateResult.mResult = mightBeModified;

    // Adding from core leaves at least one disc. This runs after the flag has been stored, so it
    // does not count as a change.
    if (coreUpdateSettings.getUpdateFromCoreType() == UpdateFromCoreType.ADD_FROM_CORE && getNumberOfDiscs() == 0) {
      setNumberOfDiscs(1);
    }

    return updateResult.mResult;
  }


    /**
     * Replaces the cast with the stars under cast in the given movie element and returns whether
     * getActors now differs from before. The old cast is deleted first, so a movie element without
     * cast or star ends up with no actors. Stars without a display name are skipped. The
     * comparison uses List.equals, and so depends on ActorRole.equals.
     */
    public boolean updateCastFromCoreMovieBookMark(BookMark movieNodeBookMark) {
        boolean isChanged = false;
        List<ActorRole> oldActorRoleList = getActors();
        clearActors();
        // The legacy actors text is cleared as well.
        actors = null;

        VTDNav vn = movieNodeBookMark.getNav();
        if (VTDHelp.toFC(vn, "cast")) {
            if (VTDHelp.toFC(vn, "star")) {
                List<ActorRole> actorRoleList = new ArrayList<ActorRole>();
                do {
                    BookMark starBookmark = new BookMark(vn);

                    String character = VTDHelp.textForTag(vn, "character");
                    if (VTDHelp.toFC(vn, "person")) {
                        int coreID = VTDHelp.intForTag(vn, "coreid");
                        String displayName = VTDHelp.textForTag(vn, "displayname");
                        String sortName = VTDHelp.textForTag(vn, "sortname");
                        String url = VTDHelp.textForTag(vn, "url");
                        String imageURL = VTDHelp.textForTag(vn, "image");

                        if (TextUtils.isEmpty(displayName) == false)
                            actorRoleList.add(new ActorRole(displayName, sortName, character, coreID, url, imageURL, 0));
                    }
                    starBookmark.setCursorPosition();
                }
                while (VTDHelp.toNextSibling(vn));

                setActors(actorRoleList);
            }
        }

        // The cursor goes back to the movie element so callers can keep searching from it.
        movieNodeBookMark.setCursorPosition();
        if (oldActorRoleList.equals(getActors()) == false)
            isChanged = true;

        return isChanged;
    }

	/**
	 * Replaces directors, writers, producers, musicians and cinematographers with the crew members
	 * in the movie element and returns whether getCrewMembers changed. Unlike the cast, nothing is
	 * cleared when there is no crewmember element. Members whose roleid has no CrewType, or whose
	 * name is empty, are skipped. The cursor is not reset afterwards.
	 */
	public boolean updateCrewFromCoreMovieBookMark(BookMark movieNodeBookMark) {
		boolean isChanged = false;
        List<CrewMember> oldCrewList = getCrewMembers();

		VTDNav vn = movieNodeBookMark.getNav();
		if (VTDHelp.toFC(vn, "crew")) {
            if (VTDHelp.toFC(vn, "crewmember")) {
                List<CrewMember> crewMemberList = new ArrayList<CrewMember>();
                do {
                    BookMark crewmemberBookmark = new BookMark(vn);

                    String roleID = VTDHelp.textForTag(vn, "roleid");
                    if (VTDHelp.toFC(vn, "person")) {
                        int coreID = VTDHelp.intForTag(vn, "coreid");
                        String displayName = VTDHelp.textForTag(vn, "displayname");
                        String sortName = VTDHelp.textForTag(vn, "sortname");
                        String url = VTDHelp.textForTag(vn, "url");
                        String imageURL = VTDHelp.textForTag(vn, "image");

                        CrewType crewType = CrewType.Companion.getCrewTypeForRoleId(roleID);
                        if (crewType != null && TextUtils.isEmpty(displayName) == false) {
                            crewMemberList.add(new CrewMember(displayName, sortName, crewType, coreID, url, imageURL));
                        }
                    }
                    crewmemberBookmark.setCursorPosition();
                }
                while (VTDHelp.toNextSibling(vn));

                setCrewMembers(crewMemberList);
            }
        }

		if (oldCrewList.equals(getCrewMembers()) == false)
			isChanged = true;

		return isChanged;
	}

    /**
     * Sets audienceRating from an audiencerating element and returns whether it changed. An empty
     * displayname clears the rating and reports a change only if there was one before. Otherwise
     * the rating row is found or inserted by name, its core id and region code are saved, and the
     * result is true when it differs from the previous rating.
     */
    private boolean updateAudienceRatingWithBookMark(BookMark audienceRatingNodeBookMark, FilePathHelper filePathHelper) {
        boolean isChanged = false;

        String oldAudienceRatingString = getAudienceRatingString();

        VTDNav vn = audienceRatingNodeBookMark.getNav();
        int coreID = VTDHelp.intForTag(vn, "coreid");
        String audienceRatingName = VTDHelp.textForTag(vn, "displayname");
        String audienceRegionCode = VTDHelp.textForTag(vn, "region");
        String logoURL = VTDHelp.textForTag(vn, "logo");

        if (TextUtils.isEmpty(audienceRatingName)) {
            // We need to clear the audience rating
            setAudienceRating(null);
            isChanged = (TextUtils.isEmpty(oldAudienceRatingString) == false);
            return isChanged;
        }

        AudienceRating newAudienceRating = mDatabase.getOrInsertLookUpItem(AudienceRating.class, audienceRatingName, null);
        newAudienceRating.setCoreId(coreID);
        newAudienceRating.setRegionCode(audienceRegionCode);
        try {
            mDatabase.getDaoForClass(AudienceRating.class).update(newAudienceRating);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        File newAudienceRatingFile = new File(((FilePathHelperMovies) filePathHelper).getAudienceRatingImagePath() + newAudienceRating.getLogoFileName());

        if (LookUpItem.isEqual(audienceRating, newAudienceRating) == false)
            isChanged = true;

        audienceRating = newAudienceRating;

        // The logo is downloaded only when no local file exists, a logo URL is given and the
        // shared OkHttp client is available. The response is closed in finally right after its
        // body is read. A successful response with a non-empty body is written to the rating image
        // path and counts as a change, even when the rating itself stayed the same.
        OkHttpClient okHttpClient = QueryExecutor.INSTANCE.getOkHttpClient();
        if (!newAudienceRatingFile.exists() && !TextUtils.isEmpty(logoURL) && okHttpClient != null) {
            // Logo image is not stored yet - download it
            Request request = new Request.Builder().url(logoURL).build();
            try {
                Response response = okHttpClient.newCall(request).execute();
                byte[] imageData;
                try {
                    imageData = response.body().bytes();
                } finally {
                    response.close();
                }

                if (response.isSuccessful() && imageData != null && imageData.length > 0) {
                    try {
                        FileUtils.writeByteArrayToFile(newAudienceRatingFile, imageData);

                        // a newly stored logo counts as a change
                        isChanged = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return isChanged;
    }

    /**
     * False without a box set; otherwise whatever the box set's own cover check returns.
     */
    public boolean updateBoxSetCover(Context context, CoreSearchParameters coreSearchParameters, FilePathHelper filePathHelper, Prefs prefs) {
        return ((mBoxSet != null) && mBoxSet.updateBoxSetCoverIfNecessary(context, coreSearchParameters, filePathHelper, prefs));
    }

    /**
     * Accepts two layouts: boxset/boxsetmovie is tried first, then movielist/movie after the
     * cursor is reset. Returns false when neither is found.
     */
    @Override
    public boolean updateDataWithCollectibleInfoXml(Context context, BookMark collectibleInfoXmlBookMark, CoreUpdateSettings coreUpdateSettings, CoreSearchParameters coreSearchParameters, Prefs prefs, FilePathHelper filePathHelper) {
        VTDNav vn = VTDHelp.getNavigatorAtBookMark(collectibleInfoXmlBookMark);
        if (VTDHelp.toFC(vn, "boxset")) {
            if (VTDHelp.toFC(vn, "boxsetmovie")) {
                BookMark movieNodeBookMark = new BookMark(vn);
                return updateWithCoreXml(context, movieNodeBookMark, coreUpdateSettings, coreSearchParameters, prefs, filePathHelper);
            }
        }
        if (collectibleInfoXmlBookMark.setCursorPosition()) {
            if (VTDHelp.toFC(vn, "movielist")) {
                if (VTDHelp.toFC(vn, "movie")) {
                    BookMark movieNodeBookMark = new BookMark(vn);
                    return updateWithCoreXml(context, movieNodeBookMark, coreUpdateSettings, coreSearchParameters, prefs, filePathHelper);
                }
            }
        }
        return false;
    }

    /**
     * Uses the same two layouts as updateDataWithCollectibleInfoXml, passing the movie node to
     * updateCoversWithCoreXml.
     */
    @Override
    public boolean updateCoversWithCollectibleInfoXml(BookMark collectibleInfoXmlBookMark, UpdateImageSettings updateImageSettings, Prefs prefs, FilePathHelper filePathHelper) {
        VTDNav vn = VTDHelp.getNavigatorAtBookMark(collectibleInfoXmlBookMark);
        if (VTDHelp.toFC(vn, "boxset")) {
            if (VTDHelp.toFC(vn, "boxsetmovie")) {
                BookMark movieNodeBookMark = new BookMark(vn);
                return updateCoversWithCoreXml(movieNodeBookMark, updateImageSettings, prefs, filePathHelper);
            }
        }
        if (collectibleInfoXmlBookMark.setCursorPosition()) {
            if (VTDHelp.toFC(vn, "movielist")) {
                if (VTDHelp.toFC(vn, "movie")) {
                    BookMark movieNodeBookMark = new BookMark(vn);
                    return updateCoversWithCoreXml(movieNodeBookMark, updateImageSettings, prefs, filePathHelper);
                }
            }
        }
        return false;
    }

	@Deprecated
	public Format getFormat() {
		return format;
	}

	/**
	 * @return the first format, or null if there is none
	 */
	Format getDisplayFormat() {
		if (getFormats().size() > 0) {
			return getFormats().get(0);
		}
		return null;
	}
	
	/**
	 * Never returns null: a missing note is created and kept in plotNote. During an import it is
	 * queued for performDelayedInserts, otherwise it is created at once. A failed insert is logged
	 * and the unsaved note is still returned.
	 */
	@Override
	public PlotNote getPlotNote() {
		if (plotNote == null) {
			PlotNote newPlotNote = new PlotNote();
			if (scheduledPlotNoteInsert != null) {
				scheduledPlotNoteInsert.add(newPlotNote);
			} else {
				try {
					mDatabase.getDaoForClass(PlotNote.class).create(newPlotNote);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			plotNote = newPlotNote;
		}
		return plotNote;
	}

	@Override
	public void setPlotNote(PlotNoteBase plotNoteBase) {
		plotNote = PlotNote.downCast(plotNoteBase);
	}

	public String getPlot() {
		if (getPlotNote() != null)
			return getPlotNote().getPlot();
		
		return null;
	}

	/**
	 * Writes the change to the PlotNote row immediately.
	 */
	public void setPlot(String plot) {
		if (getPlotNote() != null) {
			getPlotNote().setPlot(plot);
			try {
				mDatabase.getDaoForClass(PlotNote.class).update(getPlotNote());
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public String getNotes() {
		if (getPlotNote() != null)
			return getPlotNote().getNote();
		
		return null;
	}

	/**
	 * Works like setPlot, but an SQLException is dropped without logging.
	 */
	public void setNotes(String notes) {
		getPlotNote().setNote(notes);
		try {
			mDatabase.getDaoForClass(PlotNote.class).update(getPlotNote());
		} catch (SQLException e) { }
	}

    /**
     * Each lazy getter loads its join table through getManyToManyFor the first time, then returns
     * the cached list until a setter or updater nulls the field.
     */
    List<Director> getDirectors() {
        if (directors == null) {
            directors = getManyToManyFor(MovieDirector.class, "moviedirector", Director.class, "director");
        }
        return directors;
    }

    List<Writer> getWriters() {
        if (writers == null) {
            writers = getManyToManyFor(MovieWriter.class, "moviewriter", Writer.class, "writer");
        }
        return writers;
    }

    List<Producer> getProducers() {
        if (producers == null) {
            producers = getManyToManyFor(MovieProducer.class, "movieproducer", Producer.class, "producer");
        }
        return producers;
    }

    List<Musician> getMusicians() {
        if (musicians == null) {
            musicians = getManyToManyFor(MovieMusician.class, "moviemusician", Musician.class, "musician");
        }
        return musicians;
    }



    List<Cinematography> getCinematographies() {
        if (cinematographies == null) {
            cinematographies = getManyToManyFor(MovieCinematography.class, "moviecinematography", Cinematography.class, "cinematography");
        }
        return cinematographies;
    }

    List<Studio> getStudios() {
        if (studios == null) {
            studios = getManyToManyFor(MovieStudio.class, "moviestudio", Studio.class, "studio");
        }
        return studios;
    }

    /**
     * Each string setter clears this movie's join rows, drops the cache and adds rows for the
     * given display names through addManyToMany, so the list replaces the current values rather
     * than extending them.
     */
    public void setStudios(List<String> studioStringList) {
        clearManyToManyFor(MovieStudio.class);
        studios = null;
        addManyToMany(Studio.class, MovieStudio.class, studioStringList);
    }

    List<AspectRatio> getAspectRatios() {
        if (aspectRatios == null) {
            aspectRatios = getManyToManyFor(MovieAspectRatio.class, "movieaspectratio", AspectRatio.class, "aspectratio");
        }
        return aspectRatios;
    }

    List<AudioTrack> getAudioTracks() {
        if (audioTracks == null) {
            audioTracks = getManyToManyFor(MovieAudioTrack.class, "movieaudiotrack", AudioTrack.class, "audiotrack");
        }
        return audioTracks;
    }

    List<Subtitle> getSubtitles() {
        if (subtitles == null) {
            subtitles = getManyToManyFor(MovieSubtitle.class, "moviesubtitle", Subtitle.class, "subtitle");
        }
        return subtitles;
    }

    List<Tag> getTags() {
        if (tags == null) {
            tags = getManyToManyFor(MovieTag.class, "movietag", Tag.class, "tag");
        }
        return tags;
    }

    public void setTags(List<String> tagStringList) {
        clearManyToManyFor(MovieTag.class);
        tags = null;
        addManyToMany(Tag.class, MovieTag.class, tagStringList);
    }

    /**
     * The set keeps empty names and drops duplicates, while getTagsStringList keeps order and
     * duplicates but drops empty names.
     */
    public Set<String> getTagsStringSet() {
        Set<String> tagStringList = new HashSet<String>();
        for (Tag tag : getTags()) {
            tagStringList.add(tag.getDisplayName());
        }
        return tagStringList;
    }

    public List<String> getTagsStringList() {
        List<String> tagStringList = new ArrayList<String>();
        for (Tag tag : getTags()) {
            if (TextUtils.isEmpty(tag.getDisplayName()) == false) {
                tagStringList.add(tag.getDisplayName());
            }
        }
        return tagStringList;
    }

    List<Region> getRegions() {
        if (regions == null) {
            regions = getManyToManyFor(MovieRegion.class, "movieregion", Region.class, "region");
        }
        return regions;
    }

    public void setRegions(List<String> regionStringList) {
        clearManyToManyFor(MovieRegion.class);
        regions = null;
        addManyToMany(Region.class, MovieRegion.class, regionStringList);
    }

	List<Genre> getGenres() {
		if (genres == null) {
			genres = getManyToManyFor(MovieGenre.class, "moviegenre", Genre.class, "genre");
		}
		return genres;
	}

    public void setGenres(List<String> genreStringList) {
        clearManyToManyFor(MovieGenre.class);
        genres = null;
        addManyToMany(Genre.class, MovieGenre.class, genreStringList);
    }

	List<Format> getFormats() {
		if (mFormats == null) {
			mFormats = getManyToManyFor(MovieFormat.class, "movieformat", Format.class, "format");
		}
		return mFormats;
	}

    List<Extra> getExtras() {
        if (mExtras == null) {
            mExtras = getManyToManyFor(MovieExtra.class, "movieextra", Extra.class, "extra");
        }
        return mExtras;
    }


	public void setFormats(List<String> formatStringList) {
		clearManyToManyFor(MovieFormat.class);
		mFormats = null;
		addManyToMany(Format.class, MovieFormat.class, formatStringList);
	}

    public Set<String> getGenreStringSet() {
        Set<String> genreStringList = new HashSet<String>();

        for (Genre genre : getGenres()) {
            genreStringList.add(genre.getDisplayName());
        }
        return genreStringList;
    }

    /**
     * Unlike getTagsStringList, empty genre names are kept.
     */
    public List<String> getGenreStringList() {
        List<String> genreStringList = new ArrayList<String>();

        for (Genre genre : getGenres()) {
            genreStringList.add(genre.getDisplayName());
        }
        return genreStringList;
    }

    public List<String> getFormatStringList() {
        return LookUpItem.getDisplayStringList(getFormats());
    }

    /**
     * Returns "" rather than null when there are no formats.
     */
    public String getPrimaryFormat() {
        List<String>formatStringList = getFormatStringList();
        
        String primaryFormat = "";
        if (formatStringList.size() > 0) {
            primaryFormat = formatStringList.get(0);
        }
        return primaryFormat;
    }

    public List<String> getRegionStringList() {
        return LookUpItem.getDisplayStringList(getRegions());
    }

    public List<String> getStudioStringList() {
        return LookUpItem.getDisplayStringList(getStudios());
    }

    public List<String> getAspectRatioStringList() {
        return LookUpItem.getDisplayStringList(getAspectRatios());
    }

    public List<String> getSubtitleStringList() {
        return LookUpItem.getDisplayStringList(getSubtitles());
    }

    public List<String> getAudioTrackStringList() {
        return LookUpItem.getDisplayStringList(getAudioTracks());
    }

    public void setAspectRatios(List<String> aspectRatioStringList) {
        clearManyToManyFor(MovieAspectRatio.class);
        aspectRatios = null;
        addManyToMany(AspectRatio.class, MovieAspectRatio.class, aspectRatioStringList);
    }

    public void setSubtitles(List<String> subtitleStringList) {
        clearManyToManyFor(MovieSubtitle.class);
        subtitles = null;
        addManyToMany(Subtitle.class, MovieSubtitle.class, subtitleStringList);
    }

    public void setAudioTracks(List<String> audioTrackStringList) {
        clearManyToManyFor(MovieAudioTrack.class);
        audioTracks = null;
        addManyToMany(AudioTrack.class, MovieAudioTrack.class, audioTrackStringList);
    }

    /**
     * Used by copyFrom to copy the HDR join rows.
     */
    private List<Hdr> getHdrs() {
		if (mHdr == null) {
			mHdr = getManyToManyFor(MovieHdr.class, "moviehdr", Hdr.class, "hdr");
		}
		return mHdr;
	}

	private List<String> getHdrStringList() {
        if (mHdr == null) {
            mHdr = getManyToManyFor(MovieHdr.class, "moviehdr", Hdr.class, "hdr");
        }
        return LookUpItem.getDisplayStringList(mHdr);
	}


    private void setHdrWithStringList(List<String> hdrStringList) {
        clearManyToManyFor(MovieHdr.class);
        mHdr = null;
        addManyToMany(Hdr.class, MovieHdr.class, hdrStringList);
	}

	/**
	 * Only the first HDR entry counts; an empty list gives the default HdrEnum.
	 */
	public HdrEnum getHdrEnum() {
		List<String> hdrStringList = getHdrStringList();
		if (ListUtils.emptyIfNull(hdrStringList).size() > 0) {
			return HdrEnum.getHdrEnumForDisplayName(hdrStringList.get(0));
		}
		return HdrEnum.getDefaultHdrEnum();
	}

	/**
	 * Stores exactly one HDR entry, using the default when passed null.
	 */
	public void setHdrEnum(HdrEnum hdrEnum) {
        HdrEnum nonNullHdrEnum = hdrEnum;
        if (nonNullHdrEnum == null) {
            nonNullHdrEnum = HdrEnum.getDefaultHdrEnum();
        }

        List<String> hdrStringList = new ArrayList<>();
        hdrStringList.add(nonNullHdrEnum.getDisplayName());
        setHdrWithStringList(hdrStringList);
	}

	public List<String> getExtrasStringList() {
        if (mExtras == null) {
            mExtras = getManyToManyFor(MovieExtra.class, "movieextra", Extra.class, "extra");
        }
        return LookUpItem.getDisplayStringList(mExtras);
	}

    public void setExtras(List<String> extraStringList) {
        clearManyToManyFor(MovieExtra.class);
        mExtras = null;
        addManyToMany(Extra.class, MovieExtra.class, extraStringList);
    }

	public int getReleaseDateYear() {
		return mReleaseDateYear;
	}

	public void setReleaseDateYear(int releaseDateYear) {
		mReleaseDateYear = releaseDateYear;
	}

	/**
	 * Builds a new flat list of all episodes, disc by disc. The disc collection and each disc's
	 * episode collection are refreshed from the database first, so rows written through DAOs since
	 * loading are included. A refresh failure is logged and the loaded data is used instead.
	 * Returns an empty list when discs is null.
	 */
	public List<Episode> getEpisodes() {
		List<Episode> episodeList = new ArrayList<Episode>();
		if (discs != null) {
            try {
                discs.refreshCollection();
            } catch (SQLException e) {
                e.printStackTrace();
            }
			for(Disc disc : discs) {
                if (disc.episodes != null) {
                    try {
                        disc.episodes.refreshCollection();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    episodeList.addAll(disc.getEpisodes());
                }
			}
		}
		return episodeList;
	}

	public int getRuntime() {
		return runtime;
	}

	public void setRuntime(int runtime) {
		this.runtime = runtime;
	}

	/**
	 * Deletes every episode of every disc and then the discs themselves, one batch each. The eager
	 * collection is not refreshed here.
	 */
	public void clearDiscs() {
		try {
			Dao<Disc, Integer> discDao = mDatabase.getDaoForClass(Disc.class);
			Dao<Episode, Integer> episodeDao = mDatabase.getDaoForClass(Episode.class);
			
			List<Episode> episodeList = new ArrayList<Episode>();
			for(Disc disc : discs) {
				episodeList.addAll(disc.getEpisodes());
			}
			
			episodeDao.delete(episodeList);
			discDao.delete(discs);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public int getMyRating() {
		return mMyRating;
	}

	public void setMyRating(int myRating) {
		mMyRating = myRating;
	}

    /**
     * Only the date is used, stored as a Unix timestamp.
     */
    @Override
    public void setDateModified(Date dateModified, int actingCrewOption, int aspectRatioOption, int audioOption) {
        mDateModified = CLZUtils.getUnixTimeStampForDate(dateModified);
    }

    @Override
    public void setDateAdded(Date dateAdded, int actingCrewOption, int aspectRatioOption, int audioOption) {
        mDateAdded = CLZUtils.getUnixTimeStampForDate(dateAdded);
    }

    /**
     * Deletes all LoanV2 and Loan rows of this movie. Each collection is refreshed before the
     * delete so rows added elsewhere are included. The delete gets a copied list so the collection
     * is not walked while its rows go away, and a second refresh leaves it empty in memory.
     */
    private void clearLoans() {
        if (mLoanV2s != null) {
            try {
                mLoanV2s.refreshCollection();
                Dao<LoanV2, Integer> dao = mDatabase.getDaoForClass(LoanV2.class);
                dao.delete(new ArrayList<>(mLoanV2s));
                mLoanV2s.refreshCollection();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (loans != null) {
            try {
                loans.refreshCollection();
                Dao<Loan, Integer> dao = mDatabase.getDaoForClass(Loan.class);
                dao.delete(new ArrayList<>(loans));
                loans.refreshCollection();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the cast on first use with a join of movieactor and actor, ordered by rank. The
     * selected columns map by position to the ActorRole constructor: display name, sort name,
     * role, core id, url, image url, actor id. Rows with an empty display name are skipped, and
     * the list stays cached in mActors until clearActors.
     */
    public List<ActorRole> getActors() {
        if (mActors == null) {
            mActors = new ArrayList<ActorRole>();
            try {
                Dao<MovieActor, Integer> dao = mDatabase.getDaoForClass(MovieActor.class);
                Dao<Actor, Integer> actorDao = mDatabase.getDaoForClass(Actor.class);

                QueryBuilder<MovieActor, Integer> movieActorBuilder = dao.queryBuilder();
                QueryBuilder<Actor, Integer> actorBuilder = actorDao.queryBuilder();
                movieActorBuilder.join(actorBuilder);

                Where<MovieActor, Integer> where = movieActorBuilder.where();
                where.eq("movie_id", this.getId());
                movieActorBuilder.orderBy("rank", true);
                movieActorBuilder.selectRaw(DatabaseHelper.compileColumns("actor", "displayname"),
                        DatabaseHelper.compileColumns("actor", "sortname"),
                        DatabaseHelper.compileColumns("movieactor", "role"),
                        DatabaseHelper.compileColumns("actor", "coreId"),
                        DatabaseHelper.compileColumns("actor", "imdbUrl"),
                        DatabaseHelper.compileColumns("actor", "imdbImageUrl"),
                        DatabaseHelper.compileColumns("actor", "id"));

                DatabaseHelper.loopCursorForQuery(dao, movieActorBuilder, new DatabaseHelper.CursorLooper() {
                    @Override
                    public void iterate(int position, DatabaseHelper.WrappedCursor wc) {
                        String displayName = wc.getString(0);
                        if (!TextUtils.isEmpty(displayName)) {
                            ActorRole actorRole = new ActorRole(displayName, wc.getString(1), wc.getString(2), wc.getInt(3),
                                    wc.getString(4), wc.getString(5), wc.getInt(6));
                            mActors.add(actorRole);
                        }
                    }
                });

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return mActors;
    }


    /**
     * Builds a fresh list in the order directors, writers, producers, musicians, cinematographers.
     * generateConnectXML exports this list, and the crew updaters compare it.
     */
    public List<CrewMember> getCrewMembers() {
        List<CrewMember> crewMembers = new ArrayList<CrewMember>();
        List<Director> directors = getDirectors();
        for (Director director : directors) {
            crewMembers.add(director.toCrewMember());
        }

        List<Writer> writers = getWriters();
        for (Writer writer : writers) {
            crewMembers.add(writer.toCrewMember());
        }

        List<Producer> producers = getProducers();
        for (Producer producer : producers) {
            crewMembers.add(producer.toCrewMember());
        }

        List<Musician> musicians = getMusicians();
        for (Musician musician : musicians) {
            crewMembers.add(musician.toCrewMember());
        }

        List<Cinematography> cinematographers = getCinematographies();
        for (Cinematography cinematographer : cinematographers) {
            crewMembers.add(cinematographer.toCrewMember());
        }
        return crewMembers;
    }

    /**
     * Replaces all five crew join tables from one list. Each member's person row is found by core
     * id or name, or inserted, then updated with the latest name, sort name, core id and urls, and
     * grouped by type; members without a type are skipped. All five join tables are then cleared,
     * even for types absent from the list, so a list without musicians removes every musician.
     */
    public void setCrewMembers(List<CrewMember> crewMembers) {
        MovieDatabase db = (MovieDatabase) mDatabase;

        List<Producer> newProducers = new ArrayList<Producer>();
        List<Director> newDirectors = new ArrayList<Director>();
        List<Writer> newWriters = new ArrayList<Writer>();
        List<Cinematography> newCinematographies = new ArrayList<Cinematography>();
        List<Musician> newMusicians = new ArrayList<Musician>();

        for (CrewMember cm : crewMembers) {
            CrewType type = cm.getCrewType();
            if (type == null) {
                continue;
            }
            switch (type) {
                case PRODUCER: {
                    Producer producer = db.getOrInsertLookUpItemOnCoreIdOrName(Producer.class, "coreId",
                            cm.getCoreId(), cm.getDisplayName(), new Producer());
                    producer.setDisplayNameAndSortName(cm.getDisplayName(), cm.getSortName());
                    producer.setCoreId(cm.getCoreId());
                    producer.setImdbImageUrl(cm.getImdbImageUrl());
                    producer.setImdbUrl(cm.getImdbUrl());
                    try {
                        mDatabase.getDaoForClass(Producer.class).update(producer);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    newProducers.add(producer);
                }
                break;
                case DIRECTOR: {
                    Director director = db.getOrInsertLookUpItemOnCoreIdOrName(Director.class, "coreId",
                            cm.getCoreId(), cm.getDisplayName(), new Director());
                    director.setDisplayNameAndSortName(cm.getDisplayName(), cm.getSortName());
                    director.setCoreId(cm.getCoreId());
                    director.setImdbImageUrl(cm.getImdbImageUrl());
                    director.setImdbUrl(cm.getImdbUrl());
                    try {
                        mDatabase.getDaoForClass(Director.class).update(director);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    newDirectors.add(director);
                }
                break;
                case WRITER: {
                    Writer writer = db.getOrInsertLookUpItemOnCoreIdOrName(Writer.class, "coreId",
                            cm.getCoreId(), cm.getDisplayName(), new Writer());
                    writer.setDisplayNameAndSortName(cm.getDisplayName(), cm.getSortName());
                    writer.setCoreId(cm.getCoreId());
                    writer.setImdbImageUrl(cm.getImdbImageUrl());
                    writer.setImdbUrl(cm.getImdbUrl());
                    try {
                        mDatabase.getDaoForClass(Writer.class).update(writer);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    newWriters.add(writer);
                }
                break;
                case CINEMATOGRAPHER: {
                    Cinematography cinematographer = db.getOrInsertLookUpItemOnCoreIdOrName(Cinematography.class, "coreId",
                            cm.getCoreId(), cm.getDisplayName(), new Cinematography());
                    cinematographer.setDisplayNameAndSortName(cm.getDisplayName(), cm.getSortName());
                    cinematographer.setCoreId(cm.getCoreId());
                    cinematographer.setImdbImageUrl(cm.getImdbImageUrl());
                    cinematographer.setImdbUrl(cm.getImdbUrl());
                    try {
                        mDatabase.getDaoForClass(Cinematography.class).update(cinematographer);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    newCinematographies.add(cinematographer);
                }
                break;
                case MUSICIAN: {
                    Musician musician = db.getOrInsertLookUpItemOnCoreIdOrName(Musician.class, "coreId",
                            cm.getCoreId(), cm.getDisplayName(), new Musician());
                    musician.setDisplayNameAndSortName(cm.getDisplayName(), cm.getSortName());
                    musician.setCoreId(cm.getCoreId());
                    musician.setImdbImageUrl(cm.getImdbImageUrl());
                    musician.setImdbUrl(cm.getImdbUrl());
                    try {
                        mDatabase.getDaoForClass(Musician.class).update(musician);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    newMusicians.add(musician);
                }
                break;
            }
        }

        clearManyToManyFor(MovieProducer.class);
        producers = null;
        clearManyToManyFor(MovieDirector.class);
        directors = null;
        clearManyToManyFor(MovieWriter.class);
        writers = null;
        clearManyToManyFor(MovieCinematography.class);
        cinematographies = null;
        clearManyToManyFor(MovieMusician.class);
        musicians = null;

        mDatabase.insertLookUpItemList(this, newProducers, Producer.class, MovieProducer.class);
        mDatabase.insertLookUpItemList(this, newDirectors, Director.class, MovieDirector.class);
        mDatabase.insertLookUpItemList(this, newWriters, Writer.class, MovieWriter.class);
        mDatabase.insertLookUpItemList(this, newCinematographies, Cinematography.class, MovieCinematography.class);
        mDatabase.insertLookUpItemList(this, newMusicians, Musician.class, MovieMusician.class);
    }

    /**
     * Replaces the cast: old links are deleted, then each role gets its Actor, looked up or
     * inserted by core id and name, and a movieactor row with rank 0, 1, 2 in list order. The
     * actor row is saved again only when its core id, urls or sort name differ from the role. When
     * no Actor comes back the role is skipped and the rank does not advance. A null list gives an
     * empty cast.
     */
    public void setActors(List<ActorRole> actors) {
        clearActors();

        try {
            Dao<MovieActor, Integer> dao = mDatabase.getDaoForClass(MovieActor.class);

            int rank = 0;
            for (ActorRole actorRole : ListUtils.emptyIfNull(actors)) {
                Actor actor = ((MovieDatabase) mDatabase).getOrInsertActor(actorRole.getCoreId(), actorRole.getActorDisplayName());
                if (actor == null) {
                    continue;
                }
                if (actor.getCoreId() != actorRole.getCoreId()
                        || !CLZStringUtils.equals(actor.getImdbUrl(), actorRole.getImdbUrl())
                        || !CLZStringUtils.equals(actor.getImdbImageUrl(), actorRole.getImdbImageUrl())
                        || !CLZStringUtils.equals(actor.sortName, actorRole.getActorSortName())) {
                    actor.setCoreId(actorRole.getCoreId());
                    actor.setImdbImageUrl(actorRole.getImdbImageUrl());
                    actor.setImdbUrl(actorRole.getImdbUrl());
                    actor.setDisplayNameAndSortName(actorRole.getActorDisplayName(), actorRole.getActorSortName());
                    try {
                        mDatabase.getDaoForClass(Actor.class).update(actor);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                MovieActor movieActor = new MovieActor();
                movieActor.setMovie(this);
                movieActor.setActor(actor);
                movieActor.setRole(actorRole.getActorRoleName());
                movieActor.setRank(rank);
                dao.create(movieActor);
                rank++;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes this movie's movieactor rows while the actor rows stay. mActors is nulled even when
     * the delete fails, so the next getActors reloads from the database.
     */
    private void clearActors() {
        try {
            Dao<MovieActor, Integer> dao = mDatabase.getDaoForClass(MovieActor.class);
            QueryBuilder<MovieActor, Integer> builder = dao.queryBuilder();
            Where<MovieActor, Integer> where = builder.where();
            where.eq("movie_id", this.id);
            dao.delete(builder.query());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        mActors = null;
    }

    private void refreshLoanV2Collection() {
        if (mLoanV2s != null) {
            try {
                mLoanV2s.refreshCollection();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Refreshes the collection, then returns the first LoanV2 without a return date in rank order,
     * or null when there is none. The iterator is closed in finally, also on the early return.
     */
    private LoanV2 getMostRecentOpenLoan() {
        refreshLoanV2Collection();
        if (mLoanV2s != null) {
            CloseableIterator<LoanV2> loanV2CloseableIterator = mLoanV2s.closeableIterator();
            try {
                while (loanV2CloseableIterator.hasNext()) {
                    LoanV2 loanV2 = loanV2CloseableIterator.next();
                    if (!loanV2.hasReturnDate()) {
                        return loanV2;
                    }
                }
            } finally {
                try {
                    loanV2CloseableIterator.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }


    /**
     * Title followed by the year in brackets when the year is above 0, so "X" with 1979 gives "X
     * (1979)".
     */
    public String getTitleAndYearString() {
        String yearString = null;
        if (getReleaseDateYear() > 0) {
            yearString = "(" + getReleaseDateYear() + ")";
        }
        return CLZStringUtils.concatWithSeparator(getTitle(), yearString, " ");
    }

    /**
     * Gives "" for a year of 0 or less; getRuntimeString below follows the same rule.
     */
    public String getReleaseDateYearString() {
        if (getReleaseDateYear() > 0) {
            return "" + getReleaseDateYear();
        } else {
            return "";
        }
    }

    public String getRuntimeString() {
        if (getRuntime() > 0) {
            return String.valueOf(getRuntime());
        } else {
            return "";
        }
    }

    /**
     * Null unless the box set reports a front cover.
     */
    public String getBoxSetCoverPath(FilePathHelper filePathHelper) {
        String result = null;
        if (mBoxSet != null && mBoxSet.hasFrontCover(filePathHelper)) {
            result = mBoxSet.getBoxSetImagePath(filePathHelper);
        }
        return result;
    }

    public int getNumberOfImdbVotes() {
        return mNumberOfImdbVotes;
    }

    public void setNumberOfImdbVotes(int numberOfImdbVotes) {
        mNumberOfImdbVotes = numberOfImdbVotes;
    }

    /**
     * Downloads front cover, backdrop and back cover from core data where allowed, and returns
     * true if any was stored. Because && binds tighter than ||, the front cover is taken when
     * there is none yet, or when there is no custom cover, the setting is REPLACE and the incoming
     * modified time is newer than mCoreFrontCoverTimeStamp. Each download goes to a temporary file
     * that is deleted after the setter call. A failed download is logged and the next image is
     * still tried.
     */
    @Override
    public boolean updateCoversWithCoreXml(BookMark outerBookMark, UpdateImageSettings updateImageSettings, Prefs prefs, FilePathHelper filePathHelper) {
        UpdateImageSettingsMovies movieUpdateImageSettings = (UpdateImageSettingsMovies) updateImageSettings;
        MoviePrefs moviePrefs = (MoviePrefs) prefs;
        boolean result = false;
        VTDNav vtdNav = VTDHelp.getNavigatorAtBookMark(outerBookMark);
        long newCoreFrontCoverTimeStamp = VTDHelp.attributeLongForNameAtChild(vtdNav, "coverfront", "modified");

        if (!hasFrontCover() || !hasCustomCover()
                && moviePrefs.getCoreUpdateSettingFrontCover() == CoreUpdateSetting.REPLACE
                && newCoreFrontCoverTimeStamp > mCoreFrontCoverTimeStamp) {
            String coreFrontCoverUrl = VTDHelp.textForTag(vtdNav, "coverfront");
            if (!TextUtils.isEmpty(coreFrontCoverUrl)) {
                try {
                    File tempFile = CoverDownloader.downloadCover(coreFrontCoverUrl, filePathHelper, 5);
                    setFrontCoverFile(tempFile, true, newCoreFrontCoverTimeStamp, filePathHelper);
                    result = true;
                    tempFile.delete();
                    result = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (movieUpdateImageSettings.getDownloadBackDrop() && !hasBackdrop()) {
            String backDropUrl = VTDHelp.textForTag(vtdNav, "backdropurl");
            if (!TextUtils.isEmpty(backDropUrl)) {
                try {
                    File tempFile = CoverDownloader.downloadCover(backDropUrl, filePathHelper, 5);
                    setBackdrop(tempFile, true, filePathHelper);
                    result = true;
                    tempFile.delete();
                    result = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reset because the lookups above moved the cursor.
        outerBookMark.setCursorPosition();

        if (movieUpdateImageSettings.shouldDownloadBackCovers() && !hasBackCover()) {
            String backCoverUrl = VTDHelp.textForTag(vtdNav, "coverback");
            if (!TextUtils.isEmpty(backCoverUrl)) {
                try {
                    File tempFile = CoverDownloader.downloadCover(backCoverUrl, filePathHelper, 5);
                    setBackCoverFile(tempFile, true, filePathHelper);
                    tempFile.delete();
                    result = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        outerBookMark.setCursorPosition();
        return result;
    }

    /**
     * False without a box set, for both the front and the back cover variant.
     */
    @Override
    public boolean getCloudV2HasCustomBoxSetCover() {
        if (mBoxSet != null) {
            return mBoxSet.getHasCustomCover();
        } else {
            return false;
        }
    }

    @Override
    public boolean getCloudV2HasCustomBoxSetBackCover() {
        if (mBoxSet != null) {
            return mBoxSet.hasCustomBackCover();
        } else {
            return false;
        }
    }

    @Override
    public boolean updateFromCoreAdditionally(Context context, CoreSearchParameters parameters, FilePathHelper filePathHelper, Prefs prefs) {
        return updateBoxSetCover(context, parameters, filePathHelper, prefs);
    }


    public Layer getLayer() {
        return Layer.getLayerForInternalIdentifier(mLayerId);
    }

    /**
     * null stores the default layer's internal identifier.
     */
    public void setLayer(Layer layer) {
        if (layer == null) {
            mLayerId = Layer.getDefaultLayer().getInternalIdentifer();
        } else {
            mLayerId = layer.getInternalIdentifer();
        }
    }

    public Color getColor() {
        return Color.getColorForIdentifier(mColorId);
    }

    /**
     * null stores the default color's identifier.
     */
    public void setColor(Color color) {
        if (color == null) {
            mColorId = Color.getDefaultColor().getIdentifier();
        } else {
            mColorId = color.getIdentifier();
        }
    }

    public int getEditionReleaseYear() { return mEditionReleaseYear; }

    public void setEditionReleaseYear(int editionReleaseYear) { mEditionReleaseYear = editionReleaseYear; }

    public int getEditionReleaseMonth() { return mEditionReleaseMonth; }

    public void setEditionReleaseMonth(int editionReleaseMonth) { mEditionReleaseMonth = editionReleaseMonth; }

    public int getEditionReleaseDay() { return mEditionReleaseDay; }

    public void setEditionReleaseDay(int editionReleaseDay) { mEditionReleaseDay = editionReleaseDay; }
    
    /**
     * Stored as cents through PriceStringUtils.getCentsForDecimal.
     */
    public void setCurrentValueDecimal(BigDecimal currentValue) {
        mCurrentValueCents = PriceStringUtils.getCentsForDecimal(currentValue);
    }


    /**
     * Adds the backdrop switch to the base image settings. updateCoversWithCoreXml casts its
     * settings to this type, so movie callers must pass one.
     */
    public static class UpdateImageSettingsMovies extends UpdateImageSettings {
        private boolean mDownloadBackDrop;

        public UpdateImageSettingsMovies(boolean shouldDownloadBackCovers, boolean downloadBackDrop) {
            super(shouldDownloadBackCovers);
            mDownloadBackDrop = downloadBackDrop;
        }

        public boolean getDownloadBackDrop() {
            return mDownloadBackDrop;
        }
    }

    // PriceString
    public BigDecimal getCurrentValueDecimal() {
        // Converted back from cents on every call.
        return PriceStringUtils.getDecimalForCents(mCurrentValueCents);
    }

    // PriceString
    // dont use this method but the getDecimal one instead
    @Deprecated
    @Override
    public String getCurrentValue() {
        // All four string-based price accessors inherited from the base class throw Error here, so
        // only the decimal variants work on a Movie.
        throw new Error("Use getCurrentValueDecimal");
    }

    // PriceString
    // dont use this method but the getDecimal one instead
    @Deprecated
    @Override
    public void setCurrentValue(String currentValue) {
        throw new Error("Use setCurrentValueDecimal");
    }

    // PriceString
    public BigDecimal getPurchasePriceDecimal() {
        return PriceStringUtils.getDecimalForCents(mPurchasePriceCents);
    }

    // PriceString
    // don't use this method but the getDecimal one instead
    @Deprecated
    @Override
    public String getPurchasePrice() {
        throw new Error("Use getCurrentValueDecimal");
    }

    // PriceString
    public void setPurchasePriceDecimal(BigDecimal purchasePrice) {
        mPurchasePriceCents = PriceStringUtils.getCentsForDecimal(purchasePrice);
    }

    // PriceString
    // don't use this method but the getDecimal one instead
    @Deprecated
    @Override
    public void setPurchasePrice(String purchasePrice) {
        throw new Error("Use getCurrentValueDecimal");
    }

    // QuickFill

    @Override
    public void applyQuickFillDataForInitialAdd(PrefillData prefillData) {
        // Applies quick-fill data to a new movie after the base class has applied its part.
        // prefillData must be a PrefillDataMovies. Each value is used only when present: non-empty
        // text, a non-empty list, a non-null object or a positive number. Absent values leave the
        // movie as it is.
        super.applyQuickFillDataForInitialAdd(prefillData);

        if (prefillData == null) {
            return;
        }
        PrefillDataMovies prefillDataMovies = (PrefillDataMovies) prefillData;

        // go over all the fields...

        if (TextUtils.isEmpty(prefillDataMovies.getSeries()) == false) {
            setSeries(prefillDataMovies.getSeries());
        }
        if (TextUtils.isEmpty(prefillDataMovies.getCountry()) == false) {
            setCountry(prefillDataMovies.getCountry());
        }
        if (TextUtils.isEmpty(prefillDataMovies.getLanguage()) == false) {
            setLanguage(prefillDataMovies.getLanguage());
        }
        if (CLZUtils.isEmpty(prefillDataMovies.getGenres()) == false) {
            setGenres(prefillDataMovies.getGenres());
        }
        if (prefillDataMovies.getRunningTime() != null && prefillDataMovies.getRunningTime() > 0) {
            setRuntime(prefillDataMovies.getRunningTime());
        }
        if (TextUtils.isEmpty(prefillDataMovies.getAudienceRating()) == false) {
            setAudienceRating(prefillDataMovies.getAudienceRating());
        }
        if (prefillDataMovies.getColor() != null) {
            setColor(prefillDataMovies.getColor());
        }
        if (TextUtils.isEmpty(prefillDataMovies.getLocation()) == false) {
            setLocation(prefillDataMovies.getLocation());
        }
        if (prefillDataMovies.getQuantity() != null) {
            setQuantity(prefillDataMovies.getQuantity());
        }
        if (prefillDataMovies.getMyRating() != null) {
            setMyRating(prefillDataMovies.getMyRating());
        }
        // Movie Details
        if (CLZUtils.isEmpty(prefillDataMovies.getFormats()) == false) {
            setFormats(prefillDataMovies.getFormats());
        }
        if (TextUtils.isEmpty(prefillDataMovies.getPackaging()) == false) {
            setPackaging(prefillDataMovies.getPackaging());
        }
        if (TextUtils.isEmpty(prefillDataMovies.getEdition()) == false) {
            setEdition(prefillDataMovies.getEdition());
        }
        // A box set from quick fill also sets the order to the number of movies getMoviesForBoxSet
        // returns for it, so a set that already lists 3 movies gives 3.
        if (TextUtils.isEmpty(prefillDataMovies.getBoxSet()) == false) {
            setBoxSet(prefillDataMovies.getBoxSet());
            MovieDatabase movieDatabase = (MovieDatabase) mDatabase;
            if (mBoxSet != null) {
                setBoxSetOrder(movieDatabase.getMoviesForBoxSet(mBoxSet).size());
            }
        }
        if (CLZUtils.isEmpty(prefillDataMovies.getExtras()) == false) {
            setExtras(prefillDataMovies.getExtras());
        }
        if (CLZUtils.isEmpty(prefillDataMovies.getRegions()) == false) {
            setRegions(prefillDataMovies.getRegions());
        }
        if (CLZUtils.isEmpty(prefillDataMovies.getAudioTracks()) == false) {
            setAudioTracks(prefillDataMovies.getAudioTracks());
        }
        if (CLZUtils.isEmpty(prefillDataMovies.getSubtitles()) == false) {
            setSubtitles(prefillDataMovies.getSubtitles());
        }
        if (CLZUtils.isEmpty(prefillDataMovies.getScreenRatios()) == false) {
            setAspectRatios(prefillDataMovies.getScreenRatios());
        }
        if (prefillDataMovies.getHdr() != null) {
            setHdrEnum(prefillDataMovies.getHdr());
        }
        if (prefillDataMovies.getLayer() != null) {
            setLayer(prefillDataMovies.getLayer());
        }
        if (TextUtils.isEmpty(prefillDataMovies.getStorageDevice()) == false) {
            setStorageDevice(prefillDataMovies.getStorageDevice());
        }
        if (TextUtils.isEmpty(prefillDataMovies.getStorageSlot()) == false) {
            setStorageSlot(prefillDataMovies.getStorageSlot());
        }
        // Purchase
        if (TextUtils.isEmpty(prefillDataMovies.getOwner()) == false) {
            setOwner(prefillDataMovies.getOwner());
        }
        // The today flag wins over explicit date parts. The explicit parts are applied one by one,
        // so a prefilled month alone changes only the month.
        if (prefillDataMovies.getFillPurchseDateWithToday() != null && prefillDataMovies.getFillPurchseDateWithToday() == true) {
            setPurchaseDateYear(CLZUtils.todayYear());
            setPurchaseDateMonth(CLZUtils.todayMonth());
            setPurchaseDateDay(CLZUtils.todayDayOfMonth());
        } else {
            if (prefillDataMovies.getPurchaseDateYear() != null && prefillDataMovies.getPurchaseDateYear() > 0) {
                setPurchaseDateYear(prefillDataMovies.getPurchaseDateYear());
            }
            if (prefillDataMovies.getPurchaseDateMonth() != null && prefillDataMovies.getPurchaseDateMonth() > 0) {
                setPurchaseDateMonth(prefillDataMovies.getPurchaseDateMonth());
            }
            if (prefillDataMovies.getPurchaseDateDay() != null && prefillDataMovies.getPurchaseDateDay() > 0) {
                setPurchaseDateDay(prefillDataMovies.getPurchaseDateDay());
            }
        }
        // BigDecimal.equals also compares scale, so only a zero with scale 0 is skipped, while a
        // prefilled 0.00 is still applied.
        if (prefillDataMovies.getPurchasePrice() != null && prefillDataMovies.getPurchasePrice().equals(BigDecimal.ZERO) == false) {
            setPurchasePriceDecimal(prefillDataMovies.getPurchasePrice());
        }
        if (TextUtils.isEmpty(prefillDataMovies.getStore()) == false) {
            setStore(prefillDataMovies.getStore());
        }
        if (TextUtils.isEmpty(prefillDataMovies.getCondition()) == false) {
            setCondition(prefillDataMovies.getCondition());
        }
        // Viewing Info
        if (prefillDataMovies.getSeenIt() != null) {
            setSeenIt(prefillDataMovies.getSeenIt());
        }
        if (TextUtils.isEmpty(prefillDataMovies.getSeenWhere()) == false) {
            setSeenWhereString(prefillDataMovies.getSeenWhere());
        }
        if (prefillDataMovies.getFillViewingDateWithToday() != null && prefillDataMovies.getFillViewingDateWithToday() == true) {
            setViewingDateYear(CLZUtils.todayYear());
            setViewingDateMonth(CLZUtils.todayMonth());
            setViewingDateDay(CLZUtils.todayDayOfMonth());
        } else {
            if (prefillDataMovies.getViewingDateYear() != null && prefillDataMovies.getViewingDateYear() > 0) {
                setViewingDateYear(prefillDataMovies.getViewingDateYear());
            }
            if (prefillDataMovies.getViewingDateMonth() != null && prefillDataMovies.getViewingDateMonth() > 0) {
                setViewingDateMonth(prefillDataMovies.getViewingDateMonth());
            }
            if (prefillDataMovies.getViewingDateDay() != null && prefillDataMovies.getViewingDateDay() > 0) {
                setViewingDateDay(prefillDataMovies.getViewingDateDay());
            }
        }
        // Other Info
        if (CLZUtils.isEmpty(prefillDataMovies.getTags()) == false) {
            setTags(prefillDataMovies.getTags());
        }
        if (TextUtils.isEmpty(prefillDataMovies.getNotes()) == false) {
            setNotes(prefillDataMovies.getNotes());
        }
        if (TextUtils.isEmpty(prefillDataMovies.getDistributor()) == false) {
            setDistributor(prefillDataMovies.getDistributor());
        }
    }

    /**
     * A collection-status change reapplies the same fields as an initial add.
     */
    @Override
    public void applyQuickFillDataForCollectionStatusChange(PrefillData prefillData) {
        super.applyQuickFillDataForCollectionStatusChange(prefillData);
        applyQuickFillDataForInitialAdd(prefillData);
    }

    /**
     * position indexes the flat list from getEpisodes, so it counts across all discs. Positions
     * out of range are ignored.
     */
    public void toggleEpisodeSeenIt(int position, boolean seenIt) {
        List<Episode> episodes = getEpisodes();

        if (position < 0 || position >= episodes.size()) {
            return;
        }

        Episode episode = episodes.get(position);
        episode.toggleSeenIt(seenIt);

        try {
            Dao<Episode, Integer> dao = mDatabase.getDaoForClass(Episode.class);
            dao.update(episode);
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies another Movie into this one. This movie must already have its own id, because rows
     * for links, discs, join tables and actors are created against it. Lookups are copied by
     * display name and resolved again with get-or-insert. Join rows are added from the other
     * movie's lists without clearing this movie's. Actor links keep the same actor ids, roles and
     * ranks.
     */
    @Override
    public void copyFrom(Collectible other, FilePathHelper filePathHelper) {
        super.copyFrom(other, filePathHelper);

        Movie movie = (Movie) other;

        setPlot(movie.getPlot());
        setNotes(movie.getNotes());

        // Each copied link is created empty first so it gets an id, then filled from the original,
        // pointed at this movie and updated; discs and cloud links below follow the same steps.
        for (Link otherLink : movie.links) {
            Link newLink = new Link();
            try {
                mDatabase.getDaoForClass(Link.class).create(newLink);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            newLink.copyFrom(otherLink);
            newLink.setMovie(this);
            try {
                mDatabase.getDaoForClass(Link.class).update(newLink);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        setBarcode(movie.getBarcode());
        setClzMediaID(movie.getClzMediaID());

        this.imdbNumber = movie.imdbNumber;
        setImdbRating(movie.getImdbRating());
        setReleaseDateYear(movie.getReleaseDateYear());
        setReleaseDateMonth(movie.getReleaseDateMonth());
        setReleaseDateDay(movie.getReleaseDateDay());
        setNumberOfDiscs(movie.getNumberOfDiscs());
        setRuntime(movie.getRuntime());
        setStorageSlot(movie.getStorageSlot());
        setOriginalTitle(movie.getOriginalTitle());
        setTitleExtension(movie.getTitleExtension());

        // The legacy actors text is copied as is.
        this.actors = movie.actors;

        setViewingDateYear(movie.getViewingDateYear());
        setViewingDateMonth(movie.getViewingDateMonth());
        setViewingDateDay(movie.getViewingDateDay());
        setSeenWhereString(movie.getSeenWhereString());
        setImdbLink(movie.getImdbLink());

        for (Disc otherDisc : movie.discs) {
            Disc newDisc = new Disc();
            try {
                mDatabase.getDaoForClass(Disc.class).create(newDisc);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            newDisc.copyFrom(otherDisc, mDatabase);
            newDisc.movie = this;
            try {
                mDatabase.getDaoForClass(Disc.class).update(newDisc);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        setEdition(movie.getEditionString());
        setStorageDevice(movie.getStorageDeviceString());
        setFormats(movie.getFormatStringList());
        setLocation(movie.getLocationString());
        setAudienceRating(movie.getAudienceRatingString());
        setSeries(movie.getSeriesString());
        setOwner(movie.getOwnerString());
        setSeenWhereString(movie.getSeenWhereString());
        setStore(movie.getStoreString());
        setPackaging(movie.getPackagingString());
        setDistributor(movie.getDistributorString());
        setCondition(movie.getConditionString());
        setCountry(movie.getCountryString());
        setLanguage(movie.getLanguageString());
        setBoxSet(movie.getBoxSetString());
        setSeenIt(movie.getSeenIt());
        setMyRating(movie.getMyRating());
        setIsTvSeries(movie.isTvSeries());
        mQuickSearchTitle = movie.mQuickSearchTitle;
        setNumberOfImdbVotes(movie.getNumberOfImdbVotes());
        setLayer(movie.getLayer());
        setColor(movie.getColor());
        setEditionReleaseYear(movie.getEditionReleaseYear());
        setEditionReleaseMonth(movie.getEditionReleaseMonth());
        setEditionReleaseDay(movie.getEditionReleaseDay());
        mCurrentValueCents = movie.mCurrentValueCents;
        mPurchasePriceCents = movie.mPurchasePriceCents;
        mCoreFrontCoverTimeStamp = movie.mCoreFrontCoverTimeStamp;

        mDatabase.insertLookUpItemList(this, movie.getDirectors(), Director.class, MovieDirector.class);
        mDatabase.insertLookUpItemList(this, movie.getStudios(), Studio.class, MovieStudio.class);
        mDatabase.insertLookUpItemList(this, movie.getSubtitles(), Subtitle.class, MovieSubtitle.class);
        mDatabase.insertLookUpItemList(this, movie.getCinematographies(), Cinematography.class, MovieCinematography.class);
        mDatabase.insertLookUpItemList(this, movie.getMusicians(), Musician.class, MovieMusician.class);
        mDatabase.insertLookUpItemList(this, movie.getProducers(), Producer.class, MovieProducer.class);
        mDatabase.insertLookUpItemList(this, movie.getWriters(), Writer.class, MovieWriter.class);
        mDatabase.insertLookUpItemList(this, movie.getAudioTracks(), AudioTrack.class, MovieAudioTrack.class);
        mDatabase.insertLookUpItemList(this, movie.getAspectRatios(), AspectRatio.class, MovieAspectRatio.class);
        mDatabase.insertLookUpItemList(this, movie.getRegions(), Region.class, MovieRegion.class);
        mDatabase.insertLookUpItemList(this, movie.getTags(), Tag.class, MovieTag.class);
        mDatabase.insertLookUpItemList(this, movie.getFormats(), Format.class, MovieFormat.class);
        mDatabase.insertLookUpItemList(this, movie.getHdrs(), Hdr.class, MovieHdr.class);
        mDatabase.insertLookUpItemList(this, movie.getExtras(), Extra.class, MovieExtra.class);
        mDatabase.insertLookUpItemList(this, movie.getGenres(), Genre.class, MovieGenre.class);

        // Actor links are read from the other movie into ActorCopy values first and written
        // afterwards with plain INSERT statements, so no Actor or ActorRole objects are built.
        final List<ActorCopy> actorCopies = new ArrayList<>();
        try {
            Dao<MovieActor, Integer> actorLinkDao = mDatabase.getDaoForClass(MovieActor.class);
            final Dao<Actor, Integer> actorDao = mDatabase.getDaoForClass(Actor.class);

            QueryBuilder<MovieActor, Integer> qb = actorLinkDao.queryBuilder();
            qb.join(actorDao.queryBuilder());
            qb.where().eq("movie_id", movie.getId());
            qb.orderBy("rank", true);
            qb.selectRaw(DatabaseHelper.compileColumns("actor", "id"),
                    DatabaseHelper.compileColumns("movieactor", "role"),
                    DatabaseHelper.compileColumns("movieactor", "rank")
            );

            DatabaseHelper.loopCursorForQuery(actorLinkDao, qb, new DatabaseHelper.CursorLooper() {
                @Override
                public void iterate(int index, DatabaseHelper.WrappedCursor cursor) {
                    int actorId = cursor.getInt(0);
                    String role = cursor.getString(1);
                    int rank = cursor.getInt(2);
                    actorCopies.add(new ActorCopy(actorId, role, rank));
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
        }

        try {
            for (ActorCopy actorCopy : actorCopies) {
                SQLiteDatabase writableDatabase = mDatabase.getHelper().getWritableDatabase();
                String sql = "INSERT INTO movieactor (movie_id, actor_id, role, rank) VALUES (?, ?, ?, ?)";
                writableDatabase.execSQL(sql, new Object[]{getId(), actorCopy.actorId, actorCopy.role, actorCopy.rank});
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        // The backdrop is copied only when the other movie's file exists.
        if (other.getBackdropPath() != null && new File(other.getBackdropPath()).exists()) {
            setBackdrop(new File(other.getBackdropPath()), true, filePathHelper);
        }
        // The box set order becomes the current number of movies in the set.
        if (mBoxSet != null) {
            setBoxSetOrder(((MovieDatabase) mDatabase).getMoviesForBoxSet(mBoxSet).size());
        }

        for (CloudLink otherCloudLink : movie.getCloudLinks()) {
            CloudLink newCloudLink = new CloudLink();
            try {
                mDatabase.getDaoForClass(CloudLink.class).create(newCloudLink);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            newCloudLink.copyFrom(otherCloudLink);
            newCloudLink.setMovie(this);
            try {
                mDatabase.getDaoForClass(CloudLink.class).update(newCloudLink);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // The custom cast and crew flags are copied last.
        setHasCustomCast(movie.hasCustomCast);
        setHasCustomCrew(movie.hasCustomCrew);
    }

    /**
     * Null without a box set; unlike getBoxSetCoverPath, this does not check that a front cover
     * exists.
     */
    @Override
    public String getBoxSetFrontCoverPath(FilePathHelper filePathHelper) {
        if (mBoxSet != null) {
            return mBoxSet.getBoxSetImagePath(filePathHelper);
        } else {
            return null;
        }
    }

    @Override
    public String getBoxSetBackCoverPath(FilePathHelper filePathHelper) {
        if (mBoxSet != null) {
            return mBoxSet.getBoxSetBackCoverImagePath(filePathHelper);
        } else {
            return null;
        }
    }

    /**
     * Same text as getTitleAndYearString, built with concatWithSeparatorNotNull.
     */
    @Override
    public String getProgressString() {
        String yearString;
        if (getReleaseDateYear() > 0) {
            yearString = "(" + getReleaseDateYearString() + ")";
        } else {
            yearString = null;
        }
        return CLZStringUtils.concatWithSeparatorNotNull(getTitle(), yearString, " ");
    }

    /**
     * Empty ids make isLinked return false.
     */
    @Override
    public void clearClzCoreIds() {
        setClzID("");
        setClzMediaID("");
    }

    /**
     * Holds one episode's viewing state from sync XML, read once in the constructor. The episode
     * counts as seen only when the seenit boolvalue attribute is 1; the viewing date parts come
     * from viewingdate.
     */
    @SuppressWarnings("unused")
    private static class ConnectEpisode {
        private boolean mSeenIt;
        private int mSeenDateYear;
        private int mSeenDateMonth;
        private int mSeenDateDay;

        public ConnectEpisode(BookMark bookMark) {
            VTDNav nav = VTDHelp.getNavigatorAtBookMark(bookMark);
            mSeenIt = TextUtils.equals("1", VTDHelp.attributeForNameAtChild(nav, "seenit", "boolvalue"));

            VTDHelp.ParsedDate parsedDate = VTDHelp.parseConnectSyncDateForTag(nav, "viewingdate");
            mSeenDateYear = parsedDate.getYearInt();
            mSeenDateMonth = parsedDate.getMonthInt();
            mSeenDateDay = parsedDate.getDayInt();
        }

        public boolean isSeenIt() {
            return mSeenIt;
        }

        public int getSeenDateYear() {
            return mSeenDateYear;
        }

        public int getSeenDateMonth() {
            return mSeenDateMonth;
        }

        public int getSeenDateDay() {
            return mSeenDateDay;
        }
    }

    public boolean hasCustomCast() {
        return hasCustomCast;
    }

    public void setHasCustomCast(boolean hasCustomCast) {
        this.hasCustomCast = hasCustomCast;
    }

    public boolean hasCustomCrew() {
        return hasCustomCrew;
    }

    public void setHasCustomCrew(boolean hasCustomCrew) {
        this.hasCustomCrew = hasCustomCrew;
    }

    /**
     * The cover's timestamp is kept so that later core updates replace the front cover only with a
     * newer one.
     */
    @Override
    public void setFrontCoverFile(File coverFile, boolean andCoverItemSummary, long timeStamp, FilePathHelper filePathHelper) {
        super.setFrontCoverFile(coverFile, andCoverItemSummary, timeStamp, filePathHelper);
        mCoreFrontCoverTimeStamp = timeStamp;
    }

    /**
     * Resetting to 0 means any later core cover with a positive modified time counts as newer.
     */
    @Override
    public void clearFrontCovers() {
        super.clearFrontCovers();
        mCoreFrontCoverTimeStamp = 0L;
    }

    public long getDateAdded() {
        return mDateAdded;
    }

    /**
     * Always false for movies.
     */
    @Override
    public boolean isBackdropStillUsed() {
        return false;
    }

    /**
     * Holds one copied movieactor link: actor id, role text and rank.
     */
    private static class ActorCopy {
        final int actorId;
        final String role;
        final int rank;

        public ActorCopy(int actorId, String role, int rank) {
            this.actorId = actorId;
            this.role = role;
            this.rank = rank;
        }
    }
}
