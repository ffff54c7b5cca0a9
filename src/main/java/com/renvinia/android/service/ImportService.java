/*
 * Bound service that imports a sync archive. It unzips a zip file into the temp directory, reads
 * the export's metadata, wipes the database and images for a replace sync, moves cover images into
 * the app's cover folder, then imports look-up items and collectibles. Each stage is an AsyncTask
 * whose onPostExecute starts the next: unzip, cleanUp, moveCovers, importLookUpItems,
 * importCollectibles. A failing stage sends IMPORT_ERROR and cancels itself, which stops the
 * chain. Stages share state through fields: the file lists found after unzipping, the parsed
 * metadata and the sync type. The caller binds, sets the handler, the parser configs and the
 * delete-fragment class, then calls one of the two start methods.
 */
package com.renvinia.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.renvinia.android.CLZApplication;
import com.renvinia.android.LookUpItemImportTask;
import com.renvinia.android.database.Database;
import com.renvinia.android.fragment.DeleteDatabaseWorkFragment;
import com.renvinia.android.iap.IapHelper;
import com.renvinia.android.roboguice.CollectibleParserConfigInterface;
import com.renvinia.android.roboguice.LookUpItemParserConfigInterface;
import com.renvinia.android.util.CollectibleImportTask;
import com.renvinia.android.util.FilePathHelper;
import com.renvinia.android.util.Prefs;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;
import com.ximpleware.BookMark;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import jarjar.org.apache.commons.lang3.StringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

public class ImportService extends Service
{
	private static final String LOG = "com.renvinia.android.service.ImportService";

	private enum ImportMethod
	{
		WIFI, ZIPFILE
	}

	/**
	 * Stage codes sent as Message.what to the calling activity's Handler. STARTING through
	 * COLLECTIBLES mark the stage being entered, and ERROR and DONE end a run.
	 */
	public static final int IMPORT_STARTING = 1;
	public static final int IMPORT_UNZIPPING = 2;
	public static final int IMPORT_CLEANUP = 3;
	public static final int IMPORT_MOVING_COVERS = 4;
	public static final int IMPORT_LOOKUPITEMS = 5;
	public static final int IMPORT_COLLECTIBLES = 6;
	public static final int IMPORT_ERROR = 7;
	public static final int IMPORT_DONE = 8;

	/**
	 * Returns this service instance, so a client bound in the same process can call the public
	 * methods directly.
	 */
	private final IBinder mBinder = new ImportServiceBinder();

	public class ImportServiceBinder extends Binder
	{
		public ImportService getService()
		{
			return ImportService.this;
		}
	}

	public enum SyncType
	{
		REPLACE,
		UPDATE
	}

	private Database mDatabase;
	private FilePathHelper mFilePathHelper;
	private Prefs mPrefs;
	private IapHelper mIapHelper;

	/**
	 * Set for each run by startImportWithFilePath, and deleted from disk by postImportCleanUp
	 * after a successful import.
	 */
	private String mZipFilePath;
	/**
	 * Filled by UnzipTask.onPostExecute with the non-directory files of the synch folder, minus
	 * the look-up data file. Its first entry supplies the metadata read by CleanUpTask.
	 */
	private List<File> mCollectibleFiles;
	/**
	 * Null when no file in the synch folder has "lookupdata" in its path.
	 */
	private String mLookUpItemXMLPath;

	private UnzipTask mUnzipTask;
	private MoveCoversTask mMoveCoversTask;
	private CleanUpTask mCleanUpTask;
	private CollectibleImportTask mCollectibleImportTask;
	private LookUpItemImportTask mLookUpItemImportTask;

	/**
	 * Cleared at the start of each run and set by CleanUpTask from the synctype element. Only
	 * REPLACE triggers deletion of the database and images.
	 */
	private SyncType mSyncType;
	private int mXMLVersion;
	private String mCollectionName;
	private String mDesktopAppVersion;
	private String mDesktopAppVariant;
	private String mImageResolution;
	/**
	 * Read from the totalcount metadata element and passed as the total with each progress
	 * callback. When the element is missing, it keeps its value from an earlier run, or 0 in a
	 * fresh service.
	 */
	private int mTotalCount;
	private int mInsertsCount;
	private int mUpdatesCount;
	private int mDeletesCount;

	private ImportMethod mImportMethod;
	private ImportServiceProgressListener mImportServiceProgressListener;

	private Handler mCallingAcitvityHandler;

	/**
	 * Instantiated with newInstance in every CleanUpTask constructor. It must therefore be set
	 * before cleanUp runs, and the class needs an accessible no-argument constructor.
	 */
	private Class<? extends DeleteDatabaseWorkFragment> mDeleteDatabaseWorkFragmentClass;

	private LookUpItemParserConfigInterface mLookUpItemParserConfigInterface;
	private CollectibleParserConfigInterface mCollectibleConfigProvider;

	public void setLookUpItemParserConfigInterface(LookUpItemParserConfigInterface lookUpItemParserConfigInterface)
	{
		this.mLookUpItemParserConfigInterface = lookUpItemParserConfigInterface;
	}

	public void setDeleteDatabaseWorkFragmentClass(Class<? extends DeleteDatabaseWorkFragment> deleteDatabaseWorkFragmentClass)
	{
		mDeleteDatabaseWorkFragmentClass = deleteDatabaseWorkFragmentClass;
	}

	public void setCollectibleConfigProvider(CollectibleParserConfigInterface collectibleConfigProvider)
	{
		mCollectibleConfigProvider = collectibleConfigProvider;
	}

	public void setImportServiceProgressListener(ImportServiceProgressListener pImportServiceProgressListener)
	{
		mImportServiceProgressListener = pImportServiceProgressListener;
	}

	@Override
	public void onCreate()
	{
		// Dependencies come from the application singleton once per service instance, before a
		// bound client can call any import method.
		mDatabase = CLZApplication.getInstance().getDatabase();
		mFilePathHelper = CLZApplication.getInstance().getFilePathHelper();
		mPrefs = CLZApplication.getInstance().getPrefs();
		mIapHelper = CLZApplication.getInstance().getIapHelper();

		super.onCreate();
	}

	/**
	 * True while any of the five stage tasks is in the RUNNING state. Tasks that are pending,
	 * finished or never created do not count.
	 */
	public boolean isRunning()
	{
		if ((mCleanUpTask != null) && (mCleanUpTask.getStatus() == AsyncTask.Status.RUNNING))
		{
			return true;
		}
		if ((mUnzipTask != null) && (mUnzipTask.getStatus() == AsyncTask.Status.RUNNING))
		{
			return true;
		}
		if ((mMoveCoversTask != null) && (mMoveCoversTask.getStatus() == AsyncTask.Status.RUNNING))
		{
			return true;
		}
		if ((mLookUpItemImportTask != null) && (mLookUpItemImportTask.getStatus() == AsyncTask.Status.RUNNING))
		{
			return true;
		}
		if ((mCollectibleImportTask != null) && (mCollectibleImportTask.getStatus() == AsyncTask.Status.RUNNING))
		{
			return true;
		}
		return false;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		super.onUnbind(intent);
		// Returning false means onRebind is not called when clients bind again.
		return false;
	}

	private void sendMessage(int pWhat)
	{
		// Without a handler, stages still run but report nothing.
		if (mCallingAcitvityHandler != null)
		{
			mCallingAcitvityHandler.sendEmptyMessage(pWhat);
		}
	}

	/**
	 * Requests cancellation of each stage task created so far; tasks that have already finished
	 * ignore it. A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the next
	 * stage is not started.
	 */
	public void cancel()
	{
		if(mCleanUpTask != null)
		{
			mCleanUpTask.cancel(true);
		}
		if(mUnzipTask != null)
		{
			mUnzipTask.cancel(true);
		}
		if(mMoveCoversTask != null)
		{
			mMoveCoversTask.cancel(true);
		}
		if(mLookUpItemImportTask != null)
		{
			mLookUpItemImportTask.cancel(true);
		}
		if(mCollectibleImportTask != null)
		{
			mCollectibleImportTask.cancel(true);
		}
	}

	public void startImportFromZip(File pZipFile)
	{
		mImportMethod = ImportMethod.ZIPFILE;
		if(mCallingAcitvityHandler != null)
		{
			mCallingAcitvityHandler.sendEmptyMessage(IMPORT_STARTING);
		}
		String tempPath = mFilePathHelper.getTempPath();
		// clean up temp dir
		try 
		{
			// Emptying the temp directory first keeps files from an earlier run out of the synch
			// folder listing. A failure to delete is only logged.
			FileUtils.deleteDirectory(new File(tempPath));
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}

		startImportWithFilePath(pZipFile.getAbsolutePath());
	}

	public void startImportFromWIFI(String pZipFilePath)
	{
		mImportMethod = ImportMethod.WIFI;
		// clean up temp dir
		String tempPath = mFilePathHelper.getTempPath();
		// The zip may already sit inside the temp directory, when its path contains the temp path.
		// Deleting the directory in that case would remove the zip before it is unzipped.
		if(!pZipFilePath.contains(tempPath))
		{
			try
			{
				FileUtils.deleteDirectory(new File(tempPath));
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		startImportWithFilePath(pZipFilePath);
	}

	private void startImportWithFilePath(String pZipFilePath)
	{
		Log.i(LOG, "Starting import with path: " + pZipFilePath);

		sendMessage(IMPORT_STARTING);
		mZipFilePath = pZipFilePath;
		// Clearing the sync type stops a value from an earlier run from triggering a database wipe
		// when this archive has no synctype element.
		mSyncType = null;

		unzip();
	}

	public void cleanUp()
	{
		Log.i(LOG, "Starting cleanup");

		sendMessage(IMPORT_CLEANUP);
		// Must run after UnzipTask has set mCollectibleFiles, because the task reads the first of
		// those files.
		mCleanUpTask = new CleanUpTask(mZipFilePath);
		mCleanUpTask.execute();
	}

	public void unzip()
	{
		Log.i(LOG, "Starting unzip");

		sendMessage(IMPORT_UNZIPPING);
		mUnzipTask = new UnzipTask(mZipFilePath);
		mUnzipTask.execute();
	}

	public void moveCovers()
	{
		Log.i(LOG, "Moving covers");

		sendMessage(IMPORT_MOVING_COVERS);
		mMoveCoversTask = new MoveCoversTask();
		mMoveCoversTask.execute();
	}

	public void importLookUpItems()
	{
		Log.i(LOG, "Importing lookupItems");

		sendMessage(IMPORT_LOOKUPITEMS);
		// Success hands over to importCollectibles, and failure ends the run with IMPORT_ERROR.
		mLookUpItemImportTask = new LookUpItemImportTask(mLookUpItemXMLPath, new LookUpItemImportTask.OnLookUpItemImportCompleteListener()
		{
			@Override
			public void onLookUpItemImportComplete(boolean pSucceeded)
			{
				if (pSucceeded)
				{
					importCollectibles();
				}
				else
				{
					sendMessage(IMPORT_ERROR);
				}
			}
		}, mDatabase, mLookUpItemParserConfigInterface);
		mLookUpItemImportTask.execute();
	}

	public void importCollectibles()
	{
		Log.i(LOG, "Importing collectibles");

		sendMessage(IMPORT_COLLECTIBLES);

		mCollectibleImportTask = new CollectibleImportTask(mCollectibleFiles, new CollectibleImportTask.OnCollectibleImportCompleteListener()
		{
			@Override
			public void onCollectibleImportComplete(boolean pSucceeded)
			{
				if (pSucceeded)
				{
					// Temp files and the zip are removed before DONE is sent, so a handler
					// reacting to DONE finds them already gone.
					postImportCleanUp();
					sendMessage(IMPORT_DONE);
				}
				else
				{
					sendMessage(IMPORT_ERROR);
				}
			}

			@Override
			public void onCollectibleImportProgess(int pProgress)
			{
				if(mImportServiceProgressListener != null)
				{
					// With a totalcount of 200 in the metadata, the listener gets pairs such as
					// (50, 200).
					mImportServiceProgressListener.onImportProgress(pProgress, mTotalCount);
				}
			}
		}, mCollectibleConfigProvider);
		// Assigned before execute, so the license is in place before the background work starts.
		mCollectibleImportTask.mCurrentLicense = mIapHelper.getLicense();
		mCollectibleImportTask.execute();
	}

	public void postImportCleanUp()
	{
		String tempPath = mFilePathHelper.getTempPath();
		
		try
		{
			// If deleteDirectory throws, the zip deletion is skipped. The boolean from File.delete
			// is ignored, so an undeletable zip stays without notice.
			FileUtils.deleteDirectory(new File(tempPath));
			
			if(StringUtils.isNotEmpty(mZipFilePath))
			{
				File zipFile = new File(mZipFilePath);
				zipFile.delete();
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}

	public Handler getCallingAcitvityHandler()
	{
		return mCallingAcitvityHandler;
	}

	public void setCallingAcitvityHandler(Handler pCallingAcitvityHandler)
	{
		// sendMessage posts every stage code through this handler, so they are delivered on the
		// handler's thread.
		mCallingAcitvityHandler = pCallingAcitvityHandler;
	}

	public interface ImportServiceProgressListener
	{
		void onImportProgress(int pProgress, int pTotal);
	}

	/**
	 * Second stage, run after unzipping. It parses the meta element of the first collectible file
	 * into the service fields. For REPLACE, it also wipes the database, the image directory and
	 * the Picasso cache, then hands over to moveCovers.
	 */
	private class CleanUpTask extends AsyncTask<Void, Void, Void>
	{
		private String mFilePath;

		private DeleteDatabaseWorkFragment mDeleteDatabaseWorkFragment;
		
		/**
		 * Runs on the thread calling cleanUp. A null fragment class makes newInstance throw
		 * NullPointerException here, which the catch does not handle.
		 */
		public CleanUpTask(String pFilePath)
		{
			super();

			mFilePath = pFilePath;

			try 
			{
				mDeleteDatabaseWorkFragment = mDeleteDatabaseWorkFragmentClass.newInstance();
			} 
			catch (IllegalAccessException | InstantiationException e) 
			{
				e.printStackTrace();
			}
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				long timeStarted = System.currentTimeMillis();

				VTDGen vtdGen = new VTDGen();
				// Metadata always comes from the first collectible file. An empty list throws here
				// and is swallowed by the catch below, leaving every metadata field at its
				// previous value, except the sync type, which each import starts without.
				vtdGen.parseFile(mCollectibleFiles.get(0).getAbsolutePath(), false);
				VTDNav vtdNav = vtdGen.getNav();
				// The cursor moves to meta, and the bookmark saves that position. Each field below
				// is searched among meta's children.
				vtdNav.toElement(VTDNav.FIRST_CHILD, "meta");
				BookMark bookMark = new BookMark(vtdNav);

				if (vtdNav.toElement(VTDNav.FIRST_CHILD, "synctype"))
				{
					int textIndex = vtdNav.getText();
					if (textIndex != -1)
					{
						String syncTypeStr = vtdNav.toString(textIndex);
						// The comparison ignores case: "FullExport" and "REPLACE" both map to
						// REPLACE, and "Update" maps to UPDATE.
						if (syncTypeStr.toLowerCase().equals("replace") || syncTypeStr.toLowerCase().equals("fullexport"))
						{
							mSyncType = SyncType.REPLACE;
						}
						else if(syncTypeStr.toLowerCase().equals("update"))
						{
							mSyncType = SyncType.UPDATE;
						}
						else
						{
							// An unknown sync type ends the import with IMPORT_ERROR.
							Log.e(LOG, "Cannot parse the sync type");
							sendMessage(IMPORT_ERROR);
							cancel(true);
							return null;
						}
					}
				}
				// Restoring is needed because a successful toElement leaves the cursor on that
				// child. Without it, the next FIRST_CHILD search would look inside synctype
				// instead of meta.
				bookMark.setCursorPosition();

				if (vtdNav.toElement(VTDNav.FIRST_CHILD, "xmlversion"))
				{
					int textIndex = vtdNav.getText();
					if (textIndex != -1)
					{
						String str = vtdNav.toString(textIndex);
						// A non-numeric value throws NumberFormatException, which the catch below
						// swallows. For example, an xmlversion of "abc" leaves the collection
						// name, app version and all counts at their old values.
						mXMLVersion = Integer.parseInt(str);
					}
				}
				bookMark.setCursorPosition();

				if (vtdNav.toElement(VTDNav.FIRST_CHILD, "collectionname"))
				{
					int textIndex = vtdNav.getText();
					if (textIndex != -1)
					{
						mCollectionName = vtdNav.toString(textIndex);
					}
				}
				bookMark.setCursorPosition();

				if (vtdNav.toElement(VTDNav.FIRST_CHILD, "appversion"))
				{
					int textIndex = vtdNav.getText();
					if (textIndex != -1)
					{
						mDesktopAppVersion = vtdNav.toString(textIndex);
					}
				}
				bookMark.setCursorPosition();

				if (vtdNav.toElement(VTDNav.FIRST_CHILD, "application"))
				{
					int textIndex = vtdNav.getText();
					if (textIndex != -1)
					{
						mDesktopAppVariant = vtdNav.toString(textIndex);
					}
				}
				bookMark.setCursorPosition();

				if (vtdNav.toElement(VTDNav.FIRST_CHILD, "resolution"))
				{
					int textIndex = vtdNav.getText();
					if (textIndex != -1)
					{
						mImageResolution = vtdNav.toString(textIndex);
					}
				}
				bookMark.setCursorPosition();

				if (vtdNav.toElement(VTDNav.FIRST_CHILD, "totalcount"))
				{
					int textIndex = vtdNav.getText();
					if (textIndex != -1)
					{
						String str = vtdNav.toString(textIndex);
						mTotalCount = Integer.parseInt(str);
					}
				}
				bookMark.setCursorPosition();

				if (vtdNav.toElement(VTDNav.FIRST_CHILD, "insertcount"))
				{
					int textIndex = vtdNav.getText();
					if (textIndex != -1)
					{
						String str = vtdNav.toString(textIndex);
						mInsertsCount = Integer.parseInt(str);
					}
				}
				bookMark.setCursorPosition();

				if (vtdNav.toElement(VTDNav.FIRST_CHILD, "updatecount"))
				{
					int textIndex = vtdNav.getText();
					if (textIndex != -1)
					{
						String str = vtdNav.toString(textIndex);
						mUpdatesCount = Integer.parseInt(str);
					}
				}
				bookMark.setCursorPosition();

				if (vtdNav.toElement(VTDNav.FIRST_CHILD, "deletecount"))
				{
					int textIndex = vtdNav.getText();
					if (textIndex != -1)
					{
						String str = vtdNav.toString(textIndex);
						mDeletesCount = Integer.parseInt(str);
					}
				}

				Log.i(LOG, "Metadata parsed in :" + (System.currentTimeMillis() - timeStarted) + "ms");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// If no synctype element was found, mSyncType stays null and nothing is deleted.
			if (mSyncType == SyncType.REPLACE)
			{
				Log.d(LOG, "Replace -> deleta database");
				// Runs synchronously on this background thread. The cancellation check after it
				// lets cancel() stop the task before the images are deleted.
				mDeleteDatabaseWorkFragment.deleteDatabaseSynchronized();

				if (isCancelled())
				{
					return null;
				}

				try
				{
					String imagePath = mFilePathHelper.getImagePath();
					FileUtils.deleteDirectory(new File(imagePath));

					// Clearing the cache keeps Picasso from serving bitmaps of the image files
					// just deleted.
					PicassoTools.clearCache(Picasso.get());
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

				if (isCancelled())
				{
					return null;
				}
			}

			// Reached for UPDATE, REPLACE and a missing sync type alike, but not for an unknown
			// sync type, which has already returned.
			mPrefs.setLastUpdateCount(-2);
			mPrefs.setShouldShowDirectExportNoSyncDialog(true);

			return null;
		}

		@Override
		protected void onPostExecute(Void pResult)
		{
			if (!isCancelled())
			{
				moveCovers();
			}
		}
	}

	/**
	 * First stage: extracts each entry of the zip into the temp directory, then sorts the
	 * top-level files of its synch folder into the look-up data file and the collectible files.
	 */
	private class UnzipTask extends AsyncTask<Void, Void, Void>
	{
		private static final int BUFFER_SIZE = 4096;
		private String mFilePath;

		/**
		 * One 4096-byte buffer is reused for every entry this task extracts.
		 */
		byte[] bytesIn = new byte[BUFFER_SIZE];

		public UnzipTask(String pFilePath)
		{
			super();
			mFilePath = pFilePath;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			ZipInputStream zis = null;
			String tempPath = mFilePathHelper.getTempPath();

			File zipDir = new File(tempPath);
			if(!zipDir.exists())
			{
				// mkdir creates only the last level, so the parent of the temp path must already
				// exist.
				zipDir.mkdir();
			}

			try
			{
				zis = new ZipInputStream(new FileInputStream(mFilePath));
				ZipEntry zipEntry = zis.getNextEntry();

				// Cancellation is checked between entries, so an entry already being extracted is
				// written completely first.
				while (zipEntry != null && !isCancelled())
				{
					String entryName = zipEntry.getName();
					String fullName = tempPath + File.separator + entryName;
					File zipFileFile = new File(fullName);

					String zipFileFileCanonicalPath = zipFileFile.getCanonicalPath();

					// The check compares plain strings, so legitimate entries pass only when
					// tempPath is itself canonical. For example, entry "synch/a.xml" stays inside
					// the temp path, while "../a.xml" resolves to its parent and is rejected.
					if (!zipFileFileCanonicalPath.startsWith(tempPath))
					{
						// Security Exploit: entry is trying to escape from our temp path
						throw new SecurityException();
					}

					if (zipEntry.isDirectory())
					{
						zipFileFile.mkdirs();
					}
					else
					{
						// Parent folders are created here because a zip can list a file without a
						// separate entry for its folder.
						zipFileFile.getParentFile().mkdirs();

						extractFile(zis, fullName);
					}

					zis.closeEntry();

					zipEntry = zis.getNextEntry();
				}

				zis.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// Cancelling makes AsyncTask skip onPostExecute, so cleanUp is never started after
				// an error.
				sendMessage(IMPORT_ERROR);
				cancel(true);
			}
			catch (SecurityException e)
			{
				e.printStackTrace();
				sendMessage(IMPORT_ERROR);
				cancel(true);
			}
			finally
			{
				if (zis != null)
				{
					try
					{
						zis.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}

			return null;
		}

		private void extractFile(ZipInputStream zis, String fileName) throws IOException
		{
			// write the files to the disk
			FileOutputStream fos = new FileOutputStream(fileName);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			int n;
			try
			{
				// read returns -1 at the end of the current entry, not of the whole zip, so each
				// call writes exactly one entry's bytes.
				while ((n = zis.read(bytesIn)) != -1)
				{
					bos.write(bytesIn, 0, n);
				}
			}
			finally
			{
				bos.close();
			}
		}

		@Override
		protected void onPostExecute(Void pResult)
		{
			// Only the top level of temp/synch is scanned. Subfolders such as "large", which
			// MoveCoversTask handles, are skipped by the isDirectory test.
			String synchPath = mFilePathHelper.getTempPath() + "synch" + File.separator;

			File dir = new File(synchPath);
			File[] files = dir.listFiles();

			List<File> collectibleFiles = new ArrayList<>();
			File lookupDataFile = null;
			if (files != null)
			{
				for (int i = 0; i < files.length; i++)
				{
					File file = files[i];
					if (!file.isDirectory())
					{
						// If several files match, the last one in listFiles order is used, and
						// that order is not specified by the platform.
						if (file.toString().contains("lookupdata"))
						{
							lookupDataFile = file;
						}
						else
						{
							collectibleFiles.add(file);
						}
					}
				}
			}

			mLookUpItemXMLPath = lookupDataFile != null ? lookupDataFile.getAbsolutePath() : null;
			mCollectibleFiles = collectibleFiles;

			if (!isCancelled())
			{
				cleanUp();
			}
		}
	}
	
	private class ParseMetadataTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			return null;
		}

		@Override
		protected void onPostExecute(Void pResult)
		{

		}
	}

	/**
	 * Third stage: moves each file from temp/synch/large into the app's large-cover directory,
	 * replacing files of the same name, then starts the look-up item import.
	 */
	private class MoveCoversTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			File coversFileLocation = new File(mFilePathHelper.getTempPath() + "synch" + File.separator + "large" + File.separator);
			// Creating the source folder makes listFiles return an empty array instead of null
			// when the archive has no covers.
			coversFileLocation.mkdirs();

			File appCoverDir = new File(mFilePathHelper.getLargeCoverImagePath());
			appCoverDir.mkdirs();

			try 
			{
				File coverFiles[] = coversFileLocation.listFiles();
				for(File f : coverFiles)
				{
					File destCover = new File(appCoverDir.getAbsolutePath() + File.separator + f.getName());
					if(destCover.exists())
					{
						// moveFileToDirectory throws when the target file already exists, so an
						// older cover with the same name is removed first.
						destCover.delete();
					}
					FileUtils.moveFileToDirectory(f, appCoverDir, true);
				}
			}
			catch(IOException e)
			{
				e.printStackTrace();
				// A failed move ends the run, because cancelling skips onPostExecute and with it
				// importLookUpItems.
				sendMessage(IMPORT_ERROR);
				cancel(true);
			}

			if(isCancelled())
			{

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void pResult)
		{
			if(!isCancelled())
			{
				importLookUpItems();
			}
		}
	}
}
