package com.renvinia.android.activity

import android.os.Bundle

/**
 * Extends RoboORMSherlockActivity and marks itself as a dialog activity.
 */
open class DialogWhenLargeActivity : RoboORMSherlockActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Stops the activity from closing when the outside is touched.
		setFinishOnTouchOutside(false)
	}

	/**
	 * Always true, so every subclass counts as a dialog activity.
	 */
	override fun isDialogActivity(): Boolean
		= true
}
