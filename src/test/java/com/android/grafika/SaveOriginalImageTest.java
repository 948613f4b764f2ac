/*
 * Robolectric tests of the photo save path: save() writes a JPEG with a chosen turn, capture time
 * and bearing, and the resulting file is checked for its stamped label, EXIF and IPTC tags,
 * thumbnail and unstamped copy. The label's content comes from the textFormat preference and from
 * the activity's static fields, which each test sets before saving. upright applies the EXIF
 * orientation so that positions can be checked as shown, where a 40 px inset from the edge is the
 * usual margin. Colour predicates locate the green text, the compass dial and needle, the logo and
 * the background box.
 */
package com.android.grafika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.grafika.stubs.SampleCamera;
import com.b510.ChinaDate;
import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.metadata.iptc.IptcDirectory;
import com.jeyluta.timestampcameracnfree.R;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.IntPredicate;

public class SaveOriginalImageTest extends AppTestBase {

    /**
     * Saves a grey JPEG at turn 0 and bearing 0 with the given format and capture time, and
     * returns it turned upright.
     */
    private Bitmap stamp(String format, Date time) throws Exception {
        prefs().putString("textFormat", format).commit();
        return upright(save(jpeg(GREY), 0, time, 0f));
    }

    @Test
    public void timeFormatsReadTheCameraTimeUnlessTheyEndWithS() throws Exception {
        start();
        // The camera JPEGs' EXIF time; formats that don't end in S read it instead of the capture
        // time.
        Date exifDate = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(EXIF_DATE);
        Date captured = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2030-05-06 07:08:09");

        // 2026-12-01 10:20 is the EXIF time, not the 2030 capture time.
        assertLines(stamp("yyyy-MM-dd HH:mm", captured), null, "2026-12-01 10:20");
        // systema;d;t selects DateFormat.getDateTimeInstance with date style d and time style t.
        assertLines(stamp("systema;2;3", captured), null,
                DateFormat.getDateTimeInstance(2, 3).format(exifDate));
        // systemd;n uses date style n alone.
        assertLines(stamp("systemd;1", captured), null, DateFormat.getDateInstance(1).format(exifDate));
        // systemt;n;pattern joins date style n and the pattern, separated by a space.
        assertLines(stamp("systemt;0;HH:mm", captured), null,
                DateFormat.getDateInstance(0).format(exifDate) + " 10:20");
        // Ending in S switches to the capture time; the millisecond field prints 0 because the
        // parsed time has no milliseconds.
        assertLines(stamp("MMMM d, yyyy S", captured), null, "May 6, 2030 0");

        // A camera JPEG without EXIF is stamped with the capture time.
        Bitmap grey = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        grey.eraseColor(GREY);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        grey.compress(Bitmap.CompressFormat.JPEG, 95, plain);
        prefs().putString("textFormat", "yyyy-MM-dd HH:mm").commit();
        assertLines(upright(save(plain.toByteArray(), 0, captured, 0f)), null, "2030-05-06 07:08");
    }

    @Test
    public void lunarFormatAddsTheLunarDateAsASecondLine() throws Exception {
        start();
        // The lunar format stamps the date in the middle format and then ChinaDate.today() as a
        // second line; a last field of 0 selects today2() instead.
        assertLines(stamp("lunar&yyyy-MM-dd&1", new Date()), null, "2026-12-01", ChinaDate.today());
        assertLines(stamp("lunar&systemd;2&0", new Date()), null,
                DateFormat.getDateInstance(2).format(new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(EXIF_DATE)),
                ChinaDate.today2());
    }

    /**
     * OneAddress makes the geocoder return one fixed address.
     */
    @Config(shadows = {SampleCamera.class, OneAddress.class})
    @Test
    public void linesFollowTheirOrderWithTheTimeFirstOrLast() throws Exception {
        start();
        // A southern latitude and an eastern longitude give S and E in the coordinates line.
        activity.onLocationChanged(location(-31.5, 121.25));
        CameraCaptureActivity._gpsHasAltitude = true;
        CameraCaptureActivity._altitude = 12.5;
        CameraCaptureActivity._gpsHasSpeed = true;
        CameraCaptureActivity._speed = 1.5f;
        CameraCaptureActivity._pressureHasAltitude = true;
        CameraCaptureActivity._altitudePressure = 80.25f;
        CameraCaptureActivity.s_string_altitude = "Alt";
        CameraCaptureActivity.s_string_speed = "V";
        CameraCaptureActivity.g_haveGetLuoPan = true;
        CameraCaptureActivity.g_LuoPanStyle = 2;
        // Bearing 44.6 rounds to 45, which falls in the NE sector.
        CameraCaptureActivity.g_degree = 44.6f;
        CameraCaptureActivity.s_customText = "Hello";
        CameraCaptureActivity._tagCheckedString = "Red, Blue";
        CameraCaptureActivity.g_showIndexNumber = true;
        CameraCaptureActivity.g_indexNumberPrefix = "No";
        CameraCaptureActivity.g_indexNumber = 7;
        prefs().putString("textFormat", "HH:mm").commit();

        // With the time first the order is time, coordinates, compass, address, altitude, speed,
        // custom text, tags, index.
        assertLines(upright(save(jpeg(GREY), 0)), null, "10:20", "S 31.500000, E 121.250000", "45°NE",
                "Main Street 1", "Alt:12.5m", "V:1.5m/s", "Hello", "Red, Blue", "No: 7");

        // Time last; without a GPS altitude the pressure altitude is shown.
        CameraCaptureActivity.s_timelocationabove = 1;
        CameraCaptureActivity._gpsHasAltitude = false;
        CameraCaptureActivity.g_showLuoPan = false;
        CameraCaptureActivity.s_showAltandSpeed = true;
        prefs().putBoolean("showSpeed", false).commit();
        // The compass is hidden and showSpeed is off, so only the pressure altitude, 80.25,
        // remains of the measurements.
        assertLines(upright(save(jpeg(GREY), 0)), null, "S 31.500000, E 121.250000", "Main Street 1",
                "Alt:80.25m", "Hello", "Red, Blue", "No: 7", "10:20");
    }

    @Test
    public void labelSitsByGravityAndEdgeModeAndAlignsItsLines() throws Exception {
        start();
        CameraCaptureActivity.s_customText = "Hello World";
        prefs().putString("textFormat", "HH:mm").commit();
        // Gravities 0–2 sit at the bottom, 3–5 at the top and 6 in the middle; 0 and 3 sit right,
        // 2 and 5 left, and the rest are centred across.
        for (int gravity = 0; gravity <= 6; gravity++) {
            prefs().putInt("textPosition", gravity).commit();
            Bitmap b = upright(save(jpeg(GREY), 0));
            Rect box = find(b, GREEN);
            List<Rect> lines = lines(b, box);
            // For gravity 0, x = W − 40 − box width puts the box's right edge 40 px in.
            int x = gravity == 0 || gravity == 3 ? W - 40 - box.width()
                    : gravity == 2 || gravity == 5 ? 40 : W / 2 - box.width() / 2;
            int y = gravity <= 2 ? H - 40 - box.height() : gravity <= 5 ? 40 : H / 2 - box.height() / 2;
            assertNear("gravity " + gravity + " " + box, x, box.left);
            assertNear("gravity " + gravity + " " + box, y, box.top);
            Rect time = lines.get(0);
            Rect text = lines.get(1);
            // The shorter text line aligns with the time on the label's side: right, left or
            // centre.
            if (gravity == 0 || gravity == 3) {
                assertNear("right aligned", text.right, time.right);
            } else if (gravity == 2 || gravity == 5) {
                assertNear("left aligned", text.left, time.left);
            } else {
                assertNear("centred", text.centerX(), time.centerX());
            }
        }
        prefs().putInt("textPosition", 0).commit();
        // Edge mode 0 drops the inset, so the box touches the bottom-right corner.
        CameraCaptureActivity.s_textToEdgeMode = 0;
        Rect flush = find(upright(save(jpeg(GREY), 0)), GREEN);
        assertNear("flush", W, flush.right);
        assertNear("flush", H, flush.bottom);
        // Mode 2 keeps a 3:2 crop's margin: (960 - 1280 * 2 / 3) / 2 = 53 more at top and bottom.
        CameraCaptureActivity.s_textToEdgeMode = 2;
        Rect crop = find(upright(save(jpeg(GREY), 0)), GREEN);
        assertNear("crop", W - 40, crop.right);
        // 93 is the 40 px inset plus the 53 px crop margin.
        assertNear("crop", H - 93, crop.bottom);
    }

    @Test
    public void rotationSetsOrientationAndKeepsTheLabelUprightWithEitherCamera() throws Exception {
        // EXIF orientation for each quarter turn: the back camera gives 1, 6, 3, 8, and the front
        // camera swaps 6 and 8.
        int[][] expected = {{1, 6, 3, 8}, {1, 8, 3, 6}};
        for (int front = 0; front <= 1; front++) {
            start(front, 90);
            CameraCaptureActivity.s_textToEdgeMode = 2;
            prefs().putString("textFormat", "HH:mm").commit();
            for (int turn = 0; turn < 4; turn++) {
                File file = save(jpeg(GREY), turn * 90);
                assertEquals(String.valueOf(expected[front][turn]), exif(file, "Orientation"));
                Bitmap b = upright(file);
                Rect box = find(b, GREEN);
                // The 3:2 crop margin lies along the sensor's long side, across once upright.
                int across = turn % 2 == 0 ? 40 : 93;
                int down = turn % 2 == 0 ? 93 : 40;
                // At turns 0 and 180 the 93 px margin ends up at the bottom; at 90 and 270 it
                // moves to the right side.
                assertNear(front + "/" + turn + " " + box, b.getWidth() - across, box.right);
                assertNear(front + "/" + turn + " " + box, b.getHeight() - down, box.bottom);
                assertLines(b, null, "10:20");
            }
        }
    }

    @Test
    public void frontCameraPhotosAreMirroredUnlessMirrorIsSet() throws Exception {
        Bitmap marked = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        marked.eraseColor(GREY);
        // A black top-left quadrant shows which way the pixels were flipped.
        new Canvas(marked).drawRect(0, 0, W / 2, H / 2, new Paint());
        byte[] data = jpeg(marked);
        start(Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        Bitmap level = BitmapFactory.decodeFile(save(data, 0).getPath());
        // Front camera at turn 0: the black quadrant is found on the right, so the saved pixels
        // are mirrored left to right.
        assertTrue(Color.red(level.getPixel(W - 100, 100)) < 30 && Color.red(level.getPixel(100, 100)) > 100);
        Bitmap turned = BitmapFactory.decodeFile(save(data, 90).getPath());
        // At turn 90 the raw pixels, decoded without applying EXIF, show the black at the bottom
        // left instead.
        assertTrue(Color.red(turned.getPixel(100, H - 100)) < 30 && Color.red(turned.getPixel(100, 100)) > 100);
        CameraCaptureActivity.s_frontCameraMirror = true;
        Bitmap kept = BitmapFactory.decodeFile(save(data, 0).getPath());
        // With s_frontCameraMirror set, the black stays at the top left.
        assertTrue(Color.red(kept.getPixel(100, 100)) < 30 && Color.red(kept.getPixel(W - 100, 100)) > 100);
    }

    @Test
    public void textColourAndBackgroundAlphaAreApplied() throws Exception {
        start();
        prefs().putInt("textColor", 0xFF0000).commit();
        CameraCaptureActivity.s_backgroundColor = 0x0000FF;
        // 0x80 in the top byte makes the box about half transparent.
        CameraCaptureActivity.s_backgroundAlpha = 0x80000000;
        Bitmap b = upright(save(jpeg(GREY), 0));
        // Half transparent blue over the grey photo: bluish, and darker than the grey.
        Rect box = find(b, c -> Color.blue(c) > Color.red(c) + 60 && Color.red(c) < 100);
        assertNear("box", W - 40, box.right);
        // Red text pixels are searched for inside the box.
        assertTrue(find(b, box, c -> Color.red(c) > 220 && Color.green(c) < 40 && Color.blue(c) < 40) != null);
    }

    @Test
    public void fontFileIsUsedAndAMissingOneFallsBackToTheDefault() throws Exception {
        File font = File.createTempFile("font", ".ttf");
        try (InputStream in = getClass().getResourceAsStream("/fonts/CutiveMono.ttf")) {
            // The font is copied from the test resources to a real file because the preference
            // holds a path.
            Files.copy(in, font.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        start();
        prefs().putString("textFormat", "HH:mm 'Wide'").putString("textFont", font.getPath()).commit();
        assertLines(upright(save(jpeg(GREY), 0)), Typeface.createFromFile(font), "10:20 Wide");
        prefs().putString("textFont", font.getPath() + ".missing").commit();
        // A path that does not exist falls back to the default typeface, passed here as null.
        assertLines(upright(save(jpeg(GREY), 0)), null, "10:20 Wide");
    }

    @Test
    public void withNothingSelectedTheBytesAreKeptWithOnlyOrientationSet() throws Exception {
        start();
        // Format None with the compass off leaves nothing to draw.
        prefs().putString("textFormat", "None").commit();
        CameraCaptureActivity.g_showLuoPan = false;
        File file = save(sample(), 90);
        assertEquals("6", exif(file, "Orientation"));
        assertEquals("Sample", exif(file, "Make"));
        assertEquals(null, exif(file, "Software"));
        // The decoded pixels equal the sample's and Make survives, so the image itself was kept.
        assertTrue(BitmapFactory.decodeFile(file.getPath()).sameAs(BitmapFactory.decodeFile("stubs/sample.jpg")));
        assertEquals(160, thumbnail().getWidth());
    }

    @Test
    public void keepOriginalSavesAnUnstampedCopyWithGpsAndOrientation() throws Exception {
        start();
        CameraCaptureActivity.s_keepOriginalImage = true;
        activity.onLocationChanged(location(31.230416, -121.473701));
        File file = save(sample(), 270);
        // The unstamped copy sits beside the photo, with an Original_ prefix on its name.
        File original = new File(file.getParent(), "Original_" + file.getName());
        assertTrue(BitmapFactory.decodeFile(original.getPath()).sameAs(BitmapFactory.decodeFile("stubs/sample.jpg")));
        // Turn 270 gives EXIF orientation 8.
        assertEquals("8", exif(original, "Orientation"));
        assertEquals("W", exif(original, "GPSLongitudeRef"));
        // convert ends with a comma that the value read back lacks, so one is appended.
        assertEquals(SaveOriginalImage.GPS.convert(31.230416), exif(original, "GPSLatitude") + ",");
        assertEquals("Sample", exif(original, "Make"));
        assertTrue(find(upright(file), GREEN) != null);
    }

    @Test
    public void compassStylesDrawDialNeedleAndText() throws Exception {
        start();
        CameraCaptureActivity.g_haveGetLuoPan = true;
        CameraCaptureActivity.g_degree = 90f;
        prefs().putString("textFormat", "HH:mm").commit();
        // The blue predicate matches the dial, and the yellow one the needle.
        IntPredicate blue = c -> Color.blue(c) > 150 && Color.red(c) < 80 && Color.green(c) < 140;
        IntPredicate needle = c -> Color.red(c) > 200 && Color.green(c) > 150 && Color.blue(c) < 80;
        for (int style = 0; style <= 3; style++) {
            CameraCaptureActivity.g_LuoPanStyle = style;
            // Saved with bearing 90, which reads as 90°E in text.
            Bitmap b = upright(save(jpeg(GREY), 0, new Date(), 90f));
            if (style == 2) {
                // Style 2 draws only the text, with no dial.
                assertEquals(null, find(b, blue));
                assertLines(b, null, "10:20", "90°E");
                continue;
            }
            // Above a bottom label the dial goes top left: 20% of the height square, inset 40.
            Rect dial = find(b, blue);
            assertNear("dial " + dial, 40, dial.left);
            assertNear("dial " + dial, 40, dial.top);
            // 20% of the 960 px height is 192.
            assertNear("dial " + dial, 192, dial.width());
            Rect bar = find(b, needle);
            // Styles 0 and 3 turn the needle by the bearing; 1 turns the dial under a still one.
            assertTrue(style + " " + bar, style == 1 ? bar.height() > 150 : bar.width() > 150);
            if (style == 3) {
                assertLines(b, null, "10:20", "90°E");
            } else {
                assertLines(b, null, "10:20");
            }
        }
        // Compass position 6 with a Chinese locale: no blue dial is drawn, and a red figure sits
        // at the centre of the photo.
        prefs().putInt("luopanPosition", 6).commit();
        Locale.setDefault(Locale.CHINA);
        Bitmap b = upright(save(jpeg(GREY), 0));
        assertEquals(null, find(b, blue));
        Rect red = find(b, c -> Color.red(c) > 150 && Color.green(c) < 80 && Color.blue(c) < 80);
        assertNear("centred " + red, W / 2, red.centerX());
        assertNear("centred " + red, H / 2, red.centerY());
    }

    @Test
    public void logoFollowsTheTextOrItsOwnPosition() throws Exception {
        start();
        Bitmap logo = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.MAGENTA);
        CameraCaptureActivity.g_selectedLogoImageWithAlpha = logo;
        IntPredicate magenta = c -> Color.red(c) > 200 && Color.blue(c) > 200 && Color.green(c) < 60;
        // Fitted into 16% of the height by 16% of the width: 153 x 38, top right above a bottom label.
        Rect top = find(upright(save(jpeg(GREY), 0)), magenta);
        assertNear("right " + top, W - 40, top.right);
        assertNear("top " + top, 40, top.top);
        assertNear("width " + top, 153, top.width());
        assertNear("height " + top, 38, top.height());
        // Logo position 2 moves it to the bottom left, 40 px in.
        prefs().putInt("logoPosition", 2).commit();
        Rect bottom = find(upright(save(jpeg(GREY), 0)), magenta);
        assertNear("left " + bottom, 40, bottom.left);
        assertNear("bottom " + bottom, H - 40, bottom.bottom);
    }

    @Test
    public void exifCarriesLocationBearingAltitudeSpeedCameraTagsAndDescription() throws Exception {
        start();
        Location fix = location(31.230416, 121.473701);
        fix.setAltitude(-50);
        fix.setSpeed(10);
        activity.onLocationChanged(fix);
        CameraCaptureActivity.g_haveGetLuoPan = true;
        CameraCaptureActivity.g_degree = 123.456f;
        // The non-ASCII custom text is read back as the EXIF ImageDescription using
        // commons-imaging.
        CameraCaptureActivity.s_customText = "中文水印";
        File file = save(sample(), 90);
        assertEquals("6", exif(file, "Orientation"));
        assertEquals(SaveOriginalImage.GPS.convert(31.230416), exif(file, "GPSLatitude") + ",");
        assertEquals("N", exif(file, "GPSLatitudeRef"));
        assertEquals("E", exif(file, "GPSLongitudeRef"));
        // Bearing 123.456 is kept in hundredths, truncated to 12345/100; GPSDestBearing gets the
        // same value.
        assertEquals("12345/100", exif(file, "GPSImgDirection"));
        assertEquals("12345/100", exif(file, "GPSDestBearing"));
        // An altitude of −50 is written as 50, with ref 1 for below sea level.
        assertEquals("5000/100", exif(file, "GPSAltitude"));
        assertEquals("1", exif(file, "GPSAltitudeRef"));
        // 10 m/s × 3.6 = 36 km/h, with ref K.
        assertEquals("3600/100", exif(file, "GPSSpeed"));
        assertEquals("K", exif(file, "GPSSpeedRef"));
        String[][] camera = {{"Make", "Sample"}, {"Model", "Sample Camera"}, {"DateTime", EXIF_DATE},
                {"DateTimeOriginal", EXIF_DATE}, {"ExposureTime", "0.01"}, {"FNumber", "1.8"},
                {"ISOSpeedRatings", "200"}, {"WhiteBalance", "1"}, {"LightSource", "3"}, {"Flash", "16"},
                {"FocalLength", "43/10"}, {"MeteringMode", "2"}, {"ExposureProgram", "2"},
                {"ImageWidth", "640"}};
        for (String[] tag : camera) {
            assertEquals(tag[0], tag[1], exif(file, tag[0]));
        }
        JpegImageMetadata metadata = (JpegImageMetadata) Imaging.getMetadata(file);
        assertEquals("中文水印", metadata.findEXIFValue(TiffTagConstants.TIFF_TAG_IMAGE_DESCRIPTION).getStringValue());

        // In feet: 1000 ft is 304.79 m; 10 m/s is 36 km/h, or 57.93 with the miles setting.
        CameraCaptureActivity.s_units = 1;
        activity.onLocationChanged(location(0, 0));
        CameraCaptureActivity._altitude = 1000;
        CameraCaptureActivity._gpsHasAltitude = true;
        CameraCaptureActivity._speed = 10;
        CameraCaptureActivity._gpsHasSpeed = true;
        File feet = save(sample(), 0);
        // 1000 / 3.28084 = 304.799 m, truncated to 30479/100; ref 0 because it is above sea level.
        assertEquals("30479/100", exif(feet, "GPSAltitude"));
        assertEquals("0", exif(feet, "GPSAltitudeRef"));
        assertEquals("5793/100", exif(feet, "GPSSpeed"));
    }

    @Test
    public void checkedTagsBecomeIptcKeywords() throws Exception {
        start();
        // The duplicate tag is kept as a separate keyword.
        CameraCaptureActivity._tagCheckedList = new ArrayList<>(Arrays.asList("red", "blue", "blue"));
        File file = save(sample(), 90);
        IptcDirectory iptc = JpegMetadataReader.readMetadata(file).getDirectory(IptcDirectory.class);
        assertEquals(Arrays.asList("red", "blue", "blue"), Arrays.asList(iptc.getStringArray(IptcDirectory.TAG_KEYWORDS)));
        assertEquals("6", exif(file, "Orientation"));
        // Only one file is left in the directory.
        assertEquals(1, file.getParentFile().listFiles().length);
    }

    @Test
    public void thumbnailIsTheUprightExifThumbnailOrDecodedFromTheFile() throws Exception {
        start();
        File file = save(sample(), 90);
        // The saved path is passed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));
        // The sample's thumbnail turned upright after the 90° turn measures 120 × 160.
        assertEquals(120, thumbnail().getWidth());
        assertEquals(160, thumbnail().getHeight());
        // The grey JPEG at turn 0 gives a 160 × 120 thumbnail.
        save(jpeg(GREY), 0);
        assertEquals(160, thumbnail().getWidth());
        assertEquals(120, thumbnail().getHeight());
    }

    @Test
    public void failedSaveStillReportsWithoutAThumbnail() throws Exception {
        start();
        // The invalid style x makes the save fail; the name still reaches the title, but no file
        // or thumbnail is made.
        prefs().putString("textFormat", "systema;x").commit();
        File file = save(jpeg(GREY), 0);
        assertTrue(!file.exists());
        assertEquals(file.getName(), ((TextView) activity.findViewById(R.id.title_text)).getText().toString());
        assertEquals(null, thumbnail());
    }

    @Test
    public void gpsValuesAreDegreesMinutesAndThousandthsOfSeconds() {
        // 0.515625° is 30.9375′, giving 30′, and 0.9375 × 60 = 56.25″, written as 56250/1000; the
        // sign is dropped.
        assertEquals("10/1,30/1,56250/1000,", SaveOriginalImage.GPS.convert(-10.515625));
        assertEquals("S", SaveOriginalImage.GPS.latitudeRef(-10.5));
        // -0.0 is not below zero, so it is N.
        assertEquals("N", SaveOriginalImage.GPS.latitudeRef(-0.0));
        assertEquals("W", SaveOriginalImage.GPS.longitudeRef(-0.1));
        assertEquals("E", SaveOriginalImage.GPS.longitudeRef(0));
    }

    private static Location location(double latitude, double longitude) {
        Location fix = new Location("gps");
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        return fix;
    }

    private Bitmap thumbnail() {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.last_thumbnail)).getDrawable()).getBitmap();
    }

    /**
     * Allows 3 px of rounding in drawn positions.
     */
    private static void assertNear(String what, int expected, int actual) {
        assertTrue(what + ": " + expected + " vs " + actual, Math.abs(expected - actual) <= 3);
    }

    @Implements(Geocoder.class)
    public static class OneAddress {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "Main Street 1");
            return Collections.singletonList(address);
        }
    }
}
