/*
 * Responds to every broadcast it receives. If a context is present and the device is online, it
 * initializes Parse through the application object and asks Parse's push service to start if it
 * needs to. Offline broadcasts are ignored.
 */
package com.dorlatra.lanterio.mobile.android.handler;

import android.content.Context;
import android.content.Intent;

import com.dorlatra.lanterio.mobile.android.application.MainApplication;
import com.dorlatra.lanterio.mobile.android.helper.AppHelper;
import com.parse.ParseBroadcastReceiver;
import com.parse.PushService;

public class LanteRioBroadcastReceiver extends ParseBroadcastReceiver {

    private static final String tag = "LanteRioBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null && AppHelper.isConnectedToInternet(context)) {
            // The cast requires the app's Application class to be MainApplication; any other class
            // throws ClassCastException here.
            MainApplication application = (MainApplication) context.getApplicationContext();
            application.initializeParse();

            PushService.startServiceIfRequired(context);
        }
    }
}
