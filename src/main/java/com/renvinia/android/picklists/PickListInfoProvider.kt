/*
 * Subclasses supply the pick-list info lists and folder map, and these helpers look up entries by
 * class, folder or identifier, returning null when nothing matches.
 */
package com.renvinia.android.picklists

import com.renvinia.android.folder.Folder
import com.renvinia.android.pojo.ManagePickListInfo

abstract class PickListInfoProvider {
    abstract val picklistInfoList: List<ManagePickListInfo>
    abstract val removeUnusedExceptions: List<ManagePickListInfo>
    abstract val managePickListFolders: Map<Folder, ManagePickListInfo>
    
    fun getPickListInfoForClass(clazz: Class<*>): ManagePickListInfo? {
        // Matches the exact class only, so subclasses don't match, and the first match wins.
        return picklistInfoList.firstOrNull { clazz == it.lookupItemClass }
    }

    fun managePickListInfoForFolder(folder: Folder?): ManagePickListInfo? {
        // A null folder returns null without touching the map.
        folder ?: return null

        return managePickListFolders.get(folder)
    }

    fun getPickListInfoForIndentifier(identifier: String): ManagePickListInfo? {
        return picklistInfoList.firstOrNull { identifier == it.identifier }
    }
}
