/*
 * Entry screen that offers sign-in and sign-up and forwards a user who already has a session
 * straight to BaseActivity. On creation it loads app properties and the image loader, starts
 * tracker setup and three ApiHelper downloads, and wires both buttons. The login check reads the
 * user from the shared Global instance first. If that has no usable user, it falls back to the
 * JSON stored under the "user" system value and caches the parsed result back into Global. Both
 * onResume and the sign-in button run that check.
 */
package com.dorlatra.lanterio.mobile.android.application;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.lanterio.app.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.gson.Gson;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMButtonType;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMTextView;
import com.dorlatra.lanterio.mobile.android.global.Global;
import com.dorlatra.lanterio.mobile.android.handler.FontHandler;
import com.dorlatra.lanterio.mobile.android.helper.ApiHelper;
import com.dorlatra.lanterio.mobile.android.helper.AppHelper;
import com.dorlatra.lanterio.mobile.android.model.UserModel;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * This activity is shown on the start of the application
 * 
 */
public class SplashActivity extends Activity {

	private static final String tag = "SplashActivity";
	private LGMButtonType signInButton, signUpButton;
	private LGMTextView tvNotAMember, tvAlreadyAMember;
	private Global GLOBAL_INSTANCE;
	private Context context;

	private HashMap<String, String> goalOptions = new HashMap<String, String>();
	private HashMap<String, String> challengeOptions = new HashMap<String, String>();
	private UserModel user = new UserModel();
	private LinkedHashMap<String, String> woFrequency = new LinkedHashMap<String, String>();
	private LinkedHashMap<String, String> woGoals = new LinkedHashMap<String, String>();
	private LinkedHashMap<String, String> woTimings = new LinkedHashMap<String, String>();
	private LinkedHashMap<String, String> woEquipments = new LinkedHashMap<String, String>();
	private LinkedHashMap<String, String> woFitnessLevel = new LinkedHashMap<String, String>();

	@Override
	protected void onStart()
	{
		// The analytics start report runs on a background AsyncTask, while the matching stop
		// report in onStop runs on the main thread.
		new AsyncGoogleAnalyticsTask().execute();
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		GoogleAnalytics.getInstance(this).reportActivityStop(this);

		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Sets the enter and exit animations used for the transition that brings this screen in.
		overridePendingTransition(R.anim.enter_from_right, R.anim.exit_from_left);
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
	
		
		setContentView(R.layout.splash_activity);

		// context must be set here, before the typeface lookups and click listeners below read it.
		context = this;
		AppHelper.loadProperties(this);
		AppHelper.loadImageLoader(SplashActivity.this);
	
		new AsyncTrackerTask().execute();
		// Global must be fetched in onCreate because onResume, which runs afterwards, calls
		// checkIfLoggedIn and dereferences it.
		GLOBAL_INSTANCE = Global.getInstance();

		// Initialize the different variables
		signInButton = (LGMButtonType) findViewById(R.id.signInButton);
		signInButton.setTypeface(FontHandler.getTypeface(context, "roboto_medium"));
		tvNotAMember = (LGMTextView) findViewById(R.id.tvNotAMember);
		signUpButton = (LGMButtonType) findViewById(R.id.signUpButton);
		signUpButton.setTypeface(FontHandler.getTypeface(context, "roboto_medium"));
		tvAlreadyAMember = (LGMTextView) findViewById(R.id.tvAlreadyAMember);

		signInButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				user = checkIfLoggedIn();
				// A user object with an empty id counts as logged out, so the login screen opens
				// instead.
				if (user != null && !TextUtils.isEmpty(user.getId()))
				{
					navigatetoDashBoard();
				}
				else {
					Intent intent = new Intent(context, LoginActivity.class);
					context.startActivity(intent);
				}
			}
		});

		signUpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// Sets the shared registration flag in Global before SignUpActivity starts, so
				// that screen can read it from the same instance.
				GLOBAL_INSTANCE.isRegistrationCompleted = true;
				Intent s_intent = new Intent(context, SignUpActivity.class);
				context.startActivity(s_intent);
			}
		});

		// All three downloads start on every creation, whether or not a user is logged in.
		ApiHelper.downloadCartFields(context);
		ApiHelper.downloadCountries(context);
		ApiHelper.downloadWorkoutSettings(context);
		

	}
	
	


	private void navigatetoDashBoard()
	{
		// Passes id, email and first and last name as extras. FLAG_ACTIVITY_CLEAR_TOP removes any
		// activities above an existing BaseActivity in the task.
		Intent l_intent = new Intent(context, BaseActivity.class);
		l_intent.putExtra("id", user.getId());
		l_intent.putExtra("email", user.getUserEmail());
		l_intent.putExtra("fname", user.getFname());
		l_intent.putExtra("lname", user.getLname());

		l_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(l_intent);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Checked again on every resume, so returning to this screen while a session is present
		// forwards the user to the dashboard without a tap.
		user = checkIfLoggedIn();

		Global.onReload(this);

		if (user != null && !TextUtils.isEmpty(user.getId()))
		{
			navigatetoDashBoard();
		}
	}

	/**
	 * Uses Global's user when it has a non-empty id; otherwise it parses the stored "user" JSON,
	 * if any, into both the user field and Global. It returns Global's user, which can still be a
	 * non-null user with an empty id when nothing was stored, so callers check the id again.
	 */
	private UserModel checkIfLoggedIn()
	{
		if (GLOBAL_INSTANCE.user != null && !TextUtils.isEmpty(GLOBAL_INSTANCE.user.getId()))
		{
			user = GLOBAL_INSTANCE.user;
		}
		else
		{
			Gson gson = new Gson();
			String userData = AppHelper.getSystemValue("user", context);
			if (userData != null)
			{
				user = gson.fromJson(userData, UserModel.class);
				GLOBAL_INSTANCE.user = user;
			}

		}
		return (GLOBAL_INSTANCE.user != null) ? GLOBAL_INSTANCE.user : null;
	}

	/**
	 * Fetches the app tracker off the main thread; the returned tracker is not kept here.
	 */
	private class AsyncTrackerTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params)
		{
			((MainApplication) getApplication()).getTracker(MainApplication.TrackerName.APP_TRACKER);
			return null;
		}

	}
	
	private class AsyncGoogleAnalyticsTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params)
		{
			GoogleAnalytics.getInstance(SplashActivity.this).reportActivityStart(SplashActivity.this);
			return null;
		}
	}
}
