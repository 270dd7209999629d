// Stand-in for Google Play services' client (Google Play services needs its app on the device): it
// holds the context and, while connected, the places that the last search found.
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.Address;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public final Context context;
    private boolean connected;
    private final List<Address> found = new ArrayList<>();

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
        found.clear();
    }

    public boolean isConnected() {
        return connected;
    }

    /** Keeps an address found by a search and returns its id. */
    public String remember(Address address) {
        found.add(address);
        return String.valueOf(found.size() - 1);
    }

    /** The address kept under id, or null. */
    public Address recall(String id) {
        try {
            return found.get(Integer.parseInt(id));
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context);
        }
    }
}
