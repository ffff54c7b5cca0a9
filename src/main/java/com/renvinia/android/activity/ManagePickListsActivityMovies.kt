/*
 * Stops a pick of one of six cast/crew pick lists until those fields have been refreshed from
 * Core, then opens the list once the refresh has finished. When the preference flag is set, a
 * confirmation dialog leads to adding a worker fragment, showing a cancellable progress dialog,
 * sorting every collectible ID by title and then starting the worker with the sorted IDs. The
 * worker reports to ManagePickListsActivityMoviesAutoWorkListener. That listener reads and resets
 * the shared fields updateProgressFragment, updateFromCoreFragment and infoPickedBeforeUpdate. The
 * application-level dependencies have to be assigned before any pick arrives.
 */
package com.renvinia.android.activity

import android.os.Bundle
import com.renvinia.android.AppConstantsMovies
import com.renvinia.android.CLZApplicationMovies
import com.renvinia.android.MoviePrefs
import com.renvinia.android.database.Database
import com.renvinia.android.database.MovieDatabase
import com.renvinia.android.fragment.DeterminateProgressDialogFragment
import com.renvinia.android.fragment.ManagePickListRootFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.iap.IapHelperMovies
import com.renvinia.android.main.UpdateFromCoreFragmentMoviesCastCrewOnly
import com.renvinia.android.picklists.PickListInfoProviderMovie
import com.renvinia.android.pojo.ManagePickListInfo
import com.renvinia.android.sorting.SortOptionProviderMovies
import com.renvinia.android.sorting.SortSettings
import com.renvinia.android.database.PartialResult

class ManagePickListsActivityMovies : ManagePickListsActivity() {
    private lateinit var appConstants: AppConstantsMovies
    internal lateinit var prefs: MoviePrefs
    private lateinit var database: MovieDatabase
    private lateinit var iapHelper: IapHelperMovies

    internal var updateProgressFragment: DeterminateProgressDialogFragment? = null
    internal var updateFromCoreFragment: UpdateFromCoreFragmentMoviesCastCrewOnly? = null
    /**
     * Holds the pick-list field the user chose, so that the listener can open its list after a
     * successful update; the listener sets it back to null after every completion.
     */
    internal var infoPickedBeforeUpdate: ManagePickListInfo? = null

	/**
	 * A single listener is created with this activity and handed to the worker's start call, so
	 * every worker reports back to this same instance.
	 */
	internal val updateAutoWorkFragmentListener: ManagePickListsActivityMoviesAutoWorkListener = ManagePickListsActivityMoviesAutoWorkListener(this)

    /**
     * The getter builds a new set on each access; only picks in this set can trigger the Core
     * update.
     */
    private val fieldsToRunCoreUpdateFor: Set<ManagePickListInfo>
        get() = setOf(
			PickListInfoProviderMovie.actorPickListInfo,
			PickListInfoProviderMovie.directorPickListInfo,
			PickListInfoProviderMovie.writerPickListInfo,
			PickListInfoProviderMovie.producerPickListInfo,
			PickListInfoProviderMovie.musicianPickListInfo,
			PickListInfoProviderMovie.cinematographyPickListInfo
		)

    /**
     * The dependencies are assigned before super.onCreate, so they are already set if anything run
     * during the base class setup reaches them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        prefs = CLZApplicationMovies.getInstance().prefs
        database = CLZApplicationMovies.getInstance().database
        iapHelper = CLZApplicationMovies.getInstance().iapHelper
        appConstants = CLZApplicationMovies.getInstance().appConstants

        super.onCreate(savedInstanceState)
    }

    override fun onInfoPicked(fragment: ManagePickListRootFragment, info: ManagePickListInfo) {
        // Both conditions must hold. For example, picking the director list while
        // shouldUpdateCastAndCrew is true opens the dialog, and picking it once the flag is false
        // goes straight to super.
        if (prefs.shouldUpdateCastAndCrew && fieldsToRunCoreUpdateFor.contains(info)) {
            infoPickedBeforeUpdate = info
            ThreeButtonDialogFragment.newInstance("Update Cast/Crew", "The cast and crew of all your movies must be updated from Core before you can edit them. Continue?", "Yes", null, "Cancel", object : ThreeButtonDialogFragment.OnPositiveButtonClickListener() {
                override fun onPositiveButtonClicked(fragment: ThreeButtonDialogFragment) {
                    val updateFragment = UpdateFromCoreFragmentMoviesCastCrewOnly()
                    updateFromCoreFragment = updateFragment
                    // The worker is added as a fragment with no view and tagged. The listener
                    // later removes it by reference.
                    supportFragmentManager.beginTransaction().add(updateFragment, FRAGMENT_TAG_UPDATE_WORKER).commit()
                    
                    val allMovieIDs = database.allCollectibleIDs
                    // The count passed to collNameLowerCaseForCount is the total number of
                    // collectible IDs.
                    val message = "Updating " + appConstants.collNameLowerCaseForCount(allMovieIDs.size()) + " with new data from Core"

                    // The dialog's maximum is the number of movies, and cancelling it is routed to
                    // the worker's cancel.
                    updateProgressFragment = DeterminateProgressDialogFragment.newInstance("Update from Core", message, "Preparing...", allMovieIDs.size(), true, mDeterminateProgressDialogFragmentOnCancelListener)
					updateProgressFragment?.show(supportFragmentManager, FRAGMENT_TAG_UPDATE_PROGRESS)

                    val sortType = SortOptionProviderMovies.SORT_OPTION_TITLE
                    val sortSettings = SortSettings(false, false)
                    // The worker starts only inside didSortCollectibles, so the progress dialog
                    // already exists before any progress is reported.
                    database.sortCollectibleIds(allMovieIDs, sortType, true, sortSettings, iapHelper.license, object : Database.OnCollectibleIdSortListener {
                        override fun willSortCollectibles() {
                            // The !! depends on updateProgressFragment having been assigned above,
                            // before the sort is requested.
                            updateProgressFragment!!.setMessage("Preparing...")
                        }

                        override fun didSortCollectibles(sortedCollectibles: List<PartialResult>) {
                            val sortedMovieIDs = PartialResult.getIdListFromPartialResults(sortedCollectibles)
                            // The worker receives the IDs in title order, and progress and
                            // completion arrive at updateAutoWorkFragmentListener.
                            updateFragment.start(sortedMovieIDs, updateAutoWorkFragmentListener, this@ManagePickListsActivityMovies)
                        }
                    })
                }
            }).show(supportFragmentManager)
            // Returning here skips super, so the list is not shown now. The listener opens it
            // after the update succeeds.
            return
        }

        super.onInfoPicked(fragment, info)
    }

    private val mDeterminateProgressDialogFragmentOnCancelListener = object : DeterminateProgressDialogFragment.OnCancelListener {
        override fun onProgressFragmentCancel(fragment: DeterminateProgressDialogFragment) {
            // The safe call makes cancelling a no-op when no worker is attached.
            updateFromCoreFragment?.cancel()
        }
    }

	companion object {
        private const val FRAGMENT_TAG_UPDATE_PROGRESS = "FRAGMENT_TAG_UPDATE_PROGRESS"
        private const val FRAGMENT_TAG_UPDATE_WORKER = "FRAGMENT_TAG_UPDATE_WORKER"
    }
}
