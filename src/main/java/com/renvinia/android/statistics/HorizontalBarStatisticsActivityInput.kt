package com.renvinia.android.statistics

/**
 * What HorizontalBarStatisticsActivity.Contract passes to the screen: its title. The bars
 * themselves go through HorizontalBarStatisticsActivity.VALUES.
 */
data class HorizontalBarStatisticsActivityInput(val title: String)
