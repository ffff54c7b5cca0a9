package com.renvinia.android.main

import com.renvinia.R
import com.renvinia.android.entity.SubCollectionBase
import com.renvinia.android.managecollections.NewOrRenameCollectionFragment

/**
 * Dialog of the collections list (CollectionsFragment) that renames a collection, or adds one when
 * no existing collection is set. The dialog itself is NewOrRenameCollectionFragment; subclasses
 * supply the storage.
 */
abstract class RenameCollectionFragment : NewOrRenameCollectionFragment() {

    abstract fun insertNewCollection(): SubCollectionBase?

    abstract fun getSubCollectionList(): List<SubCollectionBase>

    override fun getLayoutResourceId(): Int = R.layout.fragment_collection_rename

    override fun getSubCollections(): List<SubCollectionBase> = getSubCollectionList()

    override fun insertNewSubCollection(): SubCollectionBase = insertNewCollection()!!
}
