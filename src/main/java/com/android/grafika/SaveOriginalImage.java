/*
 * Saves one camera capture as a JPEG on a background task. When no overlay is configured, it
 * writes the bytes unchanged and sets only the EXIF orientation. Otherwise it decodes them,
 * applies the front-camera mirror setting, and draws a multi-line text label, optional compass
 * images and an optional logo. It then re-encodes to fileName and rebuilds EXIF from the source
 * metadata plus values held in CameraCaptureActivity statics. Checked tags become IPTC keywords.
 * doInBackground fills thumbnail and _curLocation, which onPostExecute hands to the activity after
 * queuing a media scan.
 */
package com.android.grafika;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.b510.ChinaDate;
import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.lang.Rational;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.ExifThumbnailDirectory;
import com.drew.metadata.jpeg.JpegDirectory;
import com.example.android.displayingbitmaps.util.ImageResizer;
import com.jeyluta.timestampcameracnfree.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.imaging.formats.jpeg.iptc.IptcRecord;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcTypes;
import org.apache.commons.imaging.formats.jpeg.iptc.JpegIptcRewriter;
import org.apache.commons.imaging.formats.jpeg.iptc.PhotoshopApp13Data;

/**
 * doInBackground does all decoding, drawing and file I/O on the worker thread and leaves its
 * results in the thumbnail and _curLocation fields. onPostExecute then reads those fields on the
 * UI thread, so they are written before they are read, and an AsyncTask instance handles a single
 * execution.
 */
public class SaveOriginalImage extends AsyncTask<String, Void, String> {
    /**
     * Supplies the text, font, color and placement settings read during rendering, plus the
     * typeface loader. It also receives the afterPhotoSaved callback once the file has been
     * written.
     */
    CameraCaptureActivity activityContext;
    ProgressDialog progressDialog;

    /**
     * Encoded JPEG bytes of the capture. They are written verbatim on the fast path and for the
     * Original_ copy, decoded into the bitmap that receives the overlays, and parsed separately
     * for the EXIF values copied into the re-encoded file.
     */
    byte[] data;
    /**
     * Output path. The re-encoded JPEG, its EXIF and IPTC updates, the media scan and the
     * afterPhotoSaved call all target this one file.
     */
    String fileName;
    String fileType;
    String sbCaption;
    OutputStream dataOutputStream;
    /**
     * Set by doInBackground from the EXIF thumbnail or from a sampled decode of the saved file. It
     * stays null if doInBackground throws before reaching either, and onPostExecute passes it on
     * as it is.
     */
    Bitmap thumbnail;
    /**
     * Rotation of the shot; only 0, 90, 180 and 270 are matched. Any other value yields EXIF
     * orientation 1, and the text label, compass and logo are not drawn, because each placement
     * chain tests exactly these four values.
     */
    int degrees;
    /**
     * Capture time, used as the default source for the stamped date and passed back to
     * afterPhotoSaved. A parsable EXIF DateTime can replace it for stamping only.
     */
    Date time;
    /**
     * Angle in degrees handed to Canvas.rotate. The compass base turns by its negative in styles
     * other than 0 and 3, and the needle turns by it in styles 0 and 3.
     */
    float mLuoPanDegree;
    /**
     * Location text read at the start of doInBackground and handed to afterPhotoSaved. The overlay
     * itself reads get_textLocation again when it builds the label.
     */
    String _curLocation;

    /**
     * Only stores the arguments. Nothing is read from the activity or written to disk until the
     * task runs.
     */
    public SaveOriginalImage(byte[] data,
                             String fileName,
                             CameraCaptureActivity activityContext,
                             String sbCaption,
                             int degrees,
                             Date time,
                             float mLuoPanDegree)
    {
        super();

        this.data = data;
        this.fileName = fileName;
        this.activityContext = activityContext;
        this.sbCaption = sbCaption;
        this.degrees = degrees;
        this.time = time;
        this.mLuoPanDegree = mLuoPanDegree;
    }

    /**
     * Mirrors src into a new bitmap, choosing the axis by degrees because the pixels are still in
     * sensor orientation. For 90 or 270, the sensor's vertical axis becomes horizontal once the
     * picture is shown upright, so a vertical flip here appears as a left-right mirror. For 0 or
     * 180, a horizontal flip is needed directly. Filtering is off, so pixels are moved but not
     * resampled.
     */
    public Bitmap FlipImage(Bitmap src) {
        // create new matrix object
        Matrix matrix = new Matrix();

        if (degrees == 90 || degrees == 270) { // portrait
            matrix.preScale(1.0f, -1.0f);
        } else { // landscape
            matrix.preScale(-1.0f, 1.0f);
        }

        // create new bitmap object
        Bitmap bmp = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, false);

        return bmp;
    }

    /**
     * Writes each string of list as an IPTC keyword into the JPEG at path by rewriting it into a
     * temporary file and swapping that file in. Exceptions while writing the temporary file
     * propagate to the caller; exceptions during the swap are swallowed.
     */
    public static void writeKeywords(String path, ArrayList<String> list) throws Exception {
        File f = new File(path);
        // Temporary names are the full path plus a suffix. For /d/a.jpg the rewrite goes to
        // /d/a.jpgkey.jpg and the backup to /d/a.jpgtmp2.jpg, both beside the original, so
        // renameTo stays within one directory.
        String tempPath = path + "key.jpg";
        File tmpFile = new File(tempPath);
        FileOutputStream fos = null;

        List<IptcRecord> records = new ArrayList<IptcRecord>();

        //Keywords
        for (String k : list) {
            // One record per entry, in list order. Duplicate strings produce duplicate keywords,
            // and an empty list yields an IPTC block with no keyword records.
            records.add(new IptcRecord(IptcTypes.KEYWORDS,
                            k));
        }

        // The second list holds non-IPTC Photoshop blocks. Passing an empty one means the written
        // APP13 data carries only the keyword records.
        PhotoshopApp13Data photoshopApp13Data = new PhotoshopApp13Data(records, new ArrayList<>());
        JpegIptcRewriter iptcRewriter = new JpegIptcRewriter();
        // The finally closes the temporary file before any rename is attempted. An exception from
        // writeIPTC skips the swap entirely, and the original file at path is not modified by the
        // rewrite, which only reads it.
        try {
            fos = new FileOutputStream(tmpFile);
            iptcRewriter.writeIPTC(f, fos, photoshopApp13Data);
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
        try {
            String tmp = path + "tmp2.jpg";
            File tmpFile2 = new File(tmp);
            // Three-step swap: the original moves aside to the backup name, the rewritten file
            // takes the original name, and only then is the backup deleted. If the second rename
            // fails, the backup is moved back; if the first fails, the temporary file is deleted
            // and the original keeps its name.
            if (f.renameTo(tmpFile2)) {
                if (tmpFile.renameTo(f)) {
                    tmpFile2.delete(); // best effort
                } else {
                    tmpFile2.renameTo(f); // best effort
                }
            } else {
                tmpFile.delete(); // best effort
            }
        } catch (Exception e) {
        }
    }

    /**
     * Main pipeline. It either saves the raw bytes with an orientation tag and returns early, or
     * it builds the label, draws text, compass and logo, compresses to fileName, rewrites EXIF,
     * adds IPTC keywords and picks a thumbnail. It returns null on every path; exceptions are
     * printed and swallowed, so onPostExecute still runs with whatever fields were set.
     */
    @Override
    protected String doInBackground(String... params) {
        try {
            // All settings here and the activity statics below are read when the task runs, not
            // when it was constructed. mTagList is the tag text stamped onto the image, while
            // _tagCheckedList later feeds the IPTC keywords.
            String mFormat = activityContext.get_textFormat();
            _curLocation = activityContext.get_textLocation();
            String mGPS = activityContext.get_textGps();
            String mTagList = CameraCaptureActivity._tagCheckedString;

            //如果用户什么东西都没有选择，就什么都不用干，直接保持原样
            if (
                mFormat.equalsIgnoreCase("None") && (_curLocation == null || _curLocation.isEmpty()) && (mGPS == null || mGPS.isEmpty()) &&
                        (mTagList == null || mTagList.isEmpty()) &&
                        (CameraCaptureActivity.s_customText == null || CameraCaptureActivity.s_customText.isEmpty()) &&
                        (!CameraCaptureActivity.g_showLuoPan || !CameraCaptureActivity.g_haveGetLuoPan) &&
                        CameraCaptureActivity.g_selectedLogoImageWithAlpha == null
                )
            {
                //直接把data保存到文件即可，不需要处理它，速度快，也不会因为OutOfMemory而把数据搞乱
                File imageFile = new File(fileName);
                // Reached only when: the format is None; location, GPS text, tags and custom text
                // are empty; the compass is off or has no reading; and no logo is selected. The
                // bytes go to disk unchanged, so no full-size bitmap is ever decoded.
                try {
                    FileOutputStream fos = new FileOutputStream(imageFile);
                    try {
                        fos.write(data);
                    } finally {
                        fos.close();
                    }
                } catch (Exception e) {
                }

                //处理exif
                boolean frontCamera = CameraCaptureActivity.isFrontCamera();
                // Maps the rotation to the EXIF Orientation value a viewer must apply: 6 means
                // rotate 90 degrees clockwise, 8 means 90 counter-clockwise, and 3 means 180.
                // Front-camera shots swap 6 and 8, so degrees 90 gives 8 for the front camera and
                // 6 for the rear camera.
                int orientation = 1;
                if (degrees == 90) {
                    orientation = frontCamera ? 8 : 6;
                } else if (degrees == 180) {
                    orientation = 3;
                } else if (degrees == 270) {
                    orientation = frontCamera ? 6 : 8;
                } else // degrees == 0 or default
                {
                    orientation = 1;
                }
                TCExifInterface exif = null;
                // Lollipop and later use UTF8ExifInterface, older releases use
                // UTF8Lower21ExifInterface. Both are reached through TCExifInterface, so the calls
                // after this point are identical.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    exif = new UTF8ExifInterface(fileName);
                } else {
                    exif = new UTF8Lower21ExifInterface(fileName);
                }

                // On this path only Orientation is set; no GPS, direction, altitude or copied
                // camera tags are added.
                exif.setAttribute("Orientation", "" + orientation);
                exif.saveAttributes();

                //thumbnail
                thumbnail = ImageResizer.decodeSampledBitmapFromFile(fileName,
                        80, 80, null, activityContext);

                // Returning here skips all drawing. The thumbnail just assigned comes from
                // ImageResizer.decodeSampledBitmapFromFile with 80 and 80 applied to the file
                // written above.
                return null;
            }
            // Independent of the overlay. When this is set, the unmodified bytes are also stored
            // next to the output under an Original_ prefix with GPS and orientation tags, and
            // execution then continues to render the stamped version at fileName.
            if (CameraCaptureActivity.s_keepOriginalImage)
            {
                //直接把data保存到文件即可，不需要处理它，速度快，也不会因为OutOfMemory而把数据搞乱
                File imageFile = new File(fileName);
                // For fileName /dcim/IMG1.jpg the copy goes to /dcim/Original_IMG1.jpg. getParent
                // is joined with a slash, so fileName is expected to include a directory.
                String path = imageFile.getParent() + "/Original_" + imageFile.getName();

                File targetImageFile = new File(path);
                try {
                    // A failed write skips the copy's EXIF and media scan.
                    FileOutputStream fos = new FileOutputStream(targetImageFile);
                    try {
                        fos.write(data);
                    } finally {
                        fos.close();
                    }

                    //处理exif
                    boolean frontCamera = CameraCaptureActivity.isFrontCamera();
                    // Same rotation-to-Orientation mapping as the fast path, computed again for
                    // the copy.
                    int orientation = 1;
                    if (degrees == 90) {
                        orientation = frontCamera ? 8 : 6;
                    } else if (degrees == 180) {
                        orientation = 3;
                    } else if (degrees == 270) {
                        orientation = frontCamera ? 6 : 8;
                    } else // degrees == 0 or default
                    {
                        orientation = 1;
                    }
                    TCExifInterface exif = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        exif = new UTF8ExifInterface(path);
                    } else {
                        exif = new UTF8Lower21ExifInterface(path);
                    }

                    // GPS tags are written only when a location fix exists. GPS.convert gives
                    // degree, minute and second rationals of the absolute value, and the Ref tags
                    // carry the hemisphere.
                    if (CameraCaptureActivity.s_location != null) {
                        exif.setAttribute("GPSLatitude", GPS.convert(CameraCaptureActivity.s_location.getLatitude()));
                        exif.setAttribute("GPSLatitudeRef", GPS.latitudeRef(CameraCaptureActivity.s_location.getLatitude()));
                        exif.setAttribute("GPSLongitude", GPS.convert(CameraCaptureActivity.s_location.getLongitude()));
                        exif.setAttribute("GPSLongitudeRef", GPS.longitudeRef(CameraCaptureActivity.s_location.getLongitude()));
                    }

                    exif.setAttribute("Orientation", "" + orientation);

                    // All setAttribute calls for the copy come before this save. The media scan
                    // below is queued only after it returns, so the scanner sees the tagged file.
                    exif.saveAttributes();

                    //媒体库扫描
                    MediaScannerConnection.scanFile(activityContext, new String[]{path}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                // The completion callback is empty; the scan result is not used.
                                @Override
                                public void onScanCompleted(String scannedPath, Uri uri) {
                                }
                            });
                } catch (Exception e) {
                }
            }

            // RGB_565 stores two bytes per pixel instead of four for ARGB_8888, which halves the
            // memory of the full-resolution decode. A JPEG has no alpha channel to lose.
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // Canvas needs a mutable bitmap
            options.inMutable = true;

            // The whole capture is decoded at full size. The Canvas below draws onto this bitmap
            // in place, and it is later compressed to fileName.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

            // Front-camera frames are flipped only when s_frontCameraMirror is off; with it on,
            // the decoded pixels are kept as delivered.
            if (CameraCaptureActivity.isFrontCamera()) {
                if (!CameraCaptureActivity.s_frontCameraMirror) {
                    bitmap = FlipImage(bitmap);
                }
            }

            // Metadata is parsed from the original bytes because the decoded bitmap carries none.
            // The directories read here supply the stamped date and the tags copied into the
            // re-encoded file near the end.
            ByteArrayInputStream is = new ByteArrayInputStream(data);
            Metadata metadata = JpegMetadataReader.readMetadata(new BufferedInputStream(is), false);

            //处理文字和Logo
            float textSize = activityContext.get_textSize();
            // Typeface choice: any font name other than an empty one or Default font is loaded
            // through the activity. If loading returns null, the Paint keeps its default typeface.
            String textFont = activityContext.get_textFont();
            int textColor = activityContext.get_textColor();

            Canvas c = new Canvas(bitmap);
            Paint textPaint = new Paint();

            //不使用这个，在有的手机上显示不出来中文字符
            if (!textFont.isEmpty() && !textFont.equalsIgnoreCase("Default font")) {
                Typeface tf = activityContext.MyTypefaceCreateFromFile(textFont);
                if (tf != null) {
                    textPaint.setTypeface(tf);
                }
            } else {
                //用默认的字体和样式
                textPaint.setTypeface(null);
            }

            textPaint.setAntiAlias(true);
            // Alpha comes from s_textAlpha and RGB from textColor. For example, textColor
            // 0xFFFF0000 with s_textAlpha 0x80000000 gives the paint color 0x80FF0000.
            textPaint.setColor(CameraCaptureActivity.s_textAlpha | (textColor & 0x00FFFFFF));
            // Example: a size of 40 on a 4000-pixel-wide image gives 40*4000/1280 = 125 px. The
            // int cast truncates any fraction, so narrow images can round small sizes down to
            // zero.
            int textSizePixel = (int)(textSize * c.getWidth() / 1280); //在1280宽度下size=7,否则其它分辨率下也按比例保持相同的比例
            textPaint.setTextSize(textSizePixel);
            // Shadow radius and offsets scale with width the same way. At width 4000 the radius is
            // 6.25 px and both offsets are 3.125 px, drawn in s_textShadowAlpha.
            textPaint.setShadowLayer(c.getWidth() * 2.0f / 1280, c.getWidth() * 1.0f / 1280, c.getWidth() * 1.0f / 1280, CameraCaptureActivity.s_textShadowAlpha);

            //时间
            String format = activityContext.get_textFormat();
            //照片中的exif时间不一定准确，按拍照时的真实时间来
            Date orientDate = time;

            ExifIFD0Directory exifIFD0Directory_ori = null;
            // When the format ends with "S" the capture time is used and exifIFD0Directory_ori
            // stays null, which also stops DateTime, Make and Model from being copied into the new
            // file, as it does when the JPEG has no EXIF IFD0. Otherwise an EXIF DateTime in
            // "yyyy:MM:dd HH:mm:ss" form replaces time whenever it parses; a missing or malformed
            // value leaves time in place.
            if (metadata != null && !format.endsWith("S") ) {
                exifIFD0Directory_ori = metadata.getDirectory(ExifIFD0Directory.class);
                String exifDate = exifIFD0Directory_ori == null ? null : exifIFD0Directory_ori.getString(ExifIFD0Directory.TAG_DATETIME);
                SimpleDateFormat smf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                try {
                    orientDate = smf.parse(exifDate);
                } catch (Exception e) {
                }
            }

            // Stays empty when the format is None, so no date text is produced.
            String sTime = "";
            int timeH = 5 * c.getWidth() / 1280;
            if (!format.equalsIgnoreCase("None")) {
                // system formats are semicolon lists whose numeric fields are java.text.DateFormat
                // styles in the default locale. For example, systema;2;3 picks date style MEDIUM
                // and time style SHORT. A missing or non-numeric field throws into the outer
                // catch, and the stamped file is then not written.
                if (format.startsWith("systema")) {
                    String fs[] = format.split(";");
                    DateFormat fmt2 = DateFormat.getDateTimeInstance(Integer.parseInt(fs[1]), Integer.parseInt(fs[2]));
                    sTime = fmt2.format(orientDate);
                } else if (format.startsWith("systemd")) {
                    String fs[] = format.split(";");
                    // systemd;N formats the date only, using DateFormat style N.
                    DateFormat fmt2 = DateFormat.getDateInstance(Integer.parseInt(fs[1]));
                    sTime = fmt2.format(orientDate);
                } else if (format.startsWith("systemt")) {
                    String fs[] = format.split(";");
                    DateFormat fmt1 = DateFormat.getDateInstance(Integer.parseInt(fs[1]));
                    // systemt;N;pattern joins a locale date of style N and a SimpleDateFormat
                    // pattern with one space, as in systemt;3;HH:mm.
                    SimpleDateFormat fmt2 = new SimpleDateFormat(fs[2]);
                    sTime = fmt1.format(orientDate) + " " + fmt2.format(orientDate);
                } else if (format.startsWith("lunar")) {
                    // lunar formats are ampersand-separated. The second part is any of the system
                    // variants or a plain pattern. The third part selects ChinaDate.today when it
                    // is 1 and today2 otherwise, placed on a second line. Neither call takes a
                    // date, so that line does not follow orientDate. Fewer than three parts throws
                    // into the outer catch.
                    String lunarParts[] = format.split("&");
                    String sPre = "";
                    if (lunarParts[1].startsWith("systema")) {
                        String fs[] = lunarParts[1].split(";");
                        DateFormat fmt2 = DateFormat.getDateTimeInstance(Integer.parseInt(fs[1]), Integer.parseInt(fs[2]));
                        sPre = fmt2.format(orientDate);
                    } else if (lunarParts[1].startsWith("systemd")) {
                        String fs[] = lunarParts[1].split(";");
                        DateFormat fmt2 = DateFormat.getDateInstance(Integer.parseInt(fs[1]));
                        sPre = fmt2.format(orientDate);
                    } else if (lunarParts[1].startsWith("systemt")) {
                        String fs[] = lunarParts[1].split(";");
                        DateFormat fmt1 = DateFormat.getDateInstance(Integer.parseInt(fs[1]));
                        SimpleDateFormat fmt2 = new SimpleDateFormat(fs[2]);
                        sPre = fmt1.format(orientDate) + " " + fmt2.format(orientDate);
                    } else {
                        // A second part without a system prefix is used directly as a
                        // SimpleDateFormat pattern.
                        SimpleDateFormat df2 = new SimpleDateFormat(lunarParts[1]);
                        sPre = df2.format(orientDate);
                    }
                    if (lunarParts[2].equalsIgnoreCase("1")) {
                        sTime = sPre + "\n" + ChinaDate.today();
                    } else {
                        sTime = sPre + "\n" + ChinaDate.today2();
                    }
                } else {
                    // Any other value is used as a SimpleDateFormat pattern. An invalid pattern
                    // throws IllegalArgumentException into the outer catch.
                    SimpleDateFormat sdf = new SimpleDateFormat(format);
                    sTime = sdf.format(orientDate);
                }
            }

            String gpsText = "";
            // s_timelocationabove decides where the time goes: any value other than 1 puts it
            // first here, and 1 appends it after every other line further down. Each later block
            // inserts a newline only when gpsText already has content.
            if (CameraCaptureActivity.s_timelocationabove != 1) {
                //默认是水印与相册都显示顶部
                gpsText = sTime;
            }

            String location = activityContext.get_textLocation();

            String gps = activityContext.get_textGps();
            // The GPS text follows the time, each on its own line. A null or empty value adds
            // nothing.
            if (gps != null && !gps.isEmpty()) {
                if (!gpsText.isEmpty()) {
                    gpsText = gpsText + "\n";
                }
                gpsText = gpsText + gps;
            }

            //为指南针叠加gpsText字符串
            if (CameraCaptureActivity.g_showLuoPan &&
                    CameraCaptureActivity.g_haveGetLuoPan &&
                    CameraCaptureActivity.g_LuoPanStyle != 0 &&
                    CameraCaptureActivity.g_LuoPanStyle != 1) {
                // Heading text is added for compass styles other than 0 and 1. g_degree is rounded
                // to the nearest integer (123.6 becomes 124), and getCompassTail of that value is
                // appended.
                String str = (int) (CameraCaptureActivity.g_degree + 0.5f) + "";
                String tail = CameraCaptureActivity.getCompassTail((int) (CameraCaptureActivity.g_degree + 0.5f));
                str += tail;
                if (!gpsText.isEmpty()) {
                    gpsText = gpsText + "\n";
                }
                gpsText = gpsText + str;
            }

            //为gpsText叠加地址字符串
            if (location != null && !location.isEmpty()) {
                if (!gpsText.isEmpty()) {
                    gpsText = gpsText + "\n";
                }

                gpsText = gpsText + location;
            }

            //加入海拔高度
            if (CameraCaptureActivity.s_showAltandSpeed)
            {
                // GPS altitude takes precedence over pressure altitude, and speed is added
                // independently. Values are concatenated as stored, followed by the label and unit
                // strings from the activity statics.
                if (CameraCaptureActivity._gpsHasAltitude && CameraCaptureActivity.needShowAlt())
                {
                    if (!gpsText.isEmpty()) {
                        gpsText = gpsText + "\n";
                    }
                    gpsText = gpsText + CameraCaptureActivity.s_string_altitude + ":" + CameraCaptureActivity._altitude + CameraCaptureActivity.s_string_altitude_unit;
                }
                else if (CameraCaptureActivity._pressureHasAltitude && CameraCaptureActivity.needShowAlt())
                {
                    if (!gpsText.isEmpty()) {
                        gpsText = gpsText + "\n";
                    }
                    gpsText = gpsText + CameraCaptureActivity.s_string_altitude + ":" + CameraCaptureActivity._altitudePressure + CameraCaptureActivity.s_string_altitude_unit;
                }

                // Speed needs both _gpsHasSpeed and needShowSpeed, and it is stamped only inside
                // the s_showAltandSpeed block.
                if (CameraCaptureActivity._gpsHasSpeed && CameraCaptureActivity.needShowSpeed())
                {
                    if (!gpsText.isEmpty()) {
                        gpsText = gpsText + "\n";
                    }
                    gpsText = gpsText + CameraCaptureActivity.s_string_speed + ":" + CameraCaptureActivity._speed + CameraCaptureActivity.s_string_speed_unit;
                }
            }

            //加入用户自定义水印
            if (CameraCaptureActivity.s_customText != null && !CameraCaptureActivity.s_customText.isEmpty())
            {
                // Custom text, then tags, then the index number are appended in that order, each
                // on its own line.
                if (gpsText.isEmpty())
                {
                    gpsText = CameraCaptureActivity.s_customText;
                }
                else
                {
                    gpsText = gpsText + "\n" + CameraCaptureActivity.s_customText;
                }
            }

            //加入tag list
            if (mTagList != null && !mTagList.isEmpty())
            {
                if (gpsText.isEmpty())
                {
                    gpsText = mTagList;
                }
                else
                {
                    gpsText = gpsText + "\n" + mTagList;
                }
            }

            if (CameraCaptureActivity.g_showIndexNumber)
            {
                // For example, prefix No and number 7 give the line No: 7.
                String indexString = CameraCaptureActivity.g_indexNumberPrefix + ": " + CameraCaptureActivity.g_indexNumber;

                if (gpsText.isEmpty())
                {
                    gpsText = indexString;
                }
                else
                {
                    gpsText = gpsText + "\n" + indexString;
                }
            }

            //合并
            if (CameraCaptureActivity.s_timelocationabove == 1) {
                // With s_timelocationabove set to 1, the time becomes the last line; after the
                // reversal below, that line is drawn at the bottom of the label.
                if (gpsText.isEmpty()) {
                    //默认是水印与相册都显示顶部
                    gpsText = sTime;
                } else {
                    gpsText = gpsText + "\n" + sTime;
                }
            }

            // Position codes used throughout: 0 bottom-right, 1 bottom-center, 2 bottom-left, 3
            // top-right, 4 top-center, 5 top-left, 6 center, as the inline comments on the
            // placement branches show.
            int textGravity = activityContext.get_textPosition();

            Rect bounds = new Rect();
            bounds.left = 0;
            bounds.top = 0;

            // Lines are reversed so that drawing can start at the bottom baseline and move up. For
            // gpsText A\nB\nC the array is C, B, A, and C is drawn lowest. An empty gpsText still
            // splits into one empty entry.
            String s[] = gpsText.split("\n");
            ArrayList<String> lines = new ArrayList<String>();
            for (int i = 0; i < s.length; i++) {
                lines.add(0, s[i]);
            }

            String[] ss = new String[lines.size()];
            lines.toArray(ss);

            int width = 0;
            int height = 0;
            for (int i = 0; i < ss.length; i++) {
                Rect bnd = new Rect();
                textPaint.getTextBounds(ss[i], 0, ss[i].length(), bnd);
                width = Math.max(width, bnd.width());
                height += bnd.height();
                if (i > 0) {
                    height += textSizePixel / 4; // 行间距
                }
            }

            bounds.right = width;
            bounds.bottom = height;

            // Both dimensions of the label bitmap grow by textSizePixel/2, a quarter on each side.
            // With 125 px that is 62 px in total and 31 px per side.
            //矩形模式
            Bitmap bmp = Bitmap.createBitmap(bounds.width() + textSizePixel / 2, bounds.height() + textSizePixel / 2, Bitmap.Config.ARGB_8888);
            // The label is drawn into its own ARGB_8888 bitmap, so its translucent background and
            // anti-aliased text keep their alpha until they are composited onto the RGB_565 photo.
            Canvas cBmp = new Canvas(bmp);
            //放大这个背景色
            int backgroundRed = ((CameraCaptureActivity.s_backgroundColor>>16) & 0xff);
            int backgroundGreen = ((CameraCaptureActivity.s_backgroundColor>>8) & 0xff);
            int backgroundBlue = (CameraCaptureActivity.s_backgroundColor & 0xff);
            // 背景色放大原有的本身透明度
            int backgroundAlpha = ((CameraCaptureActivity.s_backgroundAlpha >> 24) & 0xff);
            // Each channel becomes channel*alpha/256. Red 200 with alpha 128 gives 200*128 >> 8 =
            // 100, and the three results are packed back into 0xRRGGBB.
            int argb = ((( backgroundRed * backgroundAlpha) >> 8)<<16) |
                    ((( backgroundGreen * backgroundAlpha) >> 8)<<8) |
                    ((( backgroundBlue * backgroundAlpha) >> 8));
            // The scaled RGB is masked to 24 bits and s_backgroundAlpha is OR-ed in for the alpha
            // byte. eraseColor then fills the whole label bitmap, including its margins.
            argb = (0x00FFFFFF & argb) | CameraCaptureActivity.s_backgroundAlpha;
            bmp.eraseColor(argb);

            // leftPos is the left margin of a quarter text size. topPos starts at the bottom edge
            // of the text area, because drawText positions by baseline and the first entry drawn
            // is the bottom line.
            float leftPos = (bmp.getWidth() - bounds.width()) / 2;
            float topPos = bmp.getHeight() - (bmp.getHeight() - bounds.height()) / 2;
            for (int i = 0; i < ss.length; i++) {
                Rect bnd = new Rect();
                textPaint.getTextBounds(ss[i], 0, ss[i].length(), bnd);

                float left = leftPos;
                // Lines are right-aligned for codes 0 and 3, centered for 1, 4 and 6, and
                // left-aligned for the rest, each measured against the widest line.
                if (textGravity == 0 || textGravity == 3) //右下或右上
                {
                    left = leftPos + (bounds.width() - bnd.width());
                } else if (textGravity == 1 || textGravity == 4 || textGravity == 6) {
                    //上下中
                    left = leftPos + (bounds.width() - bnd.width()) / 2;
                }

                cBmp.drawText(ss[i],
                        left, topPos,
                        textPaint);

                // Moves up by this line's height plus the same quarter-size spacing used in the
                // measuring loop, so the lines stay within the measured height.
                topPos = topPos - (bnd.height() + textSizePixel / 4);
            }

            // Every placed element keeps one text size from the image edge, for example 125 px in
            // the 4000-pixel case.
            int padding = textSizePixel;

            int bmpWidth;
            int bmpHeight;

            int canvasWidth = c.getWidth();
            int canvasHeight = c.getHeight();

            float topW = 0;
            float topH = 0;

            // Edge mode 1 measures the padding from the bitmap edges, and mode 2 measures it from
            // a centered 3:2 area. Any other value leaves topW and topH at 0, so elements sit
            // flush with the edges.
            if (CameraCaptureActivity.s_textToEdgeMode == 1)
            {
                topW = padding;
                topH = padding;
            }
            else if (CameraCaptureActivity.s_textToEdgeMode == 2)
            {
                // For 4000x2000 the image is wider than 3:2 (8000 > 6000), so topW = padding +
                // (4000 - 3000)/2 = padding + 500. For 4000x3000 it is not, so topH = padding +
                // (3000 - 2666)/2 = padding + 167, using integer division.
                if (canvasWidth * 2 > canvasHeight * 3)
                {
                    // 原图更宽，如果按3:2或2:3窗口来剪切，需要考虑的是宽度
                    topW = padding + (canvasWidth - canvasHeight * 3 / 2) / 2;
                    topH = padding;
                }
                else
                {
                    // 原图更高，如果按3:2或2:3窗口来剪切，需要考虑的是高度
                    topW = padding;
                    topH = padding + (canvasHeight - canvasWidth * 2 / 3) / 2;
                }
            }

            // Compass images are drawn for every style except 2, which only adds the heading text;
            // style 3 gets both images and the text. The base and the needle sit in separate try
            // blocks, so an exception in one does not skip the other.
            if (CameraCaptureActivity.g_showLuoPan &&
                    CameraCaptureActivity.g_haveGetLuoPan &&
                    CameraCaptureActivity.g_LuoPanStyle != 2) {
                //罗盘底图
                try {
                    float px = 0;
                    float py = 0;
                    Bitmap bmpCompass = null;
                    // The base image depends on the ISO 639-2 code of the default locale: zho
                    // selects luopandicn, and anything else selects luopandi.
                    if (Locale.getDefault().getISO3Language().equalsIgnoreCase("zho")) {
                        // 中文，显示默认的罗盘图
                        bmpCompass = BitmapFactory.decodeResource(CameraCaptureActivity.s_curActivity.getResources(),
                                R.drawable.luopandicn);
                    } else {
                        // 非中文的话，要显示英文罗盘图
                        bmpCompass = BitmapFactory.decodeResource(CameraCaptureActivity.s_curActivity.getResources(),
                                R.drawable.luopandi);
                    }
                    if (bmpCompass != null) {
                        // The paint still holds the text color. Setting it to near-opaque white
                        // makes drawBitmap use that alpha instead of the text alpha.
                        textPaint.setColor(0xFEFFFFFF);
                        Rect disRect = new Rect(0, 0, bmpCompass.getWidth(), bmpCompass.getHeight());
                        //水平控制width
                        bmpWidth = (int) (c.getHeight() * 0.2f);
                        //垂直控制height
                        bmpHeight = (int) (c.getWidth() * 0.2f);
                        int newWidth = bmpCompass.getWidth();
                        int newHeight = bmpCompass.getHeight();
                        // Fits the image's aspect into a box whose width is 20% of canvas height
                        // and whose height is 20% of canvas width, shrinking one side. With a
                        // 4000x3000 canvas and a 200x100 image the box is 600x800; 200*800 =
                        // 160000 exceeds 100*600 = 60000, so the height becomes 60000/200 = 300,
                        // giving 600x300.
                        int bmpWidth2 = newWidth * bmpHeight;
                        int bmpHeight2 = newHeight * bmpWidth;
                        if (bmpWidth2 > bmpHeight2) {
                            bmpHeight = bmpHeight2 / newWidth;
                        } else {
                            bmpWidth = bmpWidth2 / newHeight;
                        }
                        int luopanPosition = activityContext.get_luopanPosition();
                        // A negative position means automatic. Text at the top (3, 4 or 5) puts
                        // the compass bottom-left (2); otherwise it goes top-left (5).
                        if (luopanPosition < 0) {
                            if (textGravity == 5 || textGravity == 3 || textGravity == 4) {
                                //左下
                                luopanPosition = 2;
                            } else {
                                //左上
                                luopanPosition = 5;
                            }
                        }
                        // bounds is reused only for its size. left and top are still 0 from
                        // earlier, so width() and height() return exactly these values.
                        bounds.right = bmpWidth;
                        bounds.bottom = bmpHeight;
                        // Unrotated placement: corners are inset by topW horizontally and topH
                        // vertically, center positions use half-differences, and codes outside 0
                        // to 6 go to 0,0.
                        if (degrees == 0) {
                            if (luopanPosition == 0) //右下
                            {
                                px = c.getWidth() - bounds.width() - topW;
                                py = c.getHeight() - bounds.height() - topH;
                            } else if (luopanPosition == 1) //下中
                            {
                                px = c.getWidth() / 2 - bounds.width() / 2;
                                py = c.getHeight() - bounds.height() - topH;
                            } else if (luopanPosition == 2) //左下
                            {
                                px = topW;
                                py = c.getHeight() - bounds.height() - topH;
                            } else if (luopanPosition == 3) //右上
                            {
                                px = c.getWidth() - bounds.width() - topW;
                                py = topH;
                            } else if (luopanPosition == 4) //上中
                            {
                                px = c.getWidth() / 2 - bounds.width() / 2;
                                py = topH;
                            } else if (luopanPosition == 5) //左上
                            {
                                px = topW;
                                py = topH;
                            } else if (luopanPosition == 6) //圆心
                            {
                                px = c.getWidth() / 2 - bounds.width() / 2;
                                py = c.getHeight() / 2 - bounds.height() / 2;
                            } else {
                                px = 0;
                                py = 0;
                            }

                            Rect disRect2 = new Rect();
                            disRect2.left = (int) px;
                            disRect2.right = (int) (px + bounds.width());
                            disRect2.top = (int) py;
                            disRect2.bottom = (int) (py + bounds.height());
                            // Styles other than 0 and 3 turn the base by -mLuoPanDegree around its
                            // own center. save and restore undo the turn before the next draw.
                            if (CameraCaptureActivity.g_LuoPanStyle != 0 &&
                                    CameraCaptureActivity.g_LuoPanStyle != 3) {
                                //指针固定，底图随方向旋转
                                c.save();
                                c.rotate(-mLuoPanDegree, disRect2.centerX(), disRect2.centerY());
                                c.drawBitmap(bmpCompass, disRect, disRect2, textPaint);
                                c.restore();
                            } else {
                                c.drawBitmap(bmpCompass, disRect, disRect2, textPaint);
                            }
                        } else if (degrees == 90) {
                            // For 90 degrees the canvas is rotated about its center (-90 for the
                            // rear camera, +90 for the front) so the element is laid out in the
                            // upright picture's frame; restore undoes this after drawing.
                            c.save();
                            if (!CameraCaptureActivity.isFrontCamera()) {
                                c.rotate(-90, c.getWidth() / 2, c.getHeight() / 2);
                            } else {
                                //前置，逆转
                                c.rotate(90, c.getWidth() / 2, c.getHeight() / 2);
                            }
                            if (luopanPosition == 0) //右下
                            {
                                // In the rotated frame the picture extends d = width/2 - height/2
                                // beyond the canvas box on two sides. With 4000x3000, d = 500, so
                                // the visible area runs x 500..3500 and y -500..3500, and
                                // bottom-right lands at 3500 minus size minus topH horizontally.
                                // topW and topH swap because canvas width now runs vertically.
                                px = c.getWidth() - bounds.width() - topH - (c.getWidth() / 2 - c.getHeight() / 2);
                                py = c.getHeight() - bounds.height() - topW + (c.getWidth() / 2 - c.getHeight() / 2);
                            } else if (luopanPosition == 1) //下中
                            {
                                px = c.getWidth() / 2 - bounds.width() / 2;
                                py = c.getHeight() - bounds.height() - topW + (c.getWidth() / 2 - c.getHeight() / 2);
                            } else if (luopanPosition == 2) //左下
                            {
                                px = topH + c.getWidth() / 2 - c.getHeight() / 2;
                                py = c.getHeight() - bounds.height() - topW + (c.getWidth() / 2 - c.getHeight() / 2);
                            } else if (luopanPosition == 3) //右上
                            {
                                px = c.getWidth() - bounds.width() - topH - (c.getWidth() / 2 - c.getHeight() / 2);
                                py = topW - (c.getWidth() / 2 - c.getHeight() / 2);
                            } else if (luopanPosition == 4) //上中
                            {
                                px = c.getWidth() / 2 - bounds.width() / 2;
                                py = topW - (c.getWidth() / 2 - c.getHeight() / 2);
                            } else if (luopanPosition == 5) //左上
                            {
                                px = topH + c.getWidth() / 2 - c.getHeight() / 2;
                                py = topW - (c.getWidth() / 2 - c.getHeight() / 2);
                            } else if (luopanPosition == 6) //圆心
                            {
                                px = c.getWidth() / 2 - bounds.width() / 2;
                                py = c.getHeight() / 2 - bounds.height() / 2;
                            } else {
                                px = 0;
                                py = 0;
                            }

                            Rect disRect2 = new Rect();
                            disRect2.left = (int) px;
                            disRect2.right = (int) (px + bounds.width());
                            disRect2.top = (int) py;
                            disRect2.bottom = (int) (py + bounds.height());
                            if (CameraCaptureActivity.g_LuoPanStyle != 0 &&
                                    CameraCaptureActivity.g_LuoPanStyle != 3) {
                                // Styles other than 0 and 3 add the base's own turn on top of the
                                // frame rotation, around the destination's center.
                                c.rotate(-mLuoPanDegree, disRect2.centerX(), disRect2.centerY());
                            }
                            c.drawBitmap(bmpCompass, disRect, disRect2, textPaint);
                            c.restore();
                        } else if (degrees == 180) {
                            c.save();
                            // A half turn keeps the axes lined up with the canvas, so the
                            // unrotated formulas apply unchanged after turning.
                            c.rotate(180, c.getWidth() / 2, c.getHeight() / 2);
                            if (luopanPosition == 0) //右下
                            {
                                px = c.getWidth() - bounds.width() - topW;
                                py = c.getHeight() - bounds.height() - topH;
                            } else if (luopanPosition == 1) //下中
                            {
                                px = c.getWidth() / 2 - bounds.width() / 2;
                                py = c.getHeight() - bounds.height() - topH;
                            } else if (luopanPosition == 2) //左下
                            {
                                px = topW;
                                py = c.getHeight() - bounds.height() - topH;
                            } else if (luopanPosition == 3) //右上
                            {
                                px = c.getWidth() - bounds.width() - topW;
                                py = topH;
                            } else if (luopanPosition == 4) //上中
                            {
                                px = c.getWidth() / 2 - bounds.width() / 2;
                                py = topH;
                            } else if (luopanPosition == 5) //左上
                            {
                                px = topW;
                                py = topH;
                            } else if (luopanPosition == 6) //圆心
                            {
                                px = c.getWidth() / 2 - bounds.width() / 2;
                                py = c.getHeight() / 2 - bounds.height() / 2;
                            } else {
                                px = 0;
                                py = 0;
                            }

                            Rect disRect2 = new Rect();
                            disRect2.left = (int) px;
                            disRect2.right = (int) (px + bounds.width());
                            disRect2.top = (int) py;
                            disRect2.bottom = (int) (py + bounds.height());
                            if (CameraCaptureActivity.g_LuoPanStyle != 0 &&
                                    CameraCaptureActivity.g_LuoPanStyle != 3) {
                                c.rotate(-mLuoPanDegree, disRect2.centerX(), disRect2.centerY());
                            }
                            c.drawBitmap(bmpCompass, disRect, disRect2, textPaint);
                            c.restore();
                        } else if (degrees == 270) {
                            c.save();
                            if (!CameraCaptureActivity.isFrontCamera()) {
                                // The 270 case uses the opposite rotation signs to the 90 case
                                // with the same offset formulas.
                                c.rotate(90, c.getWidth() / 2, c.getHeight() / 2);
                            } else {
                                //前置，逆转
                                c.rotate(-90, c.getWidth() / 2, c.getHeight() / 2);
                            }
                            if (luopanPosition == 0) //右下
                            {
                                px = c.getWidth() - bounds.width() - topH - (c.getWidth() / 2 - c.getHeight() / 2);
                                py = c.getHeight() - bounds.height() - topW + (c.getWidth() / 2 - c.getHeight() / 2);
                            } else if (luopanPosition == 1) //下中
                            {
                                px = c.getWidth() / 2 - bounds.width() / 2;
                                py = c.getHeight() - bounds.height() - topW + (c.getWidth() / 2 - c.getHeight() / 2);
                            } else if (luopanPosition == 2) //左下
                            {
                                px = topH + c.getWidth() / 2 - c.getHeight() / 2;
                                py = c.getHeight() - bounds.height() - topW + (c.getWidth() / 2 - c.getHeight() / 2);
                            } else if (luopanPosition == 3) //右上
                            {
                                px = c.getWidth() - bounds.width() - topH - (c.getWidth() / 2 - c.getHeight() / 2);
                                py = topW - (c.getWidth() / 2 - c.getHeight() / 2);
                            } else if (luopanPosition == 4) //上中
                            {
                                px = c.getWidth() / 2 - bounds.width() / 2;
                                py = topW - (c.getWidth() / 2 - c.getHeight() / 2);
                            } else if (luopanPosition == 5) //左上
                            {
                                px = topH + c.getWidth() / 2 - c.getHeight() / 2;
                                py = topW - (c.getWidth() / 2 - c.getHeight() / 2);
                            } else if (luopanPosition == 6) //圆心
                            {
                                px = c.getWidth() / 2 - bounds.width() / 2;
                                py = c.getHeight() / 2 - bounds.height() / 2;
                            } else {
                                px = 0;
                                py = 0;
                            }

                            Rect disRect2 = new Rect();
                            disRect2.left = (int) px;
                            disRect2.right = (int) (px + bounds.width());
                            disRect2.top = (int) py;
                            disRect2.bottom = (int) (py + bounds.height());
                            if (CameraCaptureActivity.g_LuoPanStyle != 0 &&
                                    CameraCaptureActivity.g_LuoPanStyle != 3) {
                                c.rotate(-mLuoPanDegree, disRect2.centerX(), disRect2.centerY());
                            }
                            c.drawBitmap(bmpCompass, disRect, disRect2, textPaint);
                            c.restore();
                        }
                    }
                } catch (Exception e1) {
                }

                //罗盘指针
                try {
                    float px = 0;
                    float py = 0;
                    // Needle pass: same sizing, default position and per-rotation placement as the
                    // base. When both images have the same dimensions, they land on the same
                    // rectangle and overlap.
                    Bitmap bmpNeedle = BitmapFactory.decodeResource(CameraCaptureActivity.s_curActivity.getResources(),
                            R.drawable.luopanzhen);
                    if (bmpNeedle != null) {
                        textPaint.setColor(0xFEFFFFFF);
                        Rect disRect = new Rect(0, 0, bmpNeedle.getWidth(), bmpNeedle.getHeight());
                        //水平控制width
                        bmpWidth = (int) (c.getHeight() * 0.2f);
                        //垂直控制height
                        bmpHeight = (int) (c.getWidth() * 0.2f);
                        int newWidth = bmpNeedle.getWidth();
                        int newHeight = bmpNeedle.getHeight();
                        int bmpWidth2 = newWidth * bmpHeight;
                        int bmpHeight2 = newHeight * bmpWidth;
                        if (bmpWidth2 > bmpHeight2) {
                            bmpHeight = bmpHeight2 / newWidth;
                        } else {
                            bmpWidth = bmpWidth2 / newHeight;
                        }
                        int luopanPosition = activityContext.get_luopanPosition();
                        if (luopanPosition < 0) {
                            if (textGravity == 5 || textGravity == 3 || textGravity == 4) {
                                //左下
                                luopanPosition = 2;
                            } else {
                                //左上
                                luopanPosition = 5;
                            }
                        }
                        bounds.right = bmpWidth;
                        bounds.bottom = bmpHeight;
                        if (degrees == 0) {
                            if (luopanPosition == 0) //右下
                            {
                                px = c.getWidth() - bounds.width() - topW;
                                py = c.getHeight() - bounds.height() - topH;
                            } else if (luopanPosition == 1) //下中
                            {
                                px = c.getWidth() / 2 - bounds.width() / 2;
                                py = c.getHeight() - bounds.height() - topH;
                            } else if (luopanPosition == 2) //左下
                            {
                                px = topW;
                                py = c.getHeight() - bounds.height() - topH;
                            } else if (luopanPosition == 3) //右上
                            {
                                px = c.getWidth() - bounds.width() - topW;
                                py = topH;
                            } else if (luopanPosition == 4) //上中
                            {
                                px = c.getWidth() / 2 - bounds.width() / 2;
                                py = topH;
                            } else if (luopanPosition == 5) //左上
                            {
                                px = topW;
                                py = topH;
                            } else if (luopanPosition == 6) //圆心
                            {
                                px = c.getWidth() / 2 - bounds.width() / 2;
                                py = c.getHeight() / 2 - bounds.height() / 2;
                            } else {
                                px = 0;
                                py = 0;
                            }

                            Rect disRect2 = new Rect();
                            disRect2.left = (int) px;
                            disRect2.right = (int) (px + bounds.width());
                            disRect2.top = (int) py;
                            disRect2.bottom = (int) (py + bounds.height());
                            c.save();
                            // Styles 0 and 3 keep the base still and turn the needle by
                            // +mLuoPanDegree; other styles leave the needle unrotated.
                            if (CameraCaptureActivity.g_LuoPanStyle == 0 ||
                                    CameraCaptureActivity.g_LuoPanStyle == 3) {
                                //底图固定，指针随方向旋转
                                c.rotate(mLuoPanDegree, disRect2.centerX(), disRect2.centerY());
                            }
                            c.drawBitmap(bmpNeedle, disRect, disRect2, textPaint);
                            c.restore();
                        } else if (degrees == 90) {
                            c.save();
                            if (!CameraCaptureActivity.isFrontCamera()) {
                                c.rotate(-90, c.getWidth() / 2, c.getHeight() / 2);
                            } else {
                                //前置，逆转
                                c.rotate(90, c.getWidth() / 2, c.getHeight() / 2);
                            }
                            if (luopanPosition == 0) //右下
                            {
                                px = c.getWidth() - bounds.width() - topH - (c.getWidth() / 2 - c.getHeight() / 2);
                                py = c.getHeight() - bounds.height() - topW + (c.getWidth() / 2 - c.getHeight() / 2);
                            } else if (luopanPosition == 1) //下中
                            {
                                px = c.getWidth() / 2 - bounds.width() / 2;
                                py = c.getHeight() - bounds.height() - topW + (c.getWidth() / 2 - c.getHeight() / 2);
                            } else if (luopanPosition == 2) //左下
                            {
                                px = topH + c.getWidth() / 2 - c.getHeight() / 2;
                                py = c.getHeight() - bounds.height() - topW + (c.getWidth() / 2 - c.getHeight() / 2);
                            } else if (luopanPosition == 3) //右上
                            {
                                px = c.getWidth() - bounds.width() - topH - (c.getWidth() / 2 - c.getHeight() / 2);
                                py = topW - (c.getWidth() / 2 - c.getHeight() / 2);
                            } else if (luopanPosition == 4) //上中
                            {
                                px = c.getWidth() / 2 - bounds.width() / 2;
                                py = topW - (c.getWidth() / 2 - c.getHeight() / 2);
                            } else if (luopanPosition == 5) //左上
                            {
                                px = topH + c.getWidth() / 2 - c.getHeight() / 2;
                                py = topW - (c.getWidth() / 2 - c.getHeight() / 2);
                            } else if (luopanPosition == 6) //圆心
                            {
                                px = c.getWidth() / 2 - bounds.width() / 2;
                                py = c.getHeight() / 2 - bounds.height() / 2;
                            } else {
                                px = 0;
                                py = 0;
                            }

                            Rect disRect2 = new Rect();
                            disRect2.left = (int) px;
                            disRect2.right = (int) (px + bounds.width());
                            disRect2.top = (int) py;
                            disRect2.bottom = (int) (py + bounds.height());
                            if (CameraCaptureActivity.g_LuoPanStyle == 0 ||
                                    CameraCaptureActivity.g_LuoPanStyle == 3) {
                                c.rotate(mLuoPanDegree, disRect2.centerX(), disRect2.centerY());
                            }
                            c.drawBitmap(bmpNeedle, disRect, disRect2, textPaint);
                            c.restore();
                        } else if (degrees == 180) {
                            c.save();
                            c.rotate(180, c.getWidth() / 2, c.getHeight() / 2);
                            if (luopanPosition == 0) //右下
                            {
                                px = c.getWidth() - bounds.width() - topW;
                                py = c.getHeight() - bounds.height() - topH;
                            } else if (luopanPosition == 1) //下中
                            {
                                px = c.getWidth() / 2 - bounds.width() / 2;
                                py = c.getHeight() - bounds.height() - topH;
                            } else if (luopanPosition == 2) //左下
                            {
                                px = topW;
                                py = c.getHeight() - bounds.height() - topH;
                            } else if (luopanPosition == 3) //右上
                            {
                                px = c.getWidth() - bounds.width() - topW;
                                py = topH;
                            } else if (luopanPosition == 4) //上中
                            {
                                px = c.getWidth() / 2 - bounds.width() / 2;
                                py = topH;
                            } else if (luopanPosition == 5) //左上
                            {
                                px = topW;
                                py = topH;
                            } else if (luopanPosition == 6) //圆心
                            {
                                px = c.getWidth() / 2 - bounds.width() / 2;
                                py = c.getHeight() / 2 - bounds.height() / 2;
                            } else {
                                px = 0;
                                py = 0;
                            }

                            Rect disRect2 = new Rect();
                            disRect2.left = (int) px;
                            disRect2.right = (int) (px + bounds.width());
                            disRect2.top = (int) py;
                            disRect2.bottom = (int) (py + bounds.height());
                            if (CameraCaptureActivity.g_LuoPanStyle == 0 ||
                                    CameraCaptureActivity.g_LuoPanStyle == 3) {
                                c.rotate(mLuoPanDegree, disRect2.centerX(), disRect2.centerY());
                            }
                            c.drawBitmap(bmpNeedle, disRect, disRect2, textPaint);
                            c.restore();
                        } else if (degrees == 270) {
                            c.save();
                            if (!CameraCaptureActivity.isFrontCamera()) {
                                c.rotate(90, c.getWidth() / 2, c.getHeight() / 2);
                            } else {
                                //前置，逆转
                                c.rotate(-90, c.getWidth() / 2, c.getHeight() / 2);
                            }
                            if (luopanPosition == 0) //右下
                            {
                                px = c.getWidth() - bounds.width() - topH - (c.getWidth() / 2 - c.getHeight() / 2);
                                py = c.getHeight() - bounds.height() - topW + (c.getWidth() / 2 - c.getHeight() / 2);
                            } else if (luopanPosition == 1) //下中
                            {
                                px = c.getWidth() / 2 - bounds.width() / 2;
                                py = c.getHeight() - bounds.height() - topW + (c.getWidth() / 2 - c.getHeight() / 2);
                            } else if (luopanPosition == 2) //左下
                            {
                                px = topH + c.getWidth() / 2 - c.getHeight() / 2;
                                py = c.getHeight() - bounds.height() - topW + (c.getWidth() / 2 - c.getHeight() / 2);
                            } else if (luopanPosition == 3) //右上
                            {
                                px = c.getWidth() - bounds.width() - topH - (c.getWidth() / 2 - c.getHeight() / 2);
                                py = topW - (c.getWidth() / 2 - c.getHeight() / 2);
                            } else if (luopanPosition == 4) //上中
                            {
                                px = c.getWidth() / 2 - bounds.width() / 2;
                                py = topW - (c.getWidth() / 2 - c.getHeight() / 2);
                            } else if (luopanPosition == 5) //左上
                            {
                                px = topH + c.getWidth() / 2 - c.getHeight() / 2;
                                py = topW - (c.getWidth() / 2 - c.getHeight() / 2);
                            } else if (luopanPosition == 6) //圆心
                            {
                                px = c.getWidth() / 2 - bounds.width() / 2;
                                py = c.getHeight() / 2 - bounds.height() / 2;
                            } else {
                                px = 0;
                                py = 0;
                            }

                            Rect disRect2 = new Rect();
                            disRect2.left = (int) px;
                            disRect2.right = (int) (px + bounds.width());
                            disRect2.top = (int) py;
                            disRect2.bottom = (int) (py + bounds.height());
                            if (CameraCaptureActivity.g_LuoPanStyle == 0 ||
                                    CameraCaptureActivity.g_LuoPanStyle == 3) {
                                c.rotate(mLuoPanDegree, disRect2.centerX(), disRect2.centerY());
                            }
                            c.drawBitmap(bmpNeedle, disRect, disRect2, textPaint);
                            c.restore();
                        }
                    }
                } catch (Exception e1) {
                }
            }

            // bounds now takes the label bitmap's full size, margins included, for placing the
            // text.
            bounds.left = 0;
            bounds.top = 0;
            bounds.right = bmp.getWidth();
            bounds.bottom = bmp.getHeight();
            float px = 0;
            float py = 0;
            // The label uses the same placement rules as the compass. A code outside 0 to 6 leaves
            // px and py at their initial 0.
            if (degrees == 0) {
                if (textGravity == 0) //右下
                {
                    px = c.getWidth() - bounds.width() - topW;
                    py = c.getHeight() - bounds.height() - topH;
                } else if (textGravity == 1) //下中
                {
                    px = c.getWidth() / 2 - bounds.width() / 2;
                    py = c.getHeight() - bounds.height() - topH;
                } else if (textGravity == 2) //左下
                {
                    px = topW;
                    py = c.getHeight() - bounds.height() - topH;
                } else if (textGravity == 3) //右上
                {
                    px = c.getWidth() - bounds.width() - topW;
                    py = topH;
                } else if (textGravity == 4) //上中
                {
                    px = c.getWidth() / 2 - bounds.width() / 2;
                    py = topH;
                } else if (textGravity == 5) //左上
                {
                    px = topW;
                    py = topH;
                } else if (textGravity == 6) //圆心
                {
                    px = c.getWidth() / 2 - bounds.width() / 2;
                    py = c.getHeight() / 2 - bounds.height() / 2;
                }

                // Drawing with textPaint applies its current alpha on top of the label's own
                // alpha. That is the text alpha, or the near-opaque value if a compass image was
                // drawn earlier.
                c.drawBitmap(bmp, px, py, textPaint);

            } else if (degrees == 90) {
                c.save();
                if (!CameraCaptureActivity.isFrontCamera()) {
                    c.rotate(-90, c.getWidth() / 2, c.getHeight() / 2);
                } else {
                    //前置，逆转
                    c.rotate(90, c.getWidth() / 2, c.getHeight() / 2);
                }
                if (textGravity == 0) //右下
                {
                    // Example with a 4000x3000 canvas, a 600x300 label and topW = topH = 125: px =
                    // 4000-600-125-500 = 2775 and py = 3000-300-125+500 = 3075. The label's far
                    // corner is then 125 px inside the visible 500..3500 area on both axes.
                    px = c.getWidth() - bounds.width() - topH - (c.getWidth() / 2 - c.getHeight() / 2);
                    py = c.getHeight() - bounds.height() - topW + (c.getWidth() / 2 - c.getHeight() / 2);
                } else if (textGravity == 1) //下中
                {
                    px = c.getWidth() / 2 - bounds.width() / 2;
                    py = c.getHeight() - bounds.height() - topW + (c.getWidth() / 2 - c.getHeight() / 2);
                } else if (textGravity == 2) //左下
                {
                    px = topH + c.getWidth() / 2 - c.getHeight() / 2;
                    py = c.getHeight() - bounds.height() - topW + (c.getWidth() / 2 - c.getHeight() / 2);
                } else if (textGravity == 3) //右上
                {
                    px = c.getWidth() - bounds.width() - topH - (c.getWidth() / 2 - c.getHeight() / 2);
                    py = topW - (c.getWidth() / 2 - c.getHeight() / 2);
                } else if (textGravity == 4) //上中
                {
                    px = c.getWidth() / 2 - bounds.width() / 2;
                    py = topW - (c.getWidth() / 2 - c.getHeight() / 2);
                } else if (textGravity == 5) //左上
                {
                    px = topH + c.getWidth() / 2 - c.getHeight() / 2;
                    py = topW - (c.getWidth() / 2 - c.getHeight() / 2);
                } else if (textGravity == 6) //圆心
                {
                    px = c.getWidth() / 2 - bounds.width() / 2;
                    py = c.getHeight() / 2 - bounds.height() / 2;
                }
                c.drawBitmap(bmp, px, py, textPaint);
                c.restore();
            } else if (degrees == 180) {
                c.save();
                // The canvas is turned half a turn about its center, so the unrotated formulas
                // place the label on the matching edge of the upside-down picture.
                c.rotate(180, c.getWidth() / 2, c.getHeight() / 2);
                if (textGravity == 0) //右下
                {
                    px = c.getWidth() - bounds.width() - topW;
                    py = c.getHeight() - bounds.height() - topH;
                } else if (textGravity == 1) //下中
                {
                    px = c.getWidth() / 2 - bounds.width() / 2;
                    py = c.getHeight() - bounds.height() - topH;
                } else if (textGravity == 2) //左下
                {
                    px = topW;
                    py = c.getHeight() - bounds.height() - topH;
                } else if (textGravity == 3) //右上
                {
                    px = c.getWidth() - bounds.width() - topW;
                    py = topH;
                } else if (textGravity == 4) //上中
                {
                    px = c.getWidth() / 2 - bounds.width() / 2;
                    py = topH;
                } else if (textGravity == 5) //左上
                {
                    px = topW;
                    py = topH;
                } else if (textGravity == 6) //圆心
                {
                    px = c.getWidth() / 2 - bounds.width() / 2;
                    py = c.getHeight() / 2 - bounds.height() / 2;
                }
                c.drawBitmap(bmp, px, py, textPaint);
                c.restore();
            } else if (degrees == 270) {
                c.save();
                if (!CameraCaptureActivity.isFrontCamera()) {
                    c.rotate(90, c.getWidth() / 2, c.getHeight() / 2);
                } else {
                    //前置，逆转
                    c.rotate(-90, c.getWidth() / 2, c.getHeight() / 2);
                }
                if (textGravity == 0) //右下
                {
                    px = c.getWidth() - bounds.width() - topH - (c.getWidth() / 2 - c.getHeight() / 2);
                    py = c.getHeight() - bounds.height() - topW + (c.getWidth() / 2 - c.getHeight() / 2);
                } else if (textGravity == 1) //下中
                {
                    px = c.getWidth() / 2 - bounds.width() / 2;
                    py = c.getHeight() - bounds.height() - topW + (c.getWidth() / 2 - c.getHeight() / 2);
                } else if (textGravity == 2) //左下
                {
                    px = topH + c.getWidth() / 2 - c.getHeight() / 2;
                    py = c.getHeight() - bounds.height() - topW + (c.getWidth() / 2 - c.getHeight() / 2);
                } else if (textGravity == 3) //右上
                {
                    px = c.getWidth() - bounds.width() - topH - (c.getWidth() / 2 - c.getHeight() / 2);
                    py = topW - (c.getWidth() / 2 - c.getHeight() / 2);
                } else if (textGravity == 4) //上中
                {
                    px = c.getWidth() / 2 - bounds.width() / 2;
                    py = topW - (c.getWidth() / 2 - c.getHeight() / 2);
                } else if (textGravity == 5) //左上
                {
                    px = topH + c.getWidth() / 2 - c.getHeight() / 2;
                    py = topW - (c.getWidth() / 2 - c.getHeight() / 2);
                } else if (textGravity == 6) //圆心
                {
                    px = c.getWidth() / 2 - bounds.width() / 2;
                    py = c.getHeight() / 2 - bounds.height() / 2;
                }
                c.drawBitmap(bmp, px, py, textPaint);
                c.restore();
            }
            // The label bitmap is released as soon as it is composited, which keeps peak memory
            // down before the logo and compression steps.
            bmp.recycle();

            //显示logo，只要用户选择的自定义logo即可
            try {
                // The logo is drawn last, on top of the text and compass, with any exception
                // swallowed so that the photo is still saved. Sizing follows the compass rule but
                // uses s_watermarkSize*0.16 instead of 0.2, so size 1 on a 4000x3000 canvas gives
                // roughly a 480x640 box before the aspect fit.
                if (CameraCaptureActivity.g_selectedLogoImageWithAlpha != null) {
                    textPaint.setColor(0xFEFFFFFF);
                    Bitmap bmpLogo = CameraCaptureActivity.g_selectedLogoImageWithAlpha;
                    Rect disRect = new Rect(0, 0, bmpLogo.getWidth(), bmpLogo.getHeight());
                    //水平控制width
                    bmpWidth = (int) (CameraCaptureActivity.s_watermarkSize * 0.16f * c.getHeight());
                    //垂直控制height
                    bmpHeight = (int) (CameraCaptureActivity.s_watermarkSize * 0.16f * c.getWidth());
                    int newWidth = bmpLogo.getWidth();
                    int newHeight = bmpLogo.getHeight();
                    int bmpWidth2 = newWidth * bmpHeight;
                    int bmpHeight2 = newHeight * bmpWidth;
                    if (bmpWidth2 > bmpHeight2) {
                        bmpHeight = bmpHeight2 / newWidth;
                    } else {
                        bmpWidth = bmpWidth2 / newHeight;
                    }
                    int logoPosition = activityContext.get_logoPosition();
                    // Automatic logo position: text at the top (3, 4 or 5) puts the logo
                    // bottom-right (0), text at the bottom (0, 1 or 2) puts it top-right (3), and
                    // centered text leaves it bottom-right.
                    if (logoPosition < 0) {
                        if (textGravity == 5 || textGravity == 3 || textGravity == 4) {
                            //右下
                            logoPosition = 0;
                        } else if (textGravity == 2 || textGravity == 0 || textGravity == 1) {
                            //右上
                            logoPosition = 3;
                        } else{
                            // 默认是右下
                            logoPosition = 0;
                        }
                    }
                    bounds.right = bmpWidth;
                    bounds.bottom = bmpHeight;
                    if (degrees == 0) {
                        if (logoPosition == 0) //右下
                        {
                            px = c.getWidth() - bounds.width() - topW;
                            py = c.getHeight() - bounds.height() - topH;
                        } else if (logoPosition == 1) //下中
                        {
                            px = c.getWidth() / 2 - bounds.width() / 2;
                            py = c.getHeight() - bounds.height() - topH;
                        } else if (logoPosition == 2) //左下
                        {
                            px = topW;
                            py = c.getHeight() - bounds.height() - topH;
                        } else if (logoPosition == 3) //右上
                        {
                            px = c.getWidth() - bounds.width() - topW;
                            py = topH;
                        } else if (logoPosition == 4) //上中
                        {
                            px = c.getWidth() / 2 - bounds.width() / 2;
                            py = topH;
                        } else if (logoPosition == 5) //左上
                        {
                            px = topW;
                            py = topH;
                        } else if (logoPosition == 6) //圆心
                        {
                            px = c.getWidth() / 2 - bounds.width() / 2;
                            py = c.getHeight() / 2 - bounds.height() / 2;
                        } else {
                            px = 0;
                            py = 0;
                        }
                        Rect disRect2 = new Rect();
                        disRect2.left = (int) px;
                        disRect2.right = (int) (px + bounds.width());
                        disRect2.top = (int) py;
                        disRect2.bottom = (int) (py + bounds.height());
                        // With degrees 0 no canvas rotation is needed, so the logo is scaled
                        // straight into its destination rectangle.
                        c.drawBitmap(bmpLogo, disRect, disRect2, textPaint);
                    } else if (degrees == 90) {
                        c.save();
                        if (!CameraCaptureActivity.isFrontCamera()) {
                            c.rotate(-90, c.getWidth() / 2, c.getHeight() / 2);
                        } else {
                            //前置，逆转
                            c.rotate(90, c.getWidth() / 2, c.getHeight() / 2);
                        }
                        if (logoPosition == 0) //右下
                        {
                            px = c.getWidth() - bounds.width() - topH - (c.getWidth() / 2 - c.getHeight() / 2);
                            py = c.getHeight() - bounds.height() - topW + (c.getWidth() / 2 - c.getHeight() / 2);
                        }  else if (logoPosition == 1) //下中
                        {
                            px = c.getWidth() / 2 - bounds.width() / 2;
                            py = c.getHeight() - bounds.height() - topW + (c.getWidth() / 2 - c.getHeight() / 2);
                        } else if (logoPosition == 2) //左下
                        {
                            px = topH + c.getWidth() / 2 - c.getHeight() / 2;
                            py = c.getHeight() - bounds.height() - topW + (c.getWidth() / 2 - c.getHeight() / 2);
                        } else if (logoPosition == 3) //右上
                        {
                            px = c.getWidth() - bounds.width() - topH - (c.getWidth() / 2 - c.getHeight() / 2);
                            py = topW - (c.getWidth() / 2 - c.getHeight() / 2);
                        } else if (logoPosition == 4) //上中
                        {
                            px = c.getWidth() / 2 - bounds.width() / 2;
                            py = topW - (c.getWidth() / 2 - c.getHeight() / 2);
                        } else if (logoPosition == 5) //左上
                        {
                            px = topH + c.getWidth() / 2 - c.getHeight() / 2;
                            py = topW - (c.getWidth() / 2 - c.getHeight() / 2);
                        } else if (logoPosition == 6) //圆心
                        {
                            px = c.getWidth() / 2 - bounds.width() / 2;
                            py = c.getHeight() / 2 - bounds.height() / 2;
                        } else {
                            px = 0;
                            py = 0;
                        }
                        Rect disRect2 = new Rect();
                        disRect2.left = (int) px;
                        disRect2.right = (int) (px + bounds.width());
                        disRect2.top = (int) py;
                        disRect2.bottom = (int) (py + bounds.height());
                        c.drawBitmap(bmpLogo, disRect, disRect2, textPaint);
                        c.restore();
                    } else if (degrees == 180) {
                        c.save();
                        c.rotate(180, c.getWidth() / 2, c.getHeight() / 2);
                        if (logoPosition == 0) //右下
                        {
                            px = c.getWidth() - bounds.width() - topW;
                            py = c.getHeight() - bounds.height() - topH;
                        } else if (logoPosition == 1) //下中
                        {
                            px = c.getWidth() / 2 - bounds.width() / 2;
                            py = c.getHeight() - bounds.height() - topH;
                        }else if (logoPosition == 2) //左下
                        {
                            px = topW;
                            py = c.getHeight() - bounds.height() - topH;
                        } else if (logoPosition == 3) //右上
                        {
                            px = c.getWidth() - bounds.width() - topW;
                            py = topH;
                        } else if (logoPosition == 4) //上中
                        {
                            px = c.getWidth() / 2 - bounds.width() / 2;
                            py = topH;
                        } else if (logoPosition == 5) //左上
                        {
                            px = topW;
                            py = topH;
                        } else if (logoPosition == 6) //圆心
                        {
                            px = c.getWidth() / 2 - bounds.width() / 2;
                            py = c.getHeight() / 2 - bounds.height() / 2;
                        } else {
                            px = 0;
                            py = 0;
                        }
                        Rect disRect2 = new Rect();
                        disRect2.left = (int)px;
                        disRect2.right = (int) (px + bounds.width());
                        disRect2.top = (int) py;
                        disRect2.bottom = (int) (py + bounds.height());
                        c.drawBitmap(bmpLogo, disRect, disRect2, textPaint);
                        c.restore();
                    } else if (degrees == 270) {
                        c.save();
                        if (!CameraCaptureActivity.isFrontCamera()) {
                            c.rotate(90, c.getWidth() / 2, c.getHeight() / 2);
                        } else {
                            //前置，逆转
                            c.rotate(-90, c.getWidth() / 2, c.getHeight() / 2);
                        }
                        if (logoPosition == 0) //右下
                        {
                            px = c.getWidth() - bounds.width() - topH - (c.getWidth() / 2 - c.getHeight() / 2);
                            py = c.getHeight() - bounds.height() - topW + (c.getWidth() / 2 - c.getHeight() / 2);
                        } else if (logoPosition == 1) //下中
                        {
                            px = c.getWidth() / 2 - bounds.width() / 2;
                            py = c.getHeight() - bounds.height() - topW + (c.getWidth() / 2 - c.getHeight() / 2);
                        } else if (logoPosition == 2) //左下
                        {
                            px = topH + c.getWidth() / 2 - c.getHeight() / 2;
                            py = c.getHeight() - bounds.height() - topW + (c.getWidth() / 2 - c.getHeight() / 2);
                        } else if (logoPosition == 3) //右上
                        {
                            px = c.getWidth() - bounds.width() - topH - (c.getWidth() / 2 - c.getHeight() / 2);
                            py = topW - (c.getWidth() / 2 - c.getHeight() / 2);
                        } else if (logoPosition == 4) //上中
                        {
                            px = c.getWidth() / 2 - bounds.width() / 2;
                            py = topW - (c.getWidth() / 2 - c.getHeight() / 2);
                        } else if (logoPosition == 5) //左上
                        {
                            px = topH + c.getWidth() / 2 - c.getHeight() / 2;
                            py = topW - (c.getWidth() / 2 - c.getHeight() / 2);
                        } else if (logoPosition == 6) //圆心
                        {
                            px = c.getWidth() / 2 - bounds.width() / 2;
                            py = c.getHeight() / 2 - bounds.height() / 2;
                        } else {
                            px = 0;
                            py = 0;
                        }
                        Rect disRect2 = new Rect();
                        disRect2.left = (int) px;
                        disRect2.right = (int) (px + bounds.width());
                        disRect2.top = (int) py;
                        disRect2.bottom = (int) (py + bounds.height());
                        c.drawBitmap(bmpLogo, disRect, disRect2, textPaint);
                        c.restore();
                    }
                }
            }
            catch (Exception ex)
            {
            }

            //save to file
            dataOutputStream = new FileOutputStream(fileName);
            try {
                // The JPEG is written at quality 90. Bitmap.compress writes no EXIF from data,
                // which is why the tags are rebuilt below.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, dataOutputStream);

                dataOutputStream.flush();
            } finally {
                dataOutputStream.close();
            }
            // The full-size bitmap is released before the EXIF work, since from here on only the
            // file is used.
            bitmap.recycle();

            //处理exif
            TCExifInterface exif = null;

            // A new EXIF interface is opened on the file just compressed; nothing reaches the file
            // until saveAttributes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                exif = new UTF8ExifInterface(fileName);
            } else {
                exif = new UTF8Lower21ExifInterface(fileName);
            }

            // Same GPS block as for the Original_ copy, now applied to the stamped file.
            if (CameraCaptureActivity.s_location != null) {
                exif.setAttribute("GPSLatitude", GPS.convert(CameraCaptureActivity.s_location.getLatitude()));
                exif.setAttribute("GPSLatitudeRef", GPS.latitudeRef(CameraCaptureActivity.s_location.getLatitude()));
                exif.setAttribute("GPSLongitude", GPS.convert(CameraCaptureActivity.s_location.getLongitude()));
                exif.setAttribute("GPSLongitudeRef", GPS.longitudeRef(CameraCaptureActivity.s_location.getLongitude()));
            }

            //为罗盘数据修正exif
            if (CameraCaptureActivity.g_showLuoPan &&
                    CameraCaptureActivity.g_haveGetLuoPan) {
                // The heading is stored in hundredths, truncated: 123.456 becomes 12345/100. Both
                // image direction and destination bearing get this value, each with reference T.
                String val = (int)(CameraCaptureActivity.g_degree * 100.0f) + "/100";
                exif.setAttribute("GPSImgDirection", val);
                exif.setAttribute("GPSImgDirectionRef", "T");
                exif.setAttribute("GPSDestBearing", val);
                exif.setAttribute("GPSDestBearingRef", "T");
            }

            //为海拔高度和速度修正exif
            if (CameraCaptureActivity.s_showAltandSpeed) {
                // As in the stamped text, GPS altitude takes precedence over pressure altitude.
                if (CameraCaptureActivity._gpsHasAltitude && CameraCaptureActivity.needShowAlt()) {
                    // GPSAltitude 以米为单位存为有理数；低于海平面时 GPSAltitudeRef 为 1，高度取绝对值
                    double altitude = CameraCaptureActivity._altitude;
                    if (CameraCaptureActivity.s_units == 1) {
                        //从英尺到米的换算
                        altitude /= 3.28084;
                    }
                    // The sign moves into the reference tag. For example, -50.5 gives GPSAltitude
                    // 5050/100 with GPSAltitudeRef 1, and +50.5 gives the same rational with ref
                    // 0.
                    int altitudeRef = 0;
                    if (altitude < 0) {
                        altitude = -altitude;
                        altitudeRef = 1;
                    }
                    exif.setAttribute("GPSAltitude", (int)(altitude * 100.0) + "/100");
                    exif.setAttribute("GPSAltitudeRef", String.valueOf(altitudeRef));
                } else if (CameraCaptureActivity._pressureHasAltitude && CameraCaptureActivity.needShowAlt()) {
                    // GPSAltitude 以米为单位存为有理数；低于海平面时 GPSAltitudeRef 为 1，高度取绝对值
                    double altitude = CameraCaptureActivity._altitudePressure;
                    if (CameraCaptureActivity.s_units == 1) {
                        //从英尺到米的换算
                        altitude /= 3.28084;
                    }
                    int altitudeRef = 0;
                    if (altitude < 0) {
                        altitude = -altitude;
                        altitudeRef = 1;
                    }
                    exif.setAttribute("GPSAltitude", (int)(altitude * 100.0) + "/100");
                    exif.setAttribute("GPSAltitudeRef", String.valueOf(altitudeRef));
                }
                if (CameraCaptureActivity._gpsHasSpeed && CameraCaptureActivity.needShowSpeed()) {
                    // Speed is multiplied by 3.6 and written as hundredths with reference K. A
                    // value of 10 gives 3600/100; with s_units 1 it is first divided by 0.62137,
                    // giving 5793/100.
                    double speed_in_kilometers_per_hour = CameraCaptureActivity._speed * 3.6;
                    if (CameraCaptureActivity.s_units == 1) {
                        speed_in_kilometers_per_hour /= 0.62137;
                    }
                    exif.setAttribute("GPSSpeed", "" + (int)(speed_in_kilometers_per_hour * 100.0) + "/100");
                    exif.setAttribute("GPSSpeedRef", "K");
                }
            }

            // Set on every stamped photo; the fast path and the Original_ copy do not get it.
            exif.setAttribute("Software", "Timestamp Camera");

            //从之前没有修改前的metadata中获取所有exif数据来源
            if (metadata != null) {
                // DateTime, Make and Model are copied as their string forms only when present, so
                // absent tags are left out rather than written empty.
                if (exifIFD0Directory_ori != null) {
                    Object datetime = exifIFD0Directory_ori.getObject(ExifIFD0Directory.TAG_DATETIME);
                    //Manufacturer of Image Input equipment
                    Object make = exifIFD0Directory_ori.getObject(ExifIFD0Directory.TAG_MAKE);
                    //Model of Image Input Equipment
                    Object model = exifIFD0Directory_ori.getObject(ExifIFD0Directory.TAG_MODEL);

                    if (datetime != null) {
                        exif.setAttribute("DateTime", String.valueOf(datetime));
                    }
                    if (make != null) {
                        exif.setAttribute("Make", String.valueOf(make));
                    }
                    if (model != null) {
                        exif.setAttribute("Model", String.valueOf(model));
                    }
                }
                // Exposure, flash, white balance and capture-time tags are copied one by one from
                // the source, each only when it exists there.
                ExifSubIFDDirectory exifSubIFDDirectory_ori = metadata.getDirectory(ExifSubIFDDirectory.class);
                if (exifSubIFDDirectory_ori != null) {
                    Object flash = exifSubIFDDirectory_ori.getObject(ExifSubIFDDirectory.TAG_FLASH);
                    Rational exposureTime = exifSubIFDDirectory_ori.getRational(ExifSubIFDDirectory.TAG_EXPOSURE_TIME);
                    Object iso = exifSubIFDDirectory_ori.getObject(ExifSubIFDDirectory.TAG_ISO_EQUIVALENT);
                    Rational fNumber = exifSubIFDDirectory_ori.getRational(ExifSubIFDDirectory.TAG_FNUMBER);
                    //This tag provides the information of ( length) of the focal distance of the camera lens during snapshot.
                    Object focalLength = exifSubIFDDirectory_ori.getObject(ExifSubIFDDirectory.TAG_FOCAL_LENGTH);
                    //Photographic White Balance
                    Object whiteBalance = exifSubIFDDirectory_ori.getObject(ExifSubIFDDirectory.TAG_WHITE_BALANCE_MODE);
                    Object meteringMode = exifSubIFDDirectory_ori.getObject(ExifSubIFDDirectory.TAG_METERING_MODE);
                    Object exposureProgram = exifSubIFDDirectory_ori.getObject(ExifSubIFDDirectory.TAG_EXPOSURE_PROGRAM);
                    Object lightSource = exifSubIFDDirectory_ori.getObject(ExifSubIFDDirectory.TAG_LIGHT_SOURCE);
                    Object dateTimeOriginal = exifSubIFDDirectory_ori.getObject(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL);
                    Object dateTimeDigitized = exifSubIFDDirectory_ori.getObject(ExifSubIFDDirectory.TAG_DATETIME_DIGITIZED);

                    if (flash != null) {
                        exif.setAttribute("Flash", String.valueOf(flash));
                    }
                    if (exposureTime != null) {
                        // The two rationals are written as decimals: an exposure of 1/50 becomes
                        // 0.02, and an f-number of 18/10 becomes 1.8.
                        exif.setAttribute("ExposureTime", String.valueOf(exposureTime.floatValue()));
                    }
                    if (fNumber != null) {
                        exif.setAttribute("FNumber", String.valueOf(fNumber.floatValue()));
                    }
                    if (iso != null) {
                        exif.setAttribute("ISOSpeedRatings", String.valueOf(iso));
                    }
                    if (whiteBalance != null) {
                        exif.setAttribute("WhiteBalance", String.valueOf(whiteBalance));
                    }
                    if (focalLength != null) {
                        exif.setAttribute("FocalLength", String.valueOf(focalLength));
                    }
                    if (meteringMode != null) {
                        exif.setAttribute("MeteringMode", String.valueOf(meteringMode));
                    }
                    if (exposureProgram != null) {
                        exif.setAttribute("ExposureProgram", String.valueOf(exposureProgram));
                    }
                    if (lightSource != null) {
                        exif.setAttribute("LightSource", String.valueOf(lightSource));
                    }
                    if (dateTimeOriginal != null) {
                        exif.setAttribute("DateTimeOriginal", String.valueOf(dateTimeOriginal));
                    }
                    if (dateTimeDigitized != null) {
                        exif.setAttribute("DateTimeDigitized", String.valueOf(dateTimeDigitized));
                    }
                }
                {
                    //这样获取就就没有rational问题了
                    JpegDirectory jpegDirectory = metadata.getDirectory(JpegDirectory.class);
                    // Width and height come from the JPEG frame header of data. The bitmap written
                    // out was never scaled, and FlipImage keeps dimensions, so these match the
                    // saved file.
                    if (jpegDirectory != null) {
                        Object imageWidth = jpegDirectory.getObject(JpegDirectory.TAG_JPEG_IMAGE_WIDTH);
                        Object imageLength = jpegDirectory.getObject(JpegDirectory.TAG_JPEG_IMAGE_HEIGHT);
                        if (imageWidth != null) {
                            exif.setAttribute("ImageWidth", String.valueOf(imageWidth));
                        }
                        if (imageLength != null) {
                            exif.setAttribute("ImageLength", String.valueOf(imageLength));
                        }
                    }
                }

                //用户自定义的文本作为图片描述，注意，水印内容需要分行，
                // 所以不能使用整个gpsText作为ImageDescription，
                // 所以单独使用CameraCaptureActivity.s_customText作为ImageDescription
                if (CameraCaptureActivity.s_customText != null && !CameraCaptureActivity.s_customText.isEmpty())
                {
                    // Because this sits inside the metadata check, ImageDescription is written
                    // only when metadata was parsed and the custom text is non-empty.
                    exif.setAttribute("ImageDescription", CameraCaptureActivity.s_customText);
                }
            }

            //处理exif
            boolean frontCamera = CameraCaptureActivity.isFrontCamera();
            // Computed last so that Orientation is set just before saving; the same value rotates
            // the thumbnail below.
            int orientation = 1;
            if (degrees == 90) {
                orientation = frontCamera ? 8 : 6;
            } else if (degrees == 180) {
                orientation = 3;
            } else if (degrees == 270) {
                orientation = frontCamera ? 6 : 8;
            } else // degrees == 0 or default
            {
                orientation = 1;
            }
            exif.setAttribute("Orientation", String.valueOf(orientation));

            // All EXIF changes reach the file here. An exception escapes to the outer catch and
            // skips the keyword and thumbnail steps.
            exif.saveAttributes();

            //items
            if (CameraCaptureActivity._tagCheckedList != null && CameraCaptureActivity._tagCheckedList.size() > 0)
            {
                // Keywords are written after saveAttributes because writeKeywords rewrites the
                // file on disk. An exception is only logged, so thumbnail creation still runs.
                try {
                    //exif标签中没有专门记录Items的地方，我们应在IPTC中处理
                    writeKeywords(fileName, CameraCaptureActivity._tagCheckedList);
                }
                catch (Exception ex)
                {
                    Log.d("writeKeywords: ", String.valueOf(ex.getMessage()));
                }
            }

            // The camera's embedded EXIF thumbnail is preferred over decoding the saved file. It
            // is taken from the original bytes, so it shows no overlay.
            ExifThumbnailDirectory directory = metadata.getDirectory(ExifThumbnailDirectory.class);
            if (directory != null && directory.hasThumbnailData()) {
                thumbnail = BitmapFactory.decodeByteArray(directory.getThumbnailData(), 0, directory.getThumbnailData().length);

                // The thumbnail gets the same mirror rule as the full image.
                if (CameraCaptureActivity.isFrontCamera()) {
                    if (!CameraCaptureActivity.s_frontCameraMirror) {
                        thumbnail = FlipImage(thumbnail);
                    }
                }

                try {
                    // 对缩略图进行旋转
                    Matrix matrixT = new Matrix();
                    // Bitmaps ignore EXIF, so the thumbnail is rotated to match Orientation: 6
                    // turns it 90 degrees, 3 turns it 180, and 8 turns it 270. Orientation 1
                    // leaves it as it is.
                    if (orientation == 6) {
                        matrixT.postRotate(90);
                        thumbnail = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrixT, true);
                    } else if (orientation == 3) {
                        matrixT.postRotate(180);
                        thumbnail = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrixT, true);
                    } else if (orientation == 8) {
                        matrixT.postRotate(270);
                        thumbnail = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrixT, true);
                    }
                } catch (Exception ex) {
                }
            } else {
                System.out.println("No thumbnail data exists in this image");
            }

            // If no usable EXIF thumbnail was produced, a small version is decoded from the saved
            // file with the same ImageResizer call as the fast path.
            if (thumbnail == null) {
                //没有缩略图时，从文件生成一个
                thumbnail = ImageResizer.decodeSampledBitmapFromFile(fileName,
                        80, 80, null, activityContext);
            }

            return null;
        } catch (Exception e) {
            // Errors are only printed. The method still returns null, and onPostExecute runs with
            // the fields set so far.
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Runs on the UI thread after doInBackground, whether or not that failed. It queues a media
     * scan of fileName and passes the thumbnail, capture time and location text to the activity;
     * exceptions from either call are swallowed.
     */
    @Override
    protected void onPostExecute(String result) {
        try {
            MediaScannerConnection.scanFile(activityContext, new String[]{fileName}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String scannedPath, Uri uri) {
                        }
                    });
            // afterPhotoSaved receives the construction-time capture time, not the EXIF-derived
            // date that may have been stamped.
            activityContext.afterPhotoSaved(fileName, thumbnail, time, _curLocation);
        } catch (Exception ex) {

        }
    }

    /**
     * Formats coordinates for the EXIF GPS tags. convert drops the sign, and the Ref helpers carry
     * it separately.
     */
    public static class GPS {
        /**
         * A single builder shared by every call, which is why convert locks on GPS.class before
         * reusing it.
         */
        private static StringBuilder sb = new StringBuilder(20);

        /**
         * Returns a String object representing GPS
         *
         * @param coordinate
         * the input geographical latitude or longitude
         */
        public static final String convert(double coordinate) {
            // Example: 10.0078125 gives degree 10 and a remainder of 0.46875 minutes, so minute 0;
            // the remaining 28.125 seconds are stored as 28125 thousandths, returning
            // 10/1,0/1,28125/1000, with a trailing comma. Negative input uses its absolute value,
            // and seconds are truncated, not rounded.
            synchronized (GPS.class) {
                coordinate = Math.abs(coordinate);
                int degree = (int) coordinate;
                coordinate *= 60;
                coordinate -= (degree * 60.0d);
                int minute = (int) coordinate;
                coordinate *= 60;
                coordinate -= (minute * 60.0d);
                int second = (int) (coordinate * 1000.0d);

                sb.setLength(0);
                sb.append(degree);
                sb.append("/1,");
                sb.append(minute);
                sb.append("/1,");
                sb.append(second);
                sb.append("/1000,");
                return sb.toString();
            }
        }

        public static String latitudeRef(double latitude) {
            // Zero and positive values count as north; the east/west helper below follows the same
            // rule.
            return latitude < 0.0d ? "S" : "N";
        }

        public static String longitudeRef(double longitude) {
            return longitude < 0.0d ? "W" : "E";
        }
    }
}
