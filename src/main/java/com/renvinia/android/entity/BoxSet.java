/*
 * Stores a box set as an ORMLite row in the "boxset" table, holding a barcode, source movie and
 * media ids, a release date split into year, month and day ints, and custom-cover flags. The parse
 * methods read a VTD-XML element through a BookMark and put the navigator cursor back on that
 * element when done. parseAddFromCoreBoxSet finds or inserts the row by name, while
 * parseBoxSetCoverFromCore and updateBoxSetCoverIfNecessary download any missing cover images over
 * HTTP. The export methods write the same fields out as template, core-submit or connect XML.
 * Cover images are files named after the row id, under directories from FilePathHelperMovies, so
 * the id must be assigned before any cover path is built.
 */
package com.renvinia.android.entity;

import android.content.Context;
import android.text.TextUtils;

import com.renvinia.CLZStringUtils;
import com.renvinia.XMLStringBuilder;
import com.renvinia.android.AppConstantsMovies;
import com.renvinia.android.CoreSearch;
import com.renvinia.android.MoviePrefs;
import com.renvinia.android.database.Database;
import com.renvinia.android.search.CoreSearchParameters;
import com.renvinia.android.search.CoreSearchParametersDetailsMovie;
import com.renvinia.android.util.CoverDownloader;
import com.renvinia.android.util.FilePathHelper;
import com.renvinia.android.util.FilePathHelperMovies;
import com.renvinia.android.util.Prefs;
import com.renvinia.android.util.QueryExecutor;
import com.renvinia.android.util.SaveImage;
import com.renvinia.android.util.VTDHelp;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ximpleware.BookMark;
import com.ximpleware.VTDNav;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.io.FileUtils;

@DatabaseTable(tableName = BoxSet.TABLE_NAME)
public class BoxSet extends LookUpItem
{
    public static final String TABLE_NAME = "boxset";

    /**
     * Column names shared by the field annotations below, so queries and the schema use the same
     * strings.
     */
    public static final String COLUMN_NAME_MEDIA_ID = "mediaId";
    public static final String COLUMN_NAME_RELEASE_DAY = "releaseDay";
    public static final String COLUMN_NAME_RELEASE_YEAR = "releaseYear";
    public static final String COLUMN_NAME_RELEASE_MONTH = "releaseMonth";
    public static final String COLUMN_NAME_MOVIE_ID = "movieId";
    public static final String COLUMN_NAME_HAS_CUSTOM_COVER = "hasCustomCover";
    public static final String COLUMN_NAME_HAS_CUSTOM_BACK_COVER = "hasCustomBackCover";
    public static final String COLUMN_NAME_BARCODE = "barcode";

    /**
     * Source media id, read from "bpmediaid" in core XML or "mediaid" in connect XML, and sent
     * with the movie id when covers are looked up.
     */
    @DatabaseField(columnName = COLUMN_NAME_MEDIA_ID)
    private String mMediaId;

    /**
     * Month, day and year are kept as separate ints, filled from a single parsed "releasedate" tag
     * and recombined when the date is exported.
     */
    @DatabaseField(columnName = COLUMN_NAME_RELEASE_MONTH)
    private int mReleaseMonth;

    @DatabaseField(columnName = COLUMN_NAME_RELEASE_DAY)
    private int mReleaseDay;

    @DatabaseField(columnName = COLUMN_NAME_BARCODE)
    private String mBarcode;

    /**
     * Movie id from the source data; when it is empty, updateBoxSetCoverIfNecessary returns early
     * and makes no query.
     */
    @DatabaseField(columnName = COLUMN_NAME_MOVIE_ID)
    private String mMovieId;

    @DatabaseField(columnName = COLUMN_NAME_RELEASE_YEAR)
    private int mReleaseYear;

    /**
     * Set in loadFromConnectXml when a "coverfrontlarge" URL is present and cleared by
     * clearFrontCover; it is tracked apart from whether the cover file exists.
     */
    @DatabaseField(columnName = COLUMN_NAME_HAS_CUSTOM_COVER)
    private boolean mHasCustomCover;

    @DatabaseField(columnName = COLUMN_NAME_HAS_CUSTOM_BACK_COVER)
    private boolean mHasCustomBackCover;

    // returns the display name of the box set's format element, or null if there is none
    public static String boxSetFormatStringFromCoreXml(BookMark boxSetElementBookMark)
    {
        VTDNav navigator = VTDHelp.getNavigatorAtBookMark(boxSetElementBookMark);
        String formatDisplayName = null;

        // toFC moves the navigator to the first "format" child, so "displayname" is read inside
        // that child rather than from the box set itself.
        boolean foundElement = VTDHelp.toFC(navigator, "format");
        if (foundElement) {
            formatDisplayName = VTDHelp.textForTag(navigator, "displayname");
        }

        // The toFC step above moved the navigator, so the cursor is put back on the box set
        // element for the caller.
        boxSetElementBookMark.setCursorPosition();

        return formatDisplayName;
    }

    public static BoxSet parseAddFromCoreBoxSet(BookMark boxSetElementBookMark, String formatString, Database database)
    {
        // Returns null when either input is missing, so callers must handle a null box set.
        if (boxSetElementBookMark == null || database == null) {
            return null;
        }

        VTDNav navigator = VTDHelp.getNavigatorAtBookMark(boxSetElementBookMark);

        String displayName = VTDHelp.textForTag(navigator, "displayname");
        // An empty format string falls back to the element's own displayname; a non-empty one
        // takes priority over it.
        if (TextUtils.isEmpty(formatString)) {
            formatString = displayName;
        }
        // The name is the lookup key, so parsing two box sets with the same name returns the same
        // row, and the setters below overwrite that row's fields in memory without saving them
        // here.
        BoxSet boxSet = (BoxSet)database.getOrInsertLookUpItem(BoxSet.class, formatString);

        String sortName = VTDHelp.textForTag(navigator, "sortname");

        boxSet.setDisplayNameAndSortName(formatString, sortName);

        String barcode = VTDHelp.textForTag(navigator, "upc");
        boxSet.setBarcode(barcode);

        String movieId = VTDHelp.textForTag(navigator, "bpmovieid");
        boxSet.setMovieId(movieId);

        String mediaId = VTDHelp.textForTag(navigator, "bpmediaid");
        boxSet.setMediaId(mediaId);

        // The release date is split into three ints from one parsed date object.
        VTDHelp.ParsedDate parsedReleaseDate = VTDHelp.parseDateForTag(navigator, "releasedate");
        boxSet.setReleaseYear(parsedReleaseDate.getYearInt());
        boxSet.setReleaseMonth(parsedReleaseDate.getMonthInt());
        boxSet.setReleaseDay(parsedReleaseDate.getDayInt());

        // Puts the cursor back on the box set element after the tag reads.
        boxSetElementBookMark.setCursorPosition();

        return boxSet;
    }

    /**
     * Fetches the "coverfront" and "coverback" URLs synchronously on the calling thread, using the
     * shared OkHttp client. Each side is fetched only when its local file is absent, and the bytes
     * are written to the id-based path. An I/O failure on the front cover is caught inside that
     * block, so the back cover is still tried.
     */
    public void parseBoxSetCoverFromCore(BookMark boxSetElementBookMark, FilePathHelper filePathHelper)
    {
        if (boxSetElementBookMark == null) {
            return;
        }

        VTDNav navigator = VTDHelp.getNavigatorAtBookMark(boxSetElementBookMark);

        String frontCoverUrl = VTDHelp.textForTag(navigator, "coverfront");
        // An existing local file wins over a new URL; an empty URL means there is nothing to
        // fetch.
        if (!this.hasFrontCover(filePathHelper) && !TextUtils.isEmpty(frontCoverUrl)) {
            OkHttpClient client = QueryExecutor.INSTANCE.getOkHttpClient();
            Request request = new Request.Builder().url(frontCoverUrl).build();

            Response response = null;
            try {
                response = client.newCall(request).execute();
                ResponseBody body = response.body();

                // A non-2xx status or a missing body leaves no file behind, so hasFrontCover stays
                // false.
                if (response.isSuccessful() && body != null) {
                    byte[] bytes = body.bytes();
                    File coverFile = new File(this.getBoxSetImagePath(filePathHelper));
                    try (FileOutputStream fos = new FileOutputStream(coverFile)) {
                        fos.write(bytes);
                    }
                    catch (IOException e) {
                        // Removes a partly written file so that hasFrontCover does not later
                        // report a truncated image as present. The exception is then rethrown to
                        // the outer handler.
                        FileUtils.deleteQuietly(coverFile);
                        throw e;
                    }
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                // Closing the response in finally frees the connection on success, on a non-2xx
                // status and on a failure alike.
                if (response != null) {
                    response.close();
                }
            }
        }

        String backCoverUrl = VTDHelp.textForTag(navigator, "coverback");
        // Works the same way as the front cover block, against the back cover path.
        if (!this.hasBackCover(filePathHelper) && !TextUtils.isEmpty(backCoverUrl)) {
            OkHttpClient client = QueryExecutor.INSTANCE.getOkHttpClient();
            Request request = new Request.Builder()
                .url(backCoverUrl)
                .build();

            Response response = null;
            try {
                response = client.newCall(request).execute();
                ResponseBody body = response.body();

                if (response.isSuccessful() && body != null) {
                    byte[] bytes = body.bytes();
                    File coverFile = new File(this.getBoxSetBackCoverImagePath(filePathHelper));
                    try (FileOutputStream fos = new FileOutputStream(coverFile)) {
                        fos.write(bytes);
                    }
                    catch (IOException e) {
                        FileUtils.deleteQuietly(coverFile);
                        throw e;
                    }
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                if (response != null) {
                    response.close();
                }
            }
        }
    }

    public String getMediaId()
    {
        return mMediaId;
    }

    public void setMediaId(String mediaId)
    {
        this.mMediaId = mediaId;
    }

    public int getReleaseMonth()
    {
        return mReleaseMonth;
    }

    public void setReleaseMonth(int releaseMonth)
    {
        this.mReleaseMonth = releaseMonth;
    }

    public int getReleaseDay()
    {
        return mReleaseDay;
    }

    public void setReleaseDay(int releaseDay)
    {
        this.mReleaseDay = releaseDay;
    }

    public String getBarcode()
    {
        return mBarcode;
    }

    public void setBarcode(String barcode)
    {
        this.mBarcode = barcode;
    }

    public String getMovieId()
    {
        return mMovieId;
    }

    public void setMovieId(String movieId)
    {
        this.mMovieId = movieId;
    }

    public int getReleaseYear()
    {
        return mReleaseYear;
    }

    public void setReleaseYear(int releaseYear)
    {
        this.mReleaseYear = releaseYear;
    }

    public boolean getHasCustomCover()
    {
        return mHasCustomCover;
    }

    public void setHasCustomCover(boolean hasCustomCover)
    {
        this.mHasCustomCover = hasCustomCover;
    }

    public void setHasCustomBackCover(boolean hasCustomBackCover)
    {
        this.mHasCustomBackCover = hasCustomBackCover;
    }

    public boolean hasCustomBackCover()
    {
        return mHasCustomBackCover;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // exports

    public XMLStringBuilder toTemplateXML(XMLStringBuilder stringBuilder, String tagName, List<Movie> containedMovies, FilePathHelper filePathHelper)
    {
        // Writes one tagName element with displayname, upc, releasedate and the local file paths
        // of any covers that exist. It ends with a "boxsetmovies" list holding one "boxsetmovie"
        // entry per contained movie, giving its id, title, release year and runtime.
        stringBuilder.appendOpenTag(tagName);

        stringBuilder.appendWithTagName(this.getDisplayName(), "displayname");
        stringBuilder.appendWithTagName(this.getBarcode(), "upc");
        stringBuilder.append(CLZStringUtils.localizedDateToXML(this.getReleaseYear(), this.getReleaseMonth(), this.getReleaseDay(), true, "releasedate"));

        if (hasFrontCover(filePathHelper)) {
            stringBuilder.appendWithTagName(getBoxSetImagePath(filePathHelper), "frontcover");
        }

        if (hasBackCover(filePathHelper)) {
            stringBuilder.appendWithTagName(getBoxSetBackCoverImagePath(filePathHelper), "backcover");
        }

        stringBuilder.appendOpenTag("boxsetmovies");

        // A null movie list still produces an empty "boxsetmovies" element.
        for (Movie movie : ListUtils.emptyIfNull(containedMovies)) {
            stringBuilder.appendOpenTag("boxsetmovie");
            stringBuilder.appendWithTagName(movie.getId(), "id");
            stringBuilder.appendWithTagName(movie.getTitle(), "title");
            stringBuilder.appendWithTagName(movie.getReleaseDateYearString(), "releaseyear");
            stringBuilder.appendWithTagName(movie.getRuntimeString(), "runtime");
            stringBuilder.appendCloseTag("boxsetmovie");
        }

        stringBuilder.appendCloseTag("boxsetmovies");

        stringBuilder.appendCloseTag(tagName);

        return stringBuilder;
    }

    @Override
    public XMLStringBuilder exportToCoreSubmitXml(XMLStringBuilder stringBuilder, String tagName)
    {
        // Sends only name, barcode and release date; the sort name, ids and covers are left out of
        // this export.
        final XMLStringBuilder xml = stringBuilder;

        xml.appendOpenTag(tagName);
        xml.appendWithTagName(this.getDisplayName(), "displayname");
        xml.appendWithTagName(this.getBarcode(), "upc");
        xml.append(CLZStringUtils.localizedDateToXML(this.getReleaseYear(), this.getReleaseMonth(), this.getReleaseDay(), true, "releasedate"));
        xml.appendCloseTag(tagName);

        return xml;
    }

    public void loadFromConnectXml(BookMark boxSetElementBookMark, FilePathHelper filePathHelper)
    {
        // Reads the connect fields first, then checks the local cover files against the expected
        // file sizes and downloads again where they differ.
        VTDNav navigator = VTDHelp.getNavigatorAtBookMark(boxSetElementBookMark);

        String displayName = VTDHelp.textForTag(navigator, "displayname");
        String sortName = VTDHelp.textForTag(navigator, "sortname");
        this.setDisplayNameAndSortName(displayName, sortName);

        String barcode = VTDHelp.textForTag(navigator, "upc");
        this.setBarcode(barcode);

        String movieId = VTDHelp.textForTag(navigator, "movieid");
        this.setMovieId(movieId);

        String mediaId = VTDHelp.textForTag(navigator, "mediaid");
        this.setMediaId(mediaId);

        VTDHelp.ParsedDate releaseDate = VTDHelp.parseConnectSyncDateForTag(navigator, "releasedate");
        this.setReleaseYear(releaseDate.getYearInt());
        this.setReleaseMonth(releaseDate.getMonthInt());
        this.setReleaseDay(releaseDate.getDayInt());

        // Puts the navigator back on the box set element before the cover tags are read.
        boxSetElementBookMark.setCursorPosition();

        // front cover
        String coverFrontLargeUrlString = VTDHelp.textForTag(navigator, "coverfrontlarge");
        int coverFrontExpectedSize = VTDHelp.intForTag(navigator, "coverfrontfilesize");
        int coverFrontLargeExpectedSize = VTDHelp.intForTag(navigator, "coverfrontfilesizelarge");

        File frontCoverImage = new File(getBoxSetImagePath(filePathHelper));

        // A missing file counts as size 0, so with a non-zero expected size it fails the size
        // check and is downloaded.
        long frontCoverActualSize = 0;
        if (frontCoverImage.exists()) {
            frontCoverActualSize = FileUtils.sizeOf(frontCoverImage);
        }

        // The sizes count as equal within 2 bytes of either the original or the large size; for
        // example, with expected 10000 and large 25000, a local file of 10001 or 24999 bytes is
        // kept, while one of 9000 bytes is downloaded again.
        boolean frontCoverSizeEqualToOriginal = Math.abs(frontCoverActualSize - (long)coverFrontExpectedSize) <= 2;
        boolean frontCoverSizeEqualToLarge = Math.abs(frontCoverActualSize - (long)coverFrontLargeExpectedSize) <= 2;
        boolean frontCoverSizeEquals = frontCoverSizeEqualToOriginal || frontCoverSizeEqualToLarge;

        // An expected size of 0 skips the download, even when the local file is missing or
        // differs.
        if (coverFrontExpectedSize != 0 && !frontCoverSizeEquals) {
            try {
                FileUtils.deleteQuietly(frontCoverImage);
                // The old file is deleted first, so a failed download leaves no front cover. The
                // large URL is fetched into a separate file, copied onto the cover path, and then
                // that separate file is removed.
                File newFile = CoverDownloader.downloadCover(coverFrontLargeUrlString, filePathHelper, 5);
                if (newFile.exists()) {
                    FileUtils.copyFile(newFile, frontCoverImage);
                    FileUtils.deleteQuietly(newFile);
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The flag follows whether a large URL was given, not whether the download worked.
        boolean hasCustomFrontCover = (!TextUtils.isEmpty(coverFrontLargeUrlString));
        this.setHasCustomCover(hasCustomFrontCover);

        // back cover
        String coverBackLargeUrlString = VTDHelp.textForTag(navigator, "coverbacklarge");
        int coverBackExpectedSize = VTDHelp.intForTag(navigator, "coverbackfilesize");
        int coverBackLargeExpectedSize = VTDHelp.intForTag(navigator, "coverbackfilesizelarge");

        File backCoverImage = new File(getBoxSetBackCoverImagePath(filePathHelper));

        long backCoverActualSize = 0;
        if (backCoverImage.exists()) {
            backCoverActualSize = FileUtils.sizeOf(backCoverImage);
        }

        // Uses the same 2-byte tolerance against the original and large back-cover sizes as the
        // front cover does.
        boolean backCoverSizeEqualsOriginal = Math.abs(backCoverActualSize - (long)coverBackExpectedSize) <= 2;
        boolean backCoverSizeEqualsLarge = Math.abs(backCoverActualSize - (long)coverBackLargeExpectedSize) <= 2;
        boolean backCoverSizeEquals = backCoverSizeEqualsOriginal || backCoverSizeEqualsLarge;

        // Same rule as the front cover: a zero expected size means no download, and any mismatch
        // replaces the file.
        if (coverBackExpectedSize != 0 && !backCoverSizeEquals) {
            try {
                FileUtils.deleteQuietly(backCoverImage);
                File newFile = CoverDownloader.downloadCover(coverBackLargeUrlString, filePathHelper, 5);
                if (newFile.exists()) {
                    FileUtils.copyFile(newFile, backCoverImage);
                    FileUtils.deleteQuietly(newFile);
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // As with the front cover, the flag depends only on a non-empty "coverbacklarge" URL.
        boolean hasCustomBackCover = (!TextUtils.isEmpty(coverBackLargeUrlString));
        this.setHasCustomBackCover(hasCustomBackCover);
    }

    public XMLStringBuilder toConnectXML(XMLStringBuilder xs, FilePathHelper filePathHelper)
    {
        // Writes child elements only, with no wrapping tag, so the caller must open and close the
        // enclosing element.
        final XMLStringBuilder xml = xs;

        xml.appendWithTagName(this.getDisplayName(), "displayname");
        xml.appendWithTagName(this.getRawSortName(), "sortname");
        xml.appendWithTagName(this.getBarcode(), "upc");

        xml.appendWithTagName(this.getMovieId(), "movieid");
        xml.appendWithTagName(this.getMediaId(), "mediaid");

        xml.appendDate(this.getReleaseYear(), this.getReleaseMonth(), this.getReleaseDay(), "releasedate");

        // An empty "coverfront" element is written only when no local front cover file exists;
        // when the file does exist, no cover element is written.
        if (!this.hasFrontCover(filePathHelper)) {
            xml.appendOpenTag("coverfront");
            xml.appendCloseTag("coverfront");
        }

        if (!this.hasBackCover(filePathHelper)) {
            xml.appendOpenTag("coverback");
            xml.appendCloseTag("coverback");
        }

        return xml;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // files handling

    @Override
    public void prepareForDelete(FilePathHelper filePathHelper)
    {
        // Runs the superclass cleanup, then deletes both cover files and resets both custom-cover
        // flags.
        super.prepareForDelete(filePathHelper);

        this.clearFrontCover(filePathHelper);
        this.clearBackCover(filePathHelper);
    }

    public String getBoxSetImagePath(FilePathHelper filePathHelper)
    {
        // The cast requires a FilePathHelperMovies; any other FilePathHelper throws
        // ClassCastException. The path is the box set image directory plus the id plus ".jpg", so
        // id 42 gives a path ending in "42.jpg".
        FilePathHelperMovies movieFilePathHelper = (FilePathHelperMovies)filePathHelper;
        return movieFilePathHelper.getBoxSetImagePath() + this.id + ".jpg";
    }

    public String getBoxSetBackCoverImagePath(FilePathHelper filePathHelper)
    {
        // The same naming rule as the front cover, under the back-cover directory.
        FilePathHelperMovies movieFilePathHelper = (FilePathHelperMovies)filePathHelper;
        return movieFilePathHelper.getBoxSetBackCoverImagePath() + this.id + ".jpg";
    }

    public boolean hasFrontCover(FilePathHelper filePathHelper)
    {
        // Presence is judged from the file on disk, not from the custom-cover flags.
        return (new File(getBoxSetImagePath(filePathHelper))).exists();
    }

    public boolean hasBackCover(FilePathHelper filePathHelper)
    {
        return (new File(getBoxSetBackCoverImagePath(filePathHelper))).exists();
    }

    // returns true if the presence of the front or back cover changed
    public boolean updateBoxSetCoverIfNecessary(Context context, CoreSearchParameters coreSearchParameters, FilePathHelper filePathHelper, Prefs prefs)
    {
        boolean hasFrontBoxSetCover = hasFrontCover(filePathHelper);
        boolean hasBackBoxSetCover =  hasBackCover(filePathHelper);

        // With both files on disk there is nothing to fetch, so no network call is made.
        if (hasFrontBoxSetCover && hasBackBoxSetCover) {
            // We have both covers. No need to query cover data
            return false;
        }

        if (TextUtils.isEmpty(this.getMovieId())) {
            return false; // without a movie id the box set data can't be looked up
        }

        // These values are taken just before the query and serve as the baseline for the
        // comparison in the return statement.
        hasFrontBoxSetCover = this.hasFrontCover(filePathHelper);
        hasBackBoxSetCover = this.hasBackCover(filePathHelper);

        MoviePrefs moviePrefs = (MoviePrefs)prefs;

        // The details request is built from the preferred data language, the movie and media ids,
        // and the current audience-rating region.
        CoreSearchParametersDetailsMovie detailsMovie = new CoreSearchParametersDetailsMovie(coreSearchParameters,
                                                                                            moviePrefs.getPreferredDataLanguage().getCode(),
                                                                                            mMovieId, mMediaId,
                                                                                            moviePrefs.getCurrentAudienceRatingRegion());
        // This is a blocking network call, so the method must not run on a thread that cannot
        // block.
        String responseXmlString = QueryExecutor.querySynchronously(
            context,
            AppConstantsMovies.CONNECT_UTIL_APP_NAME,
            moviePrefs,
            detailsMovie.getSearchUrlString(),
            detailsMovie.getXmlQueryString(),
            new CoreSearch.CoreSearchResponseParser()
        ).getResult();

        // An empty or unparseable response leaves the files untouched, so the method returns
        // false.
        if (!TextUtils.isEmpty(responseXmlString)) {
            VTDNav navigator = VTDHelp.navigatorInRootForXMLString(responseXmlString);
            if (navigator != null) {
                // Only the first "boxset" child of the root is used for covers.
                if (VTDHelp.toFC(navigator, "boxset")) {
                    BookMark boxSetBookMark = new BookMark(navigator);
                    parseBoxSetCoverFromCore(boxSetBookMark, filePathHelper);
                }
            }
        }

        // For example, if the front was missing and the back present before the query, and the
        // front now exists, the front comparison differs and the method returns true.
        return ((hasFrontBoxSetCover != hasFrontCover(filePathHelper)) || (hasBackBoxSetCover != hasBackCover(filePathHelper)));
    }

    // we can either copy the image, or shrink it if necessary
    public void setFrontCoverFile(File file, boolean copy, FilePathHelper filePathHelper)
    {
        // A null or missing source file does nothing, and any existing cover is kept.
        if (file != null && file.exists()) {
            File internalFile = new File(getBoxSetImagePath(filePathHelper));
            // The old cover is deleted before the new one is written, so a failed copy leaves no
            // cover at all.
            if (internalFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                FileUtils.deleteQuietly(internalFile);
            }

            if (copy) {
                try {
                    FileUtils.copyFile(file, internalFile);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                // When not copying, SaveImage writes the image to the cover path using the
                // front-cover large maximum width and height.
                SaveImage.setImage(file, this.getBoxSetImagePath(filePathHelper), Collectible.FRONT_COVER_LARGE_MAX_WIDTH, Collectible.FRONT_COVER_LARGE_MAX_HEIGHT);
            }
        }
    }

    public void setBackCoverFile(File file, boolean copy, FilePathHelper filePathHelper)
    {
        // Mirrors setFrontCoverFile for the back-cover path.
        if (file != null && file.exists()) {
            File internalFile = new File(getBoxSetBackCoverImagePath(filePathHelper));
            if (internalFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                FileUtils.deleteQuietly(internalFile);
            }

            if (copy) {
                try {
                    FileUtils.copyFile(file, internalFile);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                // The back cover uses the same size limits as the front cover.
                SaveImage.setImage(file, this.getBoxSetBackCoverImagePath(filePathHelper), Collectible.FRONT_COVER_LARGE_MAX_WIDTH, Collectible.FRONT_COVER_LARGE_MAX_HEIGHT);
            }
        }
    }

    public void clearFrontCover(FilePathHelper filePathHelper)
    {
        File frontCoverFile = new File(getBoxSetImagePath(filePathHelper));
        // Deleting a file that does not exist is a no-op, and the flag is cleared either way.
        FileUtils.deleteQuietly(frontCoverFile);

        this.setHasCustomCover(false);
    }

    public void clearBackCover(FilePathHelper filePathHelper)
    {
        File backCoverFile = new File(getBoxSetBackCoverImagePath(filePathHelper));
        // As with the front cover, the file is deleted quietly and the back-cover flag is cleared.
        FileUtils.deleteQuietly(backCoverFile);

        this.setHasCustomBackCover(false);
    }
}
