/*
 * Vertical editor that shows one EpisodeView per EditEpisode and copies the edited viewing dates
 * and seen flags back into those same objects. setEpisodes builds the views but does not attach
 * them. The layout is rebuilt lazily in onMeasure, which picks one or two columns from the
 * available width and records its choice in currentLayout. clearLayout detaches everything and
 * resets currentLayout, and that reset is what makes the next measure pass lay the rows out again.
 * Date picking is handed to datePickerListener, and its result comes back through
 * setDateForEpisode.
 */
package com.renvinia.android.edit

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.view.ViewCompat

import com.renvinia.CLZUtils

class EditEpisodes : LinearLayout, Clearable, Validatable {
    var fieldTitle: String = ""
    /**
     * Must be set before setEpisodes, because views are only built while it is non-null and it is
     * passed to each EpisodeView.
     */
    var datePickerListener: EpisodeView.EpisodeViewingDatePickerListener? = null

    /**
     * Parallel to episodeList by index; it is rebuilt on every setEpisodes call and stays empty
     * when no listener was set.
     */
    private var episodeViewList: MutableList<EpisodeView> = mutableListOf()
    private var episodeList: List<EditEpisode> = ArrayList<EditEpisode>()

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    constructor(context: Context, title: String) : super(context) {
        fieldTitle = title
        init()
    }

    /**
     * One shared spacer. Only the final row of the double-column layout can lack a right-hand
     * view, so a single instance is enough.
     */
    private val fillerView = View(context)

    fun init() {
        orientation = VERTICAL

    }

    override fun clearValue() {
        setEpisodes(emptyList())
    }

    override fun validateValue() {
    }

    fun getEpisodes(): List<EditEpisode> {
        return episodeList
    }

    /**
     * The views are not added here. clearLayout resets currentLayout to NO_LAYOUT and
     * removeAllViews requests a new layout, so the following onMeasure lays out the fresh views.
     */
    fun setEpisodes(episodeList: List<EditEpisode>) {
        this.episodeList = episodeList
        clearLayout()
        episodeViewList = ArrayList<EpisodeView>()
        if(datePickerListener != null) {
            episodeList.forEachIndexed { i, episode ->
                val episodeView = EpisodeView(context, i, episode, datePickerListener!!)
                episodeView.id = ViewCompat.generateViewId()
                episodeViewList.add(episodeView)
            }
        }
    }

    private enum class Layout {
        NO_LAYOUT, SINGLE_COLUMN, DOUBLE_COLUMN
    }

    private var currentLayout: Layout = Layout.NO_LAYOUT

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Example: a width that converts to 720 dp gives two columns, and 480 dp gives one.
        val widthSize = CLZUtils.convertPixelsToDp(MeasureSpec.getSize(widthMeasureSpec).toFloat())

        val layout = if (widthSize >= 600) {
            Layout.DOUBLE_COLUMN
        } else {
            Layout.SINGLE_COLUMN
        }

        // Rows are rebuilt only when the column mode changes or setEpisodes cleared them, not on
        // every measure pass.
        if (currentLayout != layout) {
            clearLayout()

            if (layout == Layout.DOUBLE_COLUMN) {
                // Ceiling of size/2 rows: five episodes give rows (0,1), (2,3) and (4, filler).
                for (i in 0 until (episodeViewList.size + 1) / 2) {
                    val leftView = episodeViewList.getOrNull(i * 2)
                    val layoutParamsLeft = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F)
                    layoutParamsLeft.rightMargin = CLZUtils.convertDpToPixel(4)
                    leftView?.layoutParams = layoutParamsLeft

                    val rightView = episodeViewList.getOrNull(i * 2 + 1)
                    val layoutParamsRight = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F)
                    layoutParamsRight.weight = 1F
                    layoutParamsRight.leftMargin = CLZUtils.convertDpToPixel(4)
                    rightView?.layoutParams = layoutParamsRight

                    val horizontalLayout = LinearLayout(context)
                    horizontalLayout.orientation = HORIZONTAL
                    val horizontalLayoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    if (i != 0) {
                        horizontalLayoutParams.topMargin = CLZUtils.convertDpToPixel(8)
                    }
                    horizontalLayout.layoutParams = horizontalLayoutParams
                    if (leftView != null) {
                        horizontalLayout.addView(leftView)
                    }
                    if (rightView != null) {
                        horizontalLayout.addView(rightView)
                    } else if(leftView != null) {
                        // Keeps a lone last episode at half width
                        fillerView.layoutParams = layoutParamsRight
                        horizontalLayout.addView(fillerView)
                    }

                    addView(horizontalLayout)
                    supportLinearLayouts.add(horizontalLayout)
                }

                currentLayout = Layout.DOUBLE_COLUMN
            } else if (layout == Layout.SINGLE_COLUMN) {
                for (episodeView in episodeViewList) {
                    val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    if(episodeView != episodeViewList.firstOrNull()) {
                        layoutParams.topMargin = CLZUtils.convertDpToPixel(8)
                    }
                    episodeView.layoutParams = layoutParams

                    addView(episodeView)
                }

                currentLayout = Layout.SINGLE_COLUMN
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private val supportLinearLayouts = ArrayList<LinearLayout>()

    /**
     * Row layouts are emptied first so each EpisodeView loses its parent. Android refuses to add a
     * view that already has a parent, so without this the next onMeasure could not re-add the
     * views.
     */
    private fun clearLayout() {
        for (linearLayout in supportLinearLayouts) {
            linearLayout.removeAllViews()
        }
        supportLinearLayouts.clear()
        removeAllViews()
        currentLayout = Layout.NO_LAYOUT
    }

    fun setDateForEpisode(index: Int, year: Int, month: Int, day: Int) {
        // Out-of-range indexes are ignored, including any call made while no views exist.
        if (index < 0 || index >= episodeViewList.size) {
            return
        }

        val episodeView = episodeViewList[index]
        episodeView.setViewingDateYear(year)
        episodeView.setViewingDateMonth(month)
        episodeView.setViewingDateDay(day)
        // A positive year marks the episode seen; a zero or negative year leaves the seen flag as
        // it was.
        if (year > 0) {
            episodeView.setSeenIt(true)
        }
    }

    /**
     * Writes into the EditEpisode objects passed to setEpisodes rather than into a copy, so every
     * holder of that list sees the edits. Only indexes present in both lists are copied.
     */
    fun saveToEpisodeList() {
        episodeViewList.forEachIndexed { index, episodeView ->
            if(index < episodeList.size) {
                val editEpisode = episodeList[index]
                editEpisode.viewingDateYear = episodeView.viewingDateYear
                editEpisode.viewingDateMonth = episodeView.viewingDateMonth
                editEpisode.viewingDateDay = episodeView.viewingDateDay
                editEpisode.seenIt = episodeView.getSeenIt()
            }
        }
    }
}
