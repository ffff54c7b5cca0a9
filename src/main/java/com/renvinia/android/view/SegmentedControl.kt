/*
 * Lays out a row of selectable segments inside a LinearLayout, built from strings, image
 * resources, image-and-text pairs or caller-supplied SegmentedItem views. Every builder clears the
 * existing children, creates and adds one view per entry, wires a click listener that selects that
 * segment and reports its build-time index, then stores the list and restyles it. Styling lives in
 * setTintsAndBackgrounds, which gives each segment a selected/unselected background shaped by its
 * position and a tint chosen by the remembered selection; each selection or colour change reruns
 * it. Dp-valued fields are only read when a builder or restyle runs, so set them first.
 */
package com.renvinia.android.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.util.StateSet
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import com.renvinia.CLZUtils

class SegmentedControl : LinearLayout {

    /**
     * Single-method fun interface so Kotlin callers can pass a lambda; position is the index the
     * segment had when its list was built.
     */
    fun interface OnSegmentSelectedListener {
        fun onSegmentSelected(position: Int)
    }

    class ImageText(val imageResourceId: Int, val text: String)

    /**
     * Holds the current segments in display order; each builder replaces it wholesale, and the
     * styling pass reads it to find the first and last segment.
     */
    var segmentedItems = listOf<SegmentedItem>()
        private set

    /**
     * Last segment chosen by a click or setSelectedIndex, null until then; builders do not reset
     * it, so after a rebuild it can refer to a view that is no longer in segmentedItems.
     */
    private var selectedSegmentedItem: SegmentedItem? = null

    var onSegmentSelectedListener: OnSegmentSelectedListener? = null

    /**
     * Renamed on the JVM because the var above already generates a setter with this exact
     * signature; without the rename the two declarations would clash.
     */
    @JvmName("setOnSegmentSelectedListenerWith")
    fun setOnSegmentSelectedListener(onSegmentSelectedListener: OnSegmentSelectedListener?) {
        this.onSegmentSelectedListener = onSegmentSelectedListener
    }

    /**
     * Only defaultColor of the two background lists is read when drawables are built, while the
     * tint and border lists are passed on whole.
     */
    private var itemTintColor: ColorStateList = ColorStateList.valueOf(Color.BLUE)
    private var itemBackgroundColor: ColorStateList = ColorStateList.valueOf(Color.TRANSPARENT)
    private var selectedItemTintColor: ColorStateList = ColorStateList.valueOf(Color.WHITE)
    private var selectedItemBackgroundColor: ColorStateList = ColorStateList.valueOf(Color.BLUE)
    private var borderColor: ColorStateList = ColorStateList.valueOf(Color.TRANSPARENT)

    /**
     * Read only by setTintsAndBackgrounds, so a change shows after the next build, selection or
     * colour call.
     */
    var cornerRadiusDp = 8.0f
    private var strokeWidthDp = 1.0f
    /**
     * Padding and text size apply only to segments created afterwards by setOptionStrings; text
     * size is also read by setOptionImageTexts.
     */
    var textPaddingVerticalDp = 8.0f
    var textPaddingHorizontalDp = 8.0f
    /**
     * Zero or below means segments get no fixed width; setSegmentedItems ignores this field and
     * takes its own widthDp.
     */
    var fixedWidthDp = 0
    var textSizeDp = 12.0f

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
    }

    fun setOptionImageTexts(imageTexts: Collection<ImageText>) {
        // Old children are removed first so previous segments do not stay in the layout beside the
        // new ones.
        removeAllViews()

        val newSegmentedItems = mutableListOf<SegmentedItem>()

        imageTexts.forEachIndexed { i, imageText ->
            val item = SegmentedItemImageAndText(context)
            item.imageResourceId = imageText.imageResourceId
            item.text = imageText.text
            item.textSizeDp = textSizeDp
            newSegmentedItems.add(item)

            // With a fixed width the segment height wraps its content; otherwise the width wraps
            // and the height fills the control.
            if (fixedWidthDp > 0) {
                val widthPx = CLZUtils.convertDpToPixel(fixedWidthDp)
                item.layoutParams = LayoutParams(widthPx, ViewGroup.LayoutParams.WRAP_CONTENT)
            } else {
                item.layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            addView(item)

            // Index i is captured at build time; the selection is applied before the listener
            // runs, so getSelectedIndex inside the callback already returns i.
            item.setOnClickListener {
                setSelection(item)
                onSegmentSelectedListener?.onSegmentSelected(i)
            }
        }

        // The list is assigned only after all views exist, because setTintsAndBackgrounds walks it
        // to style each one.
        this.segmentedItems = newSegmentedItems
        setTintsAndBackgrounds()
    }

    /**
     * Unlike the other builders, the caller's views and list are used as given and the width comes
     * from widthDp rather than fixedWidthDp; height always fills the control.
     */
    fun setSegmentedItems(items: List<SegmentedItem>, widthDp: Int) {
        removeAllViews()

        items.forEachIndexed { i, item ->
            this.addView(item.getView())

            if (widthDp > 0) {
                val widthPixels = CLZUtils.convertDpToPixel(widthDp)
                item.getView().layoutParams = LayoutParams(widthPixels, ViewGroup.LayoutParams.MATCH_PARENT)
            } else {
                item.getView().layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }

            item.getView().setOnClickListener {
                setSelection(item)
                onSegmentSelectedListener?.onSegmentSelected(i)
            }
        }

        this.segmentedItems = items
        setTintsAndBackgrounds()
    }

    fun setImageResourceIds(imageResourceIds: List<Int>) {
        removeAllViews()

        val newSegmentedItems = mutableListOf<SegmentedItem>()

        imageResourceIds.forEachIndexed { i, imageResourceId ->
            val drawable = ContextCompat.getDrawable(context, imageResourceId)
            val item = SegmentedControlImageButton(context)
            item.setImageDrawable(drawable)
            newSegmentedItems.add(item)

            // Without a fixed width no layout params are set here, so addView falls back to the
            // defaults LinearLayout generates.
            if (fixedWidthDp > 0) {
                val widthPixels = CLZUtils.convertDpToPixel(fixedWidthDp)
                item.layoutParams = LayoutParams(widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            addView(item)

            item.setOnClickListener {
                setSelection(item)
                onSegmentSelectedListener?.onSegmentSelected(i)
            }
        }

        this.segmentedItems = newSegmentedItems
        setTintsAndBackgrounds()
    }

    fun setOptionStrings(strings: Collection<String>) {
        removeAllViews()

        // Padding is converted to pixels once per call and shared by every text segment.
        val paddingX = getPxForDp(textPaddingHorizontalDp).toInt()
        val paddingY = getPxForDp(textPaddingVerticalDp).toInt()

        val newSegmentedItems = mutableListOf<SegmentedItem>()

        strings.forEachIndexed { i, optionString ->
            val item = SegmentedItemText(context)
            // Passed with an explicit dip unit, so textSizeDp is taken as dp.
            item.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeDp)
            item.setPadding(paddingX, paddingY, paddingX, paddingY)
            item.gravity = Gravity.CENTER
            item.text = optionString
            newSegmentedItems.add(item)

            if (fixedWidthDp > 0) {
                val widthPx = CLZUtils.convertDpToPixel(fixedWidthDp)
                item.layoutParams = LayoutParams(widthPx, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            addView(item)

            item.setOnClickListener {
                setSelection(item)
                onSegmentSelectedListener?.onSegmentSelected(i)
            }
        }

        this.segmentedItems = newSegmentedItems
        setTintsAndBackgrounds()
    }

    /**
     * Rebuilds every segment's background and tint from the current colours, sizes and selection;
     * runs after each build, selection and colour or stroke change.
     */
    private fun setTintsAndBackgrounds() {
        val cornerRadiusPx = getPxForDp(cornerRadiusDp)
        val strokeWidthPx = getPxForDp(strokeWidthDp)

        // Both gradient stops use the same colour, so each GradientDrawable paints a solid fill.
        val selectedColors = intArrayOf(
            selectedItemBackgroundColor.defaultColor,
            selectedItemBackgroundColor.defaultColor
        )
        val itemColors = intArrayOf(
            itemBackgroundColor.defaultColor,
            itemBackgroundColor.defaultColor
        )

        segmentedItems.forEach { seg ->
            // The first segment rounds its left corners, the last its right corners, the rest stay square
            when (seg) {
                // Matched with equals against the first entry; a single-segment list takes this
                // branch, which then rounds all four corners below.
                segmentedItems.first() -> {
                    val topBottomLeftRight = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, selectedColors)
                    // cornerRadii takes x,y pairs in the order top-left, top-right, bottom-right,
                    // bottom-left; for example 8dp at density 2.0 gives 16px on the top-left and
                    // bottom-left only.
                    topBottomLeftRight.cornerRadii = floatArrayOf(
                        cornerRadiusPx,
                        cornerRadiusPx,
                        0f,
                        0f,
                        0f,
                        0f,
                        cornerRadiusPx,
                        cornerRadiusPx
                    )
                    // A lone segment is both first and last; setting cornerRadius replaces the
                    // per-corner array with one radius on all four corners.
                    if (seg == segmentedItems.last()) topBottomLeftRight.cornerRadius = cornerRadiusPx
                    topBottomLeftRight.setStroke(strokeWidthPx.toInt(), borderColor)

                    val topBottomLeftRightItem = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, itemColors)
                    topBottomLeftRightItem.cornerRadii = floatArrayOf(
                        cornerRadiusPx,
                        cornerRadiusPx,
                        0f,
                        0f,
                        0f,
                        0f,
                        cornerRadiusPx,
                        cornerRadiusPx
                    )
                    if (seg == segmentedItems.last()) topBottomLeftRightItem.cornerRadius = cornerRadiusPx
                    topBottomLeftRightItem.setStroke(strokeWidthPx.toInt(), borderColor)

                    val newBg = StateListDrawable()
                    // The selected state must be added before the wildcard, because
                    // StateListDrawable uses the first matching entry and the wildcard matches
                    // every state.
                    newBg.addState(intArrayOf(android.R.attr.state_selected), topBottomLeftRight)
                    newBg.addState(StateSet.WILD_CARD, topBottomLeftRightItem)

                    seg.setBg(newBg)
                }
                // Reached only with two or more segments, since a single segment already matched
                // first().
                segmentedItems.last() -> {
                    val topBottomLeftRight = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, selectedColors)
                    // Rounds top-right and bottom-right, mirroring the first segment.
                    topBottomLeftRight.cornerRadii = floatArrayOf(
                        0f,
                        0f,
                        cornerRadiusPx,
                        cornerRadiusPx,
                        cornerRadiusPx,
                        cornerRadiusPx,
                        0f,
                        0f
                    )
                    topBottomLeftRight.setStroke(strokeWidthPx.toInt(), borderColor)

                    val topBottomLeftRightItem = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, itemColors)
                    topBottomLeftRightItem.cornerRadii = floatArrayOf(
                        0f,
                        0f,
                        cornerRadiusPx,
                        cornerRadiusPx,
                        cornerRadiusPx,
                        cornerRadiusPx,
                        0f,
                        0f
                    )
                    topBottomLeftRightItem.setStroke(strokeWidthPx.toInt(), borderColor)

                    val newBg = StateListDrawable()
                    newBg.addState(intArrayOf(android.R.attr.state_selected), topBottomLeftRight)
                    newBg.addState(StateSet.WILD_CARD, topBottomLeftRightItem)

                    seg.setBg(newBg)
                }
                else -> {
                    // Middle segments get no radius, so their corners stay square while keeping
                    // the stroke.
                    val allCornersSelected = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, selectedColors)
                    allCornersSelected.setStroke(strokeWidthPx.toInt(), borderColor)

                    val allCornersItem = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, itemColors)
                    allCornersItem.setStroke(strokeWidthPx.toInt(), borderColor)

                    val newBg = StateListDrawable()
                    newBg.addState(intArrayOf(android.R.attr.state_selected), allCornersSelected)
                    newBg.addState(StateSet.WILD_CARD, allCornersItem)

                    seg.setBg(newBg)
                }
            }

            // Tint follows the remembered selection rather than the view's selected flag;
            // setSelection sets both together.
            if (seg == selectedSegmentedItem) {
                seg.setTintColor(selectedItemTintColor)
            } else {
                seg.setTintColor(itemTintColor)
            }
        }
    }

    /**
     * Returns -1 when nothing has been selected or the remembered segment is not in the current
     * list.
     */
    fun getSelectedIndex(): Int {
        return selectedSegmentedItem?.let {
            return segmentedItems.indexOf(it)
        } ?: -1
    }

    /**
     * Out-of-range indexes, including any index on an empty control, are ignored; unlike a click,
     * this does not call the listener.
     */
    fun setSelectedIndex(index: Int) {
        if (index >= 0 && index < segmentedItems.size) {
            val seg = segmentedItems[index]
            setSelection(seg)
        }
    }

    /**
     * Marks the chosen segment selected and every other one unselected, so at most one holds the
     * selected state, then restyles so the tints follow.
     */
    private fun setSelection(setSelected: SegmentedItem) {
        setSelected.setIsSelected(true)
        selectedSegmentedItem = setSelected
        segmentedItems.asSequence()
            .filter { it != setSelected }
            .forEach { it.setIsSelected(false) }

        setTintsAndBackgrounds()
    }

    /**
     * Leaves the unselected background unchanged and, through the overload it calls, also uses the
     * selected background colour as the border colour.
     */
    fun setTintColors(selectedColor: Int, selectedBackgroundColor: Int, itemColor: Int) {
        val selectedTint = ColorStateList.valueOf(selectedColor)
        val selectedBackgroundTint = ColorStateList.valueOf(selectedBackgroundColor)
        val itemTint = ColorStateList.valueOf(itemColor)

        setTintColors(selectedTint, selectedBackgroundTint, itemTint)
    }

    fun setTintColors(
            selectedItemTintColor: ColorStateList,
            selectedBackgroundTintColor: ColorStateList,
            itemTintColor: ColorStateList
    ) {
        this.selectedItemTintColor = selectedItemTintColor
        this.itemTintColor = itemTintColor
        this.selectedItemBackgroundColor = selectedBackgroundTintColor
        // This overload reuses the selected background colour for the border.
        this.borderColor = selectedBackgroundTintColor

        setTintsAndBackgrounds()
    }

    /**
     * Wraps each colour in a single-colour ColorStateList and forwards to the five-list overload.
     */
    fun setTintColors(
            itemTintColor: Int,
            itemBackgroundColor: Int,
            selectedTintColor: Int,
            selectedBackgroundColor: Int,
            borderColor: Int
    ) {
        val itemTint = ColorStateList.valueOf(itemTintColor)
        val itemBackgroundTint = ColorStateList.valueOf(itemBackgroundColor)

        val selectedItemTint = ColorStateList.valueOf(selectedTintColor)
        val selectedItemBackgroundColor = ColorStateList.valueOf(selectedBackgroundColor)
        val borderColorList = ColorStateList.valueOf(borderColor)

        setTintColors(itemTint, itemBackgroundTint, selectedItemTint, selectedItemBackgroundColor, borderColorList)
    }

    fun setTintColors(
            itemTintColor: ColorStateList,
            itemBackgroundColor: ColorStateList,
            selectedTintColor: ColorStateList,
            selectedBackgroundColor: ColorStateList,
            borderColor: ColorStateList
    ) {
        this.itemTintColor = itemTintColor
        this.itemBackgroundColor = itemBackgroundColor
        this.selectedItemTintColor = selectedTintColor
        this.selectedItemBackgroundColor = selectedBackgroundColor
        this.borderColor = borderColor

        setTintsAndBackgrounds()
    }

    /**
     * Unlike the plain dp fields, changing the stroke width restyles at once.
     */
    fun setStrokeWidthDp(strokeWidthDp: Float) {
        this.strokeWidthDp = strokeWidthDp
        setTintsAndBackgrounds()
    }

    /**
     * Converts with the display density; for example 8dp on a density-2.0 screen gives 16px.
     */
    fun getPxForDp(dp: Float): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)
    }
}
