/*
 * Supplies the movie-collection answers to the AppConstants hooks: display names, file and XML tag
 * names, fixed version numbers, service endpoints, help links as Uri objects, and the concrete
 * Activity subclasses to launch for adding, editing, prefilling, purchases and pick-list
 * management. Apart from getConnectUtilAppName, which reads the public static
 * CONNECT_UTIL_APP_NAME, each method returns a literal, a class literal or a newly built object,
 * and keeps no instance state. Two methods return XML field catalogues with one field element per
 * data field, each giving name, id and label. No call order is needed, and any method may be
 * called at any time.
 */
package com.renvinia.android;

import android.net.Uri;

import com.renvinia.android.activity.AddAutoActivity;
import com.renvinia.android.activity.ManagePickListsActivity;
import com.renvinia.android.activity.ManagePickListsActivityMovies;
import com.renvinia.android.add.AddAutoActivityMovies;
import com.renvinia.android.add.PreFillActivity;
import com.renvinia.android.add.PrefillActivityMovies;
import com.renvinia.android.edit.EditActivity;
import com.renvinia.android.edit.EditActivityMovies;
import com.renvinia.android.edit.EditMultipleActivity;
import com.renvinia.android.edit.EditMultipleActivityMovies;
import com.renvinia.android.iap.IAPActivity;
import com.renvinia.android.iap.IAPActivityMovie;

import java.util.ArrayList;
import java.util.List;

public class AppConstantsMovies extends AppConstants {
	/**
	 * Public, static and not final, so any code can reassign it. getConnectUtilAppName returns
	 * whatever it holds at call time. getZeroConfType, getConnectXMLCollectibleTagString and
	 * getCollectibleTableName return their own separate movie literals and would not follow such a
	 * reassignment.
	 */
	public static String CONNECT_UTIL_APP_NAME = "movie";
	
	private static final String LOG = AppConstantsMovies.class.getName();
	
	/**
	 * Returns the same text as getZeroConfName, but each method has its own literal, so renaming
	 * the app means editing both.
	 */
	@Override
	public String getAppPrettyName() {
		return "Film Shelf";
	}

	/**
	 * Returns a bare file name with no directory part, so any folder or path has to come from the
	 * caller.
	 */
	@Override
	public String getImportZipFileName() {
		return "clzmoviesdata.zip";
	}

	/**
	 * Holds the same text as the initial CONNECT_UTIL_APP_NAME but as an independent literal.
	 * Changing one does not change the other.
	 */
	@Override
	public String getZeroConfType() {
		return "movie";
	}

	@Override
	public String getZeroConfName() {
		return "Film Shelf";
	}

	/**
	 * Returns 1 while getZeroConfVersion returns 2. The two are separate constants, and neither is
	 * derived from the other, so bumping one leaves the other as it is.
	 */
	@Override
	public int getZeroConfTXTVers()
	{
		return 1;
	}

	@Override public int getZeroConfVersion() {
		return 2;
	}

	/**
	 * All the joined parts are compile-time constant strings, so the compiler folds them into one
	 * constant and no concatenation runs on each call. The result holds two top-level elements
	 * back to back with no single enclosing root: localizedtemplatetexts, which has section labels
	 * keyed by id, and then moviemetadata.
	 */
	@Override
	public String getLocalizedTemplateXML() {
		// Within moviemetadata the id values are unique but names and labels are not. Title
		// appears for dfLoanTitle, dfTitle and dfEpisodeTitle, and My Rating for both dfMyRating
		// and dfDynRating, so only the id tells fields apart. The tab and space runs sit between
		// elements and change no attribute value.
		return "<localizedtemplatetexts><field id=\"ttMovieDetails\" label=\"Movie Details\"/>" +
				"    <field id=\"ttProductDetails\" label=\"Edition Details\"/>" +
				"    <field id=\"ttPersonalDetails\" label=\"Personal Details\"/>" +
				"    <field id=\"ttCrew\" label=\"Crew\"/>    <field id=\"ttCast\" label=\"Cast\"/>" +
				"    <field id=\"ttImageLinkDetails\" label=\"Images\"/>" +
				"    <field id=\"ttEpisodeDetails\" label=\"Episodes\"/>" +
				"    <field id=\"ttFirst\" label=\"First\"/>" +
				"    <field id=\"ttPrev\" label=\"Previous\"/>" +
				"    <field id=\"ttUp\" label=\"Up\"/>" +
				"    <field id=\"ttNext\" label=\"Next\"/>" +
				"    <field id=\"ttLast\" label=\"Last\"/>" +
				"    <field id=\"ttStories\" label=\"Stories\"/>" +
				"</localizedtemplatetexts>" +
				"<moviemetadata>" +
				"\t<field name=\"Index\" id=\"dfIndex\" label=\"Index\"/>" +
				"    <field name=\"Loaned To\" id=\"dfLoaner\" label=\"Loaned To\"/>" +
				"    <field name=\"Loan Date\" id=\"dfLoanDate\" label=\"Loan Date\"/>" +
				"    <field name=\"Due Date\" id=\"dfDueDate\" label=\"Due Date\"/>" +
				"    <field name=\"Overdue\" id=\"dfIsOverdue\" label=\"Overdue\"/>" +
				"    <field name=\"Return Date\" id=\"dfReturnDate\" label=\"Return Date\"/>" +
				"    <field name=\"Loan Notes\" id=\"dfLoanNotes\" label=\"Loan Notes\"/>" +
				"    <field name=\"Loaned To Email\" id=\"dfLoanEmail\" label=\"Loaned To Email\"/>" +
				"    <field name=\"Loaned To Address\" id=\"dfLoanAddress\" label=\"Loaned To Address\"/>" +
				"    <field name=\"Title\" id=\"dfLoanTitle\" label=\"Title\"/>" +
				"    <field name=\"Title\" id=\"dfTitle\" label=\"Title\"/>" +
				"    <field name=\"Title Sort\" id=\"dfTitleSort\" label=\"Title Sort\"/>" +
				"    <field name=\"Title Extension\" id=\"dfTitleExtension\" label=\"Title Extension\"/>" +
				"    <field name=\"Collection Status\" id=\"dfCollectionStatus\" label=\"Collection Status\"/>" +
				"    <field name=\"Plot\" id=\"dfPlot\" label=\"Plot\"/>" +
				"    <field name=\"Running Time\" id=\"dfRunTime\" label=\"Running Time\"/>" +
				"    <field name=\"No. of Disks/Tapes\" id=\"dfNrItems\" label=\"No. of Disks/Tapes\"/>" +
				"    <field name=\"Barcode\" id=\"dfUPC\" label=\"Barcode\"/>" +
				"    <field name=\"Movie Release Date\" id=\"dfReleaseDate\" label=\"Movie Release Date\"/>" +
				"    <field name=\"Release Date\" id=\"dfDVDReleaseDate\" label=\"Release Date\"/>" +
				"    <field name=\"IMDb Number\" id=\"dfIMDBNumber\" label=\"IMDb Number\"/>" +
				"    <field name=\"IMDb Rating\" id=\"dfIMDBRating\" label=\"IMDb Rating\"/>" +
				"    <field name=\"TMDb ID\" id=\"dfMovieDbID\" label=\"TMDb ID\"/>" +
				"    <field name=\"Color\" id=\"dfColor\" label=\"Color\"/>" +
				"    <field name=\"Layers\" id=\"dfLayers\" label=\"Layers\"/>" +
				"    <field name=\"Front Cover\" id=\"dfCoverFront\" label=\"Front Cover\"/>" +
				"    <field name=\"Back Cover\" id=\"dfCoverBack\" label=\"Back Cover\"/>" +
				"    <field name=\"Movie Poster\" id=\"dfMoviePoster\" label=\"Movie Poster\"/>" +
				"    <field name=\"Backdrop\" id=\"dfBackDrop\" label=\"Backdrop\"/>" +
				"    <field name=\"My Rating\" id=\"dfMyRating\" label=\"My Rating\"/>" +
				"    <field name=\"Seen It\" id=\"dfSeenIt\" label=\"Seen It\"/>" +
				"    <field name=\"Viewing Date\" id=\"dfSeenWhen\" label=\"Viewing Date\"/>" +
				"    <field name=\"Viewing Year\" id=\"dfSeenYear\" label=\"Viewing Year\"/>" +
				"    <field name=\"Seen Where\" id=\"dfSeenWhere\" label=\"Seen Where\"/>" +
				"    <field name=\"Purchase Date\" id=\"dfPurchaseDate\" label=\"Purchase Date\"/>" +
				"    <field name=\"Purchase Year\" id=\"dfPurchaseYear\" label=\"Purchase Year\"/>" +
				"    <field name=\"Purchase Price\" id=\"dfPurchasePrice\" label=\"Purchase Price\"/>" +
				"    <field name=\"Location\" id=\"dfLocation\" label=\"Location\"/>" +
				"    <field name=\"Starting Position\" id=\"dfStartPos\" label=\"Starting Position\"/>" +
				"    <field name=\"Tape Speed\" id=\"dfTapeSpeed\" label=\"Tape Speed\"/>" +
				"    <field name=\"Notes\" id=\"dfNotes\" label=\"Notes\"/>" +
				"    <field name=\"Links\" id=\"dfLinks\" label=\"Links\"/>" +
				"    <field name=\"Movie Files\" id=\"dfMovieLinks\" label=\"Movie Files\"/>" +
				"    <field name=\"Image Files\" id=\"dfImageLinks\" label=\"Image Files\"/>" +
				"    <field name=\"Other Files\" id=\"dfOtherLinks\" label=\"Other Files\"/>" +
				"    <field name=\"Trailer URLs\" id=\"dfLinkTrailers\" label=\"Trailer URLs\"/>" +
				"    <field name=\"Trailer Files\" id=\"dfTrailerFiles\" label=\"Trailer Files\"/>" +
				"    <field name=\"Quantity\" id=\"dfQuantity\" label=\"Quantity\"/>" +
				"    <field name=\"Nr. Discs\" id=\"dfNrDiscs\" label=\"Nr. Discs\"/>" +
				"    <field name=\"Current Value\" id=\"dfCurrentValue\" label=\"Current Value\"/>" +
				"    <field name=\"Storage Device\" id=\"dfStorageDevice\" label=\"Storage Device\"/>" +
				"    <field name=\"Slot\" id=\"dfStorageSlot\" label=\"Slot\"/>" +
				"    <field name=\"Episodes\" id=\"dfEpisodes\" label=\"Episodes\"/>" +
				"    <field name=\"Chapters\" id=\"dfChapters\" label=\"Chapters\"/>" +
				"    <field name=\"Extra Features\" id=\"dfExtraFeatures\" label=\"Extra Features\"/>" +
				"    <field name=\"Actor\" id=\"dfActor\" label=\"Actor\"/>" +
				"    <field name=\"Genre\" id=\"dfGenre\" label=\"Genre\"/>" +
				"    <field name=\"Director\" id=\"dfDirector\" label=\"Director\"/>" +
				"    <field name=\"Edition\" id=\"dfEdition\" label=\"Edition\"/>" +
				"    <field name=\"Movie Release Year\" id=\"dfReleaseYear\" label=\"Movie Release Year\"/>" +
				"    <field name=\"Format\" id=\"dfFormat\" label=\"Format\"/>" +
				"    <field name=\"Region\" id=\"dfRegion\" label=\"Region\"/>" +
				"    <field name=\"Release Year\" id=\"dfDVDReleaseYear\" label=\"Release Year\"/>" +
				"    <field name=\"Series\" id=\"dfSeries\" label=\"Series\"/>" +
				"    <field name=\"Box set\" id=\"dfBoxSet\" label=\"Box set\"/>" +
				"    <field name=\"Audience Rating\" id=\"dfMPAARating\" label=\"Audience Rating\"/>" +
				"    <field name=\"Studio\" id=\"dfStudio\" label=\"Studio\"/>" +
				"    <field name=\"Distributor\" id=\"dfDistributor\" label=\"Distributor\"/>" +
				"    <field name=\"Extras\" id=\"dfExtras\" label=\"Extras\"/>" +
				"    <field name=\"Country\" id=\"dfCountry\" label=\"Country\"/>" +
				"    <field name=\"Language\" id=\"dfLanguage\" label=\"Language\"/>" +
				"    <field name=\"Plot Language\" id=\"dfPlotLanguage\" label=\"Plot Language\"/>" +
				"    <field name=\"Original Title\" id=\"dfOriginalTitle\" label=\"Original Title\"/>" +
				"    <field name=\"Screen Ratio\" id=\"dfRatio\" label=\"Screen Ratio\"/>" +
				"    <field name=\"Packaging\" id=\"dfPackage\" label=\"Packaging\"/>" +
				"    <field name=\"Subtitles\" id=\"dfSubtitles\" label=\"Subtitles\"/>" +
				"    <field name=\"Audio Tracks\" id=\"dfAudio\" label=\"Audio Tracks\"/>" +
				"    <field name=\"Store\" id=\"dfStore\" label=\"Store\"/>" +
				"    <field name=\"Owner\" id=\"dfOwner\" label=\"Owner\"/>" +
				"    <field name=\"Tape Label\" id=\"dfTapeLabel\" label=\"Tape Label\"/>" +
				"    <field name=\"Condition\" id=\"dfCondition\" label=\"Condition\"/>" +
				"    <field name=\"Tags\" id=\"dfTags\" label=\"Tags\"/>" +
				"    <field name=\"Producer\" id=\"dfProducer\" label=\"Producer\"/>" +
				"    <field name=\"Writer\" id=\"dfWriter\" label=\"Writer\"/>" +
				"    <field name=\"Cinematography\" id=\"dfCamera\" label=\"Cinematography\"/>" +
				"    <field name=\"Musician\" id=\"dfMusic\" label=\"Musician\"/>" +
				"    <field name=\"User Credit 1\" id=\"dfUserCredit1\" label=\"User Credit 1\"/>" +
				"    <field name=\"User Credit 2\" id=\"dfUserCredit2\" label=\"User Credit 2\"/>" +
				"    <field name=\"Features\" id=\"dfFeatures\" label=\"Features\"/>" +
				"    <field name=\"Title\" id=\"dfEpisodeTitle\" label=\"Title\"/>" +
				"    <field name=\"Disc No.\" id=\"dfEpisodeDiscNr\" label=\"Disc No.\"/>" +
				"    <field name=\"Plot\" id=\"dfEpisodePlot\" label=\"Plot\"/>" +
				"    <field name=\"Running Time\" id=\"dfEpisodeRunTime\" label=\"Running Time\"/>" +
				"    <field name=\"First Air Date\" id=\"dfEpisodeFirstAirDate\" label=\"First Air Date\"/>" +
				"    <field name=\"Sequence No\" id=\"dfEpisodeSequenceNr\" label=\"Sequence No\"/>" +
				"    <field name=\"Movie Link\" id=\"dfEpisodeMovieLink\" label=\"Movie Link\"/>" +
				"    <field name=\"Internet Link\" id=\"dfEpisodeLink\" label=\"Internet Link\"/>" +
				"    <field name=\"Image Link\" id=\"dfEpisodeImageLink\" label=\"Image Link\"/>" +
				"    <field name=\"IMDB Number\" id=\"dfEpisodeIMDBNumber\" label=\"IMDB Number\"/>" +
				"    <field name=\"Seen It\" id=\"dfEpisodeSeenIt\" label=\"Seen It\"/>" +
				"    <field name=\"Viewing Date\" id=\"dfEpisodeSeenWhen\" label=\"Viewing Date\"/>" +
				"    <field name=\"Seen Where\" id=\"dfEpisodeSeenWhere\" label=\"Seen Where\"/>" +
				"    <field name=\"Disc No.\" id=\"strDiscNr\" label=\"Disc No.\"/>" +
				"    <field name=\"Number Of Episodes\" id=\"strNrEpisodes\" label=\"Number Of Episodes\"/>" +
				"    <field name=\"User Lookup 1\" id=\"dfUserLookup1\" label=\"User Lookup 1\"/>" +
				"    <field name=\"User Lookup 2\" id=\"dfUserLookup2\" label=\"User Lookup 2\"/>" +
				"    <field name=\"User Text 1\" id=\"dfUserText1\" label=\"User Text 1\"/>" +
				"    <field name=\"User Text 2\" id=\"dfUserText2\" label=\"User Text 2\"/>" +
				"    <field name=\"In Collection (0/1)\" id=\"dfInCollectionBit\" label=\"In Collection (0/1)\"/>" +
				"    <field name=\"ID\" id=\"dfID\" label=\"ID\"/>" +
				"    <field name=\"Last Modified\" id=\"dfLastModified\" label=\"Last Modified\"/>" +
				"    <field name=\"Thumbnail\" id=\"dfThumbFilePath\" label=\"Thumbnail\"/>" +
				"    <field name=\"Last Submission Date\" id=\"dfSubmissionDate\" label=\"Last Submission Date\"/>" +
				"    <field name=\"Clz Movie ID\" id=\"dfBPMovieID\" label=\"Clz Movie ID\"/>" +
				"    <field name=\"Clz Media ID\" id=\"dfBPMediaID\" label=\"Clz Media ID\"/>" +
				"    <field name=\"BPOnline Movie Last Received Revision\" id=\"dfBPMovieLastReceivedRevision\" label=\"BPOnline Movie Last Received Revision\"/>" +
				"    <field name=\"BPOnline Media Last Received Revision\" id=\"dfBPMediaLastReceivedRevision\" label=\"BPOnline Media Last Received Revision\"/>" +
				"    <field name=\"Title First Letter\" id=\"dfDynTitleLetter\" label=\"Title First Letter\"/>" +
				"    <field name=\"My Rating\" id=\"dfDynRating\" label=\"My Rating\"/>" +
				"\t</moviemetadata>";
	}
	
	/**
	 * Returns only a moviemetadata element, and its field list is not identical to the one in
	 * getLocalizedTemplateXML. It adds dfViewingDate, whose name is Due Date but whose label is
	 * Viewing Date, and it uses the id dfTag where the other list has dfTags. Editing a field in
	 * one string leaves the other string as it was.
	 */
	@Override
	public String getTemplateMetadataXML() {
		
		// The first literal holds every field up to Purchase Price on one line and ends in a
		// space. The rest come one per literal with leading spaces. All of this whitespace falls
		// between elements, outside any attribute value.
		return "<moviemetadata><field name=\"Index\" id=\"dfIndex\" label=\"Index\"/><field name=\"Loaned To\" id=\"dfLoaner\" label=\"Loaned To\"/><field name=\"Loan Date\" id=\"dfLoanDate\" label=\"Loan Date\"/><field name=\"Due Date\" id=\"dfDueDate\" label=\"Due Date\"/><field name=\"Due Date\" id=\"dfViewingDate\" label=\"Viewing Date\"/><field name=\"Overdue\" id=\"dfIsOverdue\" label=\"Overdue\"/><field name=\"Return Date\" id=\"dfReturnDate\" label=\"Return Date\"/><field name=\"Loan Notes\" id=\"dfLoanNotes\" label=\"Loan Notes\"/><field name=\"Loaned To Email\" id=\"dfLoanEmail\" label=\"Loaned To Email\"/><field name=\"Loaned To Address\" id=\"dfLoanAddress\" label=\"Loaned To Address\"/><field name=\"Title\" id=\"dfLoanTitle\" label=\"Title\"/><field name=\"Title\" id=\"dfTitle\" label=\"Title\"/><field name=\"Title Sort\" id=\"dfTitleSort\" label=\"Title Sort\"/><field name=\"Title Extension\" id=\"dfTitleExtension\" label=\"Title Extension\"/><field name=\"Collection Status\" id=\"dfCollectionStatus\" label=\"Collection Status\"/><field name=\"Plot\" id=\"dfPlot\" label=\"Plot\"/><field name=\"Running Time\" id=\"dfRunTime\" label=\"Running Time\"/><field name=\"No. of Disks/Tapes\" id=\"dfNrItems\" label=\"No. of Disks/Tapes\"/><field name=\"Barcode\" id=\"dfUPC\" label=\"Barcode\"/><field name=\"Movie Release Date\" id=\"dfReleaseDate\" label=\"Movie Release Date\"/><field name=\"Release Date\" id=\"dfDVDReleaseDate\" label=\"Release Date\"/><field name=\"IMDb Number\" id=\"dfIMDBNumber\" label=\"IMDb Number\"/><field name=\"IMDb Rating\" id=\"dfIMDBRating\" label=\"IMDb Rating\"/><field name=\"TMDb ID\" id=\"dfMovieDbID\" label=\"TMDb ID\"/><field name=\"Color\" id=\"dfColor\" label=\"Color\"/><field name=\"Layers\" id=\"dfLayers\" label=\"Layers\"/><field name=\"Front Cover\" id=\"dfCoverFront\" label=\"Front Cover\"/><field name=\"Back Cover\" id=\"dfCoverBack\" label=\"Back Cover\"/><field name=\"Movie Poster\" id=\"dfMoviePoster\" label=\"Movie Poster\"/><field name=\"Backdrop\" id=\"dfBackDrop\" label=\"Backdrop\"/><field name=\"My Rating\" id=\"dfMyRating\" label=\"My Rating\"/><field name=\"Seen It\" id=\"dfSeenIt\" label=\"Seen It\"/><field name=\"Viewing Date\" id=\"dfSeenWhen\" label=\"Viewing Date\"/><field name=\"Viewing Year\" id=\"dfSeenYear\" label=\"Viewing Year\"/><field name=\"Seen Where\" id=\"dfSeenWhere\" label=\"Seen Where\"/><field name=\"Purchase Date\" id=\"dfPurchaseDate\" label=\"Purchase Date\"/><field name=\"Purchase Year\" id=\"dfPurchaseYear\" label=\"Purchase Year\"/><field name=\"Purchase Price\" id=\"dfPurchasePrice\" label=\"Purchase Price\"/> " +
				"<field name=\"Location\" id=\"dfLocation\" label=\"Location\"/>" +
				"                <field name=\"Starting Position\" id=\"dfStartPos\" label=\"Starting Position\"/>" +
				"                <field name=\"Tape Speed\" id=\"dfTapeSpeed\" label=\"Tape Speed\"/>" +
				"                <field name=\"Notes\" id=\"dfNotes\" label=\"Notes\"/>" +
				"                <field name=\"Links\" id=\"dfLinks\" label=\"Links\"/>" +
				"                <field name=\"Movie Files\" id=\"dfMovieLinks\" label=\"Movie Files\"/>" +
				"                <field name=\"Image Files\" id=\"dfImageLinks\" label=\"Image Files\"/>" +
				"                <field name=\"Other Files\" id=\"dfOtherLinks\" label=\"Other Files\"/>" +
				"                <field name=\"Trailer URLs\" id=\"dfLinkTrailers\" label=\"Trailer URLs\"/>" +
				"                <field name=\"Trailer Files\" id=\"dfTrailerFiles\" label=\"Trailer Files\"/>" +
				"                <field name=\"Quantity\" id=\"dfQuantity\" label=\"Quantity\"/>" +
				"                <field name=\"Nr. Discs\" id=\"dfNrDiscs\" label=\"Nr. Discs\"/>" +
				"                <field name=\"Current Value\" id=\"dfCurrentValue\" label=\"Current Value\"/>" +
				"                <field name=\"Storage Device\" id=\"dfStorageDevice\" label=\"Storage Device\"/>" +
				"                <field name=\"Slot\" id=\"dfStorageSlot\" label=\"Slot\"/>" +
				"                <field name=\"Episodes\" id=\"dfEpisodes\" label=\"Episodes\"/>" +
				"                <field name=\"Chapters\" id=\"dfChapters\" label=\"Chapters\"/>" +
				"                <field name=\"Extra Features\" id=\"dfExtraFeatures\" label=\"Extra Features\"/>" +
				"                <field name=\"Actor\" id=\"dfActor\" label=\"Actor\"/>" +
				"                <field name=\"Genre\" id=\"dfGenre\" label=\"Genre\"/>" +
				"                <field name=\"Director\" id=\"dfDirector\" label=\"Director\"/>" +
				"                <field name=\"Edition\" id=\"dfEdition\" label=\"Edition\"/>" +
				"                <field name=\"Movie Release Year\" id=\"dfReleaseYear\" label=\"Movie Release Year\"/>" +
				"                <field name=\"Format\" id=\"dfFormat\" label=\"Format\"/>" +
				"                <field name=\"Region\" id=\"dfRegion\" label=\"Region\"/>" +
				"                <field name=\"Release Year\" id=\"dfDVDReleaseYear\" label=\"Release Year\"/>" +
				"                <field name=\"Series\" id=\"dfSeries\" label=\"Series\"/>" +
				"                <field name=\"Box set\" id=\"dfBoxSet\" label=\"Box set\"/>" +
				"                <field name=\"Audience Rating\" id=\"dfMPAARating\" label=\"Audience Rating\"/>" +
				"                <field name=\"Studio\" id=\"dfStudio\" label=\"Studio\"/>" +
				"                <field name=\"Distributor\" id=\"dfDistributor\" label=\"Distributor\"/>" +
				"                <field name=\"Extras\" id=\"dfExtras\" label=\"Extras\"/>" +
				"                <field name=\"Country\" id=\"dfCountry\" label=\"Country\"/>" +
				"                <field name=\"Language\" id=\"dfLanguage\" label=\"Language\"/>" +
				"                <field name=\"Plot Language\" id=\"dfPlotLanguage\" label=\"Plot Language\"/>" +
				"                <field name=\"Original Title\" id=\"dfOriginalTitle\" label=\"Original Title\"/>" +
				"                <field name=\"Screen Ratio\" id=\"dfRatio\" label=\"Screen Ratio\"/>" +
				"                <field name=\"Packaging\" id=\"dfPackage\" label=\"Packaging\"/>" +
				"                <field name=\"Subtitles\" id=\"dfSubtitles\" label=\"Subtitles\"/>" +
				"                <field name=\"Audio Tracks\" id=\"dfAudio\" label=\"Audio Tracks\"/>" +
				"                <field name=\"Store\" id=\"dfStore\" label=\"Store\"/>" +
				"                <field name=\"Owner\" id=\"dfOwner\" label=\"Owner\"/>" +
				"                <field name=\"Tape Label\" id=\"dfTapeLabel\" label=\"Tape Label\"/>" +
				"                <field name=\"Condition\" id=\"dfCondition\" label=\"Condition\"/>" +
				"                <field name=\"Tags\" id=\"dfTag\" label=\"Tags\"/>" +
				"                <field name=\"Producer\" id=\"dfProducer\" label=\"Producer\"/>" +
				"                <field name=\"Writer\" id=\"dfWriter\" label=\"Writer\"/>" +
				"                <field name=\"Cinematography\" id=\"dfCamera\" label=\"Cinematography\"/>" +
				"                <field name=\"Musician\" id=\"dfMusic\" label=\"Musician\"/>" +
				"                <field name=\"User Credit 1\" id=\"dfUserCredit1\" label=\"User Credit 1\"/>" +
				"                <field name=\"User Credit 2\" id=\"dfUserCredit2\" label=\"User Credit 2\"/>" +
				"                <field name=\"Features\" id=\"dfFeatures\" label=\"Features\"/>" +
				"                <field name=\"Title\" id=\"dfEpisodeTitle\" label=\"Title\"/>" +
				"                <field name=\"Disc No.\" id=\"dfEpisodeDiscNr\" label=\"Disc No.\"/>" +
				"                <field name=\"Plot\" id=\"dfEpisodePlot\" label=\"Plot\"/>" +
				"                <field name=\"Running Time\" id=\"dfEpisodeRunTime\" label=\"Running Time\"/>" +
				"                <field name=\"First Air Date\" id=\"dfEpisodeFirstAirDate\" label=\"First Air Date\"/>" +
				"                <field name=\"Sequence No\" id=\"dfEpisodeSequenceNr\" label=\"Sequence No\"/>" +
				"                <field name=\"Movie Link\" id=\"dfEpisodeMovieLink\" label=\"Movie Link\"/>" +
				"                <field name=\"Internet Link\" id=\"dfEpisodeLink\" label=\"Internet Link\"/>" +
				"                <field name=\"Image Link\" id=\"dfEpisodeImageLink\" label=\"Image Link\"/>" +
				"                <field name=\"IMDB Number\" id=\"dfEpisodeIMDBNumber\" label=\"IMDB Number\"/>" +
				"                <field name=\"Seen It\" id=\"dfEpisodeSeenIt\" label=\"Seen It\"/>" +
				"                <field name=\"Viewing Date\" id=\"dfEpisodeSeenWhen\" label=\"Viewing Date\"/>" +
				"                <field name=\"Seen Where\" id=\"dfEpisodeSeenWhere\" label=\"Seen Where\"/>" +
				"                <field name=\"Disc No.\" id=\"strDiscNr\" label=\"Disc No.\"/>" +
				"                <field name=\"Number Of Episodes\" id=\"strNrEpisodes\" label=\"Number Of Episodes\"/>" +
				"                <field name=\"User Lookup 1\" id=\"dfUserLookup1\" label=\"User Lookup 1\"/>" +
				"                <field name=\"User Lookup 2\" id=\"dfUserLookup2\" label=\"User Lookup 2\"/>" +
				"                <field name=\"User Text 1\" id=\"dfUserText1\" label=\"User Text 1\"/>" +
				"                <field name=\"User Text 2\" id=\"dfUserText2\" label=\"User Text 2\"/>" +
				"                <field name=\"In Collection (0/1)\" id=\"dfInCollectionBit\" label=\"In Collection (0/1)\"/>" +
				"                <field name=\"ID\" id=\"dfID\" label=\"ID\"/>" +
				"                <field name=\"Last Modified\" id=\"dfLastModified\" label=\"Last Modified\"/>" +
				"                <field name=\"Thumbnail\" id=\"dfThumbFilePath\" label=\"Thumbnail\"/>" +
				"                <field name=\"Last Submission Date\" id=\"dfSubmissionDate\" label=\"Last Submission Date\"/>" +
				"                <field name=\"Clz Movie ID\" id=\"dfBPMovieID\" label=\"Clz Movie ID\"/>" +
				"                <field name=\"Clz Media ID\" id=\"dfBPMediaID\" label=\"Clz Media ID\"/>" +
				"                <field name=\"BPOnline Movie Last Received Revision\" id=\"dfBPMovieLastReceivedRevision\" label=\"BPOnline Movie Last Received Revision\"/>" +
				"                <field name=\"BPOnline Media Last Received Revision\" id=\"dfBPMediaLastReceivedRevision\" label=\"BPOnline Media Last Received Revision\"/>" +
				"                <field name=\"Title First Letter\" id=\"dfDynTitleLetter\" label=\"Title First Letter\"/>" +
				"                <field name=\"My Rating\" id=\"dfDynRating\" label=\"My Rating\"/>" +
				"                </moviemetadata>";
	}
	
	/**
	 * The four help-link Uri methods further down repeat this prefix in their own literals instead
	 * of building on this method, so moving the manual means updating each of them as well.
	 */
	@Override
	public String getManualURL() {
		return "https://www.vendor.example/movie/movies-app/manual/android";
	}
	
	/**
	 * Returned as a plain address string with no mailto scheme in front of it, so a caller that
	 * wants a mail link has to add the scheme itself.
	 */
	@Override
	public String getSupportEmailAddress() {
		return "support@vendor.example";
	}
	
	/**
	 * Returns a different name from getAppPrettyName. The two are independent literals and do not
	 * track each other.
	 */
	@Override
	public String getDesktopAppName() {
		return "Movie Collector";
	}
	
	/**
	 * Returned as a String, unlike the help links further down, which come back already parsed
	 * into Uri objects.
	 */
	@Override
	public String getDesktopAppUrl() {
		return "https://www.vendor.example/movie";
	}
	
	/**
	 * The singular and plural forms are separate literals rather than the plural being built by
	 * appending a suffix, so irregular plural words need no special handling here.
	 */
	@Override
	public String getCollectibleName() {
		return "Movie";
	}
	
	@Override
	public String getCollectibleNamePlural() {
		return "Movies";
	}
	
	/**
	 * Capitalised, while getConnectUtilAppName returns the lower-case movie. The two strings
	 * differ only in case, so String.equals treats them as unequal.
	 */
	@Override
	public String getConnectSyncAppName() {
		return "Movie";
	}

	/**
	 * Returns the same text as getCollectibleTemplateListString, and getConnectXMLInfoTagString
	 * matches getCollectibleTemplateInfoString. Each pair uses separate literals, so keeping them
	 * in step is a manual edit.
	 */
	@Override
	public String getConnectXMLListTagString() {
		return "movielist";
	}

	/**
	 * Singular lower-case tag. The same text comes back from getZeroConfType and
	 * getCollectibleTableName, but the literals are independent.
	 */
	@Override
	public String getConnectXMLCollectibleTagString() {
		return "movie";
	}

	@Override
	public String getConnectXMLInfoTagString() {
		return "movieinfo";
	}

	/**
	 * The only getter here that returns a field rather than a literal. Its result follows any
	 * reassignment of CONNECT_UTIL_APP_NAME, and it is null if that field has been set to null.
	 */
	@Override
	public String getConnectUtilAppName() {
		return CONNECT_UTIL_APP_NAME;
	}

	/**
	 * A fixed integer. Nothing in this class increments it or derives it from getCoreDataRevision
	 * or getCurrentDatabaseSchemaVersion, so a new value has to be written here by hand.
	 */
	@Override
	public int getCloudV2FieldSetVersion()
	{
		return 12;
	}

	@Override
	public String getCollectibleTemplateInfoString() {
		return "movieinfo";
	}
	
	@Override
	public String getCollectibleTemplateListString() {
		return "movielist";
	}
	
	/**
	 * Returns 5 as a plain constant, independent of the other version getters in this class.
	 */
	@Override
	public int getCoreDataRevision()
	{
		return 5;
	}

	/**
	 * Returned as a String with no trailing slash, so a caller that appends a path must supply the
	 * separating slash itself.
	 */
	@Override
	public String getCloudV2SyncURL()
	{
		return "https://moviesync.vendor.example";
	}
	
	/**
	 * Kept as its own literal, so editing it does not alter the XML tag or CONNECT_UTIL_APP_NAME,
	 * which currently share the same text.
	 */
	@Override
	public String getCollectibleTableName() {
		return "movie";
	}

	/**
	 * Uri.parse does no validation and builds a new Uri on each call. These help links share the
	 * manual prefix and differ only in their final topic segment.
	 */
	@Override
	public Uri getCloudV2DifferentAccountSupportURL() {
		return Uri.parse("https://www.vendor.example/movie/movies-app/manual/android/topic/different-clz-account");
	}

	@Override
	public Uri getCloudV2ClearDatabaseSupportURL() {
		return Uri.parse("https://www.vendor.example/movie/movies-app/manual/android/topic/cleared-collection");
	}

	@Override
	public Uri getCloudV2MigrationSupportURL() {
		return Uri.parse("https://www.vendor.example/movie/movies-app/manual/android/topic/warning-sync-old-way");
	}

	/**
	 * Follows the same pattern as the links above: a fresh Uri parsed from a literal, with the
	 * topic as the last path segment.
	 */
	@Override
	public Uri getManualWarningDirectExportNoSyncURL() {
		return Uri.parse("https://www.vendor.example/movie/movies-app/manual/android/topic/warning-direct-export");
	}
	
	/**
	 * Plural, unlike the singular movie used for the tag, table and zero-conf getters. Mixing the
	 * two up would produce a different string.
	 */
	@Override
	public String getCloudURLAppExtension() {
		return "movies";
	}

	/**
	 * Points at a topic page under the same manual prefix as the other help links and is parsed
	 * anew on each call.
	 */
	@Override
	public Uri getCloudManualURL() {
		return Uri.parse("https://www.vendor.example/movie/movies-app/manual/android/topic/sync-2-0");
	}

	/**
	 * Builds a new ArrayList on every call, so a caller may add, remove or sort entries without
	 * affecting later calls or other callers.
	 */
	@Override
	public List<String> getStandardManagePickListFavorites()
	{
		List<String> list = new ArrayList<>();
		// The order of these add calls is the order callers see: boxset, then format, then
		// location. All three are lower case with no spaces.
		list.add("boxset");
		list.add("format");
		list.add("location");
		return list;
	}

	public String getMissingBarcodeURLString()
	{
		return "https://core.vendor.example/xml/movies/missing.php";
	}

	/**
	 * Returns false unconditionally. It takes no arguments, so the answer cannot vary from one
	 * item to the next.
	 */
	@Override
	public boolean shouldTakeMediaIdIntoAccountWhenAdding() {
		return false;
	}

	/**
	 * A fixed integer whose value is not tied to getCoreDataRevision or getCloudV2FieldSetVersion.
	 * Raising one does not raise the others.
	 */
	@Override
	public int getCurrentDatabaseSchemaVersion() {
		return 23;
	}

	/**
	 * The bounded wildcard accepts only subclasses of AddAutoActivity, so returning a class
	 * outside that hierarchy fails to compile. A class literal is returned rather than an
	 * instance, which leaves creating and starting the activity, for example through an Intent, to
	 * the caller.
	 */
	@Override
	public Class<? extends AddAutoActivity> getAddAutoClass() {
		return AddAutoActivityMovies.class;
	}

    /**
     * Same pattern, bounded to IAPActivity. The subclass name ends in Movie, not Movies, unlike
     * the other activity subclasses here.
     */
    @Override
    public Class<? extends IAPActivity> getIapActivityClass() {
        return IAPActivityMovie.class;
    }

	/**
	 * Returns the movie subclass where code typed against EditActivity expects a Class, and the
	 * compiler checks the inheritance.
	 */
	@Override
	public Class<? extends EditActivity> getEditActivityClass() {
		return EditActivityMovies.class;
	}

	/**
	 * Bounded to EditMultipleActivity, and the returned class must extend it.
	 */
	@Override
	public Class<? extends EditMultipleActivity> getEditMultipleActivityClass() {
		return EditMultipleActivityMovies.class;
	}

	/**
	 * The base type is spelled PreFillActivity while the subclass is PrefillActivityMovies, so
	 * each name has to be written exactly as declared.
	 */
	@Override
	public Class<? extends PreFillActivity> getPrefillActivityClass() {
		return PrefillActivityMovies.class;
	}

	/**
	 * This URL and getSubmitToCoreUploadCoverUrlString share a host and a path prefix and differ
	 * only in the last segment. getMissingBarcodeURLString uses the same host under a different
	 * path.
	 */
	@Override
	public String getSubmitToCoreUrlString()
	{
		return "https://core.vendor.example/api/movies/submit";
	}

	@Override
	public String getSubmitToCoreUploadCoverUrlString()
	{
		return "https://core.vendor.example/api/movies/upload";
	}

	/**
	 * Bounded to ManagePickListsActivity. getStandardManagePickListFavorites supplies the default
	 * entries as a separate list.
	 */
	@Override
	public Class<? extends ManagePickListsActivity> getManagePickListsActivityClass() {
		return ManagePickListsActivityMovies.class;
	}

	/**
	 * Returned as a literal string, so every build of this class carries the same client id.
	 * Google Sign-In takes such a server client id when requesting an ID token or a server auth
	 * code.
	 */
	@Override
	public String getSignUpWithGoogleServerClientId()
	{
		return "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
	}

	/**
	 * Written on one line but behaves like the other flag getters: a constant false with no input.
	 */
	@Override
	public boolean getBarcodeInputShouldShowIsbnInput() { return false; }

	/**
	 * Reports only the number. No comparison happens here, so whether the hundredth or the
	 * hundred-and-first item is the first one refused depends on how callers compare against 100.
	 */
	@Override
	public int getFreeModeMaxCollectibles()
	{
		return 100;
	}
}
