package com.renvinia.javamobile.android.movies

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * Starts the app as a user would under Robolectric: the Application from the manifest, then the
 * manifest's launcher activity; follows every activity the app starts (results go back to the caller).
 * Commands, one a line, from -Dapp.commands="dump;click fab;..." or stdin:
 *   (a view is named by its id, text, description or a text field's label; "Add in Genre" names the one nearest to another)
 *   dump | click <id or text> | longclick <id or text> | touch <id or text> <x% across> | type <id> <text> | enter <id> | menu <item id or title> |
 *   row <list id> <position> | dialog <button text> | drawer <entry text> | link <text> | fullscreen | received | back | wait <ms> | shot <file.png> | quit |
 *   add <title>[/<year>[/<genre>[/<actor>[/<catalogue id>:<media id>]]]] (stores a movie as the add screens do, then refreshes as after an add) |
 *   licence subscribed|free|expired (this try's own call on IapHelper's mock licence: behind the licence gate, or ended; no argument: the app's own again) |
 *   cover <title> (a picture of its own as the movie's front cover, as the edit screen saves one) |
 *   cloud rename <title>/<new title> | cloud delete <title> (a change in the logged-in account's cloud at the sync stand-in, as the cloud's web page makes it) |
 *   desktop replace|update <title>[:<genre>]/... [> <file.zip>] (the desktop program stand-in exports over Wi-Fi, or to a file) |
 *   pick <file> (hands the file back to the app as the result of the outside app, e.g. the file picker or gallery, it waits on; the camera writes it where it was told) |
 *   drag <list id> <from> <to> (holds row <from>, moves it past row <to> and lets go: drag to reorder) |
 *   allow (the system's permission dialog) | scan <barcode> (the device's camera, see TestCamera, films the barcode in the camera screen in view)
 * Not matched by surefire's default includes, so `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [StartedServicesRun::class]) // a service the app starts runs, as on a device
class RunApp {
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val activity: Activity get() = stack.last().get()
    /** The last outside app (no component: browser, mail, file picker, a chooser) started; one the app waits on takes `pick`. */
    private var outside: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
    private val desktopProgram = com.renvinia.standin.DesktopProgramStandIn()

    /** An outside app's intent as printed: action, data, extras (a chooser's intent in brackets). */
    private fun describe(i: Intent): String = (listOfNotNull(i.action, i.dataString) + (i.extras?.let { e -> e.keySet()
        .map { k -> "$k=" + e.get(k).let { v -> if (v is Intent) "[" + describe(v) + "]" else if (v is Array<*>) v.joinToString(",") else "$v" } } } ?: emptyList())).joinToString(" ")

    private fun start(intent: Intent) {
        val name = intent.component!!.className
        val cls = try { Class.forName(name).asSubclass(Activity::class.java) } catch (e: ClassNotFoundException) {
            println("== $name is not in the build yet: stopping here"); throw StopRun() }
        println("== start ${cls.simpleName}" + (intent.extras?.let { e -> " extras " + e.keySet().joinToString { "$it=${e.get(it)}" } } ?: ""))
        stack.lastOrNull()?.pause()?.stop() // the one below goes to the background
        val controller = Robolectric.buildActivity(cls, intent)
        try { controller.setup() } catch (e: Exception) { // printed; the one below comes back
            println("!! ${cls.simpleName} threw: $e"); e.printStackTrace(System.out)
            stack.lastOrNull()?.restart()?.resume(); return
        }
        stack.add(controller)
        follow()
    }

    /** Starts what the current activity started; drops finished activities, handing a result back to the one below. */
    private fun follow() {
        settle()
        while (stack.isNotEmpty()) {
            val next = shadowOf(activity).nextStartedActivityForResult
            if (next != null && next.intent.action == "android.content.pm.action.REQUEST_PERMISSIONS") { // the system's permission dialog: `allow`
                println("== permission asked: " + next.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")?.joinToString()); continue }
            if (next != null && next.intent.component == null) { outside = next; println("== outside app: " + describe(next.intent)); continue }
            if (next != null) { start(next.intent.also { it.putExtra("__requestCode", next.requestCode) }); continue }
            val done = stack.firstOrNull { it.get().isFinishing } ?: break
            val a = done.get(); val shadow = shadowOf(a); val wasTop = done === stack.last()
            println("== finished ${a.javaClass.simpleName} result ${shadow.resultCode}")
            stack.remove(done)
            (if (wasTop) done.pause() else done).stop().destroy()
            if (wasTop && stack.isNotEmpty()) {
                if (a.intent.getIntExtra("__requestCode", -1) >= 0) shadowOf(activity).receiveResult(a.intent, shadow.resultCode, shadow.resultIntent)
                stack.last().restart().resume()
            }
            settle()
        }
    }

    /** Runs the main looper until background work (AsyncTasks, coroutines) has posted back and all stays quiet. */
    private fun settle() {
        val pool = android.os.AsyncTask.THREAD_POOL_EXECUTOR as java.util.concurrent.ThreadPoolExecutor
        var quiet = 0; val end = System.currentTimeMillis() + 20_000
        while (quiet < 40 && System.currentTimeMillis() < end)
            if (looper.isIdle && pool.activeCount == 0 && pool.queue.isEmpty()) { quiet++; Thread.sleep(5) } else { quiet = 0; looper.idle(); Thread.sleep(1) }
    }

    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    private fun roots(): List<View> = listOf(activity.window.decorView) + shownDialogs().mapNotNull { it.window?.decorView }

    /** The dialogs in view over the current activity, the latest last. */
    private fun shownDialogs(): List<android.app.Dialog> {
        val latest = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        val ofFragments = (activity as? FragmentActivity)?.let { a -> dialogs(a.supportFragmentManager).mapNotNull { it.dialog?.takeIf { d -> d.isShowing } } }.orEmpty()
        return ofFragments.filter { it !== latest } + listOfNotNull(latest)
    }

    private fun dialogs(fm: FragmentManager): List<DialogFragment> =
        fm.fragments.flatMap { (if (it is DialogFragment && it.showsDialog) listOf(it) else emptyList()) + dialogs(it.childFragmentManager) }

    /** Not on a page that a pager holds off to the side (the pager's current page counts as in view, slid in or not). */
    private fun onScreen(v: View): Boolean = (v.parent as? View)?.let { p ->
        (p !is androidx.viewpager.widget.ViewPager || (v.layoutParams as androidx.viewpager.widget.ViewPager.LayoutParams).let { it.isDecor || pagePosition.getInt(it) == p.currentItem }) && onScreen(p) } ?: true

    /** The page number a pager gives its page's layout (a field of the pager's own). */
    private val pagePosition = androidx.viewpager.widget.ViewPager.LayoutParams::class.java.getDeclaredField("position").apply { isAccessible = true }

    private fun find(v: View, name: String): View? {
        val id = if (v.id > 0) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
        if (v.isShown && onScreen(v) && (id == name || (v as? TextView)?.text?.toString() == name || v.contentDescription?.toString() == name ||
                    (v is EditText && v.hint?.toString() == name))) return v // a text field also by its label
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), name)?.let { return it }
        return null
    }

    /** `<name>[n]`: the n-th shown view of that name, in screen order (e.g. the same button in several rows). */
    private fun view(name: String): View = Regex("(.+)\\[(\\d+)]").matchEntire(name)?.let { m -> roots().reversed().firstNotNullOfOrNull { r ->
        all(r).filter { find(it, m.groupValues[1]) === it }.getOrNull(m.groupValues[2].toInt() - 1) } }
        ?: roots().reversed().firstNotNullOfOrNull { find(it, name) } ?: scrollTo(name) ?: within(name) ?: error("no view $name")

    /** "Add in Genre": the view [name] before " in " that sits nearest to the view named after it (e.g. a field's own add chip). */
    private fun within(name: String): View? {
        val inner = name.substringBeforeLast(" in ", "").ifEmpty { return null }
        var group: View? = view(name.substringAfterLast(" in "))
        while (group != null) { find(group, inner)?.let { return it }; group = group.parent as? View }
        return null
    }

    /** Scrolls the shown lists, as a person looks further down for an entry. */
    private fun scrollTo(name: String): View? {
        for (list in roots().flatMap { all(it) }.filterIsInstance<RecyclerView>().filter { it.isShown })
            for (pos in 0 until (list.adapter?.itemCount ?: 0)) { list.scrollToPosition(pos); looper.idle(); roots().reversed().firstNotNullOfOrNull { find(it, name) }?.let { return it } }
        return null
    }

    private fun clickable(v: View): View { var c: View? = v; while (c != null && !c.isClickable) c = c.parent as? View; return c ?: v }

    /** A tap on [v]: its nearest clickable ancestor takes it, or the list (AdapterView) row it sits in. */
    private fun tap(v: View) {
        ((v as? TextView)?.text as? android.text.Spanned)?.let { t -> // a link inside a text: the touch lands on its span
            t.getSpans(0, t.length, android.text.style.ClickableSpan::class.java).firstOrNull()?.let { it.onClick(v); return } }
        if (v.isFocusableInTouchMode) v.requestFocus() // a touch focuses a text field
        var c = v
        while (!c.isClickable) {
            val p = c.parent as? View ?: break
            if (p is AdapterView<*>) { val pos = p.getPositionForView(c); p.performItemClick(c, pos, p.getItemIdAtPosition(pos)); return }
            c = p
        }
        clickable(v).performClick()
    }

    /** A long press on [v]: its nearest long-clickable ancestor takes it, or the list (AdapterView) row it sits in. */
    private fun longTap(v: View) {
        var c = v
        while (!c.isLongClickable) {
            val p = c.parent as? View ?: break
            if (p is AdapterView<*>) { val pos = p.getPositionForView(c); p.onItemLongClickListener?.onItemLongClick(p, c, pos, p.getItemIdAtPosition(pos)); return }
            c = p
        }
        c.performLongClick()
    }

    private fun dump(v: View, depth: Int = 0) {
        if (v.visibility != View.VISIBLE) return
        val id = if (v.id > 0) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
        println("  ".repeat(depth) + v.javaClass.simpleName + (id?.let { " #$it" } ?: "") +
            ((v as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: "") +
            ((v as? EditText)?.hint?.takeIf { it.isNotEmpty() }?.let { " hint:\"$it\"" } ?: "") +
            (v.contentDescription?.takeIf { it.isNotEmpty() }?.let { " [$it]" } ?: "") +
            ((v as? android.webkit.WebView)?.let { shadowOf(it).lastLoadDataWithBaseURL?.data }?.takeIf { it.isNotEmpty() }
                ?.let { " page: \"" + it.replace(Regex("(?s)<(style|script).*?</\\1>|<[^>]*>"), " ").replace(Regex("\\s+"), " ").trim().take(300) + "\"" } ?: ""))
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
    }

    private class StopRun : RuntimeException()

    @Test fun run() = try { runCommands() } catch (e: StopRun) { }

    private fun runCommands() {
        System.setProperty("robolectric.bindRealServices", "true") // bindService creates and binds the app's own service
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context).setUnbindServiceCallsOnServiceDisconnected(false) // as on a device
        com.renvinia.android.add.TestCamera.install() // the device has a back camera
        shadowOf(context.getSystemService(android.net.wifi.WifiManager::class.java)).setConnectionInfo( // Wi-Fi on 127.0.0.1: mDNS stays on this machine
            org.robolectric.shadows.ShadowWifiInfo.newInstance().also { shadowOf(it).setInetAddress(java.net.InetAddress.getByName("127.0.0.1")) })
        println("== application ${context.javaClass.name}")
        start(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
        val end = System.currentTimeMillis() + 30_000 // the start-up maintenance runs on a thread of its own
        while (stack.isNotEmpty() && activity is com.renvinia.android.activity.PreMaintenanceActivity && System.currentTimeMillis() < end) { Thread.sleep(10); follow() }
        val script = System.getProperty("app.commands")
        val lines = script?.split(';')?.asSequence() ?: generateSequence { print("> "); System.out.flush(); readLine() }
        for (line in lines) {
            if (stack.isEmpty()) { println("== no activity left"); break }
            val w = line.trim().split(' ', limit = 3)
            try {
                when (w[0]) {
                    "dump" -> { println("== ${activity.javaClass.simpleName}"); roots().forEach { dump(it) } }
                    "click" -> view(line.trim().substringAfter(' ')).let { v -> if (clickable(v).isEnabled) tap(v) // a disabled view takes the tap and does nothing
                        else println("!! $line: disabled, the tap does nothing") }
                    "longclick" -> longTap(view(line.trim().substringAfter(' ')))
                    "type" -> (view(w[1]) as EditText).setText(w.getOrElse(2) { "" })
                    "enter" -> (view(w[1]) as TextView).let { it.onEditorAction(it.imeOptions and android.view.inputmethod.EditorInfo.IME_MASK_ACTION) } // the keyboard's action key
                    "menu" -> {
                        val name = line.trim().substringAfter(' ')
                        val menu = shadowOf(activity).optionsMenu ?: error("no options menu")
                        val item = (0 until menu.size()).map { menu.getItem(it) }.firstOrNull {
                            it.title?.toString() == name || runCatching { activity.resources.getResourceEntryName(it.itemId) }.getOrNull() == name }
                            ?: error("no menu item $name")
                        activity.onOptionsItemSelected(item)
                    }
                    "row" -> when (val list = view(w[1])) {
                        is RecyclerView -> { val pos = w[2].toInt(); list.scrollToPosition(pos); looper.idle()
                            clickable(list.findViewHolderForAdapterPosition(pos)?.itemView ?: error("no row $pos")).performClick() }
                        is android.widget.AbsSpinner -> list.setSelection(w[2].toInt()) // picks the entry from the drop-down
                        is AdapterView<*> -> { val pos = w[2].toInt(); list.performItemClick(list.adapter.getView(pos, null, list), pos, list.adapter.getItemId(pos)) }
                        else -> error("${w[1]} is no list")
                    }
                    "dialog" -> {
                        val d = ShadowDialog.getLatestDialog()
                        val name = line.trim().substringAfter(' ')
                        if (d is AlertDialog) listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL)
                            .map { d.getButton(it) }.firstOrNull { it?.text?.toString() == name }?.performClick() ?: view(name).performClick()
                        else if (d is android.app.AlertDialog) listOf(-1, -2, -3).map { d.getButton(it) }.firstOrNull { it?.text?.toString() == name }?.performClick() ?: view(name).performClick()
                        else view(name).performClick()
                    }
                    "drawer" -> { // opens the navigation drawer (as a swipe would) and picks an entry
                        val d = all(activity.window.decorView).filterIsInstance<androidx.drawerlayout.widget.DrawerLayout>().firstOrNull() ?: error("no drawer")
                        d.openDrawer(androidx.core.view.GravityCompat.START, false)
                        settle(); tap(view(line.trim().substringAfter(' ')))
                        repeat(40) { looper.idleFor(Duration.ofMillis(16)); d.computeScroll() } // frames for the closing slide
                    }
                    "link" -> { // taps a link, by its text, on the web page in view
                        val text = line.trim().substringAfter(' ')
                        val web = roots().flatMap { all(it) }.filterIsInstance<android.webkit.WebView>()
                            .filter { w -> w.isShown && IntArray(2).also { w.getLocationOnScreen(it) }[0] in 0 until activity.window.decorView.width } // the pager's page in view
                        val hit = web.firstNotNullOfOrNull { v -> Regex("(?s)<a\\s[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>").findAll(shadowOf(v).lastLoadDataWithBaseURL?.data ?: "")
                            .firstOrNull { it.groupValues[2].replace(Regex("<[^>]*>"), "").trim() == text }?.let { v to it.groupValues[1] } } ?: error("no link $text")
                        shadowOf(hit.first).webViewClient.shouldOverrideUrlLoading(hit.first, hit.second)
                    }
                    "fullscreen" -> { // the embedded video on the page in view asks for full screen, as the WebView does when its player's button is tapped
                        val web = roots().flatMap { all(it) }.filterIsInstance<android.webkit.WebView>().firstOrNull { w -> w.isShown &&
                            IntArray(2).also { w.getLocationOnScreen(it) }[0] in 0 until activity.window.decorView.width && "<iframe" in (shadowOf(w).lastLoadDataWithBaseURL?.data ?: "") } ?: error("no embedded video in view")
                        val src = Regex("<iframe[^>]*src=\"([^\"]*)\"").find(shadowOf(web).lastLoadDataWithBaseURL!!.data)!!.groupValues[1]
                        println("== full screen: the video of $src")
                        shadowOf(web).webChromeClient!!.onShowCustomView(android.widget.FrameLayout(activity).apply { contentDescription = src },
                            android.webkit.WebChromeClient.CustomViewCallback { println("== full screen closed") })
                    }
                    "back" -> (shownDialogs().lastOrNull()?.window ?: activity.window).decorView.let { front -> // the device's back key, to the window in front: a dialog or bottom sheet in view first
                        listOf(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.ACTION_UP).forEach { front.dispatchKeyEvent(android.view.KeyEvent(it, android.view.KeyEvent.KEYCODE_BACK)) } }
                    "licence" -> com.renvinia.android.iap.TestLicence.set(w.getOrNull(1)) // this try's own call: behind the licence gate as a subscriber or in free mode
                    "touch" -> { val v = view(w[1]); val x = v.width * (w.getOrElse(2) { "50" }.toFloat() / 100); val y = v.height / 2f // a finger at x% across the view
                        listOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP).forEach { a ->
                            android.view.MotionEvent.obtain(0, 0, a, x, y, 0).let { e -> v.dispatchTouchEvent(e); e.recycle() } } }
                    "wait" -> repeat((w[1].toInt() + 9) / 10) { Thread.sleep(10); looper.idleFor(Duration.ofMillis(10)) } // the main thread runs meanwhile, as on a device
                    "shot" -> { val root = activity.window.decorView
                        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                        val canvas = Canvas(bmp); root.draw(canvas)
                        shownDialogs().mapNotNull { it.window }.forEach { win -> // the dialogs in view, placed by their window's gravity and kept on the screen, as the device does
                            val a = win.attributes; val d = win.decorView; val at = android.graphics.Rect(); val screen = android.graphics.Rect(0, 0, root.width, root.height)
                            android.view.Gravity.apply(a.gravity, d.width, d.height, screen, a.x, a.y, at)
                            if (a.flags and android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS == 0) android.view.Gravity.applyDisplay(a.gravity, screen, at)
                            if (a.flags and android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(android.graphics.Color.argb((a.dimAmount * 255).toInt(), 0, 0, 0))
                            canvas.save(); canvas.translate(at.left.toFloat(), at.top.toFloat()); d.draw(canvas); canvas.restore() }
                        File(w[1]).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                        println("wrote ${w[1]} ${root.width}x${root.height}") }
                    "add" -> {
                        val f = line.trim().substringAfter(' ').split('/').map { it.trim() }
                        val db = com.renvinia.android.CLZApplicationMovies.instance.database
                        val prefs = com.renvinia.android.CLZApplicationMovies.instance.prefs
                        val movie = db.insertNewCollectible() as com.renvinia.android.entity.Movie
                        movie.setDefaultValues(); movie.title = f[0]
                        f.getOrNull(1)?.toIntOrNull()?.let { movie.releaseDateYear = it }
                        movie.setGenres(listOfNotNull(f.getOrNull(2)))
                        movie.setActors(listOfNotNull(f.getOrNull(3)).map { com.renvinia.android.ActorRole(it, null, "", 0, null, null, 0) })
                        movie.isDirty = true; movie.syncDuplicateFields()
                        movie.collectionStatus = com.renvinia.android.enums.CollectionStatus.IN_COLLECTION
                        movie.index = db.highestIndexNumberInDatabase + 1
                        movie.subCollection = db.getSubCollectionForHash(prefs.currentCollectionHash)
                        f.getOrNull(4)?.split(':')?.let { movie.clzID = it[0]; movie.clzMediaID = it.getOrNull(1) } // linked to the catalogue's movie and edition
                        db.saveCollectibleChanges(movie)
                        (activity as? com.renvinia.android.activity.MainLayoutActivity)?.clearCaches(true, false)
                    }
                    "allow" -> { // the system's permission dialog: Allow
                        val asked = shadowOf(activity).lastRequestedPermission ?: error("no permission asked")
                        shadowOf(activity.application).grantPermissions(*asked.requestedPermissions)
                        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
                    }
                    "scan" -> com.renvinia.android.add.TestCamera.film(activity as FragmentActivity, w[1]) { settle() } // the camera films a barcode
                    "desktop" -> {
                        val (titles, file) = w[2].split(" > ").let { it[0] to it.getOrNull(1) }
                        val zip = if (w[1] == "replace") desktopProgram.exportReplace(titles.split('/')) else desktopProgram.exportUpdate(titles.split('/'))
                        if (file != null) { File(file.trim()).writeBytes(zip); println("== desktop program wrote $file") }
                        else { val port = com.renvinia.standin.DesktopProgramStandIn.findApp(10_000)
                            println("== desktop program found the app on port $port; it answered " + com.renvinia.standin.DesktopProgramStandIn.send(port, zip)) }
                    }
                    "pick" -> { val o = outside ?: error("no outside app waits"); outside = null
                        @Suppress("DEPRECATION") val output = o.intent.getParcelableExtra<android.net.Uri>(android.provider.MediaStore.EXTRA_OUTPUT) // the camera writes where it was told
                        if (output != null) activity.contentResolver.openOutputStream(output)!!.use { out -> File(w[1]).inputStream().use { it.copyTo(out) } }
                        shadowOf(activity).receiveResult(o.intent, Activity.RESULT_OK, if (output != null) null else Intent().setData(android.net.Uri.fromFile(File(w[1])))) }
                    "received" -> servers.handler<com.renvinia.standin.CatalogueStandIn>(com.renvinia.standin.CatalogueStandIn.VENDOR_HOST).let { c -> // what the catalogue stand-in kept
                        c.submissions().forEach { println("== submission ${it.id}: \"${it.title}\" barcode ${it.barcode} catalogue id ${it.movieId}") }
                        c.uploads().forEach { println("== upload for submission ${it.submitId}: ${it.coverType} cover ${it.fileName} ${it.mimeType} ${it.data.size} bytes") }
                        c.missingBarcodes().forEach { println("== missing barcode ${it.barcode}: \"${it.title}\"") } }
                    "drag" -> { val (from, to) = w[2].split(' ').map { it.toInt() }
                        com.renvinia.android.tools.dragRow(view(w[1]) as RecyclerView, from, to) { looper.idleFor(Duration.ofMillis(it)) } }
                    "cover" -> { // gives the movie with that title a picture of its own as front cover, as the edit screen's covers tab saves one
                        val app = com.renvinia.android.CLZApplicationMovies.instance
                        val title = line.trim().substringAfter(' ')
                        val movie = app.database.allCollectibleIDs.toArray().map { app.database.getCollectible(it) }.first { it.title == title }
                        val picture = File(app.filePathHelper.tempPath, "picked-${movie.id}.png")
                        Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.HSVToColor(floatArrayOf((title.hashCode() and 0xff) * 1.4f, 0.6f, 0.8f))) }
                            .let { bmp -> picture.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
                        movie.setHasCustomCover(true); movie.setFrontCoverFile(picture, true, 0, app.filePathHelper); picture.delete()
                        movie.isDirty = true; app.database.saveCollectibleChanges(movie)
                        (activity as? com.renvinia.android.activity.MainLayoutActivity)?.clearCaches(true, false)
                    }
                    "cloud" -> { // a change at the sync server's side, as its web page makes it
                        val cloud = servers.handler<com.renvinia.standin.SyncServerStandIn>(com.renvinia.standin.SyncServerStandIn.HOST)
                        val arg = w.getOrElse(2) { "" }
                        val account = com.renvinia.android.CLZApplicationMovies.instance.prefs.clzUserName ?: "" // the account logged in
                        when (w.getOrNull(1)) {
                            "rename" -> cloud.changeTitleAtCloud(account, arg.substringBefore('/'), arg.substringAfter('/'))
                            "delete" -> cloud.deleteAtCloud(account, arg)
                            else -> println("? cloud rename <title>/<new title> | cloud delete <title>")
                        }
                    }
                    "quit" -> break
                    "" -> {}
                    else -> println("? dump | click <id|text> | longclick <id|text> | touch <id|text> <x%> | type <id> <text> | enter <id> | menu <item> | row <list> <pos> | dialog <button> | drawer <entry> | link <text> | fullscreen | received | back | wait <ms> | shot <file.png> | add <title>[/<year>[/<genre>[/<actor>[/<catalogue id>:<media id>]]]] | licence subscribed|free|expired | cover <title> | cloud rename <title>/<new> | cloud delete <title> | desktop replace|update <title>[:<genre>]/... [> <file.zip>] | pick <file> | drag <list> <from> <to> | allow | scan <barcode> | quit")
                }
                follow()
            } catch (e: StopRun) { throw e } catch (e: Exception) { println("!! $line: $e"); e.printStackTrace(System.out) }
        }
        stack.asReversed().forEachIndexed { i, c -> (if (i == 0) c.pause().stop() else c).destroy() } // those below are stopped already
    }

    companion object {
        /** The app's servers answer from their stand-ins on 127.0.0.1 (set before the application starts). */
        private val servers = com.renvinia.standin.StandInServer.withAllStandIns()
        @JvmStatic @org.junit.BeforeClass fun startServers() { System.setProperty(com.renvinia.android.util.QueryExecutor.SERVER_URL_PROPERTY, servers.start()) }
        @JvmStatic @org.junit.AfterClass fun stopServers() = servers.stop()

        /** `java ... RunApp` (or exec:java): runs the test above through JUnit. */
        @JvmStatic fun main(args: Array<String>) { kotlin.system.exitProcess(if (JUnitCore.runClasses(RunApp::class.java).wasSuccessful()) 0 else 1) }
    }
}
