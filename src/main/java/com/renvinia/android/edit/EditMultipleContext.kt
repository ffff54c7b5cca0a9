package com.renvinia.android.edit

import com.renvinia.android.AppConstants
import com.renvinia.android.database.Database
import com.renvinia.android.picklists.PickListInfoProvider

/**
 * What the fields of an edit-multiple screen for collectibles of type T are set up with.
 */
class EditMultipleContext<T>(
    val appConstants: AppConstants,
    val database: Database,
    val pickListInfoProvider: PickListInfoProvider
)
