/*
 * Extracts every entry of a zip archive into a destination directory and refuses any entry whose
 * resolved path falls outside it. Each instance keeps one 16 KB buffer that extractFile reuses for
 * every file on every call. Because of that shared buffer, one instance should not run two
 * extractions at once.
 */
package com.renvinia;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipUtility {
	private static final int BUFFER_SIZE = 16384; // 16kb
	
	private byte[] mBuffer;
	
	public UnzipUtility() {
		mBuffer = new byte[BUFFER_SIZE];
	}
	
	public void unzip(String zipFilePath, String destDirectory) throws IOException {
		File destDir = new File(destDirectory);
		if (destDir.exists() == false) {
			// Only the last directory level is created here; mkdir does not create missing
			// parents.
			destDir.mkdir();
		}
		// The canonical form resolves ".." and links, so both sides of the check below are
		// compared in the same form.
		String canonicalDestDirectory = destDir.getCanonicalPath();
		ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFilePath));
		try {
		ZipEntry entry = zipInputStream.getNextEntry();
		
		while (entry != null) {
			String filePath = destDirectory + File.separator + entry.getName();
			File newFile = new File(filePath);
			String canonicalPath = newFile.getCanonicalPath(); // defense against directory traversal where a malicious attacker inserts relative/absolute paths in zip entry names to exploit
			// Adding the separator stops a sibling such as "dest2" from passing a plain prefix
			// test against "dest". Any entry that fails the check aborts the whole extraction.
			if (!canonicalPath.equals(canonicalDestDirectory)
					&& !canonicalPath.startsWith(canonicalDestDirectory + File.separator)) {
				throw new SecurityException();
			}
			
			if (!entry.isDirectory()) {
				// Parent folders are created here because an archive may list files without
				// separate directory entries.
				newFile.getParentFile().mkdirs();
				
				extractFile(zipInputStream, filePath);
			} else {
				newFile.mkdirs();
			}
			
			zipInputStream.closeEntry();
			entry = zipInputStream.getNextEntry();
		}
		} finally {
			zipInputStream.close();
		}
	}
	
	private void extractFile(ZipInputStream zipInputStream, String filePath) throws IOException {
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath));
		try {
		int read = 0;
		// read returns -1 at the end of the current entry, not at the end of the archive, so each
		// call copies exactly one file.
		while ((read = zipInputStream.read(mBuffer)) != -1) {
			bos.write(mBuffer, 0, read);
		}
		} finally {
			bos.close();
		}
	}
	
}
