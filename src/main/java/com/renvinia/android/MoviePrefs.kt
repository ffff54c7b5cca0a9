/*
 * Keeps the movie app's user settings and add-screen defaults as typed Kotlin properties on top of
 * the key-value store inherited from Prefs. Each getter reads one key from mSharedPreferences with
 * a fallback for when the key is unset, and each setter writes it back, either through the
 * inherited setBoolForKey, setStrForKey, setIntForKey, setStringListForKey and
 * setBigDecimalForPrefKey helpers or directly through mEditor followed by commit. Enum-like values
 * such as Color, HdrEnum, Layer, EditionFormatFilter, CoreUpdateSetting and the data language are
 * stored as an int id or a string and mapped back by a lookup on each read. All key strings sit in
 * the companion object, and the audience rating region is resolved through the application object
 * cast at construction.
 */
package com.renvinia.android

import android.app.Application
import com.renvinia.android.add.EditionFormatFilter
import com.renvinia.android.database.CoreUpdateSetting
import com.renvinia.android.enums.Color
import com.renvinia.android.enums.HdrEnum
import com.renvinia.android.enums.Layer
import com.renvinia.android.fragment.CollectibleListFragment
import com.renvinia.android.util.AudienceRatingRegion
import com.renvinia.android.util.Prefs
import java.math.BigDecimal

class MoviePrefs(context: Application) : Prefs(context) {

    /**
     * The cast runs when the object is built, so constructing MoviePrefs with any Application that
     * is not a CLZApplicationMovies throws ClassCastException at once. The field is needed only
     * for the audience rating region lookup in currentAudienceRatingRegion.
     */
    private val mApplication: CLZApplicationMovies = context as CLZApplicationMovies

    /**
     * Overrides the Prefs default so movie lists open in GRID thumb layout whenever no other style
     * has been chosen; it returns GRID unconditionally.
     */
    override fun getDefaultThumbViewLayoutStyle(): CollectibleListFragment.ThumbViewLayoutStyle {
        return CollectibleListFragment.ThumbViewLayoutStyle.GRID
    }

    /**
     * Off until enabled. Unlike most setters here, this one writes through mEditor directly
     * instead of setBoolForKey.
     */
    var adultSearchEnabled: Boolean
        get() = mSharedPreferences.getBoolean(ADULT_ENABLED_KEY, false)
        set(enabled) {
            mEditor.putBoolean(ADULT_ENABLED_KEY, enabled)
            // commit is called right after the put so the new value is persisted before the setter
            // returns, and is not left pending in the shared editor.
            mEditor.commit()
        }

    /**
     * Stored as the language's prefString rather than as an ordinal or name, so the getter's
     * mapping must accept every prefString the setter can write.
     */
    var preferredDataLanguage: CoreSearchMovies.DataLanguage
        get() {
            // With the key unset the ENGLISH prefString is the fallback, so a fresh install reads
            // back as ENGLISH after the mapping below.
            val prefString = mSharedPreferences.getString(
                DATA_LANGUAGE_KEY,
                CoreSearchMovies.DataLanguage.ENGLISH.prefString
            )

            // dataLanguageForPrefString turns the stored string back into the enum; any stored
            // string it does not recognise is handled there, not here.
            return CoreSearchMovies.DataLanguage.dataLanguageForPrefString(prefString)
        }
        set(language) {
            mEditor.putString(DATA_LANGUAGE_KEY, language.prefString)
            mEditor.commit()
        }

    /**
     * Defaults to false, so search is not limited to TV shows until the user switches it on;
     * written with mEditor and commit like adultSearchEnabled.
     */
    var searchTVShowOnly: Boolean
        get() = mSharedPreferences.getBoolean(TV_SHOW_ONLY_KEY, false)
        set(enabled) {
            mEditor.putBoolean(TV_SHOW_ONLY_KEY, enabled)
            mEditor.commit()
        }

    /**
     * searchMovies, searchTvSeries and searchBoxSets all default to true, so a fresh install
     * searches all three kinds until one is turned off.
     */
    var searchMovies: Boolean
        get() = mSharedPreferences.getBoolean(PREF_KEY_SEARCH_MOVIES, true)
        set(searchMovies) = setBoolForKey(PREF_KEY_SEARCH_MOVIES, searchMovies)

    var searchTvSeries: Boolean
        get() = mSharedPreferences.getBoolean(PREF_KEY_SEARCH_TVSERIES, true)
        set(searchMovies) = setBoolForKey(PREF_KEY_SEARCH_TVSERIES, searchMovies)

    var searchBoxSets: Boolean
        get() = mSharedPreferences.getBoolean(PREF_KEY_SEARCH_BOX_SETS, true)
        set(searchMovies) = setBoolForKey(PREF_KEY_SEARCH_BOX_SETS, searchMovies)

    /**
     * Defaults to false, so until setPrefKeyDidConvertBluRayNames(true) is called this reads as
     * not yet done; the getter and setter share PREF_KEY_DID_CONVERT_BLURAY_NAMES.
     */
    fun didConvertBluRayNames(): Boolean {
        return mSharedPreferences.getBoolean(PREF_KEY_DID_CONVERT_BLURAY_NAMES, false)
    }

    fun setPrefKeyDidConvertBluRayNames(didConvert: Boolean) {
        setBoolForKey(PREF_KEY_DID_CONVERT_BLURAY_NAMES, didConvert)
    }

    /**
     * Whether a box set found in Core is added as one single entry instead of one entry per movie
     * (add/BoxSetOptionDialogFragment); off until the user picks it.
     */
    fun addBoxSetAsSingleEntry(): Boolean {
        // The key is written inline here and again in setAddBoxSetAsSingleEntry rather than as a
        // companion constant, so both literals must stay identical or the setter and getter would
        // use different entries.
        return mSharedPreferences.getBoolean("PREF_KEY_ADD_BOX_SET_AS_SINGLE_ENTRY", false)
    }

    fun setAddBoxSetAsSingleEntry(addAsSingleEntry: Boolean) {
        setBoolForKey("PREF_KEY_ADD_BOX_SET_AS_SINGLE_ENTRY", addAsSingleEntry)
    }

    /**
     * Only the region's code string is persisted; the region object itself is rebuilt from that
     * code on every read.
     */
    var currentAudienceRatingRegion: AudienceRatingRegion
        get() {
            // With the key unset the code read is an empty string, and that empty code is passed
            // on to the region manager unchanged.
            val regionCode = mSharedPreferences
                .getString(PREF_KEY_AUDIENCE_RATING_REGION_CODE, "")

            // The region manager on the application decides which AudienceRatingRegion a code maps
            // to, including for unknown or empty codes.
            return mApplication.audienceRatingRegionManager.getAudienceRatingForCode(regionCode)
        }
        set(region) {
            // Saving region.code is what lets the getter round-trip: a region set here comes back
            // by passing the same code to getAudienceRatingForCode.
            setStrForKey(PREF_KEY_AUDIENCE_RATING_REGION_CODE, region.code)
        }

    /**
     * Defaults to true, so trailers show in the template until the user turns them off.
     */
    var showYoutubeTrailersInTemplate: Boolean
        get() = mSharedPreferences.getBoolean(PREF_KEY_SHOW_YOUTUBE_TRAILERS_IN_TEMPLATE, true)
        set(showYoutubeTrailersInTemplate) = setBoolForKey(
                PREF_KEY_SHOW_YOUTUBE_TRAILERS_IN_TEMPLATE,
                showYoutubeTrailersInTemplate)

    /**
     * The String? prefill properties read null when their key is unset, which callers receive as
     * no prefill value; a setter passing null goes to setStrForKey as is.
     */
    var prefillSeries: String?
        get() = mSharedPreferences.getString(PREF_KEY_PREFILL_SERIES, null)
        set(seriesName) = setStrForKey(PREF_KEY_PREFILL_SERIES, seriesName)

    var prefillCountry: String?
        get() = mSharedPreferences.getString(PREF_KEY_PREFILL_COUNTRY, null)
        set(countryName) = setStrForKey(PREF_KEY_PREFILL_COUNTRY, countryName)

    var prefillLanguage: String?
        get() = mSharedPreferences.getString(PREF_KEY_PREFILL_LANGUAGE, null)
        set(languageName) = setStrForKey(PREF_KEY_PREFILL_LANGUAGE, languageName)

    /**
     * The List<String> prefill properties go through getStringListForKey and setStringListForKey,
     * so how a list is encoded under one key is decided in Prefs, not here.
     */
    var prefillGenres: List<String>
        get() = getStringListForKey(PREF_KEY_PREFILL_GENRES)
        set(genreNames) = setStringListForKey(PREF_KEY_PREFILL_GENRES, genreNames)

    /**
     * The Int prefill properties fall back to 0 when unset, so 0 is what a caller sees when
     * nothing was saved, for running time, quantity and rating alike.
     */
    var prefillRunningTime: Int
        get() = mSharedPreferences.getInt(PREF_KEY_PREFILL_RUNNING_TIME, 0)
        set(prefillRunnigTime) = setIntForKey(PREF_KEY_PREFILL_RUNNING_TIME, prefillRunnigTime)

    var prefillAudienceRating: String?
        get() = mSharedPreferences.getString(PREF_KEY_PREFILL_AUDIENCE_RATING, null)
        set(prefillAudienceRating) = setStrForKey(PREF_KEY_PREFILL_AUDIENCE_RATING,
                prefillAudienceRating)

    /**
     * Stored as Color.identifier. When unset, the default color's identifier is read instead and
     * passed through getColorForIdentifier, so an unset key and one holding that identifier give
     * the same result.
     */
    var prefillColor: Color
        get() = Color.getColorForIdentifier(
            mSharedPreferences.getInt(
                PREF_KEY_PREFILL_COLOR, Color.getDefaultColor().identifier
            )
        )
        set(color) = setIntForKey(PREF_KEY_PREFILL_COLOR, color.identifier)

    var prefillLocation: String?
        get() = mSharedPreferences.getString(PREF_KEY_PREFILL_LOCATION, null)
        set(location) = setStrForKey(PREF_KEY_PREFILL_LOCATION, location)

    var prefillQuantity: Int
        get() = mSharedPreferences.getInt(PREF_KEY_PREFILL_QUANTITY, 0)
        set(quantity) = setIntForKey(PREF_KEY_PREFILL_QUANTITY, quantity)

    var prefillMyRating: Int
        get() = mSharedPreferences.getInt(PREF_KEY_PREFILL_MY_RATING, 0)
        set(rating) = setIntForKey(PREF_KEY_PREFILL_MY_RATING, rating)

    /**
     * The list is kept under PREF_KEY_PREFILL_FORMAT, whose name is singular although the property
     * holds several formats.
     */
    var prefillFormats: List<String>
        get() = getStringListForKey(PREF_KEY_PREFILL_FORMAT)
        set(format) = setStringListForKey(PREF_KEY_PREFILL_FORMAT, format)

    var prefillPackaging: String?
        get() = mSharedPreferences.getString(PREF_KEY_PREFILL_PACKAGING, null)
        set(packaging) = setStrForKey(PREF_KEY_PREFILL_PACKAGING, packaging)

    var prefillEdition: String?
        get() = mSharedPreferences.getString(PREF_KEY_PREFILL_EDITION, null)
        set(edition) = setStrForKey(PREF_KEY_PREFILL_EDITION, edition)

    /**
     * Uses its own key, PREF_KEY_PREFILL_BOX_SET, although the setter parameter carries the same
     * name as in prefillEdition.
     */
    var prefillBoxSet: String?
        get() = mSharedPreferences.getString(PREF_KEY_PREFILL_BOX_SET, null)
        set(edition) = setStrForKey(PREF_KEY_PREFILL_BOX_SET, edition)

    var prefillExtras: List<String>
        get() = getStringListForKey(PREF_KEY_PREFILL_EXTRAS)
        set(extras) = setStringListForKey(PREF_KEY_PREFILL_EXTRAS, extras)

    var prefillRegions: List<String>
        get() = getStringListForKey(PREF_KEY_PREFILL_REGION)
        set(regions) = setStringListForKey(PREF_KEY_PREFILL_REGION, regions)

    var prefillAudioTracks: List<String>
        get() = getStringListForKey(PREF_KEY_PREFILL_AUDIO_TRACKS)
        set(audioTracks) = setStringListForKey(PREF_KEY_PREFILL_AUDIO_TRACKS, audioTracks)

    var prefillSubtitles: List<String>
        get() = getStringListForKey(PREF_KEY_PREFILL_SUBTITLES)
        set(subtitles) = setStringListForKey(PREF_KEY_PREFILL_SUBTITLES, subtitles)

    var prefillScreenRatios: List<String>
        get() = getStringListForKey(PREF_KEY_PREFILL_SCREEN_RATIOS)
        set(screenRatios) = setStringListForKey(PREF_KEY_PREFILL_SCREEN_RATIOS, screenRatios)

    /**
     * Same id scheme as prefillColor: HdrEnum.identifier is stored, and an unset key reads the
     * identifier of getDefaultHdrEnum() before the lookup.
     */
    var prefillHdr: HdrEnum
        get() = HdrEnum.getHdrEnumForIdentifier(
            mSharedPreferences.getInt(
                PREF_KEY_PREFILL_HDR,
                HdrEnum.getDefaultHdrEnum().identifier
            )
        )
        set(layer) = setIntForKey(PREF_KEY_PREFILL_HDR, layer.identifier)

    /**
     * Stored under PREF_KEY_PREFILL_LAYERS using Layer.internalIdentifer, not a plain identifier,
     * and the getter maps back with getLayerForInternalIdentifier, so both sides must keep using
     * that same field.
     */
    var prefillLayer: Layer
        get() = Layer.getLayerForInternalIdentifier(
            mSharedPreferences.getInt(
                PREF_KEY_PREFILL_LAYERS,
                Layer.getDefaultLayer().internalIdentifer
            )
        )
        set(layer) = setIntForKey(PREF_KEY_PREFILL_LAYERS, layer.internalIdentifer)

    var prefillStorageDevice: String?
        get() = mSharedPreferences.getString(PREF_KEY_PREFILL_STORAGE_DEVICE, null)
        set(storageDevice) = setStrForKey(PREF_KEY_PREFILL_STORAGE_DEVICE, storageDevice)

    var prefillStorageSlot: String?
        get() = mSharedPreferences.getString(PREF_KEY_PREFILL_STORAGE_SLOT, null)
        set(storageSlot) = setStrForKey(PREF_KEY_PREFILL_STORAGE_SLOT, storageSlot)

    var prefillOwner: String?
        get() = mSharedPreferences.getString(PREF_KEY_PREFILL_OWNER, null)
        set(owner) = setStrForKey(PREF_KEY_PREFILL_OWNER, owner)

    /**
     * The purchase date is split over three int keys for year, month and day, each falling back to
     * 0 on its own, so the three can be set and read independently.
     */
    var prefillPurchaseDateYear: Int
        get() = mSharedPreferences.getInt(PREF_KEY_PREFILL_PURCHASE_DATE_YEAR, 0)
        set(value) = setIntForKey(PREF_KEY_PREFILL_PURCHASE_DATE_YEAR, value)

    var prefillPurchaseDateMonth: Int
        get() = mSharedPreferences.getInt(PREF_KEY_PREFILL_PURCHASE_DATE_MONTH, 0)
        set(value) = setIntForKey(PREF_KEY_PREFILL_PURCHASE_DATE_MONTH, value)

    var prefillPurchaseDateDay: Int
        get() = mSharedPreferences.getInt(PREF_KEY_PREFILL_PURCHASE_DATE_DAY, 0)
        set(value) = setIntForKey(PREF_KEY_PREFILL_PURCHASE_DATE_DAY, value)

    /**
     * A separate flag from the stored year, month and day; off by default. Nothing here ties it to
     * the three date parts, which keep whatever was last saved.
     */
    var prefillFillPurchaseDateWithToday: Boolean
        get() = mSharedPreferences.getBoolean(
            PREF_KEY_PREFILL_FILL_PURCHASE_DATE_WITH_TODAY,
            false
        )
        set(toToday) = setBoolForKey(PREF_KEY_PREFILL_FILL_PURCHASE_DATE_WITH_TODAY, toToday)

    /**
     * Read and written through getBigDecimalForPrefKey and setBigDecimalForPrefKey, and the type
     * is nullable, so a missing price reaches callers as whatever those helpers return for it.
     */
    var prefillPurchasePrice: BigDecimal?
        get() = getBigDecimalForPrefKey(PREF_KEY_PREFILL_PURCHASE_PRICE)
        set(purchasePrice) = setBigDecimalForPrefKey(PREF_KEY_PREFILL_PURCHASE_PRICE, purchasePrice)

    var prefillStore: String?
        get() = mSharedPreferences.getString(PREF_KEY_PREFILL_STORE, null)
        set(store) = setStrForKey(PREF_KEY_PREFILL_STORE, store)

    var prefillCondition: String?
        get() = mSharedPreferences.getString(PREF_KEY_PREFILL_CONDITION, null)
        set(condition) = setStrForKey(PREF_KEY_PREFILL_CONDITION, condition)

    /**
     * Defaults to false; prefillSeenWhere and the viewing date keys below are stored separately
     * and do not depend on this flag here.
     */
    var prefillSeenIt: Boolean
        get() = mSharedPreferences.getBoolean(PREF_KEY_PREFILL_SEEN_IT, false)
        set(toValue) = setBoolForKey(PREF_KEY_PREFILL_SEEN_IT, toValue)

    var prefillSeenWhere: String?
        get() = mSharedPreferences.getString(PREF_KEY_PREFILL_SEEN_WHERE, null)
        set(value) = setStrForKey(PREF_KEY_PREFILL_SEEN_WHERE, value)

    /**
     * Same year, month and day split as the purchase date, each falling back to 0 when unset.
     */
    var prefillViewingDateYear: Int
        get() = mSharedPreferences.getInt(PREF_KEY_PREFILL_VIEWING_DATE_YEAR, 0)
        set(value) = setIntForKey(PREF_KEY_PREFILL_VIEWING_DATE_YEAR, value)

    var prefillViewingDateMonth: Int
        get() = mSharedPreferences.getInt(PREF_KEY_PREFILL_VIEWING_DATE_MONTH, 0)
        set(value) = setIntForKey(PREF_KEY_PREFILL_VIEWING_DATE_MONTH, value)

    var prefillViewingDateDay: Int
        get() = mSharedPreferences.getInt(PREF_KEY_PREFILL_VIEWING_DATE_DAY, 0)
        set(value) = setIntForKey(PREF_KEY_PREFILL_VIEWING_DATE_DAY, value)

    /**
     * Off by default; stored separately from the viewing date parts.
     */
    var prefillFillViewingDateWithToday: Boolean
        get() = mSharedPreferences.getBoolean(PREF_KEY_PREFILL_FILL_VIEWING_DATE_WITH_TODAY, false)
        set(toToday) = setBoolForKey(PREF_KEY_PREFILL_FILL_VIEWING_DATE_WITH_TODAY, toToday)

    var prefillTags: List<String>
        get() = getStringListForKey(PREF_KEY_PREFILL_TAGS)
        set(value) = setStringListForKey(PREF_KEY_PREFILL_TAGS, value)

    var prefillNotes: String?
        get() = mSharedPreferences.getString(PREF_KEY_PREFILL_NOTES, null)
        set(value) = setStrForKey(PREF_KEY_PREFILL_NOTES, value)

    var prefillDistributor: String?
        get() = mSharedPreferences.getString(PREF_KEY_PREFILL_DISTRIBUTOR, null)
        set(toValue) = setStrForKey(PREF_KEY_PREFILL_DISTRIBUTOR, toValue)

    /**
     * Defaults to false, so cast and crew are not updated until the user turns this on.
     */
    var shouldUpdateCastAndCrew: Boolean
        get() = mSharedPreferences.getBoolean(PREF_KEY_SHOULD_UPDATE_CAST_CREW, false)
        set(toValue) = setBoolForKey(PREF_KEY_SHOULD_UPDATE_CAST_CREW, toValue)

    /**
     * The three add-auto onboarding flags default to true, so each tab's onboarding shows until
     * its own flag is set to false; they use separate keys and are cleared one by one.
     */
    var shouldShowAddAutoOnboardingTitleTab: Boolean
        get() = mSharedPreferences.getBoolean(PREF_KEY_SHOW_ADDAUTO_ONBOARDING_TITLE, true)
        set(toValue) = setBoolForKey(PREF_KEY_SHOW_ADDAUTO_ONBOARDING_TITLE, toValue)

    var shouldShowAddAutoOnboardingBarcodeTab: Boolean
        get() = mSharedPreferences.getBoolean(PREF_KEY_SHOW_ADDAUTO_ONBOARDING_BARCODE, true)
        set(toValue) = setBoolForKey(PREF_KEY_SHOW_ADDAUTO_ONBOARDING_BARCODE, toValue)

    var shouldShowAddAutoOnboardingImdbTab: Boolean
        get() = mSharedPreferences.getBoolean(PREF_KEY_SHOW_ADDAUTO_ONBOARDING_IMDB, true)
        set(toValue) = setBoolForKey(PREF_KEY_SHOW_ADDAUTO_ONBOARDING_IMDB, toValue)

    /**
     * Falls back to 0 when no actor filter has been stored.
     */
    var databaseFilterActorId: Int
        get() = mSharedPreferences.getInt(PREF_KEY_DATABASEFILTER_ACTOR_ID, 0)
        set(toValue) = setIntForKey(PREF_KEY_DATABASEFILTER_ACTOR_ID, toValue)

    var addAutoTitleEditionsFormatFilter: EditionFormatFilter
        get() {
            // The fallback here is the raw id 0 rather than an id taken from EditionFormatFilter,
            // so with the key unset the result is whatever getEditionFormatFilterForId returns for
            // 0.
            val id = mSharedPreferences.getInt(PREF_KEY_ADDAUTO_TITLE_EDITIONS_FORMAT_FILTER, 0)
            return EditionFormatFilter.getEditionFormatFilterForId(id)
        }
        set(formatFilter) = setIntForKey(PREF_KEY_ADDAUTO_TITLE_EDITIONS_FORMAT_FILTER, formatFilter.id)

    /**
     * Defaults to true, so seen-it controls show until the user hides them.
     */
    var showSeenItInUi: Boolean
        get() = mSharedPreferences.getBoolean(PREF_KEY_SHOW_SEEN_IT_IN_UI, true)
        set(value) = setBoolForKey(PREF_KEY_SHOW_SEEN_IT_IN_UI, value)

    /**
     * Each core-update setting is stored as a CoreUpdateSetting id, and an unset key falls back to
     * CoreUpdateSetting.default. Changing the default therefore also changes the value seen
     * by users who never touched this setting.
     */
    var coreUpdateSettingFrontCover: CoreUpdateSetting
        get() {
            val id = mSharedPreferences.getInt(
                PREF_KEY_CORE_UPDATE_SETTINGS_FRONT_COVER,
                CoreUpdateSetting.default.id
            )
            return CoreUpdateSetting.settingForId(id)
        }
        set(setting) = setIntForKey(PREF_KEY_CORE_UPDATE_SETTINGS_FRONT_COVER, setting.id)

    /**
     * Same id-and-fallback pattern as the front cover setting, under its own key, so the format
     * setting changes independently.
     */
    var coreUpdateSettingFormat: CoreUpdateSetting
        get() {
            val id = mSharedPreferences.getInt(
                PREF_KEY_CORE_UPDATE_SETTINGS_FORMAT,
                CoreUpdateSetting.default.id
            )
            return CoreUpdateSetting.settingForId(id)
        }
        set(setting) = setIntForKey(PREF_KEY_CORE_UPDATE_SETTINGS_FORMAT, setting.id)

    /**
     * Same pattern again for genres; each of the three core-update settings has a separate key.
     */
    var coreUpdateSettingGenre: CoreUpdateSetting
        get() {
            val id = mSharedPreferences.getInt(
                PREF_KEY_CORE_UPDATE_SETTINGS_GENRE,
                CoreUpdateSetting.default.id
            )
            return CoreUpdateSetting.settingForId(id)
        }
        set(setting) = setIntForKey(PREF_KEY_CORE_UPDATE_SETTINGS_GENRE, setting.id)

    /**
     * Defaults to true, so toggling seen-it from the details view sets a viewing date unless the
     * user turns this off.
     */
    var setViewingDateWhenTogglingSeenItInDetails: Boolean
        get() = mSharedPreferences.getBoolean(
            PREF_KEY_SET_VIEWING_DATE_FROM_DETAILS,
            true
        )
        set(shouldSetViewingDate) = setBoolForKey(
            PREF_KEY_SET_VIEWING_DATE_FROM_DETAILS,
            shouldSetViewingDate
        )

    /**
     * Each value is a stored key name, so changing a string here makes previously saved values
     * unreadable under the new key, and two properties sharing a string would overwrite each
     * other's value.
     */
    companion object {

        // This key and the two at the end of the block lack the PREF_KEY_ prefix; they must keep
        // their exact strings to keep reading values saved under them.
        private const val ADULT_ENABLED_KEY = "ADULT_ENABLED_KEY"

        private const val PREF_KEY_SEARCH_MOVIES = "PREF_KEY_SEARCH_MOVIES"
        private const val PREF_KEY_SEARCH_TVSERIES = "PREF_KEY_SEARCH_TVSERIES"
        // Holds the region code string written by currentAudienceRatingRegion, not a region
        // object.
        private const val PREF_KEY_AUDIENCE_RATING_REGION_CODE = "PREF_KEY_AUDIENCE_RATING_REGION_CODE"
        private const val PREF_KEY_DATABASEFILTER_ACTOR_ID = "PREF_KEY_DATABASEFILTER_ACTOR_ID"
        private const val PREF_KEY_DID_CONVERT_BLURAY_NAMES = "PREF_KEY_DID_CONVERT_BLURAY_NAMES"
        private const val PREF_KEY_PREFILL_SERIES = "PREF_KEY_PREFILL_SERIES"
        private const val PREF_KEY_PREFILL_COUNTRY = "PREF_KEY_PREFILL_COUNTRY"
        private const val PREF_KEY_PREFILL_LANGUAGE = "PREF_KEY_PREFILL_LANGUAGE"
        private const val PREF_KEY_PREFILL_GENRES = "PREF_KEY_PREFILL_GENRES"
        private const val PREF_KEY_PREFILL_RUNNING_TIME = "PREF_KEY_PREFILL_RUNNING_TIME"
        private const val PREF_KEY_PREFILL_AUDIENCE_RATING = "PREF_KEY_PREFILL_AUDIENCE_RATING"
        private const val PREF_KEY_PREFILL_COLOR = "PREF_KEY_PREFILL_COLOR"
        private const val PREF_KEY_PREFILL_LOCATION = "PREF_KEY_PREFILL_LOCATION"
        private const val PREF_KEY_PREFILL_QUANTITY = "PREF_KEY_PREFILL_QUANTITY"
        private const val PREF_KEY_PREFILL_MY_RATING = "PREF_KEY_PREFILL_MY_RATING"
        // Backs prefillFormats even though its name is singular.
        private const val PREF_KEY_PREFILL_FORMAT = "PREF_KEY_PREFILL_FORMAT"
        private const val PREF_KEY_PREFILL_PACKAGING = "PREF_KEY_PREFILL_PACKAGING"
        private const val PREF_KEY_PREFILL_EDITION = "PREF_KEY_PREFILL_EDITION"
        private const val PREF_KEY_PREFILL_EXTRAS = "PREF_KEY_PREFILL_EXTRAS"
        private const val PREF_KEY_PREFILL_REGION = "PREF_KEY_PREFILL_REGION"
        private const val PREF_KEY_PREFILL_AUDIO_TRACKS = "PREF_KEY_PREFILL_AUDIO_TRACKS"
        private const val PREF_KEY_PREFILL_SUBTITLES = "PREF_KEY_PREFILL_SUBTITLES"
        private const val PREF_KEY_PREFILL_SCREEN_RATIOS = "PREF_KEY_PREFILL_SCREEN_RATIOS"
        private const val PREF_KEY_PREFILL_HDR = "PREF_KEY_PREFILL_HDR"
        // Backs prefillLayer, which stores Layer.internalIdentifer under it.
        private const val PREF_KEY_PREFILL_LAYERS = "PREF_KEY_PREFILL_LAYERS"
        private const val PREF_KEY_PREFILL_STORAGE_DEVICE = "PREF_KEY_PREFILL_STORAGE_DEVICE"
        private const val PREF_KEY_PREFILL_STORAGE_SLOT = "PREF_KEY_PREFILL_STORAGE_SLOT"
        private const val PREF_KEY_PREFILL_OWNER = "PREF_KEY_PREFILL_OWNER"
        private const val PREF_KEY_PREFILL_PURCHASE_DATE_YEAR = "PREF_KEY_PREFILL_PURCHASE_DATE_YEAR"
        private const val PREF_KEY_PREFILL_PURCHASE_DATE_MONTH = "PREF_KEY_PREFILL_PURCHASE_DATE_MONTH"
        private const val PREF_KEY_PREFILL_PURCHASE_DATE_DAY = "PREF_KEY_PREFILL_PURCHASE_DATE_DAY"
        // The constant is split over two lines only for length; its value matches its name as for
        // the other keys.
        private const val PREF_KEY_PREFILL_FILL_PURCHASE_DATE_WITH_TODAY =
            "PREF_KEY_PREFILL_FILL_PURCHASE_DATE_WITH_TODAY"
        private const val PREF_KEY_PREFILL_PURCHASE_PRICE = "PREF_KEY_PREFILL_PURCHASE_PRICE"
        private const val PREF_KEY_PREFILL_STORE = "PREF_KEY_PREFILL_STORE"
        private const val PREF_KEY_PREFILL_CONDITION = "PREF_KEY_PREFILL_CONDITION"
        private const val PREF_KEY_PREFILL_BOX_SET = "PREF_KEY_PREFILL_BOX_SET"
        private const val PREF_KEY_PREFILL_SEEN_IT = "PREF_KEY_PREFILL_SEEN_IT"
        private const val PREF_KEY_PREFILL_SEEN_WHERE = "PREF_KEY_PREFILL_SEEN_WHERE"
        private const val PREF_KEY_PREFILL_VIEWING_DATE_YEAR = "PREF_KEY_PREFILL_VIEWING_DATE_YEAR"
        private const val PREF_KEY_PREFILL_VIEWING_DATE_MONTH = "PREF_KEY_PREFILL_VIEWING_DATE_MONTH"
        private const val PREF_KEY_PREFILL_VIEWING_DATE_DAY = "PREF_KEY_PREFILL_VIEWING_DATE_DAY"
        private const val PREF_KEY_PREFILL_FILL_VIEWING_DATE_WITH_TODAY =
            "PREF_KEY_PREFILL_FILL_VIEWING_DATE_WITH_TODAY"
        private const val PREF_KEY_PREFILL_DISTRIBUTOR = "PREF_KEY_PREFILL_DISTRIBUTOR"
        private const val PREF_KEY_PREFILL_NOTES = "PREF_KEY_PREFILL_NOTES"
        private const val PREF_KEY_PREFILL_TAGS = "PREF_KEY_PREFILL_TAGS"
        private const val PREF_KEY_SHOW_YOUTUBE_TRAILERS_IN_TEMPLATE =
            "PREF_KEY_SHOW_YOUTUBE_TRAILERS_IN_TEMPLATE"
        private const val PREF_KEY_SEARCH_BOX_SETS = "PREF_KEY_SEARCH_BOX_SETS"
        private const val PREF_KEY_SHOULD_UPDATE_CAST_CREW = "PREF_KEY_SHOULD_UPDATE_CAST_CREW"
        private const val PREF_KEY_SHOW_ADDAUTO_ONBOARDING_TITLE = "PREF_KEY_SHOW_ADDAUTO_ONBOARDING_TITLE"
        private const val PREF_KEY_SHOW_ADDAUTO_ONBOARDING_BARCODE =
            "PREF_KEY_SHOW_ADDAUTO_ONBOARDING_BARCODE"
        private const val PREF_KEY_SHOW_ADDAUTO_ONBOARDING_IMDB = "PREF_KEY_SHOW_ADDAUTO_ONBOARDING_IMDB"
        private const val PREF_KEY_CORE_UPDATE_SETTINGS_FRONT_COVER =
            "PREF_KEY_CORE_UPDATE_SETTINGS_FRONT_COVER"
        private const val PREF_KEY_CORE_UPDATE_SETTINGS_FORMAT = "PREF_KEY_CORE_UPDATE_SETTINGS_FORMAT"
        private const val PREF_KEY_CORE_UPDATE_SETTINGS_GENRE = "PREF_KEY_CORE_UPDATE_SETTINGS_GENRE"
        private const val PREF_KEY_SHOW_SEEN_IT_IN_UI = "PREF_KEY_SHOW_SEEN_IT_IN_UI"
        private const val PREF_KEY_SET_VIEWING_DATE_FROM_DETAILS = "PREF_KEY_SET_VIEWING_DATE_FROM_DETAILS"
        private const val PREF_KEY_ADDAUTO_TITLE_EDITIONS_FORMAT_FILTER =
            "PREF_KEY_ADDAUTO_TITLE_EDITIONS_FORMAT_FILTER"
        // Backs searchTVShowOnly.
        private const val TV_SHOW_ONLY_KEY = "TV_SHOW_ONLY_KEY"

        // Backs preferredDataLanguage and holds a DataLanguage prefString.
        private const val DATA_LANGUAGE_KEY = "DATA_LANGUAGE_KEY"
    }
}
