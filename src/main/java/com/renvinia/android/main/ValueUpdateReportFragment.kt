/*
 * Open base for report fragments, with no members of its own.
 */
package com.renvinia.android.main

import com.renvinia.android.fragment.RoboORMSherlockFragment

open class ValueUpdateReportFragment : RoboORMSherlockFragment() {

}
