/*
 * Shows a grid of cover images found for a barcode so the user can pick one, or pick a trailing
 * "can't find" cell when none fits. The host sets pickedSearchResult or preview, barcode and
 * listener before the view is created. onViewCreated fills the header, then, if a barcode is set,
 * runs the cover query in the view's lifecycle scope, parses the XML reply into FindCoverResult
 * items and swaps them into the adapter as cells. A layout change listener keeps the column count
 * matched to the available width, and every cell tap goes back to the host through
 * Listener.showConfirmSheet.
 */
package com.renvinia.android.add

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.renvinia.CLZUtils
import com.renvinia.android.AppConstantsMovies
import com.renvinia.android.CLZApplicationMovies
import com.renvinia.android.CoreSearch
import com.renvinia.android.CoreSearchResultMovies
import com.renvinia.android.MoviePrefs
import com.renvinia.android.enums.FormatIcon
import com.renvinia.android.fragment.RoboORMSherlockFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.iap.IapHelperMovies
import com.renvinia.android.main.GridSpacingItemDecoration
import com.renvinia.android.search.CoreParametersFindCover
import com.renvinia.android.search.CoreSearchParametersBase
import com.renvinia.android.util.ExtraSpaceVerticalGridLayoutManager
import com.renvinia.android.util.QueryExecutor
import com.renvinia.android.util.VTDHelp
import com.renvinia.android.view.RFastScroller
import com.renvinia.javamobile.android.movies.R
import com.ximpleware.BookMark
import com.squareup.picasso.Picasso

import kotlinx.coroutines.launch

class PickMediaCoverFragment : RoboORMSherlockFragment() {

    private lateinit var iapHelper: IapHelperMovies
    private lateinit var prefs: MoviePrefs
    /**
     * Header source; when both this and preview are set, this one wins in onViewCreated.
     */
    var pickedSearchResult: CoreSearchResultMovies? = null
    var preview: MissingBarcodeFormatPickerPreview? = null
    var pickedFormat: FormatIcon? = null
    /**
     * When null, onViewCreated returns before querying, so the grid stays empty and no loading
     * callbacks fire.
     */
    var barcode: String? = null
    /**
     * Every callback is made with a safe call, so a missing listener silently drops loading, back
     * and confirm events.
     */
    var listener: Listener? = null

    private lateinit var backButton: ImageButton
    private lateinit var titleTextView: TextView
    private lateinit var yearTextView: TextView
    private lateinit var topCastTextView: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var spacingItemDecoration: GridSpacingItemDecoration
    private lateinit var recyclerViewLayoutManager: ExtraSpaceVerticalGridLayoutManager

    /**
     * Replaced wholesale after the query finishes; until then the grid is empty, with not even the
     * "can't find" cell shown.
     */
    private var cellsToDisplay: List<Cell> = emptyList()

    // Recompute the number of grid columns from the available width
    private val onLayoutChangeListener = View.OnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
        val currentSpanCount = recyclerViewLayoutManager.getSpanCount()

        // Integer division by the minimum cell width, e.g. a 360dp wide list gives 360 / 100 = 3
        // columns and 450dp gives 4; under 100dp the result is 0 and is ignored so the span count
        // never drops to zero.
        val newSpanCount = CLZUtils.convertPixelsToDp(recyclerView.width) / MIN_CELL_WIDTH_DP
        if (newSpanCount != 0 && currentSpanCount != newSpanCount) {
            recyclerViewLayoutManager.setSpanCount(newSpanCount)
            // The decoration is built for a fixed span count, so the old one is removed before a
            // new one is added; adding without removing would stack spacing.
            recyclerView.removeItemDecoration(spacingItemDecoration)
            spacingItemDecoration = GridSpacingItemDecoration(
                newSpanCount, CLZUtils.convertDpToPixel(6), true, 0
            )
            recyclerView.addItemDecoration(spacingItemDecoration)
        }
    }

    /**
     * viewTypeId is what getItemViewType returns and what onCreateViewHolder matches on.
     */
    private enum class CellType(val viewTypeId: Int) {
        IMAGE(0), CANT_FIND(1)
    }

    /**
     * findCoverResult is null only for the CANT_FIND cell.
     */
    private data class Cell(val cellType: CellType, val findCoverResult: FindCoverResult?) {

    }

    /**
     * Both fields are lateinit and used in onViewCreated, so they must be filled here before the
     * view exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        iapHelper = CLZApplicationMovies.getInstance().iapHelper
        prefs = CLZApplicationMovies.getInstance().prefs
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pick_media_cover, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = view.context

        view.addOnLayoutChangeListener(onLayoutChangeListener)

        backButton = view.findViewById<View>(R.id.backButton) as ImageButton
        backButton.setOnClickListener { listener?.onBackButtonClicked() }

        titleTextView = view.findViewById<View>(R.id.titleTextView) as TextView
        yearTextView = view.findViewById<View>(R.id.yearTextView) as TextView
        topCastTextView = view.findViewById<View>(R.id.topCastTextView) as TextView

        recyclerView = view.findViewById<View>(R.id.recyclerView) as RecyclerView
        val spacingPixels = CLZUtils.convertDpToPixel(6)
        spacingItemDecoration = GridSpacingItemDecoration(3, spacingPixels, true, 0)
        // Starts at 3 columns; the layout change listener corrects this after the first layout
        // pass.
        recyclerViewLayoutManager = ExtraSpaceVerticalGridLayoutManager(context, 3)
        recyclerView.setLayoutManager(recyclerViewLayoutManager)
        recyclerView.adapter = thumbAdapter
        recyclerView.addItemDecoration(spacingItemDecoration)

        val knobColor = ContextCompat.getColor(context, R.color.failure)
        val bgColor = ContextCompat.getColor(context, R.color.card)
        RFastScroller(recyclerView, knobColor, bgColor)

        val pickedSearchResult = this.pickedSearchResult
        val preview = this.preview
        // The header stays blank when neither a search result nor a preview was supplied.
        if (pickedSearchResult != null) {
            titleTextView.setText(pickedSearchResult.title)
            yearTextView.setText(pickedSearchResult.getMatchReleaseDate())
            topCastTextView.setText(pickedSearchResult.topCast)
        } else if (preview != null) {
            titleTextView.setText(preview.title)
            yearTextView.setText(preview.releaseDate)
            topCastTextView.setText(preview.topCast)
        }

        val barcode = this.barcode
        if (barcode == null) {
            return
        }
        val context1 = view.context
        val coreParametersBase = CoreSearchParametersBase(context1, iapHelper, prefs)
        val parameters = CoreParametersFindCover(coreParametersBase, listOf(barcode))

        // Paired with hideLoading once the query returns, before parsing starts.
        listener?.showLoading()

        viewLifecycleOwner.lifecycleScope.launch {
            val response = QueryExecutor.mangledQuery(context, AppConstantsMovies.CONNECT_UTIL_APP_NAME,
                    prefs, parameters.searchUrlString,
                    parameters.xmlQueryString, CoreSearch.CoreSearchResponseParser()
            )
            listener?.hideLoading()

            val thumbs: MutableList<FindCoverResult> = ArrayList()
            // A null navigator means the reply could not be parsed; the error dialog is shown, and
            // since thumbs stays empty the confirm sheet is also opened with no thumb.
            val navigator = VTDHelp.navigatorInRootForXMLString(response.result)
            if (navigator != null) {
                // Descends to the first images child and then its first image child; if either is
                // absent the loop is skipped and thumbs stays empty.
                val result = VTDHelp.toFC(navigator, "images")
                if (result) {
                    val result = VTDHelp.toFC(navigator, "image")
                    if (result) {
                        do {
                            // Reading child tags moves the cursor into the image element, so its
                            // position is saved and restored before stepping to the next image
                            // sibling.
                            val bm = BookMark(navigator)
                            val url = VTDHelp.textForTag(navigator, "url")
                            // Images without a usable url are dropped; the other fields are read
                            // as given, whatever they hold.
                            if (url != null && !url.isBlank()) {
                                val thumb = FindCoverResult(url,
                                        VTDHelp.intForTag(navigator, "width"),
                                        VTDHelp.intForTag(navigator, "height"),
                                        VTDHelp.textForTag(navigator, "thumb"),
                                        VTDHelp.intForTag(navigator, "thumbwidth"),
                                        VTDHelp.intForTag(navigator, "thumbheight")
                                )
                                thumbs.add(thumb)
                            }
                            bm.setCursorPosition()
                        } while (VTDHelp.toNextSibling(navigator))
                    }
                }
            } else {
                ThreeButtonDialogFragment.newInstance("Error", "Invalid XML received").show(childFragmentManager)
            }

            // makeCells appends the "can't find" cell, so the grid shows at least one cell even
            // after an empty reply.
            this@PickMediaCoverFragment.cellsToDisplay = makeCells(thumbs)
            thumbAdapter.notifyDataSetChanged()

            // With nothing to choose from, the grid is skipped and the confirm sheet opens
            // straight away with a null thumb.
            if (thumbs.isEmpty()) {
                listener?.showConfirmSheet(pickedSearchResult, preview, null)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaches the width listener added in onViewCreated so it does not keep resizing this
        // fragment's grid.
        view?.removeOnLayoutChangeListener(onLayoutChangeListener)
    }

    /**
     * Implemented by the host; showConfirmSheet receives the header source that was set plus the
     * chosen thumb, or null for "can't find" or no results.
     */
    interface Listener {
        fun showLoading()
        fun hideLoading()
        fun onBackButtonClicked()
        fun showConfirmSheet(pickedSearchResult: CoreSearchResultMovies?,
                             preview: MissingBarcodeFormatPickerPreview?,
                             thumb: FindCoverResult?)
    }

    private val thumbAdapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            return cellsToDisplay.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Null for the "can't find" cell, which has nothing to bind.
            val thumb = cellsToDisplay[position].findCoverResult
            if (thumb != null) {
                val vh = holder as ThumbViewHolder
                vh.findCoverResult = thumb
                Picasso.get().load(thumb.thumbUrl).into(vh.coverImageView)
                // The label puts height first, e.g. height 500 and width 333 show as "500x333".
                vh.dimensionsTextView.text = thumb.height.toString() + "x" + thumb.width
            }

            // Set on every cell, so tapping "can't find" calls showConfirmSheet with a null thumb.
            holder.itemView.setOnClickListener { listener?.showConfirmSheet(pickedSearchResult, preview, thumb) }
        }

        override fun getItemViewType(position: Int): Int {
            return cellsToDisplay[position].cellType.viewTypeId
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == CellType.IMAGE.viewTypeId) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.missing_barcode_pickcover_cell, parent, false)
                return ThumbViewHolder(view)
            } else if (viewType == CellType.CANT_FIND.viewTypeId) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.missing_barcode_pickcover_cantfind_cell, parent, false)
                return CantFindViewHolder(view)
            }
            // Only the two CellType ids are ever returned by getItemViewType, so any other value
            // ends here.
            throw Error()
        }
    }

    private inner class ThumbViewHolder(root: View) : RecyclerView.ViewHolder(root) {
        val coverImageView = root.findViewById<View>(R.id.coverImageView) as ImageView
        val dimensionsTextView = root.findViewById<View>(R.id.dimensionsTextView) as TextView
        var findCoverResult: FindCoverResult? = null

    }

    private inner class CantFindViewHolder(root: View) : RecyclerView.ViewHolder(root) {

    }

    companion object {
        const val FRAGMENT_TAG = "PickMediaCoverFragment"

        /**
         * Minimum cell width in dp, used as the divisor when computing the column count.
         */
        const val MIN_CELL_WIDTH_DP = 100

        /**
         * Keeps the order of the input and always adds one CANT_FIND cell at the end, e.g. 2
         * thumbs give 3 cells and none gives 1.
         */
        private fun makeCells(thumbs: List<FindCoverResult>): List<Cell> {
            val cells = ArrayList<Cell>()

            for (thumb in thumbs) {
                cells.add(Cell(CellType.IMAGE, thumb))
            }

            cells.add(Cell(CellType.CANT_FIND, null))

            return cells
        }

    }
}
