/*
 * Mutable holder pairing a link URL with its description, both defaulting to empty.
 */
package com.renvinia.android.edit

data class LinkProxy(var url: String = "", var description: String = "")
