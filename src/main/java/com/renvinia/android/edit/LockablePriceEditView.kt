/*
 * Extends PriceEditView with a lock toggle: the lockButton in its own layout flips a locked flag
 * and swaps its icon between closed and open padlock images. Every constructor starts unlocked,
 * and clear() unlocks as well.
 */
package com.renvinia.android.edit

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageButton

import com.renvinia.R

class LockablePriceEditView : PriceEditView {
    /**
     * Found lazily in the inflated layout; if that layout has no lockButton this stays null, and
     * the flag still changes with no icon shown.
     */
    private val lockButton: ImageButton? by lazy { findViewById<ImageButton>(R.id.lockButton) }
    private var locked = false

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    private fun init() {
        setLocked(false)
        lockButton?.setOnClickListener { setLocked(!locked) }
    }

    public override val layoutResourceId: Int
        get() = R.layout.lockable_price_edit_view

    fun getLocked(): Boolean {
        return locked
    }

    fun setLocked(locked: Boolean) {
        this.locked = locked
        if (locked) {
            if (lockButton != null) {
                lockButton!!.setImageResource(R.drawable.ic_lock24)
            }
        } else {
            if (lockButton != null) {
                lockButton!!.setImageResource(R.drawable.ic_lock_open24)
            }
        }
    }

    override fun clear() {
        super.clear()
        setLocked(false)
    }
}
