package com.renvinia.android.statistics

import com.renvinia.android.activity.DialogWhenLargeActivity

/**
 * Base of the screens opened from a statistics card (full lists of a statistic). They show as a
 * dialog on large screens, over the statistics screen.
 */
open class StatisticPopupActivity : DialogWhenLargeActivity()
