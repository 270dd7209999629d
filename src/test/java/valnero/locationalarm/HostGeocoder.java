package valnero.locationalarm;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The device's geocoder service, knowing the addresses a test gives it. On API 35 Robolectric's
 * ShadowGeocoder does not answer the synchronous name search (it times out), so this one does:
 * names match by their feature name, within the bounds when bounds are given.
 */
@Implements(Geocoder.class)
public class HostGeocoder {
    static final List<Address> known = new ArrayList<>();
    /** The thread of the last search by name alone, with no bounds. */
    static Thread unboundedSearchThread;

    @Resetter
    public static void reset() {
        known.clear();
        unboundedSearchThread = null;
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected void getFromLocationName(String name, int max, double lowerLeftLatitude, double lowerLeftLongitude,
                                       double upperRightLatitude, double upperRightLongitude, Geocoder.GeocodeListener listener) {
        boolean bounded = lowerLeftLatitude != 0 || lowerLeftLongitude != 0 || upperRightLatitude != 0 || upperRightLongitude != 0;
        if (!bounded) unboundedSearchThread = Thread.currentThread();
        List<Address> found = new ArrayList<>();
        for (Address address : known) {
            boolean inside = address.getLatitude() >= lowerLeftLatitude && address.getLatitude() <= upperRightLatitude
                    && address.getLongitude() >= lowerLeftLongitude && address.getLongitude() <= upperRightLongitude;
            if (found.size() < max && address.getFeatureName().toLowerCase().contains(name.toLowerCase()) && (inside || !bounded))
                found.add(address);
        }
        listener.onGeocode(found);
    }

    /** The known addresses nearest to the point first. */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int max) {
        List<Address> nearest = new ArrayList<>(known);
        nearest.sort(Comparator.comparingDouble(address -> {
            float[] distance = new float[1];
            Location.distanceBetween(latitude, longitude, address.getLatitude(), address.getLongitude(), distance);
            return distance[0];
        }));
        return nearest.subList(0, Math.min(max, nearest.size()));
    }
}
