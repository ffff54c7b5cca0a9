/*
 * Runs an IMDb-style search tab for adding movies, started either by the search bar's enter action
 * or by clipboard text. The phone or tablet layout manager is picked first, then the results and
 * detail child fragments are restored by tag or made new through the injector. Whenever the tab is
 * resumed while active, or becomes active, the clipboard is checked; new text with a long digit
 * run fills the search box and starts a search. Each search builds fresh parameters and runs a new
 * background search that reports back to this fragment.
 */
package com.renvinia.android.add

import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.EditText
import com.renvinia.android.CoreSearch
import com.renvinia.android.CoreSearchMovies
import com.renvinia.android.CoreSearchResult
import com.renvinia.android.CoreSearchResultMovies
import com.renvinia.android.MoviePrefs
import com.renvinia.android.edit.EditPrefillValuesMovies
import com.renvinia.android.fragment.AddAutoDetailFragment
import com.renvinia.android.iap.IapHelper
import com.renvinia.android.search.CoreSearchParametersBase
import com.renvinia.android.search.CoreSearchParametersImdbUrlSearch
import com.renvinia.javamobile.android.movies.R
import com.google.inject.Inject
import com.google.inject.Injector

class AddAutoImdbSearchFragmentMovies : AddAutoTabSingleSearchFragment<CoreSearchResultMovies>() {
	@Inject private lateinit var injector: Injector
	@Inject private lateinit var iapHelper: IapHelper
	@Inject private lateinit var prefs: MoviePrefs

	private lateinit var layoutManager: AddAutoTabFragment.LayoutManager
	private lateinit var coreSearchResultsFragmentMovies: CoreSearchResultsFragmentMovies
	private lateinit var addAutoDetailFragment: AddAutoDetailFragmentMovies

	/**
	 * Last clipboard text that started an automatic search, so the same copied text is not
	 * searched again on each resume; typed searches never update it.
	 */
	private var lastImdbQuery: String? = null
	private var clipboardManager: ClipboardManager? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		// Assigned before super.onCreate so the lateinit value already exists if getLayoutManager
		// is reached during the superclass's creation; reading it unset would throw.
		layoutManager = if (determineLayout() == AddAutoTabFragment.Layout.PHONE) PhoneLayoutManagerImdb() else TabletLayoutManagerImdb()

		super.onCreate(savedInstanceState)

		clipboardManager = context?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
		setIncludeAddManuallyCell(false)

		// After recreation the child fragment manager may already hold these fragments under their
		// tags, so those are reused; only when absent is a new instance taken from the injector.
		coreSearchResultsFragmentMovies = childFragmentManager.findFragmentByTag("FRAGMENT_TAG_RESULTS") as? CoreSearchResultsFragmentMovies ?: injector.getInstance(CoreSearchResultsFragmentMovies::class.java)
		addAutoDetailFragment = childFragmentManager.findFragmentByTag("FRAGMENT_TAG_DETAIL") as? AddAutoDetailFragmentMovies ?: injector.getInstance(AddAutoDetailFragmentMovies::class.java)
	}

	override fun onResume() {
		super.onResume()

		// Inactive tabs skip the clipboard check; willBecomeActive runs it when the tab is
		// switched to.
		if (isActive) {
			checkClipboardAndSearch()
		}
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		attachEnterActionToTextView(getSearchBar())
	}

	override fun didEnterActionOnEditText(editText: EditText) {
		search(editText.text.toString())
	}

	override fun willBecomeActive() {
		super.willBecomeActive()

		checkClipboardAndSearch()
	}

	// Starts a search when the clipboard holds new text containing a run of at least five digits
	private fun checkClipboardAndSearch() {
		// Without a clipboard service nothing happens.
		val clipboardManager = this.clipboardManager ?: return
		val clipData = clipboardManager.primaryClip

		if (clipData != null && clipData.itemCount > 0) {
			val text = clipData.getItemAt(0)?.text?.toString() ?: return

			// Needs five or more consecutive digits anywhere in the text: a copied link holding
			// "tt0111161" matches through its seven digits, while "1234" does not.
			if ("[0-9]{5,}".toRegex().containsMatchIn(text) && text != lastImdbQuery) {
				lastImdbQuery = text

				// Posted to the current thread's looper, so setting the text and searching happen
				// after the current lifecycle callback has returned.
				Handler().post(Runnable {
					getPrimarySearchBox()?.setText(text)

					search(text)
				})
			}
		}
	}

	override fun getEditPrefillValues(): EditPrefillValuesMovies {
		// Prefill values are two empty strings.
		return EditPrefillValuesMovies("", "")
	}

	override fun getPrimarySearchBox(): EditText? {
		return getSearchBar()
	}

	override fun getLayoutManager(): AddAutoTabFragment.LayoutManager {
		return layoutManager
	}

	/**
	 * Returns silently when detached; each call builds a new CoreSearchMovies that reports to this
	 * fragment, with the language fixed to "en" and the region from prefs.
	 */
	private fun search(query: String) {
		val context = context ?: return
		val coreSearchParametersBase = CoreSearchParametersBase(context, iapHelper, prefs)
		val audienceRatingRegion = prefs.currentAudienceRatingRegion
		val coreSearchParameters = CoreSearchParametersImdbUrlSearch(coreSearchParametersBase, "en", query, audienceRatingRegion)
		val coreSearch = injector.getInstance(CoreSearchMovies::class.java) as CoreSearch
		coreSearch.coreSearchParameters = coreSearchParameters
		coreSearch.startSearchingInBackground(context, this)
	}

	private fun getSearchBar(): EditText? {
		return view?.findViewById(R.id.searchBar)
	}

	override fun getCoreSearchResultsFragment(): CoreSearchResultsFragment<CoreSearchResultMovies> {
		return coreSearchResultsFragmentMovies
	}

	override fun getAddAutoDetailFragment(): AddAutoDetailFragment<*> {
		return addAutoDetailFragment
	}

	override fun getAddSearchResultsOptions(selectedCoreSearchResults: List<CoreSearchResult>): AddSearchResultsServiceOptions {
		// The selected results are not read; only the box-set preference, read at this moment,
		// decides the options.
		val addBoxsetAsMovie = prefs.addBoxSetAsSingleEntry()
		return AddSearchResultsServiceOptionsMovies(addBoxsetAsMovie)
	}

	/**
	 * Phone and tablet use the same layout resource and differ only in splitter settings ID, so
	 * each keeps its own saved splitter state.
	 */
	private inner class PhoneLayoutManagerImdb : PhoneLayoutManagerTitle() {
		override fun getLayoutResourceId(): Int {
			return R.layout.add_imdb_search
		}

		override fun getAddAutoSplitterSettingsId(): String {
			return "SPLITTER_ID_IMDB_PHONE"
		}
	}

	private inner class TabletLayoutManagerImdb : TabletLayoutManagerTitle() {
		override fun getLayoutResourceId(): Int {
			return R.layout.add_imdb_search
		}

		override fun getAddAutoSplitterSettingsId(): String {
			return "SPLITTER_ID_IMDB_TABLET"
		}
	}
}
