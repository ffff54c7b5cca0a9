/*
 * Holds the six child views of one statistics_movie_cell row, looked up once when the holder is
 * created, so each rebind in the adapter writes to them without repeating findViewById.
 */
package com.renvinia.android.statistics

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.javamobile.android.movies.R

internal class MovieViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val numberTextView: TextView = view.findViewById(R.id.index)
    val coverImageView: ImageView = view.findViewById(R.id.image)
    val titleTextView: TextView = view.findViewById(R.id.title)
    val imdbView: TextView = view.findViewById(R.id.imdb)
    val formatIconView: ImageView = view.findViewById(R.id.formatIcon)
    val yearView: TextView = view.findViewById(R.id.year)
}
