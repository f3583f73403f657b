// Stand-in for Google Play services' location.LocationListener (not served): receives the fixes
// that FusedLocationProviderApi.requestLocationUpdates asked for.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
