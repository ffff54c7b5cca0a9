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

/**
 * Maps one movie row. Scalar data lives in columns on this table, lookups such as country, owner
 * or edition are foreign keys, and links, loans and discs come from child tables.
 */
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

	@DatabaseField
	protected String imdbNumber;

	/**
	 * Deprecated columns stay mapped so existing rows keep their data and the table layout does
	 * not change.
	 */
	@DatabaseField
	@Deprecated
	protected String clzMovieID;

	@DatabaseField(columnName = COLUMN_NAME_CLZMEDIAID)
	protected String clzMediaID;

	@DatabaseField
	private String originalTitle;

	@DatabaseField
	private String titleExtension;

	@DatabaseField(columnName = COLUMN_NAME_IMDB_LINK)
	private String imdbLink;

	@DatabaseField(columnName = COLUMN_NAME_IMDB_RATING)
	protected String imdbRating;

	@DatabaseField(columnName = COLUMN_NAME_RUNTIME)
	protected int runtime;

	@DatabaseField(columnName = COLUMN_NAME_MY_RATING)
	protected int mMyRating;

	@Deprecated
	@DatabaseField(columnName = "actors")
	private String actors;

	@DatabaseField(columnName = COLUMN_NAME_NUMBER_OF_DISCS)
	protected int numberOfDiscs;

	/**
	 * The literal "releaseDateYear" must stay equal to COLUMN_NAME_RELEASE_DATE_YEAR, or queries
	 * built from the constant would miss this column.
	 */
	@DatabaseField(columnName = "releaseDateYear")
	protected int mReleaseDateYear;

	@DatabaseField(columnName = COLUMN_NAME_RELEASE_MONTH)
	protected int releaseDateMonth;

	@DatabaseField(columnName = COLUMN_NAME_RELEASE_DAY)
	protected int releaseDateDay;

	@DatabaseField(columnName = COLUMN_NAME_DATE_ADDED)
	private long mDateAdded;

	@DatabaseField(columnName = COLUMN_NAME_DATE_MODIFIED)
	private long mDateModified;

	@DatabaseField(columnName = COLUMN_NAME_QUICKSEARCH_TITLE)
	private String mQuickSearchTitle;

	@DatabaseField(columnName = COLUMN_NAME_NUMBER_OF_IMDB_VOTES)
	private int mNumberOfImdbVotes;

	/**
	 * The money columns are whole ints of cents, so 19.99 is stored as 1999. The largest value an
	 * int can hold is 2147483647 cents.
	 */
	@DatabaseField(columnName = COLUMN_NAME_CURRENT_VALUE_CENTS)
	private int mCurrentValueCents;

	@DatabaseField(columnName = COLUMN_NAME_PURCHASE_PRICE_CENTS)
	private int mPurchasePriceCents;

	@DatabaseField(columnName = COLUMN_NAME_SEEN_WHERE_STRING)
	private String seenWhereString;

	/**
	 * Dates are split into day, month and year ints. A part that was never set reads as 0.
	 */
	@DatabaseField(columnName = COLUMN_NAME_VIEWING_DATE_DAY)
	private int viewingDateDay;

	@DatabaseField(columnName = COLUMN_NAME_VIEWING_DATE_MONTH)
	private int viewingDateMonth;

	@DatabaseField(columnName = COLUMN_NAME_VIEWING_DATE_YEAR)
	private int viewingDateYear;

	@DatabaseField(columnName = COLUMN_NAME_EDITION_RELEASE_YEAR)
	private int mEditionReleaseYear;

	@DatabaseField(columnName = COLUMN_NAME_EDITION_RELEASE_MONTH)
	private int mEditionReleaseMonth;

	@DatabaseField(columnName = COLUMN_NAME_EDITION_RELEASE_DAY)
	private int mEditionReleaseDay;

	/**
	 * The literal "boxsetOrder" must stay equal to COLUMN_NAME_BOXSET_ORDER, or queries built from
	 * the constant would miss this column.
	 */
	@DatabaseField(columnName = "boxsetOrder", defaultValue = BOXSET_ORDER_DEFAULT_VALUE)
	private int mBoxSetOrder;

	@DatabaseField(columnName = COLUMN_NAME_COLOR_ID)
	private int mColorId;

	@DatabaseField(columnName = COLUMN_NAME_LAYER_ID)
	private int mLayerId;

	@DatabaseField(columnName = COLUMN_NAME_STORAGE_SLOT)
	private String storageSlot;

	@DatabaseField(columnName = COLUMN_NAME_CUSTOM_CAST)
	private boolean hasCustomCast;

	@DatabaseField(columnName = COLUMN_NAME_CUSTOM_CREW)
	private boolean hasCustomCrew;

	@DatabaseField(columnName = COLUMN_NAME_CORE_FRONTCOVER_TIMESTAMP)
	private long mCoreFrontCoverTimeStamp;

	@DatabaseField(columnName = COLUMN_NAME_SEEN_IT)
	protected boolean mSeenIt;

	@DatabaseField(columnName = COLUMN_NAME_IS_TV_SERIES)
	private boolean mIsTvSeries;

	/**
	 * Each foreignAutoRefresh lookup below is fetched with an extra query every time a movie is
	 * read, so adding more of these makes loading slower.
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
	 * foreignAutoCreate makes ORMLite insert the plot note when it has no id yet and the movie is
	 * created. foreignAutoRefresh loads it whenever the movie is read.
	 */
	@DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
	protected PlotNote plotNote;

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
	 * Eager collections are read together with the movie, so each one adds a query per loaded
	 * movie.
	 */
	@ForeignCollectionField(eager = true)
	protected ForeignCollection<Link> links;

	@ForeignCollectionField(eager = true)
	protected ForeignCollection<CloudLink> mCloudLinks;

	/**
	 * Fields without DatabaseField, from here down to mHdr, are not stored in the movie row. They
	 * are held only in memory and are empty until something fills them.
	 */
	private List<Loaner> loaners;

	@ForeignCollectionField(eager = true)
	protected ForeignCollection<Loan> loans;

	/**
	 * Loans are returned in ascending order of their rank column.
	 */
	@ForeignCollectionField(eager = true, orderColumnName = "rank")
	protected ForeignCollection<LoanV2> mLoanV2s;

	@ForeignCollectionField(eager = true)
	protected ForeignCollection<Disc> discs;

	private List<ActorRole> mActors;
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
	 * These lists are null until prepareDelayedInsertsBuffers creates them, so code that adds to
	 * them must run after that call.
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
	 * Kept as a String because the defaultValue attribute of DatabaseField takes text. ORMLite
	 * converts it for the int column mBoxSetOrder.
	 */
	public static final String BOXSET_ORDER_DEFAULT_VALUE = "999999";

	/**
	 * Copies the eager collection into a plain list and closes the iterator so the database cursor
	 * is released. It throws if mCloudLinks is null.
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
	 * Only acts when the foreign collection was loaded. The old rows are deleted by id first, then
	 * each new link is added through the ForeignCollection, which inserts it into the database. If
	 * the delete fails, the error is only printed and the new links are still added, so old and
	 * new rows can coexist. A null list throws once the loop is reached; an empty list just
	 * removes all links.
	 */
	public void setCloudLinks(List<CloudLink> cloudLinks) {
		if (mCloudLinks != null) {
			// The ids are gathered before deleting so the collection is not walked while its rows
			// are being removed.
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

	/**
	 * Assigns the box set object directly; setBoxSet(String) looks it up by title, or inserts it,
	 * instead.
	 */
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

	/**
	 * Package-private so outside code goes through getConditionString, which returns null when no
	 * condition is set.
	 */
	Condition getCondition()
	{
		return condition;
	}

	/**
	 * Stores a reference to the Condition row with this display name, creating that row if none
	 * exists. The same get-or-insert pattern is used by every setter that takes a name.
	 */
	public void setCondition(String conditionDisplayName)
	{
		condition = mDatabase.getOrInsertLookUpItem(Condition.class, conditionDisplayName, null);
	}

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

	/**
	 * Reads the free-text column, not the SeenWhere lookup that is mapped to
	 * COLUMN_NAME_SEEN_WHERE.
	 */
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
	 * Returns "" for a missing rating or one stored as "0", "0.0" or "0,0". Any other value
	 * without a period gets ".0" appended, so "7" becomes "7.0" while "7.5" is returned as is.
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
		// TextUtils.isEmpty is true for null, so a null rating skips the append above and ends up
		// here as "".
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
	 * The cast throws ClassCastException for any SubCollectionBase that is not a SubCollection.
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
	 * The super call runs first so the base class buffers are ready too. Every call replaces the
	 * buffers with new empty lists, so anything scheduled earlier is dropped. The buffers stay
	 * null until this runs.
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

}
