/*
 * Loads the workout-settings options and the user's saved choices from the API, shows them in two
 * spinners and three expandable grids, and on confirm checks the selections against server rules
 * before posting them back. Option maps, the user's selections, disallowed values, the allowed day
 * range and required equipment all live on the shared Global instance; this class both fills them
 * from the load response and reads them when confirming. The load response rebuilds the Global
 * maps first, then copies their values into the display lists, and only then calls
 * setupUIElements, which binds adapters to those lists and preselects saved values. At confirm
 * time, frequency, goal and equipment choices are read from the Global lists, not from the grids.
 */
package com.dorlatra.lanterio.mobile.android.fragment;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanterio.app.R;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMButtonType;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMExpandableGridView;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMSpinner;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMTextView;
import com.dorlatra.lanterio.mobile.android.adapters.GridSettingsAdapter;
import com.dorlatra.lanterio.mobile.android.adapters.SpinnerAdapter;
import com.dorlatra.lanterio.mobile.android.application.BaseActivity;
import com.dorlatra.lanterio.mobile.android.global.Global;
import com.dorlatra.lanterio.mobile.android.handler.FontHandler;
import com.dorlatra.lanterio.mobile.android.helper.AppHelper;
import com.dorlatra.lanterio.mobile.android.model.LanteRioUser;
import com.dorlatra.lanterio.mobile.android.model.UserModel;
import com.dorlatra.lanterio.mobile.android.network.NetworkQueueHandler;
import com.dorlatra.lanterio.mobile.android.network.NetworkWorker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclass screen that supplies its layout and content loading, and also overrides onCreateView so
 * its views are bound as soon as the layout is inflated.
 */
public class PlanCompleteWorkoutProfileFragment extends BaseFragment {
	private static final String tag = "PlanCompleteWorkoutProfileFragment";
	private LGMTextView tvCompleteYourWorkoutProfile, tvFrequency, tvGoals, tvEquipments;
	private LGMSpinner spActivityLevel, spTimings;
	private LGMExpandableGridView gvGoals;
	private LGMExpandableGridView gvFrequency;
	private LGMExpandableGridView gvEquipments;
	private GridSettingsAdapter equipmentsGridAdapter, frequencyGridAdapter, goalsGridAdapter;

	/**
	 * Shared singleton: the option maps and selection lists are read from and written to it, so
	 * other screens see the same data.
	 */
	private Global GLOBAL_INSTANCE = Global.getInstance();
	private UserModel user = new UserModel();
	private LanteRioUser fhUser = new LanteRioUser();
	private LGMButtonType btnWorkoutConfirm;
	private ProgressDialog pDialog;
	/**
	 * Option maps keyed by the server id, with display text as the value. loadContent first points
	 * them at Global's maps. A successful response then replaces both the field and the Global
	 * entry with one shared LinkedHashMap, so iteration follows insertion order.
	 */
	public HashMap<String, String> woFrequency = new HashMap<String, String>();
	public HashMap<String, String> woGoals = new HashMap<String, String>();
	public HashMap<String, String> woTimings = new HashMap<String, String>();
	public HashMap<String, String> woEquipments = new HashMap<String, String>();
	public HashMap<String, String> woFitnessLevel = new HashMap<String, String>();
	/**
	 * Display lists built from the map values. Spinner positions index into these, and the confirm
	 * handler maps a position back to a key by searching the map values for that text.
	 */
	private ArrayList<String> activityLevelList = new ArrayList<String>();
	private ArrayList<String> timingsList = new ArrayList<String>();
	private SpinnerAdapter activityLevelAdapter;
	/**
	 * -1 means no spinner item chosen; the confirm handler only proceeds when the position is 0 or
	 * more.
	 */
	private int selectedActivityLevelPos = -1;
	private SpinnerAdapter timingsAdapter;
	private int selectedTimingsPos = -1;

	private ViewGroup mRootView;

	private ArrayList<String> frequencyList = new ArrayList<String>();
	private ArrayList<String> goalsList = new ArrayList<String>();
	private ArrayList<String> equipmentsList = new ArrayList<String>();

	/**
	 * Saved activity-level key and timing id copied from Global after loading. setupUIElements
	 * uses them to preselect the spinners; -1 means no saved timing.
	 */
	public String userFitnessLevel = "";
	public int userTiming = -1;

	@Override
	protected int getLayoutId() {
		return R.layout.plan_workout_profile;
	}

	@Override
	protected void initializeComponents() {
	}

	@Override
	protected boolean loadContent() {
		// Local variable that shadows the user field; the request uses Global's current user id.
		UserModel user = GLOBAL_INSTANCE.user;
		// Until the response arrives, the fields refer to whatever maps Global already holds.
		// These are also what the lists are built from if the API reports failure.
		woEquipments = GLOBAL_INSTANCE.woEquipments;
		woFitnessLevel = GLOBAL_INSTANCE.woFitnessLevel;
		woFrequency = GLOBAL_INSTANCE.woFrequency;
		woGoals = GLOBAL_INSTANCE.woGoals;
		woTimings = GLOBAL_INSTANCE.woTimings;

		// Query parameters for the settings request: the app API key and the user id.
		HashMap<String, String> workoutSettingsData = new HashMap<String, String>();
		workoutSettingsData.put("key", AppHelper.getProperty("APP.API.KEY"));
		workoutSettingsData.put("uid", user.getId());

		JSONObject json = new JSONObject();
		if (AppHelper.isConnectedToInternet(getActivity())) {
			// Modal, indeterminate progress dialog; both listeners dismiss it through hideDialog.
			pDialog = ProgressDialog.show(getActivity(), "", "Loading settings...", true);
			NetworkQueueHandler.initContext(getActivity());
			NetworkWorker.authGet(getActivity().getApplicationContext(), AppHelper.getProperty("APP.API.WORKOUTSETTINGS"), "WorkoutSettingFields", workoutSettingsData,
					json, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject myResponse) {
							Log.i(tag, myResponse.toString());
							hideDialog();
							try {
								// Both reads throw JSONException if the key is missing. That skips
								// straight to the catch, so setupUIElements is not called, but
								// notifyContentLoaded still runs.
								Boolean apiSuccess = myResponse.getBoolean("api_success");
								JSONArray error_reason = myResponse.getJSONArray("error_reason");
								if (apiSuccess) {
									JSONObject workoutSettings = myResponse.getJSONObject("workout_settings");

									// Fresh containers on each successful load, so entries from an
									// earlier load never accumulate. The chained assignment keeps
									// each field and its Global entry pointing at the same map.
									GLOBAL_INSTANCE.disTimings = new ArrayList<String>();
									GLOBAL_INSTANCE.disFitnessLevel = new ArrayList<String>();
									GLOBAL_INSTANCE.reqEquipments = new ArrayList<String>();
									woFrequency = GLOBAL_INSTANCE.woFrequency = new LinkedHashMap<String, String>();
									woGoals = GLOBAL_INSTANCE.woGoals = new LinkedHashMap<String, String>();
									woTimings = GLOBAL_INSTANCE.woTimings = new LinkedHashMap<String, String>();
									woEquipments = GLOBAL_INSTANCE.woEquipments = new LinkedHashMap<String, String>();
									woFitnessLevel = GLOBAL_INSTANCE.woFitnessLevel = new LinkedHashMap<String, String>();

									// Frequency entries are inserted in ascending numeric id order
									// rather than server order. The ids are collected and sorted,
									// then for each sorted id the array is scanned for the match.
									// Example: ids "10","2","7" give the order 2, 7, 10, whereas
									// string order would put "10" first. Ids must be numeric
									// strings, because Integer.parseInt throws
									// NumberFormatException otherwise.
									ArrayList<Integer> timingSort = new ArrayList<Integer>();
									ArrayList<Integer> frequenSort = new ArrayList<Integer>();
									JSONArray frequency = workoutSettings.getJSONArray("frequency");
									for (int i = 0; i < frequency.length(); i++) {
										JSONObject f = frequency.getJSONObject(i);
										frequenSort.add(Integer.parseInt(f.getString("id")));
									}

									Collections.sort(frequenSort);
									for (int i = 0; i < frequenSort.size(); i++) {
										for (int f = 0; f < frequency.length(); f++) {
											JSONObject freq = frequency.getJSONObject(f);
											if (frequenSort.get(i).intValue() == Integer.parseInt(freq.getString("id"))) {
												GLOBAL_INSTANCE.woFrequency.put(freq.getString("id"), freq.getString("val"));
											}
										}
									}

									// Goals keep the order in which the server sends them.
									JSONArray goals = workoutSettings.getJSONArray("goals");
									for (int g = 0; g < goals.length(); g++) {
										JSONObject goal = goals.getJSONObject(g);
										GLOBAL_INSTANCE.woGoals.put(goal.getString("workout_goal_id"), goal.getString("workout_goal_txt"));
									}

									// Timings are keyed by workout_timings_id but ordered by their
									// numeric sort_order, using the same collect, sort, then
									// rescan approach as frequency. Example: sort_order 3, 1, 2
									// inserts the second, third, then first element.
									JSONArray timings = workoutSettings.getJSONArray("timings");
									for (int t = 0; t < timings.length(); t++) {
										JSONObject timing = timings.getJSONObject(t);
										timingSort.add(Integer.parseInt(timing.getString("sort_order")));
									}

									Collections.sort(timingSort);
									for (int i = 0; i < timingSort.size(); i++) {
										for (int t = 0; t < timings.length(); t++) {
											JSONObject timing = timings.getJSONObject(t);
											if (timingSort.get(i).intValue() == Integer.parseInt(timing.getString("sort_order"))) {
												GLOBAL_INSTANCE.woTimings.put(timing.getString("workout_timings_id"), timing.getString("workout_timings_txt"));
											}
										}
									}

									// Equipment keeps server order, keyed by equipment_id with
									// equipment_txt as the label.
									JSONArray equipments = workoutSettings.getJSONArray("equipments");
									for (int e = 0; e < equipments.length(); e++) {
										JSONObject equipment = equipments.getJSONObject(e);
										GLOBAL_INSTANCE.woEquipments.put(equipment.getString("equipment_id"),
												equipment.getString("equipment_txt"));
									}

									// activity_level is an object, not an array: each key is a
									// level id and its string value is the label. Entries go into
									// the map in the order keys() returns them.
									JSONObject fitness = workoutSettings.getJSONObject("activity_level");
									Iterator<String> fitnessKeys = (fitness.keys());
									while(fitnessKeys.hasNext()) {
										String k = fitnessKeys.next();
										GLOBAL_INSTANCE.woFitnessLevel.put(k, fitness.getString(k));
									}

									// The user's previous selections are reset and refilled only
									// when usersettings is present. Otherwise Global keeps
									// whatever selections it already had.
									if(workoutSettings.isNull("usersettings") == false) {
										Log.i(tag, "UserSettings found");
										JSONObject uSettings = workoutSettings.getJSONObject("usersettings");

										GLOBAL_INSTANCE.userEquipments = new ArrayList<Integer>();
										GLOBAL_INSTANCE.userFrequencies = new ArrayList<Integer>();
										GLOBAL_INSTANCE.userGoals = new ArrayList<Integer>();
										GLOBAL_INSTANCE.userFitnessLevel = "";
										GLOBAL_INSTANCE.userTiming = -1;

										// This broader catch means a malformed saved value stops
										// only the remaining user-settings parsing. Disallowed
										// keys, allowed days and required equipment are still read
										// afterwards.
										try{
											String alSettings = null;
											String tSettings = null;
											JSONArray eqSettings = null;
											JSONArray gSettings = null;
											JSONArray fSettings = null;

											if(uSettings.isNull("activitylevel") == false) {
												alSettings = uSettings.getString("activitylevel");
											}
											if(uSettings.isNull("timings") == false) {
												tSettings = uSettings.getString("timings");
											}
											if(uSettings.isNull("equipments") == false) {
												eqSettings = uSettings.getJSONArray("equipments");
											}
											if(uSettings.isNull("goals") == false) {
												gSettings = uSettings.getJSONArray("goals");
											}
											if(uSettings.isNull("frequency") == false) {
												fSettings = uSettings.getJSONArray("frequency");
											}

											// An empty saved activity level leaves
											// userFitnessLevel as the empty string, which matches
											// no option key during preselection.
											if(alSettings != null && alSettings.length() > 0) {
												GLOBAL_INSTANCE.userFitnessLevel = alSettings;
											}

											// A saved frequency id is kept only if it matches an
											// option key, compared case-insensitively, and is then
											// stored as an int; unknown ids are dropped. Example:
											// saved ["2","9"] with option keys {"1","2","3"} gives
											// userFrequencies [2].
											if(fSettings != null && fSettings.length() > 0) {
												for (int i = 0; i < fSettings.length(); i++) {
													String s = fSettings.getString(i);
													for(Map.Entry<String,String> e: woFrequency.entrySet()){
														if(e.getKey().equalsIgnoreCase(s)) {
															GLOBAL_INSTANCE.userFrequencies.add(Integer.parseInt(e.getKey()));
															break;
														}
													}
												}
											}

											// The saved timing is parsed directly, without
											// checking it against woTimings; an id with no
											// matching option simply leaves the spinner
											// unselected.
											if(tSettings != null && tSettings.length() > 0) {
												GLOBAL_INSTANCE.userTiming = Integer.parseInt(tSettings);
											}

											// Equipment ids are filtered against woEquipments keys
											// the same way as frequency ids.
											if(eqSettings != null && eqSettings.length() > 0) {
												for (int i = 0; i < eqSettings.length(); i++) {
													String s = eqSettings.getString(i);
													for(Map.Entry<String,String> e: woEquipments.entrySet()){
														if(e.getKey().equalsIgnoreCase(s)) {
															GLOBAL_INSTANCE.userEquipments.add(Integer.parseInt(e.getKey()));
															break;
														}
													}
												}
											}

											// Goal ids are parsed and stored as given, without
											// filtering against woGoals.
											if(gSettings != null && gSettings.length() > 0) {
												for (int i = 0; i < gSettings.length(); i++) {
													String s = gSettings.getString(i);
													GLOBAL_INSTANCE.userGoals.add(Integer.parseInt(s));
												}
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
									// Disallowed timings arrive as objects; only their
									// workout_timings_id strings are kept. The earlier timings
									// variable is reused to hold this array.
									if(workoutSettings.isNull("disallowed_keys") == false) {
										JSONObject disallowedKeys = workoutSettings.getJSONObject("disallowed_keys");

										if(disallowedKeys.isNull("timings") == false) {
											timings = disallowedKeys.getJSONArray("timings");
											if(timings!=null && timings.length() > 0) {
												for(int i=0;i<timings.length();i++) {
													JSONObject timing = timings.getJSONObject(i);
													GLOBAL_INSTANCE.disTimings.add(timing.getString("workout_timings_id"));
												}
											}
										}

										// For disallowed activity levels only the object's keys
										// are kept. The confirm handler compares them with the
										// selected level key.
										if(disallowedKeys.isNull("activity_level") == false) {
											JSONObject activityLevel = disallowedKeys.getJSONObject("activity_level");
											Iterator<String> alKeys = (activityLevel.keys());
											while(alKeys.hasNext()) {
												GLOBAL_INSTANCE.disFitnessLevel.add(alKeys.next());
											}
										}
									}

									// When allowed_days is absent, minDays and maxDays keep their
									// previous Global values, because they are not reset above.
									if(workoutSettings.isNull("allowed_days") == false) {
										JSONObject allowedDays = workoutSettings.getJSONObject("allowed_days");
										GLOBAL_INSTANCE.minDays = allowedDays.getInt("min");
										GLOBAL_INSTANCE.maxDays = allowedDays.getInt("max");
									}
									// Required equipment ids are kept as strings. The confirm
									// handler parses them to compare with the int ids in
									// userEquipments, and uses the raw string to look up labels in
									// woEquipments.
									if(workoutSettings.isNull("required_equipments") == false) {
										JSONArray reqEquipments = workoutSettings.getJSONArray("required_equipments");
										if(reqEquipments!=null && reqEquipments.length() > 0) {
											for(int i=0;i<reqEquipments.length();i++) {
												JSONObject reqEquipment = reqEquipments.getJSONObject(i);
												GLOBAL_INSTANCE.reqEquipments.add(reqEquipment.getString("equipment_id"));
											}
										}
									}
								} else {
									// On API failure nothing is rebuilt, so the code below fills
									// the UI from the maps the fields already held.
									Log.e(tag, "Some error occurred" + error_reason.toString());
								}

								// The list order matches the map iteration order, which is what
								// lets a spinner position be mapped back to a map entry through
								// its label.
								activityLevelList = new ArrayList<String>();
								activityLevelList.addAll(woFitnessLevel.values());

								timingsList = new ArrayList<String>();
								timingsList.addAll(woTimings.values());

								equipmentsList = new ArrayList<String>(woEquipments.values());
								frequencyList = new ArrayList<String>(woFrequency.values());
								goalsList = new ArrayList<String>(woGoals.values());

								// Copied into fields so setupUIElements can preselect the saved
								// activity level and timing.
								userFitnessLevel = GLOBAL_INSTANCE.userFitnessLevel;
								userTiming = GLOBAL_INSTANCE.userTiming;

								setupUIElements();
							} catch (JSONException e) {
								e.printStackTrace();
								hideDialog();
							}
							// Reached after success, after API failure and after a JSONException,
							// so the base class is told loading finished in each of those cases.
							notifyContentLoaded();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// On a transport error no adapters are set; the dialog closes and
							// loading is reported as finished.
							Log.i(tag, error.toString());
							hideDialog();
							notifyContentLoaded();
						}
					});
		} else {
			Toast.makeText(getActivity(), "Please check your internet connection.", Toast.LENGTH_SHORT).show();
		}

		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated without attaching it to the container. bindViews needs mRootView
		// to be assigned before it runs.
		mRootView = (ViewGroup) inflater.inflate(getLayoutId(), container, false);
		bindViews();
		return mRootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		((BaseActivity) getActivity()).sendMessage("On", "Plan Complete Workout Profile screen", tag);
		// Starts the screen at the top-left scroll position.
		view.setScrollX(0);
		view.setScrollY(0);
	}

	@Override
	protected void bindViews() {
		tvCompleteYourWorkoutProfile = (LGMTextView) mRootView.findViewById(R.id.tvCompleteYourWorkoutProfile);
		spActivityLevel = (LGMSpinner) mRootView.findViewById(R.id.spActivityLevel);
		spTimings = (LGMSpinner) mRootView.findViewById(R.id.spTimings);

		tvFrequency = (LGMTextView) mRootView.findViewById(R.id.tvFrequency);
		gvFrequency = (LGMExpandableGridView) mRootView.findViewById(R.id.gvFrequency);
		gvFrequency.setExpanded(true);

		tvGoals = (LGMTextView) mRootView.findViewById(R.id.tvGoals);
		gvGoals = (LGMExpandableGridView) mRootView.findViewById(R.id.gvGoals);
		gvGoals.setExpanded(true);

		tvEquipments = (LGMTextView) mRootView.findViewById(R.id.tvEquipments);
		gvEquipments = (LGMExpandableGridView) mRootView.findViewById(R.id.gvEquipments);
		gvEquipments.setExpanded(true);
		
		btnWorkoutConfirm = (LGMButtonType) mRootView.findViewById(R.id.btnWorkoutConfirm);
		btnWorkoutConfirm.setTypeface(FontHandler.getTypeface(getActivity(), "roboto_medium"));
		// Checks run in a fixed nested order: activity level, disallowed level, timing, disallowed
		// timing, frequency present, day range, goals present, equipment, required equipment. The
		// first failed check shows a toast and stops, and the POST is sent only when every check
		// passes.
		btnWorkoutConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserModel user = GLOBAL_INSTANCE.user;
				String frequency = "";
				String goal = "";
				String timing = "";
				String equipment = "";
				String fitness = "";

				if(selectedActivityLevelPos >= 0) {
					// Maps the chosen label back to its key by matching values case-insensitively.
					// If no value matches, fitness keeps the label text and
					// Global.userFitnessLevel is left unchanged.
					String al = activityLevelList.get(selectedActivityLevelPos);
					fitness = al;
					for(Map.Entry<String,String> e: woFitnessLevel.entrySet()){
						if(e.getValue().equalsIgnoreCase(al)) {
							fitness = e.getKey();
							userFitnessLevel = GLOBAL_INSTANCE.userFitnessLevel = fitness;
							break;
						}
					}

					// The comparison is against the selected key, case-insensitively, so a
					// disallowed level is rejected before timing is looked at.
					if(GLOBAL_INSTANCE.disFitnessLevel!=null && GLOBAL_INSTANCE.disFitnessLevel.size() > 0) {
						for(int i=0;i<GLOBAL_INSTANCE.disFitnessLevel.size();i++){
							if(GLOBAL_INSTANCE.disFitnessLevel.get(i).equalsIgnoreCase(GLOBAL_INSTANCE.userFitnessLevel)) {
								Toast.makeText(getActivity(), "Sorry, selected activity level is not allowed for your workout plan! Please select again.", Toast.LENGTH_LONG).show();
								return;
							}
						}
					}

					if(selectedTimingsPos >= 0) {
						String tn = timingsList.get(selectedTimingsPos);
						timing = tn;
						// Same label-to-key lookup for timing; the matched key is parsed to an int
						// and stored both locally and in Global.
						for(Map.Entry<String,String> e: woTimings.entrySet()){
							if(e.getValue().equalsIgnoreCase(tn)) {
								timing = e.getKey();
								userTiming = GLOBAL_INSTANCE.userTiming = Integer.parseInt(timing);
								break;
							}
						}

						// Disallowed timing ids are strings, so each one is parsed to compare with
						// the int userTiming.
						if(GLOBAL_INSTANCE.disTimings!=null && GLOBAL_INSTANCE.disTimings.size() > 0) {
							for(int i=0;i<GLOBAL_INSTANCE.disTimings.size();i++){
								if(Integer.parseInt(GLOBAL_INSTANCE.disTimings.get(i)) == GLOBAL_INSTANCE.userTiming) {
									Toast.makeText(getActivity(), "Sorry, selected timing is not allowed for your workout plan! Please select again.", Toast.LENGTH_LONG).show();
									return;
								}
							}
						}

						// Ids are joined with "~" for the request. Example: [1, 3, 5] becomes
						// "1~3~5", and a single id has no separator.
						if(GLOBAL_INSTANCE.userFrequencies!=null && GLOBAL_INSTANCE.userFrequencies.size() > 0) {
							for(int i=0;i<GLOBAL_INSTANCE.userFrequencies.size();i++){
								frequency += GLOBAL_INSTANCE.userFrequencies.get(i);
								if (i < GLOBAL_INSTANCE.userFrequencies.size() - 1) {
									frequency += "~";
								}
							}

							// The range is enforced only when maxDays is positive and counts the
							// selected frequency entries. Example: with min 2 and max 4, selecting
							// 5 days shows the range toast.
							if(GLOBAL_INSTANCE.maxDays > 0 && (GLOBAL_INSTANCE.userFrequencies.size() < GLOBAL_INSTANCE.minDays || GLOBAL_INSTANCE.userFrequencies.size() > GLOBAL_INSTANCE.maxDays)) {
								Toast.makeText(getActivity(), "The frequency of your workout should be in the range of  " + GLOBAL_INSTANCE.minDays + " - " + GLOBAL_INSTANCE.maxDays + " days!", Toast.LENGTH_LONG).show();
								return;
							}

							// Goals are joined with "~", the same format as frequency.
							if(GLOBAL_INSTANCE.userGoals!=null && GLOBAL_INSTANCE.userGoals.size() > 0) {
								for (int i = 0; i < GLOBAL_INSTANCE.userGoals.size(); i++) {
									goal += GLOBAL_INSTANCE.userGoals.get(i);
									if (i < GLOBAL_INSTANCE.userGoals.size() - 1) {
										goal += "~";
									}
								}

								// Equipment ids are joined with "~"; an empty list gives an empty
								// string and the checks continue.
								if(GLOBAL_INSTANCE.userEquipments!=null && GLOBAL_INSTANCE.userEquipments.size() >= 0) {
									for (int i = 0; i < GLOBAL_INSTANCE.userEquipments.size(); i++) {
										equipment += GLOBAL_INSTANCE.userEquipments.get(i);
										if (i < GLOBAL_INSTANCE.userEquipments.size() - 1) {
											equipment += "~";
										}
									}

									if(GLOBAL_INSTANCE.reqEquipments!=null && GLOBAL_INSTANCE.reqEquipments.size() > 0) {
										// A required equipment counts as available if any of the user's equipments matches it
										boolean[] isEquipmentAvailable = new boolean[GLOBAL_INSTANCE.reqEquipments.size()];
										// Example: required ["4","7"] and user equipment [7] give
										// [false, true], so the check below rejects the selection.
										for (int i = 0; i < GLOBAL_INSTANCE.reqEquipments.size(); i++) {
											isEquipmentAvailable[i] = false;
											for(int j=0;j<GLOBAL_INSTANCE.userEquipments.size();j++) {
												if(Integer.parseInt(GLOBAL_INSTANCE.reqEquipments.get(i)) == GLOBAL_INSTANCE.userEquipments.get(j).intValue()) {
													isEquipmentAvailable[i] = true;
													break;
												}
											}
										}

										// At the first missing item the toast lists the labels of
										// all required equipment, not only the missing ones. An id
										// absent from woEquipments is concatenated as "null".
										for(int i=0;i<isEquipmentAvailable.length;i++) {
											if(isEquipmentAvailable[i] == false) {
												String msg = "";
												for(int e=0;e<GLOBAL_INSTANCE.reqEquipments.size();e++) {
													msg += GLOBAL_INSTANCE.woEquipments.get(GLOBAL_INSTANCE.reqEquipments.get(e));
													if(e < GLOBAL_INSTANCE.reqEquipments.size() - 1) {
														msg += ", ";
													}
												}
												Toast.makeText(getActivity(), "Your workout plan requires you to have these equipment(s) : " + msg + "!", Toast.LENGTH_LONG).show();
												return;
											}
										}
									}

									// The POST parameters carry ids, not labels, for every field
									// except when a label lookup above failed, in which case
									// timing or fitness holds the label text.
									HashMap<String, String> workoutSettingsData = new HashMap<String, String>();
									workoutSettingsData.put("key", AppHelper.getProperty("APP.API.KEY"));
									workoutSettingsData.put("uid", user.getId());
									workoutSettingsData.put("frequency", frequency);
									workoutSettingsData.put("goals", goal);
									workoutSettingsData.put("timings", timing);
									workoutSettingsData.put("equipments", equipment);
									workoutSettingsData.put("activitylevel", fitness);

									JSONObject json = new JSONObject();
									if (AppHelper.isConnectedToInternet(getActivity())) {
										// Uses the same progress dialog field as loading, so
										// hideDialog closes whichever one is current.
										pDialog = ProgressDialog.show(getActivity(), "", "Saving workout settings...", true);
										NetworkQueueHandler.initContext(getActivity());
										NetworkWorker.authPost(getActivity().getApplicationContext(), AppHelper.getProperty("APP.API.WORKOUTSAVESETTINGS"),
												"SaveWorkoutSettings", workoutSettingsData, json,
												new Response.Listener<JSONObject>() {
													@Override
													public void onResponse(JSONObject myResponse) {
														hideDialog();
														Log.i(tag, myResponse.toString());
														try {
															Boolean apiSuccess = myResponse.getBoolean("api_success");
															JSONArray error_reason = myResponse.getJSONArray("error_reason");
															String fields = "";
															if (apiSuccess) {
																// After a successful save it calls authenticate with
																// the stored username and password, clears the
																// fragment stack, shows the dashboard, and sets a
																// white action bar titled Home.
																Toast.makeText(getActivity(), "Workout settings saved successfully.", Toast.LENGTH_SHORT).show();
																((BaseActivity) getActivity()).authenticate(GLOBAL_INSTANCE.username, GLOBAL_INSTANCE.password);
																((BaseActivity) getActivity()).popAllFragments();
																DashboardFragment df = new DashboardFragment();
																((BaseActivity) getActivity()).pushFragment(df);
																((BaseActivity) getActivity()).getActionBarHelper().updateActionBarColor(new ColorDrawable(Color.parseColor("#ffffff")), true, "Home");
															} else {
																// Each error_reason entry is an object with a
																// "field" name, and the names are joined with
																// commas. Example: two entries give "goals,timings".
																if (error_reason != null && error_reason.length() > 0) {
																	for (int i = 0; i < error_reason.length(); i++) {
																		String s = error_reason.getJSONObject(i).getString("field");
																		fields += s;
																		if (error_reason.length() > 1 && i < error_reason.length() - 1) fields += ",";
																	}
																	Toast.makeText(getActivity(), "Values are in-correct for these field(s) : " + fields, Toast.LENGTH_SHORT).show();
																} else {
																	Toast.makeText(getActivity(), "Workout settings can't be saved at this time. Please try again later.", Toast.LENGTH_SHORT).show();
																}
															}
														} catch (JSONException e) {
															e.printStackTrace();
														}
													}
												}, new Response.ErrorListener() {
													@Override
													public void onErrorResponse(VolleyError error) {
														// A transport error only logs and closes the dialog,
														// leaving the user on this screen with the
														// selections intact.
														Log.i(tag, error.toString());
														hideDialog();
													}
												});
									} else {
										Toast.makeText(getActivity(), "Please check your internet connection.", Toast.LENGTH_SHORT).show();
									}
								} else {
									Toast.makeText(getActivity(), "Please check equipments that you have for workout!", Toast.LENGTH_SHORT).show();
								}
							} else {
								Toast.makeText(getActivity(), "Please check the goals of your workout!", Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(getActivity(), "Please check frequency of your workout!", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(getActivity(), "Please select timings for workout!", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getActivity(), "Please select activity level for workout!", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Needs bindViews to have run and the display lists to be built, because the adapters wrap
	 * those list instances directly.
	 */
	private void setupUIElements() {
		activityLevelAdapter = new SpinnerAdapter(getActivity(), activityLevelList, R.layout.lgm_workout_settings_simple_spinner_item, "workout");
		activityLevelAdapter.setDropDownViewResource(R.layout.lgm_settings_spinner_item);
		activityLevelAdapter.setTypeface(FontHandler.getTypeface(getActivity(), "roboto_medium"));
		activityLevelAdapter.setFirst(false);
		spActivityLevel.setAdapter(activityLevelAdapter);
		spActivityLevel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The chosen position is kept for the confirm handler, and setSelection is
				// re-posted so the spinner shows that item.
				selectedActivityLevelPos = position;
				if (selectedActivityLevelPos != -1) {
					spActivityLevel.post(new Runnable() {
						public void run() {
							spActivityLevel.setSelection(selectedActivityLevelPos, true);
						}
					});
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		timingsAdapter = new SpinnerAdapter(getActivity(), timingsList, R.layout.lgm_workout_settings_simple_spinner_item, "workout");
		timingsAdapter.setDropDownViewResource(R.layout.lgm_settings_spinner_item);
		timingsAdapter.setTypeface(FontHandler.getTypeface(getActivity(), "roboto_medium"));
		timingsAdapter.setFirst(false);
		spTimings.setAdapter(timingsAdapter);
		spTimings.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				selectedTimingsPos = position;
				if (selectedTimingsPos != -1) {
					spTimings.post(new Runnable() {
						public void run() {
							spTimings.setSelection(selectedTimingsPos, true);
						}
					});
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// Finds the option whose key equals the saved value, then uses the position of its label
		// in the display list. No match leaves the position at -1, as when userTiming is -1, since
		// "-1" is not an option key.
		for(Map.Entry<String,String> e: woFitnessLevel.entrySet()){
			if(e.getKey().equalsIgnoreCase(userFitnessLevel+"")) {
				selectedActivityLevelPos = activityLevelList.indexOf(e.getValue());
				break;
			}
		}

		for(Map.Entry<String,String> e: woTimings.entrySet()){
			if(e.getKey().equalsIgnoreCase(userTiming+"")) {
				selectedTimingsPos = timingsList.indexOf(e.getValue());
				break;
			}
		}

		// Posted so the selection is applied on a later pass of the UI thread, after the adapter
		// set above has been handled.
		if (selectedActivityLevelPos != -1) {
			spActivityLevel.post(new Runnable() {
				public void run() {
					spActivityLevel.setSelection(selectedActivityLevelPos, true);
				}
			});
		}

		if (selectedTimingsPos != -1) {
			spTimings.post(new Runnable() {
				public void run() {
					spTimings.setSelection(selectedTimingsPos, true);
				}
			});
		}

		// The grids receive only the label lists; each adapter is told which settings group it
		// shows.
		equipmentsGridAdapter = new GridSettingsAdapter(getActivity(), "workout", "equipments");
		equipmentsGridAdapter.setEquipmentSettings(equipmentsList);
		gvEquipments.setAdapter(equipmentsGridAdapter);

		frequencyGridAdapter = new GridSettingsAdapter(getActivity(), "workout", "frequency");
		frequencyGridAdapter.setFrequencySettings(frequencyList);
		gvFrequency.setAdapter(frequencyGridAdapter);

		goalsGridAdapter = new GridSettingsAdapter(getActivity(), "workout", "goals");
		goalsGridAdapter.setGoalSettings(goalsList);
		gvGoals.setAdapter(goalsGridAdapter);
	}

	private void hideDialog() {
		// Dismisses only a dialog that is showing and only while the fragment still has an
		// activity that is not finishing, so a late network callback does nothing to the dialog
		// once the screen is going away.
		if (pDialog != null && pDialog.isShowing()) {
			if (getActivity() != null && !getActivity().isFinishing()) {
				pDialog.dismiss();
			}
		}
	}

	@Override
	public void onResume() {
		// Sends the analytics event only when an activity and its tracker are available, and does
		// so before the base onResume runs.
		if (getActivity() != null && ! getActivity().isFinishing() && ((BaseActivity) getActivity()).getAppTracker() != null) {
			AppHelper.sendAnalytics(((BaseActivity) getActivity()).getAppTracker(), this.getClass().getName(), "Profile", "On", "Workout Profile screen");
		}
		super.onResume();
	}
}
