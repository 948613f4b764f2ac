/*
 * Stand-in for the device's camera under Robolectric: a shadow of android.hardware.Camera whose
 * takePicture hands over the bytes of a JPEG file, the one that the property camera.jpeg names or
 * else stubs/sample.jpg, where Robolectric's own shadow hands over an empty array. Like a device, it
 * keeps the camera's mount angle when the preview is turned.
 */
package com.android.grafika.stubs;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(Camera.class)
public class SampleCamera extends ShadowCamera {
    @RealObject
    private Camera camera;
    private int displayOrientation;

    @Implementation
    @Override
    protected void setDisplayOrientation(int degrees) {
        displayOrientation = degrees;
    }

    @Override
    public int getDisplayOrientation() {
        return displayOrientation;
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback jpeg) {
        byte[] data;
        try {
            data = Files.readAllBytes(Paths.get(System.getProperty("camera.jpeg", "stubs/sample.jpg")));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            jpeg.onPictureTaken(data, camera);
        }
    }
}
