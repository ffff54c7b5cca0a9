/*
 * Shows a holding screen that checks on resume whether upgrade work is needed, runs that work on a
 * background thread while showing progress, then opens the main layout activity and finishes. A
 * static running flag and a static pointer to the resumed instance keep a recreated screen from
 * starting a second run, and let completion close whichever instance is visible at that moment.
 * Subclasses supply the target activity, the quick migrations run during creation and the default
 * folder sets, and may extend the check and the task list. The progress setters post to the
 * main-thread handler, so the worker thread can call them.
 */
package com.renvinia.android.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import com.renvinia.R
import com.renvinia.android.AppConstants
import com.renvinia.android.CLZApplication
import com.renvinia.android.database.Database
import com.renvinia.android.entity.Collectible
import com.renvinia.android.enums.CollectionStatus
import com.renvinia.android.util.ContextUtils
import com.renvinia.android.util.FilePathHelper
import com.renvinia.android.util.MainTemplateXSLTransformer
import com.renvinia.android.util.Prefs
import java.io.File

abstract class PreMaintenanceActivity : RoboORMSherlockActivity() {
    /**
     * Created on the thread that builds the activity, which is the main thread, so the worker's
     * progress updates and its completion runnable run there.
     */
    protected val mMainThreadHandler = Handler()
    protected lateinit var mDatabase: Database
    protected lateinit var mPrefs: Prefs
    protected lateinit var mAppConstants: AppConstants
    private lateinit var filePathHelper: FilePathHelper
    private lateinit var mMainTemplateXSLTransformer: MainTemplateXSLTransformer
    private lateinit var mDeterminateProgressBar: ProgressBar
    private lateinit var mIndeterminateProgressBar: ProgressBar
    private lateinit var mProgressMessageTextView: TextView

    /**
     * Set once per instance when a run starts and kept in the saved state, so an instance
     * recreated after a configuration change does not check again.
     */
    private var mDidCheckForMaintenance = false
    private var mIsRunningMaintenance = false

    companion object {
        private const val STATE_DID_CHECK_FOR_MAINTENANCE = "didCheckForMaintenance"
        // Shared by all instances, so a recreated screen sees maintenance started by an earlier one.
        private var sIsRunningMaintenance = false
        /**
         * The currently resumed instance. When maintenance finishes, this instance is closed
         * rather than the one that started the run.
         */
        private var sResumedInstance: PreMaintenanceActivity? = null
    }

    protected enum class ProgressMode {
        NONE, DETERMINATE, INDETERMINATE
    }

    override fun onResume() {
        super.onResume()

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        sResumedInstance = this

        // Example: on a first resume with no run active and needsMaintenance() true, the three
        // flags are set and the worker starts. A later resume of the same instance takes neither
        // branch while the run is still going.
        if (!mDidCheckForMaintenance && !sIsRunningMaintenance && needsMaintenance()) {
            mDidCheckForMaintenance = true
            mIsRunningMaintenance = true
            sIsRunningMaintenance = true

            val updateThread = Thread {
                performMaintenanceTasks()

                // Clearing the flags on the main thread keeps them in step with the reads in
                // onResume. If no instance is resumed at that moment, the next onResume reaches
                // the else branch and closes instead.
                mMainThreadHandler.post(Runnable {
                    mIsRunningMaintenance = false
                    sIsRunningMaintenance = false
                    sResumedInstance?.closePreMaintenance()
                })
            }
            updateThread.start()
        } else if (!mIsRunningMaintenance && !sIsRunningMaintenance) {
            closePreMaintenance()
        }
    }

    override fun onPause() {
        super.onPause()

        // The identity check stops a pause from clearing a registration that a different instance
        // made.
        if (sResumedInstance === this) {
            sResumedInstance = null
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_DID_CHECK_FOR_MAINTENANCE, mDidCheckForMaintenance)
    }

    abstract fun getMainLayoutActivityClass() : Class<out MainLayoutActivity>
    abstract fun performQuickMigrations()
    abstract fun applyDefaultMultiLevelFolderSets()

    override fun onCreate(savedInstanceState: Bundle?) {
        if (this.application !is CLZApplication) { // something is wrong, don't continue and close the app
            Handler().post(Runnable {
                System.exit(0);
                throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.");

            })
            finish()
            return
        }

        // These are assigned before super.onCreate and before performQuickMigrations, which runs
        // below and may use them.
        mDatabase = CLZApplication.instance.database
        mPrefs = CLZApplication.instance.prefs
        mAppConstants = CLZApplication.instance.appConstants
        filePathHelper = CLZApplication.instance.filePathHelper
        mMainTemplateXSLTransformer = CLZApplication.instance.mainTemplateXSLTransformer

        super.onCreate(savedInstanceState)
        mDidCheckForMaintenance = savedInstanceState?.getBoolean(STATE_DID_CHECK_FOR_MAINTENANCE, false) ?: false

        // This runs on the main thread on every creation, before the layout is set, whether or not
        // full maintenance follows.
        performQuickMigrations()

        setContentView(R.layout.activity_premaintenance)

        mDeterminateProgressBar = findViewById(R.id.determinateprogressbar) as ProgressBar
        mIndeterminateProgressBar = findViewById(R.id.indeterminateprogressbar) as ProgressBar

        mProgressMessageTextView = findViewById(R.id.progressmessage) as TextView

        // back presses are ignored on this screen
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
            }
        })
    }

    private fun closePreMaintenance() {
        val mainLayoutIntent = Intent(this, getMainLayoutActivityClass())
        startActivity(mainLayoutIntent)
        finish()
    }

    /**
     * Safe to call from the worker, because the visibility change is posted to the main thread.
     */
    protected fun setProgressMode(progressMode: ProgressMode) {
        if (mDeterminateProgressBar == null) return
        mMainThreadHandler.post(Runnable {
            // DETERMINATE shows only the bar, INDETERMINATE shows only the spinner, and NONE hides
            // both.
            var determinateVisibility: Int
            var indeterminateVisibility: Int = View.GONE
            if (progressMode == ProgressMode.DETERMINATE) {
                determinateVisibility = View.VISIBLE
            } else {
                determinateVisibility = View.GONE
                if (progressMode == ProgressMode.INDETERMINATE) {
                    indeterminateVisibility = View.VISIBLE
                }
            }

            mDeterminateProgressBar.visibility = determinateVisibility
            mIndeterminateProgressBar.visibility = indeterminateVisibility
        })
    }

    /**
     * Returns true as soon as any one-time migration flag is still unset. Otherwise it depends on
     * a version-code change, a debug build or a missing templates directory.
     */
    protected open fun needsMaintenance(): Boolean {
        if (!mPrefs.didMovePlotNoteToSearchFields()) {
            return true
        }
        if (!mPrefs.didMigrateSoldCollectionStatus()) {
            return true
        }
        if (!mPrefs.didApplyDefaultMultiLevelFolderSets()) {
            return true
        }

        val templatePath = filePathHelper.getTemplatesPath()
        val templatesPathDirectory = File(templatePath)

        return ContextUtils.getLongVersionCode(this) != mPrefs.lastRunVersionCode || CLZApplication.DEBUG
            || !templatesPathDirectory.exists()
    }

    /**
     * Runs on the worker thread. Templates are upgraded under the same conditions that the version
     * check in needsMaintenance uses.
     */
    protected open fun performMaintenanceTasks() {
        val templatePath = filePathHelper.getTemplatesPath()
        val templatesPathDirectory = File(templatePath)
        if (ContextUtils.getLongVersionCode(this) != mPrefs.lastRunVersionCode || CLZApplication.DEBUG
                || !templatesPathDirectory.exists()) {
            mMainTemplateXSLTransformer.upgradeTemplates()
        }

        if (!mPrefs.didMigrateSoldCollectionStatus()) {
            // Saved statuses are replaced only when exactly five are stored. The flag is set
            // either way, so this step runs once.
            if (mPrefs.getSavedCollectionStatuses().size == 5) {
                mPrefs.setSavedCollectionStatuses(CollectionStatus.allStatuses())
            }
            mPrefs.setDidMigrateSoldCollectionStatus(true)
        }

        if (!mPrefs.didApplyDefaultMultiLevelFolderSets()) {
            // The flag is set before the subclass adds the folder sets.
            mPrefs.setDidApplyDefaultMultiLevelFolderSets(true)
            applyDefaultMultiLevelFolderSets()
        }
    }

    protected fun setProgress(position: Int, max: Int) {
        mMainThreadHandler.post(Runnable {
            if (mDeterminateProgressBar == null) return@Runnable
            // The max is reset only when it changes; the position is then set against it.
            if (mDeterminateProgressBar.getMax() != max) {
                mDeterminateProgressBar.setMax(max)
            }
            mDeterminateProgressBar.setProgress(position)
        })
    }

    protected fun setProgressMessage(message: String?) {
        mMainThreadHandler.post(Runnable {
            if (mProgressMessageTextView == null) return@Runnable
            mProgressMessageTextView.setText(message)
        })
    }

    /**
     * Re-saves every collectible inside one transaction so the search fields are rebuilt. Progress
     * is reported on every tenth item; with 25 ids the updates read 10 / 25 and then 20 / 25.
     */
    protected open fun doUpdateSearchFields() {
        setProgressMode(ProgressMode.DETERMINATE)

        val collectibleIds = mDatabase.getAllCollectibleIDs()

        val idIterator = collectibleIds.iterator()
        val totalCount: Int = collectibleIds.size()

        // The progress calls only post to the handler, so the screen can update while this
        // transaction runs off the main thread.
        mDatabase.performInTransaction {
            var count: Int = 0;
            while (idIterator.hasNext()) {
                val collectibleId: Int = idIterator.next()

                val collectible : Collectible = mDatabase.getCollectible(collectibleId)

                mDatabase.saveCollectibleChanges(collectible, true, false)

                count += 1

                if (count % 10 == 0) {
                    setProgress(count, totalCount)
                    setProgressMessage(count.toString() + " / " + totalCount + " " + mAppConstants.collNameLowerCaseForCount(count))
                }
            }
        }

        // Both flags are set only after the transaction block returns, which clears the check in
        // the movie subclass.
        mPrefs.setDidSearchV2Conversion(true)
        mPrefs.setDidMovePlotNotesToSearch(true)
    }
}
