/*
 * Describes a query filter by collection statuses, search text, collection hash and an optional
 * lookup-item filter, with value equality so filters can be compared. noFilter and
 * justCollectionHash build filters that keep every status and an empty search.
 */
package com.renvinia.android.database

import com.renvinia.android.enums.CollectionStatus

open class DatabaseFilter(
    val collectionstatuses: Set<CollectionStatus>,
    val searchString: String?,
    val collectionHash: String,
    val lookUpItemIdFilter: LookUpItemFilter?)
{
    override fun equals(other: Any?): Boolean
    {
        if (other !is DatabaseFilter)
        {
            return false
        }
        // The lookup filters are compared only by lookUpItemId, and the is check lets subclass
        // instances equal a plain DatabaseFilter with the same values.
        if (collectionstatuses != other.collectionstatuses
            || searchString != other.searchString
            || collectionHash != other.collectionHash
            || lookUpItemIdFilter?.lookUpItemId != other.lookUpItemIdFilter?.lookUpItemId)
        {
            return false
        }

        return true
    }

    override fun hashCode(): Int
    {
        var result = collectionstatuses.hashCode()
        result = 31 * result + (searchString?.hashCode() ?: 0)
        result = 31 * result + collectionHash.hashCode()
        result = 31 * result + (lookUpItemIdFilter?.hashCode() ?: 0)
        return result
    }

    companion object
    {
        val noFilter : DatabaseFilter = DatabaseFilter(CollectionStatus.allStatuses(), "", "", null)

        fun justCollectionHash(databaseFilter: DatabaseFilter): DatabaseFilter
        {
            // Keeps only the collection hash of the given filter and resets all other criteria.
            return DatabaseFilter(CollectionStatus.allStatuses(), "", databaseFilter.collectionHash, null)
        }
    }
}
