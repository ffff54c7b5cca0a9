package com.renvinia.android.database

import android.os.Looper
import com.j256.ormlite.android.apptools.OpenHelperManager
import com.renvinia.CLZStringUtils
import com.renvinia.android.ActorRole
import com.renvinia.android.CLZApplicationMovies
import com.renvinia.android.entity.LookUpItem
import com.renvinia.android.entity.Movie
import com.renvinia.android.entity.SubCollection
import com.renvinia.android.entity.SubCollectionBase
import com.renvinia.android.enums.CollectionStatus
import com.squareup.picasso.Picasso
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs against the real CLZApplicationMovies and its MovieDatabase. The database helper, the
 * OpenHelperManager and Picasso keep process-wide statics, which outlive Robolectric's
 * per-test application; they are released after each test as a process end would.
 */
@RunWith(RobolectricTestRunner::class)
abstract class DataLayerTest {
    val app: CLZApplicationMovies get() = CLZApplicationMovies.getInstance()
    val db: MovieDatabase get() = app.database
    val prefs get() = app.prefs

    /** The main screen opens the database with this call, which also makes the default collection. */
    @Before open fun openDatabase() = db.ensureValidCollection()

    @After fun releaseStatics() {
        if (Database.mDatabaseHelper != null) OpenHelperManager.releaseHelper()
        Database.mDatabaseHelper = null
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
    }

    /** Adds a movie the way AddSearchResultsService and EditActivity do. */
    fun addMovie(title: String, genres: List<String> = emptyList(), cast: List<Pair<String, String>> = emptyList(),
                 status: CollectionStatus = CollectionStatus.IN_COLLECTION, edit: Movie.() -> Unit = {}): Movie {
        val movie = db.insertNewCollectible() as Movie
        movie.setDefaultValues()
        movie.title = title
        movie.setGenres(genres)
        movie.setActors(cast.map { (name, role) -> ActorRole(name, null, role, 0, null, null, 0) })
        movie.edit()
        movie.isDirty = true
        movie.syncDuplicateFields()
        movie.collectionStatus = status
        movie.index = db.highestIndexNumberInDatabase + 1
        movie.subCollection = db.getSubCollectionForHash(prefs.currentCollectionHash)
        db.saveCollectibleChanges(movie)
        return movie
    }

    fun reload(movie: Movie) = db.getCollectible(movie.id) as Movie?

    /** A new collection as NewOrRenameCollectionFragment makes it. */
    fun addCollection(name: String): SubCollectionBase {
        val collection = db.insertDBObject(SubCollection::class.java)
        collection.displayName = name
        collection.hash = CLZStringUtils.getNewConnectHash()
        collection.sortRank = db.subCollections.size
        db.getDaoForClass(SubCollection::class.java).update(collection)
        return collection
    }

    fun lookUp(name: String, clazz: Class<out LookUpItem>): LookUpItem? = db.getLookUpItem(name, clazz)

    fun names(clazz: Class<out LookUpItem>) = db.getLookUpItemsForClass(clazz).map { it.displayName }.sorted()

    /** First column of the first row, or null. */
    fun sql(query: String): String? =
        db.helper.readableDatabase.rawQuery(query, null).use { if (it.moveToFirst()) it.getString(0) else null }

    /** Lets background work post back to the main looper until [done]. */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "background work did not finish" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }
}
