/*
 * Provides a base popup with two choices, where subclasses supply every text, icon and tab index
 * through abstract getters. onViewCreated inflates and binds the views, fills them from those
 * getters and wires the clicks. Either button reports its tab index and the checkbox state to the
 * listener. The click handlers do not dismiss the popup, so closing it is left to the listener.
 */
package com.renvinia.android.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.renvinia.R
import com.renvinia.android.fragment.RoboORMSherlockDialogFragment

abstract class ChooseAddTabDialogFragment : RoboORMSherlockDialogFragment() {

	private lateinit var titleTextView: TextView

	private lateinit var topTextView: TextView

	private lateinit var howToAddTextView: TextView

	private lateinit var leftButton: ViewGroup

	private lateinit var leftImageView: ImageView

	private lateinit var leftTextView: TextView

	private lateinit var rightButton: ViewGroup

	private lateinit var rightImageView: ImageView

	private lateinit var rightTextView: TextView

	private lateinit var dontShowThisAgainContainer: ViewGroup

	private lateinit var dontShowThisAgainCheckBox: CheckBox

	private lateinit var dontShowThisAgainTextView: TextView

	var listener: Listener? = null

	/**
	 * The text and icon getters are called once in onViewCreated; the tab index getters are called
	 * at each click.
	 */
	abstract fun getTitleText() : String

	abstract fun getTopText(): String

	abstract fun getHowToAddText(): String

	abstract fun getLeftButtonImageResourceId(): Int

	abstract fun getLeftButtonText(): String

	abstract fun getLeftButtonTabIndex(): Int

	abstract fun getRightButtonImageResourceId(): Int

	abstract fun getRightButtonText(): String

	abstract fun getRightButtonTabIndex(): Int

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.addauto_onboarding_popup_2_buttons, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		titleTextView = view.findViewById(R.id.titleTextView)
		topTextView = view.findViewById(R.id.topTextView)
		howToAddTextView = view.findViewById(R.id.howToAddTextView)

		leftButton = view.findViewById(R.id.leftButton)
		leftImageView = view.findViewById(R.id.leftImageView)
		leftTextView = view.findViewById(R.id.leftTextView)

		rightButton = view.findViewById(R.id.rightButton)
		rightImageView = view.findViewById(R.id.rightImageView)
		rightTextView = view.findViewById(R.id.rightTextView)

		dontShowThisAgainContainer = view.findViewById(R.id.dontShowThisAgainContainer)
		dontShowThisAgainCheckBox = view.findViewById(R.id.dontShowThisAgainCheckBox)
		dontShowThisAgainTextView = view.findViewById(R.id.dontShowThisAgainTextView)

		titleTextView.text = getTitleText()
		topTextView.text = getTopText()

		howToAddTextView.text = getHowToAddText()

		leftImageView.setImageResource(getLeftButtonImageResourceId())
		leftTextView.text = getLeftButtonText()
		leftButton.setOnClickListener {
			// The checkbox is read at click time, so it reports the state the user left it in.
			listener?.onboardingDialogShouldCloseWithTabIndex(this, getLeftButtonTabIndex(), dontShowThisAgainCheckBox.isChecked())
		}

		rightImageView.setImageResource(getRightButtonImageResourceId())
		rightTextView.text = getRightButtonText()
		rightButton.setOnClickListener {
			listener?.onboardingDialogShouldCloseWithTabIndex(this, getRightButtonTabIndex(), dontShowThisAgainCheckBox.isChecked())
		}

		// Tapping anywhere in the container toggles the box, not only the checkbox itself.
		dontShowThisAgainContainer.setOnClickListener {
			dontShowThisAgainCheckBox.toggle()
		}
	}

	/**
	 * Throws UninitializedPropertyAccessException if called before onViewCreated.
	 */
	fun getIsDontShowToggled(): Boolean {
		return dontShowThisAgainCheckBox.isChecked
	}

	interface Listener {
		fun onboardingDialogShouldCloseWithTabIndex(onboardingDialog: ChooseAddTabDialogFragment, tabIndex: Int, dontShowThisAgain: Boolean)
	}

	companion object {

		/**
		 * Tag string under which callers can add or find this popup.
		 */
		const val FRAGMENT_TAG = "ChooseAddTabDialogFragment"
	}

}
