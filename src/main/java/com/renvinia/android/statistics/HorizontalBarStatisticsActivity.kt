/*
 * Statistics screen that slides up from the bottom, shows a scrollable horizontal bar chart and
 * closes by the up button, an outside touch or back. Its data comes from the companion's VALUES,
 * while Contract carries only the title through the intent. Window insets become padding: top on
 * the coordinator layout, bottom on the scroller.
 */
package com.renvinia.android.statistics

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowInsetsCompat
import com.renvinia.R
import com.renvinia.android.util.doOnApplyWindowInsetsPadding
import com.renvinia.android.view.HorizontalBarGraphicValue
import com.renvinia.android.view.HorizontalBarScroller

class HorizontalBarStatisticsActivity : StatisticPopupActivity() {

    private lateinit var toolbar: Toolbar
    private lateinit var horizontalBarScroller: HorizontalBarScroller

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Called right after super.onCreate so the slide-in animation replaces the default opening
        // transition.
        overridePendingTransition(R.anim.activity_slide_from_bottom, R.anim.activity_stay)
        setContentView(R.layout.activity_statistics_horizontalbar)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
        }

        horizontalBarScroller = findViewById(R.id.horizontalBarScroller)

        // Read once at creation, so reassigning VALUES later does not update this screen.
        horizontalBarScroller.graphValues = VALUES

        supportActionBar?.apply {
            title = intent.getStringExtra(EXTRA_TITLE) ?: "Statistics"
        }

        setFinishOnTouchOutside(true)

        findViewById<View>(R.id.coordinatorLayout).doOnApplyWindowInsetsPadding { v, insets, padding ->
            insets.getInsets(WindowInsetsCompat.Type.systemBars()).let {
                // Only the top edge gets the system bar inset; the other sides keep their current
                // padding.
                v.setPadding(v.paddingLeft, padding.top + it.top, v.paddingRight, v.paddingBottom)
            }
        }

        // Lets the chart draw into the bottom padding added below instead of being clipped at it.
        horizontalBarScroller.clipToPadding = false
        horizontalBarScroller.doOnApplyWindowInsetsPadding { v, insets, padding ->
            insets.getInsets(WindowInsetsCompat.Type.systemBars()).let {
                v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, padding.bottom + it.bottom)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun finish() {
        super.finish()

        // Runs after super.finish so the slide-down exit replaces the default closing transition.
        overridePendingTransition(R.anim.activity_stay, R.anim.activity_slide_to_bottom)
    }

    class Contract : ActivityResultContract<HorizontalBarStatisticsActivityInput, Boolean?>() {
        override fun createIntent(context: Context, input: HorizontalBarStatisticsActivityInput): Intent {
            val intent = Intent(context, HorizontalBarStatisticsActivity::class.java)
            intent.putExtra(EXTRA_TITLE, input.title)
            return intent
        }

        override fun parseResult(resultCode: Int, intent: Intent?) = true
    }

    companion object {
        private const val EXTRA_TITLE = "EXTRA_TITLE"

        /**
         * Must be filled before launch, because onCreate reads it and the intent carries no
         * values.
         */
        var VALUES: List<HorizontalBarGraphicValue> = emptyList()
    }
}
