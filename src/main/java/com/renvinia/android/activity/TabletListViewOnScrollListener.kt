/*
 * Hides the floating action buttons after a long enough scroll one way and shows them after a long
 * enough scroll the other way, by summing scroll distances between toggles.
 */
package com.renvinia.android.activity

import com.renvinia.android.main.OnScrollListener

class TabletListViewOnScrollListener(
    private val activity: MainLayoutActivity,
    private val manager: MainLayoutActivity.TabletLayoutManager
) : OnScrollListener {

    /**
     * Running sum of the scroll that counts toward the next toggle, reset to 0 after each
     * crossing.
     */
    var scrolledDistance = 0

    override fun onListViewScroll(distance: Int) {
        // Only distance that would flip the current state is added: positive while the buttons are
        // shown, negative while hidden. For example, while shown, a scroll of -40 is ignored.
        if ((activity.shouldShowFloatingActionButtons && distance > 0) ||
            (!activity.shouldShowFloatingActionButtons && distance < 0)
        ) {
            scrolledDistance += distance
        }

        if (scrolledDistance > MainLayoutActivity.HIDE_FAB_BUTTON_SCROLL_THRESHOLD &&
            activity.shouldShowFloatingActionButtons
        ) {
            activity.shouldShowFloatingActionButtons = false
            manager.updateFloatingActionButtons()
            scrolledDistance = 0
        } else if (scrolledDistance < -MainLayoutActivity.HIDE_FAB_BUTTON_SCROLL_THRESHOLD
            && !activity.shouldShowFloatingActionButtons
        ) {
            // While an action mode is active the buttons stay hidden, but the sum is still reset,
            // so another full threshold of scroll is needed.
            if (activity.actionMode == null) {
                activity.shouldShowFloatingActionButtons = true
                manager.updateFloatingActionButtons()
            }
            scrolledDistance = 0
        }
    }
}
