package com.renvinia.android.edit

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.android.activity.MainScreenTest
import com.renvinia.android.entity.Movie
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The edit screens' gestures beside MainScreenTest's: a field's own add chip, a finger on the stars, a dragged row, the menu. */
abstract class EditScreenTest : MainScreenTest() {
    private val looper get() = shadowOf(Looper.getMainLooper())

    /** Taps [name] where it sits nearest to the view [near], e.g. the add chip of the field "Genre". */
    fun tapIn(near: String, name: String) {
        var group: View? = view(near)
        while (group != null && all(group).none { it.isShown && (it as? android.widget.TextView)?.text?.toString() == name }) group = group.parent as? View
        all(group ?: error("no $name near $near")).first { it.isShown && (it as? android.widget.TextView)?.text?.toString() == name }.performClick()
        follow()
    }

    /** A finger at [percent] across the view [name]. */
    fun touch(name: String, percent: Int) {
        val v = view(name); val x = v.width * percent / 100f; val y = v.height / 2f
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { a -> MotionEvent.obtain(0, 0, a, x, y, 0).let { v.dispatchTouchEvent(it); it.recycle() } }
        follow()
    }

    /** Holds the list row [from], moves it onto the row [to] and lets go. */
    fun drag(from: String, to: String) {
        val a = view(from); val b = view(to)
        val list = generateSequence(a.parent as? View) { it.parent as? View }.filterIsInstance<RecyclerView>().first()
        fun y(v: View): Float { val p = IntArray(2); val q = IntArray(2); v.getLocationInWindow(p); list.getLocationInWindow(q); return p[1] - q[1] + v.height / 2f }
        val y0 = y(a); val y1 = y(b) + (if (y(b) > y0) 1 else -1) * b.height / 2f
        fun finger(action: Int, y: Float) = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, list.width / 2f, y, 0).let { list.dispatchTouchEvent(it); it.recycle() }
        finger(MotionEvent.ACTION_DOWN, y0); looper.idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
        for (i in 1..10) {
            finger(MotionEvent.ACTION_MOVE, y0 + (y1 - y0) * i / 10)
            if (list.isLayoutRequested) { list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY)); list.layout(list.left, list.top, list.right, list.bottom) }
        }
        finger(MotionEvent.ACTION_UP, y1); follow()
    }

    /** Picks the options menu item [id] (in the toolbar or under "More options"). */
    fun menu(id: String) {
        val menu = shadowOf(top).optionsMenu
        val item = (0 until menu.size()).map { menu.getItem(it) }.first { top.resources.getResourceEntryName(it.itemId) == id }
        top.onOptionsItemSelected(item); follow()
    }

    /** Lets [ms] of real time pass with the main thread running, as on a device (a search waits for typing to pause). */
    fun wait(ms: Int) { repeat(ms / 10) { Thread.sleep(10); looper.idleFor(Duration.ofMillis(10)) }; follow() }

    /** A picture in the gallery or before the camera: 60 x 100, one colour. */
    fun picture(color: Int = Color.RED): File = File.createTempFile("picture", ".png").apply {
        deleteOnExit()
        outputStream().use { Bitmap.createBitmap(60, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The stored movie called [title], read afresh. */
    fun movie(title: String): Movie = db.getDaoForClass(Movie::class.java).queryForEq(Movie.COLUMN_NAME_TITLE, title).single()
}
