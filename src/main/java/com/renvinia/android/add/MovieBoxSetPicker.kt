/*
 * Dialog that says a scanned barcode was not found and asks whether it belongs to a single movie
 * or a box set. The host sets barcode and listener before showing the dialog. Only barcode is
 * saved and restored across recreation, under KEY_BARCODE, so listener must be set again by the
 * host afterwards. onCreateView inflates the layout, and onViewCreated binds the views, builds the
 * message and wires each button to call the matching listener method and then dismiss.
 */
package com.renvinia.android.add

import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.renvinia.android.fragment.RoboORMSherlockDialogFragment
import com.renvinia.javamobile.android.movies.R

class MovieBoxSetPicker : RoboORMSherlockDialogFragment() {

    interface Listener {
        fun didSelectSingleMovie(picker: MovieBoxSetPicker)
        fun didSelectBoxSet(picker: MovieBoxSetPicker)
    }

    private lateinit var toolbar: Toolbar
    private lateinit var barcodeNotRecognizedTextView: TextView
    private lateinit var singleMovieButton: Button
    private lateinit var boxSetButton: Button

    var barcode: String? = null
    var listener: Listener? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Restored before the message is built, so a recreated dialog still shows the barcode.
        savedInstanceState?.getString(KEY_BARCODE)?.let { barcode = it }

        toolbar = view.findViewById(R.id.toolbar)
        barcodeNotRecognizedTextView = view.findViewById(R.id.barcodeNotRecognizedTextView)
        singleMovieButton = view.findViewById(R.id.singleMovieButton)
        boxSetButton = view.findViewById(R.id.boxSetButton)

        toolbar.title = "Barcode not found"
        // Only the barcode itself is bold. INCLUSIVE_EXCLUSIVE keeps the following text from
        // inheriting the bold style.
        val builder = SpannableStringBuilder()
            .append("Barcode ")
            .append(barcode, StyleSpan(Typeface.BOLD), Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            .append(" was not found in Core.")
        barcodeNotRecognizedTextView.text = builder

        singleMovieButton.setOnClickListener {
            // The listener runs before dismiss, so it can still read barcode from the picker it
            // receives.
            listener?.didSelectSingleMovie(this@MovieBoxSetPicker)
            dismiss()
        }
        boxSetButton.setOnClickListener {
            listener?.didSelectBoxSet(this@MovieBoxSetPicker)
            dismiss()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // listener is not saved here, so it is null after recreation until the host sets it.
        outState.putString(KEY_BARCODE, barcode)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_movie_boxset_picker, container, false)
    }

    companion object {
        val FRAGMENT_TAG = MovieBoxSetPicker::class.java.name
        private const val KEY_BARCODE = "barcode"
    }
}
