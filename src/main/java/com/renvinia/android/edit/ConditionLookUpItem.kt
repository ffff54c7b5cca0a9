/*
 * Edit-multiple lookup row labelled "Condition"; saving writes the row's current value into the
 * Movie's condition.
 */
package com.renvinia.android.edit

import android.content.Context

import com.renvinia.android.entity.Movie

class ConditionLookUpItem(context: Context, listener: EditMultipleFragment<Movie>.LookUpItemFieldListener?) :
    EMEditLookUpItem<Movie>(context, "Condition", listener) {

    override fun saveToCollectible(collectible: Movie) {
        collectible.setCondition(value)
    }
}
