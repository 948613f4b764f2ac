/*
 * Runs the camera screen and holds the app-wide state that a save needs. onCreate wires the
 * preview surface, tap-to-focus and the shutter, and asks for camera and location permission.
 * onResume reloads the overlay preferences, opens the camera and registers the GPS and sensor
 * listeners; onPause releases all of them. The preview starts only once the camera is open and the
 * surface exists, whichever comes second. The shutter hands the JPEG to SaveOriginalImage along
 * with this activity, whose public statics and getters supply the stamp, and afterPhotoSaved shows
 * the result while the listeners keep the location, altitude, speed and compass statics current.
 */
package com.android.grafika;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.jeyluta.timestampcameracnfree.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The camera screen: preview, focus frame and grid overlay, the last photo's name and thumbnail,
 * and the shutter. It also holds the stamp settings and the live location and compass values that
 * SaveOriginalImage reads at save time.
 */
public class CameraCaptureActivity extends Activity
        implements SurfaceHolder.Callback, LocationListener, SensorEventListener {
    private static final String TAG = "CameraCaptureActivity";

    // 水印设置，由代码设定
    public static String _tagCheckedString = "";
    public static ArrayList<String> _tagCheckedList = new ArrayList<String>();
    public static String s_customText = "";
    public static boolean g_showLuoPan = true;
    public static int g_LuoPanStyle = 3;
    public static Bitmap g_selectedLogoImageWithAlpha = null;
    public static boolean s_keepOriginalImage = false;
    public static boolean s_frontCameraMirror = false;
    // Alpha bytes only: they are ORed onto a colour.
    public static int s_textAlpha = 0xFF000000;
    public static int s_textShadowAlpha = 0xFF000000;
    public static int s_timelocationabove = 0;
    public static boolean s_showAltandSpeed = true;
    public static String s_string_altitude = "Altitude";
    public static String s_string_altitude_unit = "m";
    public static String s_string_speed = "Speed";
    public static String s_string_speed_unit = "m/s";
    public static boolean g_showIndexNumber = false;
    public static String g_indexNumberPrefix = "No";
    public static int g_indexNumber = 1;
    /**
     * RGB only; its alpha comes from s_backgroundAlpha, whose default byte 0x60 is 96 of 255.
     */
    public static int s_backgroundColor = 0x000000;
    public static int s_backgroundAlpha = 0x60000000;
    public static int s_textToEdgeMode = 1;
    public static float s_watermarkSize = 1.0f;
    // 0 metres, 1 feet
    public static int s_units = 0;

    // 设备的实时数据，由监听器在界面运行时更新
    public static Location s_location;
    /**
     * Set from each GPS fix; _altitude is converted using s_units as it stands at fix time, so a
     * later change of unit does not reconvert a stored value.
     */
    public static boolean _gpsHasAltitude;
    public static double _altitude;
    public static boolean _gpsHasSpeed;
    public static float _speed;
    /**
     * Azimuth in degrees from the orientation sensor; g_haveGetLuoPan stays false until the first
     * reading arrives.
     */
    public static float g_degree;
    public static boolean g_haveGetLuoPan;
    /**
     * Barometric altitude against standard sea-level pressure, in the s_units unit at the time of
     * the reading.
     */
    public static float _altitudePressure;
    public static boolean _pressureHasAltitude;

    /**
     * Set in onCreate; prefs(), and through it every settings getter, resolves preferences through
     * this reference.
     */
    public static CameraCaptureActivity s_curActivity;
    /**
     * Used both to open the camera and to read its mounting in cameraInfo.
     */
    static int s_cameraId = 0;

    /**
     * Eight points 45° apart, clockwise from north; getCompassTail indexes it by sector.
     */
    private static final String[] COMPASS_POINTS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
    private static final float FEET_PER_METRE = 3.28084f;

    /**
     * Null whenever the camera is not held, before permission or after onPause; every use checks
     * it first.
     */
    private Camera mCamera;
    private SurfaceHolder mHolder;
    /**
     * True between surfaceCreated and surfaceDestroyed, because setPreviewDisplay needs an
     * existing surface.
     */
    private boolean mSurfaceReady;
    private DrawingView mDrawingView;
    private RecordInfoView mRecordInfoView;
    private ImageView mThumbnailView;
    private LocationManager mLocationManager;
    private SensorManager mSensorManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else so the static settings getters can reach preferences through
        // it.
        s_curActivity = this;
        setContentView(R.layout.activity_camera_capture);
        mDrawingView = findViewById(R.id.drawing_view);
        mRecordInfoView = findViewById(R.id.record_info);
        mThumbnailView = findViewById(R.id.last_thumbnail);
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        SurfaceView preview = findViewById(R.id.camera_preview);
        mHolder = preview.getHolder();
        // surfaceCreated may arrive before or after onResume opens the camera, so startPreview is
        // tried from both places.
        mHolder.addCallback(this);
        preview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // A tap draws a square focus frame centred on it, its half-side one eighth of
                    // the view's shorter edge: a 1280 x 960 preview gives 120, a 240-pixel square.
                    // Returning true keeps the rest of the gesture coming to this listener.
                    focusAt((int) event.getX(), (int) event.getY(), Math.min(v.getWidth(), v.getHeight()) / 8);
                }
                return true;
            }
        });
        findViewById(R.id.shutter_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });

        // Asked once here; the activity resumes when the answer comes and opens what it may use.
        // Below API 23 both are granted at install, so requestPermissions is only reached where it exists.
        if (!isGranted(Manifest.permission.CAMERA) || !isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            requestPermissions(new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Overlay preferences are reread on every resume, so changes made elsewhere apply on
        // return.
        SharedPreferences prefs = prefs();
        mDrawingView.setShowNineLine(prefs.getBoolean("showNineLine", true));
        mDrawingView.setPowerSaveMode(prefs.getBoolean("powerSaveMode", false));
        mDrawingView.setPowerSaveBrightness(prefs.getFloat("powerSaveBrightness", 0.25f));
        mDrawingView.invalidate();

        if (isGranted(Manifest.permission.CAMERA)) {
            // Opened here and released in onPause, so the device is held only while this screen is
            // in front.
            mCamera = Camera.open(s_cameraId);
            startPreview();
        }
        if (isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // GPS fixes at most every 1000 ms with no minimum distance, delivered to
            // onLocationChanged.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        }
        // Orientation feeds the compass and pressure feeds barometric altitude; a device lacking
        // either sensor simply skips it.
        for (int type : new int[]{Sensor.TYPE_ORIENTATION, Sensor.TYPE_PRESSURE}) {
            Sensor sensor = mSensorManager.getDefaultSensor(type);
            if (sensor != null) {
                mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A single unregister call removes this listener from every sensor registered in onResume.
        mLocationManager.removeUpdates(this);
        mSensorManager.unregisterListener(this);
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            // Nulled so that takePicture, focusAt and startPreview ignore the released camera
            // until the next onResume.
            mCamera = null;
        }
    }

    private boolean isGranted(String permission) {
        return checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    private void startPreview() {
        // Called from both onResume and surfaceCreated; the first of the two returns here, and the
        // later one starts the preview.
        if (mCamera == null || !mSurfaceReady) {
            return;
        }
        try {
            int degrees = getPictureDegrees();
            // The front preview is mirrored, so its turn is reversed: a front sensor at 270 with
            // the display upright gives 270 for the picture and (360 - 270) % 360 = 90 for the
            // preview.
            mCamera.setDisplayOrientation(isFrontCamera() ? (360 - degrees) % 360 : degrees);
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (Exception e) {
            // A failure is only logged; the screen stays up without a preview.
            Log.e(TAG, "startPreview", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera stays open until onPause; only the surface is gone.
        mSurfaceReady = false;
    }

    /**
     * The rotation a viewer must apply to the sensor's picture, from the camera's mounting and the
     * display's rotation.
     */
    private int getPictureDegrees() {
        Camera.CameraInfo info = cameraInfo();
        // getRotation returns 0 to 3 for quarter turns, so this is 0, 90, 180 or 270.
        int displayDegrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // For the front camera the display turn adds: a sensor at 270 with the display at 90
            // gives (270 + 90) % 360 = 0.
            return (info.orientation + displayDegrees) % 360;
        }
        // For the back camera it subtracts, with +360 keeping the result non-negative: a sensor at
        // 90 with the display at 270 gives (90 - 270 + 360) % 360 = 180.
        return (info.orientation - displayDegrees + 360) % 360;
    }

    private void takePicture() {
        if (mCamera == null) {
            return;
        }
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // One Date names the file and is passed on to the save, so both agree.
                Date time = new Date();
                File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                // Millisecond precision makes successive shots unlikely to share a name; Locale.US
                // keeps the digits ASCII.
                String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(time) + ".jpg";
                new SaveOriginalImage(data, new File(dir, name).getPath(), CameraCaptureActivity.this,
                        "", getPictureDegrees(), time, g_degree).execute();
                // The Camera API stops the preview after taking a picture, so it is restarted
                // right after the save is handed off.
                camera.startPreview();
            }
        });
    }

    private void focusAt(int x, int y, int half) {
        // The frame stays until the focus callback clears it; without a camera it stays until the
        // next tap replaces it.
        mDrawingView.setHaveTouch(true, new Rect(x - half, y - half, x + half, y + half));
        mDrawingView.invalidate();
        if (mCamera != null) {
            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    // Cleared whether or not focus succeeded.
                    mDrawingView.setHaveTouch(false, null);
                    mDrawingView.invalidate();
                }
            });
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        s_location = location;
        _gpsHasAltitude = location.hasAltitude();
        // Converted once at fix time: 12.5 m with s_units 1 is stored as about 41.01. Speed is
        // kept in metres per second.
        _altitude = s_units == 1 ? location.getAltitude() * FEET_PER_METRE : location.getAltitude();
        _gpsHasSpeed = location.hasSpeed();
        _speed = location.getSpeed();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            // values[0] of the orientation sensor is the azimuth, 0 to 360 degrees.
            g_degree = event.values[0];
            g_haveGetLuoPan = true;
        } else if (event.sensor.getType() == Sensor.TYPE_PRESSURE) {
            // The reading is in hPa; at exactly standard pressure this gives 0 m.
            float metres = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, event.values[0]);
            _altitudePressure = s_units == 1 ? metres * FEET_PER_METRE : metres;
            _pressureHasAltitude = true;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private static SharedPreferences prefs() {
        // Static so that needShowAlt and needShowSpeed can use it; it depends on s_curActivity
        // having been set.
        return PreferenceManager.getDefaultSharedPreferences(s_curActivity);
    }

    /**
     * Each getter reads preferences afresh, so a change applies to the next save without
     * restarting the activity.
     */
    public String get_textFormat() {
        return prefs().getString("textFormat", "yyyy-MM-dd HH:mm:ss");
    }

    public float get_textSize() {
        return prefs().getFloat("textSize", 40f);
    }

    public String get_textFont() {
        return prefs().getString("textFont", "Default font");
    }

    public int get_textColor() {
        return prefs().getInt("textColor", Color.YELLOW);
    }

    public int get_textPosition() {
        return prefs().getInt("textPosition", 0);
    }

    // -1 places the compass after the text position.
    public int get_luopanPosition() {
        return prefs().getInt("luopanPosition", -1);
    }

    // -1 places the logo after the text position.
    public int get_logoPosition() {
        return prefs().getInt("logoPosition", -1);
    }

    public static boolean needShowAlt() {
        return prefs().getBoolean("showAltitude", true);
    }

    public static boolean needShowSpeed() {
        return prefs().getBoolean("showSpeed", true);
    }

    public String get_textGps() {
        // Read once into a local so a fix arriving from the listener cannot change it between the
        // check and the use.
        Location location = s_location;
        if (location == null) {
            return "";
        }
        // Each coordinate prints as the reference SaveOriginalImage.GPS gives for its signed
        // value, then its absolute value with six decimals, in Locale.US so the separator is a
        // dot.
        return String.format(Locale.US, "%s %.6f, %s %.6f",
                SaveOriginalImage.GPS.latitudeRef(location.getLatitude()), Math.abs(location.getLatitude()),
                SaveOriginalImage.GPS.longitudeRef(location.getLongitude()), Math.abs(location.getLongitude()));
    }

    // Blocks on the geocoder, so it is called on the saving thread.
    public String get_textLocation() {
        Location location = s_location;
        if (location == null || !Geocoder.isPresent()) {
            return "";
        }
        try {
            // Asks for at most one result.
            List<Address> addresses = new Geocoder(this).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses == null || addresses.isEmpty()) {
                return "";
            }
            Address address = addresses.get(0);
            StringBuilder sb = new StringBuilder();
            // Address lines are joined with single spaces; getMaxAddressLineIndex is -1 when there
            // are none, which leaves the text empty.
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                if (i > 0) {
                    sb.append(' ');
                }
                sb.append(address.getAddressLine(i));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static Camera.CameraInfo cameraInfo() {
        // Filled fresh on each call from s_cameraId.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(s_cameraId, info);
        return info;
    }

    public static boolean isFrontCamera() {
        return cameraInfo().facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    // 度数后面的部分：度符号和最近的方位，如 "°NE"
    public static String getCompassTail(int degrees) {
        // Folds negative and large inputs into 0..359, so -10 becomes 350.
        int normalized = (degrees % 360 + 360) % 360;
        // Adding 45 to twice the angle rounds to the nearest 45° sector: 123 gives 291 / 90 = 3,
        // SE; 350 gives 745 / 90 = 8, which % 8 wraps to N. The sector changes between 22 and 23.
        return "°" + COMPASS_POINTS[(normalized * 2 + 45) / 90 % 8];
    }

    public Typeface MyTypefaceCreateFromFile(String path) {
        try {
            // Any load failure returns null, which callers must treat as no custom font.
            return Typeface.createFromFile(path);
        } catch (Exception e) {
            return null;
        }
    }

    public void afterPhotoSaved(String fileName, Bitmap thumbnail, Date time, String location) {
        mThumbnailView.setImageBitmap(thumbnail);
        mRecordInfoView.setTitleText(new File(fileName).getName());
        // The counter advances only while numbering is shown, so the next stamped photo gets the
        // next number.
        if (g_showIndexNumber) {
            g_indexNumber++;
        }
    }
}
