package com.android.grafika;

import java.io.IOException;

/**
 * Sets EXIF tags of a JPEG file by their EXIF names and writes them back into the file.
 */
public interface TCExifInterface {
    void setAttribute(String tag, String value);

    void saveAttributes() throws IOException;
}
