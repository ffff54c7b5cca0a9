package com.renvinia.android.database

/**
 * How finely date folders group: by year, by year and month, or by full date.
 */
enum class DateFolderMode {
    YEAR,
    YEAR_MONTH,
    YEAR_MONTH_DAY
}
