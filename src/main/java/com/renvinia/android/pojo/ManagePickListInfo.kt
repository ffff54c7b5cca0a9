/*
 * Describes one manageable pick list: the LookUpItem class it lists, its plural title, the
 * fragment classes for the list and detail screens, and a cell provider that defaults to
 * DefaultLookUpItemCellProvider. Equality and hashing rest on the identifier alone, so it behaves
 * consistently as a key in sets and maps.
 */
package com.renvinia.android.pojo

import com.renvinia.android.entity.LookUpItem
import com.renvinia.android.fragment.IPickItem
import com.renvinia.android.fragment.ManagePickListDetailFragment
import com.renvinia.android.fragment.ManagePickListFragment
import com.renvinia.android.lookupitempicker.LookUpItemPickerFragment

class ManagePickListInfo(
        val lookupItemClass: Class<out LookUpItem>,
        title: String,
        val titlePlural: String,
        identifier: String,
        val managePickListFragment: Class<out ManagePickListFragment>,
        val detailFragmentClass: Class<out ManagePickListDetailFragment>,
        val cellProvider: LookUpItemPickerFragment.LookUpItemCellProvider = LookUpItemPickerFragment.DefaultLookUpItemCellProvider()) : IPickItem {

    override val title: String

    override val identifier: String

    init {
        this.title = title
        this.identifier = identifier
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Objects of different runtime classes, including subclasses, never compare equal. Two
        // infos of the same class with the same identifier are equal even if their fragment or
        // item classes differ.
        if (other == null || javaClass != other.javaClass) return false

        val that = other as ManagePickListInfo?

        return identifier == that!!.identifier

    }

    override fun hashCode(): Int {
        return identifier.hashCode()
    }

}
