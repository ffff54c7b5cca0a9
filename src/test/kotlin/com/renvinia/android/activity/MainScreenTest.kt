package com.renvinia.android.activity

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AbsSpinner
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.j256.ormlite.android.apptools.OpenHelperManager
import com.renvinia.CLZStringUtils
import com.renvinia.android.ActorRole
import com.renvinia.android.CLZApplicationMovies
import com.renvinia.android.database.Database
import com.renvinia.android.entity.Movie
import com.renvinia.android.entity.SubCollection
import com.renvinia.android.enums.CollectionStatus
import com.renvinia.android.iap.TestLicence
import com.renvinia.android.util.QueryExecutor
import com.renvinia.standin.StandInServer
import com.squareup.picasso.Picasso
import org.junit.After
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration
import java.util.concurrent.ThreadPoolExecutor

/**
 * Uses the app as a person would, under Robolectric: starts it from the launcher, follows every activity
 * it starts (a result goes back to the one below), and taps views by their text or id. Movies and
 * collections are stored beforehand the way the add screens and the collection screen store them.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [com.renvinia.javamobile.android.movies.StartedServicesRun::class])
abstract class MainScreenTest {
    val app: CLZApplicationMovies get() = CLZApplicationMovies.instance
    val db get() = app.database
    val prefs get() = app.prefs
    private val stack = ArrayList<ActivityController<out Activity>>()
    val top: Activity get() = stack.last().get()
    val main: MainMovies get() = stack.map { it.get() }.filterIsInstance<MainMovies>().single()
    private val looper get() = shadowOf(Looper.getMainLooper())

    /** An exception no code catches, on any thread, ends the app on a device: here it fails the test. */
    private var crash: Throwable? = null
    private val handlers = Thread.getDefaultUncaughtExceptionHandler() to Thread.currentThread().uncaughtExceptionHandler

    /**
     * bindService creates and binds the app's own service, and a service the app starts runs (StartedServicesRun),
     * so the main screen's bind reaches the sync service it starts; unbinding reports no disconnect, as on a
     * device. Crashes are recorded.
     */
    @Before fun setUpHost() {
        System.setProperty("robolectric.bindRealServices", "true")
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false)
        val record = Thread.UncaughtExceptionHandler { _, e -> if (crash == null) crash = e }
        Thread.setDefaultUncaughtExceptionHandler(record); Thread.currentThread().uncaughtExceptionHandler = record
    }

    /** Closes every activity, as when the user leaves the app. */
    fun closeApp() {
        stack.asReversed().forEachIndexed { i, c -> (if (i == 0) c.pause().stop() else c).destroy() }
        stack.clear(); settle()
    }

    /** Ends the process: the database helper and Picasso keep process-wide statics that outlive Robolectric's application. */
    @After fun endProcess() = try { closeApp() } finally {
        Thread.setDefaultUncaughtExceptionHandler(handlers.first); Thread.currentThread().uncaughtExceptionHandler = handlers.second
        val helper = Database::class.java.getDeclaredField("mDatabaseHelper").apply { isAccessible = true }
        if (helper.get(null) != null) OpenHelperManager.releaseHelper()
        helper.set(null, null)
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
    }

    /** Taps the app icon; on the first start the trial offer comes up, and back leaves it for the main screen. */
    fun launch(closeTrialOffer: Boolean = true): MainMovies {
        start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        val end = System.currentTimeMillis() + 30_000 // the start-up maintenance runs on a thread of its own
        while (top is PreMaintenanceActivity && System.currentTimeMillis() < end) { Thread.sleep(10); follow() }
        if (closeTrialOffer && top !is MainMovies) back()
        return main
    }

    /** This test's own call behind the licence gate: "subscribed" or "free" (see TestLicence). */
    fun licence(kind: String?) = TestLicence.set(kind)

    /** Stores a movie as AddSearchResultsService does after a search. */
    fun addMovie(title: String, year: Int = 0, genre: String? = null, actor: String? = null,
                 status: CollectionStatus = CollectionStatus.IN_COLLECTION, collectionHash: String? = null): Movie {
        db.ensureValidCollection()
        val movie = db.insertNewCollectible() as Movie
        movie.setDefaultValues()
        movie.title = title
        movie.releaseDateYear = year
        movie.setGenres(listOfNotNull(genre))
        movie.setActors(listOfNotNull(actor).map { ActorRole(it, null, "", 0, null, null, 0) })
        movie.isDirty = true
        movie.syncDuplicateFields()
        movie.collectionStatus = status
        movie.index = db.highestIndexNumberInDatabase + 1
        movie.subCollection = db.getSubCollectionForHash(collectionHash ?: prefs.currentCollectionHash)
        db.saveCollectibleChanges(movie)
        return movie
    }

    /** A new collection as NewOrRenameCollectionFragment saves it; returns its hash. */
    fun addCollection(name: String): String {
        db.ensureValidCollection()
        val rank = db.subCollections.size
        val collection = db.insertDBObject(SubCollection::class.java)
        collection.displayName = name
        collection.hash = CLZStringUtils.getNewConnectHash()
        collection.sortRank = rank
        db.getDaoForClass(SubCollection::class.java).update(collection)
        return collection.hash
    }

    private fun start(intent: Intent) {
        stack.lastOrNull()?.pause()?.stop()
        stack.add(Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup())
        follow()
    }

    /** The screen in front is rebuilt, as on a rotation: its state is saved and restored into a new instance. */
    fun recreate() { stack.last().recreate(); follow() }

    /** The user leaves the app and comes back: the screen in front is stopped and started again. */
    fun leaveAndReturn() { stack.last().pause().stop(); stack.last().restart().resume(); follow() }

    /** The intents the app started for outside apps (browser, mail, store), latest last. */
    val outside = ArrayList<Intent>()

    /** Starts what the top activity started; drops finished activities, handing a result to the one below. */
    fun follow() {
        settle()
        while (stack.isNotEmpty()) {
            val next = shadowOf(top).nextStartedActivityForResult
            if (next != null) { if (next.intent.component == null) outside.add(next.intent) else start(next.intent.putExtra(REQUEST, next.requestCode)); continue }
            val done = stack.firstOrNull { it.get().isFinishing } ?: break
            val a = done.get(); val wasTop = done === stack.last()
            stack.remove(done)
            (if (wasTop) done.pause() else done).stop().destroy()
            if (wasTop && stack.isNotEmpty()) {
                if (a.intent.getIntExtra(REQUEST, -1) >= 0) shadowOf(top).receiveResult(a.intent, shadowOf(a).resultCode, shadowOf(a).resultIntent)
                stack.last().restart().resume()
            }
            settle()
        }
    }

    /** The outside app in view answers: with [picture] the camera writes it where it was told, the gallery hands its address; null cancels. */
    fun answer(picture: java.io.File?) {
        val asked = outside.removeLastOrNull() ?: error("no outside app in view")
        @Suppress("DEPRECATION") val output = asked.getParcelableExtra<android.net.Uri>(android.provider.MediaStore.EXTRA_OUTPUT)
        if (picture != null && output != null) top.contentResolver.openOutputStream(output)!!.use { o -> picture.inputStream().use { it.copyTo(o) } }
        shadowOf(top).receiveResult(asked, if (picture != null) Activity.RESULT_OK else Activity.RESULT_CANCELED,
            if (picture != null && output == null) Intent().setData(android.net.Uri.fromFile(picture)) else null)
        follow()
    }

    /** Allow in the system's permission dialog. */
    fun allow() {
        val asked = shadowOf(top).lastRequestedPermission ?: error("no permission asked")
        outside.removeAll { it.action == "android.content.pm.action.REQUEST_PERMISSIONS" }
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        top.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        follow()
    }

    /** Runs the main looper until background work (AsyncTasks, coroutines) has posted back and all stays quiet. */
    fun settle() {
        val pool = AsyncTask.THREAD_POOL_EXECUTOR as ThreadPoolExecutor
        var quiet = 0; val end = System.currentTimeMillis() + 20_000
        while (quiet < 40 && System.currentTimeMillis() < end)
            if (looper.isIdle && pool.activeCount == 0 && pool.queue.isEmpty()) { quiet++; Thread.sleep(5) } else { quiet = 0; looper.idle(); Thread.sleep(1) }
        crash?.let { crash = null; throw AssertionError("the app crashed", it) }
    }

    /** Waits (at most 20 s) for work on the app's own threads (server queries, workers) until [done] holds. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) { Thread.sleep(20); follow() }
        org.junit.Assert.assertTrue("waited 20 s", done())
    }

    /** The catalogue stand-in: what the app sent it (submissions, cover uploads, missing barcodes). */
    val catalogue: com.renvinia.standin.CatalogueStandIn get() = servers.handler(com.renvinia.standin.CatalogueStandIn.VENDOR_HOST)

    /** The sync stand-in: the clouds of the accounts; a change at its side as the cloud's web page makes it. */
    val cloud: com.renvinia.standin.SyncServerStandIn get() = servers.handler(com.renvinia.standin.SyncServerStandIn.HOST)

    /** Lets [ms] of time pass (delayed closes, overlays). */
    fun passTime(ms: Long) { looper.idleFor(Duration.ofMillis(ms)); follow() }

    fun all(v: View = top.window.decorView): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    private fun roots(): List<View> = listOf(top.window.decorView) + shownDialogs().mapNotNull { it.window?.decorView }

    /** The dialogs in view, the top one last (a dialog a fragment shows is its child, over it). */
    private fun shownDialogs(): List<android.app.Dialog> = (top as? androidx.fragment.app.FragmentActivity)?.supportFragmentManager?.let { fragments(it) }.orEmpty()
        .mapNotNull { (it as? androidx.fragment.app.DialogFragment)?.dialog?.takeIf { d -> d.isShowing } }

    /** The fragments of [fm] and, after each, those it holds (a dialog a fragment shows is its child). */
    private fun fragments(fm: androidx.fragment.app.FragmentManager): List<androidx.fragment.app.Fragment> =
        fm.fragments.flatMap { listOf(it) + (if (it.isAdded) fragments(it.childFragmentManager) else emptyList()) }


    private fun idName(v: View) = if (v.id > 0) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null

    /** Not on a page that a pager holds off to the side (the pager's current page counts as in view, slid in or not). */
    private fun onScreen(v: View): Boolean = (v.parent as? View)?.let { p ->
        (p !is androidx.viewpager.widget.ViewPager || (v.layoutParams as androidx.viewpager.widget.ViewPager.LayoutParams).let { it.isDecor || pagePosition.getInt(it) == p.currentItem }) && onScreen(p) } ?: true

    /** The page number a pager gives its page's layout (a field of the pager's own). */
    private val pagePosition = androidx.viewpager.widget.ViewPager.LayoutParams::class.java.getDeclaredField("position").apply { isAccessible = true }

    /** The shown views whose id name, text or description (or a text field's label) is [name], top layer first. */
    fun views(name: String): List<View> = roots().asReversed().flatMap { all(it) }
        .filter { it.isShown && onScreen(it) && (idName(it) == name || (it as? TextView)?.text?.toString() == name || it.contentDescription?.toString() == name ||
            (it is EditText && it.hint?.toString() == name)) }

    fun view(name: String): View = views(name).firstOrNull() ?: scrollTo(name) ?: error("no view $name")

    /** Scrolls the shown lists, as a person looks further down for an entry. */
    private fun scrollTo(name: String): View? {
        for (list in roots().flatMap { all(it) }.filterIsInstance<RecyclerView>().filter { it.isShown })
            for (pos in 0 until (list.adapter?.itemCount ?: 0)) { list.scrollToPosition(pos); looper.idle(); views(name).firstOrNull()?.let { return it } }
        return null
    }

    /** Texts of the shown text views with id [id], in screen order. */
    fun texts(id: String): List<String> = roots().flatMap { all(it) }.filter { it.isShown && idName(it) == id }.map { (it as TextView).text.toString() }

    /** A tap: the nearest clickable ancestor takes it, or the list (AdapterView) row it sits in. */
    fun tap(name: String) {
        val v = view(name)
        ((v as? TextView)?.text as? android.text.Spanned)?.let { t -> // a link inside a text: the touch lands on its span
            t.getSpans(0, t.length, android.text.style.ClickableSpan::class.java).firstOrNull()?.let { it.onClick(v); follow(); return } }
        if (v.isFocusableInTouchMode) v.requestFocus() // a touch focuses a text field
        var c = v
        while (!c.isClickable) {
            val p = c.parent as? View ?: break
            if (p is AdapterView<*> && p !is AbsSpinner) { val pos = p.getPositionForView(c); p.performItemClick(c, pos, p.getItemIdAtPosition(pos)); follow(); return }
            c = p
        }
        (if (c.isClickable) c else v).performClick()
        follow()
    }

    /** A long press: the nearest long-clickable ancestor takes it, or the list (AdapterView) row it sits in. */
    fun longTap(name: String) {
        var c = view(name)
        while (!c.isLongClickable) {
            val p = c.parent as? View ?: break
            if (p is AdapterView<*>) { val pos = p.getPositionForView(c); p.onItemLongClickListener?.onItemLongClick(p, c, pos, p.getItemIdAtPosition(pos)); follow(); return }
            c = p
        }
        c.performLongClick(); follow()
    }

    fun type(id: String, text: String) { (view(id) as EditText).setText(text); follow() }

    /** The keyboard's action key (search, done) in the text field [id]. */
    fun enter(id: String) { (view(id) as TextView).let { it.onEditorAction(it.imeOptions and android.view.inputmethod.EditorInfo.IME_MASK_ACTION) }; follow() }

    /** Picks entry [position] from the drop-down of the spinner [id]. */
    fun pick(id: String, position: Int) { (view(id) as AbsSpinner).setSelection(position); follow() }

    /** Taps row [position] of the RecyclerView [id]. */
    fun row(id: String, position: Int) {
        val list = view(id) as RecyclerView
        list.scrollToPosition(position); settle()
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick(); follow()
    }

    /** Opens the navigation drawer (as a swipe does) and taps [entry]; the drawer slides shut over the next frames. */
    fun drawer(entry: String) {
        val drawer = all().filterIsInstance<DrawerLayout>().single()
        drawer.openDrawer(GravityCompat.START, false); settle()
        tap(entry)
        repeat(40) { looper.idleFor(Duration.ofMillis(16)); drawer.computeScroll() }
        follow()
    }

    /** The back key: a dialog or bottom sheet in view takes it first, else the system calls the activity's onBackPressed. */
    fun back() {
        shownDialogs().lastOrNull()?.onBackPressed() ?: top.onBackPressed(); follow()
    }

    /** The web page in view (a pager keeps its neighbours loaded off-screen). */
    private fun shownWebView(): WebView = all().filterIsInstance<WebView>()
        .single { w -> w.isShown && !shadowOf(w).lastLoadDataWithBaseURL?.data.isNullOrEmpty() &&
            IntArray(2).also { w.getLocationOnScreen(it) }[0] in 0 until top.window.decorView.width }

    /** The text of the page in view, tags dropped. */
    fun page(): String = (shadowOf(shownWebView()).lastLoadDataWithBaseURL?.data ?: "")
        .replace(Regex("(?s)<(style|script).*?</\\1>|<[^>]*>"), " ").replace(Regex("\\s+"), " ").trim()

    /** Taps the link [text] on the page in view. */
    fun link(text: String) {
        val web = shownWebView()
        val href = Regex("(?s)<a\\s[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>").findAll(shadowOf(web).lastLoadDataWithBaseURL!!.data)
            .first { it.groupValues[2].replace(Regex("<[^>]*>"), "").trim() == text }.groupValues[1]
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, href); follow()
    }

    companion object {
        private const val REQUEST = "test.requestCode"

        /** The app's servers answer from their stand-ins on 127.0.0.1 (set before the application starts). */
        private val servers = StandInServer.withAllStandIns()
        @JvmStatic @BeforeClass fun startServers() { System.setProperty(QueryExecutor.SERVER_URL_PROPERTY, servers.start()) }
        @JvmStatic @AfterClass fun stopServers() { servers.stop(); System.clearProperty(QueryExecutor.SERVER_URL_PROPERTY) }
    }
}
