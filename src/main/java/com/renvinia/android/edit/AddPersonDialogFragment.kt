/*
 * Dialog that collects a person's display name and sort name, and regenerates the sort name
 * whenever the display name changes. onStart looks the views up again each time. It prefills
 * initialName and attaches the text watcher only when the display-name field is a new view
 * instance, so a repeated onStart neither resets the text nor adds a second watcher. Pressing the
 * add button with an empty display name shows an error dialog; otherwise the dialog dismisses and
 * passes both names to the listener.
 */
package com.renvinia.android.edit

import android.text.Editable
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.renvinia.CLZStringUtils
import com.renvinia.R
import com.renvinia.android.fragment.OptionalFullscreenDialogFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment

class AddPersonDialogFragment : OptionalFullscreenDialogFragment() {

  private var sortNameEditText: EditText? = null
  private var displayNameEditText: EditText? = null
  private var addPersonButton: Button? = null

  var initialName: String? = null
  /**
   * Used in both the window title and the button label, as "Add " followed by this value.
   */
  var personTypeString: String = ""

  var listener: Listener? = null

  override fun getLayoutResourceID(): Int {
    return R.layout.fragment_add_person
  }

  override fun windowTitle(): String {
    return "Add " + personTypeString
  }

  override fun onStart() {
    super.onStart()

    val foundDisplayNameEditText = getViewForID(R.id.displayNameEditText) as? EditText
    // Compares by reference to tell a re-created view from the one kept since the last onStart.
    val isNewDisplayNameView = foundDisplayNameEditText !== displayNameEditText
    displayNameEditText = foundDisplayNameEditText
    sortNameEditText = getViewForID(R.id.sortNameEditText) as? EditText
    addPersonButton = getViewForID(R.id.addPersonButton) as? Button
    addPersonButton?.setOnClickListener {
      val displayName = displayNameEditText?.text?.toString() ?: ""

      val sortName = sortNameEditText?.text?.toString() ?: ""

      if (displayName.isEmpty()) {
        val threeButtonDialogFragment = ThreeButtonDialogFragment.newInstance("Error", "Please enter a display name")
        threeButtonDialogFragment.show(childFragmentManager)
      } else {
        // Dismisses before notifying the listener.
        dismiss()

        listener?.addPersonDialogFragmentDidPick(this@AddPersonDialogFragment, displayName, sortName)
      }
    }

    addPersonButton?.text = "Add $personTypeString"

    if (isNewDisplayNameView) {
      displayNameEditText?.setText(initialName)
      // Regenerating replaces any sort name the user typed by hand, both here and on every later
      // display-name edit.
      triggerSortnameGenerate()

      displayNameEditText?.addTextChangedListener(object : SmallTextWatcher {
        override fun afterTextChanged(editable: Editable) {
          triggerSortnameGenerate()
        }
      })
    }
  }

  private fun triggerSortnameGenerate() {
    // Does nothing if the sort-name field was not found in the layout.
    val sortNameEditText = sortNameEditText ?: return
    val sortName = CLZStringUtils.generatePersonSortName(displayNameEditText?.text?.toString() ?: "")
    sortNameEditText.setText(sortName)
  }

  /**
   * Passes the WRAP_CONTENT constant through the height hook in place of a dp value.
   */
  override fun desiredDialogHeightDP(): Int {
    return ViewGroup.LayoutParams.WRAP_CONTENT
  }

  override fun desiredDialogWidthDP(): Int {
    return 540
  }

  override fun dismissOnTouchOutside(): Boolean {
    return true
  }

  override fun onBackPressed(): Boolean {
    return false
  }

  interface Listener {
    fun addPersonDialogFragmentDidPick(dialogFragment: AddPersonDialogFragment, displayName: String, sortName: String)
  }
}
