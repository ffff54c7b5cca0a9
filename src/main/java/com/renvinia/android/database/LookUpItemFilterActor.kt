/*
 * Actor lookup-item filter, defined entirely by the lookUpItemId handed to LookUpItemFilter.
 */
package com.renvinia.android.database

class LookUpItemFilterActor(lookUpItemId: Int) : LookUpItemFilter(lookUpItemId)
