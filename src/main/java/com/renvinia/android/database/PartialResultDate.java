/*
 * Adds year, month and day to a movie result, each defaulting to 0, with one ascending comparator
 * per component.
 */
package com.renvinia.android.database;

import java.util.Comparator;

public class PartialResultDate extends PartialResultMovies
{
	private int mYear;
	private int mMonth;
	private int mDay;

	public PartialResultDate(int theId)
	{
		super(theId);
	}
	
	public int getYear()
	{
		return mYear;
	}

	public void setYear(int theYear)
	{
		mYear = theYear;
	}

	public int getMonth()
	{
		return mMonth;
	}

	public void setMonth(int theMonth)
	{
		mMonth = theMonth;
	}

	public int getDay()
	{
		return mDay;
	}

	public void setDay(int theDay)
	{
		mDay = theDay;
	}
	
	
	/**
	 * Orders by year alone, returning lhs minus rhs: 1999 against 2004 gives -5, so 1999 sorts
	 * first. Equal years stay tied, so ordering by a full date needs month and day applied for
	 * those.
	 */
	public static final Comparator<PartialResultDate> COMPARATOR_YEAR = new Comparator<PartialResultDate>() {
		@Override
        public int compare(PartialResultDate lhs, PartialResultDate rhs) {
	        return lhs.getYear() - rhs.getYear();
            
        }
	};
	public static final Comparator<PartialResultDate> COMPARATOR_MONTH = new Comparator<PartialResultDate>() {
		@Override
        public int compare(PartialResultDate lhs, PartialResultDate rhs) {
	        return lhs.getMonth() - rhs.getMonth();
            
        }
	};
	public static final Comparator<PartialResultDate> COMPARATOR_DAY = new Comparator<PartialResultDate>() {
		@Override
        public int compare(PartialResultDate lhs, PartialResultDate rhs) {
	        return lhs.getDay() - rhs.getDay();
            
        }
	};
}
