/*
 * Edit-multiple lookup row labelled "Audience Rating"; saving copies its chosen text value onto
 * the given Movie's audience rating.
 */
package com.renvinia.android.edit

import android.content.Context

import com.renvinia.android.entity.Movie

class AudienceRatingLookUpItem(context: Context, listener: EditMultipleFragment<Movie>.LookUpItemFieldListener?) :
    EMEditLookUpItem<Movie>(context, "Audience Rating", listener) {

    override fun saveToCollectible(collectible: Movie) {
        collectible.setAudienceRating(value)
    }
}
