/*
 * Collects a barcode typed by the user in a dialog and reports it through Listener. onCreateDialog
 * inflates the layout, wires the on-screen keypad in connectUi, and builds an AlertDialog in which
 * both the positive button and the editor's search action go through reportBarcodeAndClose. In
 * ISBN mode the custom keypad replaces the system keyboard and onResume pins the window to the
 * bottom of the screen. Otherwise the keypad is hidden and the soft keyboard is raised once the
 * window gains focus. The public fields are read while the dialog is built, so they must be set
 * before it is shown.
 */
package com.renvinia.android.add

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toolbar

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.renvinia.R
import com.renvinia.android.util.OnEditorSearchActionListener

class InputDialogFragment : DialogFragment() {

	private lateinit var editText: EditText

	/**
	 * Used both in the dialog title and as the hint of the edit field.
	 */
	var barcodeDisplayString: String = "barcode"
	var manualInputOkButtonText: String = "OK"
	/**
	 * Chooses between the on-screen keypad and the system keyboard; it is read in connectUi, in
	 * the focus listener and in setDialogPosition.
	 */
	var isbnMode: Boolean = true
	var listener: Listener? = null

	private var toolBar: Toolbar? = null
	private lateinit var isbnKeyboard: LinearLayout;

	private lateinit var button1 : Button
	private lateinit var button2 : Button
	private lateinit var button3 : Button
	private lateinit var button4 : Button
	private lateinit var button5 : Button
	private lateinit var button6 : Button
	private lateinit var button7 : Button
	private lateinit var button8 : Button
	private lateinit var button9 : Button
	private lateinit var button0 : Button
	private lateinit var buttonX : Button
	private lateinit var buttonDel : ImageButton

	override fun onResume() {
		super.onResume()
		setDialogPosition()
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val layoutInflater = requireActivity().layoutInflater

		@SuppressLint("InflateParams")
		val view = layoutInflater.inflate(R.layout.fragment_barcode_input, null)
		connectUi(view)

		// Request focus and show the soft keyboard once the dialog window has focus.
		view.viewTreeObserver?.addOnWindowFocusChangeListener {
			if (it && !isbnMode) {
				editText.requestFocus()
				(context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(editText, 0)
			}
		}

		val builder = AlertDialog.Builder(requireActivity())

		builder.setTitle("Enter $barcodeDisplayString manually:")

		builder
			.setView(view)
			.setNegativeButton("Cancel") { _, _ ->
				dismiss()
				listener?.onManualInputDismiss()
			}
			.setPositiveButton(manualInputOkButtonText) { _, _ -> reportBarcodeAndClose() }

		editText.setOnEditorActionListener(object : OnEditorSearchActionListener() {
			override fun onEditorSearch(v: TextView) {
				reportBarcodeAndClose()
			}
		})

		// Fires only when the dialog is cancelled rather than closed by one of its buttons.
		builder.setOnCancelListener { listener?.onManualInputDismiss() }

		return builder.create()
	}

	private fun connectUi(view: View) {
		editText = view.findViewById<EditText>(android.R.id.text1)
		editText.setHint(barcodeDisplayString)

		button0 = view.findViewById(R.id.button0)
		button0.setOnClickListener { addChar("0") }

		button1 = view.findViewById(R.id.button1)
		button1.setOnClickListener { addChar("1") }

		button2 = view.findViewById(R.id.button2)
		button2.setOnClickListener { addChar("2") }

		button3 = view.findViewById(R.id.button3)
		button3.setOnClickListener { addChar("3") }

		button4 = view.findViewById(R.id.button4)
		button4.setOnClickListener { addChar("4") }

		button5 = view.findViewById(R.id.button5)
		button5.setOnClickListener { addChar("5") }

		button6 = view.findViewById(R.id.button6)
		button6.setOnClickListener { addChar("6") }

		button7 = view.findViewById(R.id.button7)
		button7.setOnClickListener { addChar("7") }

		button8 = view.findViewById(R.id.button8)
		button8.setOnClickListener { addChar("8") }

		button9 = view.findViewById(R.id.button9)
		button9.setOnClickListener { addChar("9") }

		buttonX = view.findViewById(R.id.buttonX)
		buttonX.setOnClickListener { addChar("X") }

		buttonDel = view.findViewById(R.id.buttonDel)
		buttonDel.setOnClickListener { clear() }

		isbnKeyboard = view.findViewById(R.id.isbnKeyboard)
		// Turning off showSoftInputOnFocus keeps the field focusable, with a visible cursor, while
		// the system keyboard stays down.
		if (isbnMode) {
			isbnKeyboard.visibility = View.VISIBLE
			editText.setShowSoftInputOnFocus(false)
		} else {
			isbnKeyboard.visibility = View.GONE
		}
	}

	/**
	 * Always appends at the end, wherever the cursor is, and then moves the cursor to the end:
	 * "978" plus "0" becomes "9780" with the selection at 4.
	 */
	private fun addChar(character: String) {
		val currentText = editText.text.toString()
		this.editText.setText(currentText + character)
		this.editText.setSelection(editText.text.length)
	}

	/**
	 * Removes only the last character, so "9780" becomes "978"; on an empty field nothing changes.
	 */
	private fun clear() {
		val currentText = editText.text.toString()
		if (currentText.length>0) {
			this.editText.setText(currentText.subSequence(0, currentText.length - 1))
			this.editText.setSelection(editText.text.length)
		}
	}

	/**
	 * Reports the raw text, which may be empty, before dismissing.
	 */
	private fun reportBarcodeAndClose() {
		listener?.didInputBarcode(editText.text.toString())
		dismiss()
	}

	/**
	 * Runs on every dismissal, including the one after a barcode was reported, so a listener
	 * receives onManualInputDismiss after didInputBarcode as well.
	 */
	override fun onDismiss(dialog: DialogInterface) {
		super.onDismiss(dialog)
		listener?.onManualInputDismiss()
	}

	override fun onCancel(dialog: DialogInterface) {
		super.onCancel(dialog)
		listener?.onManualInputDismiss()
	}

	/**
	 * Called from onResume because the dialog window exists only after onCreateDialog; outside
	 * ISBN mode the default gravity is kept.
	 */
	private fun setDialogPosition() {
		val dialog = dialog
		if (dialog != null) {
			val window = dialog.window
			if (window != null) {
				if (isbnMode) {
					window.setGravity(Gravity.BOTTOM)
				}
			}
		}
	}

	interface Listener {
		fun didInputBarcode(barcode: String)
		fun onManualInputDismiss()
	}
}
