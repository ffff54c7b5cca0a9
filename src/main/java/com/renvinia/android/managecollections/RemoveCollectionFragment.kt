/*
 * Shows a confirmation dialog for removing a sub-collection and carries out the user's choice:
 * cancel, remove the collection with its items, or, when the subclass allows it, open a move
 * fragment that merges the items elsewhere. onCreate takes the database, constants and prefs from
 * the application before the dialog is built. onResume then attaches the real button handlers.
 * Removal runs through the database with a completion callback, and a loading fragment is shown
 * while it runs. The remove and merge paths both end by notifying the listener and dismissing.
 */
package com.renvinia.android.managecollections

import android.app.Dialog
import android.os.Bundle
import android.view.Window
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentTransaction
import com.renvinia.R
import com.renvinia.android.AppConstants
import com.renvinia.android.CLZApplication
import com.renvinia.android.database.Database
import com.renvinia.android.entity.SubCollectionBase
import com.renvinia.android.fragment.IndeterminateLoadingFragment
import com.renvinia.android.fragment.RoboORMSherlockDialogFragment
import com.renvinia.android.util.Prefs

abstract class RemoveCollectionFragment : RoboORMSherlockDialogFragment() {

    /**
     * Only the dialog message uses this value; the button labels read
     * appConstants.collectibleNamePlural instead.
     */
    var collectibleNamePlural = "collectibles"

    interface Listener {
        fun removeCollectionFragmentDidRemoveCollection(removeCollectionFragment: RemoveCollectionFragment)
        fun removeCollectionFragmentDidMergeCollection(removeCollectionFragment: RemoveCollectionFragment)
    }

    /**
     * Passed to each move fragment. After a merge it reports through the remove callback rather
     * than removeCollectionFragmentDidMergeCollection, then closes this dialog as well.
     */
    private val mergeListener: MoveCollectionFragment.MoveCollectionFragmentListener = object : MoveCollectionFragment.MoveCollectionFragmentListener {
        override fun didMergeCollections(moveCollectionFragment: MoveCollectionFragment) {
            // remove removeCollectionFragment
            listener?.removeCollectionFragmentDidRemoveCollection(this@RemoveCollectionFragment)
            this@RemoveCollectionFragment.dismiss()
        }
    }

    /**
     * Set only while an overlay added by showIndeterminateLoadingDialog is attached, which keeps a
     * second one from being added.
     */
    private var indeterminateLoadingFragment: IndeterminateLoadingFragment? = null

    private lateinit var database: Database
    private lateinit var appConstants: AppConstants
    private lateinit var prefs: Prefs
    private lateinit var myDialog: AlertDialog
    var collectionToRemove: SubCollectionBase? = null

    var listener: Listener? = null
    var allCollections: List<SubCollectionBase>? = null

    /**
     * The dependencies are assigned before super.onCreate, so they are ready when onCreateDialog
     * reads appConstants.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val app = CLZApplication.instance
        database = app.database
        appConstants = app.appConstants
        prefs = app.prefs

        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext(), R.style.AlertDialogThemeRemoveCollection)
        // Falls back to a generic phrase when no collection was assigned.
        val collectionName: CharSequence? = collectionToRemove?.displayName ?: "this collection"
        builder.setTitle("Remove collection")
                .setMessage("You are about to remove '" + collectionName + "'\nWhat would you like to do with the " + collectibleNamePlural + " in this collection?")
                .apply {
                    if (shouldShowMoveOption()) {
                        // The handler is left empty here because onResume replaces the button's
                        // click listener.
                        setPositiveButton("Move all " + appConstants.collectibleNamePlural.lowercase() + " to other collection") { _, _ -> }
                    }
                }
                .setNeutralButton("Cancel") { _, _ -> }
                .setNegativeButton("Remove all " + appConstants.collectibleNamePlural.lowercase()) { _, _ -> }

        myDialog = builder.create()
        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        return myDialog
    }

    override fun onResume() {
        super.onResume()

        // Buttons can be fetched only once the dialog exists, so the handlers are attached here.
        // Setting the view listener directly keeps the dialog open after a click. The safe call
        // skips the move button when shouldShowMoveOption returned false.
        myDialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
            val moveCollectionFragment = getNewMoveCollectionFragment()
            moveCollectionFragment.listener = mergeListener
            moveCollectionFragment.collectionHashToRemove = collectionToRemove?.hash
            // Shown through the child fragment manager; when it reports a merge, mergeListener
            // dismisses this dialog.
            moveCollectionFragment.show(childFragmentManager, FRAGMENT_TAG_MOVE_COLLECTION)
        }

        myDialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setOnClickListener {
            val currentSubCollection = database.getSubCollectionForHash(prefs.currentCollectionHash)
            // Null on both sides also counts as a match, so with no current collection and no
            // collection to remove this is true.
            val isRemovingCurrentCollection = currentSubCollection?.hash == collectionToRemove?.hash

            showIndeterminateLoadingDialog()

            database.removeSubCollection(collectionToRemove, object : Database.GenericEmptyResultListener {
                override fun didComplete() {
                    hideIndeterminateLoadingDialog()

                    // For example, removing the current collection with two others left makes
                    // subCollections[0] current. With none left, a default collection is inserted
                    // and made current, unless its hash is null, in which case prefs stay
                    // unchanged.
                    if (isRemovingCurrentCollection) {
                        val subCollections = database.subCollections ?: emptyList()
                        if (subCollections.isNotEmpty()) {
                            prefs.currentCollectionHash = subCollections[0].hash
                        } else {
                            val currentCollectionHash: String? = database.insertDefaultSubCollection().hash
                            if (currentCollectionHash != null) {
                                prefs.currentCollectionHash = currentCollectionHash
                            }
                        }
                    }

                    listener?.removeCollectionFragmentDidRemoveCollection(this@RemoveCollectionFragment)
                    this@RemoveCollectionFragment.dismiss()
                }
            })
        }
    }

    protected fun showIndeterminateLoadingDialog() {
        // Skipped after state is saved or while an overlay already exists, so repeated taps add at
        // most one.
        if (!childFragmentManager.isStateSaved && indeterminateLoadingFragment == null) {
            val myFragment = IndeterminateLoadingFragment()
            val transaction = childFragmentManager.beginTransaction()
            transaction.setCustomAnimations(
                    android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
            transaction.add(android.R.id.content, myFragment, FRAGMENT_TAG_LOADING)
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            transaction.commitAllowingStateLoss()
            indeterminateLoadingFragment = myFragment
        }
    }

    protected fun hideIndeterminateLoadingDialog() {
        // When state is saved the reference stays set, so later show calls do nothing until a hide
        // succeeds.
        if (!childFragmentManager.isStateSaved) {
            val myFragment = indeterminateLoadingFragment
            if (myFragment != null) {
                val transaction = childFragmentManager.beginTransaction()
                transaction.remove(myFragment)
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                transaction.commitAllowingStateLoss()
                indeterminateLoadingFragment = null
            }
        }
    }

    /**
     * Checked in onCreateDialog; false leaves only the Cancel and Remove buttons.
     */
    abstract fun shouldShowMoveOption(): Boolean

    /**
     * Called on every tap of the move button, so each show gets a new fragment.
     */
    abstract fun getNewMoveCollectionFragment(): MoveCollectionFragment

    companion object {
        private const val FRAGMENT_TAG_LOADING = "FRAGMENT_TAG_LOADING"
        private const val FRAGMENT_TAG_MOVE_COLLECTION = "FRAGMENT_TAG_MOVE_COLLECTION"
    }
}
