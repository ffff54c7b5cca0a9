/*
 * Open ConstraintLayout base with protected left and right margins, both starting at zero; its
 * three constructors match the standard view constructors and each calls init().
 */
package com.renvinia.android.main

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout

open class TopBar : ConstraintLayout {

	protected var leftMargin = 0
	protected var rightMargin = 0

	constructor(context: Context) : super(context) {
		init()
	}

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
		init()
	}

	constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
		context,
		attrs,
		defStyleAttr
	) {
		init()
	}

	private fun init() {
	}
}
