package com.renvinia.android.activity

import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import com.renvinia.CLZStringUtils
import com.renvinia.android.fragment.IndeterminateProgressFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.iap.IapHelper
import com.renvinia.android.main.UpdateFromCoreFragment
import com.renvinia.android.util.InitialPadding
import com.renvinia.android.util.Prefs
import com.renvinia.android.workfragment.DeleteWorkFragment
import jarjar.org.apache.commons.lang3.StringUtils

abstract class MainLayoutActivity : RoboORMSherlockActivity(),
  ActionBarDrawerToggle.DelegateProvider,
  ThreeButtonDialogFragment.OnButtonClickListener,
  IndeterminateProgressFragment.OnCancelListener,
  UpdateFromCoreFragment.UpdateAutoWorkFragmentListener,
  DeleteWorkFragment.DeleteWorkFragmentListener {
  protected var blockQuickSearch = false

  protected lateinit var iapHelper: IapHelper
  protected lateinit var prefs: Prefs

  fun searchOnQuery(query: String) {
    blockQuickSearch = true

    var s = query
    // Strip leading and trailing characters up to and including the space character
    run {
      var first = 0
      var last = s.length - 1
      var started = false
      while (first <= last) {
        // While not started, scan from the front; afterwards, scan from the back.
        val c = s[if (!started) first else last]
        // Every char at or below U+0020 counts as whitespace, including control chars. For
        // example, "\t abc \n" becomes "abc".
        val isWhitespace = c.code <= ' '.code
        if (!started) {
          if (!isWhitespace) {
            started = true
          } else {
            first++
          }
        } else {
          if (isWhitespace) {
            last--
          } else {
            break
          }
        }
      }
      // An empty or all-whitespace query ends with first == last + 1, which gives "".
      s = s.subSequence(first, last + 1).toString()
    }
    s = StringUtils.stripAccents(s)

    // Compares against the previous saved string, so it must run before that string is overwritten
    // below.
    if (CLZStringUtils.equals(prefs.getSavedSearchString(), s)) {
      quickSearchAdapter.setQuickSearchResults(null, null)
      layoutManager.updateQuickSearchVisibility()
    }

    prefs.savedSearchString = s

    clearLookUpItemFilters()
    layoutManager.mShouldScrollToTop = true

    willSearchOnQuery(s)

    refreshAllFragments()

    quickSearchAdapter.setQuickSearchResults(null, null)
    layoutManager.updateQuickSearchVisibility()
  }

  private var currentSystemBarsInsets: Insets? = null

  
  companion object {
    // Adds the system bar top inset to the view's top padding and refreshes the bars when the insets changed
    private fun applySystemBarsInsets(
      activity: MainLayoutActivity,
      view: View,
      insets: WindowInsetsCompat,
      initialPadding: InitialPadding
    ) {
      val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
      val current = activity.currentSystemBarsInsets
      // The first call always applies. After that, only top or bottom changes count, and left or
      // right changes are ignored.
      val changed = current == null || (systemBars.top != current.top) || (systemBars.bottom != current.bottom)
      if (!changed) return

      activity.currentSystemBarsInsets = systemBars

      // Built from the initial padding, not the current one, so repeated calls don't stack. For
      // example, an initial 8 plus an inset of 24 always gives 32.
      val topPadding = (initialPadding.top + systemBars.top)

      view.setPadding(view.getPaddingLeft(), topPadding, view.getPaddingRight(), view.getPaddingBottom())

      activity.layoutManager.updateCollectionsBarVisibility()
      activity.updateBottomBars(activity.iapHelper.license)
      activity.layoutManager.updateFloatingActionButtons()
    }

    // Adds the system bar bottom inset to the view's bottom padding
    private fun applyBottomInset(view: View, insets: WindowInsetsCompat, initialPadding: InitialPadding) {
      val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
      // Based on the initial padding, so the inset is never added twice.
      val bottomPadding = (initialPadding.bottom + bars.bottom)

      view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bottomPadding)
    }
  }
}
