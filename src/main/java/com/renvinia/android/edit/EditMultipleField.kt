/*
 * Base for one batch-editable field: it supplies its own input view, reports whether it has
 * content, and writes its value into each collectible of a list in order.
 */
package com.renvinia.android.edit

import android.content.Context
import android.view.View

abstract class EditMultipleField<T>(val title: String) : Validatable {
    open fun valueIsValid(): Boolean {
        return true
    }

    abstract fun getViewFor(context: Context): View

    abstract fun hasContent(): Boolean

    abstract fun saveToCollectible(collectible: T)

    fun saveToCollectibles(collectibles: List<T>) {
        collectibles.forEach { saveToCollectible(it) }
    }
}
