/*
 * Lets the base fragment apply its changes first, then resets the core id to 0 if the edited item
 * is a LookUpItemWithCoreId.
 */
package com.renvinia.android.managepicklists

import com.renvinia.android.entity.LookUpItemWithCoreId
import com.renvinia.android.fragment.ManagePickListDetailDisplaySortNamePersonFragment

class ManagePickListDetailFragmentLookUpItemWithCoreId : ManagePickListDetailDisplaySortNamePersonFragment() {

    override fun setChanges() {
        super.setChanges()

        (lookUpItem as? LookUpItemWithCoreId)?.let {
            it.setCoreId(0)
        }
    }
}
