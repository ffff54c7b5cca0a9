/*
 * Turns an XML node marked by a VTD-XML BookMark into an immutable SyncItem by reading named child
 * tags through VTDHelp, then derives a log description and custom-cover flags from those values.
 */
package com.renvinia.android.sync

import com.renvinia.android.util.VTDHelp
import com.ximpleware.BookMark

data class SyncItem(val bookMark: BookMark,
                    val guid: String?,
                    val isDeleted: Boolean,
                    val usn: Int,
                    val frontCoverSize: Int,
                    val backCoverSize: Int,
                    val customFrontCoverUrl: String?,
                    val customBackCoverUrl: String?) {
    val description = "guid: $guid usn: $usn"

    /**
     * A null URL and an empty string both give false, so either counts as having no custom cover.
     */
    val hasCustomFrontCover = !customFrontCoverUrl.isNullOrEmpty()
    val hasCustomBackCover = !customBackCoverUrl.isNullOrEmpty()

    companion object {
        fun parseSyncItem(bookMark: BookMark): SyncItem {
            val nav = VTDHelp.getNavigatorAtBookMark(bookMark)

            // Arguments are positional, so their order must match the constructor: the "hash" tag
            // fills guid, and the large-cover tags fill both the sizes and the URLs.
            val syncItem = SyncItem(bookMark,
                VTDHelp.textForTag(nav, "hash"),
                VTDHelp.boolForTag(nav, "deleted"),
                VTDHelp.intForTag(nav, "usn"),
                VTDHelp.intForTag(nav, "coverfrontfilesizelarge"),
                VTDHelp.intForTag(nav, "coverbackfilesizelarge"),
                VTDHelp.textForTag(nav, "coverfrontlarge"),
                VTDHelp.textForTag(nav, "coverbacklarge"))

            return syncItem
        }
    }
}
