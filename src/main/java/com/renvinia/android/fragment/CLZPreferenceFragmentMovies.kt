/*
 * Movie-specific settings screen: it binds each preference widget to MoviePrefs and can refresh
 * audience ratings for the whole collection through a child UpdateFromCoreFragmentMovies. onCreate
 * must run first, because it fills the lateinit app objects that onViewCreated reads. Every change
 * listener writes the new value to MoviePrefs itself, updates the widget by hand and returns
 * false, so AndroidX never stores the value on its own. The refresh runs as follows. A Yes answer
 * calls updateAudienceRatings, which checks the license and adds and starts the child fragment.
 * The listener callbacks then show the progress dialog, move it forward and close it, and finally
 * show a count of updated ratings.
 */
package com.renvinia.android.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import com.renvinia.android.AppConstantsMovies
import com.renvinia.android.CLZApplicationMovies
import com.renvinia.android.CoreSearchMovies
import com.renvinia.android.MoviePrefs
import com.renvinia.android.activity.CLZPreferenceActivity
import com.renvinia.android.coreupdatesettings.CoreUpdateSettingsActivity
import com.renvinia.android.coreupdatesettings.CoreUpdateSettingsActivityMovie
import com.renvinia.android.database.Database
import com.renvinia.android.database.DatabaseFilter
import com.renvinia.android.enums.CollectionStatus
import com.renvinia.android.iap.IapHelperMovies
import com.renvinia.android.iap.License
import com.renvinia.android.main.UpdateFromCoreFragment
import com.renvinia.android.main.UpdateFromCoreFragmentMovies
import com.renvinia.android.util.AccountLicenseUtil
import com.renvinia.android.util.AudienceRatingRegion
import com.renvinia.android.util.AudienceRatingRegionManager
import com.renvinia.android.util.CLZCurrency
import com.renvinia.android.util.CurrencyManagerMovies
import com.renvinia.javamobile.android.movies.R
import gnu.trove.list.TIntList

/**
 * Subclass of CLZPreferenceFragment. setReloadMainListAfterClose, recordResults, inTabletMode and
 * the showCoreUpdateSettings hook are not declared here and come from that base type.
 */
class CLZPreferenceFragmentMovies : CLZPreferenceFragment() {
    /**
     * Assigned in onCreate from the application singleton, together with the three other lateinit
     * fields. Reading any of them earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var iapHelper: IapHelperMovies
    private lateinit var appConstantsMovies: AppConstantsMovies

    /**
     * Non-null only while an audience-rating refresh is running. It is also restored by tag in
     * onCreate when the fragment is recreated.
     */
    private var updateFromCoreFragment: UpdateFromCoreFragmentMovies? = null
    /**
     * Created when the update starts and dismissed and cleared when it finishes. onCreate also
     * finds it again by tag after recreation.
     */
    private var mUpdateProgressFragment: OldProgressDialogFragment? = null
    private lateinit var mDatabase: Database
    private lateinit var mPrefs: MoviePrefs

    /**
     * AccountLicenseUtil that shows its dialogs on this fragment's childFragmentManager, used here
     * for the invalid-password dialog.
     */
    private val accountLicenseUtil = object : AccountLicenseUtil() {
        override val fragmentManager: FragmentManager
            get() = childFragmentManager
    }

    /**
     * Receives the start, progress and done callbacks of the refresh. The same instance is
     * attached again in onCreate, so a restored update fragment reports to the current fragment
     * instance.
     */
    private val updateAutoWorkFragmentListener: UpdateFromCoreFragment.UpdateAutoWorkFragmentListener = object : UpdateFromCoreFragment.UpdateAutoWorkFragmentListener {
        override fun onUpdateAutoWorkFragmentStart(maxProgress: Int) {
            // maxProgress comes from the update fragment. The tag lets onCreate find the dialog
            // again after recreation.
            mUpdateProgressFragment = OldProgressDialogFragment.newInstance("Updating", "In progress", maxProgress, true, true, onProgressFragmentCancelListener)
            if (mUpdateProgressFragment != null) {
                mUpdateProgressFragment!!.show(childFragmentManager, FRAGMENT_TAG_UPDATE_AUDIENCERATING_PROGRESS)
            }
        }

        // Each progress step does nothing if no dialog is present.
        override fun onUpdateAutoWorkFragmentProgress(progress: Int, message: String) {
            if (mUpdateProgressFragment != null) {
                mUpdateProgressFragment!!.setProgress(progress)
            }
            if (mUpdateProgressFragment != null) {
                mUpdateProgressFragment!!.setMessage(message)
            }
        }

        // Dismisses the dialog, then removes the child fragment and clears both references, so a
        // later refresh starts from a clean state. After that it flags the main list to reload and
        // records the result before showing the summary.
        override fun onUpdateAutoWorkFragmentDone(updateResult: UpdateFromCoreFragment.UpdateResult) {
            if (mUpdateProgressFragment != null) {
                mUpdateProgressFragment!!.dismiss()
            }
            mUpdateProgressFragment = null
            val fragment = updateFromCoreFragment
            if (fragment != null) {
                childFragmentManager.beginTransaction().remove(fragment).commit()
            }
            updateFromCoreFragment = null
            setReloadMainListAfterClose(true)
            recordResults()

            // Makes the noun plural unless exactly one rating changed. For example, 1 gives "1
            // audience rating updated.", while 3 gives "3 audience ratings updated." and 0 gives
            // "0 audience ratings updated.".
            ThreeButtonDialogFragment.newInstance("Audience Ratings Updated", updateResult.updatedCollectibles.toString() + " audience rating" + (if (updateResult.updatedCollectibles != 1) "s" else "") + " updated.").show(childFragmentManager)
        }
    }

    /**
     * The cancel callback does nothing here. It is passed both when the dialog is created and when
     * it is restored in onCreate.
     */
    private val onProgressFragmentCancelListener: OldProgressDialogFragment.OnCancelListener = object : OldProgressDialogFragment.OnCancelListener {
        override fun onProgressFragmentCancel(oldProgressDialogFragment: OldProgressDialogFragment) {
        }
    }
    /**
     * Registered in onCreate, because AndroidX requires registerForActivityResult to be called
     * before the fragment is started.
     */
    private lateinit var updateFromCoreSettingsActivityLauncher: ActivityResultLauncher<CoreUpdateSettingsActivity.CoreUpdateSettingsActivityInput>
    /**
     * Every preference lookup is null-checked, so a key missing from the preference screen simply
     * skips that block.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The safe cast turns a preference of another type into null, so that block is skipped
        // too.
        val preferredLanguageList: ListPreference? = findPreference<Preference>(getString(R.string.pref_key_preferred_language)) as? ListPreference
        if (preferredLanguageList != null) {
            preferredLanguageList.entries = CoreSearchMovies.DataLanguage.getPreferenceEntries()
            preferredLanguageList.entryValues = CoreSearchMovies.DataLanguage.getPreferenceValues()

            // Selection uses the enum ordinal as the list index. This relies on
            // getPreferenceValues listing the languages in enum order.
            preferredLanguageList.setValueIndex(mPrefs.preferredDataLanguage.ordinal)
            preferredLanguageList.setSummary(mPrefs.preferredDataLanguage.title)
            preferredLanguageList.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                    if (newValue is String) {
                        // The !! requires every entry value to resolve to a DataLanguage.
                        val dataLanguage = CoreSearchMovies.DataLanguage.dataLanguageForPrefString(newValue)
                        mPrefs.preferredDataLanguage = dataLanguage!!
                        preferredLanguageList.setValueIndex(dataLanguage.ordinal)
                        preferredLanguageList.setSummary(dataLanguage.title)
                    }

                    // Returning false stops AndroidX from saving the value itself. The preference
                    // was already saved to mPrefs and shown in the widget above.
                    return false
                }
            }
        }
        val adultCheckbox: CheckBoxPreference? = findPreference<Preference>(getString(R.string.pref_key_adult)) as? CheckBoxPreference
        if (adultCheckbox != null) {
            adultCheckbox.setChecked(mPrefs.adultSearchEnabled)
            adultCheckbox.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                    if (newValue is Boolean) {
                        adultCheckbox.setChecked(newValue)
                        mPrefs.adultSearchEnabled = newValue
                    }

                    return false
                }
            }
        }
        val backdropDownloadCheckbox: CheckBoxPreference? = findPreference<Preference>(getString(R.string.pref_key_download_backdrops)) as? CheckBoxPreference
        if (backdropDownloadCheckbox != null) {
            backdropDownloadCheckbox.setChecked(mPrefs.getBackdropDownloadEnabled())
            backdropDownloadCheckbox.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                    if (newValue is Boolean) {
                        backdropDownloadCheckbox.setChecked(newValue)
                        mPrefs.setBackdropDownloadEnabled(newValue)
                    }

                    return false
                }
            }
        }
        // app is null when the fragment has no activity or the application is another type. In
        // that case both the region block and the currency block are skipped.
        val app: CLZApplicationMovies? = getActivity()?.getApplication() as? CLZApplicationMovies
        val audienceRatingRegionManager: AudienceRatingRegionManager? = app?.audienceRatingRegionManager
        val audienceRatingRegionList: ListPreference? = findPreference("audienceRatingRegionPreference")
        if (audienceRatingRegionList != null && audienceRatingRegionManager != null) {
            val clzAudienceRatingRegion: AudienceRatingRegion = mPrefs.currentAudienceRatingRegion
            // Entries and values are both the region codes, so the list shows codes, while the
            // summary shows the region name.
            audienceRatingRegionList.entries = audienceRatingRegionManager.audienceRatingRegionList.map { it.code }.toTypedArray()
            audienceRatingRegionList.entryValues = audienceRatingRegionManager.audienceRatingRegionList.map { it.code }.toTypedArray()

            // The index comes from list equality with the saved region.
            audienceRatingRegionList.setValueIndex(audienceRatingRegionManager.audienceRatingRegionList.indexOf(clzAudienceRatingRegion))
            audienceRatingRegionList.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                    if (newValue is String) {
                        var newRegion: AudienceRatingRegion? = null
                        // Linear search for the region whose code matches the picked value. If
                        // none matches, the handler returns false before changing anything.
                        for (audienceRatingRegion in audienceRatingRegionManager.audienceRatingRegionList) {
                            if (audienceRatingRegion.code == newValue) {
                                newRegion = audienceRatingRegion
                                break
                            }
                        }
                        if (newRegion == null) return false

                        mPrefs.currentAudienceRatingRegion = newRegion
                        audienceRatingRegionList.setValueIndex(audienceRatingRegionManager.audienceRatingRegionList.indexOf(newRegion))
                        audienceRatingRegionList.setSummary(newRegion.name)
                        // Sets the same static CLZPreferenceActivity flag that the currency
                        // handler sets.
                        CLZPreferenceActivity.RESULT_DID_CHANGE_CURRENCY = true
                        // Compares against the region captured when the view was built, not the
                        // previous selection. For example, changing A to B prompts, and then
                        // changing B back to A does not prompt.
                        if (clzAudienceRatingRegion != newRegion) {
                            ThreeButtonDialogFragment.newInstance("Audience Rating Region changed", "Do you want to update all audience ratings with the current set region?", "Yes", null, "No", updateAudienceRatingListener).show(childFragmentManager)
                        }
                    }
                    return false
                }

            }
            // The initial summary is the name of the saved region. Later changes replace it in the
            // handler above.
            audienceRatingRegionList.setSummary(clzAudienceRatingRegion.name)
        }
        val updateAudienceRatings: Preference? = findPreference("updateAudienceRatingsPreference")
        if (updateAudienceRatings != null) {
            // Shows the same confirmation as a region change and returns true to mark the click as
            // handled.
            updateAudienceRatings.setOnPreferenceClickListener { preference: Preference ->
                ThreeButtonDialogFragment.newInstance("Update audience ratings", "Do you want to update all audience ratings with the current set region?", "Yes", null, "No", updateAudienceRatingListener).show(childFragmentManager)

                true
            }
        }

        // Same pattern as the region list, but keyed by currency code.
        val currencyManager: CurrencyManagerMovies? = app?.currencyManager
        val currencyList: ListPreference? = findPreference("currencyPreference")
        if (currencyList != null && currencyManager != null) {
            val clzCurrency: CLZCurrency = mPrefs.getCurrentClzCurrency()
            currencyList.entries = currencyManager.currencyList.map { it.currencyCode }.toTypedArray()
            currencyList.entryValues = currencyManager.currencyList.map { it.currencyCode }.toTypedArray()

            currencyList.setValueIndex(currencyManager.currencyList.indexOf(clzCurrency))
            currencyList.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                    if (newValue is String) {
                        // find returns null when no currency has this code. The raw string is
                        // still saved on the next line either way.
                        val selectedCurrency = currencyManager.currencyList.find { it.currencyCode == newValue }
                        mPrefs.setCurrentCurrencyCode(newValue)
                        currencyList.setValueIndex(currencyManager.currencyList.indexOf(selectedCurrency))
                        currencyList.setSummary(selectedCurrency?.currencyCode)
                        CLZPreferenceActivity.RESULT_DID_CHANGE_CURRENCY = true
                        if (clzCurrency.currencyCode !== selectedCurrency?.currencyCode) {
                            // Flags the main list to reload when the screen closes, and records
                            // that result.
                            setReloadMainListAfterClose(true)
                            recordResults()
                        }
                    }
                    return false
                }
            }
            currencyList.setSummary(clzCurrency.currencyCode)
        }

        // The key resource comes from com.renvinia.R, not the movies module's R used by the other
        // lookups.
        val trailerCheckBox: CheckBoxPreference? = findPreference(getString(com.renvinia.R.string.pref_key_show_trailer_on_details))
        if (trailerCheckBox != null) {
            trailerCheckBox.setChecked(mPrefs.showYoutubeTrailersInTemplate)
            trailerCheckBox.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                    if (newValue is Boolean) {
                        // Any change to this checkbox flags the main list for reload, before the
                        // new value is stored.
                        setReloadMainListAfterClose(true)
                        recordResults()
                        trailerCheckBox.setChecked(newValue)
                        mPrefs.showYoutubeTrailersInTemplate = newValue

                        if (inTabletMode && newValue) {
                            trailerCheckBox.setChecked(true)
                            mPrefs.showYoutubeTrailersInTemplate = true
                        }
                    }
                    return false
                }
            }
        }

        val seenItCheckbox: CheckBoxPreference? = findPreference<Preference>(getString(R.string.pref_key_show_seenit_in_ui)) as? CheckBoxPreference
        if (seenItCheckbox != null) {
            seenItCheckbox.setChecked(mPrefs.showSeenItInUi)
            seenItCheckbox.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                    if (newValue is Boolean) {
                        seenItCheckbox.setChecked(newValue)
                        mPrefs.showSeenItInUi = newValue
                    }

                    return false
                }
            }
        }

        // A click opens the core update settings screen through the launcher and returns true to
        // mark the click as handled.
        val updateFromCore: Preference? = findPreference(getString(R.string.pref_key_update_from_core))
        if (updateFromCore != null) {
            updateFromCore.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference): Boolean {
                    showCoreUpdateSettings()
                    return true
                }
            })
        }

        // Same write-through pattern as the other checkboxes: the widget and MoviePrefs are
        // updated, and false is returned.
        val setViewingDateWhenTogglingSeenItInDetails: CheckBoxPreference? = findPreference<Preference>(getString(R.string.pref_key_set_viewing_date_on_toggle)) as? CheckBoxPreference
        if (setViewingDateWhenTogglingSeenItInDetails != null) {
            setViewingDateWhenTogglingSeenItInDetails.setChecked(mPrefs.setViewingDateWhenTogglingSeenItInDetails)
            setViewingDateWhenTogglingSeenItInDetails.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                    if (newValue is Boolean) {
                        setViewingDateWhenTogglingSeenItInDetails.setChecked(newValue)
                        mPrefs.setViewingDateWhenTogglingSeenItInDetails = newValue
                    }

                    return false
                }
            }
        }
    }

    /**
     * Shared by the region-change prompt and the manual update button. Yes starts the refresh, and
     * No does nothing.
     */
    private val updateAudienceRatingListener: ThreeButtonDialogFragment.OnYesNoClickListener = object : ThreeButtonDialogFragment.OnYesNoClickListener() {
        override fun onYesClicked(threeButtonDialogFragment: ThreeButtonDialogFragment) {
            updateAudienceRatings()
        }

        override fun onNoClicked(threeButtonDialogFragment: ThreeButtonDialogFragment) {
        }
    }

    /**
     * The application objects are assigned before super.onCreate. onViewCreated and the listeners
     * depend on them later.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val app: CLZApplicationMovies = CLZApplicationMovies.Companion.getInstance()
        mPrefs = app.prefs
        mDatabase = app.database
        iapHelper = app.iapHelper
        appConstantsMovies = app.appConstants
        super.onCreate(savedInstanceState)

        // After recreation, finds the update fragment and progress dialog by tag and attaches this
        // instance's listeners to them.
        updateFromCoreFragment = childFragmentManager.findFragmentByTag(FRAGMENT_TAG_UPDATE_AUDIENCERATING) as? UpdateFromCoreFragmentMovies
        updateFromCoreFragment?.setUpdateAutoWorkFragmentListener(updateAutoWorkFragmentListener)
        mUpdateProgressFragment = childFragmentManager.findFragmentByTag(FRAGMENT_TAG_UPDATE_AUDIENCERATING_PROGRESS) as? OldProgressDialogFragment
        if (mUpdateProgressFragment != null) {
            mUpdateProgressFragment!!.setOnCancelListener(onProgressFragmentCancelListener)
        }
        // The result callback is empty, so nothing reacts when the settings screen returns.
        updateFromCoreSettingsActivityLauncher = registerForActivityResult(CoreUpdateSettingsActivity.Contract()) { }

    }

    override fun showCoreUpdateSettings() {
        // Starts the core update settings activity with the movie settings class and the flag
        // true.
        updateFromCoreSettingsActivityLauncher.launch(CoreUpdateSettingsActivity.CoreUpdateSettingsActivityInput(CoreUpdateSettingsActivityMovie::class.java, true))
    }

    /**
     * Checks run in order: first the password, then the subscription. Only when both pass is the
     * update fragment created and started.
     */
    private fun updateAudienceRatings() {
        val license: License = iapHelper.license
        // The activity is read once here and later passed to start as the context.
        val context: FragmentActivity? = activity
        if (!license.isPasswordValid) {
            accountLicenseUtil.showInvalidPasswordDialog()
            return
        }

        if (!license.isSubscribed()) {
            // The tag identifies this dialog in childFragmentManager. Its positive button leads to
            // the purchase screen.
            ThreeButtonDialogFragment.newInstance("Subscription required", "To use this online service you need an active subscription.", "Manage subscriptions", null, "Cancel", noSubscriptionListener).show(childFragmentManager, FRAGMENT_TAG_NO_SUBSCRIPTION)
            return
        }

        val fragment = UpdateFromCoreFragmentMovies()
        updateFromCoreFragment = fragment
        // Set before the fragment is added, so the update covers audience ratings only.
        fragment.justUpdateAudienceRating = true
        childFragmentManager.beginTransaction().add(fragment, FRAGMENT_TAG_UPDATE_AUDIENCERATING).commit()

        // The filter uses every collection status and the current collection hash, so the refresh
        // covers the ids of the whole current collection.
        val databaseFilter: DatabaseFilter = DatabaseFilter(CollectionStatus.Companion.allStatuses(), "", mPrefs.getCurrentCollectionHash(), null)
        // The !! on the next call requires this query to return a list.
        val objectIdsForCollect: TIntList? = mDatabase.getCollectibleIdsForFilter(databaseFilter)
        if (context != null) {
            updateFromCoreFragment?.start(objectIdsForCollect!!, updateAutoWorkFragmentListener, context)
        }
    }

    /**
     * Opens the IAP activity named by appConstantsMovies. It returns early without doing anything
     * once the fragment has no activity.
     */
    private val noSubscriptionListener: ThreeButtonDialogFragment.OnPositiveButtonClickListener = object : ThreeButtonDialogFragment.OnPositiveButtonClickListener() {
        override fun onPositiveButtonClicked(threeButtonDialogFragment: ThreeButtonDialogFragment) {
            val context: Context = getActivity() ?: return
            val intent: Intent = Intent(context, appConstantsMovies.getIapActivityClass())
            startActivity(intent)
        }
    }


    /**
     * The tags must stay distinct, because childFragmentManager looks fragments up by them after
     * recreation.
     */
    companion object {
        private val LOG: String = CLZPreferenceFragmentMovies::class.java.getSimpleName()
        private const val FRAGMENT_TAG_UPDATE_AUDIENCERATING: String = "FRAGMENT_TAG_UPDATE_AUDIENCERATING"
        private const val FRAGMENT_TAG_UPDATE_AUDIENCERATING_PROGRESS: String = "FRAGMENT_TAG_UPDATE_AUDIENCERATING_PROGRESS"
        private const val FRAGMENT_TAG_NO_SUBSCRIPTION: String = "FRAGMENT_TAG_NO_SUBSCRIPTION"
    }
}
