/*
 * Shows up to three levels of a navigation path from BreadCrumbData as a vertical list. For each
 * level, the text is "All" plus the plural folder name when that step is all-selected, "No" plus
 * the folder name when the step's stub is named "[None]", and otherwise the stub's display name
 * using that level's showSortNames entry. Levels beyond the number of steps are hidden. updateLook
 * then makes the deepest level bold in the primary color and earlier levels normal in the
 * secondary color.
 */
package com.renvinia.android.main

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import com.renvinia.R
import com.renvinia.android.activity.BreadCrumbData
import com.renvinia.android.util.getThemedColorForAttr

/**
 * JvmOverloads provides the (context, attrs) constructor that XML inflation uses.
 */
class BreadCrumbView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val firstLevelTextView: TextView
    private val secondLevelTextView: TextView
    private val thirdLevelTextView: TextView

    private val secondLevelContainer: ViewGroup
    private val thirdLevelContainer: ViewGroup

    /**
     * Inflating with attachToRoot true makes the layout's views children of this LinearLayout, so
     * the lookups below find them.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.breadcrumb_view, this, true)

        firstLevelTextView = findViewById(R.id.firstLevelTextView)
        secondLevelTextView = findViewById(R.id.secondLevelTextView)
        thirdLevelTextView = findViewById(R.id.thirdLevelTextView)

        secondLevelContainer = findViewById(R.id.secondLevelContainer)
        thirdLevelContainer = findViewById(R.id.thirdLevelContainer)

        orientation = VERTICAL
    }

    /**
     * A level is processed only when the previous one exists. The "All" and "No" branches also
     * need a folder at that index, otherwise the text falls through to the stub name. Example:
     * steps [all-selected, stub "X"] with one folder give "All" plus folders[0]'s plural name,
     * then X's display name, since folders.size > 1 is false. The name branch indexes
     * showSortNames at the step's index.
     */
    fun setBreadCrumbData(breadCrumbData: BreadCrumbData) {
        if (breadCrumbData.navigationSteps.isNotEmpty()) {
            firstLevelTextView.visibility = VISIBLE

            // The same variable is overwritten before each level's text is assigned.
            var text = ""

            if (breadCrumbData.navigationSteps[0].allSelected && breadCrumbData.folders.isNotEmpty()) {
                text = "All " + breadCrumbData.folders[0].folderItemNamePlural
            }
            else if (breadCrumbData.navigationSteps[0].folderItemStub?.identifyingName == "[None]" && breadCrumbData.folders.isNotEmpty()) {
                text = "No " + breadCrumbData.folders[0].folderItemName
            }
            else {
                text = breadCrumbData.navigationSteps[0].folderItemStub?.let {
                    it.getDisplayName(breadCrumbData.showSortNames[0])
                } ?: ""
            }

            firstLevelTextView.text = text

            if (breadCrumbData.navigationSteps.size > 1) {
                // The first level toggles its text view, while deeper levels toggle their
                // containers.
                secondLevelContainer.visibility = VISIBLE

                if (breadCrumbData.navigationSteps[1].allSelected && breadCrumbData.folders.size > 1) {
                    text = "All " + breadCrumbData.folders[1].folderItemNamePlural
                } else if (breadCrumbData.navigationSteps[1].folderItemStub?.identifyingName == "[None]" && breadCrumbData.folders.size > 1) {
                    text = "No " + breadCrumbData.folders[1].folderItemName
                } else {
                    text = breadCrumbData.navigationSteps[1].folderItemStub?.let {
                        it.getDisplayName(breadCrumbData.showSortNames[1])
                    } ?: ""
                }

                secondLevelTextView.text = text

                if (breadCrumbData.navigationSteps.size > 2) {
                    thirdLevelContainer.visibility = VISIBLE

                    if (breadCrumbData.navigationSteps[2].allSelected && breadCrumbData.folders.size > 2) {
                        text = "All " + breadCrumbData.folders[2].folderItemNamePlural
                    } else if (breadCrumbData.navigationSteps[2].folderItemStub?.identifyingName == "[None]" && breadCrumbData.folders.size > 2) {
                        text = "No " + breadCrumbData.folders[2].folderItemName
                    } else {
                        text = breadCrumbData.navigationSteps[2].folderItemStub?.let {
                            it.getDisplayName(breadCrumbData.showSortNames[2])
                        } ?: ""
                    }

                    thirdLevelTextView.text = text
                } else {
                    thirdLevelContainer.visibility = GONE
                }
            } else {
                secondLevelContainer.visibility = GONE
                thirdLevelContainer.visibility = GONE
            }
        } else {
            firstLevelTextView.visibility = GONE
            secondLevelContainer.visibility = GONE
            thirdLevelContainer.visibility = GONE
        }

        // Styling runs on every call. With no steps, the size matches no branch in updateLook and
        // the colors stay as they were.
        updateLook(breadCrumbData)
    }

    /**
     * Both colors are resolved from the current theme on each call.
     */
    private fun updateLook(data: BreadCrumbData) {
        @ColorInt val primaryTextColor: Int
        primaryTextColor = context.getThemedColorForAttr(android.R.attr.textColorPrimary)

        @ColorInt val secondaryTextColor: Int
        secondaryTextColor = context.getThemedColorForAttr(android.R.attr.textColorSecondary)

        // Only step counts from 1 to 3 restyle the views. With more than 3 steps, three levels
        // show but the styles are left unchanged.
        when (data.navigationSteps.size) {
            3 -> {
                firstLevelTextView.setTextColor(secondaryTextColor)
                firstLevelTextView.setTypeface(null, Typeface.NORMAL)

                secondLevelTextView.setTextColor(secondaryTextColor)
                secondLevelTextView.setTypeface(null, Typeface.NORMAL)

                thirdLevelTextView.setTextColor(primaryTextColor)
                thirdLevelTextView.setTypeface(null, Typeface.BOLD)
            }

            // The third text view is not restyled here because its container is hidden when there
            // are two steps.
            2 -> {
                firstLevelTextView.setTextColor(secondaryTextColor)
                firstLevelTextView.setTypeface(null, Typeface.NORMAL)

                secondLevelTextView.setTextColor(primaryTextColor)
                secondLevelTextView.setTypeface(null, Typeface.BOLD)
            }

            1 -> {
                firstLevelTextView.setTextColor(primaryTextColor)
                firstLevelTextView.setTypeface(null, Typeface.BOLD)
            }
        }
    }
}
