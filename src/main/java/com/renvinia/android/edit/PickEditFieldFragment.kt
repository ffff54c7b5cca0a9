/*
 * Base for the field picker used when editing many items at once; it adds an edit menu action and
 * pads its list for the system bars. Pressing edit passes the selected fields to the hosting
 * EditMultipleActivity, or shows an alert asking for at least one field when nothing is selected.
 */
package com.renvinia.android.edit

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View

import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import com.renvinia.R
import com.renvinia.android.fragment.PickerWithFavoritesFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.util.InitialPadding
import com.renvinia.android.util.doOnApplyWindowInsetsPadding

import gnu.trove.list.TIntList

abstract class PickEditFieldFragment : PickerWithFavoritesFragment<EditMultipleOption>() {
    var collectibleIds: TIntList? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView.clipToPadding = false // allows scrolling behind the navigation bar
        // Bottom padding becomes the padding the view started with plus the system-bar inset, for
        // example 8 + 48 = 56 px, so the last item can scroll clear of the navigation bar; left,
        // top and right keep their current values.
        recyclerView.doOnApplyWindowInsetsPadding { v: View, insets: WindowInsetsCompat, initialPadding: InitialPadding ->
            val systemBarInsets: Insets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val bottomPadding: Int = initialPadding.bottom + systemBarInsets.bottom
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bottomPadding)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_edit_multiple_pick_fields, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId: Int = item.getItemId()
        if (itemId == R.id.menu_edit) {
            if (selectedFields.size > 0) {
                // If the host is not an EditMultipleActivity, the cast gives null, nothing is
                // forwarded, and the press is still reported as handled.
                val editMultipleActivity: EditMultipleActivity? = getActivity() as? EditMultipleActivity
                editMultipleActivity?.didPushEditButtonWithSelection(selectedFields)
            } else {
                ThreeButtonDialogFragment.newInstance(null, "Select one or more fields for editing").show(getChildFragmentManager())
                // show alert
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
