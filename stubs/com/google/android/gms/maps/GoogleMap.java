// Stand-in for Google Play services' maps (they need the Google Play services app): a map with a
// camera target and no drawing. A long press on SupportMapFragment's placeholder view reports the
// camera's target to the long-click listener.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    private LatLng cameraTarget;
    private OnMapLongClickListener longClickListener;

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options);
    }

    public Circle addCircle(CircleOptions options) {
        return new Circle();
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    boolean longPress() {
        if (longClickListener == null || cameraTarget == null) return false;
        longClickListener.onMapLongClick(cameraTarget);
        return true;
    }
}
