/*
 * Base fragment for statistics screens. In onCreate it registers a launcher that subclasses use to
 * open the horizontal bar statistics screen. In onViewCreated it pads the scroll view at the
 * bottom so the content ends clear of the system bars.
 */
package com.renvinia.android.statistics

import android.os.Bundle
import android.view.View
import android.widget.ScrollView
import androidx.activity.result.ActivityResultLauncher
import androidx.core.view.WindowInsetsCompat
import com.renvinia.R
import com.renvinia.android.fragment.RoboORMSherlockFragment
import com.renvinia.android.util.doOnApplyWindowInsetsPadding

open class StatisticsFragment : RoboORMSherlockFragment() {

	protected lateinit var horizontalBarStatisticsActivityLauncher: ActivityResultLauncher<HorizontalBarStatisticsActivityInput>

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// Registration must happen before the fragment starts, which is why it is done in
		// onCreate. The empty callback ignores any returned result.
		horizontalBarStatisticsActivityLauncher = registerForActivityResult(HorizontalBarStatisticsActivity.Contract()) { }
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		val scrollView = view.findViewById<ScrollView>(R.id.scrollView)
		// Lets content scroll under the bottom padding while the last item can still rest above
		// the system bar.
		scrollView.clipToPadding = false

		// Keep the content clear of the system bars at the bottom
		scrollView.doOnApplyWindowInsetsPadding { paddedView, insets, padding ->
			val insets1 = insets.getInsets(WindowInsetsCompat.Type.systemBars())
			// Only the bottom edge gets the system bar inset; the other sides keep the view's
			// current padding.
			val bottomPadding = padding.bottom + insets1.bottom
			paddedView.setPadding(paddedView.paddingLeft, paddedView.paddingTop, paddedView.paddingRight, bottomPadding)
		}

	}

}
