/*
 * Finds a collectible in the folder tree, and only if it is found does it become the focused and
 * detail item and the root refresh.
 */
package com.renvinia.android.activity

class ShouldFindAndShowCoroutine(private val activity: MainLayoutActivity, private val collectibleId: Int) {

    suspend fun run() {
        if (activity.layoutManager.findCollectibleAndSetCurrentFolderItem(collectibleId)) {
            activity.prefs.focusedCollectibleUniqueID = collectibleId
            activity.prefs.selectedCollectibleIDForDetail = collectibleId

            activity.refreshRoot()
        }
    }

}
