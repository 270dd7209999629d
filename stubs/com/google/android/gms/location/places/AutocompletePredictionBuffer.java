// Stand-in for the old Places API (not served; it needs the Google Play services app).
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Unlike the library's buffer, this stub lacks getCount and get(index), offering only iteration
 * and status.
 */
public final class AutocompletePredictionBuffer implements Iterable<AutocompletePrediction> {
    private final Status status;
    private final List<AutocompletePrediction> predictions;

    AutocompletePredictionBuffer(Status status, List<AutocompletePrediction> predictions) {
        this.status = status;
        this.predictions = new ArrayList<>(predictions);
    }

    public Status getStatus() {
        return status;
    }

    @Override
    public Iterator<AutocompletePrediction> iterator() {
        return predictions.iterator();
    }

    public void release() {
        predictions.clear();
    }
}
