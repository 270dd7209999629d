// Stand-in for Google Play services' maps model class (the maps need the Google Play services app):
// a marker the placeholder map holds; it draws nothing.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public void showInfoWindow() {
    }

    public void remove() {
    }
}
