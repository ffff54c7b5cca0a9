/*
 * The caller sets a listener and either a search result or a preview before the view is created,
 * since onViewCreated reads them only once. Each format tile is a view mapped to its FormatIcon.
 * Tapping a tile assigns selectedImageView, and its setter repaints every tile and enables the
 * confirm button. Confirming looks the selected view up in the map and hands that format to the
 * listener. At most one tile is selected at a time.
 */
package com.renvinia.android.add

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.renvinia.R
import com.renvinia.android.CoreSearchResultMovies
import com.renvinia.android.enums.FormatIcon
import com.renvinia.android.fragment.RoboORMSherlockFragment
import com.renvinia.javamobile.android.movies.R as MoviesR
import com.squareup.picasso.Picasso

/**
 * Full-screen step of the missing-barcode screens: shows the movie (or the preview of what is being
 * submitted) and lets the user pick one of the nine formats. Confirming reports the format to the
 * listener; the back button asks the listener to go back.
 */
class MissingBarcodeFormatPickerFragment : RoboORMSherlockFragment() {

    /**
     * With no listener set, neither the back tap nor the confirm tap does anything.
     */
    interface Listener {
        fun didPickFormat(format: FormatIcon)
        fun onBackButtonPushed()
    }

    private var listener: Listener? = null
    /**
     * This and the preview are read only in onViewCreated, so values set after the view exists are
     * not shown.
     */
    private var pickedSearchResult: CoreSearchResultMovies? = null
    private var preview: MissingBarcodeFormatPickerPreview? = null

    private lateinit var confirmButton: Button
    /**
     * Cleared and refilled in every onViewCreated, so it only ever holds the tiles of the current
     * view.
     */
    private val imageViewFormatMap = mutableMapOf<View, FormatIcon>()
    /**
     * A copy of the map's keys in the order they were added, which mutableMapOf keeps. It is used
     * to reset the background of every tile.
     */
    private var allImageViews: List<View> = listOf()

    /**
     * Every assignment repaints the tiles and updates the confirm button, so selecting a tile
     * needs no other bookkeeping.
     */
    private var selectedImageView: View? = null
        set(value) {
            field = value
            updateSelectedBackground()
            updateConfirmButton()
        }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun setPickedSearchResult(pickedSearchResult: CoreSearchResultMovies?) {
        this.pickedSearchResult = pickedSearchResult
    }

    fun setPreview(preview: MissingBarcodeFormatPickerPreview?) {
        this.preview = preview
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(MoviesR.layout.fragment_missing_barcode_format, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<ImageButton>(MoviesR.id.backButton).setOnClickListener { listener?.onBackButtonPushed() }

        val imageView = view.findViewById<ImageView>(MoviesR.id.imageView)
        val titleTextView = view.findViewById<TextView>(MoviesR.id.titleTextView)
        val yearTextView = view.findViewById<TextView>(MoviesR.id.yearTextView)
        val topCastTextView = view.findViewById<TextView>(MoviesR.id.topCastTextView)

        // The search result wins over the preview, as on the cover and confirm steps.
        val pickedSearchResult = pickedSearchResult
        val preview = preview
        // The fallback happens only on null. An empty thumbURLString gives an empty coverUrl and
        // the placeholder is loaded, even when the preview has a cover.
        val coverUrl = pickedSearchResult?.thumbURLString ?: preview?.coverUrl
        (if (coverUrl.isNullOrEmpty()) {
            Picasso.get().load(MoviesR.drawable.cover_placeholder_thumb)
        } else {
            Picasso.get().load(coverUrl)
        }).into(imageView)
        // If both the search result and the preview are null, the text views keep whatever the
        // layout gives them.
        if (pickedSearchResult != null) {
            titleTextView.text = pickedSearchResult.title
            yearTextView.text = pickedSearchResult.matchReleaseDate
            topCastTextView.text = pickedSearchResult.topCast
        } else if (preview != null) {
            titleTextView.text = preview.firstLine
            yearTextView.text = preview.secondLine
            topCastTextView.text = preview.thirdLine
        }

        imageViewFormatMap.clear()
        // Resetting here also runs the setter. At this point confirmButton may not be initialized
        // yet, which updateConfirmButton checks for.
        selectedImageView = null
        imageViewFormatMap[view.findViewById(MoviesR.id.uhdImageView)] = FormatIcon.UHD
        imageViewFormatMap[view.findViewById(MoviesR.id.bluRayImageView)] = FormatIcon.BLU_RAY
        imageViewFormatMap[view.findViewById(MoviesR.id.bluRay3dImageView)] = FormatIcon.BLU_RAY_3D
        imageViewFormatMap[view.findViewById(MoviesR.id.dvdImageView)] = FormatIcon.DVD
        imageViewFormatMap[view.findViewById(MoviesR.id.hddvdImageView)] = FormatIcon.HDDVD
        imageViewFormatMap[view.findViewById(MoviesR.id.umdImageView)] = FormatIcon.UMD
        imageViewFormatMap[view.findViewById(MoviesR.id.laserDiscImageView)] = FormatIcon.LASERDISC
        imageViewFormatMap[view.findViewById(MoviesR.id.vhsImageView)] = FormatIcon.VHS
        imageViewFormatMap[view.findViewById(MoviesR.id.otherImageView)] = FormatIcon.OTHER
        allImageViews = imageViewFormatMap.keys.toList()
        // Each click passes the tapped view itself, which is a key of imageViewFormatMap. Tapping
        // the tile that is already selected keeps it selected.
        allImageViews.forEach { tile ->
            tile.setOnClickListener { selectedImageView = it }
        }

        confirmButton = view.findViewById(MoviesR.id.confirmButton)
        confirmButton.setOnClickListener {
            // Nothing happens when no tile is selected; the button is disabled in that state.
            selectedImageView?.let { imageViewFormatMap[it] }?.let { format ->
                listener?.didPickFormat(format)
            }
        }

        // Applied again here because the setter last ran at the reset above. At that time
        // allImageViews still held the previous view's tiles (or none), and confirmButton may not
        // have existed.
        updateSelectedBackground()
        updateConfirmButton()
    }

    private fun updateSelectedBackground() {
        allImageViews.forEach {
            it.setBackgroundResource(R.drawable.background_secondary_button_normal)
        }
        // Runs after every tile is reset, so only the selected tile ends up with the selected
        // background.
        selectedImageView?.setBackgroundResource(MoviesR.drawable.missingbarcode_selected_format_light)
    }

    private fun updateConfirmButton() {
        // The setter can run before onViewCreated has reached the confirm button, while the
        // lateinit field is still unset.
        if (this::confirmButton.isInitialized) {
            confirmButton.isEnabled = selectedImageView != null
        }
    }
}
