/*
 * Checks the detail page's trailer and the drawer's help entries. A trailer-type Link stored for a
 * movie must appear as a single iframe in the page's HTML. The chrome client's full-screen
 * callback must place the video view inside the YouTube fragment, and back must remove that
 * fragment and call the callback. Each help entry is checked through the last intent recorded in
 * outside.
 */
package com.renvinia.android.activity

import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import com.renvinia.android.entity.Link
import com.renvinia.android.enums.LinkType
import com.renvinia.android.fragment.YouTubeFragment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The detail page's trailers (embedded, full screen in the trailer view) and the drawer's help entries. */
class TrailerAndHelpTest : MainScreenTest() {

    /**
     * Any URL will do; the test only checks that it reaches the iframe's src unchanged.
     */
    private val trailer = "https://videos.example/trailers/heat"

    @Test fun aTrailerPlaysInThePageAndGoesFullScreenInTheTrailerView() {
        val heat = addMovie("Heat", 1995, "Crime", "Al Pacino")
        db.getDaoForClass(Link::class.java).create(Link().apply {
            // The link is stored as a trailer-type link tied to Heat, so Heat's detail page embeds
            // it.
            setUrl(trailer); setDescription("Heat - trailer"); setTypeID(LinkType.TRAILERURL); setRank(1); setMovie(heat) })
        launch()
        tap("Heat")
        // Of the WebViews present, the shown one whose last loaded data holds an iframe is the
        // player; single() fails if there is none or more than one.
        val web = all().filterIsInstance<WebView>().single { it.isShown && "<iframe" in (shadowOf(it).lastLoadDataWithBaseURL?.data ?: "") }
        val html = shadowOf(web).lastLoadDataWithBaseURL.data
        // Exactly one iframe must be found, and its src must be the stored URL.
        assertEquals(listOf(trailer), Regex("<iframe[^>]*src=\"([^\"]*)\"").findAll(html).map { it.groupValues[1] }.toList())

        // the embedded player's full-screen button: the WebView hands its video view to the page's chrome client
        val video = FrameLayout(top)
        var closed = false
        // The callback sets closed, so the test can check later that leaving full screen reports
        // back to the WebView.
        shadowOf(web).webChromeClient.onShowCustomView(video, WebChromeClient.CustomViewCallback { closed = true }); follow()
        assertTrue(main.supportFragmentManager.findFragmentByTag("FRAGMENT_TAG_YOUTUBE") is YouTubeFragment)
        // The video view must be attached under the fragment's root view, not just created.
        assertSame(view("youtubefragment_rootview"), video.parent)
        assertTrue(video.isShown)

        // Back leaves full screen: the fragment is gone, the callback has run, and the detail page
        // is still shown.
        back()
        assertNull(main.supportFragmentManager.findFragmentByTag("FRAGMENT_TAG_YOUTUBE"))
        assertTrue(closed)
        assertTrue(page().startsWith("Heat (1995)"))
    }

    @Test fun eachHelpEntryStartsItsIntent() {
        launch()
        drawer("Read Manual")
        assertEquals(Intent.ACTION_VIEW, outside.last().action)
        assertEquals(app.appConstants.manualURL, outside.last().dataString)

        drawer("Club CLZ forum")
        assertEquals(Uri.parse("https://forum.example/c/movies"), outside.last().data)

        drawer("Contact Support")
        // Contact Support starts a chooser; the mail intent is the one wrapped in its
        // EXTRA_INTENT.
        val mail = outside.last().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_CHOOSER, outside.last().action)
        assertEquals(Intent.ACTION_SENDTO to "mailto:", mail.action to mail.dataString)
        assertArrayEquals(arrayOf(app.appConstants.supportEmailAddress), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        // The subject starts with the app's display name followed by a space.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT)!!.startsWith(app.appConstants.appPrettyName + " "))

        drawer("Review " + app.appConstants.appPrettyName)
        assertEquals("https://play.google.com/store/apps/details?id=" + app.packageName + "&reviewId=0", outside.last().dataString)
        // Four drawer entries and four recorded intents, so each entry started exactly one.
        assertEquals(4, outside.size)
    }
}
