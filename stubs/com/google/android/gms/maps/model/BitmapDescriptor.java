// Stand-in for Google Play services' maps model class (the maps need the Google Play services app):
// the placeholder map draws no marker icon.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
