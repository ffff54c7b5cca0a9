/*
 * Inflates a layout with a title, a content text and a border view, and reports taps on the border
 * view to an optional Listener. The field passes itself to the callback, so one listener can tell
 * apart several fields. setTitle and setContent only write the texts.
 */
package com.renvinia.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.renvinia.R

class BoxedClickableField : FrameLayout {
    protected val titleTextView: TextView
    protected val contentTextView: TextView
    protected val borderView: View

    var listener: Listener? = null


    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.custom_edit_clickable, this, true)
        titleTextView = findViewById(R.id.titleTextView)
        contentTextView = findViewById(R.id.contentTextView)
        borderView = findViewById(R.id.borderView)

        // The listener is checked at tap time, so it can be assigned after construction; taps are
        // ignored while none is set.
        borderView.setOnClickListener {
            if (listener != null) {
                listener!!.boxedClickableFieldDidClick(this@BoxedClickableField)
            }
        }
    }

    fun setTitle(title: String) {
        titleTextView.text = title
    }

    fun setContent(content: String) {
        contentTextView.text = content
    }

    /**
     * Implemented by the owner to react when this field's border is tapped.
     */
    interface Listener {
        fun boxedClickableFieldDidClick(boxedClickableField: BoxedClickableField)
    }
}
