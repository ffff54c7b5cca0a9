/*
 * Pairs an EditMultipleField with the LinearLayout.LayoutParams used to place it, falling back to
 * standardMarginParams when the one-argument constructor is used.
 */
package com.renvinia.android.edit

import android.widget.LinearLayout

class EditFieldMarginCombo<T> {
    val field: EditMultipleField<T>
    var parameters: LinearLayout.LayoutParams = standardMarginParams

    constructor(field: EditMultipleField<T>) {
        this.field = field
    }

    constructor(field: EditMultipleField<T>, parameters: LinearLayout.LayoutParams) {
        this.field = field
        this.parameters = parameters
    }

}
