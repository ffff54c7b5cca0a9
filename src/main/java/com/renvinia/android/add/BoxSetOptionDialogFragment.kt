/*
 * Shows a two-row dialog for choosing whether a box set is added as multiple movies or as a single
 * entry. The choice lives in MoviePrefs: each bind reads it to place the check mark, and each row
 * click writes it, rebinds the list and tells the listener. The list, its divider and the toolbar
 * title are set up in onStart.
 */
package com.renvinia.android.add

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.android.MoviePrefs
import com.renvinia.android.fragment.OptionalFullscreenDialogFragment
import com.renvinia.android.view.DividerItemDecoration
import com.renvinia.javamobile.android.movies.R
import com.google.inject.Inject

class BoxSetOptionDialogFragment : OptionalFullscreenDialogFragment() {
	var boxSetOptionDialogFragmentListener: BoxSetOptionDialogFragmentListener? = null

	/**
	 * When null, rows bind as if "Multiple movies" were chosen and clicks store nothing.
	 */
	@Inject private var moviePrefs: MoviePrefs? = null

	private var recyclerView: RecyclerView? = null

	override fun onStart() {
		super.onStart()

		recyclerView = getViewForID(R.id.recyclerview) as? RecyclerView
		recyclerView?.setLayoutManager(LinearLayoutManager(context))
		// onStart can run more than once on the same view, so the divider is added only when none
		// exists, keeping decorations from stacking.
		if (recyclerView?.itemDecorationCount == 0) {
			recyclerView?.addItemDecoration(DividerItemDecoration(requireContext(), 1, 2))
		}
		val toolbar = getViewForID(R.id.toolbar) as? Toolbar
		toolbar?.title = windowTitle()

		// A new adapter on each start rebinds both rows from the current preference.
		recyclerView?.adapter = MyAdapter()
	}

	override fun getLayoutResourceID(): Int {
		return R.layout.recyclerview
	}

	override fun windowTitle(): String {
		return "Add box set as:"
	}

	override fun desiredDialogWidthDP(): Int {
		return 300
	}

	override fun desiredDialogHeightDP(): Int {
		return 187
	}

	override fun dismissOnTouchOutside(): Boolean {
		return true
	}

	override fun onBackPressed(): Boolean {
		return false
	}

	private inner class MyAdapter : RecyclerView.Adapter<MyViewHolder>() {
		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
			val view = LayoutInflater.from(parent.context).inflate(R.layout.add_boxset_option_cell, parent, false)
			return MyViewHolder(view)
		}

		override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
			val context = this@BoxSetOptionDialogFragment.context ?: return
			// Read on every bind so notifyDataSetChanged after a click moves the check mark to the
			// new choice.
			val addBoxSetAsSingleEntry = moviePrefs?.addBoxSetAsSingleEntry() ?: false

			// Position 0 maps to false (multiple movies), 1 to true (single entry); with the
			// preference true, row 0 hides its mark and row 1 shows it.
			if (position == 0) {
				holder.iconView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_boxset_multiple))
				holder.textView?.text = "Multiple movies"
				holder.selectedView?.visibility = if (addBoxSetAsSingleEntry) View.GONE else View.VISIBLE
				// Order matters: the preference is saved first, so both the redraw and the
				// listener see the new value.
				holder.itemView.setOnClickListener {
					moviePrefs?.setAddBoxSetAsSingleEntry(false)
					recyclerView?.adapter?.notifyDataSetChanged()

					boxSetOptionDialogFragmentListener?.boxSetDialogOptionFragmentDidChange(this@BoxSetOptionDialogFragment)
				}
			} else if (position == 1) {
				holder.iconView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_boxset_single))
				holder.textView?.text = "Single entry"
				holder.selectedView?.visibility = if (addBoxSetAsSingleEntry) View.VISIBLE else View.GONE
				holder.itemView.setOnClickListener {
					moviePrefs?.setAddBoxSetAsSingleEntry(true)
					recyclerView?.adapter?.notifyDataSetChanged()

					boxSetOptionDialogFragmentListener?.boxSetDialogOptionFragmentDidChange(this@BoxSetOptionDialogFragment)
				}
			}
		}

		override fun getItemCount(): Int {
			// Fixed at two to match the positions handled in onBindViewHolder.
			return 2
		}
	}

	private inner class MyViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
		var iconView: ImageView? = null
		var textView: TextView? = null
		var selectedView: ImageView? = null

		init {
			// Uses the platform's generic IDs from the cell layout; a missing view stays null and
			// its setter calls are skipped.
			iconView = itemView.findViewById(android.R.id.icon1)
			textView = itemView.findViewById(android.R.id.text1)
			selectedView = itemView.findViewById(android.R.id.icon2)
		}
	}
}
