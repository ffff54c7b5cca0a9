package com.renvinia.android.sync

import com.ximpleware.BookMark

/**
 * Decides which images sync downloads for an item and where their URLs are in the XML.
 */
interface CoverDownloadDelegate {

    /**
     * The image URLs in the catalogue data at the bookmark.
     */
    fun parseCoverUrls(coreBookMark: BookMark): CoreSearchImageUrls

    /**
     * Whether the backdrop of the sync item at the bookmark is to be downloaded.
     */
    fun shouldDownloadBackdropForSyncXML(syncItemBookMark: BookMark): Boolean
}
