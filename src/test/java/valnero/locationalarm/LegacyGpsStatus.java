package valnero.locationalarm;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A device keeps the GpsStatus API for an app whose targetSdkVersion is 30, as this app's is;
 * Robolectric refuses it above API 30 whatever the target. This shadow lets MyService register its
 * listener as on a device.
 */
@Implements(LocationManager.class)
public class LegacyGpsStatus extends ShadowLocationManager {
    final List<GpsStatus.Listener> gpsStatusListeners = new ArrayList<>();

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        return gpsStatusListeners.add(listener);
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        gpsStatusListeners.remove(listener);
    }
}
