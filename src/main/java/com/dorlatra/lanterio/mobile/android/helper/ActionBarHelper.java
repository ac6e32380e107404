/*
 * Builds a custom ActionBar and a left sliding navigation drawer for a host that must be a
 * BaseActivity, since the context is cast to Activity and BaseActivity throughout. The constructor
 * sets the bar's display flags. getActionBarView inflates the bar and calls getSlidingMenu, which
 * wires the menu button and adds the drawer panel to the host's leftPanel. getActionBarView must
 * therefore run before updateActionBarColor or any drawer tap, because both rely on views it
 * finds, and the returned view must be set as the bar's custom view. onClick pops the host's back
 * stack, logs analytics, picks a fragment (usually only when online) and recolours the bar. It
 * then posts pushFragment to a Handler and toggles the drawer.
 */
package com.dorlatra.lanterio.mobile.android.helper;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanterio.app.R;
import com.dorlatra.lanterio.mobile.android.LGMViews.CustomDrawerLayout;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMTextView;
import com.dorlatra.lanterio.mobile.android.application.BaseActivity;
import com.dorlatra.lanterio.mobile.android.application.SplashActivity;
import com.dorlatra.lanterio.mobile.android.fragment.BaseFragment;
import com.dorlatra.lanterio.mobile.android.fragment.CoachFragment;
import com.dorlatra.lanterio.mobile.android.fragment.DashboardFragment;
import com.dorlatra.lanterio.mobile.android.fragment.DietPlanFragment;
import com.dorlatra.lanterio.mobile.android.fragment.LanterioProgramsFragment;
import com.dorlatra.lanterio.mobile.android.fragment.HowThisWorksFragment;
import com.dorlatra.lanterio.mobile.android.fragment.PaymentWebViewFragment;
import com.dorlatra.lanterio.mobile.android.fragment.ProfileFragment;
import com.dorlatra.lanterio.mobile.android.fragment.WebViewFragment;
import com.dorlatra.lanterio.mobile.android.fragment.WorkoutMainFragment;
import com.dorlatra.lanterio.mobile.android.global.Global;
import com.dorlatra.lanterio.mobile.android.model.UserModel;
import com.dorlatra.lanterio.mobile.android.network.NetworkWorker;

import java.util.HashMap;

public class ActionBarHelper implements View.OnClickListener {
	private Context context;
	private ViewGroup mainLayout;
	private ActionBar actionBar;
	private RelativeLayout actionBarView;
	private CustomDrawerLayout drawer;

	private ImageView menuView;

	/**
	 * Holds this same instance, so the click code can call updateActionBarColor on it.
	 */
	private ActionBarHelper actionBarHelper;
	private Bitmap bm;

	private LGMTextView tvUsername;

	private LGMTextView tvViewProfile;

	private LinearLayout llHomePage;

	private LinearLayout llWorkout;

	private LinearLayout llMyDietPlan;

	private LinearLayout llMyCoach;

	private LinearLayout llTracker;

	private LinearLayout llHowThisWorks;

	private LinearLayout llShare;

	private LinearLayout llRateUs;

	private LinearLayout llLogout;

	private LinearLayout llPlansAndPricing;
	private LinearLayout llFAQ;
	public ImageView ivUserImage;

	public ActionBarHelper(Context context, ViewGroup view, ActionBar actionBar) {
		this.context = context;
		mainLayout = view;
		this.actionBar = actionBar;
		actionBarHelper = this;
		// Title, custom view, logo and home icon are all shown, while the home-as-up arrow is
		// turned off.
		this.actionBar.setDisplayShowTitleEnabled(true);
		this.actionBar.setDisplayShowCustomEnabled(true);
		this.actionBar.setDisplayUseLogoEnabled(true);
		this.actionBar.setDisplayShowHomeEnabled(true);
		this.actionBar.setDisplayHomeAsUpEnabled(false);
	}

	public View getActionBarView() {

		// The bar is inflated with no parent, so it only gets its final layout parameters once the
		// caller attaches it.
		actionBarView = (RelativeLayout) ((Activity) context).getLayoutInflater().inflate(R.layout.custom_action_bar, null);
		bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);
		bm = AppHelper.getRoundedShape(bm);

		// getSlidingMenu looks up the menu button inside actionBarView, so the bar must be
		// inflated before this call.
		getSlidingMenu();
		return actionBarView;
	}

	/**
	 * On the dashboard the logo and the dark menu icon are shown and titleText is ignored. On
	 * other screens the title text and the white menu icon are shown. This reads the bar's custom
	 * view and menuView, so it needs getActionBarView's view installed first.
	 */
	public void updateActionBarColor(Drawable drawable, Boolean isDashboard, String titleText) {
		actionBar.setBackgroundDrawable(drawable);
		TextView tvHeader = (TextView) actionBar.getCustomView().findViewById(R.id.tvHeader);
		ImageView ivLogo = (ImageView) actionBar.getCustomView().findViewById(R.id.logo);
		if (isDashboard) {
			ivLogo.setVisibility(View.VISIBLE);
			tvHeader.setVisibility(View.GONE);
			menuView.setImageResource(R.drawable.menu_drawable);
		} else {
			tvHeader.setText(titleText);
			ivLogo.setVisibility(View.GONE);
			tvHeader.setVisibility(View.VISIBLE);
			menuView.setImageResource(R.drawable.menu_white_drawable);
		}
	}

	private View getSlidingMenu() {

		Global global = Global.getInstance();
		UserModel user = global.user;
		// findViewById returns null when the layout has no slidingDrawer, and closeOrOpenDrawer
		// then does nothing.
		drawer = (CustomDrawerLayout) mainLayout.findViewById(R.id.slidingDrawer);
		menuView = (ImageView) actionBarView.findViewById(R.id.menu);
		menuView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeOrOpenDrawer();
			}
		});

		LinearLayout leftLayout = (LinearLayout) mainLayout.findViewById(R.id.leftPanel);
		View menuLayout = ((Activity) context).getLayoutInflater().inflate(R.layout.drawer_layout, null);
		ivUserImage = (ImageView) menuLayout.findViewById(R.id.ivUserImage);
		
		// The avatar comes from a drawable resource id stored in Global, not from the user model.
		ivUserImage.setImageDrawable(context.getResources().getDrawable(Global.getInstance().userAvatarId));
		tvUsername = (LGMTextView) menuLayout.findViewById(R.id.tvUsername);
		// Without a user in Global, the name field keeps its layout text.
		if (user != null) {
			tvUsername.setText(user.getName());
		}
		tvViewProfile = (LGMTextView) menuLayout.findViewById(R.id.tvViewProfile);
		SpannableString mySpannableString = new SpannableString("View Profile");
		// The underline covers the whole label, from 0 to its length of 12.
		mySpannableString.setSpan(new UnderlineSpan(), 0, mySpannableString.length(), 0);
		tvViewProfile.setText(mySpannableString);
		llHomePage = (LinearLayout) menuLayout.findViewById(R.id.llHomePage);
		llWorkout = (LinearLayout) menuLayout.findViewById(R.id.llWorkout);
		llMyDietPlan = (LinearLayout) menuLayout.findViewById(R.id.llMyDietPlan);
		llMyCoach = (LinearLayout) menuLayout.findViewById(R.id.llMyCoach);
		llTracker = (LinearLayout) menuLayout.findViewById(R.id.llTracker);
		llHowThisWorks = (LinearLayout) menuLayout.findViewById(R.id.llHowThisWorks);
		llLogout = (LinearLayout) menuLayout.findViewById(R.id.llLogout);
		llShare = (LinearLayout) menuLayout.findViewById(R.id.llShare);
		llRateUs = (LinearLayout) menuLayout.findViewById(R.id.llRateUs);
		llPlansAndPricing = (LinearLayout) menuLayout.findViewById(R.id.llPlansAndPricing);
		llFAQ = (LinearLayout) menuLayout.findViewById(R.id.llFAQ);
		// Every navigation item and both profile entries route to this class's onClick, which
		// chooses the action by view id.
		tvViewProfile.setOnClickListener(this);
		ivUserImage.setOnClickListener(this);
		llHomePage.setOnClickListener(this);
		llWorkout.setOnClickListener(this);
		llMyDietPlan.setOnClickListener(this);
		llMyCoach.setOnClickListener(this);
		llTracker.setOnClickListener(this);
		llHowThisWorks.setOnClickListener(this);
		llPlansAndPricing.setOnClickListener(this);
		llShare.setOnClickListener(this);
		llRateUs.setOnClickListener(this);
		llLogout.setOnClickListener(this);
		llFAQ.setOnClickListener(this);
		// A tap on the panel background only logs the tapped view's tag and does not navigate.
		menuLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("ActionBarHelper", v.getTag().toString());
			}
		});
		// Each call adds another copy of the panel to leftPanel, so the menu should be built only
		// once per host layout.
		leftLayout.addView(menuLayout);

		return menuView;
	}

	private void sendAnalytics(String screenName, String category, String action, String label) {
		// Analytics are skipped when the host is finishing or has no tracker.
		if (context != null && !((BaseActivity) context).isFinishing() && ((BaseActivity) context).getAppTracker() != null) {
			AppHelper.sendAnalytics(((BaseActivity) context).getAppTracker(), screenName, category, action, label);
		}
	}

	@Override
	public void onClick(View view) {

		BaseFragment curFragment = ((BaseActivity) context).getActiveFragment();
		BaseFragment fragment = null;
		String fragmentName = null;
		Global global = Global.getInstance();
		UserModel user = global.user;
		HashMap<String, String> urlData = new HashMap<String, String>();

		// The user's id is read before the switch, so a Global user must exist whenever a drawer
		// item is tapped. urlData is only used by the tracker case.
		urlData.put("uid", user.getId());

		switch (view.getId()) {
		// The image and the "View Profile" label do the same thing. Nothing happens if the profile
		// is already showing. The back stack is popped before the connectivity check, so an
		// offline tap leaves the stack cleared and shows a toast.
		case R.id.ivUserImage:
			if (!(curFragment instanceof ProfileFragment)) {
				sendAnalytics(curFragment.getTag(), "Home", "Navigate", "Profile screen from menu");
				((BaseActivity) context).popAllFragments();
				if (AppHelper.isConnectedToInternet(context)) {
					fragment = new ProfileFragment();
					actionBarHelper.updateActionBarColor(new ColorDrawable(Color.parseColor("#5B95A6")), false, "Profile");
				} else {
					Toast.makeText(context, "Please check your internet connection.", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.tvViewProfile:
			if (!(curFragment instanceof ProfileFragment)) {
				sendAnalytics(curFragment.getTag(), "Home", "Navigate", "Profile screen from menu");
				((BaseActivity) context).popAllFragments();
				if (AppHelper.isConnectedToInternet(context)) {
					fragment = new ProfileFragment();
					actionBarHelper.updateActionBarColor(new ColorDrawable(Color.parseColor("#5B95A6")), false, "Profile");
				} else {
					Toast.makeText(context, "Please check your internet connection.", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		// Home only pops the back stack and pushes no fragment.
		case R.id.llHomePage:
			((BaseActivity) context).popAllFragments();
			sendAnalytics(curFragment.getTag(), "Home", "Navigate","Home screen from menu");
			if(curFragment instanceof PaymentWebViewFragment)	{//check if its in the payment web fragment
				// The host restarts from its own intent in a fresh task, which removes the payment
				// screen completely rather than just popping it.
				Intent intent = ((BaseActivity)context).getIntent();
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				((BaseActivity)context).startActivity(intent);
			}
			break;
		// Workout and diet plan are opened by the host's processWorkout and processDiet rather
		// than by a fragment pushed here.
		case R.id.llWorkout:
			if (!(curFragment instanceof WorkoutMainFragment)) {
				((BaseActivity) context).popAllFragments();
				sendAnalytics(curFragment.getTag(), "Home", "Navigate", "Workout screen from menu");
				((BaseActivity) context).processWorkout();
			}
			break;
		case R.id.llMyDietPlan:
			if (!(curFragment instanceof DietPlanFragment)) {
				((BaseActivity) context).popAllFragments();
				sendAnalytics(curFragment.getTag(), "Home", "Navigate", "Diet Plan screen from menu");
				((BaseActivity) context).processDiet();
			}
			break;
		case R.id.llMyCoach:
			if (!(curFragment instanceof CoachFragment)) {
				((BaseActivity) context).popAllFragments();
				sendAnalytics(curFragment.getTag(), "Home", "Navigate", "Coach screen from menu");
				// A registration flag of "0" means the user is blocked from the coach only while
				// the dashboard is active. getActiveFragment is read again after popping, so it
				// reflects the reduced stack. The break inside the if leaves the switch with no
				// fragment, but the drawer is still toggled below.
				if (user != null && user.getUserRegisterComplete() != null && user.getUserRegisterComplete().equalsIgnoreCase("0")) {
					if (((BaseActivity) context).getActiveFragment() instanceof DashboardFragment) {
						((DashboardFragment) ((BaseActivity) context).getActiveFragment()).showDialog("Please signup for a LanteRio Program");
						break;
					} else {
						if (AppHelper.isConnectedToInternet(context)) {
							fragment = new CoachFragment();
							actionBarHelper.updateActionBarColor(new ColorDrawable(Color.parseColor("#32b9eb")), false, "Health Coach");
						} else {
							Toast.makeText(context, "Please check your internet connection.", Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					if (AppHelper.isConnectedToInternet(context)) {
						fragment = new CoachFragment();
						actionBarHelper.updateActionBarColor(new ColorDrawable(Color.parseColor("#32b9eb")), false, "Health Coach");
					} else {
						Toast.makeText(context, "Please check your internet connection.", Toast.LENGTH_SHORT).show();
					}
				}
			}
			break;
		case R.id.llTracker:
			// Checked by tag, since the FAQ is a WebViewFragment too. The tracker is pushed as
			// "FitnessTracker", as from the dashboard tile.
			if (!"FitnessTracker".equals(curFragment.getTag())) {
				((BaseActivity) context).popAllFragments();
				sendAnalytics(curFragment.getTag(), "Home", "Navigate", "Fitness Tracker screen from menu");
				String url = null;
				if (AppHelper.isConnectedToInternet(context)) {
					// The tracker URL carries the user's id as "uid". This is the only case that
					// sets a fragment name, and the tracker check above relies on that name being
					// its tag.
					url = NetworkWorker.urlBuilder(AppHelper.getProperty("APP.API.FITNESSTRACKER"), urlData);
					fragment = new WebViewFragment(url, null, "Fitness Tracker");
					fragmentName = "FitnessTracker";
				} else {
					Toast.makeText(context, "Please check your internet connection.", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.llHowThisWorks:
			if (!(curFragment instanceof HowThisWorksFragment)) {
				((BaseActivity) context).popAllFragments();
				sendAnalytics(curFragment.getTag(), "Home", "Navigate", "App Tour screen from menu");
				if (AppHelper.isConnectedToInternet(context)) {
					fragment = new HowThisWorksFragment();
					actionBarHelper.updateActionBarColor(new ColorDrawable(Color.parseColor("#32b9eb")), false, "How It Works");
				} else {
					Toast.makeText(context, "Please check your internet connection.", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.llFAQ:
			// The FAQ opens unless a web view other than the tracker is active, which is taken to
			// mean the FAQ itself is already showing.
			if (!(curFragment instanceof WebViewFragment) || "FitnessTracker".equals(curFragment.getTag())) {
				((BaseActivity) context).popAllFragments();
				sendAnalytics(curFragment.getTag(), "Home", "Navigate", "FAQ screen from menu");
				if (AppHelper.isConnectedToInternet(context)) {
					// isDashboard is true here, so the logo is shown and the "FAQ" title is not
					// displayed.
					actionBarHelper.updateActionBarColor(new ColorDrawable(Color.parseColor("#ffffff")), true, "FAQ");
					String url = NetworkWorker.urlBuilder(AppHelper.getProperty("APP.API.FAQ"));
					fragment = new WebViewFragment(url, null, "FAQ");
				} else {
					Toast.makeText(context, "Please check your internet connection.", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.llShare:
			((BaseActivity) context).sendMessage("Activity", "Sharing from menu", curFragment.getTag());
			AppHelper
					.shareOnIntent(
							context,
							"Download LanteRio, the best weight loss app. Earn Rs 199 credit when you sign up and get your first weight loss plan free! http://play.google.com/store/apps/details?id="
									+ context.getPackageName());
			break;
		case R.id.llRateUs:
			if (AppHelper.isConnectedToInternet(context)) {
				((BaseActivity) context).sendMessage("Activity", "Rating app from menu", curFragment.getTag());
				// The market URI opens an installed store app. If none is installed,
				// ActivityNotFoundException is caught and a toast is shown.
				Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				try {
					context.startActivity(goToMarket);
				} catch (ActivityNotFoundException anfe) {
					anfe.printStackTrace();
					Toast.makeText(context, "No app store found to rate the app.", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(context, "Please check your internet connection.", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.llLogout:
			// Stored values and the Global singleton are cleared first, so the next user does not
			// see this session; then the splash screen opens in a fresh task, so no logged-in
			// screen remains on the back stack.
			AppHelper.removeSystemValues(context);
			Global.clearInstance();
			Global globals = Global.getInstance();
			// After the reset, the new Global holds an empty UserModel, so code reading its user
			// finds an object rather than null.
			globals.user = new UserModel();
			Intent intent = new Intent(context, SplashActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(intent);
			break;

		case R.id.llPlansAndPricing:
			// The programs screen follows the same pattern as the other screens: skip if already
			// showing, pop, log, and open only when online.
			if (!(curFragment instanceof LanterioProgramsFragment)) {
				((BaseActivity) context).popAllFragments();
				sendAnalytics(curFragment.getTag(), "Home", "Navigate", "LanteRio Programs screen from menu");
				if (AppHelper.isConnectedToInternet(context)) {
					fragment = new LanterioProgramsFragment();
					actionBarHelper.updateActionBarColor(new ColorDrawable(Color.parseColor("#8f39c5")), false, "LanteRio Programs");
				} else {
					Toast.makeText(context, "Please check your internet connection.", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}
		// The push is posted to a Handler on the calling thread's looper, so it runs after this
		// click handler and the pops have finished. The locals are copied into final variables so
		// the anonymous Runnable can capture them.
		if (fragment != null) {
			final BaseFragment myFragment = fragment;
			final String myFragmentName = fragmentName;
			final Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					((BaseActivity) context).pushFragment(myFragment, myFragmentName);

				}
			});
		}
		// This runs after every tap, including taps that change nothing, so an open drawer closes.
		closeOrOpenDrawer();
	}

	/**
	 * Toggles the drawer on its start edge, and does nothing if the layout had no drawer.
	 */
	private void closeOrOpenDrawer() {
		if (drawer != null) {
			if (drawer.isDrawerOpen(Gravity.START)) {
				drawer.closeDrawer(Gravity.START);
			} else {
				drawer.openDrawer(Gravity.START);
			}
		}
	}
}
