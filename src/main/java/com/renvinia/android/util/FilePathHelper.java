/*
 * Resolves the app's storage folders and files and does housekeeping on them. getFilesPath is the
 * base of every instance path: it retries the storage lookup, ensures a .nomedia marker and
 * returns a path ending in a separator, and the other getters append fixed names to it. The clean
 * methods delete a folder and recreate it empty. The template extractors copy a bundled zip into
 * temp and unzip it into the files root. The static getAllStorageLocations scans the mount tables
 * for writable SD card roots.
 */
package com.renvinia.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.renvinia.R;
import com.renvinia.UnzipUtility;

import jarjar.org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Builds paths under the app's external files directory (the internal one while external storage
 * stays unavailable). Directory getters create their folder before returning; plain file-path
 * getters do not.
 */
public class FilePathHelper {

    /**
     * Persisted by its string. getLocationFromPersistanceString maps any unrecognised string to
     * INTERNAL, and calling it with null throws NullPointerException because equals is invoked on
     * the argument.
     */
    public enum SaveLocation {
        INTERNAL("INTERNAL"),
        EXTERNAL("EXTERNAL");

        private String mPersistString;

        private SaveLocation(String persistString) {
            mPersistString = persistString;
        }

        public String getPersistString() {
            return mPersistString;
        }

        public static SaveLocation getLocationFromPersistanceString(final String persistanceString) {
            if (persistanceString.equals(SaveLocation.INTERNAL.getPersistString())) {
                return INTERNAL;
            } else if (persistanceString.equals(SaveLocation.EXTERNAL.getPersistString())) {
                return EXTERNAL;
            }
            return INTERNAL;
        }
    }

	private static final String LOG = FilePathHelper.class.getName();
    private static final String SD_CARD = "sdCard";
    private static final String EXTERNAL_SD_CARD = "externalSdCard";

    /**
     * Returns -1 only for a null or empty path; a path to a missing file gives File.length's 0.
     */
    public static long fileSize( String filePath) {
        if(StringUtils.isNotEmpty(filePath)) {
            File file = new File(filePath);
            return file.length();
        }
        return -1;
    }

	private Context context;

	public FilePathHelper(Context context) {
		this.context = context;
	}

    /**
     * Deletes every entry in the parent of the files folder, siblings included; if getFilesPath
     * fell back to internal storage, that parent is the internal files folder's parent. Any
     * failure, including a null listing, is printed and ends the loop, leaving later entries in
     * place.
     */
    public void clearAllExternalStorage() {
        try {
            File folder = new File(getFilesPath()).getParentFile();
            File[] files = folder.listFiles();
            for (File f : files) {
                if (f.isDirectory()) {
                    FileUtils.deleteDirectory(f);
                } else {
                    f.delete();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	/**
	 * Can block the caller for up to 20 retries of 200 ms, about 4 seconds, when external storage
	 * is missing. An interrupt during the sleep is printed and the retries go on.
	 */
	public String getFilesPath() {
		File f = context.getExternalFilesDir(null);
		int tries = 20;
		while (f == null && tries > 0) { // storage may not be mounted yet, so retry a few times
			Log.e(LOG, "Storage not ready yet, retrying...");
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			f = context.getExternalFilesDir(null);

			tries--;
		}
		if (f == null) { // external storage stayed unavailable, so the internal files directory stands in
			f = context.getFilesDir();
		}
		
		// keep media scanners out of the app's files
		if (f != null) {
			String p = f.getAbsolutePath() + File.separator + ".nomedia";
			File fNomedia = new File(p);
			if ( !fNomedia.exists() ) {
				// Creates the root folder itself when it does not exist yet, since the marker sits
				// directly inside it.
				fNomedia.getParentFile().mkdirs();
				try {
					fNomedia.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Ends in a separator so callers can append names directly, as in getFilesPath() +
		// "databases" + File.separator.
		return f.getAbsolutePath() + File.separator;
	}
	
	public String getDatabasePath() {
		return getFilesPath() + "databases" + File.separator;
	}
	
	public String getImagePath() {
		return getFilesPath() + "images" + File.separator;		
	}

	public String getTemplatesPath() {
		return getFilesPath() + "templates" + File.separator;		
	}
	
	@Deprecated
	public String getPreviewTemplatesPath() {
		return getFilesPath() + "templates_preview" + File.separator;		
	}
	
	/**
	 * Every call reruns getFilesPath, including its storage lookup and .nomedia check.
	 */
	public String getTempPath() {
		String result = getFilesPath() + "temp" + File.separator;
		File filePath = new File(result);
		filePath.mkdirs();
		return result;
	}

    public String getNewUniqueTempFilePath() {
        return getTempPath() + File.separator + UUID.randomUUID().toString();
    }

	@Deprecated
	public String getTempEditFilePath() {
		return getTempPath() + "temp_camera_capture.tmp";
	}

	public String getTempCropFilePath() {
		return getTempPath() + "temp_crop.tmp";
	}
	
	public String getMangledConnectResponseFilePath() { 
		File filePath = new File(getTempPath());
		filePath.mkdirs();
		return getTempPath() + "mangledconnectresponse.xml";
	}
	
	public String getCloudUpSyncXMLFilePath() {
		return getTempPath() + "temp_cloud_upsync.xml";		
	}
	
	public String getCloudUpSyncZippedFilePath() {
		return getTempPath() + "temp_cloud_upsync_zip.tmp";
	}
	
	public String getCloudUpSyncPaddedFilePath() {
		return getTempPath() + "temp_cloud_upsync_padded.tmp";
	}
	
	public String getCloudUpSyncBase64FilePath() {
		return getTempPath() + "temp_cloud_upsync_b64.tmp";		
	}
	
	public String getCloudUpSyncMangledXMLFilePath() {
		return getTempPath() + "temp_cloud_mangled_upsync.xml";		
	}
	
	public String getConnectResponseFilePath() {
		File filePath = new File(getTempPath());
		filePath.mkdirs();
		return getTempPath() + "connectresponse.xml";
	}
	
	/**
	 * Computing the path in the first line recreates the folder, which deleteDirectory then
	 * removes together with every temp file, such as the connect response and cloud upsync files.
	 * The second getTempPath call creates it again, empty.
	 */
	public void cleanTempPath() throws IOException {
		FileUtils.deleteDirectory(new File(getTempPath()));
		File filePath = new File(getTempPath());
		filePath.mkdirs();		
	}

	/**
	 * Commons IO deleteDirectory returns quietly when the folder is missing, so this also works
	 * before templates were ever extracted.
	 */
	public void cleanTemplates() throws IOException {
		FileUtils.deleteDirectory(new File(getTemplatesPath()));
		File filePath = new File(getTemplatesPath());
		filePath.mkdirs();		
	}
	
	public void cleanPreviewTemplates() throws IOException {
		FileUtils.deleteDirectory(new File(getPreviewTemplatesPath()));
		File filePath = new File(getPreviewTemplatesPath());
		filePath.mkdirs();		
	}

	public String getLargeCoverImagePath() {
		String result = getImagePath() + "large" + File.separator;
		File filePath = new File(result);
		filePath.mkdirs();
		return result;
	}

	public String getBackCoverImagePath() {
		String result = getImagePath() + "backcover" + File.separator;
		File filePath = new File(result);
		filePath.mkdirs();
		return result;
	}
	
	/**
	 * getSmallCoverImagePath creates the small folder just before it is deleted, so afterwards the
	 * folder is absent rather than empty.
	 */
	public void cleanUpThumbnailImages() {
		String smallCoverPath = getSmallCoverImagePath();
		try {
			FileUtils.deleteDirectory(new File(smallCoverPath));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Deprecated
	private String getSmallCoverImagePath() {
		String result = getImagePath() + "small" + File.separator;
		File filePath = new File(result);
		filePath.mkdirs();
		return result;
	}

	public String getBackdropImagePath() {
		String result = getImagePath() + "backdrop" + File.separator;
		File filePath = new File(result);
		filePath.mkdirs();
		return result;
	}
	
	/**
	 * For id 42 this checks images/large/42.jpg under the files root and returns null when it is
	 * missing; the large folder is created as a side effect.
	 */
	public File getLargeCoverFileForID(int id) {
		File largeCover = new File(getLargeCoverImagePath() + id + ".jpg");
		if (largeCover.exists()) { return largeCover; }
		return null;
	}
	
	/**
	 * Empties temp first, so any pending temp files are lost, then copies R.raw.templates to
	 * temp/templates.zip and unzips it into the files root. Copy and unzip errors are only
	 * printed, and unzipping is tried even when the copy failed part way.
	 */
	public void extractTemplates() {
		
		try {
			cleanTempPath();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		File templatesTextZipFile = new File(getTempPath() + "templates.zip");

		InputStream templateZipIs = null;
		FileOutputStream fos = null;
		try {
			templateZipIs = context.getResources().openRawResource(R.raw.templates);
			fos = new FileOutputStream(templatesTextZipFile);

			int bytesOverAll = 0;
			int bytesRead;
			byte buffer[] = new byte[1024];

			// read returns -1 at end of stream, which ends the loop; with a non-empty buffer it
			// never returns 0.
			while ((bytesRead = templateZipIs.read(buffer)) > 0) {
				bytesOverAll += bytesRead;
				fos.write(buffer, 0, bytesRead);
			}

			fos.close();
			templateZipIs.close();
			
			Log.d(LOG, "Copied templates zip " + bytesOverAll + " bytes");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(fos);
			IOUtils.closeQuietly(templateZipIs);
		}

		UnzipUtility unzipper = new UnzipUtility();      
		try {
			unzipper.unzip(templatesTextZipFile.getAbsolutePath(), getFilesPath());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unpacks the preview template zip into the files root by way of templateExtracter.
	 */
	public void extractPreviewTemplates() {
		templateExtracter(R.raw.templates_preview);
	}
	
	/**
	 * Takes the same steps as extractTemplates, but for any raw resource ID and with a 4 KB copy
	 * buffer; it also empties temp before copying.
	 */
	private void templateExtracter(int resourceID) {
		try {
			cleanTempPath();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		File templatesTextZipFile = new File(getTempPath() + "templates.zip");

		InputStream templateZipIs = null;
		FileOutputStream fos = null;
		try {
			templateZipIs = context.getResources().openRawResource(resourceID);
			fos = new FileOutputStream(templatesTextZipFile);

			int bytesOverAll = 0;
			int bytesRead;
			byte buffer[] = new byte[4096];

			while ((bytesRead = templateZipIs.read(buffer)) > 0) {
				bytesOverAll += bytesRead;
				fos.write(buffer, 0, bytesRead);
			}

			fos.close();
			templateZipIs.close();
			
			Log.d(LOG, "Copied templates zip " + bytesOverAll + " bytes");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(fos);
			IOUtils.closeQuietly(templateZipIs);
		}

		UnzipUtility unzipper = new UnzipUtility();      
		try {
			unzipper.unzip(templatesTextZipFile.getAbsolutePath(), getFilesPath());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

    public boolean isInternalAvailable() {
        return context.getFilesDir() != null;
    }

    /**
     * True only for non-emulated storage in the mounted read-write state. Emulated storage gives
     * false even when mounted, and a read-only mount also gives false.
     */
    @SuppressLint("NewApi")
    public boolean isExternalAvailable() {
        if (!Environment.isExternalStorageEmulated()) {
            String state = Environment.getExternalStorageState();

            boolean mExternalStorageAvailable = false;
            boolean mExternalStorageWriteable = false;
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // We can read and write the media
                mExternalStorageAvailable = mExternalStorageWriteable = true;
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                // We can only read the media
                mExternalStorageAvailable = true;
                mExternalStorageWriteable = false;
            } else {
                // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
                mExternalStorageAvailable = mExternalStorageWriteable = false;
            }

            return mExternalStorageAvailable && mExternalStorageWriteable;
        } else {
            // the media is emulated
            return false;
        }
    }

    public File getInternalDirectory() {
        return context.getFilesDir();
    }

    public File getExternalDirectory() {
        return context.getExternalFilesDir(null);
    }

    public String getInternalSpaceFree() {
        StatFs statFs = new StatFs(getInternalDirectory().getAbsolutePath());

        // StatFs block counts are multiplied as doubles so the product cannot overflow int. For
        // example, 1,000,000 free blocks of 4096 bytes is 4,096,000,000 bytes, which
        // humanReadableByteCount shows as "4.1 GB".
        long spaceAvailable = (long) ((double) statFs.getAvailableBlocks() * statFs.getBlockSize());

        return humanReadableByteCount(spaceAvailable, true);
    }

    public String getExternalSpaceFree() {
        StatFs statFs = new StatFs(getExternalDirectory().getAbsolutePath());

        long spaceAvailable = (long) ((double) statFs.getAvailableBlocks() * statFs.getBlockSize());

        return humanReadableByteCount(spaceAvailable, true);
    }

    /**
     * The exponent picks the unit letter: with si, 1500 bytes gives exp 1 and "1.5 kB"; without
     * si, 2048 gives "2.0 KiB". Values under one unit, including negatives, print as plain bytes,
     * and the decimal separator follows the default locale.
     */
    private static String humanReadableByteCount(long bytes, boolean si) {
        final int unit = si ? 1000 : 1024;
        if (bytes < unit)
            return bytes + " B";
        final int exp = (int) (Math.log(bytes) / Math.log(unit));
        final String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * /proc/mounts contains all the mount points, including system directories.
     * vold.fstab contains a list of pre-configured mount points, but is not a guarantee that they will be available at runtime
     */
    public static Map<String, File> getAllStorageLocations() {
        Map<String, File> locations = new HashMap<>(10);
        List<String> mMounts = new ArrayList<>(10);
        List<String> mVold = new ArrayList<>(10);

        // Seeding the default path into both lists lets it pass the intersection below even when
        // neither file lists it.
        mMounts.add("/mnt/sdcard");
        mVold.add("/mnt/sdcard");

        try {
            File mountFile = new File("/proc/mounts");
            if(mountFile.exists()) {
                Scanner scanner = new Scanner(mountFile);
                while (scanner.hasNext()) {
                    String line = scanner.nextLine();
                    // Only vold-managed block devices count, and the mount point is the second
                    // space-separated field, so "/dev/block/vold/x /mnt/ext vfat rw" yields
                    // "/mnt/ext". A line with fewer fields throws, and the catch prints the error
                    // and ends the read of this file.
                    if (line.startsWith("/dev/block/vold/")) {
                        String[] lineElements = line.split(" ");
                        String element = lineElements[1];

                        // don't add the default mount path. it's already in the list.
                        if (!element.equals("/mnt/sdcard"))
                            mMounts.add(element);
                    }
                }
                scanner.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            File voldFile = new File("/system/etc/vold.fstab");
            if(voldFile.exists()) {
                Scanner scanner = new Scanner(voldFile);
                while (scanner.hasNext()) {
                    String line = scanner.nextLine();
                    if (line.startsWith("dev_mount")) {
                        String[] lineElements = line.split(" ");
                        // The mount point is the third field, and anything from a colon on is
                        // dropped, so "/mnt/ext:auto" becomes "/mnt/ext".
                        String element = lineElements[2];

                        if (element.contains(":"))
                            element = element.substring(0, element.indexOf(":"));

                        if (!element.equals("/mnt/sdcard"))
                            mVold.add(element);
                    }
                }
                scanner.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // trim the mount list to match only secondary storage that is available
        for (int i = 0; i < mMounts.size(); i++) {
            String mount = mMounts.get(i);
            if (!mVold.contains(mount))
                mMounts.remove(i--);
        }
        mVold.clear();

        List<String> mountHash = new ArrayList<>(10);

        // Each writable root is fingerprinted by the name hashes and lengths of its top-level
        // entries, and a root whose fingerprint was already seen is skipped as a second path to
        // the same storage. Two distinct empty roots both give "[]", so only the first is kept.
        for(String mount : mMounts) {
            File root = new File(mount);
            if (root.exists() && root.isDirectory() && root.canWrite()) {
                File[] list = root.listFiles();
                String hash = "[";
                if (list != null) {
                    for (File f : list) {
                        hash += f.getName().hashCode()+":"+f.length() + ", ";
                    }
                }
                hash += "]";
                if (!mountHash.contains(hash)) {
                    // Keys follow discovery order: sdCard, then externalSdCard, then sdCard_2,
                    // sdCard_3 and so on.
                    String key = SD_CARD + "_" + locations.size();
                    if (locations.size() == 0) {
                        key = SD_CARD;
                    } else if (locations.size() == 1) {
                        key = EXTERNAL_SD_CARD;
                    }

                    mountHash.add(hash);
                    locations.put(key, root);
                }
            }
        }

        mMounts.clear();

        if (locations.isEmpty()) {
            // Guarantees at least one entry, the platform's primary external storage directory,
            // even if it is not writable.
            locations.put(SD_CARD, Environment.getExternalStorageDirectory());
        }
        return locations;
    }

    /**
     * Plain files directly in the files root; getFilesPath has already created that folder, but
     * the file itself is not created here.
     */
    public String getSearchQueueFileString() {
        return getFilesPath() + "searchqueue.fil";
    }

    public String getSecondarySearchQueueFileString() {
        return getFilesPath() + "secondarysearchqueue.fil";
    }

    public String getAddAutoSplitterSettingsPath() {
        return getFilesPath() + "splittersettings.fil";
    }

    public String getCurrencyListXmlPath() {
        return getFilesPath() + "currencylist.xml";
    }
}
