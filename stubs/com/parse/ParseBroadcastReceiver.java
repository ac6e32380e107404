// A plain stand-in for Parse's ParseBroadcastReceiver so the app's code runs here; it reports nothing anywhere.
// LanteRioBroadcastReceiver extends it and does the receiving itself.
package com.parse;

import android.content.BroadcastReceiver;

public abstract class ParseBroadcastReceiver extends BroadcastReceiver {
}
