package com.renvinia.android.statistics

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowInsetsCompat
import com.renvinia.R
import com.renvinia.android.activity.RoboORMSherlockActivity
import com.renvinia.android.util.doOnApplyWindowInsetsPadding

/**
 * The statistics screen: a toolbar above contentRootView, where subclasses put their statistics
 * fragment, and a loading overlay that the fragment shows while it computes the statistics.
 */
abstract class StatisticsActivity : RoboORMSherlockActivity() {

	private lateinit var toolbar: Toolbar
	private lateinit var loadingView: View

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_statistics)

		toolbar = findViewById(R.id.toolbar)
		setSupportActionBar(toolbar)
		supportActionBar?.apply {
			setDisplayHomeAsUpEnabled(true)
			title = "Statistics"
		}

		loadingView = findViewById(R.id.loading)
		// The overlay takes every touch while it is shown.
		loadingView.setOnTouchListener { _, _ -> true }
		loadingView.visibility = View.GONE

		// The toolbar clears the status bar.
		findViewById<View>(R.id.coordinatorLayout).doOnApplyWindowInsetsPadding { view, insets, padding ->
			val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
			view.setPadding(view.paddingLeft, padding.top + systemBars.top, view.paddingRight, view.paddingBottom)
		}
	}

	fun showLoading() {
		loadingView.visibility = View.VISIBLE
	}

	fun hideLoading() {
		loadingView.visibility = View.GONE
	}
}
