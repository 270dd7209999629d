// Stand-in for Google Play services' maps model class (the maps need the Google Play services app):
// a circle the placeholder map holds; it draws nothing.
package com.google.android.gms.maps.model;

public final class Circle {
    public void remove() {
    }
}
