package com.renvinia.android.util;

import android.webkit.MimeTypeMap;

import org.apache.commons.io.FilenameUtils;

public class MimeUtil {

    /**
     * The MIME type for the file's extension ("image/jpeg" for ".jpg"), or null when it is unknown.
     */
    public static String getMimeTypeForFilePath(String filePath) {
        String extension = FilenameUtils.getExtension(filePath);
        if (extension == null || extension.isEmpty()) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }
}
