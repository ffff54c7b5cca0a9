/*
 * Orders folder items by name or by collectible count, and groups them under a "#" section and one
 * section per letter A to Z. sortAndMakeSections first sorts ascending through sortAlphabetically.
 * It then puts each item in the bucket for its section key, drops empty buckets and flattens the
 * rest, so the flat list and the section list share one order. The section titles and their index
 * map are built lazily once and shared by every call.
 */
package com.renvinia.android.folder

import com.renvinia.AlphaNumComparator

class FolderItemSorter {

	companion object {

		private val alphaNumComparator = AlphaNumComparator()

		/**
		 * Holds 27 titles: "#" at index 0, then 'A'.code plus the loop index, so loop index 2
		 * gives "C" at position 3.
		 */
		private val alphabetSectionTitles: List<String> by lazy {
			val alphabet = ArrayList<String>()
			alphabet.add("#")
			for (index in 0..25) {
				alphabet.add('A'.code.plus(index).toChar().toString())
			}
			alphabet
		}

		/**
		 * Maps each title to its position, for example "C" to 3, so a section's bucket is found
		 * without searching the list.
		 */
		private val alphabetSectionMap: Map<String, Int> by lazy {
			val map = LinkedHashMap<String, Int>()
			alphabetSectionTitles.forEachIndexed { index, s ->
				map[s] = index
			}
			map
		}

		@JvmStatic
		fun sortAlphabetically(input: Collection<FolderItem>, ascending: Boolean, useDisplayNames: Boolean): List<FolderItem> {

			// Descending order swaps the comparator's arguments instead of reversing the result.
			// sortedWith is stable, so items that compare equal keep their input order.
			if (useDisplayNames) {
				return if (ascending) {
					input.sortedWith { item1, item2 ->
						alphaNumComparator.compare(item1.getNormalizedDisplayName(), item2.getNormalizedDisplayName())
					}
				} else {
					input.sortedWith { item1, item2 ->
						alphaNumComparator.compare(item2.getNormalizedDisplayName(), item1.getNormalizedDisplayName())
					}
				}
			} else {
				return if (ascending) {
					input.sortedWith { item1, item2 ->
						alphaNumComparator.compare(item1.getNormalizedSortName(), item2.getNormalizedSortName())
					}
				} else {
					input.sortedWith { item1, item2 ->
						alphaNumComparator.compare(item2.getNormalizedSortName(), item1.getNormalizedSortName())
					}
				}
			}
		}

		@JvmStatic
		fun sortByQuantity(input: Collection<FolderItem>, ascending: Boolean): List<FolderItem> {

			return if (ascending) {
				input.sortedWith { item1, item2 ->
					item1.numberOfCollectibles() - item2.numberOfCollectibles()
				}
			} else {
				input.sortedWith { item1, item2 ->
					item2.numberOfCollectibles() - item1.numberOfCollectibles()
				}
			}
		}

		@JvmStatic
		fun sortAndMakeSections(input: Collection<FolderItem>, useDisplayNames: Boolean): FolderItemSectionResult {

			val sortedFolderItemList = sortAlphabetically(input, true, useDisplayNames)

			val folderItemsGroupedBySection = ArrayList<MutableList<FolderItem>>()
			for (i in alphabetSectionTitles.indices) {
				folderItemsGroupedBySection.add(ArrayList())
			}

			for (folderItem in sortedFolderItemList) {
				val section = if (useDisplayNames) folderItem.displayNameSection else folderItem.sortNameSection
				// Any key not among the 27 titles falls into "#".
				val sectionIndex = alphabetSectionMap[section] ?: 0 // # is at index 0

				folderItemsGroupedBySection[sectionIndex].add(folderItem)
			}

			val folderItemSections = ArrayList<Folder.FolderItemSection>()
			for (i in folderItemsGroupedBySection.indices) {
				val itemsForSection = folderItemsGroupedBySection[i]
				if (itemsForSection.isNotEmpty()) {
					folderItemSections.add(Folder.FolderItemSection(alphabetSectionTitles[i], itemsForSection))
				}
			}

			val folderItemsResult = ArrayList<FolderItem>()
			for (folderItemSection in folderItemSections) {
				folderItemsResult.addAll(folderItemSection.folderItems)
			}

			return FolderItemSectionResult(folderItemSections, folderItemsResult)
		}

	}
}
