package com.dorlatra.lanterio.mobile.android.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley queue of the app and counts the requests in flight across all callers.
 */
public class NetworkQueueHandler {

	private static RequestQueue requestQueue;
	private static int requestCounter = 0;

	/**
	 * Creates the queue on the first call, with the application context; later calls do nothing.
	 */
	public static synchronized void initContext(Context context) {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(context.getApplicationContext());
		}
	}

	public static synchronized int getRequestCounter() {
		return requestCounter;
	}

	static synchronized void addToRequestQueue(Request<?> request) {
		requestCounter++;
		requestQueue.add(request);
	}

	/**
	 * Called before a response or error reaches its listener.
	 */
	static synchronized void requestFinished() {
		requestCounter--;
	}
}
