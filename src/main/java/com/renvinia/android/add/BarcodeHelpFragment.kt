/*
 * Shows barcode-scanning tips as swipeable pages in a ViewPager inside a dialog. On each start,
 * onStart rebuilds the manual page, attaches the adapter and takes the window title from the first
 * page. The adapter reads getManualPages on every call, so subclasses that override
 * initManualPages, getManualPages or scanningDistanceBulletPoints change the pages without
 * touching the pager code.
 */
package com.renvinia.android.add

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.renvinia.R
import com.renvinia.android.fragment.OptionalFullscreenDialogFragment
import com.renvinia.android.util.BulletSpanner

open class BarcodeHelpFragment : OptionalFullscreenDialogFragment() {

    override fun getLayoutResourceID(): Int {
        return R.layout.fragment_barcode_help
    }

    override fun dismissOnTouchOutside(): Boolean {
        return true
    }

    override fun windowTitle(): String {
        return ""
    }

    override fun desiredDialogHeightDP(): Int {
        return 270
    }

    override fun desiredDialogWidthDP(): Int {
        return 420
    }

    override fun onBackPressed(): Boolean {
        dismiss()
        return true
    }

    /**
     * The lazy delegate caches whatever the first lookup returns, including null, so first access
     * must come after the view exists; onStart is the first user.
     */
    private val viewPager: ViewPager? by lazy { getViewForID(R.id.viewPager) as ViewPager? }

    var manualPage: Page? = null
        private set

    /**
     * Each page object is its own view, so isViewFromObject can compare them directly and
     * destroyItem can remove the object it is handed.
     */
    private val pagerAdapter: PagerAdapter = object : PagerAdapter() {
        override fun getCount() = getManualPages().size

        override fun isViewFromObject(view: View, `object` : Any) = view == `object`

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val page = getManualPages()[position]
            container.addView(page.view)
            return page.view
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object` : Any)
                = container.removeView(`object` as? View)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so each start inflates a fresh page and replaces manualPage.
        initManualPages()

        viewPager?.adapter = pagerAdapter

        // This needs at least one page; an empty list from getManualPages would make index 0 fail.
        setWindowTitle(getManualPages()[0].title)
    }

    /**
     * If inflation does not yield a ViewGroup, this returns early and leaves manualPage unchanged.
     * Inflating with a null parent means the layout root's own layout params are not applied.
     */
    protected open fun initManualPages() {
        // - Manual page 1

        val manualPage1ViewGroup =
            LayoutInflater.from(context).inflate(R.layout.barcode_help_manual_page, null, false) as? ViewGroup
            ?: return

        val scanningDistanceBulletPointsTextView =
            manualPage1ViewGroup.findViewById<View>(R.id.scanningDistanceBullets) as TextView?

        scanningDistanceBulletPointsTextView?.text =
            BulletSpanner.addBulletSpans(scanningDistanceBulletPoints())

        manualPage = Page(manualPage1ViewGroup, "Barcode scanning tips")
    }

    protected open fun getManualPages(): List<Page> {
        // Gives one page once initManualPages has built one, and an empty list otherwise.
        return manualPage?.let { listOf(it) } ?: emptyList()
    }

    protected open fun scanningDistanceBulletPoints() = scanningDistanceBulletPoints

    class Page(val view : ViewGroup, val title : String)

    companion object {

        const val FRAGMENT_TAG = "BarcodeHelpFragment"

        /**
         * Each tip ends in a newline and is passed as an array to BulletSpanner.addBulletSpans for
         * the page's bullet text view.
         */
        val scanningDistanceBulletPoints = arrayOf(
                "Make sure the entire barcode fits inside the scan area.\n",
                "Lighting is important, but try to avoid glare.\n",
                "Look for a clear contrast between the black and white bars.\n"
        )
    }
}
