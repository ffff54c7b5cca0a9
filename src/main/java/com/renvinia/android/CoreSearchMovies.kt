package com.renvinia.android

import java.io.IOException
import java.io.ObjectInput
import java.io.ObjectOutput

/**
 * A Core search for movies: by barcode, by title, or for the details / media of one movie.
 */
class CoreSearchMovies : CoreSearch() {

    enum class QueryType {
        MOVIE_SEARCH,
        MOVIE_DETAILS,
        MOVIEID_MEDIA_SEARCH
    }

    /**
     * The language Core answers in. prefString is what the preferences store, code what the
     * queries send and title what the settings screen shows.
     */
    enum class DataLanguage(val prefString: String, val code: String, val title: String) {
        ENGLISH("english", "en", "English"),
        GERMAN("german", "de", "German"),
        FRENCH("french", "fr", "French"),
        DUTCH("dutch", "nl", "Dutch"),
        SPANISH("spanish", "es", "Spanish"),
        ITALIAN("italian", "it", "Italian"),
        PORTUGUESE("portuguese", "pt", "Portuguese"),
        SWEDISH("swedish", "sv", "Swedish"),
        DANISH("danish", "da", "Danish"),
        NORWEGIAN("norwegian", "no", "Norwegian"),
        FINNISH("finnish", "fi", "Finnish");

        companion object {
            /** The language stored under this string; English for an unknown or missing one. */
            @JvmStatic
            fun dataLanguageForPrefString(prefString: String?): DataLanguage {
                return values().find { it.prefString == prefString } ?: ENGLISH
            }

            /** The titles, in the order of the constants. */
            @JvmStatic
            fun getPreferenceEntries(): Array<CharSequence> {
                return values().map { it.title as CharSequence }.toTypedArray()
            }

            /** The pref strings, in the order of the constants. */
            @JvmStatic
            fun getPreferenceValues(): Array<CharSequence> {
                return values().map { it.prefString as CharSequence }.toTypedArray()
            }
        }
    }

    var queryType: QueryType? = null

    var barcode: String? = null

    var title: String? = null

    override val isDetailSearch: Boolean
        get() = queryType == QueryType.MOVIE_DETAILS

    /** A search has run once its answer XML is there. */
    fun didSearch(): Boolean {
        return resultXml != null
    }

    /** What the user searched for: the barcode, or else the title. */
    fun getSearchQuery(): String? {
        return if (!barcode.isNullOrEmpty()) barcode else title
    }

    /** The result when the search found exactly one. */
    fun getExactMatch(): CoreSearchResult? {
        return if (coreSearchResults.size == 1) coreSearchResults[0] else null
    }

    /** A barcode that Core did not know can be submitted to Core. */
    override fun canSubmit(): Boolean {
        return didSearch() && !barcode.isNullOrEmpty() && coreSearchResults.isEmpty()
    }

    @Throws(IOException::class)
    override fun writeExternal(out: ObjectOutput) {
        super.writeExternal(out)
        out.writeInt(SERIALIZED_VERSION)
        out.writeObject(queryType?.name)
        out.writeObject(barcode)
        out.writeObject(title)
    }

    @Throws(IOException::class, ClassNotFoundException::class)
    override fun readExternal(`in`: ObjectInput) {
        super.readExternal(`in`)
        `in`.readInt()
        val queryTypeName = `in`.readObject() as String?
        queryType = QueryType.values().find { it.name == queryTypeName }
        barcode = `in`.readObject() as String?
        title = `in`.readObject() as String?
    }

    companion object {
        private const val SERIALIZED_VERSION = 1
        private const val serialVersionUID = 7245718390026712135L
    }
}
