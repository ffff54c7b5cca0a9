package com.renvinia.android.activity

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.android.enums.CollectionStatus
import com.renvinia.android.util.getNavigationState
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

class MainScreenNavigationTest : MainScreenTest() {

    private fun dump(v: View, depth: Int = 0) {
        if (v.visibility != View.VISIBLE) return
        val id = if (v.id > 0) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
        println("  ".repeat(depth) + v.javaClass.simpleName + (id?.let { " #$it" } ?: "") + ((v as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""))
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
    }

    /** Scrolls the list [id] to the row showing [text] and taps it. */
    private fun rowWith(id: String, text: String) {
        val list = view(id) as RecyclerView
        for (i in 0 until list.adapter!!.itemCount) {
            list.scrollToPosition(i); settle()
            val row = list.findViewHolderForAdapterPosition(i)?.itemView ?: continue
            if (all(row).any { (it as? TextView)?.text?.toString() == text }) { row.performClick(); follow(); return }
        }
        error("no row $text")
    }

    private fun titles() = all(main.findViewById(com.renvinia.R.id.main_layoutcontainer))
        .filter { it.isShown && (idName(it) == "listviewitemtitle" || it.id == android.R.id.text1) }.map { (it as TextView).text.toString() }

    private fun idName(v: View) = if (v.id > 0) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null

    private fun movies() {
        addMovie("Alien", 1979, "Horror"); addMovie("Heat", 1995, "Crime"); addMovie("Aliens", 1986, "Horror")
        addMovie("Dune", 2021, "Sci-Fi", status = CollectionStatus.ON_WISH_LIST)
    }

    private fun detailTitle() = (main.supportFragmentManager.findFragmentByTag("FRAGMENT_TAG_DETAIL") as? com.renvinia.android.fragment.CollectibleDetailFragment)?.currentCollectible?.let { (db.getCollectible(it.id) as com.renvinia.android.entity.Movie).title }

    private val sensors get() = shadowOf(app.getSystemService(android.content.Context.SENSOR_SERVICE) as android.hardware.SensorManager)
    private var clock = 1_000_000_000L

    /** Shakes the phone: half a second of strong acceleration, as the accelerometer reports it. */
    private fun shake() {
        val accelerometer = sensors.getSensorList(android.hardware.Sensor.TYPE_ACCELEROMETER).single()
        repeat(12) { sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
            .setValues(floatArrayOf(20f, 20f, 20f)).setTimestamp(clock.also { clock += 50_000_000L }).build()) }
        follow()
    }

    @Test fun exploreFolders2() {
        movies()
        sensors.addSensor(ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER))
        launch()
        drawer("Select Folder Field")
        rowWith("recyclerView", "Genre")
        println("A0 " + texts("text2") + texts("folderTextView"))
        repeat(3) { tap("pickRandomCollectibleImageButton"); passTime(1500); println("A1 " + detailTitle()); back() }
        println("A2 " + titles())
        rowWith("recyclerview", "Horror")
        repeat(3) { tap("pickRandomCollectibleImageButton"); passTime(1500); println("B1 " + detailTitle() + " " + getNavigationState(prefs).navigationSteps); Thread.sleep(1100); shake(); passTime(1500); println("B2 " + detailTitle()); Thread.sleep(1100); back() }
        println("B3 " + titles())
        tap("Aliens"); println("C " + detailTitle() + " " + main.supportFragmentManager.fragments); back()
        println("D " + titles())
        pick("phone_toolbar_spinner", 1)
        println("E " + titles())
        back()
        println("F " + titles() + texts("text2"))
        main.recreate(); settle()
        println("G " + titles() + texts("text2"))
        rowWith("recyclerview", "Horror")
        println("H " + titles())
        rowWith("collectionsBarRecyclerView", "My movie collection")
        println("I " + titles() + getNavigationState(prefs).navigationSteps)
    }

    @Test @org.robolectric.annotation.Config(qualifiers = "xlarge-land")
    fun exploreTablet() {
        movies()
        val second = addCollection("Second")
        addMovie("Up", 2009, "Animation", collectionHash = second)
        launch()
        println("A " + titles() + " " + main.layoutManager)
        drawer("Select Folder Field")
        rowWith("recyclerView", "Genre")
        println("B " + titles() + texts("text2"))
        rowWith("recyclerview", "Horror")
        println("C " + titles() + texts("listviewitemtitle"))
        tap("pickRandomCollectibleImageButton"); passTime(1500)
        println("D " + detailTitle())
        pick("tablet_toolbar_spinner", 3)
        println("E " + titles() + texts("text2") + texts("listviewitemtitle"))
        pick("tablet_toolbar_spinner", 0)
        tap("sortButton"); rowWith("recyclerView", "Release Date"); tap("Newest First"); passTime(600)
        println("F " + texts("listviewitemtitle"))
        rowWith("collectionsBarRecyclerView", "Second")
        println("G " + titles() + texts("text2") + texts("listviewitemtitle"))
        drawer("Select Folder Field")
        rowWith("recyclerView", "No Folders")
        println("H " + titles() + texts("text2") + texts("listviewitemtitle"))
    }

    @Test fun exploreFolderSort() {
        movies()
        launch()
        drawer("Select Folder Field")
        rowWith("recyclerView", "Genre")
        println("A " + titles() + texts("text2"))
        val seg = view("folderSortSegmentedControl") as ViewGroup
        seg.getChildAt(1).performClick(); follow()
        println("B " + titles() + texts("text2") + prefs.currentFolderSortOption)
        seg.getChildAt(0).performClick(); follow()
        println("C " + titles() + texts("text2") + prefs.currentFolderSortOption)
        tap("folderButton")
        back()
        println("D " + top + titles())
        (view("folderItemSearchEditText") as android.widget.EditText).setText("hor"); follow()
        println("E " + titles())
    }

    @Test fun exploreMenus() {
        movies()
        val second = addCollection("Second")
        addMovie("Up", 2009, "Animation", collectionHash = second)
        launch()
        tap("collectionsBarMenuButton")
        main.supportFragmentManager.fragments.forEach { println("F " + it) }
        (main.supportFragmentManager.fragments.last() as? androidx.fragment.app.DialogFragment)?.dialog?.window?.decorView?.let { dump(it) }
        val rows = views("Second"); println("rows " + rows)
        rows.first().let { var c: View = it; while (!c.isClickable) c = c.parent as View; c.performClick() }; follow()
        println("A " + titles() + " " + (prefs.currentCollectionHash == second) + texts("collectionNameTextView"))
        val spinner = view("phone_toolbar_spinner") as android.widget.Spinner
        spinner.performClick(); settle()
        val popup = shadowOf(app).latestPopupWindow
        println("popup " + popup + " " + popup?.contentView)
        popup?.contentView?.let { dump(it) }
        val list = all(popup!!.contentView).filterIsInstance<android.widget.ListView>().first()
        list.performItemClick(list.getChildAt(3), 3, 3); follow()
        println("B " + titles() + prefs.savedCollectionStatuses)
    }

    @Test fun exploreRestart() {
        movies()
        val second = addCollection("Second")
        addMovie("Up", 2009, "Animation", collectionHash = second)
        addMovie("Saw", 2004, "Horror", collectionHash = second)
        launch()
        drawer("Select Folder Field")
        rowWith("recyclerView", "Genre")
        rowWith("recyclerview", "Horror")
        tap("Aliens")
        println("A " + detailTitle() + getNavigationState(prefs).navigationSteps + prefs.selectedCollectibleIDForDetail)
        main.finish(); follow()
        launch()
        println("B " + titles() + texts("text2") + detailTitle() + getNavigationState(prefs).navigationSteps + main.supportFragmentManager.fragments)
        back()
        println("C " + titles() + texts("text2") + getNavigationState(prefs).navigationSteps)
        back()
        println("C2 " + titles() + texts("text2") + getNavigationState(prefs).navigationSteps)
        rowWith("recyclerview", "Horror")
        rowWith("collectionsBarRecyclerView", "Second")
        println("D " + titles() + texts("text2") + getNavigationState(prefs).navigationSteps)
        pick("phone_toolbar_spinner", 1)
        main.finish(); follow()
        launch()
        println("E " + titles() + texts("text2") + (view("phone_toolbar_spinner") as android.widget.Spinner).selectedItemPosition + prefs.savedCollectionStatuses)
    }

    @Test fun exploreAllFolders() {
        movies()
        addMovie("Up", 2009, "Animation", actor = "Ed Asner")
        launch()
        val names = app.folderProvider.allFolders.map { it.folderTitle }.sorted()
        println("FOLDERS " + names)
        for (n in names) {
            try {
                drawer("Select Folder Field")
                rowWith("recyclerView", n)
                val items = texts("text1"); val counts = texts("text2")
                print("F $n: " + items.zip(counts))
                if (items.size > 1) { rowWith("recyclerview", items[1]); print(" -> " + titles()); back() }
                println()
            } catch (e: Throwable) { println("F $n: FAIL $e"); e.printStackTrace(System.out); while (top !is MainMovies) back() }
        }
    }

    @Test fun exploreMultiLevel() {
        movies()
        launch()
        drawer("Select Folder Field")
        rowWith("recyclerView", "Genre / Seen It")
        println("A " + titles() + texts("text2"))
        rowWith("recyclerview", "Horror")
        println("B " + titles() + texts("text2"))
        rowWith("recyclerview", texts("text1").last())
        println("C " + titles())
        back(); back()
        println("D " + titles())
        tap("folderButton")
        println("E " + top)
    }

    @Test fun exploreSort2() {
        movies()
        launch()
        tap("sortButton")
        rowWith("recyclerView", "Release Date")
        tap("Newest First"); passTime(600)
        println("B " + top + titles())
        tap("sortButton")
        println("C " + texts("titleTextView"))
        back()
        println("D " + top + titles())
    }

    @Test fun exploreFolders() {
        movies()
        launch()
        drawer("Select Folder Field")
        rowWith("recyclerView", "Genre")
        println("A " + titles())
        rowWith("recyclerview", "Horror")
        println("B " + titles() + " " + getNavigationState(prefs).navigationSteps)
        back()
        println("C " + titles())
    }

    @Test fun exploreFilter() {
        movies()
        launch()
        println("A " + titles())
        pick("phone_toolbar_spinner", 3)
        println("B " + titles() + prefs.savedCollectionStatuses)
    }

    @Test fun exploreSort() {
        movies()
        launch()
        println("A " + titles())
        tap("sortButton")
        println("top " + top)
        dump(top.window.decorView)
        rowWith("recyclerView", "Release Year")
        tap("Highest First"); passTime(600)
        println("B " + top + titles())
    }

    @Test fun exploreRandom() {
        movies()
        launch()
        tap("pickRandomCollectibleImageButton"); passTime(1500)
        println("A " + main.supportFragmentManager.fragments + " " + prefs.selectedCollectibleIDForDetail)
        dump(top.window.decorView)
    }

    @Test fun exploreCollections() {
        movies()
        val second = addCollection("Second")
        addMovie("Up", 2009, "Animation", collectionHash = second)
        launch()
        println("A " + titles())
        rowWith("collectionsBarRecyclerView", "Second")
        println("B " + titles() + " " + prefs.currentCollectionHash + " " + second)
    }
}
