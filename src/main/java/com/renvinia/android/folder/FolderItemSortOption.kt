package com.renvinia.android.folder

/**
 * Sort options for folder items, each with a string identifier.
 */
enum class FolderItemSortOption(val identifier: String) {
	DEFAULT("default"),
	QUANTITY("quantity");

	companion object {

		@JvmStatic
		fun getFolderSortOptionForIdentifier(identifier: String): FolderItemSortOption {
			// Unknown identifiers fall back to DEFAULT; for example, "price" yields DEFAULT.
			val folderSortOption: FolderItemSortOption? = entries.firstOrNull { it.identifier == identifier }
			return folderSortOption ?: DEFAULT
		}
	}
}
