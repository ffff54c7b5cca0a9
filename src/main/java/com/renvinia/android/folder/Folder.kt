/*
 * Base class for pickable folders whose subclasses turn a list of collectible ids into a
 * FolderDataSet. The data set holds sorted items, optional titled sections and an optional none
 * item. It supports lookup by display name and by contained collectible id.
 */
package com.renvinia.android.folder

import com.renvinia.android.database.Database
import com.renvinia.android.fragment.IPickItem
import gnu.trove.list.TIntList

abstract class Folder(
	val folderIdentifier: String,
	val folderTitle: String,
	val folderItemName: String, // item title, so for format would be "Format"
	val folderItemNamePlural: String // item name, so for format would be "Formats"
) : IPickItem {

	/**
	 * Every subclass shown uses this form: the folder title doubles as the singular item name, and
	 * folderTitlePlural becomes the plural.
	 */
	constructor(
		folderIdentifier: String,
		folderTitle: String,
		folderTitlePlural: String
	) : this(
		folderIdentifier = folderIdentifier,
		folderTitle = folderTitle,
		folderItemName = folderTitle,
		folderItemNamePlural = folderTitlePlural
	)

	open fun folderItemsHaveSortNames(): Boolean {
		return false
	}

	/**
	 * Subclasses run their database query here; being suspend, it must be called from a coroutine.
	 */
	abstract suspend fun getFolderItemDataSetForCollectibleIds(database: Database, ascending: Boolean, collectibleIds: TIntList): FolderDataSet

	override val identifier: String
		get() = folderIdentifier

	override val title: String
		get() = folderTitle

	class FolderDataSet(
		val noneFolderItem: NoneFolderItem?,
		val folderItemSectionSet: FolderItemSectionSet,
		val collectibleIds: TIntList
	) {

		val folderItems: List<FolderItem>
			get() = folderItemSectionSet.sortedFolderItems

		/**
		 * Built on the first name lookup. A null displayName is keyed as the empty string. On a
		 * duplicate name the later put wins, so the none item replaces a sorted item with the same
		 * name.
		 */
		private val folderItemMap: Map<String, FolderItem> by lazy {
			buildMap {
				for (item in folderItemSectionSet.sortedFolderItems) {
					put(item.displayName.orEmpty(), item)
				}
				noneFolderItem?.let { none ->
					put(none.displayName.orEmpty(), none)
				}
			}
		}

		fun getFolderItemWithName(name: String?): FolderItem? {
			if (name == null) return null
			return folderItemMap.get(name)
		}

		/**
		 * A none item holding zero collectibles counts as absent.
		 */
		fun hasNoneFolder(): Boolean {
			return noneFolderItem != null && noneFolderItem.numberOfCollectibles() > 0
		}

		/**
		 * Scans in sorted order and skips the none item, so a collectible held only there yields
		 * null.
		 */
		fun getFirstFolderItemContaining(collectibleId: Int): FolderItem? {
			for (folderItem in folderItemSectionSet.sortedFolderItems) {
				if (folderItem.containsCollectible(collectibleId)) {
					return folderItem
				}
			}
			return null
		}
	}

	class FolderItemSectionSet(
		val sectionedFolderItems: List<FolderItemSection>?,
		val sortedFolderItems: List<FolderItem>
	)

	class FolderItemSection(
		val sectionTitle: String,
		val folderItems: List<FolderItem>
	)
}
