package com.renvinia.android.edit;

/**
 * values passed into an edit screen to prefill its fields
 */
public class EditPrefillValuesMovies extends EditPrefillValues {

	private String mTitle;
	private String mBarcode;

	/**
	 * Either value may be null; each is stored and returned as given.
	 */
	public EditPrefillValuesMovies(String title, String barcode) {
		mTitle = title;
		mBarcode = barcode;
	}

	public String getBarcode() {
		return mBarcode;
	}

	public String getTitle() {
		return mTitle;
	}
}
