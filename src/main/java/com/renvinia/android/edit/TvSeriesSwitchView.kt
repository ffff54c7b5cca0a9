/*
 * "TV Series" switch; saving passes its on/off value to the Movie's TV-series setter.
 */
package com.renvinia.android.edit

import android.content.Context

import com.renvinia.android.entity.Movie

class TvSeriesSwitchView(context: Context) : EMEditSwitchView<Movie>(context, "TV Series") {

    override fun saveToCollectible(collectible: Movie) {
        collectible.setIsTvSeries(value)
    }
}
