// A plain stand-in for Crashlytics so the app's code runs here; it reports nothing anywhere.
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {

    // How often the app asked to start crash reporting.
    public static int startCount;

    public static synchronized void start(Context context) {
        startCount++;
    }
}
