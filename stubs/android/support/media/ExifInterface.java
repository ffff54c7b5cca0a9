// Stands in for android.support.media.ExifInterface (the Support Library's exifinterface, served only by
// Google's repository, not by Maven Central), which Picasso reads a cover file's orientation through: the
// called members only, handed on to the platform's android.media.ExifInterface.
package android.support.media;

import java.io.IOException;

public class ExifInterface {

    private final android.media.ExifInterface exif;

    public ExifInterface(String filename) throws IOException {
        exif = new android.media.ExifInterface(filename);
    }

    public int getAttributeInt(String tag, int defaultValue) {
        return exif.getAttributeInt(tag, defaultValue);
    }
}
