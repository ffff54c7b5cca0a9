package com.renvinia.android.add

/**
 * Outcome of adding one search result.
 */
enum class AddResultCode {
    NONE,
    WAIT_FOR_USER_INPUT,
    DB_LIMIT,
    INTERNAL_ERROR
}
