package com.renvinia.android.activity

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.hardware.SensorManager
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.SearchView
import androidx.core.graphics.Insets
import androidx.lifecycle.lifecycleScope
import com.renvinia.CLZStringUtils
import com.renvinia.R
import com.renvinia.android.AppConstants
import com.renvinia.android.database.Database
import com.renvinia.android.fragment.IndeterminateProgressFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.iap.License
import com.renvinia.android.main.UpdateFromCoreFragment
import com.renvinia.android.util.Prefs
import com.renvinia.android.view.AccountSuggestionBar
import com.renvinia.android.view.ExpiredBar
import com.renvinia.android.workfragment.DeleteWorkFragment
import com.squareup.seismic.ShakeDetector
import jarjar.org.apache.commons.lang3.StringUtils
import java.util.Locale
import kotlinx.coroutines.launch

abstract class MainLayoutActivity : RoboORMSherlockActivity(), ActionBarDrawerToggle.DelegateProvider, ThreeButtonDialogFragment.OnButtonClickListener, IndeterminateProgressFragment.OnCancelListener, UpdateFromCoreFragment.UpdateAutoWorkFragmentListener, DeleteWorkFragment.DeleteWorkFragmentListener
{
    internal lateinit var database: Database
    internal lateinit var prefs: Prefs
    private lateinit var appConstants: AppConstants
	private var shakeDetector: ShakeDetector? = null
	private lateinit var expiredBar: ExpiredBar
	private lateinit var accountSuggestionBar: AccountSuggestionBar
    private lateinit var freeModeView: View
    private lateinit var freeModeCollectiblesLeftTextView: TextView
    private lateinit var shuffleOverlay: FrameLayout
    private lateinit var shuffleOverlayTextView: TextView

    private var actionMode: ActionMode? = null

    private var currentSystemBarsInsets: Insets? = null

    fun shouldShowFreeModeBar(license: License): Boolean
    {
        return prefs.showFreemodeBarInMain && license.isInFreeMode
    }

    fun shouldShowAnyBottomBar(license: License): Boolean
    {
        return shouldShowExpiredBar(license) || shouldShowAccountBar(license) || shouldShowFreeModeBar(license)
    }

    internal fun updateBottomBars(license: License)
    {
        // Posted so the work runs after pending layout, when the views are attached and
        // currentSystemBarsInsets is more likely set.
        expiredBar.post {
            val numberOfCollectibles = database.getTotalNumberOfCollectibles().toInt()

            val shouldShowExpiredBar = shouldShowExpiredBar(license)
            val shouldShowAccountBar = shouldShowAccountBar(license)
            val shouldShowFreeModeBar = shouldShowFreeModeBar(license)

            // Hide all three first so at most one bar is ever visible. Priority is expired, then
            // account suggestion, then free mode.
            expiredBar.visibility = View.GONE
            accountSuggestionBar.visibility = View.GONE
            freeModeView.visibility = View.GONE

            // Each bar clears the system bar at the bottom. With no insets yet, the bottom padding
            // is 0.
            expiredBar.setPadding(expiredBar.paddingLeft, expiredBar.paddingTop, expiredBar.paddingRight, currentSystemBarsInsets?.bottom ?: 0)
            accountSuggestionBar.setPadding(accountSuggestionBar.paddingLeft, accountSuggestionBar.paddingTop, accountSuggestionBar.paddingRight, currentSystemBarsInsets?.bottom ?: 0)
            freeModeView.setPadding(freeModeView.paddingLeft, freeModeView.paddingTop, freeModeView.paddingRight, currentSystemBarsInsets?.bottom ?: 0)

            if (shouldShowExpiredBar)
            {
                expiredBar.visibility = View.VISIBLE
                expiredBar.updateTextWith(license.numberOfDaysExpired)
            }
            else if (shouldShowAccountBar)
            {
                accountSuggestionBar.visibility = View.VISIBLE
                accountSuggestionBar.updateTextWith(numberOfCollectibles, appConstants.collectibleNamePlural.lowercase())
            }
            else if (shouldShowFreeModeBar)
            {
                freeModeView.visibility = View.VISIBLE

                // The count is clamped so it never goes negative. With a max of 100 and 30 stored
                // it shows 70. With 120 stored it shows 0.
                val freeTrialCountLeft = maxOf(appConstants.freeModeMaxCollectibles - database.getTotalNumberOfCollectibles(), 0L).toInt()

                with (freeModeCollectiblesLeftTextView) {
                    text = SpannableStringBuilder().apply {
                        // The builder is empty here, so the bold span covers exactly "Free trial"
                        // and not the appended count text.
                        val startCount = length
                        append("Free trial")
                        setSpan(StyleSpan(Typeface.BOLD), startCount, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        append(" / $freeTrialCountLeft ${appConstants.collNameLowerCaseForCount(freeTrialCountLeft)} left")
                    }
                }
            }
        }
    }

    protected open fun getAllFoldersOrCollectiblesTitleForNavigationState(navigationState: NavigationState): String
    {
        val listSize = folders.size
        // With 3 folders, 1 navigation step gives 2 < 3, so the title is "[All]". With 2 steps it
        // gives 3 < 3, which is false, so the plural collectible name is appended.
        return if (navigationState.navigationSteps.size + 1 < listSize) "[All]" else "[All ${appConstants.collectibleNamePlural}]"
    }

    private fun enableShakeToShuffle()
    {
        // Shake detection stays off while an action mode is active.
        if (actionMode == null)
        {
            if (prefs.isShakeToShuffleEnabled)
            {
				var sensorManager: SensorManager
                // The detector is created once and reused on later starts; only start and stop
                // change between calls.
                if (shakeDetector == null) shakeDetector = ShakeDetector(shakeListener).apply {
                    setSensitivity(ShakeDetector.SENSITIVITY_LIGHT)
                }

                shakeDetector?.let {
                    sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
                    it.start(sensorManager, SensorManager.SENSOR_DELAY_UI)
                }
            }
        }
    }

    private fun stopShakeToShuffle()
    {
        shakeDetector?.stop()
    }

    private val shakeListener = ShakeDetector.Listener {
        // The preference is checked again because it can be turned off while the detector is still
        // running.
        if (prefs.isShakeToShuffleEnabled)
        {
            val mainLayoutActivity = this@MainLayoutActivity
            mainLayoutActivity.openRandomEntry()
        }
    }

    protected fun showShuffleOverlay()
    {
        shuffleOverlay.visibility = View.VISIBLE

        shuffleOverlayTextView.text = "Loading random ${appConstants.collNameLowerCaseForCount(1)}"
    }

    protected fun hideShuffleOverlay()
    {
        shuffleOverlay.visibility = View.GONE
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean
    {
        layoutManager.inflateMenu(menu)

        return super.onCreateOptionsMenu(menu)
    }

    private fun configureSearchView(searchView: SearchView, collapsible: Boolean)
    {
        with(searchView)
        {
            imeOptions = EditorInfo.IME_ACTION_SEARCH or EditorInfo.IME_FLAG_NO_EXTRACT_UI
            queryHint = "Search ${appConstants.collectibleNamePlural.lowercase(Locale.getDefault())}"

            setOnCloseListener {
                prefs.setSavedSearchString("")
                clearLookUpItemFilters()
                quickSearchAdapter.setQuickSearchResults(null, null)
                layoutManager.updateQuickSearchVisibility()
                refreshAllFragments()

                // returning true keeps a non-collapsible search view from being dismissed
                !collapsible
            }

            setOnQueryTextListener(object : SearchView.OnQueryTextListener
			{
                override fun onQueryTextSubmit(query: String): Boolean
                {
					// Trim the query
					var len = query.length - 1
					var st = 0
					var foundNonWhitespace = false
		
					// The loop first advances st to the first kept char, then lowers len from the
					// end. For an all-whitespace query st passes len and the term becomes empty.
					while (st <= len)
					{
						val val1 = if (foundNonWhitespace == false) st else len
						val nonWhitespaceCondition = query[val1].code <= ' '.code
		
						if (foundNonWhitespace == false)
						{
							if (nonWhitespaceCondition == false)
								foundNonWhitespace = true
							else
								st++
							continue
						}
		
						if (nonWhitespaceCondition == false)
							break
						len--
					}
					
					// Accents are removed after trimming, so the saved search term and the
					// comparison below both use the stripped form.
					val querySearchTerm = StringUtils.stripAccents(query.subSequence(st, len + 1).toString())

                    // deal with submit when search string isn't different from active
                    if (CLZStringUtils.equals(prefs.savedSearchString, querySearchTerm))
                    {
                        return true
                    }

                    // Saved before the refresh so the fragments read the new search string.
                    prefs.setSavedSearchString(querySearchTerm)

                    clearLookUpItemFilters()
                    refreshAllFragments()

                    // close keyboard
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(windowToken, 0)

                    quickSearchAdapter.setQuickSearchResults(null, null)
                    layoutManager.updateQuickSearchVisibility()

                    return true
                }
    
                override fun onQueryTextChange(newText: String): Boolean
                {
                    doQuickSearchWithQuery(newText)
                    // Returning false leaves the SearchView's default handling in place; quick
                    // search runs on every keystroke.
                    return false
                }
            })
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        when (item.itemId)
        {
            R.id.action_search ->
            {
                // Search is handled by the action view itself; consuming the item keeps it from
                // going any further.
                return true
            }

            android.R.id.home ->
            {
                layoutManager.menuHomeButtonPushed()
                return true
            }
        }

        // Unhandled items return false, so super is never consulted here.
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, intent)

        val argsBundle = intent?.extras

        when (requestCode)
        {
            45, 424 ->
            {
                // Data sets are invalidated synchronously before the coroutine starts, so it never
                // sees stale cached data.
                invalidateDataSets()
                lifecycleScope.launch { mainActivityOnActivityResult(intent, argsBundle) }
                tryReviewPopup()
            }
            93 ->
            {
                if (intent != null && argsBundle != null)
                {
                    val isItemSaved = argsBundle.getBoolean("RESULT_SAVED_CHANGES")
                    // -1 is stored as the selected and focused ID when the extra is missing.
                    val collectibleId = argsBundle.getInt("RESULT_COLLECTIBLE_ID", -1)
                    val didDelete = argsBundle.getBoolean("RESULT_DID_DELETE")

                    // A delete wins over a save. The detail view is cleared and the focused ID is
                    // reset to -333.
                    if (didDelete)
                    {
                        invalidateDataSets()

                        prefs.focusedCollectibleUniqueID = -333

                        this@MainLayoutActivity.detailFragment.setCollectibles(null, 0)

                        refreshAllFragments()

                        listFragment.clearChoices()

                        this@MainLayoutActivity.layoutManager.updateEditFloatingActionButton()
                    }
                    else if (isItemSaved)
                    {
                        invalidateDataSets()

                        prefs.setSelectedCollectibleIDForDetail(collectibleId)
                        prefs.focusedCollectibleUniqueID = collectibleId

                        refreshAllFragments()

                        listFragment.clearChoices()

                        this@MainLayoutActivity.layoutManager.updateEditFloatingActionButton()
                    }
                }
            }
            134 ->
            {
                if (intent != null)
                {
                    if (intent.getBooleanExtra("RESULT_EXTRA_DID_MESS_WITH_DATA", false))
                    {
                        invalidateDataSets()

                        refreshAllFragments()
                        reloadSubcollections()
                        layoutManager.updateCollectionsBarVisibility()
                    }

                    if (intent.getBooleanExtra("RESULT_EXTRA_DID_CHOOSE_UPDATE_FROM_CLOUD", false))
                    {
                        showCloudSync(true)
                    }
                    else if (intent.getBooleanExtra("RESULT_EXTRA_DID_SHOULD_OPEN_SYNC", false))
                    {
                        showCloudSync(false)
                    }
                }
            }
            214 ->
            {
                // The refresh runs only when sync reported changes, but the floating buttons are
                // updated in every case.
                if (intent != null && argsBundle != null && argsBundle.getBoolean("INTENT_RESULT_HAS_SYNC_CHANGES", false))
                {
                    invalidateDataSets()

                    refreshAllFragments()
                }

                layoutManager.updateFloatingActionButtons()

                tryReviewPopup()
            }
            231 ->
            {
                if (intent != null && argsBundle != null)
                {
                    if (argsBundle.getBoolean("RESULT_TEMPLATE_CHANGED", false))
                    {
                        detailFragment.refresh()
                    }

                    if (argsBundle.getBoolean("RESULT_THEME_CHANGED", false))
                    {
                        // recreate() does not return early. The import and reload checks below
                        // still run on this instance.
                        recreate()
                    }

                    // The static flag is cleared before refreshing, so a later result does not
                    // trigger this refresh again.
                    if (DesktopImportActivity.DID_IMPORT || argsBundle.getBoolean("RESULT_DIRECT_IMPORT_DONE", false))
                    {
                        DesktopImportActivity.DID_IMPORT = false

                        invalidateDataSets()

                        refreshAllFragments()
                    }

                    if (argsBundle.getBoolean("RESULT_RELOAD_MAIN_LIST_AFTER_CLOSE", false))
                    {
                        invalidateDataSets()

                        refreshAllFragments()
                    }
                }
            }
            361 ->
            {
                // Only RESULT_FIRST_USER triggers a reload. RESULT_OK and RESULT_CANCELED leave
                // the data as it is.
                if (resultCode == RESULT_FIRST_USER)
                {
                    invalidateDataSets()

                    refreshAllFragments()
                }
            }
            578 ->
            {
                if (intent != null && argsBundle != null)
                {
                    if (argsBundle.getBoolean("RESULT_KEY_DID_CHANGE"))
                    {
                        invalidateDataSets()

                        refreshAllFragments()
                    }
                }
            }
            3813 ->
            {
                if (intent != null)
                {
                    // A login result takes precedence. The unlock message shows only when no login
                    // was reported.
                    if (intent.getBooleanExtra("RESULT_EXTRA_DID_LOGIN", false))
                    {
                        Toast.makeText(this, "Successfully logged in, active subscription found!", Toast.LENGTH_LONG).show()
                    }
                    else if (intent.getBooleanExtra("RESULT_EXTRA_DID_FIND_GRANDFATHER", false))
                    {
                        Toast.makeText(this, "Login successful, app unlock found!", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    protected open fun shouldShowAddManually(request: Int)
    {
		checkPasswordLicenseAndShowAddManually(request)
	}
}
