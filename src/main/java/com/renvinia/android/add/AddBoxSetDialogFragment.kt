/*
 * Shows a dialog that asks whether a box-set search result should be added as a single entry or as
 * several movies. It previews the result with its cover, title, barcode or movie count, and format
 * icon. Either button passes the result to the service and closes the dialog. The caller must set
 * searchResultsService and searchResult before the view is created, because onViewCreated reads
 * both.
 */
package com.renvinia.android.add

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.viewmodel.CreationExtras
import com.renvinia.CLZStringUtils
import com.renvinia.android.CoreSearchResultMovies
import com.renvinia.android.enums.FormatIcon
import com.renvinia.android.fragment.RoboORMSherlockDialogFragment
import com.renvinia.javamobile.android.movies.R
import com.squareup.picasso.Picasso

class AddBoxSetDialogFragment : RoboORMSherlockDialogFragment() {

    /**
     * Both lateinit properties are read in onViewCreated and in the click handlers, so reading one
     * that was never set throws UninitializedPropertyAccessException.
     */
    lateinit var searchResultsService: AddSearchResultsServiceMovies
    lateinit var searchResult: CoreSearchResultMovies

    private lateinit var toolbar: Toolbar
    private lateinit var singleMovieButton: View
    private lateinit var multipleMoviesButton: View
    private lateinit var previewImageView: ImageView
    private lateinit var previewTitleTextView: TextView
    private lateinit var previewFormatImageView: ImageView
    private lateinit var previewFormatTextView: TextView
    private lateinit var numLooseMoviesTextView: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_addauto_boxset_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar = view.findViewById(R.id.toolbar)
        toolbar.setTitle("How do you want to add this?")

        singleMovieButton = view.findViewById(R.id.singleMovieButton)
        multipleMoviesButton = view.findViewById(R.id.multipleMoviesButton)
        // Each handler calls the service first and then dismiss(), so the dialog closes only after
        // the choice has been handed over.
        singleMovieButton.setOnClickListener {
            searchResultsService.onAddBoxSetAsSingleEntryClicked(searchResult)
            dismiss()
        }
        multipleMoviesButton.setOnClickListener {
            searchResultsService.onAddBoxSetAsMultipleMoviesClicked(searchResult)
            dismiss()
        }

        previewImageView = view.findViewById(R.id.previewImageView)
        previewTitleTextView = view.findViewById(R.id.previewTitleTextView)
        previewFormatImageView = view.findViewById(R.id.previewFormatImageView)
        previewFormatTextView = view.findViewById(R.id.previewFormatTextView)

        // Picasso shows the no_cover drawable in the preview until the thumbnail loads.
        val albumMovieRequestCreator = Picasso.get().load(searchResult.thumbURLString).placeholder(R.drawable.no_cover)
        albumMovieRequestCreator.into(previewImageView)
        previewTitleTextView.text = searchResult.title

        // overrideBarcode takes priority over upc, and if both are null the result is an empty
        // string. A blank string counts as absent in the branches below.
        val locationString = searchResult.overrideBarcode ?: (searchResult.upc ?: "")
        // When both the barcode and the count are present, they are joined with a space and the
        // count is wrapped in parentheses.
        if (locationString.isNotBlank() && searchResult.numBoxSetMovies > 0) {
            val firstString = locationString
            val secondString = "(${searchResult.numBoxSetMovies} movies)"
            val finalString = CLZStringUtils.concatWithSeparator(firstString, secondString, " ")
            previewFormatTextView.text = finalString
        }
        else if (locationString.isNotBlank()) {
            previewFormatTextView.text = locationString
        }
        else if (searchResult.numBoxSetMovies > 0) {
            val secondString = "${searchResult.numBoxSetMovies} movies"
            previewFormatTextView.text = secondString
        }
        else {
            // The text is cleared explicitly so that no value from the layout stays visible.
            previewFormatTextView.text = ""
        }

        val formatIcon = FormatIcon.iconForFormatName(searchResult.format)
        // The icon is shown only when the lookup finds one that is not the "other" kind.
        // Otherwise, resource 0 clears the image and GONE removes its space.
        if (formatIcon != null && !formatIcon.isOther) {
            previewFormatImageView.setImageResource(formatIcon.drawableID)
            previewFormatImageView.visibility = View.VISIBLE
        } else {
            previewFormatImageView.setImageResource(0)
            previewFormatImageView.visibility = View.GONE
        }

        // num loose movies text
        numLooseMoviesTextView = view.findViewById(R.id.numLooseMoviesTextView)
        // Unlike the preview branches, this line prints the count even when it is 0.
        numLooseMoviesTextView.text = "with ${searchResult.numBoxSetMovies} loose movies"
    }

    /**
     * This override only returns the superclass value.
     */
    override val defaultViewModelCreationExtras: CreationExtras
        get() = super.defaultViewModelCreationExtras

    companion object {
        /**
         * The fully qualified class name serves as the tag.
         */
        val FRAGMENT_TAG: String = AddBoxSetDialogFragment::class.java.name
    }
}
