/*
 * Stand-in for the device's geocoder service under Robolectric: a shadow of android.location.Geocoder
 * that reports itself present and answers getFromLocation with the nearest of a short list of named
 * places, as one Address whose address line is that place's name. Robolectric's own geocoder has no
 * data and answers every call with no address.
 */
package com.android.grafika.stubs;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class SampleGeocoder {
    private static final String[] NAMES = {"Shanghai", "Beijing", "Guangzhou", "Hong Kong", "Tokyo",
            "London", "New York"};
    private static final double[][] COORDINATES = {{31.230416, 121.473701}, {39.904200, 116.407396},
            {23.129110, 113.264385}, {22.319304, 114.169361}, {35.676192, 139.650311},
            {51.507351, -0.127758}, {40.712776, -74.005974}};

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        int nearest = 0;
        float nearestMetres = Float.MAX_VALUE;
        float[] metres = new float[1];
        for (int i = 0; i < NAMES.length; i++) {
            Location.distanceBetween(latitude, longitude, COORDINATES[i][0], COORDINATES[i][1], metres);
            if (metres[0] < nearestMetres) {
                nearestMetres = metres[0];
                nearest = i;
            }
        }
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, NAMES[nearest]);
        return Collections.singletonList(address);
    }
}
