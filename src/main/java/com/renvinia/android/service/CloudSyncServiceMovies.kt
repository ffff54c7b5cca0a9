/*
 * Movie-specific cloud sync service that reads movie preferences at creation, builds a regular
 * cover download delegate over the inherited database, and adds the preferred data language to
 * every chunk request. It supplies movie core-update settings and, when locating core data,
 * prefers the boxset movie node over the base lookup.
 */
package com.renvinia.android.service

import com.renvinia.XMLStringBuilder
import com.renvinia.android.CLZApplicationMovies
import com.renvinia.android.MoviePrefs
import com.renvinia.android.entity.Collectible
import com.renvinia.android.search.CoreUpdateSettings
import com.renvinia.android.search.CoreUpdateSettingsMovie
import com.renvinia.android.sync.CoverDownloadDelegate
import com.renvinia.android.sync.RegularCoverDownloadDelegate
import com.renvinia.android.util.VTDHelp
import com.ximpleware.BookMark

class CloudSyncServiceMovies : CloudSyncService() {

    /**
     * Set in onCreate, so reading it earlier throws an uninitialized-property error.
     */
    private lateinit var prefs: MoviePrefs
    private lateinit var coverDownloadDelegate: RegularCoverDownloadDelegate

    override fun onCreate() {
        super.onCreate()

        prefs = CLZApplicationMovies.instance.prefs
    }

    override fun initCoverDownloadDelegate() {
        coverDownloadDelegate = RegularCoverDownloadDelegate(mDatabase)
    }

    override fun getCoverDownloadDelegate(): CoverDownloadDelegate {
        return coverDownloadDelegate
    }

    override fun appendAdditionalGetChunkXml(xmlStringBuilder: XMLStringBuilder) {
        // The language code is written inside a "lang" element.
        xmlStringBuilder.appendWithTagName(prefs.preferredDataLanguage.code, "lang")
    }

    override fun getCoreUpdateSettings(
        updateFromCoreType: Collectible.UpdateFromCoreType,
        moreSearchResultsAvailable: Boolean
    ): CoreUpdateSettings {
        // The third constructor argument is always false here.
        return CoreUpdateSettingsMovie(updateFromCoreType, moreSearchResultsAvailable, false)
    }

    /*
	 * Movies take their core data from the boxset movie node when it is present
	 */
    override fun getCoreDataBookMark(startBookMark: BookMark, parameters: SyncParameters): BookMark? {
        val navigator = VTDHelp.getNavigatorAtBookMark(startBookMark)
        // Each toFC call moves the navigator one level down to the named first child, and the &&
        // chain stops at the first missing level.
        if (VTDHelp.toFC(navigator, "coredata")
            && VTDHelp.toFC(navigator, "movieinfo")
            && VTDHelp.toFC(navigator, "boxset")
            && VTDHelp.toFC(navigator, "boxsetmovie")
        ) {
            return BookMark(navigator)
        }

        // When a level is missing, the base lookup still receives the original startBookMark, so a
        // partly moved navigator has no effect.
        return super.getCoreDataBookMark(startBookMark, parameters)
    }
}
