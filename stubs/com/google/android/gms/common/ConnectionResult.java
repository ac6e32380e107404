// A plain stand-in for Google Play services' ConnectionResult so the app's code runs here; it reports nothing anywhere.
// The app only names it as a parameter type.
package com.google.android.gms.common;

public class ConnectionResult {
}
