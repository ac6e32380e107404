// A plain stand-in for Google Play services' LocationListener so the app's code runs here; it reports nothing anywhere.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
