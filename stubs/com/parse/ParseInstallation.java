// A plain stand-in for Parse's ParseInstallation so the app's code runs here; it reports nothing anywhere.
// The installation id is a random UUID made once and kept in the device's SharedPreferences.
// As with Parse, Parse.initialize must have been called first.
package com.parse;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class ParseInstallation {

    private static final String KEY_ID = "installationId";

    private final SharedPreferences prefs;
    private String installationId;

    private ParseInstallation(SharedPreferences prefs) {
        this.prefs = prefs;
        installationId = prefs.getString(KEY_ID, null);
        if (installationId == null) {
            installationId = UUID.randomUUID().toString();
            saveInBackground();
        }
    }

    public static synchronized ParseInstallation getCurrentInstallation() {
        return new ParseInstallation(Parse.context.getSharedPreferences("parse_installation", Context.MODE_PRIVATE));
    }

    public String getInstallationId() {
        return installationId;
    }

    public void saveInBackground() {
        prefs.edit().putString(KEY_ID, installationId).apply();
    }
}
