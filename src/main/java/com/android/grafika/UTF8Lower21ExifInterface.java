package com.android.grafika;

import java.io.IOException;

/**
 * The EXIF writer for API levels below 21. It keeps UTF8ExifInterface's contract and code.
 */
public class UTF8Lower21ExifInterface extends UTF8ExifInterface {
    public UTF8Lower21ExifInterface(String fileName) throws IOException {
        super(fileName);
    }
}
