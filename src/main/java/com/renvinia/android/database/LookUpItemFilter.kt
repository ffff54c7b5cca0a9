package com.renvinia.android.database

/**
 * Limits a DatabaseFilter to the collectibles linked to one look-up item; subclasses say which
 * kind of item. Filters with the same id hash alike, as DatabaseFilter compares them by id.
 */
open class LookUpItemFilter(val lookUpItemId: Int)
{
    override fun hashCode(): Int
    {
        return lookUpItemId
    }
}
