/*
 * The shared base for the movie person searches. It turns each JSON result object into a
 * `PersonSearchResultMovie`, builds custom entries for names the user types, and supplies the list
 * rows. Subclasses provide the offline search and the query body. When a row is tapped, the person
 * is recorded, the keyboard is hidden and the screen finishes. Rows with a positive `coreId` show
 * a link icon and a score bar. Custom entries carry `coreId` 0, so they show a person icon and no
 * bar.
 */
package com.renvinia.android.edit

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.R
import com.google.android.material.progressindicator.LinearProgressIndicator
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.IFlexible
import org.json.JSONObject

abstract class SearchImdbPersonActivity : SearchCorePersonActivity() {
    override val searchUrl: String
        get() = "https://person-search.example/query.php"

    /**
     * Every key except "knownFor" is read with `getInt` or `getString`. Those calls throw
     * `JSONException` if a key is absent, while a missing "knownFor" simply becomes null.
     */
    override fun parseResultObject(resultObject: JSONObject): PersonSearchResult {
        return PersonSearchResultMovie(
            coreId = resultObject.getInt("id"),
            displayName = resultObject.getString("displayname"),
            sortName = resultObject.getString("sortname"),
            imdbNumber = resultObject.getInt("imdbNr"),
            imdbUrl = resultObject.getString("imdbUrl"),
            imdbImageUrl = resultObject.getString("imageUrl"),
            knownFor = if (resultObject.has("knownFor")) resultObject.getString("knownFor") else null,
            score = resultObject.getInt("scorePercentage")
        )
    }

    override fun getNewPersonItem(person: PersonSearchResult): PersonItem {
        return ImdbPersonItem(person)
    }

    override fun getNewCustomPersonResult(displayName: String, sortName: String?): PersonSearchResult {
        // `coreId` 0 and score 0 make the row render as unlinked, with its progress bar hidden.
        return PersonSearchResultMovie(0, displayName, sortName, null, null, null, null, 0)
    }

    inner class ImdbPersonItem(person: PersonSearchResult) : PersonItem(person) {
        override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>): PersonViewHolder {
            return ImdbPersonViewHolder(view, adapter)
        }

        override fun bindViewHolder(
            adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>,
            holder: PersonViewHolder,
            position: Int,
            payloads: MutableList<Any>?
        ) {
            // Binding stops silently if either the holder or the person is not of the movie type.
            val holder = holder as? ImdbPersonViewHolder ?: return
            val person = person as? PersonSearchResultMovie ?: return

            holder.personNameTextView.text = person.displayName

            // `recordResult` runs before `finish`, so the chosen person is stored while the
            // activity is still alive.
            holder.itemView.setOnClickListener { _ ->
                recordResult(person)

                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                // Uses the root view's window token so the keyboard closes whichever field had
                // focus.
                imm?.hideSoftInputFromWindow(findViewById<View>(android.R.id.content).rootView.windowToken, 0)
                finish()
            }

            if (person.coreId > 0) {
                holder.isCorePersonImageView.setImageResource(R.drawable.ic_link_solid24)
            } else {
                holder.isCorePersonImageView.setImageResource(R.drawable.ic_person)
            }
            // A null `knownFor` leaves the details line empty.
            holder.personDetailsTextView.text = person.knownFor

            if (person.coreId > 0) {
                // With max 100, the score maps straight onto the bar. For example, a
                // `scorePercentage` of 73 fills 73 of 100, without animation.
                holder.progressIndicator.max = 100
                holder.progressIndicator.setProgressCompat(person.score, false)
                holder.progressIndicator.visibility = View.VISIBLE
            } else {
                holder.progressIndicator.visibility = View.GONE
            }
        }

        override fun getLayoutRes(): Int {
            // The row layout comes from the movies module's resources, not from `com.renvinia.R`.
            return com.renvinia.javamobile.android.movies.R.layout.search_actor_cell
        }
    }

    /**
     * Looks up the four row views once per holder. The ids must exist in `search_actor_cell`, or
     * `findViewById` returns null into non-null fields.
     */
    inner class ImdbPersonViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>) : PersonViewHolder(view, adapter) {
        val personNameTextView: TextView = view.findViewById(com.renvinia.javamobile.android.movies.R.id.personNameTextView)
        val isCorePersonImageView: ImageView = view.findViewById(com.renvinia.javamobile.android.movies.R.id.isCorePersonImageView)
        val personDetailsTextView: TextView = view.findViewById(com.renvinia.javamobile.android.movies.R.id.personDetailsTextView)
        val progressIndicator: LinearProgressIndicator = view.findViewById(com.renvinia.javamobile.android.movies.R.id.progressIndicator)
    }
}
