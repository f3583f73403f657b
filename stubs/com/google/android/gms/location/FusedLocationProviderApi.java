// Stand-in for Google Play services' FusedLocationProviderApi (not served). Location updates and
// the last location come from Android's own LocationManager: high accuracy listens to every
// enabled provider, lower priorities to the enabled ones other than GPS (or the passive provider).
// Updates arrive on the calling thread's Looper, or on the main one. Missing location permissions
// give the LocationManager's SecurityException, as the real API does.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> active = new HashMap<>();

    FusedLocationProviderApi() {
    }

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private static List<String> providersFor(LocationManager lm, int priority) {
        List<String> providers = new ArrayList<>();
        for (String p : lm.getProviders(true)) {
            if (LocationManager.PASSIVE_PROVIDER.equals(p)) {
                continue;
            }
            if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY || !LocationManager.GPS_PROVIDER.equals(p)) {
                providers.add(p);
            }
        }
        if (providers.isEmpty() || priority == LocationRequest.PRIORITY_NO_POWER) {
            providers.clear();
            providers.add(LocationManager.PASSIVE_PROVIDER);
        }
        return providers;
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(client, listener);
        LocationManager lm = manager(client);
        android.location.LocationListener relay = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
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
        };
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        for (String provider : providersFor(lm, request.getPriority())) {
            lm.requestLocationUpdates(provider, request.getInterval(), 0f, relay, looper);
        }
        synchronized (active) {
            active.put(listener, relay);
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener relay;
        synchronized (active) {
            relay = active.remove(listener);
        }
        if (relay != null) {
            manager(client).removeUpdates(relay);
        }
    }

    /** The newest last known fix of all providers, or null when none has one. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager lm = manager(client);
        Location best = null;
        for (String provider : lm.getAllProviders()) {
            Location location = lm.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }
}
