/*
 * Runs refreshRoot between a matching increaseLoadCount and decreaseLoadCount pair.
 */
package com.renvinia.android.activity

internal class OnFolderPickedLoader(
    private val activity: MainLayoutActivity,
    private val manager: MainLayoutActivity.TabletLayoutManager
) {
    suspend operator fun invoke() {
        activity.increaseLoadCount()
        manager.refreshRoot()
        activity.decreaseLoadCount()
    }
}
