/*
 * An EditText that shows a clear icon on its right only while it holds text, plus a fixed icon on
 * its left, and empties itself when the right icon is tapped. Both icons can come from layout
 * attributes. Every text change runs updateDrawables, which reapplies both compound drawables, so
 * the icons follow the current text.
 */
package com.renvinia.android.view

import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.renvinia.R
import com.renvinia.android.util.onRightDrawableClicked

class ClearableEditText : AppCompatEditText {

    /**
     * Assigning clearDrawable or leftDrawable in code has no visible effect until the next text
     * change, because only updateDrawables applies them.
     */
    var clearDrawable: Drawable? = null
    var leftDrawable: Drawable? = null
    var clearableEditTextListener: ClearableEditTextListener? = null

    constructor(context: Context) : super(context) {
        init(null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context,
      attrs,
      defStyleAttr) {
        init(attrs)
    }

    private fun init(attrs: AttributeSet?) {
        addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                updateDrawables()
            }

            override fun afterTextChanged(s: Editable) {
            }
        })

        onRightDrawableClicked {
            // setText("") fires onTextChanged, so the clear icon is hidden before the listener is
            // told.
            setText("")
            clearableEditTextListener?.onEditTextCleared(this)
        }

        // Without attributes no icons are set, and the first updateDrawables call waits for a text
        // change.
        if (attrs == null) return

        val typedArray: TypedArray = context.obtainStyledAttributes(attrs,
          R.styleable.ClearableEditText)
        val clearResId: Int = typedArray.getResourceId(R.styleable.ClearableEditText_clearDrawableResource,
          0)
        val leftResId: Int = typedArray.getResourceId(R.styleable.ClearableEditText_leftDrawableResource,
          0)
        // getResourceId returns the default 0 when the attribute is missing, so 0 means no icon.
        if (clearResId > 0) {
            clearDrawable = ContextCompat.getDrawable(context, clearResId)
        }
        if (leftResId > 0) {
            leftDrawable = ContextCompat.getDrawable(context, leftResId)
        }
        // The typed array must not be read after recycle, so both IDs are taken first.
        typedArray.recycle()
        updateDrawables()
    }

    private fun updateDrawables() {
        var rightDrawable: Drawable? = null

        // For example, empty text leaves rightDrawable null, so only the left icon shows.
        if (text.toString().isNotEmpty()) {
            rightDrawable = clearDrawable
        }
        setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, rightDrawable, null)
    }
}
