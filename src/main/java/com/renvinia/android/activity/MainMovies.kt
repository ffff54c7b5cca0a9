/*
 * Supplies the movie-specific pieces of the main screen on top of MainLayoutActivity: which
 * fragments, activities, layout managers and quick-search views to use, and how the drawer menu is
 * built. Filter state lives in MoviePrefs (collection statuses, search string, collection hash,
 * actor id), and currentDatabaseFilter rebuilds a DatabaseFilter from it on every read. Tapping an
 * actor in a detail fragment goes through the current layout manager, which sets the actor filter
 * and puts the actor's name into the search field. The rating update sorts the chosen ids, drops
 * those without a clzId and runs an ImdbUpdater in lifecycleScope. A non-empty result is written
 * as an XML report file, whose existence also decides whether the drawer offers the "View Last
 * Update Report" entry.
 */
package com.renvinia.android.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.CLZStringUtils
import com.renvinia.R
import com.renvinia.android.AppConstants
import com.renvinia.android.CLZApplicationMovies
import com.renvinia.android.MoviePrefs
import com.renvinia.android.add.MissingBarcodeActivityMovies
import com.renvinia.android.add.PrefillActivityOptions
import com.renvinia.android.add.PrefillActivityOptionsMovies
import com.renvinia.android.coreupdatesettings.CoreUpdateSettingsActivity
import com.renvinia.android.coreupdatesettings.CoreUpdateSettingsActivityMovie
import com.renvinia.android.database.Database
import com.renvinia.android.database.DatabaseFilter
import com.renvinia.android.database.LookUpItemFilterActor
import com.renvinia.android.database.MovieDatabase
import com.renvinia.android.database.PartialResult
import com.renvinia.android.database.PartialResultMovies
import com.renvinia.android.database.QuickSearchResult
import com.renvinia.android.database.QuickSearchResultMovies
import com.renvinia.android.database.getQuickSearchResultsForString
import com.renvinia.android.database.getRandomBackdropImageForCollectibleIds
import com.renvinia.android.entity.Collectible
import com.renvinia.android.entity.SubCollectionBase
import com.renvinia.android.enums.CollectionStatus
import com.renvinia.android.findcover.FindCoverActivity
import com.renvinia.android.folder.Folder
import com.renvinia.android.fragment.CollectibleDetailFragment
import com.renvinia.android.fragment.CollectibleDetailFragmentMovies
import com.renvinia.android.fragment.CollectibleListFragment
import com.renvinia.android.fragment.CollectibleListFragmentMovies
import com.renvinia.android.fragment.DeterminateProgressDialogFragment
import com.renvinia.android.fragment.FolderItemFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.freemode.WelcomeActivityMovie
import com.renvinia.android.iap.IapHelperMovies
import com.renvinia.android.iap.License
import com.renvinia.android.main.BarcodeScanPopUpFragment
import com.renvinia.android.main.BarcodeScanPopUpFragmentMovies
import com.renvinia.android.main.ChooseAddTabDialogFragment
import com.renvinia.android.main.ChooseAddTabDialogFragmentMovies
import com.renvinia.android.main.DrawerMenuSeparatorView
import com.renvinia.android.main.DrawerMenuTitleView
import com.renvinia.android.main.DrawerMenuView
import com.renvinia.android.main.DuplicateWorkFragment
import com.renvinia.android.main.DuplicateWorkFragmentMovies
import com.renvinia.android.main.MoveToAnotherCollectionFragment
import com.renvinia.android.main.MoveToAnotherCollectionFragmentMovies
import com.renvinia.android.main.SelectionMenuDialogFragment
import com.renvinia.android.main.SubmitToCoreWorkFragment
import com.renvinia.android.main.SubmitToCoreWorkFragmentMovies
import com.renvinia.android.main.UpdateFromCoreFragment
import com.renvinia.android.main.UpdateFromCoreFragmentMovies
import com.renvinia.android.main.ValueUpdateReportActivityMovies
import com.renvinia.android.maintenance.MaintenanceActivityMovies
import com.renvinia.android.managecollections.ManageCollectionsActivityMovie
import com.renvinia.android.service.CloudSyncService
import com.renvinia.android.service.CloudSyncServiceMovies
import com.renvinia.android.sorting.SortOptionProviderMovies
import com.renvinia.android.sorting.SortOptionTitle
import com.renvinia.android.sorting.SortSettings
import com.renvinia.android.statistics.StatisticsActivityMovie
import com.renvinia.android.util.CLZResponse
import com.renvinia.android.util.FilePathHelperMovies
import com.renvinia.android.util.ImdbUpdateResult
import com.renvinia.android.util.ImdbUpdater
import com.renvinia.android.util.ImdbUpdaterListener
import com.squareup.picasso.Picasso
import gnu.trove.list.TIntList
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date
import kotlinx.coroutines.launch
import org.apache.commons.io.IOUtils

/**
 * The lateinit fields are filled from the application instance in onCreate before super.onCreate
 * is called, so they are already set when the base class's own onCreate runs.
 */
class MainMovies : MainLayoutActivity() {
	lateinit var moviePrefs: MoviePrefs
	/**
	 * Non-null only while a rating update is running: it is created after the id sort finishes and
	 * set back to null when the updater reports its end. The progress dialog's cancel action goes
	 * through this field.
	 */
	@JvmField var imdbUpdater: ImdbUpdater? = null
	lateinit var movieDatabase: MovieDatabase
	lateinit var appConstants: AppConstants
	lateinit var movieIapHelper: IapHelperMovies
	lateinit var filePathHelperMovies: FilePathHelperMovies

	/**
	 * The result of the missing-barcode screen is received but not acted on.
	 */
	private lateinit var missingBarcodeResultLauncher: ActivityResultLauncher<*>
	/**
	 * Its result callback, registered in onCreate, starts the update from Core only when the
	 * settings screen returns shouldUpdate.
	 */
	private lateinit var updateFromCoreSettingsActivityLauncher: ActivityResultLauncher<CoreUpdateSettingsActivity.CoreUpdateSettingsActivityInput>

	/**
	 * Created once per activity instance and handed out by the quickSearchAdapter property, so
	 * every caller gets the same adapter.
	 */
	private val mQuickSearchAdapter: QuickSearchAdapter = QuickSearchAdapterMovies()
	/**
	 * Used as the positive action of the "Subscription required" dialog; choosing "Manage
	 * subscriptions" opens the purchase screen.
	 */
	private val mImdbUpdaterSubscriptionListener: ThreeButtonDialogFragment.OnPositiveButtonClickListener = object : ThreeButtonDialogFragment.OnPositiveButtonClickListener() {
		override fun onPositiveButtonClicked(dialogFragment: ThreeButtonDialogFragment) {
			showIAPScreen()
		}
	}
	private val findCoverActivityClass: Class<FindCoverActivity> = FindCoverActivity::class.java
	private val maintenanceActivityClass: Class<MaintenanceActivityMovies> = MaintenanceActivityMovies::class.java
	private val cloudSyncActivityClass: Class<CloudSyncActivityMovies> = CloudSyncActivityMovies::class.java
	private val cloudSyncServiceClass: Class<out CloudSyncService> = CloudSyncServiceMovies::class.java
	private val manageCollectionsActivityClass: Class<ManageCollectionsActivityMovie> = ManageCollectionsActivityMovie::class.java
	private val welcomeActivityClass: Class<WelcomeActivityMovie> = WelcomeActivityMovie::class.java
	private val preferenceActivityClass: Class<CLZPreferenceActivityMovies> = CLZPreferenceActivityMovies::class.java
	private val sortOptionForUpdateFromCore: SortOptionTitle = SortOptionProviderMovies.SORT_OPTION_TITLE
	private val onboardingEmptyDatabaseText: String = "Welcome to CLZ Movies!\n\nThis is where your own\nmovie collection will show.\n\nYou currently have no movies listed."
	private val onboardingEmptyDatabaseTextTopMarginDp: Int = 180
	/**
	 * Set on every detail fragment this class creates. It forwards an actor tap to the current
	 * layout manager only when that manager implements MovieLayoutManagerCommon, which both movie
	 * layout managers below do. Any other manager ignores the tap.
	 */
	private val collectibleDetailFragmentMoviesListener: CollectibleDetailFragmentMovies.Listener = object : CollectibleDetailFragmentMovies.Listener {
		override fun didSelectActor(collectibleDetailFragmentMovies: CollectibleDetailFragmentMovies, actorId: Int) {
			(layoutManager as? MovieLayoutManagerCommon)?.didSelectActorId(actorId)
		}
	}
	private val clubClzUrl: String = "https://forum.example/c/movies"

	/**
	 * Phone and small-tablet layouts get the phone manager, and all others get the tablet manager.
	 * Both handle actor selection.
	 */
	override fun getLayoutManagerForLayout(layout: Layout): LayoutManager {
		return if (Layout.isPhoneOrSmallTablet(layout)) MoviePhoneLayoutManager() else MovieTabletLayoutManager()
	}

	/**
	 * Quick search returns at most 5 matches for the query within the given filter.
	 */
	override suspend fun doQuickSearch(filter: DatabaseFilter, query: String): List<QuickSearchResult>? {
		return movieDatabase.getQuickSearchResultsForString(filter, query, 5)
	}

	/**
	 * Tries the backdropPath column first and falls back to frontCoverLargePath only when the
	 * first lookup gives null. For example, if none of the ids has a backdrop, a large front cover
	 * path is returned instead.
	 */
	override suspend fun getRandomBackdropForCollectibleIds(list: TIntList): String? {
		return movieDatabase.getRandomBackdropImageForCollectibleIds(list, "backdropPath")
			?: movieDatabase.getRandomBackdropImageForCollectibleIds(list, "frontCoverLargePath")
	}

	override fun getNewCollectibleListFragment(): CollectibleListFragment {
		return CollectibleListFragmentMovies()
	}

	override fun getNewFolderItemFragment(): FolderItemFragment {
		return FolderItemFragment()
	}

	/**
	 * Setting the actor id to 0 switches the actor filter off, because the filter and
	 * hasLookUpItemFilterActive only count positive ids.
	 */
	override fun clearLookUpItemFilters() {
		moviePrefs.databaseFilterActorId = 0
	}

	/**
	 * Built fresh from prefs on every read, so changes to the prefs apply at once. An actor
	 * look-up filter is added only for a positive actor id, otherwise that slot is null.
	 */
	override val currentDatabaseFilter: DatabaseFilter
		get() {
			return DatabaseFilter(
				moviePrefs.savedCollectionStatuses,
				moviePrefs.savedSearchString,
				moviePrefs.currentCollectionHash,
				if (moviePrefs.databaseFilterActorId > 0) LookUpItemFilterActor(moviePrefs.databaseFilterActorId) else null
			)
		}

	public override fun onCreate(bundle: Bundle?) {
		appConstants = CLZApplicationMovies.instance.appConstants
		movieDatabase = CLZApplicationMovies.instance.database
		movieIapHelper = CLZApplicationMovies.instance.iapHelper
		moviePrefs = CLZApplicationMovies.instance.prefs
		filePathHelperMovies = CLZApplicationMovies.instance.filePathHelper
		super.onCreate(bundle)

		// Registration has to happen during onCreate, before the activity is started, for the
		// result contracts to work.
		missingBarcodeResultLauncher = registerForActivityResult(MissingBarcodeActivityMovies.Contract()) {}

		updateFromCoreSettingsActivityLauncher = registerForActivityResult(CoreUpdateSettingsActivity.Contract()) {
			if (it.shouldUpdate) {
				reallyUpdateCollectiblesFromCore()
			}
		}
	}

	override fun onResume() {
		super.onResume()
	}

	override fun getStatisticsActivityIntent(): Intent {
		return Intent(this, StatisticsActivityMovie::class.java)
	}

	/**
	 * Runs the rating update for the given collectible ids. It shows a determinate progress
	 * dialog, sorts the ids by title, keeps only results with a clzId, and then starts an
	 * ImdbUpdater whose callbacks drive the dialog and the final result handling.
	 */
	private fun updateImdbDataForClzIds(list: TIntList) {
		// The dialog starts with the selection size as its maximum. It is reset once the list has
		// been sorted and filtered. Until the sort finishes, imdbUpdater is still null here, so
		// cancelling then is recorded and the updater is not started.
		var cancelledBeforeStart = false
		// The cancel listener both records the cancel and stops a running updater. Which one has
		// effect depends on whether the sort has finished yet.
		val newOpaqueInstance = DeterminateProgressDialogFragment.newInstance("Update IMDb Ratings", "Updating your IMDb Ratings", "", list.size(), true, object : DeterminateProgressDialogFragment.OnCancelListener {
			override fun onProgressFragmentCancel(fragment: DeterminateProgressDialogFragment) {
				cancelledBeforeStart = true
				imdbUpdater?.cancel()
			}
		})
		newOpaqueInstance.show(supportFragmentManager, "tag")
		// Keep the screen on while the update runs
		window.addFlags(128)
		// The sort result arrives through the listener: willSortCollectibles changes the dialog
		// message and didSortCollectibles carries the rest of the flow.
		movieDatabase.sortCollectibleIds(list, SortOptionProviderMovies.SORT_OPTION_TITLE, true, SortSettings(false, false), movieIapHelper.license, object : Database.OnCollectibleIdSortListener {
			override fun willSortCollectibles() {
				newOpaqueInstance.setMessage("Preparing...")
			}

			// If the user cancelled during the sort, only the dialog and the screen-on flag are
			// cleaned up and no updater is created.
			override fun didSortCollectibles(list: List<PartialResult>) {
				if (cancelledBeforeStart) {
					newOpaqueInstance.dismiss()
					window.clearFlags(128)
					return
				}
				// Each result is cast to PartialResultMovies, and those whose clzId is null or "0"
				// are dropped. For example, 10 selected movies of which 3 lack a clzId give a
				// maximum progress of 7.
				val arrayList = ArrayList<PartialResultMovies>()
				for (partialResult in list) {
					val partialResultMovies = partialResult as PartialResultMovies
					if (partialResultMovies.clzId != null && "0" != partialResultMovies.clzId) {
						arrayList.add(partialResultMovies)
					}
				}

				newOpaqueInstance.setMaxProgress(arrayList.size)

				imdbUpdater = ImdbUpdater(arrayList, movieDatabase, applicationContext, movieIapHelper, moviePrefs, object : ImdbUpdaterListener {
					// Progress callbacks move the bar to the given count and show the given text
					// as the dialog message.
					override fun imdbUpdateUpdate(i: Int, str: String) {
						newOpaqueInstance.setProgress(i)
						newOpaqueInstance.setMessage(str)
					}

					// Whatever the outcome, this first dismisses the dialog and clears the
					// screen-on flag. Errors with codes 105 or 102 show the subscription dialog,
					// codes 104 or 401 show the invalid-password dialog, and any other error shows
					// its message.
					override fun imdbUpdaterDidEnd(imdbUpdater: ImdbUpdater, clzResponse: CLZResponse, list: List<ImdbUpdateResult>) {
						newOpaqueInstance.dismiss()
						window.clearFlags(128)
						if (clzResponse.isError) {
							if (clzResponse.responseCode == 105 || clzResponse.responseCode == 102) {
								movieIapHelper.license
								ThreeButtonDialogFragment.newInstance("Subscription required", "To use this online service you need an active subscription.", "Manage subscriptions", null, "Cancel", mImdbUpdaterSubscriptionListener).show(supportFragmentManager)
							} else if (clzResponse.responseCode == 104 || clzResponse.responseCode == 401) {
								accountLicenseUtil.showInvalidPasswordDialog()
							} else {
								ThreeButtonDialogFragment.newInstance("Error", clzResponse.responseMessage).show(supportFragmentManager)
							}
						} else if (list.isEmpty()) {
							// An empty result list means nothing changed. The wording uses "Movie"
							// when totalMovies is 1 and "Movies" otherwise.
							ThreeButtonDialogFragment.newInstance("Success", "Movie" + (if (imdbUpdater.totalMovies == 1) "" else "s") + " up to date. Nothing updated.").show(supportFragmentManager)
						} else {
							// The previous report is deleted before writing, so the existence
							// check below reflects only this run and not a stale file.
							val exportToXml = ImdbUpdateResult.exportToXml(list)
							val file = File(filePathHelperMovies.lastUpdateValueReportXmlPath)
							file.delete()
							val fileOutputStream = FileOutputStream(file)
							try {
								IOUtils.write(exportToXml, fileOutputStream)
							} catch (e: IOException) {
								e.printStackTrace()
								file.delete()
							}
							IOUtils.closeQuietly(fileOutputStream)
							// A failed write removes the file, so the existence check decides between
							// opening the report and showing an error.
							if (file.exists()) {
								showValueUpdateReport(false)
							} else {
								ThreeButtonDialogFragment.newInstance("Error", "Error while reading value update XML.").show(supportFragmentManager)
							}
						}
						// These steps run after every outcome, error or success: selection mode
						// ends, caches are cleared and the field is reset so a new update can
						// start.
						endSelectionMode()
						clearCaches(true, false)
						this@MainMovies.imdbUpdater = null
					}

					override fun imdbUpdaterWillStart(imdbUpdater: ImdbUpdater) {}
				})
				// The updater runs in lifecycleScope, so its coroutine is cancelled if the
				// activity is destroyed.
				lifecycleScope.launch {
					imdbUpdater?.start()
				}
			}
		})
	}

	/**
	 * Opens the value update report screen. Both the post-update path and the drawer entry come
	 * here.
	 */
	protected fun showValueUpdateReport(z: Boolean) {
		val intent = Intent(this, ValueUpdateReportActivityMovies::class.java)
		startActivity(intent)
	}

	override fun getFindCoverActivityClass(): Class<FindCoverActivity> {
		return findCoverActivityClass
	}

	override fun getNewUpdateFromCoreFragment(): UpdateFromCoreFragment {
		return UpdateFromCoreFragmentMovies()
	}

	override fun hasLookUpItemFilterActive(): Boolean {
		return moviePrefs.databaseFilterActorId > 0
	}

	/**
	 * The movie selection menu gains a rating-update option. It runs the update on the same
	 * selected ids that opened the menu and then closes the menu.
	 */
	override fun getNewSelectionMenuDialogFragment(sourceFragment: Fragment, selectedCollectibles: TIntList, listener: SelectionMenuDialogFragment.Listener): SelectionMenuDialogFragment {
		return SelectionMenuDialogFragmentMovies(this, movieDatabase, appConstants, selectedCollectibles, listener).apply {
			setMovieListener(object : SelectionMenuDialogFragmentMovies.MovieListener {
				override fun updateImdbRatingAndVotesOptionClicked(dialogFragmentMovies: SelectionMenuDialogFragmentMovies) {
					updateImdbDataForClzIds(selectedCollectibles)
					dialogFragmentMovies.dismiss()
				}
			})
		}
	}

	/**
	 * The result is handled by the launcher registered in onCreate, which starts the update only
	 * when the user confirms it.
	 */
	override fun openUpdateFromCoreSettings() {
		updateFromCoreSettingsActivityLauncher.launch(CoreUpdateSettingsActivity.CoreUpdateSettingsActivityInput(CoreUpdateSettingsActivityMovie::class.java, false))
	}

	override fun getSubCollectionList(): List<SubCollectionBase> {
		return movieDatabase.subCollections
	}

	override fun getMaintenanceActivityClass(): Class<MaintenanceActivityMovies> {
		return maintenanceActivityClass
	}

	override fun getCloudSyncActivityClass(): Class<CloudSyncActivityMovies> {
		return cloudSyncActivityClass
	}

	override fun getCloudSyncServiceClass(): Class<out CloudSyncService> {
		return cloudSyncServiceClass
	}

	override fun getManageCollectionsActivityClass(): Class<ManageCollectionsActivityMovie> {
		return manageCollectionsActivityClass
	}

	override fun getWelcomeActivityClass(): Class<WelcomeActivityMovie> {
		return welcomeActivityClass
	}

	override fun getPreferenceActivityClass(): Class<CLZPreferenceActivityMovies> {
		return preferenceActivityClass
	}

	override fun getNewBarcodeScanPopUpFragment(): BarcodeScanPopUpFragment {
		return BarcodeScanPopUpFragmentMovies()
	}

	/**
	 * The folder and string arguments are ignored, and the backdrop comes only from the given
	 * results.
	 */
	override fun getBackdropUrlFor(folder: Folder?, str: String?, list: List<PartialResult>?): String? {
		return pickRandomBackdropFromCollectibles(list)
	}

	/**
	 * Shuffles a copy of the list and returns the first non-empty backdrop path. If none is
	 * non-empty, it returns the last path it looked at, which is then null or empty. A null or
	 * empty list gives null.
	 */
	private fun pickRandomBackdropFromCollectibles(list: List<PartialResult>?): String? {
		var backdropPath: String? = null
		if (list == null || list.isEmpty()) {
			return backdropPath
		}
		for (partialResult in list.shuffled()) {
			backdropPath = (partialResult as PartialResultMovies).backdropPath
			if (!TextUtils.isEmpty(backdropPath)) {
				return backdropPath
			}
		}
		return backdropPath
	}

	override fun getSortOptionForUpdateFromCore(): SortOptionTitle {
		return sortOptionForUpdateFromCore
	}

	override fun getOnboardingEmptyDatabaseText(): String {
		return onboardingEmptyDatabaseText
	}

	override fun getOnboardingEmptyDatabaseTextTopMarginDp(): Int {
		return onboardingEmptyDatabaseTextTopMarginDp
	}

	override fun getNewCollectibleDetailFragment(): CollectibleDetailFragment {
		return CollectibleDetailFragmentMovies().apply {
			setDetailListenerMovie(collectibleDetailFragmentMoviesListener)
		}
	}

	override fun getNewChooseAddTabDialogFragment(addIndex: Int): ChooseAddTabDialogFragment {
		return ChooseAddTabDialogFragmentMovies()
	}

	override fun getNewDuplicateWorkFragment(listener: DuplicateWorkFragment.Listener): DuplicateWorkFragment {
		return DuplicateWorkFragmentMovies(movieDatabase, listener)
	}

	override fun getNewSubmitToCoreWorkFragment(listener: SubmitToCoreWorkFragment.Listener): SubmitToCoreWorkFragment {
		return SubmitToCoreWorkFragmentMovies(movieDatabase, listener, appConstants, movieIapHelper, moviePrefs)
	}

	override fun getNewMoveToAnotherCollectionFragment(list: List<PartialResult>): MoveToAnotherCollectionFragment {
		return MoveToAnotherCollectionFragmentMovies()
	}

	/**
	 * Returning null reports no error, so moving movies to another collection is never blocked
	 * here.
	 */
	override fun canMoveCollectiblesToOtherCollectionErrorMessage(list: List<PartialResult>): String? {
		return null
	}

	override fun getPrefillActivityOptions(): PrefillActivityOptions {
		return PrefillActivityOptionsMovies()
	}

	override fun hasExtensionSupportForBarcodeSearch(): Boolean {
		return false
	}

	override fun needsSubscriptionForAddIndex(index: Int): Boolean {
		return false
	}

	override fun supportsUpdateFromCoreSettings(): Boolean {
		return true
	}

	override fun getClubClzUrl(): String {
		return clubClzUrl
	}

	/**
	 * Views are appended in call order, so the order of these statements is the top-to-bottom
	 * order of the drawer.
	 */
	override fun populateDrawerMenu(license: License) {
		addCloudBackupSectionToDrawerMenu(license)
		mDrawerContentContainer.addView(DrawerMenuTitleView(this, "Add Movies"))
		mDrawerContentContainer.addView(DrawerMenuView(this, R.drawable.ic_add, "Add Movies from Core", null) { v: View? ->
			mDrawerLayout.closeDrawers()
			showAddAuto(0)
		})
		mDrawerContentContainer.addView(DrawerMenuView(this, R.drawable.ic_note_add, "Add Movie Manually", null) { v: View? ->
			mDrawerLayout.closeDrawers()
			checkPasswordLicenseAndShowAddManually(0)
		})
		addManageCollectionsToDrawerMenu()
		addManagePickListsOptionToDrawerMenu()
		mDrawerContentContainer.addView(DrawerMenuSeparatorView(this))
		addCloudSyncSectionToDrawerMenu()
		mDrawerContentContainer.addView(DrawerMenuTitleView(this, "IMDb Ratings"))

		// The ids come from the current collection with all collection statuses, an empty search
		// and no actor filter. The user's active filter is therefore ignored, and every movie in
		// the collection is updated.
		mDrawerContentContainer.addView(DrawerMenuView(this, com.renvinia.javamobile.android.movies.R.drawable.ic_imdb_in_menu, "Update IMDb Ratings", null) { v: View? ->
			mDrawerLayout.closeDrawers()
			val allStatuses = CollectionStatus.allStatuses()
			val currentCollectionHash = moviePrefs.currentCollectionHash
			val collectibleIdsForFilter = movieDatabase.getCollectibleIdsForFilter(DatabaseFilter(allStatuses, "", currentCollectionHash, null))
			updateImdbDataForClzIds(collectibleIdsForFilter)
		})

		// The report entry is added only if the report file exists when the drawer is built. Its
		// subtitle shows the date only when lastModified is above 0, which File reports as 0 when
		// the time is unknown.
		val file = File(filePathHelperMovies.lastUpdateValueReportXmlPath)
		if (file.exists()) {
			var latestChangedNotePromptDateString: String = ""
			if (file.lastModified() > 0) {
				latestChangedNotePromptDateString = "Last updated: ${CLZStringUtils.localizedDayMonth(Date(file.lastModified()), true)}"
			}
			mDrawerContentContainer.addView(DrawerMenuView(this, R.drawable.ic_history24, "View Last Update Report", latestChangedNotePromptDateString) { v: View? ->
				mDrawerLayout.closeDrawers()
				// Checks again on click, because the file can be removed after the drawer was
				// built.
				if (File(filePathHelperMovies.lastUpdateValueReportXmlPath).exists()) {
					showValueUpdateReport(true)
				} else {
					ThreeButtonDialogFragment.newInstance("Error", "Error while reading value update XML.").show(supportFragmentManager)
				}
			})
		}
		mDrawerContentContainer.addView(DrawerMenuSeparatorView(this))
		mDrawerContentContainer.addView(DrawerMenuTitleView(this, "Tools"))
		addFolderOptionToDrawerMenu()
		addStatisticsOptionToDrawerMenu()
		addPrefillOptionToDrawerMenu()
		addMaintenanceOptionToDrawerMenu()
		addSettingsOptionToDrawerMenu()
		mDrawerContentContainer.addView(DrawerMenuSeparatorView(this))
		addHelpSectionToDrawerMenu()
	}

	/**
	 * A null collectible gives a null backdrop.
	 */
	override fun getBackdropUrlForCollectible(collectible: Collectible?): String? {
		return collectible?.backdropPath
	}

	override val quickSearchAdapter: QuickSearchAdapter
		get() = mQuickSearchAdapter

	/**
	 * Inflated with attachToRoot false, because the RecyclerView attaches the row itself.
	 */
	fun newQuickSearchViewHolder(parent: ViewGroup): QuickSearchResultViewHolderMovies {
		val inflate = LayoutInflater.from(parent.context).inflate(com.renvinia.javamobile.android.movies.R.layout.quicksearch_item, parent, false)
		return QuickSearchResultViewHolderMovies(inflate)
	}

	/**
	 * While an actor filter is active, the actor's name from the database is shown; otherwise the
	 * base class decides.
	 */
	override val displayNameForFilteredLookUpItem: String?
		get() = if (moviePrefs.databaseFilterActorId > 0) {
			movieDatabase.getActorNameForId(moviePrefs.databaseFilterActorId)
		} else {
			super.displayNameForFilteredLookUpItem
		}

	/**
	 * Lets the detail fragment listener reach either layout manager without knowing whether the
	 * layout is for phone or tablet.
	 */
	private interface MovieLayoutManagerCommon {
		fun didSelectActorId(i: Int)
	}

	/**
	 * Clears the saved search and the actor id at once, then in a coroutine sets the new actor id
	 * and loads the name. If a detail screen is open (a selected id above 0), it goes back first,
	 * then refreshes and shows the name in the expanded search field.
	 */
	private inner class MoviePhoneLayoutManager : PhoneLayoutManager(), MovieLayoutManagerCommon {
		override fun didSelectActorId(actorId: Int) {
			moviePrefs.savedSearchString = null
			moviePrefs.databaseFilterActorId = 0
			lifecycleScope.launch {
				moviePrefs.databaseFilterActorId = actorId
				val actorName = movieDatabase.getActorNameForId(actorId)
				if (moviePrefs.selectedCollectibleIDForDetail > 0) {
					this@MainMovies.onBackPressed()
				}
				refreshRoot()
				updateToolbar()
				mSearchMenuItem?.expandActionView()
				searchView?.apply {
					setQuery(actorName)
					setCursorToEnd()
				}
			}
		}
	}

	/**
	 * Tablet variant: the same filter changes, but with no back navigation, and the name is
	 * written into the tablet search view before the refresh.
	 */
	private inner class MovieTabletLayoutManager : TabletLayoutManager(), MovieLayoutManagerCommon {
		override fun didSelectActorId(actorId: Int) {
			moviePrefs.savedSearchString = null
			moviePrefs.databaseFilterActorId = 0
			lifecycleScope.launch {
				moviePrefs.databaseFilterActorId = actorId
				val actorName = movieDatabase.getActorNameForId(actorId)
				mTabletSearchView.setQuery(actorName)
				mTabletSearchView.setCursorToEnd()
				refreshRoot()
				updateToolbar()
			}
		}
	}

	/**
	 * Gives the shared quick-search adapter the movie row layout, while the "show all" row comes
	 * from the base class.
	 */
	private inner class QuickSearchAdapterMovies : QuickSearchAdapter() {
		override fun getResultViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
			return newQuickSearchViewHolder(parent)
		}

		override fun getShowAllViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
			return getNewShowAllViewHolder(parent)
		}
	}

	inner class QuickSearchResultViewHolderMovies(itemView: View) : QuickSearchResultViewHolder(itemView) {
		private val mThumbImageView: ImageView = itemView.findViewById(android.R.id.icon)
		private val mTitleTextView: TextView = itemView.findViewById(android.R.id.text1)
		private val mDetailTextView: TextView = itemView.findViewById(android.R.id.text2)

		override fun bindWithResult(quickSearchResult: QuickSearchResult, str: String?) {
			// Results that are not QuickSearchResultMovies leave the row unchanged.
			val quickSearchResultMovies = quickSearchResult as? QuickSearchResultMovies ?: return

			// thumbUrl is loaded as a local file, resized to the quick-search cover dimensions,
			// center-cropped and only ever scaled down. Without it, the poster placeholder is
			// shown.
			if (!TextUtils.isEmpty(quickSearchResultMovies.thumbUrl)) {
				val dimensionPixelSize = resources.getDimensionPixelSize(R.dimen.quickSearchCoverSizeWidth)
				val dimensionPixelSize2 = resources.getDimensionPixelSize(R.dimen.quickSearchCoverSizeHeight)
				Picasso.get().load(File(quickSearchResultMovies.thumbUrl)).resize(dimensionPixelSize, dimensionPixelSize2).centerCrop().onlyScaleDown().into(mThumbImageView)
			} else {
				Picasso.get().load(R.drawable.ic_movie_poster).into(mThumbImageView)
			}

			// Highlights the search string inside the title using the search highlight color.
			mTitleTextView.text = CLZStringUtils.getHighlightedSpannableForString(quickSearchResultMovies.title, str, itemView.context.resources.getColor(R.color.search_highlight))

			// A year of "0" clears the detail line instead of showing 0.
			mDetailTextView.text = if ("0" != quickSearchResultMovies.year) quickSearchResultMovies.year else null
		}
	}

	companion object {
		private val LOG: String = MainMovies::class.java.simpleName
	}
}
