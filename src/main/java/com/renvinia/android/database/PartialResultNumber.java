/*
 * Adds one integer key to a movie result, defaulting to 0, and a comparator that orders results by
 * it in ascending order, smallest first.
 */
package com.renvinia.android.database;

import java.util.Comparator;

public class PartialResultNumber extends PartialResultMovies
{
	private int mNumber;

	public PartialResultNumber(int theId)
	{
		super(theId);
	}

	public int getNumber()
	{
		return mNumber;
	}

	public void setNumber(int theNumber)
	{
		mNumber = theNumber;
	}
	
	
	public static final Comparator<PartialResultNumber> COMPARATOR_NUMBER = new Comparator<PartialResultNumber>() {
		@Override
        public int compare(PartialResultNumber lhs, PartialResultNumber rhs) {
	        return lhs.getNumber() - rhs.getNumber();
            
        }
	};
}
