/*
 * Configures the shared auto-add screen for movies. It supplies the add tabs (barcode, title and
 * IMDb), the movie prefill and edit activity classes, the search results service class and fixed
 * labels. While the activity lives, it also runs a FormatSyncService. In onCreate it starts and
 * binds the service. Once the connection arrives, the binder is cast to reach the service instance
 * and its background action is started. onDestroy unbinds only when binding was accepted.
 */
package com.renvinia.android.add

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder

import com.renvinia.android.CLZApplicationMovies
import com.renvinia.android.MoviePrefs
import com.renvinia.android.activity.AddAutoActivity
import com.renvinia.android.activity.AfterAddingPopUpDialogFragment
import com.renvinia.android.edit.EditActivityMovies
import com.renvinia.android.interf.AddTab
import com.renvinia.android.service.BackgroundRoboService

class AddAutoActivityMovies : AddAutoActivity() {
    private var mFormatSyncService: FormatSyncService? = null
    private var mFormatSyncServiceBound = false

    private lateinit var mFormatSyncServiceIntent: Intent
    private val mFormatSyncServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
            // The cast assumes the binder is a BackgroundRoboService.BackgroundServiceBinder whose
            // service is a FormatSyncService; any other binder throws ClassCastException here.
            mFormatSyncService =
                (iBinder as BackgroundRoboService.BackgroundServiceBinder).service as FormatSyncService
            // This runs on every connection, so if the service is recreated and reconnects, the
            // background action starts again.
            mFormatSyncService!!.startBackgroundAction()
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            // Only the reference is dropped; the binding itself stays registered until onDestroy.
            mFormatSyncService = null
        }
    }

    lateinit var prefs: MoviePrefs

    override fun getShouldShowAddByTextView(): Boolean = true
    override fun getCustomBackButtonText() = "My Movies"
    /**
     * The index is ignored, and every call returns fresh fragment instances in this fixed tab
     * order.
     */
    override fun getNewAddTabsForAddIndex(index: Int): MutableList<AddTab> {
        return mutableListOf(
            AddByBarcodeFragmentMovies(),
            AddAutoTitleFragment(),
            AddAutoImdbFragment()
            )
    }
    override fun getPreFillActivityClass(addTab: AddTab): Class<out PreFillActivity> {
        return PrefillActivityMovies::class.java
    }
    override fun getEditActivityClass() = EditActivityMovies::class.java
    override fun getPrefillData(): PrefillData = PrefillDataMovies.getPrefillDataFrom(prefs, 1)
    override fun getPrefillActivityOptions() = PrefillActivityOptionsMovies()
    override fun getTopBarTitle(index: Int) = "Add Movies"
    override val newAfterAddingPopUpDialogFragment: AfterAddingPopUpDialogFragment
        get() = AfterAddingPopUpDialogFragmentMovies()
    override fun addResultsToIntent(intent: Intent) {}
    override fun getAddSearchResultsServiceClass(): Class<AddSearchResultsServiceMovies> {
        return AddSearchResultsServiceMovies::class.java
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        // prefs must be set before anything calls getPrefillData, which reads it; reading it while
        // unset would throw UninitializedPropertyAccessException.
        prefs = CLZApplicationMovies.getInstance().prefs
        super.onCreate(savedInstanceState)
        mFormatSyncServiceIntent = Intent(this, FormatSyncService::class.java)
        if ( mFormatSyncService == null ) {
            // Starting the service as well as binding it keeps it alive after unbinding, until it
            // is stopped.
            startService(mFormatSyncServiceIntent)
            // bindService reports whether the bind request was accepted; onDestroy relies on this
            // flag to avoid unbinding a connection that was never registered.
            mFormatSyncServiceBound = bindService(
                mFormatSyncServiceIntent,
                mFormatSyncServiceConnection,
                BIND_AUTO_CREATE
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unbinds only if the bind request was accepted.
        if (mFormatSyncServiceBound) {
            unbindService(mFormatSyncServiceConnection )
            mFormatSyncServiceBound = false
            mFormatSyncService = null
        }
    }
}
