/*
 * Shows a dialog that names a new sub-collection or renames an existing one, and persists the
 * result through hooks that subclasses supply. The caller chooses rename mode by setting
 * existingSubCollection before the dialog is built, and may set listener to be told about each
 * successful save. onCreate fetches the input method service. onCreateDialog inflates the subclass
 * layout and wires the text field. onResume attaches the Done handler, tryToSaveChanges, which
 * checks the trimmed title against getSubCollections before it saves and dismisses.
 */
package com.renvinia.android.managecollections

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.renvinia.CLZStringUtils
import com.renvinia.R
import com.renvinia.android.entity.SubCollectionBase
import com.renvinia.android.fragment.RoboORMSherlockDialogFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment

abstract class NewOrRenameCollectionFragment : RoboORMSherlockDialogFragment() {
    private lateinit var inputMethodManager: InputMethodManager
    private lateinit var toolbar: Toolbar
    private lateinit var editText: EditText
    /**
     * Set on the first focus gain so the field is focused and the keyboard raised once, not on
     * every later focus change of the window.
     */
    private var didPopUpKeyboard = false
    var listener: Listener? = null
    var existingSubCollection: SubCollectionBase? = null
    private lateinit var myDialog: AlertDialog

    interface Listener {
        fun newOrRenameCollectionsFragmentDidSaveChanges(
            fragment: NewOrRenameCollectionFragment,
            subCollection: SubCollectionBase
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        inputMethodManager =
            requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val mainView = LayoutInflater.from(context).inflate(getLayoutResourceId(), null) as ViewGroup
        // Focusing and showing the keyboard wait until the window has focus. The cursor goes to
        // the end of any prefilled name. editText is assigned below, before this listener can
        // fire.
        mainView.viewTreeObserver.addOnWindowFocusChangeListener { hasFocus ->
            if (hasFocus && !didPopUpKeyboard) {
                didPopUpKeyboard = true
                editText.requestFocus()
                editText.setSelection(editText.length())
                inputMethodManager.showSoftInput(editText, 0)
            }
        }
        layoutInflated(mainView)
        toolbar = mainView.findViewById(R.id.toolbar)
        editText = mainView.findViewById(R.id.editText)
        editText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId and EditorInfo.IME_MASK_ACTION == EditorInfo.IME_ACTION_DONE) {
                tryToSaveChanges()
                return@setOnEditorActionListener true
            }
            false
        }
        // existingSubCollection must already be set here, because null means add mode and a
        // non-null value prefills the field.
        if (existingSubCollection == null) {
            toolbar.title = "Add Collection"
        } else {
            toolbar.title = "Rename Collection"
            editText.setText(existingSubCollection!!.displayName)
        }
        val builder = AlertDialog.Builder(requireContext())
        builder.setView(mainView)
        // The builder handlers are left empty. A builder handler lets AlertDialog close the dialog
        // after a click, which would skip validation, so the positive button's real listener is
        // set in onResume instead.
        builder.setPositiveButton("Done") { _: DialogInterface?, _: Int -> }
        builder.setNeutralButton("Cancel") { _, _ -> }
        myDialog = builder.create()
        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return myDialog
    }

    override fun onResume() {
        super.onResume()
        val dialog = myDialog
        // getButton can return null if the dialog has no buttons yet, hence the safe call.
        val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        button?.setOnClickListener { tryToSaveChanges() }
    }

    protected abstract fun getLayoutResourceId(): Int
    open fun layoutInflated(layout: View) {}
    abstract fun getSubCollections(): List<SubCollectionBase>
    /**
     * Duplicates are exact, case-sensitive matches of the trimmed title. In rename mode a
     * duplicate is rejected only when the name changed, so renaming "Films" to "Films" succeeds
     * even though "Films" is in the list. Empty titles are rejected in both modes, and a rejected
     * title shows an error and leaves the dialog open.
     */
    private fun tryToSaveChanges() {
        val subCollectionToSave = existingSubCollection
        val subCollections = getSubCollections()
        var nameExists = false
        for (subCollection in subCollections) {
            if (subCollection.displayName == enteredTitle) {
                nameExists = true
                break
            }
        }
        if (subCollectionToSave != null) {
            val nameDidChange = enteredTitle != subCollectionToSave.displayName
            if (enteredTitle.isEmpty()) {
                showEmptyTitleDialog()
                return
            }
            if (nameDidChange && nameExists) {
                showAlreadyExistsDialog()
                return
            }
            subCollectionToSave.displayName = enteredTitle
            save(subCollectionToSave)
            listener?.newOrRenameCollectionsFragmentDidSaveChanges(this, subCollectionToSave)
            dismiss()
            return
        }
        if (enteredTitle.isEmpty()) {
            showEmptyTitleDialog()
            return
        }
        if (nameExists) {
            showAlreadyExistsDialog()
            return
        }
        // The size is read before the insert, so the new row is not counted: with 3 existing
        // sub-collections the new one gets rank 3.
        val oldSize = subCollections.size
        val subCollection = insertNewSubCollection()
        subCollection.displayName = enteredTitle
        subCollection.hash = CLZStringUtils.getNewConnectHash()
        subCollection.sortRank = oldSize // this will put it last if subCollection exist
        save(subCollection)
        listener?.newOrRenameCollectionsFragmentDidSaveChanges(this, subCollection)
        dismiss()
    }

    abstract fun save(subCollection: SubCollectionBase)
    abstract fun insertNewSubCollection(): SubCollectionBase
    private fun showEmptyTitleDialog() {
        ThreeButtonDialogFragment.newInstance(
            "Error",
            "Please enter a title for the collection"
        )
            .show(childFragmentManager)
    }

    private fun showAlreadyExistsDialog() {
        ThreeButtonDialogFragment.newInstance(
            "Error",
            "A collection named '$enteredTitle' already exists"
        )
            .show(childFragmentManager)
    }

    /**
     * Trimmed so that a name of only spaces counts as empty and padding cannot get past the
     * duplicate check. The field is re-read on every access.
     */
    private val enteredTitle: String
        get() = editText.text.toString().trim()
}
