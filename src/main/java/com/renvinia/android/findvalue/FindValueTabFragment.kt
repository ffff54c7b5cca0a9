/*
 * Base for the tab pages of FindValueActivity, with empty hooks that the activity calls when a tab
 * becomes active or inactive.
 */
package com.renvinia.android.findvalue

import com.renvinia.android.fragment.RoboORMSherlockFragment

open class FindValueTabFragment : RoboORMSherlockFragment() {
    open fun willBecomeActivez() {}
    open fun willBecomeInactivez() {}
}
