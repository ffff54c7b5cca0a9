package com.renvinia.android.tools

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.android.activity.MainScreenTest
import com.renvinia.android.entity.Movie
import org.robolectric.shadows.ShadowDialog

/** The tools screens open some dialogs from their fragments' own fragment managers: these reach the latest one. */
abstract class ToolsScreenTest : MainScreenTest() {

    private fun named(v: View, name: String) = (v as? TextView)?.text?.toString() == name ||
        (v.id > 0 && runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() == name)

    /** The view named [name] (text or id) in the dialog shown last. */
    fun inDialog(name: String): View = all(ShadowDialog.getLatestDialog().window!!.decorView).first { it.isShown && named(it, name) }

    /** Texts of the shown text views [id] in the dialog shown last, in screen order. */
    fun textsInDialog(id: String): List<String> = all(ShadowDialog.getLatestDialog().window!!.decorView)
        .filter { it.isShown && it is TextView && named(it, id) }.map { (it as TextView).text.toString() }

    /** Taps [name] in the dialog shown last (its nearest clickable ancestor takes it). */
    fun tapInDialog(name: String) = click(inDialog(name))

    /** Taps the view [id] in the list row that shows [rowText] (e.g. a row's own delete button). */
    fun tapInRow(rowText: String, id: String) {
        var row = view(rowText)
        while (row.parent !is RecyclerView) row = row.parent as View
        click(all(row).first { it.isShown && named(it, id) })
    }

    private fun click(view: View) {
        var v = view
        while (!v.isClickable) v = v.parent as View
        v.performClick(); follow()
    }

    /** Drags the row at [from] of the list [listId] past the row at [to]: [dragRow]. */
    fun drag(listId: String, from: Int, to: Int) = dragRow(view(listId) as RecyclerView, from, to, ::passTime)

    /** The genres of the movie with [title] as the database holds them now. */
    fun genresOf(title: String): List<String> = (db.getCollectible(idOf(title)) as Movie).genreStringList.sorted()

    fun idOf(title: String): Int = db.allCollectibleIDs.toArray().first { db.getCollectible(it).title == title }

    /** Two Sci-Fi and two Crime movies, two of them with the same actor. */
    fun fourMovies() {
        addMovie("Alien", 1979, "Sci-Fi", "Sigourney Weaver")
        addMovie("Heat", 1995, "Crime", "Al Pacino")
        addMovie("Aliens", 1986, "Sci-Fi", "Sigourney Weaver")
        addMovie("Fargo", 1996, "Crime", "Frances McDormand")
    }

    fun titles(): List<String> = db.allCollectibleIDs.toArray().map { db.getCollectible(it).title ?: "" }.sorted()
}

/**
 * Drags the row at [from] of [list] past the row at [to], as a finger does: hold, move, let go; [passTime] lets the
 * host's clock run. The row is kept off the list's edges: a row held there makes the list scroll on every frame,
 * which never settles here.
 */
fun dragRow(list: RecyclerView, from: Int, to: Int, passTime: (Long) -> Unit) {
    fun row(pos: Int) = list.findViewHolderForAdapterPosition(pos)?.itemView ?: error("no row $pos")
    val x = list.width / 2f
    val start = row(from).let { it.top + it.height / 2f }
    val end = row(to).let { it.top + it.height / 2f } + (if (to > from) 1 else -1) * row(to).height * 0.6f
    val down = SystemClock.uptimeMillis()
    fun send(action: Int, y: Float) = list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0).also { it.source = android.view.InputDevice.SOURCE_TOUCHSCREEN })
    send(MotionEvent.ACTION_DOWN, start)
    passTime(ViewConfiguration.getLongPressTimeout() + 200L)
    for (i in 1..10) { send(MotionEvent.ACTION_MOVE, start + (end - start) * i / 10); passTime(20) }
    send(MotionEvent.ACTION_UP, end); passTime(500)
}
