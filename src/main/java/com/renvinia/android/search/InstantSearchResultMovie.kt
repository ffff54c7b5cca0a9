/*
 * Holds one movie suggestion read from a JSON object and turns it into core search parameters for
 * that movie. updateWithJSONObject fills the fields first. generateSearchParameters then needs id
 * to be set, and it reads the data language from the prefs.
 */
package com.renvinia.android.search

import com.renvinia.android.MoviePrefs
import com.renvinia.android.util.Prefs
import org.json.JSONException
import org.json.JSONObject

class InstantSearchResultMovie : InstantSearchResult() {
    var id: String? = null
    var title: String? = null
    var releaseYear: String? = null
    var connectName: String? = null
    var coverURL: String? = null

    var isTvSeries: Boolean = false
    var isBoxSet: Boolean = false
    var isAdult: Boolean = false
    var topCast: String? = null

    override fun generateSearchParameters(baseParameters: CoreSearchParametersBase,
                                          prefs: Prefs): CoreSearchParameters {
        // Prefs of any type other than MoviePrefs make this cast throw ClassCastException.
        val moviePrefs = prefs as MoviePrefs
        return CoreSearchParametersResultMovie(baseParameters,
                moviePrefs.preferredDataLanguage.code,
                id!!,
                true)
    }

    override fun updateWithJSONObject(jsonObject: JSONObject?) {
        try {
            // A missing or mistyped id stops parsing, so later fields keep their previous values;
            // other missing keys leave their field null or false.
            // A null jsonObject throws NullPointerException, which is not caught here.
            id = jsonObject!!.getString("id")
            title = jsonObject.optString("title", null)
            releaseYear = jsonObject.optString("releaseYear", null)
            connectName = jsonObject.optString("connectName", null)
            coverURL = jsonObject.optString("coverUrl", null)
            // optInt returns 0 for an absent or non-numeric value, so only 1 sets the flag; 2 or a
            // missing key gives false.
            isTvSeries = jsonObject.optInt("isTvSeries") == 1
            isBoxSet = jsonObject.optInt("isBoxSet") == 1
            isAdult = jsonObject.optInt("isAdult") == 1
            topCast = jsonObject.optString("topCast", null)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }
}
