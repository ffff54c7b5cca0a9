/*
 * Wraps an EditText in a FrameLayout that blocks focus to its children, so the field looks like an
 * input but can't be focused. Each constructor runs init, which builds the EditText and attaches
 * it to fill this view.
 */
package com.renvinia.android.edit

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout

open class UneditableEditView : FrameLayout {
    var listener: UneditableEditViewListener? = null
    protected var editText: EditText? = null

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        // The inner EditText only reports clicks; it never receives focus
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

        editText = EditText(context).also {
            it.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            addView(it)
            // The listener is read only when a click happens, so one assigned after construction
            // still gets clicks, with this outer view as the argument; with none set, clicks are
            // dropped.
            it.setOnClickListener { listener?.onClick(this@UneditableEditView) }
        }
    }
}
