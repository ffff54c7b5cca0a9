/*
 * A compound button that inflates a layout with an add button, an expand button and a separator
 * between them. It reports taps to an optional AddAutoAddButtonInterface listener.
 * collectionStatus selects the background resources for all three parts and reapplies them
 * whenever it is assigned. pulse loops the add button's background color until a tap or detaching
 * from the window cancels it, after which the status backgrounds are restored. The companion
 * builds the default label from a count and a status.
 */
package com.renvinia.android.add

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat

import com.renvinia.R
import com.renvinia.android.enums.CollectionStatus
import com.renvinia.android.view.RoundedFrameLayout
import com.google.android.material.animation.ArgbEvaluatorCompat

class AddAutoAddButton : RoundedFrameLayout {
    private var addButton: Button? = null
    private var expandButton: ImageButton? = null
    var addButtonListener: AddAutoAddButtonInterface? = null
    private var separator: View? = null
    private var valueAnimator: ValueAnimator? = null
    /**
     * The initializer writes the backing field without calling this setter, so inflateFromXml
     * assigns it again to apply the first colors. While a pulse runs, the add button's color is
     * overwritten each frame anyway.
     */
    var collectionStatus = CollectionStatus.IN_COLLECTION
        set(status) {
            field = status
            updateColors()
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
            R.layout.add_auto_add_button, this, true
        )
        // If the layout lacks android.R.id.button1 or button2, the field stays null and the
        // matching listener setup is skipped.
        addButton = findViewById<View>(android.R.id.button1) as Button?
        separator = findViewById(
            R.id.separator
        )
        expandButton = findViewById<View>(android.R.id.button2) as ImageButton?
        if (addButton != null) {
            addButton!!.setOnClickListener {
                // Any tap stops the pulse first, so the highlight ends as soon as the user
                // responds.
                stopPulse()
                if (addButtonListener != null) {
                    addButtonListener!!.addButtonPushed(this@AddAutoAddButton)
                } else {
                    // A missing listener on the add tap shows an error toast, while the expand tap
                    // below does nothing in that case.
                    val toast = Toast.makeText(context, "Error while adding: code 1", Toast.LENGTH_LONG)
                    toast.show()
                }
            }
        }
        if (expandButton != null) {
            expandButton!!.setOnClickListener {
                stopPulse()
                addButtonListener?.addButtonOptionButtonPushed()
            }
        }
        if (addButton != null) {
            // Removing the transformation method keeps the label in the casing passed to
            // setButtonText instead of any transformation the theme applies, such as all caps.
            addButton!!.transformationMethod = null
        }
        collectionStatus = CollectionStatus.IN_COLLECTION
    }

    /**
     * Forwarding to the children keeps both buttons and the separator in the same enabled state as
     * the container.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        if (addButton != null) addButton!!.isEnabled = enabled
        if (expandButton != null) expandButton!!.isEnabled = enabled
        if (separator != null) separator!!.isEnabled = enabled
    }

    fun pulse() {
        // Only one pulse runs at a time; the field is cleared only in the end callback.
        if (valueAnimator != null) return
        val startColor = ResourcesCompat.getColor(
            resources,
            collectionStatus.listBarColorId,
            context.theme
        )
        val endColor = ResourcesCompat.getColor(
            resources,
            collectionStatus.pressedColorId,
            context.theme
        )
        // Each 2000 ms cycle fades from the list bar color to the pressed color and back,
        // repeating without end.
        valueAnimator = ValueAnimator.ofObject(ArgbEvaluatorCompat(), startColor, endColor, startColor)
        if (valueAnimator != null) valueAnimator!!.duration = 2000
        if (valueAnimator != null) valueAnimator!!.repeatCount = ValueAnimator.INFINITE
        if (valueAnimator != null) valueAnimator!!.setEvaluator(ArgbEvaluatorCompat())
        if (valueAnimator != null) valueAnimator!!.interpolator = LinearInterpolator()
        if (valueAnimator != null) valueAnimator!!.setIntValues()
        if (valueAnimator != null) {
            valueAnimator!!.addUpdateListener { valueAnimator -> addButton?.setBackgroundColor(valueAnimator.animatedValue as Int) }
        }
        if (valueAnimator != null) {
            valueAnimator!!.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                // With infinite repeats, the end callback fires only after cancel. It restores the
                // status backgrounds and clears the field so that pulse can run again.
                override fun onAnimationEnd(animation: Animator) {
                    updateColors()
                    valueAnimator = null
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
        }
        // The start is posted to the view's message queue and skipped if the field was cleared
        // before it runs.
        post { valueAnimator?.start() }
    }

    private fun stopPulse() {
        valueAnimator?.cancel()
    }

    private fun updateColors() {
        addButton?.setBackgroundResource(collectionStatus.addButtonBackgroundResourceId)
        expandButton?.setBackgroundResource(collectionStatus.addButtonBackgroundResourceId)
        separator?.setBackgroundResource(collectionStatus.addButtonSeparatorBackgroundResourceId)
    }

    /**
     * Cancelling on detach stops the endless animator from running on a view that is gone.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopPulse()
    }

    fun setButtonText(text: String) {
        addButton?.text = text
    }

    interface AddAutoAddButtonInterface {
        fun addButtonPushed(addAutoButton: AddAutoAddButton)
        fun addButtonOptionButtonPushed()
    }

    class ChangeAddModeEvent

    companion object {
        @JvmStatic
        fun getDefaultAddAutoButtonStringFor(count: Int, mode: CollectionStatus): String {
            // A count of 0 or 1 omits the number: 1 with IN_COLLECTION gives "Add to Collection",
            // and 3 with ON_ORDER gives "Add 3 as On Order". Statuses not listed give an empty
            // string.
            val countString = if (count <= 1) "" else count.toString() + " "
            return when (mode) {
                CollectionStatus.IN_COLLECTION -> "Add " + countString + "to Collection"
                CollectionStatus.ON_WISH_LIST -> "Add " + countString + "to Wish List"
                CollectionStatus.ON_ORDER -> "Add " + countString + "as On Order"
                CollectionStatus.FOR_SALE -> "Add " + countString + "as For Sale"
                CollectionStatus.NOT_IN_COLLECTION -> "Add " + countString + "as Not in Collection"
                CollectionStatus.SOLD -> "Add " + countString + "as Sold"
                else -> ""
            }
        }
    }
}
