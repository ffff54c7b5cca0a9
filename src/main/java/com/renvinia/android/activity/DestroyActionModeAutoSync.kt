/*
 * Delegates to the activity's tryAutoSync and returns whatever that call returns.
 */
package com.renvinia.android.activity

suspend fun MainLayoutActivity.destroyActionModeAutoSync() = tryAutoSync()
