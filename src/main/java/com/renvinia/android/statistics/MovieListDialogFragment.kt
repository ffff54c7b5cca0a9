/*
 * Supplies the RecyclerView adapter for the movie variant of the collectible list dialog. The
 * adapter reads the inherited partialResults list on every call: getItemCount reports its size,
 * and onBindViewHolder casts the entry at a position to PartialResultMovies and copies its fields
 * into a MovieViewHolder. The display rules match MovieListCell, but the data comes from a partial
 * query result rather than a Movie.
 */
package com.renvinia.android.statistics

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.android.database.PartialResultMovies
import com.renvinia.android.enums.FormatIcon
import com.renvinia.javamobile.android.movies.R
import com.squareup.picasso.Picasso
import jarjar.org.apache.commons.lang3.StringUtils
import java.io.File

class MovieListDialogFragment : CollectibleListDialogFragment() {
    
    private val myAdapter = object : RecyclerView.Adapter<MovieViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MovieViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.statistics_movie_cell, parent, false)
            return MovieViewHolder(view)
        }

        override fun onBindViewHolder(holder: MovieViewHolder, position: Int) {
            // A null list or an entry of another type makes the bind return early without touching
            // the holder.
            val movies = partialResults?.get(position) as? PartialResultMovies ?: return
            
            // Positions are zero-based, so the first row shows 1.
            holder.numberTextView.text = "${position + 1}"
            holder.titleTextView.text = movies.title

            // Holders are recycled, so each optional view gets its visibility set in both
            // branches; otherwise a row could keep the rating, icon or year of an earlier movie.
            if (!TextUtils.isEmpty(movies.imdbRating)) {
                holder.imdbView.text = movies.imdbRating
                holder.imdbView.visibility = View.VISIBLE
            } else {
                holder.imdbView.visibility = View.GONE
            }

            val formatIcon = if (!TextUtils.isEmpty(movies.primaryFormat)) {
                FormatIcon.iconForFormatName(movies.primaryFormat)
            } else {
                null
            }
            if (formatIcon != null) {
                holder.formatIconView.setImageResource(formatIcon.drawableID)
                holder.formatIconView.visibility = View.VISIBLE
            } else {
                holder.formatIconView.visibility = View.GONE
            }

            // A release year of 0 or below counts as unknown and hides the year view.
            if (movies.releaseYear > 0) {
                holder.yearView.text = movies.releaseYear.toString()
                holder.yearView.visibility = View.VISIBLE
            } else {
                holder.yearView.visibility = View.GONE
            }

            if (StringUtils.isNotEmpty(movies.fullCoverPath)) {
                val width = resources.getDimensionPixelSize(R.dimen.statisticsCoverSizeWidth)
                val height = resources.getDimensionPixelSize(R.dimen.statisticsCoverSizeHeight)

                Picasso.get().load(File(movies.fullCoverPath))
                    .resize(width, height)
                    .centerCrop()
                    .onlyScaleDown()
                    .into(holder.coverImageView)
            } else {
                Picasso.get().load(R.drawable.cover_placeholder_thumb).into(holder.coverImageView)
            }
        }
        
        override fun getItemCount(): Int {
            // While partialResults is null the list shows no rows.
            return partialResults?.size ?: 0
        }
    }

    override fun getAdapter(): RecyclerView.Adapter<*> = myAdapter
}
