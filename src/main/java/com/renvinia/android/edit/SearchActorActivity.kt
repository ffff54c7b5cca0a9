/*
 * The actor variant of the person search. Offline it asks the local movie database for at most ten
 * matching actors. Online it sends a JSON body with a `meta` block tagged type "cast" and the
 * query under "q". `onCreate` sets `database` before `super.onCreate` so the lateinit field is
 * ready for the superclass. The nested `Contract` starts this screen and turns its result back
 * into the chosen person, or null.
 */
package com.renvinia.android.edit

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract
import com.renvinia.android.CLZApplicationMovies
import com.renvinia.android.database.MovieDatabase
import com.renvinia.android.database.searchActors
import com.renvinia.android.util.ContextUtils
import org.json.JSONObject

class SearchActorActivity : SearchImdbPersonActivity() {

    override val personTypeString: String
        get() = "Actor"

    private lateinit var database: MovieDatabase

    override fun onCreate(savedInstanceState: Bundle?) {
        database = CLZApplicationMovies.getInstance().database
        super.onCreate(savedInstanceState)
    }

    /**
     * Caps local matches at 10.
     */
    override suspend fun doOfflineSearch(searchString: String): List<PersonSearchResultMovie> {
        return database.searchActors(searchString, 10L)
    }

    override fun getJsonQueryObject(searchString: String): JSONObject {
        return JSONObject().apply {
            put("meta", JSONObject().apply {
                put("application", "movie")
                put("platform", "A")
                put("os", "Android")
                // The version string is built from the running app through `ContextUtils`.
                put("version", ContextUtils.threeNumberAppVersionString(this@SearchActorActivity))
                put("type", "cast")
            })
            put("q", searchString)
        }
    }

    /**
     * The `Int` input is not put into the intent. Any value launches the same search.
     */
    class Contract : ActivityResultContract<Int, PersonSearchResultMovie?>() {
        override fun createIntent(context: Context, input: Int): Intent {
            return Intent(context, SearchActorActivity::class.java)
        }

        /**
         * Returns null when the user cancels, when there is no intent, or when the extra is
         * missing or is not a `PersonSearchResultMovie`.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): PersonSearchResultMovie? {
            if (resultCode == Activity.RESULT_OK) {
                val extra = intent?.getSerializableExtra("RESULT_EXTRA_PERSON_RESULT")
                if (extra is PersonSearchResultMovie) {
                    return extra
                }
            }
            return null
        }
    }
}
