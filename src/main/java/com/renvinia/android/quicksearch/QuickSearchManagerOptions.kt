package com.renvinia.android.quicksearch

/**
 * Options of the quick search: how many results it shows at most.
 */
data class QuickSearchManagerOptions(val maxNumberOfResults: Int = DEFAULT_MAX_NUMBER_OF_RESULTS) {
    companion object {
        const val DEFAULT_MAX_NUMBER_OF_RESULTS = 5
    }
}
