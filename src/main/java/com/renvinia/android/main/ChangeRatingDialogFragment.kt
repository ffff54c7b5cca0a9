/*
 * Shows a dialog with a RatingSliderView that starts at initialRating and a clear button that sets
 * the slider to 0. OK sends the slider's current value to saveChangeRating, and Cancel calls
 * cancelChangeRatingDialogFragment. initialRating must be set before bindViews runs.
 */
package com.renvinia.android.main

import android.app.AlertDialog
import android.view.ViewGroup
import android.widget.Button
import com.renvinia.R
import com.renvinia.android.fragment.OptionalFullscreenDialogFragment
import com.renvinia.android.view.RatingSliderView

class ChangeRatingDialogFragment : OptionalFullscreenDialogFragment() {

    var listener: ChangeRatingDialogFragmentListener? = null

    lateinit var ratingSliderView: RatingSliderView
    lateinit var clearButton: Button

    /**
     * Read only once in bindViews; changing it afterwards does not move the slider.
     */
    var initialRating = 0

    override fun getLayoutResourceID(): Int {
        return R.layout.fragment_template_rating_picker
    }

    override fun bindViews() {
        super.bindViews()

        ratingSliderView = getViewForID(R.id.ratingSliderView) as RatingSliderView
        clearButton = getViewForID(R.id.clearButton) as Button

        ratingSliderView.setCurrentRating(initialRating)

        // Only moves the slider; the listener is not told until OK is pressed.
        clearButton.setOnClickListener {
            ratingSliderView.setCurrentRating(0)
        }
    }

    override fun windowTitle(): String {
        return "Change Rating:"
    }

    override fun setDialogButtons(dialogBuilder: AlertDialog.Builder) {
        super.setDialogButtons(dialogBuilder)

        // The rating is read when OK is clicked, so a cleared slider reports 0.
        dialogBuilder.setPositiveButton("OK") { _, _ ->
            listener?.saveChangeRating(this, ratingSliderView.getCurrentRating())
        }

        // Cancel uses the neutral button slot, which is separate from the positive OK button.
        dialogBuilder.setNeutralButton("Cancel") { _, _ ->
            listener?.cancelChangeRatingDialogFragment(this)
        }
    }

    override fun desiredDialogHeightDP(): Int {
        return ViewGroup.LayoutParams.WRAP_CONTENT
    }

    override fun desiredDialogWidthDP(): Int {
        return 400
    }

    override fun dismissOnTouchOutside(): Boolean {
        return true
    }

    override fun onBackPressed(): Boolean {
        return false
    }

    interface ChangeRatingDialogFragmentListener {

        fun saveChangeRating(changeRatingDialogFragment: ChangeRatingDialogFragment, rating: Int)

        fun cancelChangeRatingDialogFragment(changeRatingDialogFragment: ChangeRatingDialogFragment)
    }

}
