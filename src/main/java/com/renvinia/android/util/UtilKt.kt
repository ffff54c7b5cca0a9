/*
 * Coroutine exception handler that prints each uncaught throwable and rethrows it in debug builds.
 */
package com.renvinia.android.util

import com.renvinia.android.CLZApplication
import kotlinx.coroutines.CoroutineExceptionHandler

val genericCoroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
    println("CoroutineExceptionHandler got $throwable")

    if (CLZApplication.DEBUG) {
        throw throwable
    }
}
