/*
 * Base for tabbed value lookup screens: subclasses supply the tab fragments and titles, and this
 * class shows them in a ViewPager2 tied to a TabLayout, with swiping disabled. It reopens the tab
 * last selected, which is stored through Prefs, and tells each tab fragment when it becomes active
 * or inactive. Back presses go to the current tab's child back stack before the activity finishes.
 * On extra-large screens the activity runs as a window sized to 95% of the screen; on smaller
 * screens it is locked to portrait.
 */
package com.renvinia.android.findvalue

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.renvinia.CLZUtils
import com.renvinia.R
import com.renvinia.android.AnalyticsHelper
import com.renvinia.android.CLZApplication
import com.renvinia.android.activity.RoboORMSherlockActivity
import com.renvinia.android.util.InitialPadding
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.doOnApplyWindowInsetsPadding
import com.renvinia.android.util.getFindValueLastTabIndex
import com.renvinia.android.util.setFindValueLastTabIndex
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

abstract class FindValueActivity : RoboORMSherlockActivity() {
    protected data class TabInfo(val fragment: FindValueTabFragment, val tabTitle: String)

    protected abstract val tabFragments: List<TabInfo>

    protected var inTabletLayout: Boolean = false

    private lateinit var prefs: Prefs

    private lateinit var toolbar: Toolbar
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager2
    private lateinit var fragmentStateAdapter: FragmentStateAdapter

    private var rootView: View? = null

    override fun onCreate(savedInstance: Bundle?) {
        prefs = CLZApplication.instance.prefs

        super.onCreate(savedInstance)

        // Infix and binds tighter than >=, so the size bits are masked out first. Only the
        // extra-large size class or above counts as a tablet, which means a large screen stays in
        // phone layout.
        inTabletLayout = resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_XLARGE
        if (!inTabletLayout) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        setContentView(R.layout.activity_find_value)

        rootView = findViewById<View>(android.R.id.content).rootView

        toolbar = findViewById(R.id.toolbar)
        tabLayout = findViewById(R.id.tabLayout)
        viewPager = findViewById(R.id.viewPager)
        // With swiping off, pages change only through the tabs wired up by TabLayoutMediator or
        // through setCurrentItem.
        viewPager.setUserInputEnabled(false)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_clear)
        supportActionBar?.setTitle(null)

        // createFragment returns the subclass's existing instance instead of creating a new one.
        // As a result, the page callback and the back handler act on the same objects the pager
        // shows.
        fragmentStateAdapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = tabFragments.size
            override fun createFragment(position: Int): Fragment = tabFragments[position].fragment
        }

        viewPager.adapter = fragmentStateAdapter

        // Titles are taken from the same list by position, so tab order always matches page order.
        val configurationStrategy = TabLayoutMediator.TabConfigurationStrategy { tab: TabLayout.Tab, position: Int -> tab.text = tabFragments[position].tabTitle }
        TabLayoutMediator(tabLayout, viewPager, configurationStrategy).attach()

        // The stored index is applied with smoothScroll false, so the pager opens directly on that
        // tab without animating through the others.
        viewPager.setCurrentItem(prefs.getFindValueLastTabIndex(), false)
        viewPager.registerOnPageChangeCallback(onPageChangeCallback)
        // A limit this large keeps the pages of every tab alive beside the current one, so
        // switching tabs does not tear down tab fragments.
        viewPager.offscreenPageLimit = 999

        findViewById<View>(R.id.coordinatorLayout)!!.let {
            // Only the top padding changes: it becomes the initial top padding plus the system bar
            // inset. For example, an initial 8 px with a 24 px bar gives 32 px, and reapplying the
            // insets never stacks them.
            it.doOnApplyWindowInsetsPadding { view: View, insets: WindowInsetsCompat, padding: InitialPadding ->
                val top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
                view.setPadding(view.paddingLeft, padding.top + top, view.paddingRight, view.paddingBottom)
            }
        }

        // Back pops one entry from the current tab's child back stack. The activity finishes only
        // when that stack is empty or the fragment is not added.
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val index = viewPager.currentItem
                val info = tabFragments[index]
                val fragment = info.fragment
                if (fragment.isAdded && fragment.childFragmentManager.backStackEntryCount > 0) {
                    fragment.childFragmentManager.popBackStack()
                } else {
                    finish()
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()

        AnalyticsHelper.logScreenViewEvent("find_value", javaClass)
    }

    override fun isDialogActivity(): Boolean
        = false

    override fun onAttachedToWindow() {
        // The window is sized before the base call, and only in tablet layout; phones keep their
        // default window size.
        if (inTabletLayout) {
            setWindowSize()
        }

        super.onAttachedToWindow()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Unlike onAttachedToWindow, this resizes without checking inTabletLayout, using the
        // display metrics of the new configuration.
        setWindowSize()
    }

    fun showLoading() = showIndeterminateLoadingDialog()
    fun hideLoading() = hideIndeterminateLoadingDialog()

    private fun setWindowSize() {
        val metrics = resources.displayMetrics
        val screenWidth = metrics.widthPixels
        val screenHeight = metrics.heightPixels
        val scaleFactor = 0.95
        // Width is 95% of the screen width, capped at 1400 dp converted to pixels; for example, a
        // 2000 px wide screen gives 1900 px unless 1400 dp is fewer pixels. Height uses integer
        // math, so 1600 px gives 1520 px.
        val width = minOf((screenWidth * scaleFactor).toInt(), CLZUtils.convertDpToPixel(1400)) // 1400dp max for layout/ui
        val height = screenHeight * 95 / 100
        window.setLayout(width, height)
    }

    private val onPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        // Starts at -1, so the first selection only activates a tab and deactivates none.
        var current: Int = -1

        override fun onPageSelected(newPosition: Int) {
            super.onPageSelected(newPosition)

            // The index is saved on every selection, even a repeated one, so the next launch
            // reopens that tab.
            prefs.setFindValueLastTabIndex(newPosition)
            if (current != newPosition) {
                if (current >= 0) {
                    // The old tab is told it becomes inactive before current moves and the new tab
                    // is activated, so the two calls always come in that order.
                    tabFragments[current].fragment.willBecomeInactivez()
                }
                current = newPosition
                tabFragments[current].fragment.willBecomeActivez()
            }
        }
    }
}
