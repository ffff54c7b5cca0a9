/*
 * Binds one movie search result to a list row, showing the title with the query highlighted, the
 * release year, the cover image loaded with Picasso and the top cast. The companion factory
 * inflates the shared row layout and returns a holder whose views are looked up once in init.
 */
package com.renvinia.android.add

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.renvinia.android.CLZStringUtilsKt
import com.renvinia.android.search.InstantSearchResultMovie
import com.renvinia.javamobile.android.movies.R
import com.squareup.picasso.Picasso

class InstantSearchResultViewHolderMovies(itemView: View) : InstantSearchResultViewHolder(itemView) {
	private val coverImageView: ImageView
	private val titleTextView: TextView
	private val yearTextView: TextView
	private val topCastTextView: TextView

	init {
		coverImageView = itemView.findViewById(android.R.id.icon)
		titleTextView = itemView.findViewById(android.R.id.text1)
		yearTextView = itemView.findViewById(android.R.id.text2)
		topCastTextView = itemView.findViewById(R.id.topCastTextView)
	}

	fun bindInstantSearchResult(result: InstantSearchResultMovie, query: String) {
		// A year of "0" or "0000" shows as blank text.
		var year = result.releaseYear
		if ("0" == year) {
			year = ""
		}
		if ("0000" == year) {
			year = ""
		}
		titleTextView.text = CLZStringUtilsKt.getSearchAsYouTypeHighlight(result.title ?: "", query)
		yearTextView.text = year
		// An empty or null cover URL loads the placeholder drawable directly. Otherwise the
		// placeholder shows until the URL's image loads.
		if (!TextUtils.isEmpty(result.coverURL)) {
			Picasso.get().load(result.coverURL).placeholder(R.drawable.imageplaceholder).into(coverImageView)
		} else {
			Picasso.get().load(R.drawable.imageplaceholder).into(coverImageView)
		}
		topCastTextView.text = result.topCast

	}


	companion object {
		@JvmStatic
		fun newInstantSearchViewHolder(parent: ViewGroup): InstantSearchResultViewHolderMovies {
			val inflater = LayoutInflater.from(parent.context)
			val view = inflater.inflate(com.renvinia.R.layout.instant_search_item, parent, false)
			return InstantSearchResultViewHolderMovies(view)
		}
	}
}
