/*
 * Fetches the signed-in user's profile from the server and shows it on the profile screen.
 * onCreateView takes the shared user from the Global singleton and binds the views. loadContent
 * then sends a Volley request with the API key and that user's id. The response listener copies
 * the reply into fhUser, the shared UserModel and Global, builds the weight entries, and calls
 * showProfileData. showProfileData derives the height text, current weight, BMI, plan name and
 * plan duration. Taps are forwarded by view id to the host BaseActivity, except logout, which asks
 * for confirmation and then restarts the app at the splash screen. loadContent needs onCreateView
 * to have run first, because user, context and GLOBAL_INSTANCE are set only there.
 */
package com.dorlatra.lanterio.mobile.android.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanterio.app.R;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMTextView;
import com.dorlatra.lanterio.mobile.android.application.BaseActivity;
import com.dorlatra.lanterio.mobile.android.application.SplashActivity;
import com.dorlatra.lanterio.mobile.android.global.Global;
import com.dorlatra.lanterio.mobile.android.helper.AppHelper;
import com.dorlatra.lanterio.mobile.android.model.LanteRioUser;
import com.dorlatra.lanterio.mobile.android.model.TrackWeight;
import com.dorlatra.lanterio.mobile.android.model.UserModel;
import com.dorlatra.lanterio.mobile.android.network.NetworkQueueHandler;
import com.dorlatra.lanterio.mobile.android.network.NetworkWorker;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment is used to showing profile info
 */
public class ProfileFragment extends BaseFragment implements View.OnClickListener {

	public ImageView ivUserImage;
	private ImageView ivCamera;
	private LGMTextView tvUsername, tvEmail, tvAgeGenderValue, tvAgeGender,
			tvWeightValue, tvBMIValue, tvHeightValue, tvHeight,
			tvReferralValue, tvReferral, tvProgramValue, tvWeeksValue,
			tvLanterioProgram, tvViewPreferences, tvDietPlan;
	/**
	 * Root of the inflated layout; every view in bindViews is looked up under it.
	 */
	private ViewGroup mRootView;
	/**
	 * Shown while the profile request is in flight and dismissed through hideDialog by both the
	 * success and the error listener.
	 */
	private ProgressDialog pDialog;
	private static final String tag = ProfileFragment.class.getSimpleName();
	/**
	 * The shared UserModel read from Global in onCreateView. Its id keys both the request and the
	 * lookups in the reply, and a successful reply writes credits, plan time and availability
	 * flags back into it.
	 */
	private UserModel user;
	private Context context;
	/**
	 * Global singleton shared with the rest of the app; this fragment reads the user, avatar and
	 * BMI from it and writes the parsed profile, flags and weight back.
	 */
	private Global GLOBAL_INSTANCE;
	private RelativeLayout rlChangePassword, rlLogoutProfile;
	private ImageView ivLogout, ivChangePassword, ivLanterioProgram, ivDietPlan,
			ivWorkout;
	private LGMTextView tvLogout, tvChangePassword, tvCurrentProgram, tvWorkOut;
	private LinearLayout llUpdateProgram, llProfileWorkout, llProfileDietPlan,
			llPreferences;
	private LGMTextView tvCredit, tvCreditValue;
	/**
	 * Holds the parsed profile. It is filled by the response listener and read by showProfileData,
	 * so a redisplay from bindViews shows the last parsed reply without a new request.
	 */
	private LanteRioUser fhUser = new LanteRioUser();
	private float height = 0, weight = 0, bmi = 0;
	/**
	 * Dates of the tracked weights, rebuilt on each successful reply and sorted oldest first once
	 * the screen has been filled.
	 */
	private ArrayList<Date> dateList = new ArrayList<Date>();
	
	@Override
	protected int getLayoutId() {
		return R.layout.profile_fragment;
	}

	@Override
	protected void initializeComponents() {

	}

	/**
	 * Offline, this method only shows a toast, sends nothing and never calls notifyContentLoaded.
	 * In both cases it returns true at once, and the outcome of the request arrives later through
	 * the listeners.
	 */
	@Override
	protected boolean loadContent() {
		HashMap<String, String> userProfileData = new HashMap<String, String>();
		// Request parameters are the API key from the app properties and the current user's id;
		// user must already be set by onCreateView.
		userProfileData.put("key", AppHelper.getProperty(("APP.API.KEY")));
		userProfileData.put("uid", user.getId());
		// An empty JSON object is passed as the body argument of the request.
		JSONObject json = new JSONObject();
		if (AppHelper.isConnectedToInternet(context)) {
			// Indeterminate progress dialog with an empty title, shown only when a request is
			// actually sent.
			pDialog = ProgressDialog.show(getActivity(), "",
					"Loading profile...", true);
			// Initializing the custom volley singleton for this context
			NetworkQueueHandler.initContext(context);
			// Sends to the URL held in the APP.API.PROFILE property, tagged "UserProfile". Exactly
			// one of the two listeners below handles the outcome.
			NetworkWorker.authGet(getActivity().getApplicationContext(),
					AppHelper.getProperty("APP.API.PROFILE"), "UserProfile",
					userProfileData, json, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							// The response carries account details, so only its arrival is logged
							Log.i(tag, "Profile response received");
							hideDialog();
							// A screen the user has already left has nothing to show.
							if (getActivity() == null)
								return;
							try {
								// getBoolean and getJSONArray throw JSONException when the key is
								// missing, which jumps to the catch below. error_reason is read
								// before success is checked, so a reply without it fails even when
								// api_success is true.
								Boolean apiSuccess = response
										.getBoolean("api_success");
								JSONArray error_reason = response
										.getJSONArray("error_reason");
								JSONObject userData = null;
								JSONObject coreData = null;
								JSONObject weightData = null;
								// On success every key below is required; the first missing one
								// aborts parsing, so showProfileData is not called and Global is
								// not updated.
								if (apiSuccess) {
									fhUser.setCreditPoints(response
											.getInt("credit_points"));
									fhUser.setPlanActivateTime(response
											.getString("plan_activate_time"));
									fhUser.setReferralSharedText(response
											.getString("referral_shared_txt"));
									fhUser.setRenewClient(response
											.getInt("is_renew_client"));
									user.setCreditPoints(fhUser
											.getCreditPoints());
									user.setPlanActivateTime(fhUser
											.getPlanActivateTime());
									// The server sends the flag as a string; only "1" (case
									// ignored) counts as true, and the result is written to
									// fhUser, user and Global alike.
									String workoutAvailable = response
											.getString("is_workout_available");
									if (workoutAvailable
											.equalsIgnoreCase("1")) {
										fhUser.setWorkoutAvailable(true);
										user.setWorkoutAvailable(true);
										GLOBAL_INSTANCE.isWorkoutAvailable = (true);
									} else {
										fhUser.setWorkoutAvailable((false));
										user.setWorkoutAvailable(false);
										GLOBAL_INSTANCE.isWorkoutAvailable = (false);

									}
									// Handle diet available
									String dietAvailable = response
											.getString("is_diet_available");
									if (dietAvailable.equalsIgnoreCase("1")) {
										fhUser.setDietAvailable((true));
										user.setDietAvailable(true);
										GLOBAL_INSTANCE.isDietAvailable = (true);
									} else {
										fhUser.setDietAvailable((false));
										user.setDietAvailable(false);
										GLOBAL_INSTANCE.isDietAvailable = (false);
									}
									// Both core_details and weight_details are objects keyed by
									// the user's id, so the id sent in the request must match a
									// key in the reply.
									userData = response.getJSONObject("userdata");
									coreData = userData.getJSONObject("core_details");
									weightData =userData.getJSONObject("weight_details");	

									JSONObject lanterioUser = coreData.getJSONObject(user.getId());

									fhUser.setUserId(lanterioUser
											.getString("user_id"));
									fhUser.setUserEmail(lanterioUser
											.getString("user_email"));
									fhUser.setUserPassword(lanterioUser
											.getString("user_password"));
									fhUser.setUserGroup(lanterioUser
											.getString("user_group"));
									fhUser.setUserSignupActivity(lanterioUser
											.getString("user_signup_activity"));
									fhUser.setLanterioUser(lanterioUser
											.getString("lanterio_user"));
									fhUser.setFirstName(lanterioUser
											.getString("first_name"));
									fhUser.setLastName(lanterioUser
											.getString("last_name"));
									fhUser.setGender(lanterioUser
											.getString("gender"));
									fhUser.setHeight(lanterioUser
											.getString("height"));
									fhUser.setUserNumber(lanterioUser
											.getString("user_number"));
									fhUser.setUserDob(lanterioUser
											.getString("user_dob"));
									fhUser.setCuisine(lanterioUser
											.getString("cuisine"));
									fhUser.setFoodWeakness(lanterioUser
											.getString("food_weakness"));
									fhUser.setEatingStyle(lanterioUser
											.getString("eating_style"));
									fhUser.setExerciseLevel(lanterioUser
											.getString("exercise_level"));
									fhUser.setChallenge(lanterioUser
											.getString("challenge"));
									fhUser.setFoodPreference(lanterioUser
											.getString("food_peference"));
									fhUser.setFoodConvenience(lanterioUser
											.getString("food_convenience"));
									fhUser.setExerciseType(lanterioUser
											.getString("exercise_type"));
									fhUser.setActivityLevel(lanterioUser
											.getString("activity_level"));
									fhUser.setUserUseWeightCalorie(lanterioUser
											.getString("user_use_weight_calorie"));
									fhUser.setUserCalorieGroup(lanterioUser
											.getString("user_calorie_group"));
								
									fhUser.setCity(lanterioUser.getString("city"));
									fhUser.setState(lanterioUser
											.getString("state"));
									fhUser.setCountry(lanterioUser
											.getString("country"));
									fhUser.setFoodAllergies(lanterioUser
											.getString("food_allergies"));
									fhUser.setTargetWeight(lanterioUser
											.getString("target_weight"));
									fhUser.setInitialLoginTime(lanterioUser
											.getString("initial_login_time"));
									fhUser.setSignupReason(lanterioUser
											.getString("signup_reason"));
									fhUser.setPreferredCommunicationMedium(lanterioUser
											.getString("preferred_communication_medium"));
									fhUser.setPreferredCommunicationTime(lanterioUser
											.getString("preferred_communication_time"));
									fhUser.setWelcomeEmailSent(lanterioUser
											.getString("welcome_email_sent"));
									fhUser.setGuidelineEmailSent(lanterioUser
											.getString("guideline_email_sent"));
									fhUser.setUserSmsEnable(lanterioUser
											.getString("user_sms_enable"));
									fhUser.setUserDietPlanMail(lanterioUser
											.getString("user_diet_plan_mail"));
									fhUser.setNewsletterSubscriptionStatus(lanterioUser
											.getString("newsletter_subscription_status"));
									fhUser.setUserExtra(lanterioUser
											.getString("user_extra"));
									fhUser.setUserMeals(lanterioUser
											.getString("user_meals"));
									fhUser.setPostWorkout(lanterioUser
											.getString("post_workout"));
									fhUser.setExerciseDays(lanterioUser
											.getString("exercise_days"));
									fhUser.setMealDays(lanterioUser
											.getString("meal_days"));
									fhUser.setPlanSeason(lanterioUser
											.getString("plan_season"));
									fhUser.setDeviceId(lanterioUser
											.getString("device_id"));
									fhUser.setTimezone(lanterioUser
											.getString("timezone"));
									fhUser.setUserRegistrationComplete(lanterioUser
											.getString("user_register_complete"));
									fhUser.setWorkoutRegistrationComplete(lanterioUser
											.getString("workout_registration_complete"));
									fhUser.setDietRegistrationComplete(lanterioUser
											.getString("diet_registration_complete"));
									// A fresh list keeps dates from an earlier reply from mixing
									// with this one.
									dateList = new ArrayList<Date>();
									// get weightDetails data
									JSONArray weightArray = weightData.getJSONArray(user.getId());
									// One TrackWeight per array element, kept in server order.
									// Each entry's date is also parsed into dateList.
									TrackWeight[] tw = new TrackWeight[weightArray.length()];
									for(int i = 0; i < weightArray.length(); i++){
										JSONObject wData = weightArray.getJSONObject(i);
										TrackWeight t = new TrackWeight();
										t.setWeightTrackId(wData.getString("weight_track_id"));
										t.setUserId(wData.getString("user_id"));
										t.setUserWeight(wData.getString("user_weight"));
										t.setTrackDate(wData.getString("track_date"));
										tw[i] = t;
										dateList.add(AppHelper.getDateFromString(t.getTrackDate()));
									}
									
									// Publishing fhUser and user to Global lets other code that
									// reads Global see this reply.
									fhUser.setWeightDetails(tw);
									GLOBAL_INSTANCE.lanterioUser = fhUser;
									GLOBAL_INSTANCE.user = user;
									// showProfileData runs before the sort on the next line, so it
									// sees dateList in server order.
									showProfileData();
									// Sorts by Date's natural order, oldest first, so the last
									// element is the most recent date.
									Collections.sort(dateList);
								
								} else {
									// api_success false: nothing is shown, and only the server's
									// error_reason list is logged.
									Log.e(tag, "Some error occurred"
											+ error_reason.toString());
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Reached for success, API failure and JSON errors alike, so the base
							// class is always told that loading ended once a response arrives
							// for a screen still shown.
							notifyContentLoaded();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// A network or server error: after the dialog closes, a screen still
							// shown is told that loading ended, as in the success path.
							Log.i(tag, error.toString());
							hideDialog();
							if (getActivity() == null)
								return;
							notifyContentLoaded();
						}
					});
		} else {
			// No request is made here, so the progress dialog is never shown.
			Toast.makeText(context, "Please check your internet connection.",
					Toast.LENGTH_SHORT).show();
		}
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated with attachToRoot false; the fragment system attaches the returned
		// view itself.
		mRootView = (ViewGroup) inflater.inflate(getLayoutId(), container,
				false);
		// The host activity is kept as context and cast to BaseActivity, so this fragment needs a
		// BaseActivity host or the cast throws.
		context = getActivity();
		((BaseActivity)context).sendMessage("On", "Profile screen",
				ProfileFragment.class.getSimpleName());
		GLOBAL_INSTANCE = Global.getInstance();
		// user can be null if Global holds none; loadContent then fails on user.getId().
		user = GLOBAL_INSTANCE.user;
		bindViews();
		return mRootView;
	}

	/**
	 * Looks up every view, sets the avatar from the drawable id held in Global, and makes this
	 * fragment the click handler for the seven tappable views.
	 */
	@Override
	protected void bindViews() {
		ivUserImage = (ImageView) mRootView.findViewById(R.id.ivUserImage);
		ivCamera = (ImageView) mRootView.findViewById(R.id.ivCamera);
		tvUsername = (LGMTextView) mRootView.findViewById(R.id.tvUsername);
		tvEmail = (LGMTextView) mRootView.findViewById(R.id.tvEmail);
		tvAgeGenderValue = (LGMTextView) mRootView
				.findViewById(R.id.tvAgeGenderValue);
		tvAgeGender = (LGMTextView) mRootView.findViewById(R.id.tvAgeGender);
		tvWeightValue = (LGMTextView) mRootView
				.findViewById(R.id.tvWeightValue);
		tvBMIValue = (LGMTextView) mRootView.findViewById(R.id.tvBMIValue);
		tvHeightValue = (LGMTextView) mRootView
				.findViewById(R.id.tvHeightValue);
		tvHeight = (LGMTextView) mRootView.findViewById(R.id.tvHeight);
		tvReferralValue = (LGMTextView) mRootView
				.findViewById(R.id.tvReferralValue);
		tvReferral = (LGMTextView) mRootView.findViewById(R.id.tvReferral);
		tvCreditValue = (LGMTextView) mRootView
				.findViewById(R.id.tvCreditValue);
		tvCredit = (LGMTextView) mRootView.findViewById(R.id.tvCredit);
		tvCurrentProgram = (LGMTextView) mRootView
				.findViewById(R.id.tvCurrentProgram);
		llUpdateProgram = (LinearLayout) mRootView
				.findViewById(R.id.llUpdateProgram);
		ivLanterioProgram = (ImageView) mRootView
				.findViewById(R.id.ivLanterioProgram);
		tvLanterioProgram = (LGMTextView) mRootView
				.findViewById(R.id.tvLanterioProgram);
		tvProgramValue = (LGMTextView) mRootView
				.findViewById(R.id.tvProgramValue);
		tvWeeksValue = (LGMTextView) mRootView.findViewById(R.id.tvWeeksValue);
		tvViewPreferences = (LGMTextView) mRootView
				.findViewById(R.id.tvViewPreferences);
		llPreferences = (LinearLayout) mRootView
				.findViewById(R.id.llPreferences);
		llProfileWorkout = (LinearLayout) mRootView
				.findViewById(R.id.llProfileWorkout);
		ivWorkout = (ImageView) mRootView.findViewById(R.id.ivWorkout);
		tvWorkOut = (LGMTextView) mRootView.findViewById(R.id.tvWorkOut);
		llProfileDietPlan = (LinearLayout) mRootView
				.findViewById(R.id.llProfileDietPlan);
		ivDietPlan = (ImageView) mRootView.findViewById(R.id.ivDietPlan);
		tvDietPlan = (LGMTextView) mRootView.findViewById(R.id.tvDietPlan);
		rlChangePassword = (RelativeLayout) mRootView
				.findViewById(R.id.rlChangePassword);
		tvChangePassword = (LGMTextView) mRootView
				.findViewById(R.id.tvChangePassword);
		ivChangePassword = (ImageView) mRootView
				.findViewById(R.id.ivChangePassword);
		rlLogoutProfile = (RelativeLayout) mRootView
				.findViewById(R.id.rlLogoutProfile);
		tvLogout = (LGMTextView) mRootView.findViewById(R.id.tvLogout);
		ivLogout = (ImageView) mRootView.findViewById(R.id.ivLogout);
		ivUserImage.setImageDrawable(getResources().getDrawable(
				GLOBAL_INSTANCE.userAvatarId));

		rlLogoutProfile.setOnClickListener(this);
		rlChangePassword.setOnClickListener(this);
		llProfileDietPlan.setOnClickListener(this);
		llProfileWorkout.setOnClickListener(this);
		llUpdateProgram.setOnClickListener(this);
		ivCamera.setOnClickListener(this);
		ivUserImage.setOnClickListener(this);

		// When the base class reports content already loaded, the screen is refilled from the kept
		// fhUser instead of waiting for a new reply.
		if (isContentLoaded()) {
			showProfileData();
		}
	}

	private void showProfileData() {
		// Any parse or lookup failure in this block is logged. Fields after the failing step
		// keep their previous text.
		try {
			tvUsername.setText(fhUser.getName());
			tvEmail.setText(fhUser.getUserEmail());
			// The date of birth becomes an age, shown as "age/gender".
			Date d = AppHelper.getDateFromString(fhUser.getUserDob());
			tvAgeGenderValue.setText(AppHelper.calculateAge(d) + "/"
					+ fhUser.getGender());
			// Height text prefers the feet and inches already in Global's user; the server height
			// string is used only when the feet value there is 0.
			String he = "";
			// load from global if available
			if (GLOBAL_INSTANCE.user != null
					&& GLOBAL_INSTANCE.user.getHeightFeet() != 0) {
				he = GLOBAL_INSTANCE.user.getHeightFeet() + "'"
						+ GLOBAL_INSTANCE.user.getHeightInches() + "\"";
			} else if (fhUser.getHeight() != null) {
				// An empty height string leaves the height text empty.
				if (fhUser.getHeight().length() > 0) {
					// The server keeps the height in centimetres.
					int inches = Math.round(Float.parseFloat(fhUser.getHeight()) / 2.54f);
					// For example, "170" cm gives 170 / 2.54 = 66.93, which rounds to 67 inches,
					// and 67 / 12 = 5 with remainder 7 shows as 5'7".
					he = inches / 12 + "'" + inches % 12 + "\"";
				}
			}
			tvHeightValue.setText(he);
		
			if (!dateList.isEmpty())
				AppHelper.getStringFromDate(dateList.get(dateList.size()-1));
			TrackWeight[] tvArray = fhUser.getWeightDetails();
			int count = tvArray.length;
			// The current weight is the last entry in the order the server sent it, not the latest
			// date in dateList. With no weight entry yet, the weight stays 0 and is not shown.
			float weight = 0;
			if (count > 0) {
				// Parses the weight string of the last entry, so "72.5" is shown as "72.5 kgs" and
				// stored in Global.userWeight.
				weight = Float.parseFloat(tvArray[count-1].getUserWeight());

				tvWeightValue.setText(weight + " kgs");
				GLOBAL_INSTANCE.userWeight = weight;
			}

			// calculate BMI
			if (!TextUtils.isEmpty(GLOBAL_INSTANCE.bmi)) {
				// Once Global holds a BMI string, that value is reused, and the BMI is not
				// recomputed from a newer weight or height.
				bmi = Float.parseFloat(GLOBAL_INSTANCE.bmi);
				if (bmi != 0) {
					tvBMIValue.setText("BMI : " + bmi);
				}
			} else {
				// Height is in centimetres. An empty string here throws NumberFormatException, so
				// the BMI and plan fields below keep their old text.
				float height = Float.parseFloat(fhUser.getHeight());
				if (height != 0 && weight != 0) {
					float hm = height / 100;
					// For example, 170 cm and 72 kg give hm = 1.7 and 72 / 2.89 = 24.913..., which
					// is later shown as "BMI : 24.91".
					bmi = weight / (hm * hm);
				}
			}
			if (bmi != 0) {
				DecimalFormat df = new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US));
				// Keeps at most two decimals, so 24.2214 is stored and shown as "24.22". This
				// string is parsed again on the next call, so it has a decimal point in any locale.
				df.setMaximumFractionDigits(2);
				GLOBAL_INSTANCE.bmi = df.format(bmi);
				tvBMIValue.setText("BMI : " + GLOBAL_INSTANCE.bmi);
			} else {
				// With no BMI from either source, the BMI text is cleared.
				tvBMIValue.setText("");
			}

			// plan details
			if (user != null) {// plan_name
				// The plan name is split into a duration prefix and a name. The match is
				// case-sensitive, and only "onths" or "eeks" split it, so "Months" matches but a
				// singular "month" does not.
				String name = user.getPlanName();
				String duration = "";
				if (name.contains("onths")) { // "3 months"
					// For example, "3 months Gold" finds "onths" at 3, so pos is 8, the name
					// becomes "Gold" and the duration "3 months".
					int pos = name.indexOf("onths") + 5;
					name = name.substring(pos, name.length()).trim();
					duration = user.getPlanName().substring(0, pos);
				} else if (name.contains("eeks")) {// "2 weeks"
					// For example, "2 weeks Basic" finds "eeks" at 3, so pos is 7, the name
					// becomes "Basic" and the duration "2 weeks".
					int pos = name.indexOf("eeks") + 4;
					name = name.substring(pos, name.length()).trim();
					duration = user.getPlanName().substring(0, pos);
				} else {
					// With no duration in the name, the duration comes from the plan start and end
					// dates. The literal text "null" is treated like a missing date, and the
					// duration otherwise stays empty.
					if (user.getPlanStartDate() != null
							&& user.getPlanEndDate() != null
							&& !user.getPlanStartDate().equalsIgnoreCase("null")
							&& !user.getPlanEndDate().equalsIgnoreCase("null")) {
						duration = AppHelper.calculateDifferenceOfDate(
								user.getPlanStartDate(), user.getPlanEndDate(),
								"yyyy-MM-dd hh:mm:sss");

					}
				}
				// An empty name or the text "null" is shown as "No Plan".
				if (name != null && name.length() > 0
						&& !name.equalsIgnoreCase("null")) {
					tvProgramValue.setText(name);
				} else {
					tvProgramValue.setText("No Plan");
				}
				tvWeeksValue.setText(duration);

				tvReferralValue.setText(user.getReferralCode());
				tvCreditValue.setText("" + user.getCreditPoints());
			}
		} catch (Exception e) {
			Log.e(tag, "Profile could not be shown", e);
		}
	}

	@Override
	public void onClick(View v) {
		// Views are matched by identity against the fields set in bindViews. Each branch except
		// logout hands the tapped view's id to the host's handleFragment.
		if (v == rlChangePassword) {
			((BaseActivity) getActivity()).handleFragment(v.getId());
		} else if (v == llProfileDietPlan) {
			// The diet and workout screens are opened only while online; offline, a toast is shown
			// and nothing else happens.
			if (AppHelper.isConnectedToInternet(getActivity()
					.getApplicationContext())) {
				((BaseActivity) getActivity()).handleFragment(v.getId());
			} else {
				Toast.makeText(getActivity(),
						"Please check your internet connection.",
						Toast.LENGTH_SHORT).show();
			}
		} else if (v == llProfileWorkout) {
			if (AppHelper.isConnectedToInternet(getActivity()
					.getApplicationContext())) {
				((BaseActivity) getActivity()).handleFragment(v.getId());
			} else {
				Toast.makeText(getActivity(),
						"Please check your internet connection.",
						Toast.LENGTH_SHORT).show();
			}
		} else if (v == ivCamera || v == ivUserImage) {
			((BaseActivity) getActivity()).handleFragment(v.getId());
		} else if (v == llUpdateProgram) {
			((BaseActivity) getActivity()).handleFragment(v.getId());
		} else if (v == rlLogoutProfile) {
			// The confirmation cannot be cancelled with back or an outside touch; only Yes or No
			// closes it.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					getActivity());
			alertDialogBuilder.setMessage("Are you sure you want to logout?");
			alertDialogBuilder.setTitle("LanteRio");
			alertDialogBuilder
					.setCancelable(false)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Clears the stored values and resets Global before
									// restarting, so the splash screen starts with no signed-in
									// user.
									AppHelper.removeSystemValues(context);
									Global.clearInstance();
									// CLEAR_TASK with NEW_TASK starts the splash screen in a fresh
									// task and removes the old activities from it.
									Intent intent = new Intent(context,
											SplashActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
											| Intent.FLAG_ACTIVITY_NEW_TASK);
									// The activity is finished first; context still refers to it
									// and is used only to start the splash intent.
									getActivity().finish();
									context.startActivity(intent);

									Log.i("ActionBarHelper", "clicked logout");
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});
			AlertDialog alert = alertDialogBuilder.create();
			alert.setCancelable(false);
			alert.show();
		}

	}

	/**
	 * Hide the dialog when the request is processed
	 */
	private void hideDialog() {
		// Dismisses only while the dialog is showing and the hosting activity is still present and
		// not finishing. Both listeners call this before checking getActivity themselves.
		if (pDialog != null && pDialog.isShowing() && getActivity() != null
				&& !getActivity().isFinishing()) {
			pDialog.dismiss();
		}

	}

	@Override
	public void onResume() {
		// Analytics for the profile screen are sent only when the host is still active and has a
		// tracker; super.onResume runs in every case.
		if (getActivity() != null && !getActivity().isFinishing()) {
			if (((BaseActivity) getActivity()).getAppTracker() != null)
				AppHelper.sendAnalytics(
						((BaseActivity) getActivity()).getAppTracker(),
						getClass().getName(), "Profile", "On", "Profile screen");
		}
		super.onResume();
	}
}
