package com.renvinia.android.add

import java.io.Serializable

/**
 * Options handed to the pre-fill screen as a serializable intent extra; each app subclasses it.
 */
abstract class PrefillActivityOptions : Serializable
