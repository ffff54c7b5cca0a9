/*
 * Builds the fixed set of folders that movies can be grouped by and exposes it through the
 * properties that FolderProvider declares. Each folder is a single object in the companion,
 * created once when the class is first used, before any instance property reads it, so every
 * FolderProviderMovies instance shares the same folder objects. Lookup folders pair a key and
 * labels with an entity class and sometimes a join class. Date folders come in year, month and day
 * triples over the same columns. The remaining kinds wrap one database field or rely on a
 * dedicated folder class. Adding a folder means declaring it in the companion and listing it in
 * allFolders, and in sortNameFolders or mostPopularFolders where it belongs.
 */
package com.renvinia.android

import com.renvinia.android.database.DateFolderMode
import com.renvinia.android.entity.AspectRatio
import com.renvinia.android.entity.AudienceRating
import com.renvinia.android.entity.AudioTrack
import com.renvinia.android.entity.BoxSet
import com.renvinia.android.entity.Cinematography
import com.renvinia.android.entity.Condition
import com.renvinia.android.entity.Country
import com.renvinia.android.entity.Director
import com.renvinia.android.entity.Distributor
import com.renvinia.android.entity.Edition
import com.renvinia.android.entity.Extra
import com.renvinia.android.entity.Format
import com.renvinia.android.entity.Genre
import com.renvinia.android.entity.Hdr
import com.renvinia.android.entity.Language
import com.renvinia.android.entity.LoanV2
import com.renvinia.android.entity.LoanerV2
import com.renvinia.android.entity.Location
import com.renvinia.android.entity.Musician
import com.renvinia.android.entity.Owner
import com.renvinia.android.entity.Packaging
import com.renvinia.android.entity.Producer
import com.renvinia.android.entity.Region
import com.renvinia.android.entity.Series
import com.renvinia.android.entity.StorageDevice
import com.renvinia.android.entity.Store
import com.renvinia.android.entity.Studio
import com.renvinia.android.entity.Subtitle
import com.renvinia.android.entity.Tag
import com.renvinia.android.entity.Writer
import com.renvinia.android.entity.manytomany.MovieAspectRatio
import com.renvinia.android.entity.manytomany.MovieAudioTrack
import com.renvinia.android.entity.manytomany.MovieCinematography
import com.renvinia.android.entity.manytomany.MovieDirector
import com.renvinia.android.entity.manytomany.MovieExtra
import com.renvinia.android.entity.manytomany.MovieFormat
import com.renvinia.android.entity.manytomany.MovieGenre
import com.renvinia.android.entity.manytomany.MovieHdr
import com.renvinia.android.entity.manytomany.MovieMusician
import com.renvinia.android.entity.manytomany.MovieProducer
import com.renvinia.android.entity.manytomany.MovieRegion
import com.renvinia.android.entity.manytomany.MovieStudio
import com.renvinia.android.entity.manytomany.MovieSubtitle
import com.renvinia.android.entity.manytomany.MovieTag
import com.renvinia.android.entity.manytomany.MovieWriter
import com.renvinia.android.folder.ActorFolder
import com.renvinia.android.folder.CollectionStatusFolder
import com.renvinia.android.folder.ColorFolder
import com.renvinia.android.folder.DBFieldBooleanFolder
import com.renvinia.android.folder.DBFieldDateFolder
import com.renvinia.android.folder.DBFieldIntegerFolder
import com.renvinia.android.folder.DBFieldTimestampDateFolder
import com.renvinia.android.folder.Folder
import com.renvinia.android.folder.IMDBFolder
import com.renvinia.android.folder.LayerFolder
import com.renvinia.android.folder.LoanerFolder
import com.renvinia.android.folder.LookupItemFolder
import com.renvinia.android.roboguice.FolderProvider

/**
 * Its properties are plain vals, so each list or set is built once per instance from the shared
 * companion folders and is not reassigned afterwards.
 */
class FolderProviderMovies : FolderProvider() {
	/**
	 * Left empty, so this provider names no folder for this set.
	 */
	override val sortTitleFolders: Set<Folder> = emptySet()

	/**
	 * Holds exactly the five folders built with the trailing null, true arguments. They are
	 * declared as LookupItemFolder in the companion, which is what lets this Set<LookupItemFolder>
	 * compile.
	 */
	override val sortNameFolders: Set<LookupItemFolder> =
		setOf(directorFolder, producerFolder, writerFolder, musicianFolder, cinematographerFolder)

	/**
	 * Every folder declared in the companion appears here exactly once, 52 in all, in the order
	 * given. Genre, format, director and IMDb come first, and the date-added triple comes last.
	 */
	override val allFolders: List<Folder> = listOf(
			genreFolder, formatFolder, directorFolder, imdbFolder,
			seenItFolder, seriesFolder, boxSetFolder, isTvSeriesFolder, collectionStatusFolder, releaseYearFolder,
			releaseMonthFolder, releaseDateFolder, editionReleaseYearFolder, editionReleaseMonthFolder,
			editionReleaseDateFolder, languageFolder, countryFolder, producerFolder, writerFolder, musicianFolder, cinematographerFolder,
			distributorFolder, studioFolder, audienceRatingFolder, storageDeviceFolder,
			loanerFolder, tagFolder, myRatingFolder, ownerFolder, storeFolder, packagingFolder,
			editionFolder, conditionFolder, aspectratioFolder, audioTrackFolder, hdrFolder, extraFolder, subtitleFolder, locationFolder, regionFolder, layerFolder, colorFolder,
			viewingDateYearFolder, viewingDateMonthFolder, viewingDateFolder,
			purchaseDateYearFolder, purchaseDateMonthFolder, purchaseDateFolder,
			actorFolder, addedYearFolder, addedMonthFolder, addedDateFolder
		)

	/**
	 * Five folders chosen from allFolders, so both lists point at the same shared objects.
	 */
	override val mostPopularFolders: List<Folder> =
		listOf(formatFolder, directorFolder, actorFolder, locationFolder, imdbFolder)

	/**
	 * Each constructor call starts with a short key string and then singular and plural labels,
	 * followed by arguments specific to the folder type.
	 */
	companion object {
		// Genre and format pass a join class from the manytomany package as the sixth argument.
		// They are declared as Folder, so they cannot join sortNameFolders without widening that
		// declared type.
		val genreFolder: Folder = LookupItemFolder("genre", "Genre", "Genres", "genre", Genre::class.java, MovieGenre::class.java)

		val formatFolder: Folder = LookupItemFolder("format", "Format", "Formats", "format", Format::class.java, MovieFormat::class.java)

		// Takes the same six arguments as genreFolder plus null and true. The producer, writer,
		// musician and cinematographer folders repeat this eight-argument form.
		val directorFolder: LookupItemFolder =
			LookupItemFolder("director", "Director", "Directors", "director", Director::class.java, MovieDirector::class.java, null, true)

		val imdbFolder: Folder = IMDBFolder("IMDB", "IMDb Rating", "IMDb Ratings")

		// After the field name seenIt, each label is followed by its own letter: "Seen" goes with
		// "a" and "Not Seen" with "b".
		val seenItFolder: Folder =
			DBFieldBooleanFolder("seenit", "Seen It", "Seen It", "seenIt", "Seen", "a", "Not Seen", "b")

		// Series, box set, language, country, distributor, audience rating, storage device, owner,
		// store, packaging, edition, condition and location pass only the lookup entity class,
		// with no manytomany join class.
		val seriesFolder: LookupItemFolder =
			LookupItemFolder("series", "Series", "Series", "series", Series::class.java)

		val boxSetFolder: LookupItemFolder =
			LookupItemFolder("boxset", "Box Set", "Box Sets", "boxset", BoxSet::class.java)

		// The letter pairing runs the other way from seenItFolder: the first label, "TV Series",
		// takes "b" and the second, "Movie", takes "a".
		val isTvSeriesFolder: DBFieldBooleanFolder =
			DBFieldBooleanFolder("istvseries", "Movie / TV Series", "Movie / TV Series", "isTvSeries", "TV Series", "b", "Movie", "a")

		// Built from only a key and two labels. The key is written in mixed case, unlike most keys
		// here.
		val collectionStatusFolder: CollectionStatusFolder = CollectionStatusFolder(
			"CollectionStatus",
			"Collection Status", "Collection Statuses"
		)

		// The three release folders read the same three column names and differ only in
		// DateFolderMode: YEAR, YEAR_MONTH or YEAR_MONTH_DAY. Renaming a column therefore means
		// changing all three, and the edition, viewing and purchase triples follow the same
		// pattern.
		val releaseYearFolder: DBFieldDateFolder =
			DBFieldDateFolder("releaseyear", "Release Year", "Release Years", "releaseDateYear", "releaseDateMonth", "releaseDateDay", DateFolderMode.YEAR)

		val releaseMonthFolder: DBFieldDateFolder =
			DBFieldDateFolder("releasemonth", "Release Month", "Release Months", "releaseDateYear", "releaseDateMonth", "releaseDateDay", DateFolderMode.YEAR_MONTH)

		val releaseDateFolder: DBFieldDateFolder =
			DBFieldDateFolder("releasedate", "Release Date", "Release Dates", "releaseDateYear", "releaseDateMonth", "releaseDateDay", DateFolderMode.YEAR_MONTH_DAY)

		val editionReleaseYearFolder: DBFieldDateFolder =
			DBFieldDateFolder(
				"editionreleaseyear",
				"Edition Release Year",
				"Edition Release Years",
				"editionReleaseYear", "editionReleaseMonth", "editionReleaseDay", DateFolderMode.YEAR
			)

		val editionReleaseMonthFolder: DBFieldDateFolder =
			DBFieldDateFolder(
				"editionreleasemonth",
				"Edition Release Month",
				"Edition Release Months",
				"editionReleaseYear",
				"editionReleaseMonth",
				"editionReleaseDay", DateFolderMode.YEAR_MONTH
			)

		val editionReleaseDateFolder: DBFieldDateFolder =
			DBFieldDateFolder(
				"editionreleasedate",
				"Edition Release Date",
				"Edition Release Dates",
				"editionReleaseYear", "editionReleaseMonth", "editionReleaseDay", DateFolderMode.YEAR_MONTH_DAY
			)

		val languageFolder: LookupItemFolder =
			LookupItemFolder("language", "Language", "Languages", "language", Language::class.java)

		val countryFolder: LookupItemFolder =
			LookupItemFolder("country", "Country", "Countries", "country", Country::class.java)

		val producerFolder: LookupItemFolder = LookupItemFolder(
			"producer",
			"Producer", "Producers", "producer", Producer::class.java, MovieProducer::class.java, null, true
		)

		val writerFolder: LookupItemFolder =
			LookupItemFolder("writer", "Writer", "Writers", "writer", Writer::class.java, MovieWriter::class.java, null, true)

		val musicianFolder: LookupItemFolder =
			LookupItemFolder("musician", "Musician", "Musician", "musician", Musician::class.java, MovieMusician::class.java, null, true)

		// The fourth argument, "cinematography", differs from the key "cinematographer", so the
		// key and the field string cannot be assumed equal when adding or renaming folders.
		val cinematographerFolder: LookupItemFolder =
			LookupItemFolder(
				"cinematographer",
				"Cinematographer",
				"Cinematographers", "cinematography", Cinematography::class.java, MovieCinematography::class.java, null, true
			)

		val distributorFolder: LookupItemFolder =
			LookupItemFolder("distributor", "Distributor", "Disctributors", "distributor", Distributor::class.java)

		val studioFolder: LookupItemFolder =
			LookupItemFolder("studio", "Studio", "Studios", "studio", Studio::class.java, MovieStudio::class.java)

		val audienceRatingFolder: LookupItemFolder =
			LookupItemFolder("audiencerating", "Audience Rating", "Audience Ratings", "audiencerating", AudienceRating::class.java)

		val storageDeviceFolder: LookupItemFolder =
			LookupItemFolder("storagedevice", "Storage Device", "Storage Devices", "storagedevice", StorageDevice::class.java)

		// Takes two entity classes, LoanV2 and LoanerV2, instead of a field name.
		val loanerFolder: LoanerFolder =
			LoanerFolder("loaner", "Loaner", "Loaners", LoanV2::class.java, LoanerV2::class.java)

		val tagFolder: LookupItemFolder =
			LookupItemFolder("tag", "Tag", "Tags", "tag", Tag::class.java, MovieTag::class.java)

		// Built from the myRating field, a false flag and the label "Unrated", whose use is
		// decided inside DBFieldIntegerFolder.
		val myRatingFolder: DBFieldIntegerFolder =
			DBFieldIntegerFolder("myrating", "My Rating", "My Ratings", "myRating", false, "Unrated")

		val ownerFolder: LookupItemFolder =
			LookupItemFolder("owner", "Owner", "Owners", "owner", Owner::class.java)

		val storeFolder: LookupItemFolder =
			LookupItemFolder("store", "Store", "Stores", "store", Store::class.java)

		val packagingFolder: LookupItemFolder =
			LookupItemFolder("packaging", "Packaging", "Packaging", "packaging", Packaging::class.java)

		val editionFolder: LookupItemFolder =
			LookupItemFolder("edition", "Edition", "Editions", "edition", Edition::class.java)

		val conditionFolder: LookupItemFolder =
			LookupItemFolder("condition", "Condition", "Conditions", "condition", Condition::class.java)

		val aspectratioFolder: LookupItemFolder =
			LookupItemFolder("aspectratio", "Screen Ratio", "Screen Ratios", "aspectratio", AspectRatio::class.java, MovieAspectRatio::class.java)

		val audioTrackFolder: LookupItemFolder =
			LookupItemFolder("audiotrack", "Audio Track", "Audio Tracks", "audiotrack", AudioTrack::class.java, MovieAudioTrack::class.java)

		val hdrFolder: LookupItemFolder =
			LookupItemFolder("hdr", "HDR", "HDR", "hdr", Hdr::class.java, MovieHdr::class.java)

		val extraFolder: LookupItemFolder =
			LookupItemFolder("extra", "Extra", "Extras", "extra", Extra::class.java, MovieExtra::class.java)

		val subtitleFolder: LookupItemFolder =
			LookupItemFolder("subtitle", "Subtitle", "Subtitles", "subtitle", Subtitle::class.java, MovieSubtitle::class.java)

		val locationFolder: LookupItemFolder =
			LookupItemFolder("location", "Location", "Locations", "location", Location::class.java)

		val regionFolder: LookupItemFolder =
			LookupItemFolder("region", "Region", "Regions", "region", Region::class.java, MovieRegion::class.java)

		// Layer, color and actor folders, like imdbFolder, take only a key and two labels. Their
		// behaviour therefore depends on their own classes rather than on arguments given here.
		val layerFolder: LayerFolder =
			LayerFolder("layers", "Layer", "Layers")

		val colorFolder: ColorFolder =
			ColorFolder("color", "Color", "Colors")

		val viewingDateYearFolder: DBFieldDateFolder =
			DBFieldDateFolder(
				"viewingdateyear",
				"Viewing Year",
				"Viewing Years",
				"viewingDateYear",
				"viewingDateMonth",
				"viewingDateDay", DateFolderMode.YEAR
			)

		val viewingDateMonthFolder: DBFieldDateFolder =
			DBFieldDateFolder(
				"viewingdatemonth",
				"Viewing Month",
				"Viewing Months",
				"viewingDateYear",
				"viewingDateMonth",
				"viewingDateDay", DateFolderMode.YEAR_MONTH
			)

		val viewingDateFolder: DBFieldDateFolder =
			DBFieldDateFolder("viewingdate", "Viewing Date", "Viewing Date", "viewingDateYear", "viewingDateMonth", "viewingDateDay", DateFolderMode.YEAR_MONTH_DAY)

		val purchaseDateYearFolder: DBFieldDateFolder =
			DBFieldDateFolder(
				"purchasedateyear",
				"Purchase Year",
				"Purchase Years", "purchaseDateYear", "purchaseDateMonth", "purchaseDateDay", DateFolderMode.YEAR
			)

		val purchaseDateMonthFolder: DBFieldDateFolder =
			DBFieldDateFolder(
				"purchasedatemonth",
				"Purchase Month",
				"Purchase Months", "purchaseDateYear", "purchaseDateMonth", "purchaseDateDay", DateFolderMode.YEAR_MONTH
			)

		val purchaseDateFolder: DBFieldDateFolder =
			DBFieldDateFolder(
				"purchasedate",
				"Date Purchased",
				"Dates Purchased", "purchaseDateYear", "purchaseDateMonth", "purchaseDateDay", DateFolderMode.YEAR_MONTH_DAY
			)

		val actorFolder: ActorFolder =
			ActorFolder("actor", "Actor", "Actors")

		// Unlike the other date triples, which split a date over three columns, these three read
		// one field, dateAdded, through DBFieldTimestampDateFolder, again varying only by
		// DateFolderMode.
		val addedYearFolder: DBFieldTimestampDateFolder =
			DBFieldTimestampDateFolder("addedyear", "Added Year", "Added Years", "dateAdded", DateFolderMode.YEAR)

		val addedMonthFolder: DBFieldTimestampDateFolder =
			DBFieldTimestampDateFolder("addedmonth", "Added Month", "Added Months", "dateAdded", DateFolderMode.YEAR_MONTH)

		val addedDateFolder: DBFieldTimestampDateFolder =
			DBFieldTimestampDateFolder("addeddate", "Added Date", "Added Dates", "dateAdded", DateFolderMode.YEAR_MONTH_DAY)
	}
}
