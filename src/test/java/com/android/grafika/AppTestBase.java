/*
 * Shared setup and pixel-reading helpers for Robolectric tests of the photo stamp. Before each
 * test, every mutable static of CameraCaptureActivity is put back to its first-seen value. start
 * grants permissions, registers one camera, launches the activity and sets an opaque green label
 * with white 40-pixel text. save runs SaveOriginalImage to completion on a generated JPEG or the
 * sample file, and upright turns the result as a viewer would. find, lines and assertLines locate
 * the green box, split its white ink into rows and compare each row's width with the width a Paint
 * measures for the same text.
 */
package com.android.grafika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.android.grafika.stubs.SampleCamera;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntPredicate;

/**
 * Starts CameraCaptureActivity as the app does, saves photos through SaveOriginalImage, and reads
 * the stamped label back from the pixels: a solid green box with white text on a grey photo.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SampleCamera.class)
public abstract class AppTestBase {
    /**
     * Size of the generated test photos, 4:3.
     */
    static final int W = 1280;
    static final int H = 960;
    static final int GREY = 0xFF808080;
    static final String EXIF_DATE = "2026:12:01 10:20:30";
    /**
     * Loose thresholds, because JPEG compression shifts the solid green and white of the label by
     * several levels.
     */
    static final IntPredicate GREEN = c -> Color.green(c) > 200 && Color.red(c) < 90 && Color.blue(c) < 90;
    static final IntPredicate WHITE = c -> Color.red(c) > 200 && Color.green(c) > 200 && Color.blue(c) > 200;

    // The settings are statics, which outlive a test in Robolectric's class loader.
    private static Map<Field, Object> defaults;

    /**
     * Set by start; the controller allows later lifecycle steps, and the activity is what save and
     * prefs() use.
     */
    ActivityController<CameraCaptureActivity> controller;
    CameraCaptureActivity activity;

    @Before
    public void resetSettings() throws Exception {
        // Snapshotted once, on the first test, before any test has changed them; static final
        // fields are left out because they cannot be set.
        if (defaults == null) {
            defaults = new HashMap<>();
            for (Field f : CameraCaptureActivity.class.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    defaults.put(f, f.get(null));
                }
            }
        }
        // Each later test starts from those values, whatever the previous test assigned.
        for (Map.Entry<Field, Object> e : defaults.entrySet()) {
            e.getKey().set(null, e.getValue());
        }
        // A fixed locale keeps formatted numbers and dates the same on every machine.
        Locale.setDefault(Locale.US);
    }

    CameraCaptureActivity start(int facing, int orientation) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        // Replaces camera 0, the id the activity opens, with the facing and mounting under test.
        ShadowCamera.addCameraInfo(0, info);
        controller = Robolectric.buildActivity(CameraCaptureActivity.class).setup();
        activity = controller.get();
        // Label settings that the pixel reader below can find.
        CameraCaptureActivity.s_backgroundColor = 0x00FF00;
        CameraCaptureActivity.s_backgroundAlpha = 0xFF000000;
        // Stored after setup; the activity's getters read preferences afresh at save time, so
        // these apply to the next save.
        prefs().putInt("textColor", Color.WHITE).putFloat("textSize", 40f).commit();
        return activity;
    }

    CameraCaptureActivity start() {
        return start(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
    }

    android.content.SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(activity).edit();
    }

    static Bitmap draw(View view) {
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A W x H JPEG of one colour, or of the bitmap given, with the camera's EXIF DateTime. */
    static byte[] jpeg(Bitmap bitmap) throws Exception {
        // Goes through a temp file because ExifInterface edits files; the bytes read back carry
        // the DateTime tag.
        File f = File.createTempFile("camera", ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(f.getPath());
        exif.setAttribute("DateTime", EXIF_DATE);
        exif.saveAttributes();
        return Files.readAllBytes(f.toPath());
    }

    static byte[] jpeg(int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return jpeg(bitmap);
    }

    static byte[] sample() throws Exception {
        // The path is relative to the working directory.
        return Files.readAllBytes(new File("stubs/sample.jpg").toPath());
    }

    File save(byte[] data, int degrees, Date time, float luoPanDegree) throws Exception {
        // nanoTime gives each save its own file within a test.
        File file = new File(activity.getExternalFilesDir(null), "photo" + System.nanoTime() + ".jpg");
        // get blocks until the save finishes; idle then runs whatever the save posted to the main
        // thread.
        new SaveOriginalImage(data, file.getPath(), activity, "", degrees, time, luoPanDegree).execute().get();
        idle();
        return file;
    }

    File save(byte[] data, int degrees) throws Exception {
        return save(data, degrees, new Date(), 0f);
    }

    static String exif(File file, String tag) throws Exception {
        return new ExifInterface(file.getPath()).getAttribute(tag);
    }

    /** The photo as a viewer shows it, turned by its Orientation tag. */
    static Bitmap upright(File file) throws Exception {
        // Throws when the tag is missing, because parseInt rejects null.
        int orientation = Integer.parseInt(exif(file, "Orientation"));
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        Matrix m = new Matrix();
        // Orientation 6, 3 and 8 mean 90, 180 and 270 degrees clockwise; any other value leaves
        // the picture unturned.
        m.postRotate(orientation == 6 ? 90 : orientation == 3 ? 180 : orientation == 8 ? 270 : 0);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }

    /** The bounding box of the pixels that match, or null. */
    static Rect find(Bitmap b, Rect area, IntPredicate match) {
        Rect r = null;
        for (int y = area.top; y < area.bottom; y++) {
            for (int x = area.left; x < area.right; x++) {
                if (match.test(b.getPixel(x, y))) {
                    if (r == null) {
                        r = new Rect(x, y, x + 1, y + 1);
                    } else {
                        // Each match grows the box by the whole pixel, so right and bottom are
                        // exclusive: a single match at (5, 7) gives (5, 7, 6, 8).
                        r.union(x, y);
                        r.union(x + 1, y + 1);
                    }
                }
            }
        }
        return r;
    }

    static Rect find(Bitmap b, IntPredicate match) {
        return find(b, new Rect(0, 0, b.getWidth(), b.getHeight()), match);
    }

    /** The ink of each text line inside the box, top line first. */
    static List<Rect> lines(Bitmap b, Rect box) {
        List<Rect> lines = new ArrayList<>();
        int top = -1;
        // Runs one row past the box so that a line of ink touching its bottom edge is still closed
        // and added.
        for (int y = box.top; y <= box.bottom; y++) {
            // A row has ink when any pixel in it matches WHITE; each run of such rows becomes one
            // line.
            boolean ink = y < box.bottom && find(b, new Rect(box.left, y, box.right, y + 1), WHITE) != null;
            if (ink && top < 0) {
                top = y;
            } else if (!ink && top >= 0) {
                // The line is the ink's own bounding box within that run, not the full width of
                // the box.
                lines.add(find(b, new Rect(box.left, top, box.right, y), WHITE));
                top = -1;
            }
        }
        return lines;
    }

    static Paint paint(Typeface typeface) {
        Paint p = new Paint();
        p.setAntiAlias(true);
        // 40 matches the textSize that start stores, so measured and stamped widths can be
        // compared.
        p.setTextSize(40);
        p.setTypeface(typeface);
        return p;
    }

    static int width(Paint p, String text) {
        Rect r = new Rect();
        p.getTextBounds(text, 0, text.length(), r);
        // getTextBounds measures the ink itself, the same thing lines() finds in the pixels.
        return r.width();
    }

    /** The label's lines read back match the texts, in order. */
    static void assertLines(Bitmap b, Typeface typeface, String... texts) {
        Rect box = find(b, GREEN);
        List<Rect> lines = lines(b, box);
        assertEquals("lines " + lines, texts.length, lines.size());
        for (int i = 0; i < texts.length; i++) {
            int expected = width(paint(typeface), texts[i]);
            // Each width may differ by at most 3 pixels, which allows for antialiasing and JPEG
            // edges.
            assertTrue(texts[i] + ": " + expected + " vs " + lines.get(i).width(),
                    Math.abs(expected - lines.get(i).width()) <= 3);
        }
    }
}
