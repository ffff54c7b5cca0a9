package com.renvinia.android

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Objects that live as long as the application.
 */
object AppContainer {
    /** For work that must outlive any screen; a failing job does not cancel the others. */
    @JvmStatic
    val applicationIoScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}
