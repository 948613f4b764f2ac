/*
 * Writes EXIF tags in two passes so that non-ASCII text survives. Every value goes to the platform
 * ExifInterface, and text tags of the root TIFF directory whose values need more than ASCII are
 * remembered. saveAttributes lets the platform write the file first, then reopens it with
 * commons-imaging, replaces just those fields and overwrites the file. All setAttribute calls must
 * therefore come before saveAttributes.
 */
package com.android.grafika;

import android.media.ExifInterface;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfo;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoAscii;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes EXIF tags through the platform's ExifInterface, which parses every value type but stores
 * text as ASCII only. Text tags of the main image directory whose values are not ASCII are then
 * written again as UTF-8 through commons-imaging, so that they read back as written.
 */
public class UTF8ExifInterface implements TCExifInterface {
    private final String fileName;
    private final ExifInterface exif;
    /**
     * Holds one pending UTF-8 value per tag, with the latest winning; insertion order sets the
     * order of the rewrite.
     */
    private final Map<TagInfoAscii, String> utf8Values = new LinkedHashMap<TagInfoAscii, String>();

    public UTF8ExifInterface(String fileName) throws IOException {
        this.fileName = fileName;
        this.exif = new ExifInterface(fileName);
    }

    @Override
    public void setAttribute(String tag, String value) {
        exif.setAttribute(tag, value);
        TagInfoAscii info = asciiTag(tag);
        if (info == null) {
            return;
        }
        // A null or ASCII value drops any pending override, so an earlier non-ASCII value cannot
        // replace a later plain one.
        if (value != null && !StandardCharsets.US_ASCII.newEncoder().canEncode(value)) {
            utf8Values.put(info, value);
        } else {
            utf8Values.remove(info);
        }
    }

    @Override
    public void saveAttributes() throws IOException {
        exif.saveAttributes();
        // With nothing pending, the platform write is the whole save.
        if (utf8Values.isEmpty()) {
            return;
        }
        File file = new File(fileName);
        try {
            // Reads back the file the platform just wrote; the cast assumes a JPEG.
            JpegImageMetadata metadata = (JpegImageMetadata) Imaging.getMetadata(file);
            TiffOutputSet outputSet = metadata.getExif().getOutputSet();
            TiffOutputDirectory root = outputSet.getOrCreateRootDirectory();
            for (Map.Entry<TagInfoAscii, String> entry : utf8Values.entrySet()) {
                // Removed first so the directory holds a single field for the tag, the UTF-8 one.
                root.removeField(entry.getKey());
                root.add(entry.getKey(), entry.getValue());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The output is built in memory because the rewriter reads the source file; only after
            // that is the file overwritten.
            new ExifRewriter().updateExifMetadataLossless(file, out, outputSet);
            Files.write(file.toPath(), out.toByteArray());
        } catch (ImageReadException | ImageWriteException e) {
            // Both library exceptions surface as the interface's IOException.
            throw new IOException(e);
        }
    }

    private static TagInfoAscii asciiTag(String name) {
        // A linear search by EXIF name over the TIFF tag table; a non-text tag or an unknown name
        // gives null and is never rewritten.
        for (TagInfo info : TiffTagConstants.ALL_TIFF_TAGS) {
            if (info instanceof TagInfoAscii && info.name.equals(name)) {
                return (TagInfoAscii) info;
            }
        }
        return null;
    }
}
