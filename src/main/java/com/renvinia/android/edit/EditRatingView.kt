/*
 * Shows a titled, bordered rating slider with a clear button that is visible only while the rating
 * is above zero. Each rating change the slider reports refreshes the button and notifies the
 * optional value-changed listener. The clear button, the value setter and clearValue write the
 * slider directly and refresh the button themselves.
 */
package com.renvinia.android.edit

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import com.renvinia.R
import com.renvinia.android.view.RatingSliderView

class EditRatingView : FrameLayout, Clearable, Validatable {
    lateinit var ratingSliderView: RatingSliderView
    private lateinit var titleTextView: TextView
    var fieldTitle = ""

    private lateinit var button: ImageButton

    private var onValueChangedListener: OnValueChangedListener<EditRatingView>? = null

    fun setOnValueChangedListener(listener: OnValueChangedListener<EditRatingView>?) {
        onValueChangedListener = listener
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    /**
     * Only this constructor sets fieldTitle before init(), so XML-inflated views start with an
     * empty title.
     */
    constructor(context: Context, fieldTitle: String) : super(context) {
        this.fieldTitle = fieldTitle

        init()
    }

    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.edit_rating, this, true)

        setBackgroundResource(R.drawable.edit_border)

        ratingSliderView = findViewById<RatingSliderView>(R.id.ratingSliderView)
        // The slider callback keeps the button visibility in step and forwards the change to the
        // listener.
        ratingSliderView.listener = RatingSliderView.RatingChangedListener { _, _ ->
            updateClearButtonVisibility()
            onValueChangedListener?.onValueChanged(this@EditRatingView)
        }

        button = findViewById<ImageButton>(R.id.button)
        button.setOnClickListener {
            // Goes through the value setter, which sets the rating to 0 and hides this button.
            value = 0
        }

        titleTextView = findViewById<TextView>(R.id.titleTextView)
        titleTextView.text = fieldTitle

        // Sets the initial button state for whatever rating the slider starts with.
        updateClearButtonVisibility()
    }

    var value: Int
        get() = ratingSliderView.currentRating
        set(value) {
            // 0 means no rating, which hides the clear button.
            ratingSliderView.currentRating = value
            updateClearButtonVisibility()
        }

    override fun validateValue() {
        // nothing happens
    }

    override fun clearValue() {
        ratingSliderView.currentRating = 0
        updateClearButtonVisibility()
    }

    /**
     * Zero and any negative rating both count as no rating and hide the button.
     */
    private fun updateClearButtonVisibility() {
        when {
            value > 0 -> {
                button.visibility = View.VISIBLE
            }
            else -> {
                button.visibility = View.GONE
            }
        }
    }
}
