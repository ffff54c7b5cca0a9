package com.renvinia.android.edit

// Date field whose year, month and day the date picker reads and writes.
interface DateViewValues {
    /**
     * Holds whatever the picker returns, with no range check of its own.
     */
    var year: Int
    var month: Int
    var day: Int
}
