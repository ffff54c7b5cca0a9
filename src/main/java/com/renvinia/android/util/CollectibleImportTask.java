package com.renvinia.android.util;

import android.os.AsyncTask;
import android.util.Log;

import com.renvinia.android.CLZApplication;
import com.renvinia.android.database.Database;
import com.renvinia.android.entity.Collectible;
import com.renvinia.android.iap.License;
import com.renvinia.android.roboguice.CollectibleParserConfigInterface;
import com.ximpleware.BookMark;
import com.ximpleware.NavException;
import com.ximpleware.VTDNav;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

/**
 * Imports the collectibles of a desktop export: every collectible element of every file is read
 * into a new collectible and stored with its cover, replacing a stored collectible with the same id. In free mode
 * the import stops at the free-mode limit. Progress is the number of collectibles imported so far.
 */
public class CollectibleImportTask extends AsyncTask<Void, Integer, Boolean>
{
	private static final String LOG = CollectibleImportTask.class.getSimpleName();

	public interface OnCollectibleImportCompleteListener
	{
		void onCollectibleImportComplete(boolean pSucceeded);

		void onCollectibleImportProgess(int pProgress);
	}

	private final List<File> mFiles;
	private final OnCollectibleImportCompleteListener mListener;
	private final CollectibleParserConfigInterface mConfig;

	/**
	 * The license the import runs under; set before execute.
	 */
	public License mCurrentLicense;

	public CollectibleImportTask(List<File> pFiles, OnCollectibleImportCompleteListener pListener, CollectibleParserConfigInterface pConfig)
	{
		super();
		mFiles = pFiles;
		mListener = pListener;
		mConfig = pConfig;
	}

	@Override
	protected Boolean doInBackground(Void... params)
	{
		if (mFiles == null || mConfig == null) {
			return false;
		}

		final Database database = mConfig.getDatabase();
		final boolean limitToFreeMode = mCurrentLicense != null && mCurrentLicense.isInFreeMode()
				&& !mCurrentLicense.isSubscribed() && !mCurrentLicense.isGrandfathered();
		final int freeModeMaxCollectibles = CLZApplication.getInstance().getAppConstants().getFreeModeMaxCollectibles();

		int imported = 0;
		for (File file : mFiles) {
			if (isCancelled()) {
				return false;
			}

			BookMark rootBookMark = VTDHelp.rootBookMarkForXmlFile(file);
			VTDNav nav = VTDHelp.getNavigatorAtBookMark(rootBookMark);
			if (nav == null) {
				Log.e(LOG, "Could not read " + file);
				return false;
			}
			if (!VTDHelp.toFC(nav, mConfig.getCollectibleListTagName()) || !VTDHelp.toFC(nav, mConfig.getCollectibleTagName())) {
				continue;
			}

			do {
				if (isCancelled()) {
					return false;
				}
				if (limitToFreeMode && database.getTotalNumberOfCollectibles() >= freeModeMaxCollectibles) {
					Log.i(LOG, "Free mode limit reached, import stopped");
					return true;
				}

				BookMark collectibleBookMark = new BookMark(nav);
				Collectible collectible;
				try {
					collectible = mConfig.parseCollectible(collectibleBookMark);
				} catch (NavException e) {
					Log.e(LOG, "Could not read a collectible in " + file, e);
					return false;
				}
				collectibleBookMark.setCursorPosition();

				if (!storeCollectible(database, collectible)) {
					return false;
				}

				imported++;
				publishProgress(imported);
			} while (VTDHelp.toNextSibling(nav));
		}

		return true;
	}

	@SuppressWarnings("unchecked")
	private boolean storeCollectible(Database database, Collectible collectible)
	{
		CLZApplication application = CLZApplication.getInstance();
		// The export's cover of a collectible is large/<id>.jpg, moved into the app's covers before this task runs.
		File cover = application.getFilePathHelper().getLargeCoverFileForID(collectible.getId());
		if (cover != null) {
			collectible.setFrontCoverLargePath(cover.getAbsolutePath());
		}
		Collectible existing = database.getCollectible(collectible.getId());
		if (existing != null) {
			// Its cover may be the file just sent under the same name.
			existing.setTransientLeaveTheCoversAloneExclamationMark(cover != null && cover.getAbsolutePath().equals(existing.getFrontCoverLargePath()));
			database.deleteCollectible(existing);
		}
		// The export names no collection: a collectible stays in its collection, a new one joins the current one.
		collectible.setSubCollection(existing != null ? existing.getSubCollection()
				: database.getSubCollectionForHash(application.getPrefs().getCurrentCollectionHash()));
		try {
			database.getDaoForClass((Class<Collectible>) collectible.getClass()).create(collectible);
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		collectible.performDelayedInserts();
		collectible.updateSearchFields(false);
		return true;
	}

	@Override
	protected void onProgressUpdate(Integer... values)
	{
		if (mListener != null && values.length > 0) {
			mListener.onCollectibleImportProgess(values[values.length - 1]);
		}
	}

	@Override
	protected void onPostExecute(Boolean pSucceeded)
	{
		if (mListener != null) {
			mListener.onCollectibleImportComplete(pSucceeded != null && pSucceeded);
		}
	}
}
