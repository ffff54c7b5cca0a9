/*
 * Non-editable "Back Cover" row. Saving ignores any entered value: it removes the movie's back
 * cover and then clears its custom-back-cover flag.
 */
package com.renvinia.android.edit

import android.content.Context

import com.renvinia.android.entity.Movie

internal class BackCoverView(context: Context) : EMEditTextNotEditableView<Movie>(context, "Back Cover") {

    override fun saveToCollectible(collectible: Movie) {
        collectible.clearBackCover()
        collectible.setHasCustomBackCover(false)
    }
}
