// A plain stand-in for Google Play services' LocationServices so the app's code runs here; it reports nothing anywhere.
package com.google.android.gms.location;

public class LocationServices {

    public static final String API = "LocationServices.API";

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
