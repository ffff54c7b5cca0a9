/*
 * Shows a dialog that asks for an email address and hands a valid one to the listener. onCreate
 * fetches the input method manager, which onCreateDialog later uses to raise the keyboard once the
 * dialog window gains focus. The keyboard's editor action and the positive button both trim the
 * text and pass it to reportEmailAddress. That method either notifies the listener and dismisses
 * the dialog, or shows an error on the input layout, which the next edit clears.
 */
package com.renvinia.android.fragment

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.util.Patterns
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.renvinia.R
import com.renvinia.android.edit.SmallTextWatcher
import com.google.android.material.textfield.TextInputLayout

class EmailInputDialogFragment : RoboORMSherlockDialogFragment() {

    interface Listener {
        fun didEnterEmailAddress(fragment: EmailInputDialogFragment, email: String)
    }

    /**
     * Set by the host; when it is null, a valid address still dismisses the dialog but reaches no
     * one.
     */
    var listener: Listener? = null

    private lateinit var inputMethodManager: InputMethodManager

    private lateinit var textInputLayout: TextInputLayout
    private lateinit var emailEditText: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        inputMethodManager = requireContext().getSystemService(
            Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        val layoutInflater = requireActivity().layoutInflater
        val view = layoutInflater.inflate(R.layout.fragment_signup_email_input, null, false)

        textInputLayout = view.findViewById(R.id.textInputLayout)
        emailEditText = view.findViewById(R.id.emailEditText)

        view.viewTreeObserver
            ?.addOnWindowFocusChangeListener { hasFocus ->
                if (hasFocus) {
                    emailEditText.requestFocus()
                    inputMethodManager.showSoftInput(emailEditText, 0)
                }
            }

        // With no key event, any positive action id such as Done or Go counts as submit; with a
        // key event only the Enter key-down counts, so the matching key-up returns false and is
        // not reported twice.
        emailEditText.setOnEditorActionListener { v, actionId, event ->
            if ((event == null && actionId > 0)
                || (event != null && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER)
            ) {
                reportEmailAddress(v.text.toString().trim())
                true
            } else
                false
        }

        emailEditText.addTextChangedListener(object : SmallTextWatcher {
            override fun afterTextChanged(s: Editable?) {
                textInputLayout.error = null
            }
        })

        builder.setView(view)
        builder.setTitle("Sign up with email")
        // The empty handlers only create the buttons; Cancel keeps the default dismiss on click.
        builder.setPositiveButton("Sign Up"){ _, _ -> }
        builder.setNeutralButton("Cancel") { _, _ -> }

        setOnDismissListener {  }

        val dialog = builder.create()
        // Own click handling keeps the dialog open while the address is invalid
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener {
                    val emailAddress = emailEditText.text.toString().trim()
                    reportEmailAddress(emailAddress)
                }
        }
        return dialog
    }

    private fun reportEmailAddress(emailAddress: String) {
        if (isValidEmail(emailAddress)) {
            listener?.didEnterEmailAddress(this, emailAddress)
            dismiss()
        } else {
            // The dialog stays open, and the error stays visible until the next text change clears
            // it.
            textInputLayout.error = "$emailAddress does not appear to be a valid email address"
        }
    }

    companion object {
        fun isValidEmail(target: CharSequence?): Boolean {
            return !TextUtils.isEmpty(target)
                    && Patterns.EMAIL_ADDRESS.matcher(target).matches()
        }
    }
}
