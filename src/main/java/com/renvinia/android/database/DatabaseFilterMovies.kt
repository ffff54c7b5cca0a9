/*
 * Movie filter type that adds nothing to DatabaseFilter and passes every constructor argument
 * straight through.
 */
package com.renvinia.android.database

import com.renvinia.android.enums.CollectionStatus

class DatabaseFilterMovies(collectionStatuses: Set<CollectionStatus>, searchString: String?, collectionHash: String, filter: LookUpItemFilter?) :
    DatabaseFilter(collectionStatuses, searchString, collectionHash, filter)
{

}
