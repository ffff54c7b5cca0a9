package com.renvinia.android.activity

import android.graphics.Bitmap
import android.widget.ListView
import androidx.fragment.app.FragmentActivity
import com.renvinia.android.entity.Movie
import com.renvinia.android.fragment.CloudSyncFragment
import java.io.File
import org.junit.Assert.assertTrue

/**
 * Account, cloud sync and licence screens as a person uses them: signs up in the account dialog (the
 * sign-in stand-in "mails" the password pass-<local part>), syncs from the sync screen, and changes data
 * at the sync stand-in's side as the cloud's web page would.
 */
abstract class CloudTest : MainScreenTest() {
    /** As the cloud's web page of the account logged in edits a movie's title; how many it changed. */
    fun changeTitleAtCloud(title: String, newTitle: String) = cloud.changeTitleAtCloud(prefs.clzUserName, title, newTitle)

    /** As the cloud's web page of the account logged in removes a movie; how many it removed. */
    fun deleteAtCloud(title: String) = cloud.deleteAtCloud(prefs.clzUserName, title)

    /** In the account dialog: signs up with [email] and closes the success message. */
    fun signUp(email: String) {
        tap("signUpWithEmailButton"); type("emailEditText", email); enter("emailEditText")
        waitFor { views("Sign up succeeded").isNotEmpty() }
        tap("OK")
    }

    val syncScreen: CloudSyncFragment
        get() = (top as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<CloudSyncFragment>().single()

    /** On the sync screen: waits for the cloud's state, taps Sync Changes and waits for the end of the run. */
    fun syncChanges() {
        waitFor { syncScreen.mLastSyncStateData != null }
        assertTrue("Sync Changes can be tapped", view("button").isEnabled)
        tap("Sync Changes")
        waitFor { !syncScreen.isRunning() }
    }

    /** The lines of the sync screen's log. */
    fun syncLog(): List<String> = (view("progress_log_listview") as ListView).adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }

    /** Gives [movie] a picture of its own as front cover, as the edit screen's covers tab saves one; returns the picture. */
    fun giveCover(movie: Movie, color: Int): ByteArray {
        val picture = File(app.filePathHelper.tempPath, "picked.png")
        Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
            .let { bmp -> picture.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        movie.setHasCustomCover(true)
        movie.setFrontCoverFile(picture, true, 0, app.filePathHelper)
        movie.isDirty = true
        db.saveCollectibleChanges(movie)
        return picture.readBytes().also { picture.delete() }
    }

    /** The movies on the device, by title. */
    fun moviesByTitle(): Map<String, Movie> = db.allCollectibleIDs.toArray().map { db.getCollectible(it) as Movie }.associateBy { it.title ?: "" }

    /** From the list: opens [title], edits its title in the edit screen and saves. */
    fun editTitle(title: String, newTitle: String) {
        tap(title); tap("editButton"); type("textInputEditText", newTitle); tap("edit_menu_save"); back()
    }

    /** From the list: opens [title] and removes it through its menu. */
    fun remove(title: String) {
        tap(title); tap("actionButton"); tap("Remove"); tap("Remove")
    }
}
