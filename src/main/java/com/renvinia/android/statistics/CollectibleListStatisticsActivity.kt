/*
 * Sets up the shared screen for list-style statistics in onCreate. It inflates the layout,
 * installs the toolbar as the action bar with an up arrow, and gives recyclerView a vertical
 * LinearLayoutManager with dividers. Window insets add the system-bar height to the coordinator
 * layout's top padding and to the list's bottom padding. The up arrow finishes the activity.
 */
package com.renvinia.android.statistics

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.R
import com.renvinia.android.util.doOnApplyWindowInsetsPadding
import com.renvinia.android.view.DividerItemDecoration

/**
 * A statistic shown as a full list of collectibles, opened from a statistics card. Subclasses set
 * the title and the adapter of recyclerView.
 */
abstract class CollectibleListStatisticsActivity : StatisticPopupActivity() {

    private lateinit var toolbar: Toolbar
    /**
     * Assigned in onCreate; subclasses must use it only after calling super.onCreate, or the
     * lateinit access throws.
     */
    protected lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_statistics_collectiblelist)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(DividerItemDecoration(this, RecyclerView.VERTICAL, 2))

        findViewById<View>(R.id.coordinatorLayout).doOnApplyWindowInsetsPadding { view, insets, padding ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(view.paddingLeft, padding.top + systemBars.top, view.paddingRight, view.paddingBottom)
        }
        // Lets rows scroll through the bottom inset padding, behind the navigation bar, while the
        // last row can still scroll clear of it.
        recyclerView.clipToPadding = false
        recyclerView.doOnApplyWindowInsetsPadding { view, insets, padding ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, padding.bottom + systemBars.bottom)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
