/*
 * Wraps one ManageCollectionsActivity subclass; as a data class, it compares by it.
 */
package com.renvinia.android.managecollections

data class ManageCollectionsActivityInput(val manageCollectionsClass: Class<out ManageCollectionsActivity>)
