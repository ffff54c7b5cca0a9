/*
 * Movie version of the add-detail screen. It refreshes the add button text when the view is
 * created, when a new result is set and on each BoxSetOptionChangeEvent, and it opens cover images
 * from link URLs the base class leaves unhandled.
 */
package com.renvinia.android.add

import android.os.Bundle
import android.view.View
import com.renvinia.android.CoreSearchResultMovies
import com.renvinia.android.fragment.AddAutoDetailFragment
import org.greenrobot.eventbus.Subscribe

class AddAutoDetailFragmentMovies: AddAutoDetailFragment<CoreSearchResultMovies>() {

    interface NavigationListener {
        fun onBackButtonPushed(detailFragment: AddAutoDetailFragmentMovies)
    }

    var navigationListener: NavigationListener? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        updateAddButtonText()
    }

    override fun setCoreSearchResult(movie: CoreSearchResultMovies?) {
        super.setCoreSearchResult(movie)

        updateAddButtonText()
    }

    @Subscribe
    fun onEvent(event: BoxSetOptionChangeEvent) {
        updateAddButtonText()
    }

    /**
     * The base handler is checked first. Otherwise, URLs containing the front, back or
     * box-set-cover page names open that cover full screen and return true; any other URL returns
     * false.
     */
    override fun handleLinkUrl(url: String): Boolean {
        val superHandled = super.handleLinkUrl(url)
        if (superHandled) {
            return true
        } else if (url.contains("://front.html")) {
            showImageFullScreen(coreSearchResult.frontCoverUrl)
        } else if (url.contains("://back.html")) {
            showImageFullScreen(coreSearchResult.backCoverUrl)
        } else if (url.contains("://showboxsetcover.html")) {
            showImageFullScreen(coreSearchResult.boxSetCoverUrl)
        } else {
            return false
        }
        return true
    }
}
