/*
 * Only CoreSearchResultMovies entries are kept from the list given to the adapter. When allowed,
 * an extra can't-find row is added at the position equal to the result count. Both the row count
 * and the view type are based on shouldShowCantFindRow, so they agree. For example, with
 * showCantFind on and three results, positions 0 to 2 are movies and position 3 is the extra row.
 * Every bind sets new click listeners that call the listener given at construction.
 */
package com.renvinia.android.add

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.android.CoreSearchResult
import com.renvinia.android.CoreSearchResultMovies
import com.renvinia.javamobile.android.movies.R
import com.squareup.picasso.Picasso

/**
 * Title search results on the missing-barcode screens: one row per movie and, when showCantFind is
 * set and results have been set, a last "not found" row. Tapping a cover asks for the full cover;
 * tapping elsewhere on a row picks that movie.
 */
class MissingBarcodeSearchResultsAdapter(
    private val listener: Listener,
    private val showCantFind: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface Listener {
        fun shouldShowFullCover(coverUrl: String)
        fun didSelectSearchResult(searchResult: CoreSearchResultMovies)
        fun didSelectCantFind()
    }

    /**
     * Null means no results have been set, which is not the same as an empty list. An empty list
     * with showCantFind on gives a single can't-find row.
     */
    private var searchResults: List<CoreSearchResultMovies>? = null

    /**
     * A null list empties the screen, without the "not found" row.
     */
    fun setSearchResults(results: List<CoreSearchResult>?) {
        // Results of other types are dropped, so positions count only movies. For example, 5
        // results of which 2 are movies give 2 rows, or 3 with the extra row.
        searchResults = results?.filterIsInstance<CoreSearchResultMovies>()
        // The whole list is redrawn, because no difference between the old and new lists is
        // computed.
        notifyDataSetChanged()
    }

    private fun shouldShowCantFindRow() = showCantFind && searchResults != null

    override fun getItemCount(): Int {
        val count = searchResults?.size ?: 0
        return if (shouldShowCantFindRow()) count + 1 else count
    }

    override fun getItemViewType(position: Int): Int {
        // searchResults?.size is null only when there are no results. In that case
        // shouldShowCantFindRow is false, so the comparison is never made against null.
        return if (shouldShowCantFindRow() && position == searchResults?.size) VIEWTYPE_CANTFIND else VIEWTYPE_SEARCHRESULT
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == VIEWTYPE_CANTFIND) {
            CantFindViewHolder(inflater.inflate(R.layout.missing_barcode_cantfind_cell, parent, false))
        } else {
            SearchResultViewHolder(inflater.inflate(R.layout.missing_barcode_searchresult_cell, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The extra row is recognised by holder type rather than by position, and it carries no
        // data to bind.
        if (holder is CantFindViewHolder) {
            holder.itemView.setOnClickListener { listener.didSelectCantFind() }
            return
        }

        // Only a null list returns early here; otherwise the position is taken to lie inside the
        // list.
        val searchResult = searchResults?.get(position) ?: return
        val resultHolder = holder as SearchResultViewHolder
        // The row shows the thumbnail, while a tap on the cover opens the front cover URL read
        // below.
        val thumbUrl = searchResult.displayThumbCover
        (if (thumbUrl.isNullOrEmpty()) {
            Picasso.get().load(R.drawable.cover_placeholder_thumb)
        } else {
            // The placeholder also shows while the thumbnail is loading.
            Picasso.get().load(thumbUrl).placeholder(R.drawable.cover_placeholder_thumb)
        }).into(resultHolder.coverImageView)
        resultHolder.titleTextView.text = searchResult.title
        resultHolder.yearTextView.text = searchResult.matchReleaseDate
        resultHolder.topCastTextView.text = searchResult.topCast

        // A cover that can be enlarged opens full size; without one the tap picks the movie.
        val coverUrl = searchResult.displayFrontCover
        if (!coverUrl.isNullOrEmpty()) {
            resultHolder.coverImageView.setOnClickListener { listener.shouldShowFullCover(coverUrl) }
        } else {
            resultHolder.coverImageView.setOnClickListener { listener.didSelectSearchResult(searchResult) }
        }
        // The cover gets its own listener above because a clickable image view handles its own
        // taps and does not pass them on to the row.
        resultHolder.itemView.setOnClickListener { listener.didSelectSearchResult(searchResult) }
    }

    /**
     * Finds its views once, when it is created, so binding only sets their content.
     */
    private class SearchResultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val coverImageView: ImageView = itemView.findViewById(R.id.coverImageView)
        val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
        val yearTextView: TextView = itemView.findViewById(R.id.yearTextView)
        val topCastTextView: TextView = itemView.findViewById(R.id.topCastTextView)
    }

    private class CantFindViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    companion object {
        private const val VIEWTYPE_SEARCHRESULT = 0
        private const val VIEWTYPE_CANTFIND = 1
    }
}
