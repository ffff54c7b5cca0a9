package com.renvinia.android.sync

import com.google.inject.Inject
import com.renvinia.android.database.Database
import com.renvinia.android.util.VTDHelp
import com.ximpleware.BookMark

/**
 * Reads the image URLs of the catalogue data: "coverfront" (its "modified" attribute is the front
 * cover's time stamp), "coverback", "poster", "backdropurl", "backdroplarge", "backdropmedium" and
 * "previewart". A missing tag gives "". Backdrops are always downloaded.
 */
class RegularCoverDownloadDelegate @Inject constructor(private val database: Database) : CoverDownloadDelegate {

    override fun parseCoverUrls(coreBookMark: BookMark): CoreSearchImageUrls {
        val navigator = VTDHelp.getNavigatorAtBookMark(coreBookMark)

        fun urlFor(tagName: String): String {
            coreBookMark.setCursorPosition()
            return VTDHelp.textForTag(navigator, tagName) ?: ""
        }

        val urls = CoreSearchImageUrls(
            frontCoverUrl = urlFor("coverfront"),
            posterUrl = urlFor("poster"),
            backDropUrl = urlFor("backdropurl"),
            backDropLargeUrl = urlFor("backdroplarge"),
            backDropMediumUrl = urlFor("backdropmedium"),
            previewArtUrl = urlFor("previewart"),
            backCoverUrl = urlFor("coverback"),
            frontCoverTimestamp = VTDHelp.attributeLongForNameAtChild(navigator, "coverfront", "modified")
        )
        coreBookMark.setCursorPosition()
        return urls
    }

    override fun shouldDownloadBackdropForSyncXML(syncItemBookMark: BookMark): Boolean = true
}
