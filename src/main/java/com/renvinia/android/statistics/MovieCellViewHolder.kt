/*
 * RecyclerView holder for a numbered movie row in statistics lists. getNewViewHolder inflates the
 * row layout without attaching it, the init block looks up the child views once, and bind fills
 * them each time the row is reused. Optional fields (imdb text, format icon, year) are hidden when
 * empty, so a recycled row never shows a previous movie's value.
 */
package com.renvinia.android.statistics

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.android.enums.FormatIcon
import com.renvinia.javamobile.android.movies.R
import com.squareup.picasso.Picasso
import jarjar.org.apache.commons.lang3.StringUtils
import java.io.File

class MovieCellViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val numberTextView: TextView
    val titleTextView: TextView
    val imdbView: TextView
    val coverImageView: ImageView
    val formatIconView: ImageView
    val yearView: TextView
    val dateTextView: TextView

    init {
        numberTextView = itemView.findViewById(R.id.index)
        coverImageView = itemView.findViewById(R.id.image)
        titleTextView = itemView.findViewById(R.id.title)
        imdbView = itemView.findViewById(R.id.imdb)
        formatIconView = itemView.findViewById(R.id.formatIcon)
        yearView = itemView.findViewById(R.id.year)
        dateTextView = itemView.findViewById(R.id.dateTextView)
    }

    fun bind(number: Int, title: String?, imdb: String?, formatName: String?, year: Int, frontCoverImagePath: String?, dateText: String?) {
        // Prints the position with a trailing dot, e.g. 3 becomes "3.".
        numberTextView.text = "$number."

        titleTextView.text = title

        if (!TextUtils.isEmpty(imdb)) {
            imdbView.text = imdb
            imdbView.visibility = View.VISIBLE
        } else {
            imdbView.visibility = View.GONE
        }

        // A missing name skips the lookup; a lookup that returns null also hides the icon view.
        val formatIcon = if (!TextUtils.isEmpty(formatName)) FormatIcon.iconForFormatName(formatName) else null
        if (formatIcon != null) {
            formatIconView.setImageResource(formatIcon.drawableID)
            formatIconView.visibility = View.VISIBLE
        } else {
            formatIconView.visibility = View.GONE
        }

        // Zero or negative years count as unknown and hide the view, e.g. 0 shows nothing while
        // 1999 shows "1999".
        if (year > 0) {
            yearView.text = year.toString()
            yearView.visibility = View.VISIBLE
        } else {
            yearView.visibility = View.GONE
        }

        if (StringUtils.isNotEmpty(frontCoverImagePath)) {
            val width = itemView.resources.getDimensionPixelSize(R.dimen.statisticsCoverSizeWidth)
            val height = itemView.resources.getDimensionPixelSize(R.dimen.statisticsCoverSizeHeight)

            // Loads the local cover file, center-cropped to the cell's dimension size but never
            // enlarged, so an image smaller than that size keeps its own size.
            Picasso.get()
                    .load(File(frontCoverImagePath))
                    .resize(width, height)
                    .centerCrop()
                    .onlyScaleDown()
                    .into(coverImageView)
        } else {
            // placeholder drawable for a missing cover
            Picasso.get().load(2131165398).into(coverImageView)
        }

        // Set unconditionally; a null dateText clears the text rather than hiding the view.
        dateTextView.text = dateText
    }

    companion object {

        fun getNewViewHolder(
                context: Context,
                parent: ViewGroup?
        ): MovieCellViewHolder {
            // Inflates against parent for its layout params but does not attach, since
            // RecyclerView adds rows itself.
            val view = LayoutInflater
                    .from(context)
                    .inflate(R.layout.statistics_movie_cell, parent, false)
            return MovieCellViewHolder(view)
        }
    }
}
