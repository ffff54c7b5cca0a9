package com.renvinia.android.folder;

/**
 * Groups items by a boolean field. The sort keys "a" and "b" put Movie before TV Series, whatever
 * the display names are.
 */
public class IsTvSeriesFolder extends DBFieldBooleanFolder {

	public IsTvSeriesFolder(String displayName, String rootName, String id) {
		super(displayName, rootName, id);
	}

	@Override
	protected String falseDisplayName() {
		return "Movie";
	}

	@Override
	protected String falseSortName() {
		return "a";
	}

	@Override
	protected String trueDisplayName() {
		return "TV Series";
	}

	@Override
	protected String trueSortName() {
		return "b";
	}
}
