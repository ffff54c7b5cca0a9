/*
 * The crew variant of the person search, parameterized by a `CrewType` that `Contract` puts into
 * the launch intent. `onCreate` reads that type before `super.onCreate` and falls back to
 * `DIRECTOR` when it is absent or has another type. The type drives three things: the screen's
 * person label (`roleName`), the local database filter, and the online query's "role" field
 * (`dfRoleName`).
 */
package com.renvinia.android.edit

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract
import com.renvinia.android.CLZApplicationMovies
import com.renvinia.android.CrewType
import com.renvinia.android.database.MovieDatabase
import com.renvinia.android.database.searchCrew
import com.renvinia.android.util.ContextUtils
import org.json.JSONObject

class SearchCrewActivity : SearchImdbPersonActivity() {

    override val personTypeString: String
        get() = crewType.roleName

    private lateinit var database: MovieDatabase
    private lateinit var crewType: CrewType

    override fun onCreate(savedInstanceState: Bundle?) {
        database = CLZApplicationMovies.getInstance().database

        val extras = intent.extras
        // The safe cast `as?` turns a missing bundle, a missing key or a wrong-typed value into
        // null, and `run` then supplies `DIRECTOR`.
        crewType = (extras?.getSerializable(BUNDLE_EXTRA_CREWTYPE) as? CrewType) ?: run {
            CrewType.DIRECTOR
        }

        // `database` and `crewType` are both lateinit. They are set first so anything the
        // superclass calls during creation can use them.
        super.onCreate(savedInstanceState)
    }

    /**
     * Filters local matches by the current crew type and caps them at 10.
     */
    override suspend fun doOfflineSearch(searchString: String): List<PersonSearchResultMovie> {
        return database.searchCrew(searchString, crewType, 10L)
    }

    override fun getJsonQueryObject(searchString: String): JSONObject {
        return JSONObject().apply {
            put("meta", JSONObject().apply {
                put("application", "movie")
                put("platform", "A")
                put("os", "Android")
                put("version", ContextUtils.threeNumberAppVersionString(this@SearchCrewActivity))
                put("type", "crew")
            })
            put("q", searchString)
            // Uses `dfRoleName`, while the label shown on screen uses `roleName`.
            put("role", crewType.dfRoleName)
        }
    }

    class Contract : ActivityResultContract<CrewType, PersonSearchResultMovie?>() {
        override fun createIntent(context: Context, input: CrewType): Intent {
            val intent = Intent(context, SearchCrewActivity::class.java)
            // Stored as a `Serializable` extra under the key that `onCreate` reads back with
            // `getSerializable`.
            intent.putExtra(BUNDLE_EXTRA_CREWTYPE, input)
            return intent
        }

        /**
         * Returns null on cancel, or when the extra is missing or not a `PersonSearchResultMovie`.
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

    companion object {
        /**
         * A private key shared only by `Contract.createIntent` and `onCreate`.
         */
        private const val BUNDLE_EXTRA_CREWTYPE = "BUNDLE_EXTRA_CREWTYPE"
    }
}
