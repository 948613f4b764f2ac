/*
 * Drives a full capture under Robolectric. It grants both permissions and registers a back camera
 * and a compass sensor, then builds the activity so onResume opens them. It sets the stamp text
 * and tags from system properties, fakes surface creation, feeds one GPS fix and one bearing, taps
 * the preview and presses the shutter. The main looper is idled in a polling loop until the title
 * shows the saved file's name. The photo's metadata is then printed, and the photo and a
 * screenshot are copied under target/.
 */
package com.android.grafika;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.android.grafika.stubs.SampleCamera;
import com.android.grafika.stubs.SampleGeocoder;
import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Tag;
import com.jeyluta.timestampcameracnfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Starts the app in its host, Robolectric: CameraCaptureActivity with its permissions granted, a
 * back camera (stubs/ SampleCamera), a geocoder (stubs/ SampleGeocoder), a location fix and a
 * compass bearing. It taps the preview, presses the shutter, waits for the save, prints the photo
 * and its tags, and writes target/screen.png and a copy of the photo, target/photo.jpg.
 * <p>
 * mvn test -Dtest=StartApp [-Dcamera.jpeg=FILE] [-Dlatitude=..] [-Dlongitude=..] [-Daltitude=..]
 * [-Dspeed=..] [-Dbearing=..] [-Dtext=..] [-Dtags=a,b] [-Dformat=..]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SampleCamera.class, SampleGeocoder.class})
public class StartApp {
    // A missing property falls back to the default text; a value that is not a number throws
    // NumberFormatException.
    private static double property(String name, String value) {
        return Double.parseDouble(System.getProperty(name, value));
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity exists, so onCreate asks for nothing and onResume opens the
        // camera and location updates.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Id 0 is the camera s_cameraId opens; a back sensor at 90 makes getPictureDegrees 90 with
        // the display upright.
        ShadowCamera.addCameraInfo(0, back);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        // Added before setup so that onResume's getDefaultSensor finds it; no pressure sensor is
        // added, so barometric altitude stays unset.
        shadowOf(sensors).addSensor(compass);

        // setup runs create, start and resume.
        CameraCaptureActivity activity = Robolectric.buildActivity(CameraCaptureActivity.class).setup().get();
        // Setting these after setup is early enough, because the statics are read when the photo
        // is saved.
        CameraCaptureActivity.s_customText = System.getProperty("text", "中文水印");
        String tags = System.getProperty("tags", "");
        CameraCaptureActivity._tagCheckedString = tags;
        // An empty property gives an empty list; splitting an empty string would give one empty
        // tag instead.
        CameraCaptureActivity._tagCheckedList = new ArrayList<>(tags.isEmpty()
                ? Collections.<String>emptyList() : Arrays.asList(tags.split(",")));
        // Written only when given; otherwise the default in get_textFormat applies.
        if (System.getProperty("format") != null) {
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putString("textFormat", System.getProperty("format")).commit();
        }
        SurfaceView preview = activity.findViewById(R.id.camera_preview);
        // Each registered callback is invoked by hand, which sets mSurfaceReady and starts the
        // preview.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(property("latitude", "31.230416"));
        fix.setLongitude(property("longitude", "121.473701"));
        fix.setAltitude(property("altitude", "12.5"));
        fix.setSpeed((float) property("speed", "1.5"));
        // Delivered to the listener onResume registered, which fills s_location, altitude and
        // speed.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // values[0] becomes g_degree, the bearing passed along with the photo.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(compass)
                .setValues(new float[]{(float) property("bearing", "123.4"), 0, 0}).build());
        // Runs anything these deliveries posted to the main thread before the tap.
        shadowOf(Looper.getMainLooper()).idle();

        long now = SystemClock.uptimeMillis();
        // An ACTION_DOWN at the centre draws the focus frame and starts autofocus on the stub
        // camera.
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                preview.getWidth() / 2f, preview.getHeight() / 2f, 0));
        activity.findViewById(R.id.shutter_button).performClick();
        TextView title = activity.findViewById(R.id.title_text);
        // Polls for up to 600 × 100 ms, 60 s, idling the main looper each time so work posted back
        // from the save can run; text appearing in the title marks completion.
        for (int i = 0; i < 600 && title.getText().length() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (title.getText().length() == 0) {
            throw new AssertionError("the photo was not saved");
        }

        // The title holds the bare file name, so it is resolved against the same pictures
        // directory that takePicture saves into.
        File photo = new File(activity.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES),
                title.getText().toString());
        System.out.println("Saved " + photo + " (" + photo.length() + " bytes)");
        // Prints every tag of every metadata directory as metadata-extractor reads them.
        for (Directory directory : JpegMetadataReader.readMetadata(photo).getDirectories()) {
            for (Tag tag : directory.getTags()) {
                System.out.println("  " + tag);
            }
        }
        Files.copy(photo.toPath(), new File("target/photo.jpg").toPath(), StandardCopyOption.REPLACE_EXISTING);

        View screen = activity.getWindow().getDecorView();
        // Draws the whole window, overlays included, into an ARGB bitmap for the PNG.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/photo.jpg and target/screen.png");
    }
}
