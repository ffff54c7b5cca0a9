/*
 * Holds one movie or box-set hit from an online core search, and turns the search service's XML
 * into these objects. parseSearchResults is the entry point. It picks a parser by query type, and
 * parseXMLMovieSearch and parseXMLMovieDetails walk the XML with a VTD navigator, handing each
 * match element to parseXMLMatch, which fills the fields through the setters. When a barcode was
 * searched, box-set hits take that barcode as their override, and media sub results can replace
 * their parents in the returned list. Later, postProcessCollectible copies the override values
 * onto the Movie being added, and writeExternal/readExternal persist the fields under a version
 * number.
 */
package com.renvinia.android;

import android.content.Context;
import android.text.TextUtils;

import com.renvinia.android.add.FormatSyncService;
import com.renvinia.android.entity.Collectible;
import com.renvinia.android.entity.Movie;
import com.renvinia.android.iap.IapHelper;
import com.renvinia.android.search.CoreSearchParameters;
import com.renvinia.android.search.CoreSearchParametersBase;
import com.renvinia.android.search.CoreSearchParametersDetailsMovie;
import com.renvinia.android.search.CoreSearchParametersResultMovie;
import com.renvinia.android.util.CoverDownloader;
import com.renvinia.android.util.FilePathHelper;
import com.renvinia.android.util.ListUtil;
import com.renvinia.android.util.ObjectInputUtil;
import com.renvinia.android.util.Prefs;
import com.renvinia.android.util.VTDHelp;
import com.ximpleware.BookMark;
import com.ximpleware.VTDNav;

import jarjar.org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.ListUtils;

public class CoreSearchResultMovies extends CoreSearchResult
{
	private static final String LOG = CoreSearchResultMovies.class.getSimpleName();

	private static final long serialVersionUID = 8987513869605656670L;

	/**
	 * Written before the fields by writeExternal, and read back by readExternal to skip fields an
	 * older stream lacks, so bump it whenever a field is appended.
	 */
	private static final int SERIALIZED_VERSION = 4;

	private String mUPC;

	private String mID;
	private String mMediaID;

	private String mTitle;
	private String mLanguageID;
	private String mMatchReleaseDate;
	private String mDescription;
	private String mMediaDescription;
	private String mHasCover;
	private String mCovers;
	private String mEdition;
	private String mFormat;
	/**
	 * Starts empty, and addRegionID appends only non-empty ids.
	 */
	private List<String> mRegions = new ArrayList<String>();
	private int mNumMedia;
	private int mNumBoxSetMovies; // greater than 0 only for box set results

	private String mCoverMedium2x;
	private String mTopCast;

	private String mOverrideFrontCover;
	private String mOverrideThumb;

	/**
	 * When set and not the "other" format, its name fills in getFormat for results without a
	 * format, and it replaces the movie's formats in postProcessCollectible.
	 */
	private FormatSyncService.FormatInfo mOverrideFormatInfo;

	/**
	 * Casts every element, so a list holding any other CoreSearchResult subtype throws
	 * ClassCastException; a null list yields an empty list.
	 */
	private static List<CoreSearchResultMovies> castList(List<CoreSearchResult> list)
	{
		List<CoreSearchResultMovies> result = new ArrayList<CoreSearchResultMovies>();

		for (CoreSearchResult item : ListUtils.emptyIfNull(list)) {
			result.add((CoreSearchResultMovies)item);
		}

		return result;
	}

	/**
	 * Returns true as soon as one item has a positive box-set movie count; a null or empty list
	 * returns false.
	 */
	public static boolean hasBoxSetResults(List<CoreSearchResult> items)
	{
		for (CoreSearchResultMovies item : castList(items)) {
			if (item.isBoxSetResult()) {
				return true;
			}
		}

		return false;
	}

	public boolean isBoxSetResult()
	{
		return getNumBoxSetMovies() > 0;
	}

	public int getNumBoxSetMovies()
	{
		return mNumBoxSetMovies;
	}

	public void setNumBoxSetMovies(int numBoxSetMovies)
	{
		mNumBoxSetMovies = numBoxSetMovies;
	}

	/**
	 * A box set adds one collectible per contained movie, so a box set reporting 5 movies gives 5;
	 * every other result defers to the superclass.
	 */
	@Override
	public int getNumberOfCollectiblesToAdd()
	{
		if (isBoxSetResult()) {
			return getNumBoxSetMovies();
		}
		else {
			return super.getNumberOfCollectiblesToAdd();
		}
	}

	public int getNumMedia()
	{
		return mNumMedia;
	}

	public void setNumMedia(int nummedia)
	{
		mNumMedia = nummedia;
	}

	public void setOverrideFormatInfo(FormatSyncService.FormatInfo overrideFormatInfo)
	{
		mOverrideFormatInfo = overrideFormatInfo;
	}

	public List<String> getRegions()
	{
		return mRegions;
	}

	public void setRegions(List<String> mRegions)
	{
		this.mRegions = mRegions;
	}

	/**
	 * The override only fills a gap. A non-empty mFormat always wins. With mFormat empty and an
	 * override not marked other, the override's name is returned; otherwise mFormat itself comes
	 * back, possibly null or empty.
	 */
	public String getFormat()
	{
		if (TextUtils.isEmpty(mFormat)) {
			if (mOverrideFormatInfo != null && !mOverrideFormatInfo.isOther()) {
				return mOverrideFormatInfo.getName();
			}
		}

		return mFormat;
	}

	public void setFormat(String format)
	{
		mFormat = format;
	}

	public String getUPC()
	{
		return mUPC;
	}

	public void setUPC(String upc)
	{
		mUPC = upc;
	}

	public String getID()
	{
		return mID;
	}

	public void setID(String id)
	{
		mID = id;
	}

	public String getMediaID()
	{
		return mMediaID;
	}

	public void setMediaID(String mediaID)
	{
		mMediaID = mediaID;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public void setTitle(String title)
	{
		mTitle = title;
	}

	public String getLanguageID()
	{
		return mLanguageID;
	}

	public void setLanguageID(String languageID)
	{
		mLanguageID = languageID;
	}

	public String getMatchReleaseDate()
	{
		return mMatchReleaseDate;
	}

	public void setMatchReleaseDate(String matchReleaseDate)
	{
		mMatchReleaseDate = matchReleaseDate;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public void setDescription(String description)
	{
		mDescription = description;
	}

	public String getMediaDescription()
	{
		return mMediaDescription;
	}

	public void setMediaDescription(String mediaDescription)
	{
		mMediaDescription = mediaDescription;
	}

	public String getHasCover()
	{
		return mHasCover;
	}

	public void setHasCover(String hasCover)
	{
		mHasCover = hasCover;
	}

	public String getCovers()
	{
		return mCovers;
	}

	public void setCovers(String covers)
	{
		mCovers = covers;
	}

	/**
	 * Only the barcode of a CoreSearchMovies search is taken. A null search leaves the override
	 * untouched, and any other search type fails the cast.
	 */
	@Override
	public void setOverrideBarcodeWithSearch(CoreSearch coreSearch)
	{
		CoreSearchMovies coreSearchMovies = (CoreSearchMovies)coreSearch;
		if (coreSearchMovies != null) {
			setOverrideBarcodeWithSearch(coreSearchMovies.getBarcode());
		}
	}

	@Override
	public String getXMLListTagName()
	{
		return "movielist";
	}

	@Override
	public String getXMLCollectibleTagName()
	{
		return "movie";
	}

	@Override
	protected void updateAfterDetailSearch()
	{
	}

	@Override
	public String getPrimaryDetailsString()
	{
		return mTitle;
	}

	@Override
	public String getSecondaryDetailsString()
	{
		return mMatchReleaseDate;
	}

	/**
	 * Details are requested by both the movie id and the media id split out by setCombinedID, in
	 * the preferred data language and for the current audience-rating region; prefs must be a
	 * MoviePrefs.
	 */
	@Override
	public CoreSearchParameters generateCoreSearchParametersForDetails(Context context, IapHelper iapHelper, Prefs prefs)
	{
		MoviePrefs moviePrefs = (MoviePrefs)prefs;

		CoreSearchParametersBase parametersBase = new CoreSearchParametersBase(context, iapHelper, prefs);
		return new CoreSearchParametersDetailsMovie(parametersBase, moviePrefs.getPreferredDataLanguage().getCode(), mID, mMediaID, moviePrefs.getCurrentAudienceRatingRegion());
	}

	/**
	 * Unlike the details query, this passes only the movie id, without the media id, plus a true
	 * flag; prefs must be a MoviePrefs.
	 */
	public CoreSearchParameters generateCoreSearchParametersForMedia(Context context, IapHelper iapHelper, Prefs prefs)
	{
		MoviePrefs moviePrefs = (MoviePrefs)prefs;

		CoreSearchParametersBase parametersBase = new CoreSearchParametersBase(context, iapHelper, prefs);
		return new CoreSearchParametersResultMovie(parametersBase, moviePrefs.getPreferredDataLanguage().getCode(), mID, true);
	}

	@Override
	public String getAddAutoProgressString()
	{
		return mTitle != null ? mTitle : "";
	}

	/**
	 * Any other query type leaves the list empty, and an empty list passes through the barcode
	 * step unchanged.
	 */
	public static ArrayList<CoreSearchResult> parseSearchResults(String xml, String barcode, CoreSearchMovies.QueryType movieQueryType)
	{
		ArrayList<CoreSearchResult> movieSearchResults = new ArrayList<CoreSearchResult>();

		if (movieQueryType == CoreSearchMovies.QueryType.MOVIE_DETAILS) {
			CoreSearchResult result = parseXMLMovieDetails(xml);
			movieSearchResults.add(result);
		}
		else if (movieQueryType == CoreSearchMovies.QueryType.MOVIE_SEARCH) {
			movieSearchResults.addAll(parseXMLMovieSearch(xml, false));
		}
		else if (movieQueryType == CoreSearchMovies.QueryType.MOVIEID_MEDIA_SEARCH) {
			movieSearchResults.addAll(parseXMLMovieSearch(xml, true));
		}

		// Only barcode searches reshape the result. First, box-set hits record the searched
		// barcode as their override barcode.
		if (TextUtils.isEmpty(barcode) == false) {
			for (CoreSearchResult coreSearchResult : movieSearchResults) {
				CoreSearchResultMovies movie = (CoreSearchResultMovies)coreSearchResult;
				if (movie.getNumBoxSetMovies() > 0) {
					movie.setOverrideBarcodeWithSearch(barcode);
				}
			}

			// A single parent with sub results is replaced by its sub results, with the first
			// preselected; for example, one parent holding 3 sub results returns those 3, the
			// first selected.
			if (movieSearchResults.size() == 1 && movieSearchResults.get(0).getNumberOfSubResults() > 0) {
				ArrayList<CoreSearchResult> subResults = movieSearchResults.get(0).getSubResults();
				ArrayList<CoreSearchResult> combinedMediaResults = new ArrayList<CoreSearchResult>();
				for (CoreSearchResult searchResult: subResults) {
					combinedMediaResults.add(searchResult);
				}
				combinedMediaResults.get(0).setSelected(true);
				return combinedMediaResults;
			}
			else if (movieSearchResults.size() > 1 && movieSearchResults.get(0).getNumberOfSubResults() > 0) {
				// allows for only the main items to be shown when multiple hits are found with the same id from a barcode search
				ArrayList<CoreSearchResult> combinedMediaResults = new ArrayList<CoreSearchResult>();
				// Keeps only the first sub result of each parent and drops parents with none. For
				// example, parents A (2 subs), B (0) and C (1) give [A's first, C's first]. Only
				// the first parent's count decides whether this branch runs.
				for (CoreSearchResult searchResult: movieSearchResults) {
					if (searchResult.getNumberOfSubResults() > 0) {
						ArrayList<CoreSearchResult> subResults = searchResult.getSubResults();
						combinedMediaResults.add(subResults.get(0));
					}
				}

				return combinedMediaResults;
			}
		}

		return movieSearchResults;
	}

	private static ArrayList<CoreSearchResult> parseXMLMovieSearch(String xml, boolean foundWithId) {
		ArrayList<CoreSearchResult> movieSearchResultList = new ArrayList<CoreSearchResult>();

		// No navigator, for example for unparsable XML, means an empty list is returned.
		VTDNav vn = VTDHelp.navigatorInRootForXMLString(xml);
		if (vn != null) {
			CoreSearchResultMovies parentResult = null;

			// A boxset child whose script text is "details" marks the reply as a detail record, so
			// it becomes one selected result returned on its own.
			if (VTDHelp.toFC(vn, "boxset")) {
				String script = VTDHelp.textForTag(vn, "script");
				if ("details".equals(script)) {
					// when the query turned out to be a boxset
					CoreSearchResult result = parseXMLMovieDetails(xml); // currently parsing a boxset as if it is details
					result.setSelected(true);
					movieSearchResultList.add(result);
					return movieSearchResultList;
				}
			}

			// The same check for a movielist/movie element, except that parsing then continues, so
			// the root's match elements are added after this result.
			if (VTDHelp.toFC(vn, "movielist")) {
				if (VTDHelp.toFC(vn,  "movie")) {
					String script = VTDHelp.textForTag(vn, "script");
					if (StringUtils.equals(script, "details")) {
						if (VTDHelp.toFC(vn, "match")) {
							// when the query turned out to be a boxset
							CoreSearchResult result = parseXMLMovieDetails(xml); // currently parsing a boxset as if it is details
							result.setSelected(true);
							movieSearchResultList.add(result);
						}
					}
				}
			}

			// The checks above may have left the cursor inside boxset or movielist, and the match
			// scan must start from the root.
			VTDHelp.toRoot(vn);

			// Adjacent matches with equal ids are grouped. For example, ids 7, 7, 9 give two
			// parents, the first holding the second 7 as a sub result; a 7 that follows the 9
			// starts a new parent.
			if (VTDHelp.toFC(vn, "match")) {
				do {
					// Records the cursor at this match so it can be restored after parseXMLMatch
					// has moved it.
					BookMark bm = new BookMark(vn);
					CoreSearchResultMovies newResult = new CoreSearchResultMovies();
					parseXMLMatch(bm, newResult);

					if (parentResult != null && StringUtils.equals(parentResult.getID(), newResult.getID())) {
						// add this to the sub result
						parentResult.addSubResult(newResult);
					}
					else {
						parentResult = newResult;
						movieSearchResultList.add(parentResult);
					}

					// parseXMLMatch leaves the cursor inside the match's children, and restoring
					// it here makes toNextSibling step to the next match.
					bm.setCursorPosition();
				} while (VTDHelp.toNextSibling(vn));

				// Only the last parent gets a media count, equal to its sub-result count;
				// parentResult is non-null here because the loop body ran at least once.
				if (foundWithId) {
					parentResult.setNumMedia(parentResult.getSubResults().size());
				}
			}

		}

		return movieSearchResultList;
	}

	/**
	 * Builds one loaded detail result that keeps the whole XML, which the cover URL getters read
	 * later. Fields come from the first match under boxset, or failing that from the first match
	 * under movielist/movie. With neither, only the XML and the two flags are set.
	 */
	private static CoreSearchResult parseXMLMovieDetails(String xml)
	{
		CoreSearchResult result = new CoreSearchResultMovies();
		result.setResultXML(xml);

		result.setIsDetail(true);
		result.setIsLoaded(true);

		boolean isBoxSet = false;

		VTDNav vn = VTDHelp.navigatorInRootForXMLString(xml);
		if (vn != null) {
			VTDHelp.toRoot(vn);

			// we'll parse the first boxset/movie in the xml and ignore others
			if (!isBoxSet && VTDHelp.toFC(vn,  "boxset")) {
				if (VTDHelp.toFC(vn,  "match")) {
					isBoxSet = true;

					BookMark bm = new BookMark(vn);
					parseXMLMatch(bm, result);
				}
			}

			// A failed boxset descent may have moved the cursor, so the movielist lookup restarts
			// at the root.
			if (!isBoxSet) {
				VTDHelp.toRoot(vn);
			}

			if (!isBoxSet) {
				if (VTDHelp.toFC(vn,  "movielist")) {
					if (VTDHelp.toFC(vn,  "movie")) {
						if (VTDHelp.toFC(vn,  "match")) {
							BookMark bm = new BookMark(vn);
							parseXMLMatch(bm, result);
						}
					}
				}
			}
			VTDHelp.toRoot(vn);
		}

		return result;
	}

	/**
	 * Expects bm to point at a match element; each field is read from a child tag of that match.
	 */
	private static void parseXMLMatch(BookMark bm, CoreSearchResult result)
	{
		VTDNav vn = VTDHelp.getNavigatorAtBookMark(bm);
		CoreSearchResultMovies coreResult = (CoreSearchResultMovies)result;

		// parse id and mediaID
		coreResult.setCombinedID(VTDHelp.textForTag(vn, "id"));
		coreResult.setTitle(VTDHelp.textForTag(vn, "title"));
		coreResult.setLanguageID(VTDHelp.textForTag(vn, "language_id"));
		coreResult.setMatchReleaseDate(VTDHelp.textForTag(vn, "matchreleasedate"));
		coreResult.setDescription(VTDHelp.textForTag(vn, "description"));
		coreResult.setMediaDescription(VTDHelp.textForTag(vn, "mediadescription"));
		coreResult.setHasCover(VTDHelp.textForTag(vn, "hascover"));
		coreResult.setCovers(VTDHelp.textForTag(vn, "covers"));

		coreResult.setUPC(VTDHelp.textForTag(vn, "upc"));

		coreResult.setFormat(VTDHelp.textForTag(vn, "format"));
		coreResult.setEdition(VTDHelp.textForTag(vn, "edition"));
		coreResult.setThumbURLString(VTDHelp.textForTag(vn, "thumb"));

		if (VTDHelp.toFC(vn, "regions")) {
			if (VTDHelp.toFC(vn, "regionid")) {
				do {
					// Empty region ids are skipped by addRegionID.
					coreResult.addRegionID(VTDHelp.text(vn));
				} while (VTDHelp.toNextSibling(vn));
			}
		}
		// Walking the regions left the cursor among regionid elements, so it is put back on the
		// match before the remaining tags are read.
		bm.setCursorPosition();

		coreResult.setNumMedia(VTDHelp.intForTag(vn, "nummedia"));
		// A positive nummovies is what marks this result as a box set everywhere else in the
		// class.
		coreResult.setNumBoxSetMovies(VTDHelp.intForTag(vn, "nummovies"));

		coreResult.setCoverLargeUrl(VTDHelp.textForTag(vn, "coverlarge"));
		coreResult.setTopCast(VTDHelp.textForTag(vn, "topcast"));

		coreResult.setCoverMedium2x(VTDHelp.textForTag(vn, "covermedium2x"));
	}

	/**
	 * Splits on a literal pipe, escaped because split takes a regex. "123|456" gives id 123 and
	 * media id 456. "123" sets only the id and leaves the media id as it was. Parts after the
	 * second are ignored.
	 */
	public void setCombinedID(String combinedID)
	{
		String [] arrayString = combinedID.split("\\|");
		if (arrayString != null) {
			if (arrayString.length >= 1) {
				mID = arrayString[0];
			}
			if (arrayString.length >= 2) {
				mMediaID = arrayString[1];
			}
		}
	}

	public void addRegionID(String regionID)
	{
		// currently filter out the empties
		if (StringUtils.isNotEmpty(regionID)) {
			mRegions.add(regionID);
		}
	}

	public String getEdition()
	{
		return mEdition;
	}

	public void setEdition(String edition)
	{
		mEdition = edition;
	}

	/**
	 * The superclass step runs first. Box sets, with a positive movie count, get none of these
	 * overrides. For a single movie, each override is applied only when present. The override
	 * front cover is downloaded and the movie is flagged as having a custom cover. A download
	 * IOException is printed and leaves the cover unchanged.
	 */
	@Override
	public void postProcessCollectible(Collectible collectible, FilePathHelper fph)
	{
		super.postProcessCollectible(collectible, fph);

		if (getNumBoxSetMovies() <= 0) {
			Movie movie = (Movie)collectible;

			if (!TextUtils.isEmpty(getOverrideBarcode())) {
				movie.setBarcode(getOverrideBarcode());
			}

			if (mOverrideFormatInfo != null && !mOverrideFormatInfo.isOther()) {
				movie.setFormats(ListUtil.asList(mOverrideFormatInfo.getName()));
			}

			if (!TextUtils.isEmpty(mMediaID)) {
				movie.setClzMediaID(mMediaID);
			}

			if (!TextUtils.isEmpty(mOverrideFrontCover)) {
				try {
					File coverFile = CoverDownloader.downloadCover(mOverrideFrontCover, fph, 5);
					movie.setFrontCoverFile(coverFile, false, 0, fph);
					movie.setHasCustomCover(true);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The field order here is the stream format and must match readExternal exactly. New fields go
	 * at the end under a higher SERIALIZED_VERSION. mRegions, mTopCast and mOverrideFormatInfo are
	 * not written.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		super.writeExternal(out);

		out.writeInt(SERIALIZED_VERSION);
		out.writeObject(mID);
		out.writeObject(mMediaID);
		out.writeObject(mTitle);
		out.writeObject(mLanguageID);
		out.writeObject(mMatchReleaseDate);
		out.writeObject(mDescription);
		out.writeObject(mMediaDescription);
		out.writeObject(mHasCover);
		out.writeObject(mCovers);
		out.writeObject(mUPC);
		out.writeObject(mFormat);
		out.writeObject(mEdition);
		out.writeInt(mNumMedia);
		out.writeInt(mNumBoxSetMovies);
		out.writeObject(mCoverMedium2x);
		out.writeObject(mOverrideFrontCover);
		out.writeObject(mOverrideThumb);
	}

	/**
	 * A version 1 stream ends after mEdition, leaving both counts at 0 and the newer strings null.
	 * Version 2 adds the counts, version 3 the medium cover, and version 4 the two override
	 * images.
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		super.readExternal(in);

		int version = in.readInt();

		mID = (String)in.readObject();
		mMediaID = (String)in.readObject();
		mTitle = (String)in.readObject();
		mLanguageID = (String)in.readObject();
		mMatchReleaseDate = (String)in.readObject();
		mDescription = (String)in.readObject();
		mMediaDescription = (String)in.readObject();
		mHasCover = (String)in.readObject();
		mCovers = (String)in.readObject();
		mUPC = (String)in.readObject();
		mFormat = (String)in.readObject();
		mEdition = (String)in.readObject();
		if (version >= 2) {
			mNumMedia = ObjectInputUtil.readInt(in);
			mNumBoxSetMovies = ObjectInputUtil.readInt(in);
		}
		if (version >= 3) {
			mCoverMedium2x = ObjectInputUtil.readString(in);
		}
		if (version >= 4) {
			mOverrideFrontCover = ObjectInputUtil.readString(in);
			mOverrideThumb = ObjectInputUtil.readString(in);
		}
	}

	/**
	 * Reads coverfront under movielist/movie in the stored result XML. Returns null when there is
	 * no navigator or no such element, and puts the cursor back at the root either way.
	 */
	public String getFrontCoverUrl()
	{
		String result = null;

		VTDNav vn = getXMLNav();
		if (vn != null) {
			VTDHelp.toRoot(vn);
			if (VTDHelp.toFC(vn, "movielist")) {
				if (VTDHelp.toFC(vn, "movie")) {
					result = VTDHelp.textForTag(vn, "coverfront");
				}
			}
			VTDHelp.toRoot(vn);
		}

		return result;
	}

	/**
	 * Same lookup as getFrontCoverUrl but for the coverback tag.
	 */
	public String getBackCoverUrl()
	{
		String result = null;

		VTDNav vn = getXMLNav();
		if (vn != null) {
			VTDHelp.toRoot(vn);
			if (VTDHelp.toFC(vn, "movielist")) {
				if (VTDHelp.toFC(vn, "movie")) {
					result = VTDHelp.textForTag(vn, "coverback");
				}
			}
			VTDHelp.toRoot(vn);
		}

		return result;
	}

	/**
	 * Unlike the front and back getters, looks for coverfront directly under boxset rather than
	 * under movielist/movie.
	 */
	public String getBoxSetCoverUrl()
	{
		String result = null;

		VTDNav vn = getXMLNav();
		if (vn != null) {
			VTDHelp.toRoot(vn);
			if (VTDHelp.toFC(vn, "boxset")) {
				result = VTDHelp.textForTag(vn, "coverfront");
			}
			VTDHelp.toRoot(vn);
		}

		return result;
	}

	public String getTopCast()
	{
		return mTopCast;
	}

	public void setTopCast(String topCast)
	{
		mTopCast = topCast;
	}

	public String getCoverMedium2x()
	{
		return mCoverMedium2x;
	}

	public void setCoverMedium2x(String coverMedium2x)
	{
		mCoverMedium2x = coverMedium2x;
	}

	public String getOverrideFrontCover()
	{
		return mOverrideFrontCover;
	}

	public void setOverrideFrontCover(String overrideFrontCover)
	{
		mOverrideFrontCover = overrideFrontCover;
	}

	/**
	 * A non-empty override front cover takes precedence over the large cover URL.
	 */
	public String getDisplayFrontCover()
	{
		if (!TextUtils.isEmpty(mOverrideFrontCover)) {
			return mOverrideFrontCover;
		}
		return getCoverLargeUrl();
	}

	public void setOverrideThumb(String overrideThumb)
	{
		mOverrideThumb = overrideThumb;
	}

	/**
	 * A non-empty override thumb takes precedence over the thumb URL from the search result.
	 */
	public String getDisplayThumbCover()
	{
		if (!TextUtils.isEmpty(mOverrideThumb)) {
			return mOverrideThumb;
		}
		return getThumbURLString();
	}

}
