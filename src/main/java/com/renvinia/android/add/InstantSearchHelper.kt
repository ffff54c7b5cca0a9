/*
 * Wires a search bar, a results container, a dimming overlay and an adapter inside a root
 * FrameLayout so that typing runs a search and shows the results just below the bar. attach stores
 * the views and registers a text watcher and a layout listener. detach removes them, hides both
 * overlays and cancels the coroutine scope. Each text change clears the forced-hide flag and
 * launches a search on the main scope. The search result is applied only if the bar still holds
 * the same query. updateInstantSearchVisibility decides from that flag, the adapter's results and
 * the bar text whether the container and overlay show, and positionInstantSearch places the
 * container under the bar whenever the root's bounds change.
 */
package com.renvinia.android.add

import android.animation.AnimatorSet
import android.animation.LayoutTransition
import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import com.renvinia.CLZUtils
import com.renvinia.android.search.InstantSearchManager
import com.renvinia.android.search.InstantSearchResult
import com.renvinia.android.search.InstantSearchResultSet
import com.renvinia.android.util.ChangedTextWatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class InstantSearchHelper(val instantSearchManager: InstantSearchManager) {
	// known views, dependencies set by external
	private var rootFrameLayout: FrameLayout? = null
	internal var attachedSearchBar: EditText? = null
	private var instantSearchRecyclerViewContainer: ViewGroup? = null
	internal var instantSearchAdapter: InstantSearchAdapter<InstantSearchResult, *>? = null
	private var instantSearchDimmingView: View? = null

	private var coroutineScope: CoroutineScope? = null

	/**
	 * Set by a touch on the dimming view or by forceHide(), and cleared on the next text change,
	 * so results stay hidden until the user types again.
	 */
	private var forceHide = false
	/**
	 * Zero or less means positionInstantSearch derives the width from the search bar instead.
	 */
	private var customWidthPx = 0

	private val layoutTransition = LayoutTransition()

	/**
	 * The appearing animation scales from 0.9 to 1 and fades in over 100 ms. The animators have
	 * null targets because LayoutTransition sets each appearing child as the target.
	 */
	init {
		val animatorSet = AnimatorSet()
		animatorSet.startDelay = 0
		animatorSet.playTogether(
			ObjectAnimator.ofFloat(null, View.SCALE_X, 0.9f, 1.0f),
			ObjectAnimator.ofFloat(null, View.SCALE_Y, 0.9f, 1.0f),
			ObjectAnimator.ofFloat(null, View.ALPHA, 0.0f, 1.0f)
		)
		layoutTransition.setDuration(LayoutTransition.APPEARING, 100L)
		layoutTransition.setAnimator(LayoutTransition.APPEARING, animatorSet)
		layoutTransition.setStartDelay(LayoutTransition.APPEARING, 0)
	}

	fun setInstantSearchSettingsProvider(provider: InstantSearchSettingsProvider?) {
		instantSearchManager.instantSearchSettingsProvider = provider
	}

	fun attach(rootFrameLayout: FrameLayout?,
			   attachedSearchBar: EditText?,
			   instantSearchRecyclerViewContainer: ViewGroup?,
			   instantSearchAdapter: InstantSearchAdapter<InstantSearchResult, *>?,
			   instantSearchDimmingView: View?) {
		// A second attach while a root is held is ignored, so detach must run before attaching
		// again.
		if (this.rootFrameLayout != null) {
			return
		}

		this.rootFrameLayout = rootFrameLayout
		this.rootFrameLayout?.addOnLayoutChangeListener(mOnLayoutChangeListener)

		this.attachedSearchBar = attachedSearchBar
		this.attachedSearchBar?.addTextChangedListener(changedTextWatcher)

		this.instantSearchRecyclerViewContainer = instantSearchRecyclerViewContainer
		this.instantSearchAdapter = instantSearchAdapter
		this.rootFrameLayout?.layoutTransition = layoutTransition

		this.instantSearchDimmingView = instantSearchDimmingView
		// Returning true consumes the touch so it does not reach views beneath the overlay.
		this.instantSearchDimmingView?.setOnTouchListener { _, _ ->
			forceHide = true
			updateInstantSearchVisibility()
			true
		}
		updateInstantSearchVisibility()

		// A fresh scope per attach; detach cancels it so pending searches stop writing to the
		// adapter.
		coroutineScope = MainScope()
	}

	fun detach() {
		this.rootFrameLayout?.layoutTransition = null
		this.rootFrameLayout?.removeOnLayoutChangeListener(mOnLayoutChangeListener)
		this.rootFrameLayout = null

		this.attachedSearchBar?.removeTextChangedListener(changedTextWatcher)
		this.attachedSearchBar = null

		this.instantSearchRecyclerViewContainer?.visibility = View.GONE
		this.instantSearchRecyclerViewContainer = null
		this.instantSearchDimmingView?.visibility = View.GONE
		this.instantSearchDimmingView = null

		coroutineScope?.cancel()
		coroutineScope = null
	}

	/**
	 * The watcher is removed around setText so the new text neither starts a search nor clears
	 * forceHide.
	 */
	fun setTextOnSearchBarWithoutChangeTrigger(text: String) {
		this@InstantSearchHelper.attachedSearchBar?.removeTextChangedListener(changedTextWatcher)
		this@InstantSearchHelper.attachedSearchBar?.setText(text)
		this@InstantSearchHelper.attachedSearchBar?.addTextChangedListener(changedTextWatcher)
	}

	fun forceHide() {
		forceHide = true
		// Emptying the result set means a later visibility update also hides the container.
		instantSearchAdapter?.instantSearchResultSet = InstantSearchResultSet(emptyList(), null)
		updateInstantSearchVisibility()
	}

	fun setShouldClearCache() {
		instantSearchManager.setShouldClearCache()
	}

	private val changedTextWatcher: ChangedTextWatcher =
		object : ChangedTextWatcher() {
			override fun textDidChange(query: String) {
				forceHide = false
				updateInstantSearchVisibility()

				// With empty text the container is already hidden by the update above, so only the
				// results need clearing.
				if (query.isEmpty()) {
					instantSearchAdapter?.instantSearchResultSet = InstantSearchResultSet(emptyList(), null)
					return
				}

				// A later keystroke can launch another search before this one finishes, which is
				// why the result is checked against the bar text.
				coroutineScope?.launch {
					val newResultSet = instantSearchManager.doSearchNew(query)
					// only apply results that still match the text in the search bar
					val currentText = attachedSearchBar?.text.toString().trim()
					if (newResultSet != null && currentText == query) {
						instantSearchAdapter?.instantSearchResultSet = newResultSet
						updateInstantSearchVisibility()
					}
				}
			}
		}

	/**
	 * Repositions only when the root's bounds actually change, not on every layout pass.
	 */
	private val mOnLayoutChangeListener = View.OnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
		if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
			positionInstantSearch()
		}
	}

	private fun positionInstantSearch() {
		val rootFrameLayout = rootFrameLayout
		val attachedSearchBar = attachedSearchBar
		val instantSearchRecyclerViewContainer = instantSearchRecyclerViewContainer ?: return
		if (rootFrameLayout == null || attachedSearchBar == null) {
			return
		}
		// Example: a bar at top 40 inside a child at top 100 of the root, with height 48, gives
		// 188. The container then starts 2 dp above that.
		val top = getRelativeTop(rootFrameLayout, attachedSearchBar) + attachedSearchBar.height

		val lp = instantSearchRecyclerViewContainer.layoutParams as FrameLayout.LayoutParams
		lp.topMargin = top - CLZUtils.convertDpToPixel(2)

		var searchBarWidth = customWidthPx
		if (searchBarWidth <= 0) {
			// Example: a 400 px bar with 12 dp equal to 36 px gives 380 + 36 = 416 px. This is
			// then capped at 400 dp.
			searchBarWidth = (attachedSearchBar.width * 0.95 + CLZUtils.convertDpToPixel(12)).toInt()
		}

		if (searchBarWidth > CLZUtils.convertDpToPixel(400)) {
			searchBarWidth = CLZUtils.convertDpToPixel(400)
		}

		lp.width = searchBarWidth
		lp.leftMargin = getRelativeLeft(rootFrameLayout, attachedSearchBar)
		instantSearchRecyclerViewContainer.layoutParams = lp
	}

	internal fun updateInstantSearchVisibility() {
		val instantSearchRecyclerViewContainer = instantSearchRecyclerViewContainer ?: return
		val instantSearchAdapter = instantSearchAdapter ?: return
		// A null result set or a null list counts as empty, so the container stays hidden.
		val isResultsEmpty = instantSearchAdapter.instantSearchResultSet?.instantSearchResults?.isEmpty() ?: true
		val searchBarText = attachedSearchBar?.text.toString().trim()

		if (forceHide || isResultsEmpty || searchBarText.isEmpty()) {
			instantSearchRecyclerViewContainer.visibility = View.GONE
			instantSearchDimmingView?.visibility = View.GONE
		} else {
			instantSearchRecyclerViewContainer.visibility = View.VISIBLE
			// Raises the container above its siblings so the results draw over other content.
			instantSearchRecyclerViewContainer.bringToFront()
			instantSearchDimmingView?.visibility = View.VISIBLE
		}
	}

	fun isVisible(): Boolean {
		val instantSearchRecyclerViewContainer = instantSearchRecyclerViewContainer ?: return false
		return instantSearchRecyclerViewContainer.visibility == View.VISIBLE
	}

	open class InstantSearchSettings //marker

	interface InstantSearchSettingsProvider {
		fun getInstantSearchSettings(): InstantSearchSettings
	}

	fun setCustomWidthDp(dp: Int) {
		customWidthPx = CLZUtils.convertDpToPixel(dp)
	}

	fun setCustomWidthPx(width: Int) {
		customWidthPx = width
	}

	companion object {

		/**
		 * Sums top offsets up the parent chain until the root. myView must be a descendant of
		 * rootView, since each parent is cast to View.
		 */
		private fun getRelativeTop(rootView: View, myView: View): Int {
			return if (rootView == myView.parent) {
				myView.top
			} else {
				myView.top + getRelativeTop(rootView, myView.parent as View)
			}
		}

		private fun getRelativeLeft(rootView: View, myView: View): Int {
			return if (rootView == myView.parent) {
				myView.left
			} else {
				myView.left + getRelativeLeft(rootView, myView.parent as View)
			}
		}
	}

}
