/*
 * Adds one free-text key to a movie result, and a comparator that orders results by that key
 * through the shared alphanumeric comparator.
 */
package com.renvinia.android.database;

import java.util.Comparator;

public class PartialResultString extends PartialResultMovies
{
	private String mString;

	public PartialResultString(int theId)
	{
		super(theId);
	}

	public String getString()
	{
		return mString;
	}

	public void setString(String theString)
	{
		mString = theString;
	}
	
	public static final Comparator<PartialResultString> COMPARATOR_STRING = new Comparator<PartialResultString>() {
		@Override
        public int compare(PartialResultString lhs, PartialResultString rhs) {
	        return ALPHA_NUM_COMPARATOR.compare(lhs.getString(), rhs.getString());
        }
	};

}
