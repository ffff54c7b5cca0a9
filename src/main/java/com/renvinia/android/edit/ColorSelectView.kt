/*
 * Single-select "Color" row whose saved result is the Color at the chosen option's position.
 */
package com.renvinia.android.edit

import android.content.Context

import com.renvinia.android.entity.Movie
import com.renvinia.android.enums.Color

class ColorSelectView (context: Context, options: List<String>, selected: String)
    : EMEditSingleSelectView<Movie>(context, "Color", options, selected, 0) {

    override fun saveToCollectible(collectible: Movie) {
        // value is a position in getOrderedColors(), so a position past that list's end throws.
        collectible.color = Color.getOrderedColors()[value]
    }
}
