/*
 * Defines what the barcode queue fragment offers its host. Items can be replaced, or appended with
 * a scroll to the bottom, one cell or the whole list can be refreshed, and selection and action
 * mode can be controlled. It also exposes the fragment, listeners, resizable controller and
 * onboarding view.
 */
package com.renvinia.android.add

import androidx.fragment.app.Fragment

import com.renvinia.android.CoreSearch
import com.renvinia.android.view.ResizableController

interface AddAutoBarcodeQueueInterface {
    fun setCoreItemsLol(coreItems: List<CoreSearch?>?)
    fun addCoreItemsAndScrollDownLol(coreItems: List<CoreSearch>)
    fun reloadCellForSearch(search: CoreSearch?)
    fun setListener(listener: CoreSearchFragment.CoreSearchFragmentListener)
    fun reloadList()
    fun getFragment(): Fragment
    fun setSelectionMode(mode: Int)
    fun stopActionMode()
    fun isInActionMode(): Boolean
    fun setCoreFragmentListener(listener: CoreFragment.CoreFragmentListener)
    fun getResizableController(): ResizableController
    fun getOnboardingViewAddable(): OnboardingViewAddable
}
