/*
 * Single-select "HDR" row; saving turns the chosen option's position back into an HdrEnum entry.
 */
package com.renvinia.android.edit

import android.content.Context

import com.renvinia.android.entity.Movie
import com.renvinia.android.enums.HdrEnum

class HdrSelectView (context: Context, options: List<String>, selected: String)
    : EMEditSingleSelectView<Movie>(context, "HDR", options, selected, 0) {

    override fun saveToCollectible(collectible: Movie) {
        // value indexes getOrderedHdr(), so the options list has to follow the same order as that
        // list.
        collectible.hdrEnum = HdrEnum.getOrderedHdr()[value]
    }
}
