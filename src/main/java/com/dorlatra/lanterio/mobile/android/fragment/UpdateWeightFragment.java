/*
 * Shows a non-cancelable dialog where the user picks a new body weight from a kilogram spinner (40
 * to 149) and a gram spinner (0 to 900 in steps of 100), then posts it to the update API. onCreate
 * builds the parallel value and label lists that onCreateView and onClick index into by spinner
 * position. If the shared Global weight is zero, onCreateView first requests the user profile,
 * copies it into a LanteRioUser and the Global singleton, takes the weight of the latest tracked
 * date, and preselects both spinners from it. Otherwise the cached weight is split into kilograms
 * and grams directly. Confirm joins the two selections as "kg.grams", posts it, and on success
 * writes it back to Global.userWeight.
 */
package com.dorlatra.lanterio.mobile.android.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanterio.app.R;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMButtonType;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMLinearLayout;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMSpinner;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMTextView;
import com.dorlatra.lanterio.mobile.android.adapters.SpinnerAdapter;
import com.dorlatra.lanterio.mobile.android.application.BaseActivity;
import com.dorlatra.lanterio.mobile.android.global.Global;
import com.dorlatra.lanterio.mobile.android.handler.FontHandler;
import com.dorlatra.lanterio.mobile.android.helper.AppHelper;
import com.dorlatra.lanterio.mobile.android.model.LanteRioUser;
import com.dorlatra.lanterio.mobile.android.model.TrackWeight;
import com.dorlatra.lanterio.mobile.android.model.UserModel;
import com.dorlatra.lanterio.mobile.android.network.NetworkQueueHandler;
import com.dorlatra.lanterio.mobile.android.network.NetworkWorker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateWeightFragment extends DialogFragment implements
		View.OnClickListener {
	private static final String tag = "UpdateWeightFragment";
	private LinearLayout llCurrentWeight;
	private LGMTextView tvUpdateWeightHeader, tvCurrentWeight, tvNewWeight,
			tvCurrentWeightValue;
	private LGMSpinner weightSpinner,weightSpinnerConfirm;
	private LGMButtonType btnCancel, btnConfirm;
	private ImageView ivCancelDialog;
	private View vwSep, vwSep2;
	private WeightSelectedListener wListener;
	private LGMLinearLayout llNewWeight;
	/**
	 * Display labels, index-aligned with weights and grams: weightList.get(i) is the label for
	 * weights.get(i), so a spinner position maps straight to a numeric value.
	 */
	private ArrayList weightList, gramList;
	private ArrayList<Integer> weights = new ArrayList<Integer>();
	private ArrayList<Integer> grams = new ArrayList<Integer>();
	/**
	 * Spinner positions into weights and grams; -1 means nothing matched or selected yet, which
	 * onClick treats as an empty part.
	 */
	private int selectedWeightPos = -1,selectedWeightPosConfirm = -1;
	private ProgressDialog pDialog;
	private UserModel user = new UserModel();
	private Context context;
	/**
	 * Current weight in kilograms, copied from Global in onCreate; 0 is the signal for
	 * onCreateView to fetch the profile from the server.
	 */
	private float weight = 0;
	private Global GLOBAL_INSTANCE;
	private LanteRioUser fhUser = new LanteRioUser();
	private ArrayList<Date> dateList = new ArrayList<Date>();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast fails fast at attach time when the host activity does not implement
		// WeightSelectedListener, instead of failing later.
		try {
			wListener = (WeightSelectedListener) activity;
		} catch (final ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement AuthenticationDialogListener");
		}
	}

	/**
	 * Used when the system recreates the dialog; onCreate sets the context from the hosting
	 * activity.
	 */
	public UpdateWeightFragment() {
	}

	public UpdateWeightFragment(Context c) {
		// onCreate replaces this with getActivity(), so the value passed here is only used before
		// onCreate runs.
		context = c;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The style must be set before super.onCreate and before the dialog is built, or it has no
		// effect on this dialog.
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
		super.onCreate(savedInstanceState);
		// Back press and outside touches do not close the dialog; only the cancel icon, the cancel
		// button or a confirm closes it.
		setCancelable(false);
		GLOBAL_INSTANCE = Global.getInstance();
		// The host is cast to BaseActivity here and in onResume, so this fragment only works
		// inside a BaseActivity.
		context = getActivity();
		((BaseActivity) context).sendMessage("On", "Update Weight screen",
				"UpdateWeightFragment");
		user = GLOBAL_INSTANCE.user;
		weight = GLOBAL_INSTANCE.userWeight;
		weightList = new ArrayList();
		// 110 entries, so position = kg - 40; for example 72 kg is position 32.
		for (int i = 40; i < 150; i++) {
			weights.add(i);
			weightList.add(i + " kgs");
		}
		gramList = new ArrayList();
		// Ten entries (0, 100, ..., 900), so position = grams / 100.
		for (int i = 0; i < 1000; i += 100) {
			grams.add(i);
			gramList.add(i + " gram(s)");
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.update_weight, container, false);
		tvUpdateWeightHeader = (LGMTextView) v
				.findViewById(R.id.tvUpdateWeightHeader);
		vwSep = v.findViewById(R.id.vwSep);
		llCurrentWeight = (LinearLayout) v.findViewById(R.id.llCurrentWeight);
		tvCurrentWeight = (LGMTextView) v.findViewById(R.id.tvCurrentWeight);
		tvCurrentWeightValue = (LGMTextView) v
				.findViewById(R.id.tvCurrentWeightValue);
		llNewWeight = (LGMLinearLayout) v.findViewById(R.id.llNewWeight);
		tvNewWeight = (LGMTextView) v.findViewById(R.id.tvNewWeight);
		weightSpinner = (LGMSpinner) v.findViewById(R.id.weightSpinner);
		weightSpinnerConfirm = (LGMSpinner) v.findViewById(R.id.weightSpinnerConfirm);
		vwSep2 = v.findViewById(R.id.vwSep2);
		btnCancel = (LGMButtonType) v.findViewById(R.id.btnCancel);
		btnCancel.setTypeface(FontHandler.getTypeface(getActivity(),
				"roboto_medium"));
		btnConfirm = (LGMButtonType) v.findViewById(R.id.btnConfirm);
		btnConfirm.setTypeface(FontHandler.getTypeface(getActivity(),
				"roboto_medium"));
		ivCancelDialog = (ImageView) v.findViewById(R.id.ivCancelDialog);

		// With no cached weight, the spinners are preselected from inside the network callback,
		// which runs after this method has already set both adapters below.
		if (weight == 0) {
			HashMap<String, String> userProfileData = new HashMap<String, String>();
			userProfileData.put("key", AppHelper.getProperty("APP.API.KEY"));
			userProfileData.put("uid", user.getId());
			JSONObject json = new JSONObject();
			// Offline, only a toast is shown and the spinners keep their default positions.
			if (AppHelper.isConnectedToInternet(context)) {
				pDialog = ProgressDialog.show(context, "", "Loading...", true);
				NetworkQueueHandler.initContext(context);
				NetworkWorker.authGet(context,
						AppHelper.getProperty("APP.API.PROFILE"), "UserProfile",
						userProfileData, json,
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								// The progress dialog is hidden before parsing, so a parse failure
								// does not leave it on screen.
								hideDialog();
								try {
									// Every getX call below throws JSONException on a missing key,
									// which jumps to the catch and leaves weight at 0 and both
									// spinners unselected.
									Boolean apiSuccess = response
											.getBoolean("api_success");
									JSONArray error_reason = response
											.getJSONArray("error_reason");
									if (apiSuccess) {
										fhUser.setCreditPoints(response
												.getInt("credit_points"));
										fhUser.setPlanActivateTime(response
												.getString("plan_activate_time"));
										fhUser.setReferralSharedText(response
												.getString("referral_shared_txt"));
										fhUser.setRenewClient(response
												.getInt("is_renew_client"));

										user.setCreditPoints(fhUser.getCreditPoints());
										user.setPlanActivateTime(fhUser.getPlanActivateTime());

										if (response
												.getString("is_workout_available")
												.equalsIgnoreCase("1")) {
											fhUser.setWorkoutAvailable(true);
											user.setWorkoutAvailable(true);
											GLOBAL_INSTANCE.isWorkoutAvailable = true;
										} else {
											fhUser.setWorkoutAvailable(false);
											user.setWorkoutAvailable(false);
											GLOBAL_INSTANCE.isWorkoutAvailable = false;
										}

										String dietAvailable = response
												.getString("is_diet_available");
										if (dietAvailable
												.equalsIgnoreCase("1")) {
											fhUser.setDietAvailable(true);
											user.setDietAvailable(true);
											GLOBAL_INSTANCE.isDietAvailable = true;
										} else {
											fhUser.setDietAvailable(false);
											user.setDietAvailable(false);
											GLOBAL_INSTANCE.isDietAvailable = false;
										}
										// Both core_details and weight_details are keyed by the
										// user's id, so the id in user must match the one the
										// server returns.
										JSONObject userData = response
												.getJSONObject("userdata");
										JSONObject coreData = userData
												.getJSONObject("core_details");
										JSONObject weightData = userData
												.getJSONObject("weight_details");

										JSONObject lanterioUser = coreData
												.getJSONObject(user.getId());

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

										fhUser.setCity(lanterioUser
												.getString("city"));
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

										// Track dates are collected separately so they can be
										// sorted to find the most recent entry without reordering
										// the weight array.
										dateList = new ArrayList<Date>();
										JSONArray weightArray = weightData
												.getJSONArray(user.getId());

										TrackWeight[] tw = new TrackWeight[weightArray
												.length()];

										for (int i = 0; i < weightArray
												.length(); i++) {
											JSONObject wData = weightArray
													.getJSONObject(i);
											TrackWeight t = new TrackWeight();
											t.setWeightTrackId(wData
													.getString("weight_track_id"));
											t.setUserId(wData
													.getString("user_id"));
											t.setUserWeight(wData
													.getString("user_weight"));
											t.setTrackDate(wData
													.getString("track_date"));
											tw[i] = t;
											// The date is parsed from track_date and later turned
											// back into a string for comparison, so the match
											// below depends on AppHelper's format round-tripping
											// the server's date string.
											dateList.add(AppHelper
													.getDateFromString(t
															.getTrackDate()));
										}

										fhUser.setWeightDetails(tw);

										// Global is updated only after every field parsed, so a
										// failed parse leaves the previous global user in place.
										GLOBAL_INSTANCE.lanterioUser = fhUser;
										GLOBAL_INSTANCE.user = user;

										// After the ascending sort the last element is the latest
										// date; an empty list gives null, but then the weight
										// array is also empty and the loop below does not run.
										Collections.sort(dateList);
										String latestDate = dateList.isEmpty() ? null
												: AppHelper.getStringFromDate(dateList
														.get(dateList.size() - 1));

										TrackWeight[] tvArray = fhUser
												.getWeightDetails();
										if (tvArray != null
												&& tvArray.length > 0) {
											for (int i = 0; i < tvArray.length; i++) {
												// Each entry whose date equals the latest one
												// overwrites weight, so if several share that date
												// the last one in the array wins.
												if (tvArray[i].getTrackDate()
														.equalsIgnoreCase(
																latestDate)) {
													weight = Float
															.parseFloat(tvArray[i]
																	.getUserWeight());
													GLOBAL_INSTANCE.userWeight = weight;
												}
											}
										}

										// The cast truncates toward zero: 72.5 becomes 72, which
										// is position 32; a weight outside 40 to 149 leaves the
										// kilogram spinner unselected.
										if (weights.contains((int) weight))
											selectedWeightPos = weights
													.indexOf((int) weight);

										String gw = weight + "";

										// Float-to-string gives forms like "72.5", so the fraction
										// is taken from the decimal point onward.
										if (gw != null && gw.contains(".")) {
											Log.i(tag, "GW : " + gw);
											// ".5" parses to 0.5 and times 1000 gives 500.0, which
											// is position 5 in grams; 72.25 would give 250, which
											// is not in the list, so the gram spinner stays
											// unselected.
											Double g = Double
													.parseDouble(gw.substring(gw.indexOf(".")))
													* 1000;
											Log.i(tag,
													"GW : " + g + " *100 : "
															+ g);
											int gms = g.intValue();
											if (grams.contains(gms))
												selectedWeightPosConfirm = grams
														.indexOf(gms);
										}
										
										tvCurrentWeightValue.setText(weight
												+ " kgs");
										// The gram spinner already has its adapter, so its selection is
										// set at once, before its first selection event can overwrite it.
										if (selectedWeightPosConfirm != -1)
											weightSpinnerConfirm
													.setSelection(selectedWeightPosConfirm);

										// Posting defers setSelection until after the spinner's
										// pending layout, so its initial selection event for
										// position 0 does not replace the chosen position.
										if (selectedWeightPos != -1)
											weightSpinner
													.post(new Runnable() {
														public void run() {
															weightSpinner
																	.setSelection(selectedWeightPos);
															weightSpinner
																	.setPrompt(weightList
																			.get(selectedWeightPos)
																			.toString());
														}
													});
									} else {
										// On api_success false, only the server's error_reason
										// array is logged; the dialog stays open with no
										// selection.
										Log.e(tag,
												"Some error occurred"
														+ error_reason
																.toString());
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								// Network failures are only logged; the user sees the dialog with
								// default spinner positions.
								Log.i(tag, error.toString());
								hideDialog();
							}
						});
			} else {
				Toast.makeText(context,
						"Please check your internet connection.",
						Toast.LENGTH_SHORT).show();
			}

		} else {
			// Same kilogram and gram split as in the profile callback, applied to the cached
			// Global weight.
			if (weights.contains((int) weight))
				selectedWeightPos = weights.indexOf((int) weight);

			String gw = weight + "";

			if (gw != null && gw.contains(".")) {
				Log.i(tag, "GW : " + gw);
				Double g = Double.parseDouble(gw.substring(gw.indexOf(".")))
						* 1000;
				Log.i(tag, "GW : " + g + " *100 : " + g);
				int gms = g.intValue();
				if (grams.contains(gms))
					selectedWeightPosConfirm = grams.indexOf(gms);
			}
			
			tvCurrentWeightValue.setText(weight + " kgs");

			// The posted run executes after onCreateView returns, by which time the adapter set
			// below is in place.
			if (selectedWeightPos != -1) {
				weightSpinner.post(new Runnable() {
					public void run() {
						weightSpinner.setSelection(selectedWeightPos);
						weightSpinner.setPrompt(weightList.get(selectedWeightPos)
								.toString());
					}
				});
			}
		}

		// setFirst(false) on both adapters is applied before they are attached to the spinners.
		SpinnerAdapter weightAdapter = new SpinnerAdapter(context, weightList,
				"black");
		weightAdapter.setFirst(false);
		weightSpinner.setAdapter(weightAdapter);
		weightSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Each user selection overwrites the position that onClick later reads.
				selectedWeightPos = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Repeats the deferred selection now that the adapter is attached, so it lands after the
		// spinner's initial selection event.
		if (selectedWeightPos != -1) {
			weightSpinner.post(new Runnable() {
				public void run() {
					weightSpinner.setSelection(selectedWeightPos);
					weightSpinner.setPrompt(weightList.get(selectedWeightPos)
							.toString());
				}
			});
		}
		
		weightSpinnerConfirm = (LGMSpinner) v.findViewById(R.id.weightSpinnerConfirm);
		SpinnerAdapter weightAdapterConfirm = new SpinnerAdapter(getActivity(), gramList,
				"black");
		weightAdapterConfirm.setFirst(false);
		weightSpinnerConfirm.setAdapter(weightAdapterConfirm);
		weightSpinnerConfirm.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				selectedWeightPosConfirm = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Deferred like the kilogram spinner so the initial event for position 0 does not override
		// a computed gram position.
		if (selectedWeightPosConfirm != -1) {
			weightSpinnerConfirm.post(new Runnable() {
				public void run() {
					weightSpinnerConfirm.setSelection(selectedWeightPosConfirm);
				}
			});
		}

		ivCancelDialog.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		btnConfirm.setOnClickListener(this);
		return v;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		return dialog;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	public interface WeightSelectedListener {
		void onWeightSpinnerSelected(String weight);
	}

	/**
	 * Shared by both network callbacks of the profile and update requests; the null check covers
	 * callbacks that run when no progress dialog was created.
	 */
	private void hideDialog() {
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		// Both the close icon and the cancel button close without saving anything.
		if (v == ivCancelDialog || v == btnCancel) {
			dismiss();
		} else if (v == btnConfirm) {
			// Empty defaults stand for unselected spinners; a gram part of "0" still yields a
			// valid value such as "72.0".
			String w1 = "";
			String w2 = "";
			if(selectedWeightPos != -1){
				w1 = ""+ String.valueOf(weights.get(selectedWeightPos));
				Log.i(tag, "Weight : "+w1);
			}
			
			if(selectedWeightPosConfirm != -1){
				w2 = ""+String.valueOf(grams.get(selectedWeightPosConfirm));
				Log.i(tag, "Grams : "+w2);
			}
			
			// Rejects a kilogram part equal to these placeholder strings and shows a prompt
			// instead of sending.
			if (!w1.equalsIgnoreCase("00") && !w1.equalsIgnoreCase("0") && !w1.equalsIgnoreCase("Select Weight")) {
				
				// For 72 kg and 500 g this gives "72.500", which the success handler parses back
				// to 72.5 for Global.
				String newWeight = w1 + "." + w2;
				
				// The dialog closes before the request; the callbacks use the activity kept in
				// context, not getActivity(), for toasts and the progress dialog, so they do not
				// depend on this fragment still being shown.
				dismiss();
				HashMap<String, String> updateData = new HashMap<String, String>();
				updateData.put("key", AppHelper.getProperty("APP.API.KEY"));
				updateData.put("uid", user.getId());
				updateData.put("weight", newWeight);

				// A final copy is needed so the anonymous listener can read the submitted value.
				final String mWeight = newWeight;

				JSONObject json = new JSONObject();
				if (AppHelper.isConnectedToInternet(context)) {
					dismiss();
					pDialog = ProgressDialog.show(context, "",
							"Updating weight...", true);
					NetworkQueueHandler.initContext(context);
					NetworkWorker.authPost(context,
							AppHelper.getProperty("APP.API.UPDATE"),
							"UpdateUserSettings", updateData, json,
							new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject myResponse) {
									hideDialog();
									Log.i(tag, myResponse.toString());
									try {
										Boolean apiSuccess = myResponse.getBoolean("api_success");
										if (apiSuccess) {
											// Weight updated successfully
											GLOBAL_INSTANCE.userWeight = Float
													.parseFloat(mWeight);
											// An error_reason object with weight.is_error true is
											// how the server marks a weight already recorded for
											// today; an absent or null error_reason means a plain
											// success.
											if (!myResponse.isNull("error_reason")) {
												
												JSONObject weight = myResponse.getJSONObject("error_reason").getJSONObject("weight");
												Boolean isError = weight.getBoolean("is_error");
												
												if(isError){
													weight.getJSONObject("error_reason").getString("reason");
													Toast.makeText(context,"Today's weight is already saved with us.",Toast.LENGTH_SHORT).show();
												}else{
													Toast.makeText(context, "Weight saved successfully.",Toast.LENGTH_SHORT).show();
												}
												
											}else{
												Toast.makeText(context, "Weight saved successfully.",Toast.LENGTH_SHORT).show();
											}
											
											

										} else {
											// Weight can't be updated at this
											// time
											
											Toast.makeText(context, "Weight can't be saved at this time. Please try again later.",Toast.LENGTH_SHORT).show();
										}
									} catch (JSONException e) {
										// A malformed response is only printed; the progress
										// dialog was already hidden at the top of onResponse.
										e.printStackTrace();
									}
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									// Failures are logged without a toast, so the user only sees
									// the progress dialog disappear.
									Log.i(tag, error.toString());
									hideDialog();
								}
							});

				} else {
					Toast.makeText(context, "Please check your internet connection.",Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getActivity(), "Please select your weight.",Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onResume() {
		// Analytics are sent only while the host is alive and not finishing, and only when
		// BaseActivity has a tracker.
		if (getActivity() != null && !getActivity().isFinishing()) {
			if (((BaseActivity) getActivity()).getAppTracker() != null) {
				AppHelper.sendAnalytics(
						((BaseActivity) getActivity()).getAppTracker(),
						getClass().getName(), "Home", "On",
						"Update Weight screen");
			}
		}
		super.onResume();
	}

}
