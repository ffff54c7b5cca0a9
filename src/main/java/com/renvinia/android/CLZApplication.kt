/*
 * Serves as the process-wide application base. The constructor stores the instance in a static
 * slot. onCreate then builds the template transformer and theme provider from services the
 * subclass supplies through abstract properties, starts the billing connection, installs a shared
 * Picasso instance and a credential manager, and calls the subclass binding hook. Since onCreate
 * reads prefs, appConstants, filePathHelper, templateProvider and iapHelper, a subclass must have
 * those ready before calling super.onCreate(). A process lifecycle observer then tells the IAP
 * helper whenever the app returns from the background.
 */
package com.renvinia.android

import android.app.Application
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.credentials.CredentialManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.renvinia.android.database.Database
import com.renvinia.android.iap.IapHelper
import com.renvinia.android.picklists.PickListInfoProvider
import com.renvinia.android.roboguice.AppThemeProvider
import com.renvinia.android.roboguice.FolderProvider
import com.renvinia.android.sorting.SortOptionProvider
import com.renvinia.android.util.CurrencyManager
import com.renvinia.android.util.FilePathHelper
import com.renvinia.android.util.MainTemplateXSLTransformer
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.QueryExecutor
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import java.util.concurrent.Executors

/**
 * Custom android application.
 */
abstract class CLZApplication : Application() {

    lateinit var mainTemplateXSLTransformer: MainTemplateXSLTransformer
        private set

    lateinit var appThemeProvider: AppThemeProvider
        private set

    /**
     * Runs during construction, before onCreate, so getInstance() works as soon as the object
     * exists, including for a subclass instance.
     */
    init {
        SINGLETON_INSTANCE = this
    }

    override fun onCreate() {
        super.onCreate()

        AnalyticsHelper.configure(this, debug)

        // Reads four abstract properties, so the subclass's backing fields must already be
        // assigned when this runs.
        mainTemplateXSLTransformer = MainTemplateXSLTransformer(
            prefs,
            appConstants,
            filePathHelper,
            templateProvider
        )

        appThemeProvider = AppThemeProvider()

        iapHelper.startServiceConnection {}

        credentialManager = CredentialManager.create(this)

        // Downloads run on a fixed pool of four threads and reuse the OkHttp client from
        // QueryExecutor. The singleton must be installed before any Picasso.get() call, because
        // Picasso rejects a second singleton once one exists.
        val picassoBuilder = Picasso.Builder(this)
        picassoBuilder.executor(Executors.newFixedThreadPool(4))
        picassoBuilder.downloader(OkHttp3Downloader(QueryExecutor.okHttpClient))
        val picasso = picassoBuilder.build()
        Picasso.setSingletonInstance(picasso)

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        // Subclass hook, called only after the shared services above exist.
        setupRoboGuiceBindings()

        if (DEBUG) {
            Log.w(LOG, "DEBUG MODE ENABLED")
            Log.w(LOG, "DEBUG MODE ENABLED")
            Log.w(LOG, "DEBUG MODE ENABLED")
            Log.w(LOG, "DEBUG MODE ENABLED")
            Log.w(LOG, "DEBUG MODE ENABLED")
            Log.w(LOG, "DEBUG MODE ENABLED")
            Log.w(LOG, "DEBUG MODE ENABLED")
            Log.w(LOG, "DEBUG MODE ENABLED")
            Log.w(LOG, "DEBUG MODE ENABLED")
            Log.w(LOG, "DEBUG MODE ENABLED")
        }

        // Registered last, so process start and stop events reach the observer only after
        // everything it uses is set up.
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        Log.w(LOG, "Low Memory")
        Log.w(LOG, "Low Memory")
        Log.w(LOG, "Low Memory")
        Log.w(LOG, "Low Memory")
        Log.w(LOG, "Low Memory")
        Log.w(LOG, "Low Memory")
        Log.w(LOG, "Low Memory")
        Log.w(LOG, "Low Memory")
        Log.w(LOG, "Low Memory")
        Log.w(LOG, "Low Memory")
    }

    protected abstract val debug: Boolean

    protected abstract fun setupRoboGuiceBindings()

    abstract val prefs: Prefs
    abstract val appConstants: AppConstants
    abstract val iapHelper: IapHelper
    abstract val currencyManager: CurrencyManager
    abstract val database: Database
    abstract val sortOptionProvider: SortOptionProvider
    abstract val filePathHelper: FilePathHelper
    abstract val folderProvider: FolderProvider
    abstract val pickListInfoProvider: PickListInfoProvider
    abstract val templateProvider: TemplateProvider

    private val lifecycleObserver: DefaultLifecycleObserver = object : DefaultLifecycleObserver {
        // Starts false, so the first onStart at launch sends no notification. onStop sets it and
        // nothing clears it, so every later onStart notifies.
        private var isWakingUpFromBackground = false
        override fun onStart(owner: LifecycleOwner) {
            super.onStart(owner)
            // notify the IAP helper when the app comes back from the background
            if (isWakingUpFromBackground) {
                iapHelper.notifyAppWakeUp()
            }
        }

        override fun onStop(owner: LifecycleOwner) {
            super.onStop(owner)
            isWakingUpFromBackground = true
        }
    }

    companion object {
        private var SINGLETON_INSTANCE: CLZApplication? = null

        @JvmStatic
        fun getInstance(): CLZApplication {
            // Throws NullPointerException if called before the application object has been
            // constructed.
            return SINGLETON_INSTANCE!!
        }

        /** The same as getInstance(), for property-style callers. */
        val instance: CLZApplication
            /**
             * Given a separate JVM name so this getter does not clash with getInstance() for Java
             * callers.
             */
            @JvmName("instanceProperty") get() = getInstance()

        @JvmField
        var DEBUG = false
        @JvmField
        var OVERRIDE_DEBUG = false
        var OLD_SYNC_DBG = true
        /**
         * Assigned in onCreate; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var credentialManager: CredentialManager
            private set

        private val LOG = CLZApplication::class.java.simpleName
    }
}
