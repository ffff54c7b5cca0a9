/*
 * Supplies the movie rows and grid cards for the shared collectible list fragment. List rows come
 * from a layout, and their height and cover size are scaled by the system font scale. Cards are
 * built by an inner card layout whose view holder fills a reused card from a PartialResultMovies:
 * title, year, rating, a row of format icons or text labels, a cover and a collection-status bar.
 * Every bind cancels any pending Picasso load for the recycled image view before it starts a new
 * one, and binding stops after the base bind when the result is not a movie result.
 */
package com.renvinia.android.fragment

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.renvinia.CLZStringUtils
import com.renvinia.CLZUtils
import com.renvinia.R
import com.renvinia.android.database.PartialResult
import com.renvinia.android.database.PartialResultMovies
import com.renvinia.android.enums.CollectionStatus
import com.renvinia.android.enums.FormatIcon
import com.renvinia.android.main.IListViewItem
import com.squareup.picasso.Picasso

import java.io.File

class CollectibleListFragmentMovies : CollectibleListFragment() {

    override val thumbnailViewScaleType: ThumbViewScaleType = ThumbViewScaleType.ASPECT_FILL

    override fun getNewListViewItemForContext(context: Context, parent: ViewGroup): IListViewItem? {
        // The font scale is read from the fragment's resources so that row size follows the user's
        // text-size setting.
        val fontScale = resources.configuration.fontScale
        val view = LayoutInflater.from(getContext()).inflate(R.layout.listviewitem, parent, false)
        val listViewItem = view as IListViewItem

        // scale using fontscales
        val layoutParams = listViewItem.getView().layoutParams
        // Scaling happens only when the inflated row has layout params. For example, a 100 px row
        // at font scale 1.3 becomes 130 px, the cover takes that same 130 px height, and the
        // cover's own width is multiplied by 1.3 on its own.
        if (layoutParams != null) {
            layoutParams.height = (layoutParams.height * fontScale).toInt()
            val height: Int = layoutParams.height
            val imageLayoutParams = listViewItem.getView().findViewById<ImageView>(com.renvinia.javamobile.android.movies.R.id.listviewitemcover).layoutParams
            imageLayoutParams.height = height
            imageLayoutParams.width = (imageLayoutParams.width * fontScale).toInt()
        }

        return listViewItem
    }

    override fun getNewCardViewLayout(context: Context): CardViewLayout {
        return CardViewMovie(context)
    }

    override fun showThumbViewStyleToggle(): Boolean {
        return false
    }

    private inner class CardViewMovie(val context: Context) : CardViewLayout() {

        override fun getNewViewHolder(): CardViewHolder {
            // Inflating against the recycler view without attaching it gives the card layout
            // params for that parent, while leaving the adding of the card to the recycler.
            val cardView = LayoutInflater.from(context).inflate(R.layout.cardview_card,attachedRecyclerView,false)
            return CardViewHolderMovie(cardView)
        }

        /**
         * Headers get no movie-specific setup beyond what the base holder does.
         */
        override fun configureHeaderViewHolder(headerViewHolder: HeaderViewHolder) {

        }

        private inner class CardViewHolderMovie(view: View) : CardViewHolder(view) {

            /**
             * Child views are looked up once for each holder and reused on every bind.
             */
            private val topTextView = view.findViewById<TextView>(com.renvinia.javamobile.android.movies.R.id.topTextView)
            private val yearTextView = view.findViewById<TextView>(com.renvinia.javamobile.android.movies.R.id.yearTextView)
            private val imdbRatingTextView = view.findViewById<TextView>(com.renvinia.javamobile.android.movies.R.id.imdbRatingTextView)
            private val formatIconLinearLayout = view.findViewById<LinearLayout>(com.renvinia.javamobile.android.movies.R.id.formatIconLinearLayout)
            private val collectionStatusView = view.findViewById<View>(com.renvinia.javamobile.android.movies.R.id.collectionStatusView)

            override fun bind(partialResult: PartialResult, position: Int,options: CollectibleListFragmentOptions) {
                super.bind(partialResult,position,options)

                // Cancelling first stops a slow cover load for an item this holder showed earlier
                // from landing on the item being bound now.
                Picasso.get().cancelRequest(imageView)

                // A result of another type keeps only what the base bind set, and the movie fields
                // keep their earlier values.
                val partialResultMovies = partialResult as? PartialResultMovies ?: return

                topTextView.text = partialResultMovies.title
                // A year of zero or less is shown as blank text instead of "0".
                yearTextView.text = if (partialResultMovies.releaseYear > 0) partialResultMovies.releaseYear.toString() else ""

                // rating
                val ratingString = CLZStringUtils.beautifyImdbRatingString(partialResultMovies.imdbRating)
                // Null or empty ratings hide the view entirely, so no empty gap is left in the
                // card.
                if (TextUtils.isEmpty(ratingString)) {
                    imdbRatingTextView.visibility = View.GONE
                } else {
                    imdbRatingTextView.text = ratingString
                    imdbRatingTextView.visibility = View.VISIBLE
                }

                // formats
                formatIconLinearLayout.removeAllViews()

                // The flag puts a "/" separator only between formats. For example, three formats
                // produce five children: item, separator, item, separator, item.
                var first = true
                for (format in partialResultMovies.formats) {

                    val formatIcon = FormatIcon.iconForFormatName(format)

                    if (!first) {
                        val separator = LayoutInflater.from(this@CardViewMovie.context).inflate(com.renvinia.javamobile.android.movies.R.layout.listviewitem_separator_small, formatIconLinearLayout, false) as TextView
                        separator.text = "/"
                        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        layoutParams.gravity = Gravity.CENTER_VERTICAL

                        layoutParams.leftMargin = CLZUtils.convertDpToPixel(4)
                        layoutParams.rightMargin = CLZUtils.convertDpToPixel(4)

                        separator.layoutParams = layoutParams
                        formatIconLinearLayout.addView(separator)

                    }

                    // Formats with no icon, or that map to OTHER, fall back to a text label
                    // showing the raw format name.
                    if (formatIcon != null && formatIcon !== FormatIcon.OTHER) {

                        val view = LayoutInflater.from(this@CardViewMovie.context).inflate(com.renvinia.javamobile.android.movies.R.layout.listviewitem_formaticon_small, formatIconLinearLayout, false) as AppCompatImageView
                        view.setImageResource(formatIcon.drawableID)
                        view.layoutParams = LinearLayout.LayoutParams(CLZUtils.convertDpToPixel(20), CLZUtils.convertDpToPixel(20))
                        formatIconLinearLayout.addView(view)

                    } else {

                        val textView = LayoutInflater.from(this@CardViewMovie.context).inflate(com.renvinia.javamobile.android.movies.R.layout.listviewitem_formattext_small, formatIconLinearLayout, false) as TextView
                        textView.text = format
                        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        layoutParams.gravity = Gravity.CENTER_VERTICAL
                        textView.layoutParams = layoutParams
                        formatIconLinearLayout.addView(textView)
                    }
                    first = false
                }

                // Clearing the image first keeps the old cover from showing while Picasso loads
                // the new one.
                imageView.setImageResource(0)
                val displayImagePath = partialResultMovies.displayCoverPath
                // The local cover file is used only when the path is non-null, non-empty and
                // exists on disk; otherwise the placeholder drawable is loaded.
                if (displayImagePath != null && displayImagePath.isNotEmpty() && File(displayImagePath).exists())
                {
                    Picasso.get().load(File(displayImagePath)).into(imageView)
                }
                else
                {
                    Picasso.get().load(R.drawable.moviecover_placeholder).into(imageView)
                }

                // set the color indicator
                if (partialResultMovies.collectionStatus == CollectionStatus.IN_COLLECTION || partialResultMovies.collectionStatus == null) {
                    collectionStatusView.setBackgroundResource(0)
                } else {
                    collectionStatusView.setBackgroundResource(partialResultMovies.collectionStatus.listBarColorId)
                }
            }
        }

    }

}
