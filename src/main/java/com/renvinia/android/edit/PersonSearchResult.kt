package com.renvinia.android.edit

import java.io.Serializable

/**
 * One person found by a cast / crew search, or typed in by the user (coreId 0). Passed back to the
 * edit screen as a result extra, hence Serializable.
 */
open class PersonSearchResult(val coreId: Int, val displayName: String?, val sortName: String?) : Serializable
