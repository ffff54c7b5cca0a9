/*
 * Builds one statistics row for a single Movie entirely during construction: the init block
 * inflates the cell layout into this FrameLayout, then fills in the index, title, rating, format
 * icon, year and cover. Each optional field is shown only when the movie supplies a value and is
 * set to GONE otherwise, so the row collapses around missing data.
 */
package com.renvinia.android.statistics

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.renvinia.android.entity.Movie
import com.renvinia.android.enums.FormatIcon
import com.renvinia.javamobile.android.movies.R
import com.squareup.picasso.Picasso
import jarjar.org.apache.commons.lang3.StringUtils
import java.io.File

/**
 * The view only has a code constructor taking a Movie, so it cannot be inflated from XML; the lint
 * warning about that is suppressed.
 */
@SuppressLint("ViewConstructor")
internal class MovieListCell(context: Context, index: Int, movie: Movie) : FrameLayout(context) {
    /**
     * These lookups are lazy so that findViewById runs on first use, after the inflate call in
     * init; plain property initializers would run before the layout exists and find nothing.
     */
    private val numberTextView: TextView by lazy { findViewById<TextView>(R.id.index) }
    private val coverImageView: ImageView by lazy { findViewById<ImageView>(R.id.image) }
    private val titleTextView: TextView by lazy { findViewById<TextView>(R.id.title) }
    private val imdbView: TextView by lazy { findViewById<TextView>(R.id.imdb) }
    private val formatIconView: ImageView by lazy { findViewById<ImageView>(R.id.formatIcon) }
    private val yearView: TextView by lazy { findViewById<TextView>(R.id.year) }

    init {
        View.inflate(context, R.layout.statistics_movie_cell, this)

        numberTextView.text = "$index"
        titleTextView.text = movie.title

        val ratingString = movie.prettyFormattedIMDBRating
        if (!ratingString.isEmpty()) {
            imdbView.text = movie.prettyFormattedIMDBRating
            imdbView.visibility = View.VISIBLE
        } else {
            imdbView.visibility = View.GONE
        }

        // An empty format name skips the lookup, and a null result from the lookup also hides the
        // icon.
        val formatIcon = if (!TextUtils.isEmpty(movie.primaryFormat)) {
            FormatIcon.iconForFormatName(movie.primaryFormat)
        } else {
            null
        }
        if (formatIcon != null) {
            formatIconView.setImageResource(formatIcon.drawableID)
            formatIconView.visibility = View.VISIBLE
        } else {
            formatIconView.visibility = View.GONE
        }

        val year = movie.releaseDateYearString
        if (year.isNotEmpty()) {
            yearView.text = movie.releaseDateYearString
            yearView.visibility = View.VISIBLE
        } else {
            yearView.visibility = View.GONE
        }

        if (StringUtils.isNotEmpty(movie.frontCoverLargePath)) {
            val width = resources.getDimensionPixelSize(R.dimen.statisticsCoverSizeWidth)
            val height = resources.getDimensionPixelSize(R.dimen.statisticsCoverSizeHeight)

            // With onlyScaleDown, a cover smaller than the target size is not enlarged; a larger
            // one is scaled down and center-cropped to the dimension resources.
            Picasso.get().load(File(movie.frontCoverLargePath))
                .resize(width, height)
                .centerCrop()
                .onlyScaleDown()
                .into(coverImageView)
        } else {
            Picasso.get().load(R.drawable.cover_placeholder_thumb).into(coverImageView)
        }
    }
}
