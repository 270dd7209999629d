// Stand-in for the old Places API (not served; it needs the Google Play services app): the search
// is handed on to android.location.Geocoder within the given bounds, each address found is a
// prediction, and a prediction's id gives back its place.
package com.google.android.gms.location.places;

import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class GeoDataApi {
    private static final int MAX_RESULTS = 5;

    /** The filter is not stood in: the app passes none. */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(
            GoogleApiClient client, String query, LatLngBounds bounds, Object filter) {
        return (time, unit) -> {
            List<AutocompletePrediction> predictions = new ArrayList<>();
            if (!client.isConnected() || !Geocoder.isPresent())
                return new AutocompletePredictionBuffer(new Status(false), predictions);
            try {
                List<Address> addresses = new Geocoder(client.context).getFromLocationName(query, MAX_RESULTS,
                        bounds.southwest.latitude, bounds.southwest.longitude,
                        bounds.northeast.latitude, bounds.northeast.longitude);
                if (addresses != null)
                    for (Address address : addresses)
                        predictions.add(new AutocompletePrediction(client.remember(address)));
                return new AutocompletePredictionBuffer(new Status(true), predictions);
            } catch (IOException | IllegalArgumentException e) {
                return new AutocompletePredictionBuffer(new Status(false), predictions);
            }
        };
    }

    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        return (time, unit) -> {
            List<Place> places = new ArrayList<>();
            for (String id : placeIds) {
                Address address = client.recall(id);
                if (address != null) places.add(new Place(address));
            }
            return new PlaceBuffer(new Status(places.size() == placeIds.length), places);
        };
    }
}
