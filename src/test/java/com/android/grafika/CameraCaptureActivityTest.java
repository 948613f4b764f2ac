/*
 * Robolectric tests drive CameraCaptureActivity through its camera preview, shutter, touch focus,
 * overlay preferences, and its location and sensor listeners. Private helpers read the private
 * camera field by reflection and open the preview by firing surfaceCreated on the fake holder's
 * callbacks. Another helper shoots by clicking the shutter and polling the title until the saved
 * file's name appears. Most tests call start() and then showPreview() before using the camera, and
 * set the activity's static fields directly to steer what gets stamped. Results are checked on the
 * shadow camera, the shadow location and sensor managers, EXIF tags and the pixels of the upright
 * photo.
 */
package com.android.grafika;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.android.grafika.stubs.SampleCamera;
import com.android.grafika.stubs.SampleGeocoder;
import com.jeyluta.timestampcameracnfree.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

public class CameraCaptureActivityTest extends AppTestBase {

    /**
     * Reads the activity's private mCamera field by reflection so tests can reach the shadow
     * camera; it returns null while no camera has been opened, as the permission test expects.
     */
    private Camera camera() throws Exception {
        Field field = CameraCaptureActivity.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        return (Camera) field.get(activity);
    }

    /**
     * The fake surface holder only records callbacks, so surfaceCreated is invoked on each one by
     * hand; after that the tests find the camera previewing on this holder.
     */
    private SurfaceView showPreview() {
        SurfaceView preview = activity.findViewById(R.id.camera_preview);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        return preview;
    }

    private File shoot() throws Exception {
        activity.findViewById(R.id.shutter_button).performClick();
        TextView title = activity.findViewById(R.id.title_text);
        // Polls up to 300 times, 50 ms apart (about 15 s), idling the looper between sleeps so the
        // saved result can reach the UI; the title stays empty until a file name is shown.
        for (int i = 0; i < 300 && title.getText().length() == 0; i++) {
            Thread.sleep(50);
            idle();
        }
        // The photo is looked up by the name shown in the title, inside the app's external
        // Pictures directory.
        return new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), title.getText().toString());
    }

    private SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    @Test
    public void startShowsThePreviewAndOverlayAndListensWhileResumed() throws Exception {
        // The compass sensor is registered before start so the activity has one to listen to.
        Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors()).addSensor(compass);
        start();
        SurfaceView preview = showPreview();
        Camera camera = camera();
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(preview.getHolder(), shadowOf(camera).getPreviewDisplay());
        // 90 is the preview orientation for the default back camera with the display at rotation
        // 0.
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().contains(activity));
        assertTrue(shadowOf(sensors()).hasListener(activity, compass));
        assertNotNull(activity.findViewById(R.id.record_info));
        assertNotNull(activity.findViewById(R.id.last_thumbnail));
        assertEquals("Shoot", ((TextView) activity.findViewById(R.id.shutter_button)).getText().toString());
        // The grid is on by default: a line at a third of the overlay's width.
        View overlay = activity.findViewById(R.id.drawing_view);
        assertTrue(Color.alpha(draw(overlay).getPixel(overlay.getWidth() / 3, 10)) > 0);

        // Pausing must release the camera and drop both the location and the sensor listeners.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(shadowOf(locations).getLocationUpdateListeners().contains(activity));
        assertFalse(shadowOf(sensors()).hasListener(activity));
    }

    @Test
    public void missingPermissionsAreAskedForAndTheCameraStaysClosed() throws Exception {
        // Built directly rather than through start(); the activity then requests camera and fine
        // location, in that order, and mCamera stays null.
        controller = Robolectric.buildActivity(CameraCaptureActivity.class).setup();
        activity = controller.get();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(camera());
    }

    @Test
    public void shutterSavesAStampedPhotoAndShowsItsNameAndThumbnail() throws Exception {
        start();
        showPreview();
        // Index numbering is on from 4; the shot stamps "No: 4" and then advances the counter to
        // 5.
        CameraCaptureActivity.g_showIndexNumber = true;
        CameraCaptureActivity.g_indexNumber = 4;
        // The sample is 640 wide, so 80 gives the 40 px text that the reader expects.
        prefs().putString("textFormat", "HH:mm").putFloat("textSize", 80f).commit();
        File photo = shoot();
        assertTrue(photo.getName().endsWith(".jpg"));
        // EXIF orientation 6 means the photo is shown turned 90° clockwise, which is what the back
        // camera gives at display rotation 0.
        assertEquals("6", exif(photo, "Orientation"));
        // The null typeface means the lines are compared against the default font.
        assertLines(upright(photo), null, "10:20", "No: 4");
        assertEquals(5, CameraCaptureActivity.g_indexNumber);
        assertNotNull(activity.<android.widget.ImageView>findViewById(R.id.last_thumbnail).getDrawable());
        // The preview is running again after the shot.
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    @Config(shadows = {SampleCamera.class, SampleGeocoder.class})
    public void shutterStampsTheAddressOfTheFixFromTheGeocoder() throws Exception {
        start();
        showPreview();
        prefs().putString("textFormat", "HH:mm").putFloat("textSize", 80f).commit();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        // The fix goes through the shadow location manager, and idle lets the activity handle it
        // before the shot.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
        // Time, GPS text and the nearest place's name; the GPS line runs past the portrait photo's edge.
        Bitmap b = upright(shoot());
        // Lines are split inside the box around the green stamp text.
        List<Rect> lines = lines(b, find(b, GREEN));
        assertEquals(3, lines.size());
        // The third line matches the width of "London" drawn with the default paint, within 3 px,
        // so the geocoder's place name was stamped.
        assertEquals(width(paint(null), "London"), lines.get(2).width(), 3);
    }

    @Test
    public void pictureDegreesFollowTheCameraMountAndTheDisplayRotation() throws Exception {
        start();
        showPreview();
        // Back camera with the display at 90°: the display turn cancels the sensor's 90° mount,
        // giving EXIF orientation 1, meaning no turn.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        assertEquals("1", exif(shoot(), "Orientation"));

        // A front camera turns the other way: (270 + 270) % 360 = 180.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        // Reopens the activity with a front camera mounted at 270°.
        start(Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        showPreview();
        assertEquals(180, shadowOf(camera()).getDisplayOrientation());
        // Orientation 3 is a 180° turn.
        assertEquals("3", exif(shoot(), "Orientation"));
    }

    @Test
    public void tapShowsTheFocusFrameUntilFocusReports() throws Exception {
        start();
        SurfaceView preview = showPreview();
        long now = SystemClock.uptimeMillis();
        // A touch down at (150, 200) starts focusing around that point.
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150, 200, 0));
        View overlay = activity.findViewById(R.id.drawing_view);
        // The focus frame is the only overlay content drawn above alpha 0xC0; the grid is fainter
        // at 0x40.
        assertNotNull(find(draw(overlay), c -> Color.alpha(c) > 0xC0));
        Camera camera = camera();
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        // Reporting a focus success clears the frame.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertNull(find(draw(overlay), c -> Color.alpha(c) > 0xC0));
    }

    @Test
    public void overlayPreferencesAreReadOnResume() throws Exception {
        start();
        // Grid off, and power save on at half brightness; the prefs are read on resume, which is
        // why the controller pauses and resumes.
        prefs().putBoolean("showNineLine", false).putBoolean("powerSaveMode", true)
                .putFloat("powerSaveBrightness", 0.5f).commit();
        controller.pause().resume();
        Bitmap b = draw(activity.findViewById(R.id.drawing_view));
        // A mask alpha of 127 comes from 255 × 0.5 = 127.5, rounded down.
        assertEquals(127, Color.alpha(b.getPixel(b.getWidth() / 3, 10)));
        // With the grid off, the pixel where a grid line would fall matches a plain corner of the
        // mask.
        assertEquals(Color.alpha(b.getPixel(5, 5)), Color.alpha(b.getPixel(b.getWidth() / 3, 10)));
    }

    @Test
    public void listenersFeedLocationCompassAndPressureAltitude() throws Exception {
        Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(sensors()).addSensor(compass);
        shadowOf(sensors()).addSensor(pressure);
        start();
        assertEquals("", activity.get_textGps());
        assertEquals("", activity.get_textLocation());
        // Units are set to 1 before the fix arrives, so the altitudes below are kept in feet.
        CameraCaptureActivity.s_units = 1;
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.5);
        fix.setLongitude(-121.25);
        fix.setAltitude(100);
        fix.setSpeed(2);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(sensors()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(compass).setValues(new float[]{200, 0, 0}).build());
        shadowOf(sensors()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(pressure).setValues(new float[]{1000}).build());
        idle();
        assertEquals("N 31.500000, W 121.250000", activity.get_textGps());
        assertTrue(CameraCaptureActivity._gpsHasAltitude && CameraCaptureActivity._gpsHasSpeed);
        // 100 m × 3.28084 = 328.084 ft; the speed stays 2, unconverted.
        assertEquals(328.084, CameraCaptureActivity._altitude, 0.01);
        assertEquals(2f, CameraCaptureActivity._speed, 0f);
        assertTrue(CameraCaptureActivity.g_haveGetLuoPan);
        assertEquals(200f, CameraCaptureActivity.g_degree, 0f);
        assertTrue(CameraCaptureActivity._pressureHasAltitude);
        // Pressure altitude for 1000 hPa against the standard atmosphere, also scaled to feet.
        assertEquals(SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, 1000) * 3.28084f,
                CameraCaptureActivity._altitudePressure, 0.01f);
    }

    @Test
    public void compassTailIsTheNearestOfEightPoints() {
        // The eight points are 45° apart, so each covers ±22.5°: 22 stays N, 23 turns NE, 337 is
        // NW, and 338 and 360 wrap back to N.
        String[] expected = {"°N", "°N", "°NE", "°S", "°NW", "°N", "°N"};
        int[] degrees = {0, 22, 23, 180, 337, 338, 360};
        for (int i = 0; i < degrees.length; i++) {
            assertEquals(String.valueOf(degrees[i]), expected[i], CameraCaptureActivity.getCompassTail(degrees[i]));
        }
    }
}
