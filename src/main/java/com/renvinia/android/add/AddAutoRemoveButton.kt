/*
 * A compound view wrapping a single remove button inflated from a layout. A tap forwards this view
 * to the optional listener and does nothing without one. numberOfRemovals sets the label.
 */
package com.renvinia.android.add

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button

import com.renvinia.R
import com.renvinia.android.view.RoundedFrameLayout

class AddAutoRemoveButton : RoundedFrameLayout {
    private var removeButton: Button? = null
    var listener: AddAutoRemoveButtonListener? = null
    /**
     * The initializer bypasses the setter, so the label keeps the layout's text until this is
     * first assigned.
     */
    var numberOfRemovals = 1
        set(numberOfRemovals) {
            field = numberOfRemovals
            updateRemoveButtonText()
        }

    constructor(context: Context) : super(context) {
        inflateFromXml(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflateFromXml(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflateFromXml(context)
    }

    private fun inflateFromXml(context: Context) {
        LayoutInflater.from(context).inflate(
            R.layout.add_auto_remove_button, this, true
        )
        removeButton = findViewById<View>(android.R.id.button1) as Button?
        if (removeButton != null) {
            removeButton!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (listener != null) {
                        listener!!.didPushRemoveButton(this@AddAutoRemoveButton)
                    }
                }
            })
        }
        if (removeButton != null) {
            // Clearing the transformation method shows the label exactly as composed below.
            removeButton!!.transformationMethod = null
        }
    }

    private fun updateRemoveButtonText() {
        // A count of 1 or less omits the number: 1 gives "Remove from queue", and 4 gives "Remove
        // 4 from queue".
        val countString = if (numberOfRemovals <= 1) "" else " $numberOfRemovals"
        if (removeButton != null) removeButton!!.text = "Remove$countString from queue"
    }

    interface AddAutoRemoveButtonListener {
        fun didPushRemoveButton(button: AddAutoRemoveButton)
    }
}
