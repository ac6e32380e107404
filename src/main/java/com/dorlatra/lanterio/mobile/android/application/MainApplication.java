package com.dorlatra.lanterio.mobile.android.application;

import android.app.Application;

import com.dorlatra.lanterio.mobile.android.handler.CustomExceptionHandler;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.Parse;
import com.parse.ParseInstallation;

import java.util.HashMap;

/**
 * Application class named in the manifest: installs the crash handler, hands out the analytics
 * trackers and sets up Parse.
 */
public class MainApplication extends Application {

	private static final String PROPERTY_ID = "UA-00000000-1";

	public enum TrackerName {
		APP_TRACKER
	}

	private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	private boolean parseInitialized = false;

	@Override
	public void onCreate() {
		super.onCreate();
		Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this));
		// The installation id is read at every sign-in and sign-up, so Parse is set up at start too.
		initializeParse();
	}

	/**
	 * Creates the tracker on first use and returns the same one afterwards. Called from background
	 * threads.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID));
		}
		return mTrackers.get(trackerId);
	}

	/**
	 * Same as BaseActivity.sendMessage: a screen view for a non-empty label, and an event for a
	 * non-empty key and value.
	 */
	public void sendMessage(String key, String value, String label) {
		Tracker tracker = getTracker(TrackerName.APP_TRACKER);
		if (label != null && label.length() > 0) {
			tracker.setScreenName(label);
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
		if (key != null && key.length() > 0 && value != null && value.length() > 0) {
			tracker.send(new HitBuilders.EventBuilder().set(key, value).build());
		}
	}

	/**
	 * Called on every broadcast; Parse is set up on the first call only.
	 */
	public synchronized void initializeParse() {
		if (!parseInitialized) {
			Parse.initialize(this);
			ParseInstallation.getCurrentInstallation().saveInBackground();
			parseInitialized = true;
		}
	}
}
