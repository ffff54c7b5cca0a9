/*
 * Movie version of the auto-add activity: it supplies the movies quick-fill form and
 * search-results service class to the base activity, and runs FormatSyncService for the activity's
 * lifetime. In onCreate the service is both started and bound; once the binding connects, its
 * background action is kicked off. In onDestroy the binding is released only if the bind request
 * succeeded.
 */
package com.renvinia.android.activity

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import com.renvinia.android.add.AddSearchResultsService
import com.renvinia.android.add.AddSearchResultsServiceMovies
import com.renvinia.android.add.FormatSyncService
import com.renvinia.android.add.QuickFillFragment
import com.renvinia.android.interf.AddTab
import com.renvinia.android.service.BackgroundRoboService

class AddAutoActivityMovies : AddAutoActivity() {
    private var mFormatSyncService: FormatSyncService? = null
    private var mFormatSyncServiceIntent: Intent? = null
    /**
     * True only when bindService returned true, and this is the flag onDestroy checks before
     * unbinding.
     */
    private var mFormatSyncServiceBound = false

    private val mFormatSyncServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The binder must be BackgroundRoboService's binder wrapping a FormatSyncService, or
            // these casts throw ClassCastException.
            mFormatSyncService = (service as BackgroundRoboService.BackgroundServiceBinder).service as FormatSyncService
            mFormatSyncService!!.startBackgroundAction()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mFormatSyncService = null
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mFormatSyncServiceIntent = Intent(this, FormatSyncService::class.java)
        if (mFormatSyncService == null) {
            // Started as well as bound, so under Android's rules the service keeps running after
            // this activity unbinds, until it is stopped.
            startService(mFormatSyncServiceIntent)
            mFormatSyncServiceBound = bindService(mFormatSyncServiceIntent, mFormatSyncServiceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (mFormatSyncServiceBound) {
            // Unbinding happens whenever the bind request succeeded, connected or not.
            unbindService(mFormatSyncServiceConnection)
            mFormatSyncServiceBound = false
            // Cleared by hand because Android does not call onServiceDisconnected for an explicit
            // unbind.
            mFormatSyncService = null
        }
    }

    override fun getQuickFillFragment(addTab: AddTab): QuickFillFragment {
        return QuickFillFragmentMovies()
    }

    override fun getAddSearchResultsServiceClass(): Class<out AddSearchResultsService> {
        return AddSearchResultsServiceMovies::class.java
    }
}
