/*
 * Pairs an EditBaseFragment subclass with a tab title string.
 */
package com.renvinia.android.edit

data class EditTabInfo (val fragmentClass: Class<out EditBaseFragment>, val tabTitle: String)
