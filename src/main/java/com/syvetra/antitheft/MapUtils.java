/*
 * Places location markers on a GoogleMap and moves its camera. showLocation and showMarker both go
 * through buildMarkerOptions, which titles each marker with a reverse-geocoded address from
 * getAddressText and puts the accuracy in the snippet. When no address is found, the title is the
 * bare coordinates instead. The address lookup runs on the calling thread. The animate methods
 * only move the camera and never touch markers, clearMap removes everything added to the map, and
 * the class keeps no state of its own.
 */
package com.syvetra.antitheft;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Marker;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pcop.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MapUtils {

    public static String LOG_TAG = "MapsHelper";
    private static final int ANIMATION_DURATION_MS = 1000;

    /**
     * Adds a marker for the given location, if any.
     */
    public static void showLocation(Location location, final GoogleMap map, Context context, boolean showAddress) {
        // A null location adds no marker and opens no info window; there is no fallback position.
        if(location != null) {
            Marker marker = map.addMarker(buildMarkerOptions(location.getLatitude(), location.getLongitude(), location.getAccuracy(),
                    context));
            if(showAddress){
                // Opens the info window, which holds the address title and the accuracy snippet,
                // without waiting for a tap on the marker.
                marker.showInfoWindow();
            }
        }
    }

    /**
     * Simply shows a marker on the given coordinates.
     */
    public static void showMarker(double lat, double lon, float accuracy, final GoogleMap map, Context context, boolean showAddress) {
            // Same path as showLocation, but the coordinates come in raw, so there is no null case
            // to skip.
            Marker marker = map.addMarker(buildMarkerOptions(lat, lon, accuracy, context));
            if(showAddress){
                marker.showInfoWindow();
            }
    }

    public static void clearMap(final GoogleMap map){
        map.clear();
    }

    /**
     * Provides a custom marker for the given coordinates. The geocoder is for retrieving an address from the
     * location.
     */
    private static MarkerOptions buildMarkerOptions(double lat, double lon,
                                                    float accuracy, Context context) {

        MarkerOptions markerOptions = new MarkerOptions();
        LatLng latLng = MapUtils.newLatLng(lat, lon);
        markerOptions.position(latLng);
        // Reverse geocoding happens here, once per marker, before the marker is added to the map.
        markerOptions.title(getAddressText(latLng, context));
        // The accuracy float is the format argument of the localized accuracy string.
        markerOptions.snippet(context
                .getString(R.string.antitheft_map_marker_accuracy, accuracy));
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_location));
        return markerOptions;
    }

    public static void animateToLocation(Location location, GoogleMap map) {
        animateToLatLng(toLatLng(location), map);
    }

    public static void animateToLatLng(LatLng latLng, GoogleMap map) {
        // Fixed framing centred on the point: zoom 16, facing north (bearing 0) and tilted 45
        // degrees. The move takes 1000 ms and has no completion callback.
        CameraPosition position = new CameraPosition.Builder().target(latLng).zoom(16)
                .bearing(0).tilt(45).build();
        map.animateCamera(CameraUpdateFactory.newCameraPosition(position), 1000, null);
    }

    public static void animateToCameraPreset(int cameraPresetId, GoogleMap map) {
        // The preset id is passed straight in as the zoom level and the current target is kept,
        // e.g. 15 zooms to level 15 over 2000 ms.
        map.animateCamera(CameraUpdateFactory.zoomTo(cameraPresetId), 2000, null);
    }

    /**
     * The location must be non-null; animateToLocation calls this without a check.
     */
    private static LatLng toLatLng(Location location) {
        return newLatLng(location.getLatitude(), location.getLongitude());
    }

    public static LatLng newLatLng(double lat, double lon) {
        return new LatLng(lat, lon);
    }

    private static String getAddressText(LatLng point, Context context) {

        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        String addressText = "";

        try {
            List<Address> addresses = geocoder.getFromLocation(point.latitude,
                    point.longitude, 1);

            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                // Each address line is appended with a trailing newline, e.g. lines A and B give
                // A\nB\n. An address with no lines leaves the text empty.
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    addressText += address.getAddressLine(i) + "\n";
                }
            } else {
                // With no geocoder result, the title falls back to the coordinates, e.g. 40.4 and
                // -3.7 give [ 40.4 , -3.7 ].
                addressText = "[ "+Double.toString(point.latitude)+ " , "+Double.toString(point.longitude)+" ]";
            }
        } catch (IOException e) {
            Log.exception(e);
            Log.w(LOG_TAG,
                    "GetPointAddress: Can't get the address for the given point");
            // A geocoder I/O failure is logged and gets the same coordinate text, so the exception
            // never reaches the marker code.
            addressText = "[ "+Double.toString(point.latitude)+ " , "+Double.toString(point.longitude)+" ]";
        }

        return addressText;
    }
}
