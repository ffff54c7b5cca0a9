/*
 * Shows a two-button dialog whose title and top text the subclass builds from a stored count. The
 * count must be set with setNumCollectibles before the view is created, and it is kept across
 * recreation through the saved-instance bundle. onCreateView only inflates the layout.
 * onViewCreated fills in the texts, keeps the checkbox and wires the buttons. Each button tap goes
 * to an optional listener, together with the checkbox state at the moment of the tap.
 */
package com.renvinia.android.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.renvinia.R
import com.renvinia.android.fragment.RoboORMSherlockDialogFragment

/**
 * Shown after collectibles were added: the user goes back to the list or adds more. Subclasses
 * supply the texts for the number added.
 */
abstract class AfterAddingPopUpDialogFragment : RoboORMSherlockDialogFragment() {

    /**
     * Both callbacks receive this dialog and whether the don't-show-again box was checked when the
     * button was tapped; storing that preference is left to the listener.
     */
    interface Listener {
        fun didPushViewMyCollectiblesButton(afterAddingPopUpDialogFragment: AfterAddingPopUpDialogFragment, shouldPersistDontShowAgainPreference: Boolean)
        fun didPushAddMoreCollectiblesButton(afterAddingPopUpDialogFragment: AfterAddingPopUpDialogFragment, shouldPersistDontShowAgainPreference: Boolean)
    }

    /**
     * Stays null until setListener is called, and button taps then do nothing. It is not written
     * to the bundle, so a recreated dialog needs it set again.
     */
    private var listener: Listener? = null
    /**
     * Starts at 0 if it is never set. On recreation it comes back from the bundle.
     */
    private var numCollectibles = 0

    /**
     * Assigned in onViewCreated. Reading it earlier, for example through getIsDontShowToggled,
     * throws, because the lateinit field is still unset.
     */
    private lateinit var dontShowThisAgainCheckBox: CheckBox

    /**
     * This and the top text are asked for only once, in onViewCreated, so a count changed after
     * that point is not shown.
     */
    abstract fun getTitleTextForNumCollectibles(numCollectibles: Int): String

    abstract fun getTopTextForNumCollectibles(numCollectibles: Int): String

    abstract fun getViewMyText(): String

    abstract fun getAddMoreCollectiblesText(): String

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * Read when the view is created, so it must be set before the dialog is shown.
     */
    fun setNumCollectibles(numCollectibles: Int) {
        this.numCollectibles = numCollectibles
    }

    /**
     * Valid only once the view exists.
     */
    fun getIsDontShowToggled(): Boolean {
        return dontShowThisAgainCheckBox.isChecked
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.addauto_afteradding_popup, container, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved so that a recreated dialog, whose new instance starts at 0, shows the same count
        // as before.
        outState.putInt(STATE_NUM_COLLECTIBLES, numCollectibles)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (savedInstanceState != null) {
            // The current value is passed as the default, so a bundle without the key keeps what
            // setNumCollectibles stored.
            numCollectibles = savedInstanceState.getInt(STATE_NUM_COLLECTIBLES, numCollectibles)
        }

        view.findViewById<TextView>(R.id.titleTextView).text = getTitleTextForNumCollectibles(numCollectibles)
        view.findViewById<TextView>(R.id.topTextView).text = getTopTextForNumCollectibles(numCollectibles)
        dontShowThisAgainCheckBox = view.findViewById(R.id.dontShowThisAgainCheckBox)

        // The listener decides what happens next; the dialog does not close itself.
        val viewMyButton = view.findViewById<Button>(R.id.leftButton)
        viewMyButton.text = getViewMyText()
        viewMyButton.setOnClickListener {
            listener?.didPushViewMyCollectiblesButton(this, dontShowThisAgainCheckBox.isChecked)
        }

        val addMoreButton = view.findViewById<Button>(R.id.rightButton)
        addMoreButton.text = getAddMoreCollectiblesText()
        addMoreButton.setOnClickListener {
            listener?.didPushAddMoreCollectiblesButton(this, dontShowThisAgainCheckBox.isChecked)
        }

        // Taps on the label toggle the box too.
        view.findViewById<View>(R.id.dontShowThisAgainContainer).setOnClickListener {
            dontShowThisAgainCheckBox.toggle()
        }
    }

    private companion object {
        const val STATE_NUM_COLLECTIBLES = "numCollectibles"
    }
}
