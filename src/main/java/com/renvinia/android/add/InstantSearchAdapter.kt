/*
 * Turns an InstantSearchResultSet into a flat list of rows for a RecyclerView and leaves the
 * result rows to subclasses. Assigning instantSearchResultSet rebuilds the cell list through
 * compileCells and refreshes the whole list. Each cell's view type then decides which holder
 * onCreateViewHolder creates and how onBindViewHolder fills it. Subclasses supply the result
 * holder, its binding, the typed query, and the handlers for taps on a result or on the search-all
 * row.
 */
package com.renvinia.android.add

import android.graphics.Paint
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renvinia.R
import com.renvinia.android.CLZStringUtilsKt
import com.renvinia.android.search.InstantSearchResult
import com.renvinia.android.search.InstantSearchResultSet
import com.renvinia.android.util.ResourceHelper

/**
 * Binding casts to ISR and ISRVH without checks, so they must match the results in the set and the
 * holder returned by getNewResultViewHolder.
 */
abstract class InstantSearchAdapter<ISR : InstantSearchResult, ISRVH : InstantSearchResultViewHolder> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

	var instantSearchResultSet: InstantSearchResultSet? = null
		set(value) {
			field = value
			// A null set gives no rows at all.
			cells = value?.let { compileCells(it) } ?: emptyList()
			notifyDataSetChanged()
		}

	private var cells: List<Cell> = emptyList()

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		// Any view type other than the two fixed rows gets a result holder.
		return when (viewType) {
			CellType.SHOW_ALL.viewType -> DefaultShowAllViewHolder.newViewHolder(parent)
			CellType.CHOOSE_SUGGESTION.viewType -> ChooseSuggestionViewHolder.getNewViewHolder(parent)
			else -> getNewResultViewHolder(parent)
		}
	}

	abstract fun getNewResultViewHolder(parent: ViewGroup): ISRVH

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		val cell = cells[position]

		when (cell.cellType) {
			CellType.RESULT -> {
				val resultViewHolder = holder as InstantSearchResultViewHolder
				// Result cells always carry a result, because compileCells builds them from the
				// set's entries.
				val instantSearchResult = cell.instantSearchResult!!

				@Suppress("UNCHECKED_CAST")
				bindResult(resultViewHolder as ISRVH, instantSearchResult as ISR, getTypedQuery())

				@Suppress("UNCHECKED_CAST")
				resultViewHolder.itemView.setOnClickListener { didSelectResult(instantSearchResult as ISR) }

				val context = resultViewHolder.itemView.context
				val c1 = ResourceHelper.getColorForAttr(context, R.attr.themedListAlternatingBackgroundEven)
				val c2 = ResourceHelper.getColorForAttr(context, R.attr.themedListAlternatingBackgroundOdd)
				// Parity comes from the adapter position, which counts the two leading rows, so
				// the first result, at position 2, takes the even colour.
				if (position % 2 == 0) {
					resultViewHolder.itemView.setBackgroundColor(c1)
				} else {
					resultViewHolder.itemView.setBackgroundColor(c2)
				}
			}
			CellType.SHOW_ALL -> {
				val defaultShowAllViewHolder = holder as DefaultShowAllViewHolder

				val typedQuery = getTypedQuery()

				// The set cannot be null here, because only a non-empty set yields any cells.
				val autocomplete = instantSearchResultSet!!.autocomplete
				// The autocomplete takes precedence; without one, the typed query itself is shown.
				// Both values are passed to getSearchAsYouTypeHighlight.
				val searchText = autocomplete ?: typedQuery
				defaultShowAllViewHolder.mTextView.text = SpannableStringBuilder().apply {
					append("Search for \"")
					append(CLZStringUtilsKt.getSearchAsYouTypeHighlight(searchText, typedQuery))
					append("\"")
				}

				// Hands over the autocomplete, which may be null, rather than the typed query; the
				// set is read when the tap happens, not when the row is bound.
				defaultShowAllViewHolder.itemView.setOnClickListener { didSelectShowAll(instantSearchResultSet!!.autocomplete) }
			}
			CellType.CHOOSE_SUGGESTION -> {
				val chooseSuggestionViewHolder = holder as ChooseSuggestionViewHolder
			}
		}
	}

	abstract fun bindResult(holder: ISRVH, instantSearchResult: ISR, typedQuery: String)

	override fun getItemCount(): Int {
		return cells.size
	}

	override fun getItemViewType(position: Int): Int {
		return cells[position].cellType.viewType
	}

	abstract fun getTypedQuery(): String
	abstract fun didSelectShowAll(autocomplete: String?)
	abstract fun didSelectResult(instantSearchResult: ISR)

	class DefaultShowAllViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
		var mTextView: TextView = itemView.findViewById(android.R.id.text1)

		init {
			// Adds the underline flag while keeping whatever paint flags the layout already set.
			mTextView.paintFlags = mTextView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
		}

		companion object {
			fun newViewHolder(parent: ViewGroup): DefaultShowAllViewHolder {
				val view = LayoutInflater.from(parent.context).inflate(R.layout.instant_show_all, parent, false)
				return DefaultShowAllViewHolder(view)
			}
		}
	}

	class ChooseSuggestionViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
		var mTextView: TextView = itemView.findViewById(R.id.textView)

		companion object {
			fun getNewViewHolder(parent: ViewGroup): ChooseSuggestionViewHolder {
				val view = LayoutInflater.from(parent.context).inflate(
					R.layout.instant_choose_suggestion,
					parent,
					false
				)
				return ChooseSuggestionViewHolder(view)
			}
		}
	}

	companion object {
		/**
		 * For example, three results give five cells: SHOW_ALL at 0, CHOOSE_SUGGESTION at 1 and
		 * the results at 2 to 4. An empty result list gives no cells at all, not even the two
		 * fixed rows.
		 */
		private fun compileCells(set: InstantSearchResultSet): List<Cell> {
			return ArrayList<Cell>().apply {
				if (set.instantSearchResults.isNotEmpty()) {
					add(Cell(CellType.SHOW_ALL, null))
					add(Cell(CellType.CHOOSE_SUGGESTION, null))
					set.instantSearchResults.forEach { add(Cell(CellType.RESULT, it)) }
				}
			}
		}
	}
}
