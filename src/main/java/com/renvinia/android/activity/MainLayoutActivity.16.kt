package com.renvinia.android.activity

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.graphics.Insets
import com.renvinia.android.entity.SubCollectionBase
import com.renvinia.android.fragment.IndeterminateProgressFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.iap.IapHelper
import com.renvinia.android.main.CollectionsBarScrollBehavior
import com.renvinia.android.main.UpdateFromCoreFragment
import com.renvinia.android.util.Prefs
import com.renvinia.android.workfragment.DeleteWorkFragment

abstract class MainLayoutActivity : RoboORMSherlockActivity(), ActionBarDrawerToggle.DelegateProvider, ThreeButtonDialogFragment.OnButtonClickListener, IndeterminateProgressFragment.OnCancelListener, UpdateFromCoreFragment.UpdateAutoWorkFragmentListener, DeleteWorkFragment.DeleteWorkFragmentListener {

	private lateinit var collectionsBar: ViewGroup
	lateinit var iapHelper: IapHelper
	var subCollections: List<SubCollectionBase> = emptyList()

	lateinit var prefs: Prefs
	/**
	 * Null counts as a zero inset where it is read.
	 */
	private var currentSystemBarsInsets: Insets? = null

	protected inner class PhoneLayoutManager() : LayoutManager() {

		lateinit var collectionsBarScrollBehavior: CollectionsBarScrollBehavior<View>

		// Shows the collections bar only when enabled and there is more than one sub-collection
		override fun updateCollectionsBarVisibility() {
			if (shouldShowCollectionsBar && prefs.showCollectionsBar && subCollections.size > 1) {
				val layoutParams = (collectionsBar.layoutParams as CoordinatorLayout.LayoutParams)
				// The behavior is attached again before show, because the hide branch clears it.
				layoutParams.behavior = collectionsBarScrollBehavior
				collectionsBarScrollBehavior.show(true, collectionsBar)
				if (shouldShowAnyBottomBar(iapHelper.license)) {
					// Another bottom bar is shown, so this bar's bottom padding is 0 and only the
					// top and side padding are kept.
					collectionsBar.setPadding(collectionsBar.paddingLeft, collectionsBar.paddingTop, collectionsBar.paddingRight, 0)
				} else {
					// With no other bottom bar shown, this bar sits lowest, so its bottom padding
					// takes the system bar inset. Before any insets are stored, the padding is 0.
					collectionsBar.setPadding(collectionsBar.paddingLeft, collectionsBar.paddingTop, collectionsBar.paddingRight, currentSystemBarsInsets?.bottom ?: 0)
				}
			} else {
				// Hide runs while the behavior is still attached; the behavior is cleared
				// afterwards.
				collectionsBarScrollBehavior.hide(true, collectionsBar)
				(collectionsBar.layoutParams as CoordinatorLayout.LayoutParams).behavior = null
			}
		}
	}
}
