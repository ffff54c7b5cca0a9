/*
 * Holds the lightweight per-row data for a result list: a fixed id, plus a cover path, image
 * resource, cell text and front-cover size set after construction. Subclasses add sortable fields.
 * The static helpers turn a collection of results into their ids, in iteration order.
 */
package com.renvinia.android.database;

import com.renvinia.AlphaNumComparator;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import java.util.List;

public class PartialResult
{
	/**
	 * Shared by the subclasses' string comparators, so one comparator instance serves every sort.
	 */
	static final AlphaNumComparator ALPHA_NUM_COMPARATOR = new AlphaNumComparator();

	private final int mId;
	private String mFullCoverPath = "";
	private int mImageResource = 0;
	
	String mCellField = "";
	
	private int mFrontCoverWidth, mFrontCoverHeight;

	public PartialResult(int theId)
	{
		mId = theId;
	}

	public String getFullCoverPath()
	{
		return mFullCoverPath;
	}

	public void setFullCoverPath(String theFullCoverPath)
	{
		mFullCoverPath = theFullCoverPath;
	}

	public int getId()
	{
		return mId;
	}

	public int getImageResource()
	{
		return mImageResource;
	}

	public void setImageResource(int theImageResource)
	{
		mImageResource = theImageResource;
	}
	
	public String getCellField()
	{
		return mCellField;
	}

	public void setCellField(String theCellField)
	{
		mCellField = theCellField;
	}
	
	/**
	 * Accepts any Iterable and returns the ids in iteration order, keeping duplicates; a null
	 * input yields an empty list rather than null. Example: results with ids 7, 3, 7 give [7, 3,
	 * 7].
	 */
	public static TIntList getIdListFromPartialResults(Iterable<PartialResult> resultList) {
		if(resultList == null) {
			return new TIntArrayList();
		}
		
		final TIntList idList = new TIntArrayList();
		for(PartialResult pr : resultList) {
			idList.add(pr.getId());
		}
		
		return idList;
	}

	 /**
	  * Array counterpart of the list helper. A null list gives a zero-length array, and a null
	  * element throws NullPointerException.
	  */
	 public static int[] getIdArrayFromPartialResults(List<PartialResult> thePartialResultList)
     {
		 if(thePartialResultList == null) {
			 return new int[0];
		 }
		 
	     int[] ids = new int[thePartialResultList.size()];
	     for (int i = 0 ; i < thePartialResultList.size() ; i++)
	     {
	    	 PartialResult lPartialResult = thePartialResultList.get(i);
	    	 ids[i] = lPartialResult.mId;
	     }

	     return ids;
     }

	public void setFrontCoverWidth(int theFrontCoverWidth)
	{
		mFrontCoverWidth = theFrontCoverWidth;
	}

	public void setFrontCoverHeight(int theFrontCoverHeight)
	{
		mFrontCoverHeight = theFrontCoverHeight;
	}

	public String getDingen()
	{
		return "";
	}
	
	public String getDisplayCoverPath()
	{
		return getFullCoverPath();
	}

	public int getDisplayCoverWidth()
	{
		return mFrontCoverWidth;
	}

	public int getDisplayCoverHeight()
	{
		return mFrontCoverHeight;
	}
}
