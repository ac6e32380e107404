// A plain stand-in for Parse so the app's code runs here; it reports nothing anywhere.
// It only keeps the application context, where ParseInstallation keeps its id.
package com.parse;

import android.content.Context;

public class Parse {

    static Context context;

    public static synchronized void initialize(Context ctx) {
        context = ctx.getApplicationContext();
    }
}
