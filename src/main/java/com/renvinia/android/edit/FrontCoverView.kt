/*
 * Non-editable "Front Cover" row. Saving ignores any value: it clears the movie's front covers and
 * then resets its custom-cover flag.
 */
package com.renvinia.android.edit

import android.content.Context

import com.renvinia.android.entity.Movie

internal class FrontCoverView(context: Context) : EMEditTextNotEditableView<Movie>(context, "Front Cover") {

    override fun saveToCollectible(collectible: Movie) {
        collectible.clearFrontCovers()
        collectible.setHasCustomCover(false)
    }
}
