// A plain stand-in for Parse's PushService so the app's code runs here; it reports nothing anywhere.
// Parse's push server is gone, so no service is started: the requests are only counted.
package com.parse;

import android.content.Context;

public class PushService {

    public static int startRequests;

    public static synchronized void startServiceIfRequired(Context context) {
        startRequests++;
    }
}
