/*
 * Models one folder entry: display and sort names, the ids of the collectibles it holds, and
 * cached normalized forms of both names. The normalized names drive the section letters, text
 * filtering and the alphanumeric comparator. The comparator reads the cached sort-name field
 * directly, so getNormalizedSortName has to run on each item before sorting.
 */
package com.renvinia.android.folder

import com.renvinia.AlphaNumComparator
import com.renvinia.CLZStringUtils
import gnu.trove.list.TIntList
import gnu.trove.list.array.TIntArrayList
import java.util.Locale

open class FolderItem(
	val displayName: String?,
	val sortTitle: String?,
	private var mNormalizedDisplayName: String?,
	private var mNormalizedSortName: String?
) {

	constructor(
		displayName: String?,
		sortTitle: String?
	) : this(
		displayName = displayName,
		sortTitle = sortTitle,
		mNormalizedDisplayName = null,
		mNormalizedSortName = null
	)

	/**
	 * Each instance starts with its own empty list; it is open so subclasses can supply a
	 * different one.
	 */
	open var collectibleIds: TIntList = TIntArrayList()

	/**
	 * Takes the first character of the normalized display name, uppercased with Locale.ROOT so the
	 * device locale cannot change it; for example, a name normalized to "star wars" gives "S", and
	 * an empty name gives an empty section.
	 */
	val displayNameSection: String by lazy {
		val name = getNormalizedDisplayName()
		if (name.isNotEmpty()) {
			name.substring(0, 1).uppercase(Locale.ROOT)
		} else {
			""
		}
	}

	/**
	 * Same rule as the display section, applied to the normalized sort name, which itself falls
	 * back to the display name.
	 */
	val sortNameSection: String by lazy {
		val name = getNormalizedSortName()
		if (name.isNotEmpty()) {
			name.substring(0, 1).uppercase(Locale.ROOT)
		} else {
			""
		}
	}

	open fun containsCollectible(collectibleId: Int): Boolean {
		return this.collectibleIds.contains(collectibleId)
	}

	fun addCollectible(collectibleId: Int) {
		collectibleIds.add(collectibleId)
	}

	fun numberOfCollectibles(): Int {
		return collectibleIds.size()
	}

	/**
	 * Null names become empty strings in the stub.
	 */
	val stub: FolderItemStub
		get() = FolderItemStub(displayName.orEmpty(), sortTitle.orEmpty())

	// Falls back to the display name when there is no sort title
	fun getNormalizedSortName(): String {
		// Computed once per item; an empty result is cached as well, so later calls skip
		// normalization.
		if (mNormalizedSortName == null) {
			mNormalizedSortName = if (!sortTitle.isNullOrEmpty()) {
				CLZStringUtils.normalizeForSearchingAndSortingNotNull(sortTitle)
			} else if (!displayName.isNullOrEmpty()) {
				CLZStringUtils.normalizeForSearchingAndSortingNotNull(displayName)
			} else {
				""
			}
		}
		return mNormalizedSortName!!
	}

	fun getNormalizedDisplayName(): String {
		if (mNormalizedDisplayName == null) {
			mNormalizedDisplayName = if (!displayName.isNullOrEmpty()) {
				CLZStringUtils.normalizeForSearchingAndSortingNotNull(displayName)
			} else {
				""
			}
		}

		return mNormalizedDisplayName!!
	}

	companion object {
		fun filteredFolderItems(
			input: List<FolderItem>,
			folderItemFilterString: String,
			useSortName: Boolean
		): List<FolderItem> {
			// The filter text uses the searching-only normalization, while item names use the
			// searching-and-sorting variant. A filter that normalizes to empty returns the input
			// list unchanged.
			val matchString = CLZStringUtils.normalizeForSearchingNotNull(folderItemFilterString)
			if (matchString.isEmpty()) {
				return input
			}

			if (useSortName) {
				return input.filter { it.getNormalizedSortName().contains(matchString) }
			} else {
				return input.filter { it.getNormalizedDisplayName().contains(matchString) }
			}
		}

		/**
		 * Both names are set to the given name, and the item reports holding no collectible
		 * whatever ids are added.
		 */
		fun getDummyFolderItemWithName(name: String): FolderItem {
			return DummyFolderItem(name, name)
		}

		/**
		 * The direction is fixed when the comparator is built; descending order just swaps the
		 * operands.
		 */
		fun comparatorForDirection(ascending: Boolean): Comparator<FolderItem> {
			val comparator = AlphaNumComparator()
			return Comparator<FolderItem> { o1, o2 ->
				if (ascending) {
					comparator.compare(o1!!.mNormalizedSortName, o2!!.mNormalizedSortName)
				} else {
					comparator.compare(o2!!.mNormalizedSortName, o1.mNormalizedSortName)
				}
			}
		}
	}

	private class DummyFolderItem(displayName: String, sortName: String) : FolderItem(displayName, sortName) {
		override fun containsCollectible(collectibleId: Int): Boolean = false
	}
}
