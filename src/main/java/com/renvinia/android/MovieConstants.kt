/*
 * Holds one compile-time integer constant, CORE_DATA_REVISION, whose value is 5.
 */
package com.renvinia.android

class MovieConstants {
	companion object {
		const val CORE_DATA_REVISION: Int = 5

	}
}
