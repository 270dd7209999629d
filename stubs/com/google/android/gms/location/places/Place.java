// Stand-in for the old Places API (not served; it needs the Google Play services app): a place made
// from a geocoder address.
package com.google.android.gms.location.places;

import android.location.Address;

import com.google.android.gms.maps.model.LatLng;

public final class Place {
    private final Address address;

    Place(Address address) {
        this.address = address;
    }

    public CharSequence getName() {
        return address.getFeatureName() != null ? address.getFeatureName() : getAddress();
    }

    public CharSequence getAddress() {
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (i > 0) lines.append(' ');
            lines.append(address.getAddressLine(i));
        }
        return lines.toString();
    }

    public LatLng getLatLng() {
        return new LatLng(address.getLatitude(), address.getLongitude());
    }
}
