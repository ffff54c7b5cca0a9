package com.renvinia.android.activity

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.renvinia.R
import com.renvinia.android.database.DataLayerTest
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.concurrent.ThreadPoolExecutor

@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MainScreenNavigationTest : DataLayerTest() {
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val top: Activity get() = stack.last().get()

    private fun start(intent: Intent) {
        stack.lastOrNull()?.pause()?.stop()
        stack.add(Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup())
        follow()
    }

    private fun follow() {
        settle()
        while (stack.isNotEmpty()) {
            val next = shadowOf(top).nextStartedActivityForResult
            if (next != null) { start(next.intent.putExtra("__rc", next.requestCode)); continue }
            val done = stack.firstOrNull { it.get().isFinishing } ?: break
            val a = done.get(); val wasTop = done === stack.last()
            stack.remove(done)
            (if (wasTop) done.pause() else done).stop().destroy()
            if (wasTop && stack.isNotEmpty()) {
                if (a.intent.getIntExtra("__rc", -1) >= 0) shadowOf(top).receiveResult(a.intent, shadowOf(a).resultCode, shadowOf(a).resultIntent)
                stack.last().restart().resume()
            }
            settle()
        }
    }

    private fun settle() {
        val pool = AsyncTask.THREAD_POOL_EXECUTOR as ThreadPoolExecutor
        val looper = shadowOf(Looper.getMainLooper())
        var quiet = 0; val end = System.currentTimeMillis() + 20_000
        while (quiet < 40 && System.currentTimeMillis() < end)
            if (looper.isIdle && pool.activeCount == 0 && pool.queue.isEmpty()) { quiet++; Thread.sleep(5) } else { quiet = 0; looper.idle(); Thread.sleep(1) }
    }

    private fun wait(ms: Long) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); settle() }

    private fun launch(): MainMovies {
        start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        top.onBackPressed() // the welcome screen: leave it without starting anything
        follow()
        return top as MainMovies
    }

    private fun dump(v: View, depth: Int = 0) {
        if (v.visibility != View.VISIBLE) return
        val id = if (v.id > 0) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
        println("  ".repeat(depth) + v.javaClass.simpleName + (id?.let { " #$it" } ?: "") + ((v as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""))
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
    }

    @Test fun explore() {
        addMovie("Alien", listOf("Horror")); addMovie("Heat", listOf("Crime")); addMovie("Aliens", listOf("Horror"))
        val main = launch()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        println("locked=" + drawer.getDrawerLockMode(GravityCompat.START))
        val nav = main.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        println("nav=" + nav.navigationContentDescription)
        drawer.openDrawer(GravityCompat.START)
        wait(1000)
        println("open=" + drawer.isDrawerOpen(GravityCompat.START))
        dump(main.findViewById(R.id.drawerViewScrollView))
    }
}
