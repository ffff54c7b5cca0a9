package com.renvinia.android.statistics

/**
 * A run time in minutes split into whole days, hours and minutes: 1505 minutes is 1 day, 1 hour
 * and 5 minutes.
 */
class DurationResult(totalMinutes: Int) {
    val days: Int = totalMinutes / MINUTES_PER_DAY
    val hours: Int = (totalMinutes % MINUTES_PER_DAY) / MINUTES_PER_HOUR
    val minutes: Int = totalMinutes % MINUTES_PER_HOUR

    companion object {
        private const val MINUTES_PER_HOUR = 60
        private const val MINUTES_PER_DAY = 24 * MINUTES_PER_HOUR
    }
}
