/*
 * Adapts the holding screen for movies: the target activity is MainMovies, and the subclass adds
 * its own checks (database upgrade, search conversion, Blu-ray names, old templates, version-code
 * thresholds) and the steps that match them after the base tasks. It keeps typed MovieDatabase and
 * MoviePrefs references from CLZApplicationMovies next to the base class's general ones, and uses
 * whichever type a given call needs.
 */
package com.renvinia.android.activity

import android.os.Bundle
import android.os.Handler
import com.renvinia.android.CLZApplication
import com.renvinia.android.CLZApplicationMovies
import com.renvinia.android.FolderProviderMovies
import com.renvinia.android.MoviePrefs
import com.renvinia.android.TemplateProvider
import com.renvinia.android.database.MovieDatabase
import com.renvinia.android.util.addMultiLevelFoldersSet

class PreMaintenanceActivityMovies : PreMaintenanceActivity() {

    lateinit private var database: MovieDatabase
    lateinit private var prefs: MoviePrefs

    override fun onCreate(savedInstanceState: Bundle?) {
        if (this.application !is CLZApplication) { // something is wrong, don't continue and close the app
            Handler().post(Runnable {
                System.exit(0);
                throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.");

            })
            finish()
            return
        }

        // The typed references are set before super.onCreate, because the base onCreate goes on to
        // call overridable hooks.
        prefs = CLZApplicationMovies.instance.prefs
        database = CLZApplicationMovies.instance.database

        super.onCreate(savedInstanceState)
    }

    override fun getMainLayoutActivityClass() : Class<out MainLayoutActivity> {
        return MainMovies::class.java
    }

    override fun needsMaintenance() : Boolean {
        // The stored version code is read before the checks run.
        val lastVersionCode = mPrefs.lastRunVersionCode

        var needsMaintenance = super.needsMaintenance()
        // Non-short-circuit `or` means every check and call below still runs once the result is
        // already true.
        needsMaintenance = needsMaintenance or mDatabase.needsUpgrade()
        needsMaintenance = needsMaintenance or !mPrefs.didSearchV2Conversion()
        needsMaintenance = needsMaintenance or !prefs.didConvertBluRayNames()
        needsMaintenance = needsMaintenance or !mPrefs.didRemoveOldTemplates()
        // A stored code of 0 never matches these thresholds. Example: 70200 meets the second
        // threshold (<= 70503) but not the first (< 70101).
        if (lastVersionCode > 0 && lastVersionCode < 70101) {
            needsMaintenance = needsMaintenance or true
        }
        if (lastVersionCode > 0 && lastVersionCode <= 70503) {
            needsMaintenance = needsMaintenance or true
        }
        if (lastVersionCode > 0 && lastVersionCode <= 80003) {
            // This only sets a preference flag; it does not by itself force maintenance.
            prefs.shouldUpdateCastAndCrew = true
        }

        return needsMaintenance
    }

    override fun performMaintenanceTasks() {
        super.performMaintenanceTasks()
        // Switches to the spinner after the base tasks. doUpdateSearchFields switches back to the
        // determinate bar.
        setProgressMode(ProgressMode.INDETERMINATE)

        mDatabase.getTotalNumberOfCollectibles()

        if (!mPrefs.didSearchV2Conversion() || !mPrefs.didMovePlotNoteToSearchFields()) {
            doUpdateSearchFields()
        }

        if (!prefs.didConvertBluRayNames()) {
            // The flag is set only after the conversion returns.
            database.convertBluRayNames()

            prefs.setPrefKeyDidConvertBluRayNames(true)
        }

        if (!mPrefs.didRemoveOldTemplates()) {
            // replace removed templates by id
            when (mPrefs.getTemplateId()) {
                1 -> mPrefs.setTemplate(TemplateProvider.CLEAR_DARK)
                3 -> mPrefs.setTemplate(TemplateProvider.CLEAR_LIGHT)
                4 -> mPrefs.setTemplate(TemplateProvider.CLEAR_DARK)
            }
            mPrefs.setDidRemoveOldTemplates(true)
        }

        // These use the same thresholds as needsMaintenance. Example: 70000 gets both the pre-fill
        // setting and the folder reset.
        val lastVersionCode = mPrefs.lastRunVersionCode
        if (lastVersionCode > 0 && lastVersionCode < 70101) {
            mPrefs.setAlwaysShowPreFill(true)
        }
        if (lastVersionCode > 0 && lastVersionCode <= 70503) {
            // The single saved folder becomes a one-item selection, and a null folder becomes an
            // empty selection.
            val oldSavedFolder = prefs.oldSavedFolder
            if (oldSavedFolder == null) {
                prefs.setSelectedFolders(emptyList())
            } else {
                prefs.setSelectedFolders(listOf(oldSavedFolder))
            }
        }
    }

    /**
     * Adds seven folder sets, each a list of folder identifiers in the order given. The base class
     * calls this once, after setting its flag.
     */
    override fun applyDefaultMultiLevelFolderSets() {
        prefs.addMultiLevelFoldersSet(listOf(FolderProviderMovies.genreFolder.folderIdentifier, FolderProviderMovies.seenItFolder.folderIdentifier))

        prefs.addMultiLevelFoldersSet(listOf(FolderProviderMovies.imdbFolder.folderIdentifier, FolderProviderMovies.seenItFolder.folderIdentifier))
        prefs.addMultiLevelFoldersSet(listOf(FolderProviderMovies.imdbFolder.folderIdentifier, FolderProviderMovies.directorFolder.folderIdentifier))
        prefs.addMultiLevelFoldersSet(listOf(FolderProviderMovies.audienceRatingFolder.folderIdentifier, FolderProviderMovies.seenItFolder.folderIdentifier))

        prefs.addMultiLevelFoldersSet(listOf(FolderProviderMovies.formatFolder.folderIdentifier, FolderProviderMovies.isTvSeriesFolder.folderIdentifier))

        prefs.addMultiLevelFoldersSet(listOf(FolderProviderMovies.purchaseDateYearFolder.folderIdentifier, FolderProviderMovies.storeFolder.folderIdentifier))

        prefs.addMultiLevelFoldersSet(listOf(FolderProviderMovies.genreFolder.folderIdentifier, FolderProviderMovies.imdbFolder.folderIdentifier, FolderProviderMovies.seenItFolder.folderIdentifier))
    }

    /**
     * There are no quick migrations for movies; this runs on every onCreate of the base class.
     */
    override fun performQuickMigrations() {

    }
}
