/*
 * Builds file-system paths for movie-related data files and image folders from the base paths of
 * its parent helper, and checks whether two of those XML files exist. The two box-set image folder
 * getters create their folders on demand, while the other getters only compose strings.
 */
package com.renvinia.android.util;

import android.content.Context;

import java.io.File;

public class FilePathHelperMovies extends FilePathHelper {

    public FilePathHelperMovies(Context context) {
        super(context);
    }

    public String getSubmitFormatXMLPath() {
        return this.getFilesPath() + "submit_formats.xml";
    }

    public boolean doesSubmitFormatXMLExist() {
        return new File(this.getSubmitFormatXMLPath()).exists();
    }

    public String getBoxSetImagePath() {
        // The folder name is appended straight onto the parent's image path and ends with a
        // separator, so callers can add a file name directly; mkdirs creates the folder and any
        // missing parents on each call.
        String path = this.getImagePath() + "boxset" + File.separator;
        File dir = new File(path);
        dir.mkdirs();
        return path;
    }

    public String getBoxSetBackCoverImagePath() {
        String path = this.getImagePath() + "boxsetbackcover" + File.separator;
        File dir = new File(path);
        dir.mkdirs();
        return path;
    }

    public String getAudienceRatingRegionListPath() {
        return this.getFilesPath() + "audienceratingregionlist.xml";
    }

    public boolean doesAudienceRatingRegionListPathExist() {
        return new File(this.getAudienceRatingRegionListPath()).exists();
    }

    /**
     * Unlike the box-set folders, this folder is not created here.
     */
    public String getAudienceRatingImagePath() {
        return this.getFilesPath() + "audiencerating" + File.separator;
    }

    public String getTempEditBoxSetCoverFilePath() {
        return this.getTempPath() + "temp_camera_capture_boxset.tmp";
    }

    public String getLastUpdateValueReportXmlPath() {
        return this.getFilesPath() + "updatevaluereport.xml";
    }

}
