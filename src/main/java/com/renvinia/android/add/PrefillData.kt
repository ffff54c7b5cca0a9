package com.renvinia.android.add

import java.io.Serializable

/**
 * Values to prefill into collectibles being added. Each app supplies its own subclass; it travels
 * back from the pre-fill screen as a serializable intent extra.
 */
abstract class PrefillData : Serializable
