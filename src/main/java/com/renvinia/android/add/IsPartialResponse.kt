/*
 * Holds two flags for a response: whether it failed and whether it is partial.
 */
package com.renvinia.android.add

data class IsPartialResponse(
	val isError: Boolean,
	val isPartial: Boolean
)
