/*
 * Spinner field for the movie's layer. The spinner value is used as an index into
 * Layer.getLayerList(), so the adapter's items must be in that list's order.
 */
package com.renvinia.android.edit

import android.content.Context

import com.renvinia.android.entity.Movie
import com.renvinia.android.enums.Layer

class LayerSpinnerField(context: Context, adapter: LayersSpinnerAdapter) : EMEditSpinnerView<Movie>(context, "Layer", adapter) {
    override fun saveToCollectible(collectible: Movie) {
        collectible.layer = Layer.getLayerList()[value]
    }
}
