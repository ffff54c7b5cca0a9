/*
 * Shows a bottom sheet with a preview of a search result and nine format tiles, and reports the
 * tile the user confirms to a listener. onViewCreated binds the preview and tiles. Tapping a tile
 * assigns selectedImageView, whose setter repaints the tile backgrounds and enables the confirm
 * button. Confirm looks up the tile's FormatIcon in imageViewFormatMap, calls the listener and
 * dismisses. The window width is capped at 500 dp and reapplied on attach, configuration change
 * and resume.
 */
package com.renvinia.android.add

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import com.renvinia.CLZUtils
import com.renvinia.R
import com.renvinia.android.MoviePrefs
import com.renvinia.android.enums.FormatIcon
import com.renvinia.android.roboguice.AppThemeProvider
import com.renvinia.javamobile.android.movies.R as MoviesR
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.inject.Inject
import com.squareup.picasso.Picasso

class MissingBarcodeFormatPickerSheet : BottomSheetDialogFragment() {

    interface Listener {
        fun didPickFormat(formatIcon: FormatIcon)
    }

    /**
     * Read only when confirm is tapped. If it is null, confirming still dismisses the sheet, but
     * no one receives the format.
     */
    var listener: Listener? = null

    /**
     * Read once in onViewCreated, so it must be set before the view is created; setting it later
     * does not refresh the preview.
     */
    var preview: MissingBarcodeFormatPickerPreview? = null

    /**
     * Read in onCreateView to pick the theme, so it must be injected before the view is inflated.
     */
    @Inject
    private lateinit var prefs: MoviePrefs

    private lateinit var searchResultImageView: ImageView
    private lateinit var searchResultTitleTextView: TextView
    private lateinit var searchResultYearTextView: TextView
    private lateinit var searchResultTopCastTextView: TextView

    private lateinit var uhdImageView: View
    private lateinit var bluRayImageView: View
    private lateinit var bluRay3dImageView: View
    private lateinit var dvdImageView: View
    private lateinit var hddvdImageView: View
    private lateinit var umdImageView: View
    private lateinit var laserDiscImageView: View
    private lateinit var vhsImageView: View
    private lateinit var otherImageView: View
    private lateinit var confirmButton: Button

    /**
     * Filled in onViewCreated. Confirm does nothing for a selected view that has no entry here.
     */
    private var imageViewFormatMap = mutableMapOf<View, FormatIcon>()
    /**
     * Stays empty until onViewCreated, so the background reset does nothing before then.
     */
    private var allImageViews: List<View> = listOf()

    /**
     * Every assignment repaints the tiles and updates the button. This must not happen before
     * onViewCreated, because updateConfirmButton reads the lateinit confirmButton.
     */
    private var selectedImageView: View? = null
        set(value) {
            field = value
            updateSelectedBackground()
            updateConfirmButton()
        }

    /**
     * Width is the smaller of the screen width and the converted limit. If widthPixels is 1200 and
     * the limit converts to 1000, the width is 1000; if widthPixels is 720, it stays 720. The
     * height is kept from the current attributes. If the dialog or its window doesn't exist yet,
     * nothing happens, which is why onResume calls this again.
     */
    private fun setWindowSize() {
        dialog?.window?.let {
            val displayMetrics = resources.displayMetrics
            val windowWidth = displayMetrics.widthPixels
            val maxWidth = CLZUtils.convertDpToPixel(500)

            it.setLayout(
                if (windowWidth > maxWidth) maxWidth else windowWidth,
                it.attributes.height
            )
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        setWindowSize()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        setWindowSize()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        // Open the sheet fully expanded, skipping the collapsed state
        dialog.setOnShowListener { di ->
            val bottomSheetDialog = di as BottomSheetDialog
            // Throws if the Material bottom sheet container is not found in the dialog.
            val bottomSheet = bottomSheetDialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)!!

            BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED
            // Skipping the collapsed state makes a downward drag hide the sheet instead of
            // stopping at peek height. Keeping it hideable keeps swipe-to-dismiss.
            BottomSheetBehavior.from(bottomSheet).skipCollapsed = true
            BottomSheetBehavior.from(bottomSheet).isHideable = true
        }

        return dialog
    }

    /**
     * Cloning the inflater with a theme wrapper resolves the layout's theme attributes against the
     * light or dark app theme, not the host activity's theme. Any tint other than LIGHT gets the
     * dark theme.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater
        .cloneInContext(ContextThemeWrapper(
            activity,
            if (prefs.currentTheme.themeTint == AppThemeProvider.ThemeTint.LIGHT) R.style.AppTheme else R.style.AppTheme_Dark
        ))
        .inflate(
            MoviesR.layout.missing_barcode_format_picker,
            container,
            false
        )

    override fun onResume() {
        super.onResume()
        setWindowSize()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        searchResultImageView = view.findViewById(MoviesR.id.imageView)
        searchResultTitleTextView = view.findViewById(MoviesR.id.titleTextView)
        searchResultYearTextView = view.findViewById(MoviesR.id.yearTextView)
        searchResultTopCastTextView = view.findViewById(MoviesR.id.topCastTextView)

        preview?.let {
            val coverUrl = it.coverUrl
            (if (coverUrl == null || coverUrl.isEmpty()) {
                Picasso.get().load(MoviesR.drawable.cover_placeholder_thumb)
            } else {
                Picasso.get().load(it.coverUrl)
            }).into(searchResultImageView)

            searchResultTitleTextView.text = it.firstLine
            searchResultYearTextView.text = it.secondLine
            searchResultTopCastTextView.text = it.thirdLine
        }

        uhdImageView = view.findViewById(MoviesR.id.uhdImageView)
        bluRayImageView = view.findViewById(MoviesR.id.bluRayImageView)
        bluRay3dImageView = view.findViewById(MoviesR.id.bluRay3dImageView)
        dvdImageView = view.findViewById(MoviesR.id.dvdImageView)
        hddvdImageView = view.findViewById(MoviesR.id.hddvdImageView)
        umdImageView = view.findViewById(MoviesR.id.umdImageView)
        laserDiscImageView = view.findViewById(MoviesR.id.laserDiscImageView)
        vhsImageView = view.findViewById(MoviesR.id.vhsImageView)
        otherImageView = view.findViewById(MoviesR.id.otherImageView)

        confirmButton = view.findViewById(MoviesR.id.confirmButton)
        confirmButton.setOnClickListener {
            // The local copy lets the mutable property be smart-cast to non-null for the map
            // lookup.
            val selectedImageView = selectedImageView
            if (selectedImageView != null) {
                imageViewFormatMap[selectedImageView]?.let {
                    listener?.didPickFormat(it)
                    dismiss()
                }
            }
        }

        // Keeps every tile in one list, so the background reset can clear them all.
        allImageViews = listOf(uhdImageView, bluRayImageView, bluRay3dImageView, dvdImageView, hddvdImageView, umdImageView, laserDiscImageView, vhsImageView, otherImageView)

        allImageViews.forEach {
            it.setOnClickListener {
                didSelectImageView(it)
            }
        }

        imageViewFormatMap[uhdImageView] = FormatIcon.UHD
        imageViewFormatMap[bluRayImageView] = FormatIcon.BLU_RAY
        imageViewFormatMap[bluRay3dImageView] = FormatIcon.BLU_RAY_3D
        imageViewFormatMap[dvdImageView] = FormatIcon.DVD
        imageViewFormatMap[hddvdImageView] = FormatIcon.HDDVD
        imageViewFormatMap[umdImageView] = FormatIcon.UMD
        imageViewFormatMap[laserDiscImageView] = FormatIcon.LASERDISC
        imageViewFormatMap[vhsImageView] = FormatIcon.VHS
        imageViewFormatMap[otherImageView] = FormatIcon.OTHER

        // Sets the starting state: no tile highlighted and confirm disabled, because nothing is
        // selected yet.
        updateSelectedBackground()
        updateConfirmButton()
    }

    private fun didSelectImageView(imageView: View) {
        selectedImageView = imageView
    }

    /**
     * Clearing every tile before highlighting the selected one means at most one tile shows as
     * selected.
     */
    private fun updateSelectedBackground() {
        allImageViews.forEach {
            it.setBackgroundResource(R.drawable.background_secondary_button_normal)
        }
        selectedImageView?.setBackgroundResource(MoviesR.drawable.missingbarcode_selected_format_light)
    }

    private fun updateConfirmButton() {
        confirmButton.setEnabled(selectedImageView != null)
    }


    companion object {

        /**
         * Tag under which the sheet can be shown and found in a fragment manager.
         */
        const val FRAGMENT_TAG = "ModalBottomSheet"
    }
}
