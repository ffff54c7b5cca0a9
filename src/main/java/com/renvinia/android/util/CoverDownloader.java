/*
 * Downloads an image URL into a randomly named file in the temp folder and returns that file.
 * Permanent and temporary redirects are followed by calling itself with the Location header and
 * one fewer retry. The body is then streamed to disk in 16 KB chunks.
 */
package com.renvinia.android.util;

import android.text.TextUtils;
import android.util.Log;

import com.renvinia.android.CLZApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

@Deprecated
public class CoverDownloader {

	public static final int MAX_REDIRECTS = 10;
	
	@SuppressWarnings("deprecation")
	@Deprecated
	public static File downloadCover(String coverURL, FilePathHelper filePathHelper, int retriesLeft) throws IOException {
		
		// Each redirect spends one retry, so starting with 3 allows two redirects: the calls with
		// 3, 2 and 1 proceed and the call with 0 throws. The message always names MAX_REDIRECTS,
		// whatever value the caller began with.
		if (retriesLeft <= 0) {
			throw new IOException("Too many redirects (" + MAX_REDIRECTS + ")");
		}
		
		if (CLZApplication.DEBUG) { Log.d(LOG, "About to download: " + coverURL); }
		long startTime = System.currentTimeMillis();
		
	    byte[] buffer = new byte[16384];

		URL imageURL = new URL(coverURL);
		HttpURLConnection connection = (HttpURLConnection)imageURL.openConnection();
		// Connecting and each read give up after 5 seconds, which surfaces as an IOException.
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		connection.connect();
		int status = connection.getResponseCode();
		
		if (status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP) {
			String newCoverURL = connection.getHeaderField("Location");
			// A redirect without a Location header is not followed, and its own response body is
			// saved instead.
			if ( !TextUtils.isEmpty(newCoverURL) ) {
				connection.disconnect();
				return downloadCover(newCoverURL, filePathHelper, retriesLeft-1);
			}
		}
		
	    // The extension comes from the URL actually fetched, so after a redirect it follows the
	    // final address. A URL ending in cover.jpg gives a name ending in .jpg, and one without an
	    // extension leaves a trailing dot.
	    String fileName = UUID.randomUUID().toString() + "." + FilenameUtils.getExtension(coverURL);
	    String downloadDestinationPath = filePathHelper.getTempPath() + fileName;
	    File downloadedImage = new File(downloadDestinationPath);
	    if (downloadedImage.exists()) {
	    	downloadedImage.delete();
	    }
	    InputStream inputStream = null;
		FileOutputStream outStream = null;
		// Copy errors, e.g. an error status whose input stream throws, are logged and thrown on.
		try {
			downloadedImage.createNewFile();
			inputStream = connection.getInputStream();
			outStream = new FileOutputStream(downloadedImage);
			while (true) {
			    int bytesRead = inputStream.read(buffer, 0, buffer.length);
			    if (bytesRead == -1) {
			      break;
			    }
			    outStream.write(buffer, 0, bytesRead);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (outStream != null) {
					outStream.flush();
					outStream.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (CLZApplication.DEBUG) { Log.d(LOG, "Cover downloaded in: " + (System.currentTimeMillis() - startTime) + "ms " + coverURL); }

		return downloadedImage;
	}
	
	private final static String LOG = CoverDownloader.class.getSimpleName();

}
