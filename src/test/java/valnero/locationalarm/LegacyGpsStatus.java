package valnero.locationalarm;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * A device keeps the GpsStatus API for an app whose targetSdkVersion is 30, as this app's is;
 * Robolectric refuses it above API 30 whatever the target. This shadow lets MyService register its
 * listener as on a device.
 */
@Implements(LocationManager.class)
public class LegacyGpsStatus extends ShadowLocationManager {
    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        return true;
    }
}
