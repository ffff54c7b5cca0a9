/*
 * An abstract bottom sheet fragment that lists actions for the selected collectibles. onCreateView
 * creates the five option views again on each call and wires their clicks to the nullable
 * listener. It stacks the options that the subclass returns from getAvailableOptions in a vertical
 * LinearLayout. Its dependencies are mutable properties that callers set after construction,
 * unlike SelectionMenuDialogFragment's constructor arguments. onCreateDialog supplies
 * CustomWidthBottomSheetDialog so that the sheet width can come from a dimension resource.
 */
package com.renvinia.android.main

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout

import com.renvinia.R
import com.renvinia.android.database.Database
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import gnu.trove.list.TIntList
import gnu.trove.list.array.TIntArrayList

@Suppress("DEPRECATION")
abstract class SelectionSheetDialogFragment : BottomSheetDialogFragment() {
    /**
     * Starts as an empty list until a caller assigns the selection.
     */
    var selectedCollectibleIds: TIntList = TIntArrayList()
    /**
     * While null, option clicks are ignored.
     */
    var listener: Listener? = null
    var database: Database? = null

    /**
     * Assigned only in onCreateView, so getAvailableOptions must not read these earlier or an
     * UninitializedPropertyAccessException is thrown.
     */
    protected lateinit var editMultipleOption: SelectionSheetOption
    protected lateinit var updateFromCoreOption: SelectionSheetOption
    protected lateinit var moveToCollectionOption: SelectionSheetOption
    protected lateinit var duplicateOption: SelectionSheetOption
    protected lateinit var removeOption: SelectionSheetOption

    private var linearLayout: LinearLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        editMultipleOption = SelectionSheetOption(inflater.context, "Edit", R.drawable.ic_edit)
        // The click lambda receives the View as its parameter, so `this` is the fragment, and the
        // listener gets the sheet that raised the click.
        editMultipleOption.setOnClickListener { listener?.editMultipleOptionClicked(this) }

        updateFromCoreOption = SelectionSheetOption(inflater.context, "Update from Core", R.drawable.ic_download)
        updateFromCoreOption.setOnClickListener { listener?.updateFromCoreOptionClicked(this) }

        moveToCollectionOption = SelectionSheetOption(inflater.context, "Move to other collection", R.drawable.ic_database)
        moveToCollectionOption.setOnClickListener { listener?.moveToCollectionOptionClicked(this) }

        duplicateOption = SelectionSheetOption(inflater.context, "Duplicate", R.drawable.ic_outline_content_copy_24)
        duplicateOption.setOnClickListener { listener?.duplicateOptionClicked(this) }

        removeOption = SelectionSheetOption(inflater.context, "Remove", R.drawable.ic_delete)
        removeOption.setOnClickListener { listener?.removeOptionClicked(this) }

        // Full width and content height; the list order from getAvailableOptions is the order
        // shown on screen.
        val linearLayout = LinearLayout(inflater.context).apply {
            this.orientation = LinearLayout.VERTICAL
            this.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        this.linearLayout = linearLayout

        for (option in getAvailableOptions()) {
            linearLayout.addView(option)
        }

        return this.linearLayout
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Passes the fragment's theme through so the custom dialog keeps the normal bottom sheet
        // styling.
        return CustomWidthBottomSheetDialog(requireContext(), theme)
    }

    abstract fun getAvailableOptions(): List<SelectionSheetOption>

    class CustomWidthBottomSheetDialog(context: Context, theme: Int) : BottomSheetDialog(context, theme) {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            // A dimension of 0 or less falls back to full width; for example 0 gives MATCH_PARENT
            // and 480 px gives a 480 px window, always at full height. Setting the layout after
            // super.onCreate makes this layout the one that applies.
            val desiredWidth = context.resources.getDimensionPixelSize(R.dimen.bottom_sheet_width)

            window!!.setLayout(
                if (desiredWidth <= 0) WindowManager.LayoutParams.MATCH_PARENT else desiredWidth,
                WindowManager.LayoutParams.MATCH_PARENT
            )
        }
    }

    /**
     * Each callback receives the sheet that raised the click.
     */
    interface Listener {
        fun editMultipleOptionClicked(fragment: SelectionSheetDialogFragment)
        fun updateFromCoreOptionClicked(fragment: SelectionSheetDialogFragment)
        fun moveToCollectionOptionClicked(fragment: SelectionSheetDialogFragment)
        fun duplicateOptionClicked(fragment: SelectionSheetDialogFragment)
        fun removeOptionClicked(fragment: SelectionSheetDialogFragment)
    }
}
