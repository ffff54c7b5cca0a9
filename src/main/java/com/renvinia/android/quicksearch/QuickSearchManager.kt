package com.renvinia.android.quicksearch

/**
 * Supplies the options of the quick search in the main screen; each app gives its own.
 */
abstract class QuickSearchManager {
    abstract fun getQuickSearchManagerOptions(): QuickSearchManagerOptions
}
