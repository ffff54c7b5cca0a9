/*
 * Supplies the movie-specific services to the base application. onCreate fills the private
 * lateinit backing fields first, because the base onCreate reads several of them. It then calls
 * super and creates the audience-rating and currency managers afterwards, starting their init on
 * the application IO scope without waiting for it. Each overridden property just returns its
 * backing field, so reading one before onCreate throws UninitializedPropertyAccessException. The
 * binding hook, invoked from inside super.onCreate(), moves the database file into the app's own
 * database path.
 */
package com.renvinia.android

import com.renvinia.android.database.DatabaseHelperMovies
import com.renvinia.android.database.MovieDatabase
import com.renvinia.android.iap.IapHelperMovies
import com.renvinia.android.picklists.PickListInfoProviderMovie
import com.renvinia.android.sorting.SortOptionProviderMovies
import com.renvinia.android.util.AudienceRatingRegionManager
import com.renvinia.android.util.CurrencyManagerMovies
import com.renvinia.android.util.FilePathHelperMovies
import kotlinx.coroutines.launch
import org.apache.commons.io.FileUtils

/**
 * Movies app specific implementation of [CLZApplication]
 */
class CLZApplicationMovies : CLZApplication() {

    /**
     * Runs after the base init block, so the base slot and the movies slot both end up pointing at
     * this object.
     */
    init {
        SINGLETON_INSTANCE = this
    }

    override fun onCreate() {
        moviePrefs = MoviePrefs(this)
        appConstantsMovies = AppConstantsMovies()
        // Reads appConstants and prefs through the overridden getters, so those two fields must be
        // assigned above this line.
        iapHelperMovies = IapHelperMovies(this, appConstants, prefs)
        sortOptionProviderMovies = SortOptionProviderMovies()
        filePathHelperMovies = FilePathHelperMovies(this)
        folderProviderMovies = FolderProviderMovies()
        pickListInfoProviderMovies = PickListInfoProviderMovie()
        templateProviderMovies = TemplateProviderMovies()
        movieDatabase = MovieDatabase(
            this,
            DatabaseHelperMovies::class.java,
            appConstants,
            filePathHelper,
            prefs
        )

        // From here the base reads prefs, appConstants, filePathHelper, templateProvider and
        // iapHelper, then calls setupRoboGuiceBindings below.
        super.onCreate()

        audienceRatingRegionManager = AudienceRatingRegionManager(
            this,
            prefs,
            filePathHelper
        )
        // Launched without waiting, so code that uses audienceRatingRegionManager right after
        // startup may run while init is still in progress.
        AppContainer.applicationIoScope.launch { audienceRatingRegionManager.init() }
        currencyManagerMovies = CurrencyManagerMovies(this, prefs, filePathHelper)
        AppContainer.applicationIoScope.launch { currencyManager.init() }
        // Set after super.onCreate(), so the DEBUG check inside the base onCreate sees whatever
        // value the flag held before this line.
        CLZApplication.DEBUG = false
    }

    override val debug: Boolean
        get() = false

    override fun setupRoboGuiceBindings() {
        // move the database from the external location to the app's own database path
        val externalDatabaseContext = ExternalDatabaseContextWrapper(this)
        val externalDB = externalDatabaseContext.getDatabasePath("database")
        val newDB = getDatabasePath("database")
        // Moves the file only when it exists externally and not yet internally, so an existing
        // internal database is never overwritten. A failed move only prints the stack trace, and
        // startup continues.
        if (externalDB.exists() && !newDB.exists()) {
            try {
                FileUtils.moveFile(externalDB, newDB)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    companion object {
        private var SINGLETON_INSTANCE: CLZApplicationMovies? = null

        /**
         * Throws NullPointerException if called before this application object has been
         * constructed.
         */
        fun getInstance(): CLZApplicationMovies {
            return SINGLETON_INSTANCE!!
        }

        /** The same as getInstance(), for property-style callers. */
        val instance: CLZApplicationMovies
            @JvmName("instanceProperty") get() = getInstance()
    }

    override val prefs: MoviePrefs
        get() = moviePrefs


    override val appConstants: AppConstantsMovies
        get() = appConstantsMovies


    override val iapHelper: IapHelperMovies
        get() = iapHelperMovies

    /**
     * Created only after super.onCreate(), unlike the backing fields below, so the base onCreate
     * cannot use it.
     */
    lateinit var audienceRatingRegionManager: AudienceRatingRegionManager
        private set

    override val currencyManager: CurrencyManagerMovies
        get() = currencyManagerMovies


    override val database: MovieDatabase
        get() = movieDatabase


    override val sortOptionProvider: SortOptionProviderMovies
        get() = sortOptionProviderMovies


    override val filePathHelper: FilePathHelperMovies
        get() = filePathHelperMovies


    override val folderProvider: FolderProviderMovies
        get() = folderProviderMovies


    override val pickListInfoProvider: PickListInfoProviderMovie
        get() = pickListInfoProviderMovies


    override val templateProvider: TemplateProviderMovies
        get() = templateProviderMovies

    private lateinit var moviePrefs: MoviePrefs
    private lateinit var appConstantsMovies: AppConstantsMovies
    private lateinit var iapHelperMovies: IapHelperMovies
    private lateinit var currencyManagerMovies: CurrencyManagerMovies
    private lateinit var movieDatabase: MovieDatabase
    private lateinit var sortOptionProviderMovies: SortOptionProviderMovies
    private lateinit var filePathHelperMovies: FilePathHelperMovies
    private lateinit var folderProviderMovies: FolderProviderMovies
    private lateinit var pickListInfoProviderMovies: PickListInfoProviderMovie
    private lateinit var templateProviderMovies: TemplateProviderMovies
}
