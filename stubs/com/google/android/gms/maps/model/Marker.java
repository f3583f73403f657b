// Stand-in for Google Maps' Marker (not served): a marker placed on a GoogleMap stand-in.
package com.google.android.gms.maps.model;

public final class Marker {
    public interface Host {
        void onInfoWindowShown(Marker marker);
    }

    private final MarkerOptions options;
    private final Host host;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options, Host host) {
        this.options = options;
        this.host = host;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    public void showInfoWindow() {
        infoWindowShown = true;
        host.onInfoWindowShown(this);
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
