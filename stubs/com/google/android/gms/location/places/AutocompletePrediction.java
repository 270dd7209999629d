// Stand-in for the old Places API (not served; it needs the Google Play services app).
package com.google.android.gms.location.places;

public final class AutocompletePrediction {
    private final String placeId;

    AutocompletePrediction(String placeId) {
        this.placeId = placeId;
    }

    public String getPlaceId() {
        return placeId;
    }
}
