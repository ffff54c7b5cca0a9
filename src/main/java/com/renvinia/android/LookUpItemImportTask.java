package com.renvinia.android;

import android.os.AsyncTask;
import android.util.Log;

import com.renvinia.android.database.Database;
import com.renvinia.android.roboguice.LookUpItemParserConfigInterface;
import com.renvinia.android.util.VTDHelp;
import com.ximpleware.BookMark;
import com.ximpleware.VTDNav;

import java.io.File;
import java.util.List;

/**
 * Imports the pick-list items of a desktop export: for every configured list tag, each item is
 * looked up by name and inserted when it is not there yet.
 */
public class LookUpItemImportTask extends AsyncTask<Void, Void, Boolean>
{
	private static final String LOG = LookUpItemImportTask.class.getName();

	public interface OnLookUpItemImportCompleteListener
	{
		void onLookUpItemImportComplete(boolean pSucceeded);
	}

	private final String mXMLPath;
	private final OnLookUpItemImportCompleteListener mListener;
	private final Database mDatabase;
	private final LookUpItemParserConfigInterface mParserConfigInterface;

	public LookUpItemImportTask(String pXMLPath, OnLookUpItemImportCompleteListener pListener, Database pDatabase, LookUpItemParserConfigInterface pParserConfigInterface)
	{
		super();

		mXMLPath = pXMLPath;
		mListener = pListener;
		mDatabase = pDatabase;
		mParserConfigInterface = pParserConfigInterface;
	}

	/**
	 * A missing or unreadable file, or a missing parser config, fails the import. A list tag that
	 * the file does not have is skipped.
	 */
	@Override
	protected Boolean doInBackground(Void... params)
	{
		if (mXMLPath == null || mParserConfigInterface == null) {
			return false;
		}

		BookMark rootBookMark = VTDHelp.rootBookMarkForXmlFile(new File(mXMLPath));
		VTDNav nav = VTDHelp.getNavigatorAtBookMark(rootBookMark);
		if (nav == null) {
			Log.e(LOG, "Could not read the lookup item XML at " + mXMLPath);
			return false;
		}

		List<LookUpItemParserConfig> configs = mParserConfigInterface.getLookUpItemParserConfigs();
		for (LookUpItemParserConfig config : configs) {
			if (isCancelled()) {
				return false;
			}
			rootBookMark.setCursorPosition();
			VTDHelp.lookupItemListForTag(nav, config.getMainTagName(), config.getSubTagName(), config.getClazz(), mDatabase);
		}

		return true;
	}

	@Override
	protected void onPostExecute(Boolean pSucceeded)
	{
		if (mListener != null) {
			mListener.onLookUpItemImportComplete(pSucceeded != null && pSucceeded);
		}
	}
}
