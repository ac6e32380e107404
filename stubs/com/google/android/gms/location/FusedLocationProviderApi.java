// A plain stand-in for Google Play services' FusedLocationProviderApi so the app's code runs here; it reports nothing
// anywhere. There is no location source here: listeners are kept but never called, and no location is known.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private final Map<LocationListener, LocationRequest> requests = new HashMap<LocationListener, LocationRequest>();

    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        requests.put(listener, request);
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        requests.remove(listener);
    }

    public Location getLastLocation(GoogleApiClient client) {
        return null;
    }
}
