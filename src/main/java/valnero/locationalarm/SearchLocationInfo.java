/*
 * A plain holder for one search result: name, address and coordinates.
 */
package valnero.locationalarm;

import com.google.android.gms.maps.model.LatLng;

public class SearchLocationInfo {
    public String Name = null;
    public String Addr = null;
    public LatLng LatLng = null;
}
