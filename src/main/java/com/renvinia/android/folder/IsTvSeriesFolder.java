/*
 * Folders items by the boolean field isTvSeries: false shows as Movie with sort key a, true as TV
 * Series with sort key b; the overrides repeat the constructor's strings.
 */
package com.renvinia.android.folder;

public class IsTvSeriesFolder extends DBFieldBooleanFolder {

	public IsTvSeriesFolder(String displayName, String rootName, String id) {
		super(id, displayName, rootName, "isTvSeries", "TV Series", "b", "Movie", "a");
	}

	protected String falseDisplayName() {
		return "Movie";
	}

	protected String falseSortName() {
		return "a";
	}

	protected String trueDisplayName() {
		return "TV Series";
	}

	protected String trueSortName() {
		return "b";
	}
}
