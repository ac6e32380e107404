/*
 * Loads the workout setting choices and the user's saved choices from the server, shows them in
 * two spinners and three grids, checks the new selection and posts it back. loadContent sends an
 * authenticated GET. Its success callback rebuilds the option maps, rule lists and saved
 * selections held on the Global singleton, fills the fragment's label lists from them and calls
 * setupUIElements to attach adapters and restore the saved selections. The confirm button, wired
 * in bindViews, reads the spinner positions and the global frequency, goal and equipment lists. It
 * checks them against the disallowed, day-range and required-equipment rules from the last load,
 * then sends an authenticated POST. After a successful load the fragment and Global hold the same
 * map objects, so entries added through either are seen by both.
 */
package com.dorlatra.lanterio.mobile.android.fragment;

import android.app.ProgressDialog;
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

public class CompleteWorkoutProfileFragment extends BaseFragment {
	/**
	 * Log tag for this screen; also passed to BaseActivity.sendMessage in onViewCreated.
	 */
	private static final String tag = "CompleteDietProfileFragment";
	// Global variable
	private Global GLOBAL_INSTANCE = Global.getInstance();

	/**
	 * Inflated layout root; bindViews looks up every widget from it, so it must be assigned before
	 * bindViews runs.
	 */
	private ViewGroup mRootView;

	// UI variables
	private LGMTextView tvCompleteYourWorkoutProfile;

	// Activity Level
	private LGMSpinner spActivityLevel;

	// Timings
	private LGMSpinner spTimings;

	// Frequency
	private LGMTextView tvFrequency;
	private LGMExpandableGridView gvFrequency;

	// Goals
	private LGMTextView tvGoals;
	private LGMExpandableGridView gvGoals;

	// Equipments
	private LGMTextView tvEquipments;
	private LGMExpandableGridView gvEquipments;

	// Save Workout Settings
	private LGMButtonType btnWorkoutConfirm;

	private UserModel user = new UserModel();
	private LanteRioUser fhUser = new LanteRioUser();

	// Workout setting variables
	public HashMap<String, String> woFrequency = new HashMap<String, String>();
	/**
	 * These option maps are keyed by server id, with display text as values. loadContent replaces
	 * them with the Global maps themselves rather than copies, so puts made through Global show up
	 * here too.
	 */
	public HashMap<String, String> woGoals = new HashMap<String, String>();
	public HashMap<String, String> woTimings = new HashMap<String, String>();
	public HashMap<String, String> woEquipments = new HashMap<String, String>();
	public HashMap<String, String> woFitnessLevel = new HashMap<String, String>();

	/**
	 * Spinner labels in the same order as the values of woFitnessLevel and woTimings. A spinner
	 * position indexes these lists, and the click handler turns the label back into its key by
	 * searching the map values.
	 */
	private ArrayList<String> activityLevelList = new ArrayList<String>();
	private ArrayList<String> timingsList = new ArrayList<String>();

	/**
	 * Spinner positions, with -1 meaning nothing selected; set by the item-selected listeners and
	 * by the restore step in setupUIElements, and checked first by the click handler.
	 */
	private int selectedActivityLevelPos = -1;
	private int selectedTimingsPos = -1;

	// Adapters
	private SpinnerAdapter activityLevelAdapter;
	private SpinnerAdapter timingsAdapter;

	private GridSettingsAdapter frequencyGridAdapter;
	private GridSettingsAdapter goalsGridAdapter;
	private GridSettingsAdapter equipmentsGridAdapter;

	/**
	 * Grid labels, copied from the values of woFrequency, woGoals and woEquipments after each
	 * load.
	 */
	private ArrayList<String> frequencyList = new ArrayList<String>();
	private ArrayList<String> goalsList = new ArrayList<String>();
	private ArrayList<String> equipmentsList = new ArrayList<String>();

	/**
	 * Saved activity-level key and timing id, copied from Global after a load so setupUIElements
	 * can preselect the spinners; the click handler overwrites both with the new choice.
	 */
	public String userFitnessLevel = "";
	public int userTiming = -1;

	// Progress Dialog
	private ProgressDialog pDialog;

	/**
	 * Layout that onCreateView inflates.
	 */
	@Override
	protected int getLayoutId() {
		return R.layout.workout_profile;
	}

	@Override
	protected void initializeComponents() {
	}

	/**
	 * Requests the settings and returns at once; the outcome arrives in the response callbacks,
	 * and both of them call notifyContentLoaded. When offline it only shows a toast, so no dialog,
	 * callback or notifyContentLoaded follows.
	 */
	@Override
	protected boolean loadContent() {

		final UserModel user = GLOBAL_INSTANCE.user;

		// Point the fragment's maps at what Global holds now, so a response without api_success
		// builds the UI from the previous load.
		woEquipments = GLOBAL_INSTANCE.woEquipments;
		woFitnessLevel = GLOBAL_INSTANCE.woFitnessLevel;
		woFrequency = GLOBAL_INSTANCE.woFrequency;
		woGoals = GLOBAL_INSTANCE.woGoals;
		woTimings = GLOBAL_INSTANCE.woTimings;

		// Query parameters are the API key from app properties and the logged-in user's id; the
		// JSONObject below is passed empty.
		HashMap<String, String> workoutSettingsData = new HashMap<String, String>();
		workoutSettingsData.put("key",
				AppHelper.getProperty("APP.API.KEY"));
		workoutSettingsData.put("uid", user.getId());
		JSONObject json = new JSONObject();
		if (AppHelper.isConnectedToInternet(getActivity())) {
			pDialog = ProgressDialog.show(getActivity(), "",
					"Loading settings...", true);
			// The request queue is given the activity context before authGet enqueues the request.
			NetworkQueueHandler.initContext(getActivity());
			NetworkWorker.authGet(getActivity().getApplicationContext(),
					AppHelper.getProperty("APP.API.WORKOUTSETTINGS"),
					"WorkoutSettingFields", workoutSettingsData, json,
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							Log.i(tag, response.toString());
							// The dialog is dismissed before parsing, so it closes even when
							// parsing fails.
							hideDialog();
							try {
								// Both keys are read before the success test, so a response
								// without error_reason goes straight to the catch, even when
								// api_success is true.
								Boolean apiSuccess = response
										.getBoolean("api_success");
								JSONArray error_reason = response
										.getJSONArray("error_reason");
								if (apiSuccess) {
									JSONObject workoutSettings = response
											.getJSONObject("workout_settings");

									// Rules from an earlier load are discarded, so disallowed and
									// required ids never pile up across loads.
									GLOBAL_INSTANCE.disTimings = new ArrayList<String>();
									GLOBAL_INSTANCE.disFitnessLevel = new ArrayList<String>();
									GLOBAL_INSTANCE.reqEquipments = new ArrayList<String>();
									
									// Each chained assignment makes the fragment field and the
									// Global field reference one new LinkedHashMap. Its insertion
									// order later fixes the order of the spinner and grid labels,
									// and the puts below go through Global and so fill the
									// fragment's maps as well.
									woFrequency = GLOBAL_INSTANCE.woFrequency = new LinkedHashMap<String, String>();
									woGoals = GLOBAL_INSTANCE.woGoals = new LinkedHashMap<String, String>();
									woTimings = GLOBAL_INSTANCE.woTimings = new LinkedHashMap<String, String>();
									woEquipments = GLOBAL_INSTANCE.woEquipments = new LinkedHashMap<String, String>();
									woFitnessLevel = GLOBAL_INSTANCE.woFitnessLevel = new LinkedHashMap<String, String>();
									
									
									// Sort timings
									ArrayList<Integer> timingSort = new ArrayList<Integer>();
									ArrayList<Integer> frequenSort = new ArrayList<Integer>();
									
									//Fetching frequency
									JSONArray frequency = workoutSettings
											.getJSONArray("frequency");
									 // Frequencies are ordered by numeric id: all ids are
									 // collected and sorted, then the array is rescanned once per
									 // sorted id. Example: ids "3", "1", "2" are inserted as 1, 2,
									 // 3. A non-numeric id throws NumberFormatException, which the
									 // JSONException catch below does not handle.
									 for (int i = 0; i < frequency.length(); i++) {
									 JSONObject timingItem =
									 frequency.getJSONObject(i);
									 frequenSort.add(Integer.parseInt(timingItem
									 .getString("id"))); 
									 } 
									 Collections.sort(frequenSort);
									 
									 for (int i = 0; i < frequenSort.size(); i++) {
										 
										 // A duplicated id is put once for each occurrence, but
										 // every put lands on the same key, so the map keeps a
										 // single entry.
										 for(int j =0; j <  frequency.length(); j++) {
											 	JSONObject freq = frequency.getJSONObject(j);
											 	if(frequenSort.get(i) == Integer
												 .parseInt(freq.getString("id"))) {
											 		GLOBAL_INSTANCE.woFrequency
													 .put(freq.getString("id"),freq.getString("val"));
											 	}
										 }
								    }
									 
									
									
									// Fetching and storing goals
									JSONArray goals = workoutSettings
											.getJSONArray("goals");
									// Goals keep the server's array order. A repeated goal id
									// keeps its first position but takes the last text.
									for (int i = 0; i < goals.length(); i++) {
										JSONObject goal = goals.getJSONObject(i);
										GLOBAL_INSTANCE.woGoals
												.put(goal.getString("workout_goal_id"),
														goal.getString("workout_goal_txt"));
									}
									// Fetching and storing timings
									JSONArray timings = workoutSettings
											.getJSONArray("timings");
									
									
									 // Timings are ordered by sort_order but keyed by
									 // workout_timings_id. Example: {id 7, sort_order 2} and {id
									 // 9, sort_order 1} are inserted as 9 then 7, so the spinner
									 // shows 9's text first.
									 for (int i = 0; i < timings.length(); i++) {
										 JSONObject timingItem = timings.getJSONObject(i);
										 timingSort.add(Integer.parseInt(timingItem
												 .getString("sort_order"))); 
									 } 
									 Collections.sort(timingSort);
									 
									 for (int i = 0; i < timingSort.size(); i++) {
										 
										 for(int j =0; j <  timings.length(); j++){
										 	JSONObject time = timings.getJSONObject(j);
									 		if(timingSort.get(i)== Integer
												 .parseInt(time.getString("sort_order"))) {
												 	GLOBAL_INSTANCE.woTimings
														 .put(time.getString("workout_timings_id"),
																 time.getString("workout_timings_txt"));
									 		}
										}
								    }
									

									// Fetching and storing equipments
									JSONArray equipments = workoutSettings
											.getJSONArray("equipments");
									// Equipments keep the array order and are keyed by
									// equipment_id.
									for (int i = 0; i < equipments.length(); i++) {
										JSONObject equipment = equipments
												.getJSONObject(i);
										GLOBAL_INSTANCE
												.woEquipments
												.put(equipment
														.getString("equipment_id"),
														equipment.getString("equipment_txt"));
									}
									// Fetching and storing fitness level
									JSONObject fitness = workoutSettings
											.getJSONObject("activity_level");
									// Loop through the keys
									for (Iterator<String> iterator = fitness
											.keys(); iterator.hasNext();) {
										// Activity levels arrive as a JSON object whose keys
										// become map keys, so the label order follows the
										// iteration order of keys().
										String k = iterator.next();
										GLOBAL_INSTANCE.woFitnessLevel.put(k,
												fitness.getString(k));

									}

									// User settings
									if (!workoutSettings.isNull("usersettings")) {
										Log.i(tag, "UserSettings found");
										JSONObject uSettings = workoutSettings
												.getJSONObject("usersettings");
										// Saved selections are reset only when usersettings is
										// present; otherwise the lists from an earlier load stay
										// in Global.
										GLOBAL_INSTANCE.userEquipments = new ArrayList<Integer>();
										GLOBAL_INSTANCE.userFrequencies = new ArrayList<Integer>();
										GLOBAL_INSTANCE.userGoals = new ArrayList<Integer>();
										GLOBAL_INSTANCE.userFitnessLevel = "";
										GLOBAL_INSTANCE.userTiming = -1;
										// All saved-selection parsing shares one catch for any
										// exception, so a bad value stops the remaining steps but
										// keeps whatever was already added.
										try {
											String alSettings = null;
											String tSettings = null;
											JSONArray eqSettings = null;
											JSONArray gSettings = null;
											JSONArray fSettings = null;

											// isNull is true both for an absent key and for JSON
											// null, so the local stays null, which the checks
											// below treat as having no saved value.
											if (!uSettings
													.isNull("activitylevel")) {
												alSettings = uSettings
														.getString("activitylevel");
											}
											if(!uSettings.isNull("timings")) {
											tSettings = uSettings
													.getString("timings");
											}
											if (!uSettings.isNull("equipments")) {
												eqSettings = uSettings
														.getJSONArray("equipments");
											}
											if (!uSettings.isNull("goals")) {
												gSettings = uSettings
														.getJSONArray("goals");
											}
											if (!uSettings.isNull("frequency")) {
												fSettings = uSettings
														.getJSONArray("frequency");
											}

											if (alSettings != null && alSettings.length() > 0) {
												GLOBAL_INSTANCE.userFitnessLevel = alSettings;
											}

											// Saved frequency ids are kept only when they equal a
											// key of woFrequency, compared case-insensitively, and
											// are stored as integers. Example: saved ["2", "9"]
											// with keys 1 to 7 yields [2].
											if (fSettings != null
													&& fSettings.length() > 0) {
												for (int i = 0; i < fSettings
														.length(); i++) {
													String setting = fSettings.getString(i);
													for (Map.Entry<String, String> entry : woFrequency
															.entrySet()) {
														if (entry
																.getKey()
																.equalsIgnoreCase(
																		setting)) {
															GLOBAL_INSTANCE.userFrequencies.add(
																			Integer.parseInt(entry.getKey()));
															break;
														}
													}
												}
											}
											if (tSettings != null
													&& tSettings.length() > 0) {
												// A non-numeric timing throws into the catch below,
												// leaving userTiming at -1 and skipping the
												// equipment and goal steps.
												GLOBAL_INSTANCE.userTiming = Integer
														.parseInt(tSettings);
											}
											// Equipment ids are filtered against the keys of
											// woEquipments, the same way frequencies are.
											if (eqSettings != null
													&& eqSettings.length() > 0) {
												for (int i = 0; i < eqSettings
														.length(); i++) {
													String setting = eqSettings.getString(i);
													for (Map.Entry<String, String> entry : woEquipments
															.entrySet()) {
														if (entry
																.getKey()
																.equalsIgnoreCase(
																		setting)) {
															
															GLOBAL_INSTANCE.userEquipments.add(
																			Integer.parseInt(entry.getKey()));
															break;
														}
													}
												}
											}
											if (gSettings != null
													&& gSettings.length() > 0) {
												
												// Goal ids are parsed as integers without being
												// checked against woGoals.
												for (int i = 0; i < gSettings
														.length(); i++) {
													GLOBAL_INSTANCE.userGoals.add(
																Integer.parseInt(gSettings.getString(i)));
												}
												
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}

									// Disallowed fields
									if (!workoutSettings
											.isNull("disallowed_keys")) {
										// disallowed_keys holds timing ids, as objects with
										// workout_timings_id, and activity levels, as the keys of
										// an object; the click handler rejects a choice matching
										// either. Reusing the timings variable here does not touch
										// woTimings, which is already filled.
										JSONObject disallowedKeys = workoutSettings
												.getJSONObject("disallowed_keys");
										if (!disallowedKeys.isNull("timings")) {
											timings = disallowedKeys
													.getJSONArray("timings");
											if (timings != null
													&& timings.length() > 0) {
												for (int i = 0; i < timings
														.length(); i++) {
													JSONObject timing = timings
															.getJSONObject(i);
													GLOBAL_INSTANCE
															.disTimings
															.add(timing.getString("workout_timings_id"));
												}
											}
										}
										if (!disallowedKeys
												.isNull("activity_level")) {
											JSONObject activityLevel = disallowedKeys
													.getJSONObject("activity_level");
											// Loop through the keys
											for (Iterator<String> alkeys = activityLevel
													.keys(); alkeys.hasNext();) {
												String alkey = alkeys.next();
												GLOBAL_INSTANCE
														.disFitnessLevel
														.add(alkey);

											}
										}
									}

									// Min and max days
									if (!workoutSettings
											.isNull("allowed_days")) {
										// min and max bound how many frequency days the click
										// handler accepts; when allowed_days is absent, the
										// earlier values stay in Global.
										JSONObject allowedDays = workoutSettings
												.getJSONObject("allowed_days");
										GLOBAL_INSTANCE.minDays = allowedDays
												.getInt("min");
										GLOBAL_INSTANCE.maxDays = allowedDays
												.getInt("max");
									}

									// Required equipments
									if (!workoutSettings
											.isNull("required_equipments")) {
										// Required equipment ids are kept as strings and parsed
										// only when the click handler compares them.
										JSONArray reqEquipments = workoutSettings
												.getJSONArray("required_equipments");
										if (reqEquipments != null
												&& reqEquipments.length() > 0) {
											for (int i = 0; i < reqEquipments
													.length(); i++) {
												JSONObject reqEquipment = reqEquipments
														.getJSONObject(i);
												GLOBAL_INSTANCE
														.reqEquipments
														.add(reqEquipment.getString("equipment_id"));
											}
										}
									}
								} else {
									// On a reported failure the UI is still built below, from the
									// maps the fragment already references.
									Log.e(tag, "Some error occurred"
											+ error_reason.toString());
								}

								// Setup UI
								activityLevelList = new ArrayList<String>();
								// Label lists are rebuilt from the map values in insertion order,
								// so each list index matches the map's entry order.
								activityLevelList.addAll(woFitnessLevel.values());

								timingsList = new ArrayList<String>();
								timingsList.addAll(woTimings.values());

								equipmentsList = new ArrayList<String>(
										woEquipments.values());

								frequencyList = new ArrayList<String>(
										woFrequency.values());

								goalsList = new ArrayList<String>(
										woGoals.values());
								
								// Saved selections are copied to the fragment so setupUIElements
								// can preselect them.
								userFitnessLevel = GLOBAL_INSTANCE.userFitnessLevel;
								userTiming = GLOBAL_INSTANCE.userTiming;

								setupUIElements();

							} catch (JSONException e) {
								// A missing or mistyped key ends up here: no UI is set up, but
								// notifyContentLoaded below still runs.
								e.printStackTrace();
								hideDialog();
								Toast.makeText(getActivity(), "No information available", Toast.LENGTH_SHORT).show();
							}

							/** Notify Base Activity */
							notifyContentLoaded();
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							// On a network error no UI is set up; the dialog is closed and loading
							// is reported as done.
							Log.i(tag, error.toString());
							hideDialog();
							notifyContentLoaded();
						}
					});
		} else {
			Toast.makeText(getActivity(),
					"Please check your internet connection.", Toast.LENGTH_SHORT)
					.show();
		}
		// Always false; the real outcome is reported later through notifyContentLoaded.
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated without attaching to the container, because the returned view is attached by
		// the framework; bindViews needs mRootView already assigned.
		mRootView = (ViewGroup) inflater.inflate(getLayoutId(), container,
				false);
		bindViews();
		return mRootView;
	}

	/** Scroll to top */
	@Override
	public void onViewCreated(android.view.View view,
			android.os.Bundle savedInstanceState) {
		// Reports this screen to the activity and resets the root view's scroll to the top-left
		// corner.
		super.onViewCreated(view, savedInstanceState);
		((BaseActivity) getActivity()).sendMessage("On",
				"Complete workout profile screen", tag);
		view.setScrollX(0);
		view.setScrollY(0);
	}

	/**
	 * Looks up every widget from mRootView and wires the confirm button. Adapters are attached
	 * later by setupUIElements, so a click before loading finishes fails the first check and shows
	 * the activity-level toast.
	 */
	@Override
	protected void bindViews() {
		tvCompleteYourWorkoutProfile = (LGMTextView) mRootView
				.findViewById(R.id.tvCompleteYourWorkoutProfile);

		spActivityLevel = (LGMSpinner) mRootView
				.findViewById(R.id.spActivityLevel);

		spTimings = (LGMSpinner) mRootView.findViewById(R.id.spTimings);

		tvFrequency = (LGMTextView) mRootView.findViewById(R.id.tvFrequency);
		gvFrequency = (LGMExpandableGridView) mRootView
				.findViewById(R.id.gvFrequency);
		gvFrequency.setExpanded(true);

		tvGoals = (LGMTextView) mRootView.findViewById(R.id.tvGoals);

		gvGoals = (LGMExpandableGridView) mRootView.findViewById(R.id.gvGoals);
		gvGoals.setExpanded(true);

		tvEquipments = (LGMTextView) mRootView.findViewById(R.id.tvEquipments);

		gvEquipments = (LGMExpandableGridView) mRootView
				.findViewById(R.id.gvEquipments);
		gvEquipments.setExpanded(true);

		btnWorkoutConfirm = (LGMButtonType) mRootView
				.findViewById(R.id.btnWorkoutConfirm);
		btnWorkoutConfirm.setTypeface(FontHandler.getTypeface(getActivity(),
				"roboto_medium"));

		// Checks run in a fixed order and stop at the first failure with a toast: an activity
		// level chosen and allowed, a timing chosen and allowed, frequencies present and in range,
		// goals present, required equipment owned, and a connection available. Only when all pass
		// is the POST sent.
		btnWorkoutConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				final UserModel user = GLOBAL_INSTANCE.user;
				String frequency = "";
				String goal = "";
				String timing = "";
				String equipment = "";
				String fitness = "";
				
				// The spinner label is turned back into its key by scanning the values of
				// woFitnessLevel case-insensitively, and the first match wins. With no match,
				// fitness stays the label and Global.userFitnessLevel keeps its earlier value.
				if(selectedActivityLevelPos >= 0 ) {
					fitness  = activityLevelList.get(selectedActivityLevelPos);
					for (Map.Entry<String, String> entry : woFitnessLevel
							.entrySet()) {
					
						if (entry.getValue().equalsIgnoreCase(fitness)) {
							fitness = entry.getKey();
							userFitnessLevel = fitness;
							GLOBAL_INSTANCE.userFitnessLevel = fitness;
							break;
						}
					}
					// The disallowed test compares against Global.userFitnessLevel, which holds
					// the key just stored when a match was found.
					if (GLOBAL_INSTANCE.disFitnessLevel!= null && GLOBAL_INSTANCE.disFitnessLevel.size() > 0) {
						for (int i = 0; i < GLOBAL_INSTANCE.disFitnessLevel.size(); i ++){
							if (GLOBAL_INSTANCE.disFitnessLevel.get(i).equalsIgnoreCase(GLOBAL_INSTANCE.userFitnessLevel)) {
								Toast.makeText(getActivity(), "Sorry, selected activity level is not allowed for your workout plan! Please select again.",
										Toast.LENGTH_LONG).show();
								return;
							}
						}
					}
					if(selectedTimingsPos >= 0) {
						// The timing key is parsed and compared numerically with each disallowed
						// id, so "07" and "7" count as equal. If no label matches,
						// Global.userTiming keeps its earlier value.
						timing = timingsList.get(selectedTimingsPos);
						for (Map.Entry<String, String> entry : woTimings
								.entrySet()) {
							if (entry.getValue().equalsIgnoreCase(timing)) {
								timing = entry.getKey();
								userTiming = Integer.parseInt(timing);
								GLOBAL_INSTANCE.userTiming = userTiming;
								break;
							}
						}
						if (GLOBAL_INSTANCE.disTimings!= null && GLOBAL_INSTANCE.disTimings.size() > 0) {
							for (int i = 0; i < GLOBAL_INSTANCE.disTimings.size(); i ++){
								if (Integer.parseInt(GLOBAL_INSTANCE.disTimings.get(i)) == (GLOBAL_INSTANCE.userTiming)) {
									Toast.makeText(getActivity(), "Sorry, selected timing is not allowed for your workout plan! Please select again.",
											Toast.LENGTH_LONG).show();
									return;
								}
							}
						}
						// Frequency ids are joined with "~" in list order; for example, [1, 3, 5]
						// gives "1~3~5". The range test applies only when maxDays is positive:
						// with min 3 and max 5, two days are rejected.
						if(GLOBAL_INSTANCE.userFrequencies!= null 
								&& GLOBAL_INSTANCE.userFrequencies.size() > 0) {
								for (int i = 0; i < GLOBAL_INSTANCE.userFrequencies.size(); i ++) {
									frequency += GLOBAL_INSTANCE.userFrequencies.get(i);
									if (i < GLOBAL_INSTANCE.userFrequencies.size() - 1)
										frequency += "~";
								}
								if (GLOBAL_INSTANCE.maxDays > 0) {

									if (GLOBAL_INSTANCE
											.userFrequencies.size() < GLOBAL_INSTANCE
											.minDays
											|| GLOBAL_INSTANCE
													.userFrequencies
													.size() > GLOBAL_INSTANCE
													.maxDays) {
										Toast.makeText(
												getActivity(),
												"The frequency of your workout should be in the range of  "
														+ GLOBAL_INSTANCE
																.minDays
														+ " - "
														+ GLOBAL_INSTANCE
																.maxDays
														+ " days!",
												Toast.LENGTH_LONG).show();
										return;
									}
								}
						}else {
							Toast.makeText(getActivity(),
								"Please check frequency of your workout!", Toast.LENGTH_SHORT).show();
							return;
						}
							
						if(GLOBAL_INSTANCE.userGoals != null
								&& GLOBAL_INSTANCE.userGoals.size() > 0) {
								for(int i =0; i <  GLOBAL_INSTANCE.userGoals.size(); i ++ ) {
									goal +=  GLOBAL_INSTANCE.userGoals.get(i);
									if(i < GLOBAL_INSTANCE.userGoals.size() -1)
										goal+= "~";	
								}
						}else {
							Toast.makeText(getActivity(),
									"Please check the goals of your workout!", Toast.LENGTH_SHORT).show();
							return;
						}
						// Any non-null equipment list, including an empty one, continues here, and
						// its ids are joined with "~" as frequencies are.
						if(GLOBAL_INSTANCE.userEquipments != null &&
								GLOBAL_INSTANCE.userEquipments.size() >= 0 ) {
							for(int i= 0; i <  GLOBAL_INSTANCE.userEquipments.size(); i++) {
								equipment +=  GLOBAL_INSTANCE.userEquipments.get(i);
								if(i < GLOBAL_INSTANCE.userEquipments.size()-1) 
									equipment+="~";
							}
							if (GLOBAL_INSTANCE.reqEquipments != null
									&& GLOBAL_INSTANCE.reqEquipments.size() > 0) {
								// Each required id gets one flag, set true when it equals some
								// user equipment id. Flags start false, so with no user equipment
								// every required id counts as missing. Example: required ["2",
								// "4"] and user [4] give [false, true].
								boolean[] isEquipmentAvailable = new boolean[GLOBAL_INSTANCE.reqEquipments.size()];
								for (int i = 0; i < GLOBAL_INSTANCE.reqEquipments.size(); i++) {
									int idx = 0;
									while (idx < GLOBAL_INSTANCE.userEquipments.size()) {
										if (Integer.parseInt(GLOBAL_INSTANCE.reqEquipments.get(i)) 
												== GLOBAL_INSTANCE.userEquipments.get(idx)) {
											isEquipmentAvailable[i] = true;
											break;
										} else {
											isEquipmentAvailable[i] = false;
										}
										idx++;
									}
								}

								// At the first missing id, the toast lists the woEquipments text
								// of every required id, not only the missing ones, joined with ",
								// ".
								for (int i = 0; i < isEquipmentAvailable.length; i++) {
									if (!isEquipmentAvailable[i]) {
										String msg = "";
										for (int j = 0; j < GLOBAL_INSTANCE.reqEquipments.size(); j++) {

											msg += GLOBAL_INSTANCE.woEquipments.get(GLOBAL_INSTANCE.reqEquipments.get(j));
											if (j < GLOBAL_INSTANCE.reqEquipments.size() - 1) {
												msg += ", ";
											}

										}
										Toast.makeText(
												getActivity(),
												"Your workout plan requires you to have these equipment(s) : "
														+ msg + "!",
												Toast.LENGTH_LONG).show();
										return;
									}
								}
							}
						
							// The POST carries ids, not labels: frequency, goals and equipments as
							// "~"-joined ids, and timing and activity level as single keys.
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
								pDialog = ProgressDialog.show(getActivity(), "",
										"Saving workout settings...", true);
								NetworkQueueHandler.initContext(getActivity());
								NetworkWorker.authPost(getActivity().getApplicationContext(), AppHelper
										.getProperty("APP.API.WORKOUTSAVESETTINGS"),
										"SaveWorkoutSettings", workoutSettingsData, json,
										new Response.Listener<JSONObject>() {
		
											@Override
											public void onResponse(JSONObject myResponse) {
		
												// The dialog is hidden before parsing, so it closes
												// even if a key is missing.
												hideDialog();
		
												Log.i(tag, myResponse.toString());
		
												try {
													// Both keys must be present. A missing one goes to
													// the catch, which only prints the trace, so the
													// user sees no toast and the fragment stays on
													// screen.
													Boolean apiSuccess = myResponse
															.getBoolean("api_success");
													JSONArray error_reason = myResponse
															.getJSONArray("error_reason");
													String fields = "";
													if (apiSuccess) {
														// Saved successfully
														Toast.makeText(
																getActivity(),
																"Workout settings saved successfully.",
																Toast.LENGTH_SHORT)
																.show();
													
														// After successful settings
														// save,authenticate again
														((BaseActivity) getActivity())
																.authenticate(
																		GLOBAL_INSTANCE
																				.username,
																		GLOBAL_INSTANCE
																				.password);
		
														/** Remove fragment from stack */
														((BaseActivity) getActivity()).popFragment();
		
													} else {
														// Field names from error_reason are joined with
														// commas: two entries, goals then timings, give
														// "goals,timings". An empty array shows the generic
														// retry toast instead.
														if (error_reason != null
																&& error_reason.length() > 0) {
															for (int i = 0; i < error_reason
																	.length(); i++) {
																String field = error_reason
																		.getJSONObject(i)
																		.getString("field");
		
																fields += field;
																if (error_reason
																		.length() > 1
																		&& i < error_reason
																				.length() - 1)
																	fields += ",";
															}
		
															Toast.makeText(
																	getActivity(),
																	"Values are in-correct for these field(s) : "
																			+ fields,
																	Toast.LENGTH_SHORT)
																	.show();
														} else {
															Toast.makeText(
																	getActivity(),
																	"Workout settings can't be saved at this time. Please try again later.",
																	Toast.LENGTH_SHORT)
																	.show();
														}
													}
		
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
										}, new Response.ErrorListener() {
		
											@Override
											public void onErrorResponse(VolleyError error) {
												// A network error only closes the dialog; the user
												// gets no toast saying the save failed.
												Log.i(tag, error.toString());
												hideDialog();
											}
										});
							} else {
								Toast.makeText(getActivity(),
										"Please check your internet connection.",
										Toast.LENGTH_SHORT).show();
							}
					
						} else { 
							Toast.makeText(getActivity(),
								"Please check equipments that you have for workout!",
								Toast.LENGTH_SHORT).show();
							return;
						}
					} else {
						Toast.makeText(getActivity(),
							"Please select timings for workout!", Toast.LENGTH_SHORT).show();
						return;
					}
				}
				else {
					Toast.makeText(getActivity(),
						"Please select activity level for workout!", Toast.LENGTH_SHORT).show();
					return;
				}	
			}
		});

	}

	/**
	 * Attaches adapters built from the current label lists, installs listeners that record spinner
	 * positions, restores the saved activity level and timing by key, and fills the three grids.
	 * It must run after the label lists are rebuilt, as onResponse does.
	 */
	private void setupUIElements() {

		// Fitness adapter
		activityLevelAdapter = new SpinnerAdapter(getActivity(),
				activityLevelList, R.layout.lgm_workout_settings_simple_spinner_item,
				"workout");
		activityLevelAdapter
				.setDropDownViewResource(R.layout.lgm_settings_spinner_item);
		activityLevelAdapter.setTypeface(FontHandler.getTypeface(getActivity(),
				"roboto_thin"));
		activityLevelAdapter.setFirst(false);
		spActivityLevel.setAdapter(activityLevelAdapter);
		spActivityLevel
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parentView,
							View selectedItemView, int position, long id) {
						// The position is stored for the click handler, and setSelection with
						// animation is posted to run later on the UI thread.
						selectedActivityLevelPos = position;
						spActivityLevel.post(new Runnable() {
							@Override
							public void run() {
								spActivityLevel
										.setSelection(selectedActivityLevelPos,
												true);
							}
						});
					}

					@Override
					public void onNothingSelected(AdapterView<?> parentView) {

					}
				});

		// Timings adapter
		timingsAdapter = new SpinnerAdapter(getActivity(), timingsList,
				R.layout.lgm_workout_settings_simple_spinner_item, "workout");
		timingsAdapter
				.setDropDownViewResource(R.layout.lgm_settings_spinner_item);
		timingsAdapter.setTypeface(FontHandler.getTypeface(getActivity(),
				"roboto_medium"));
		timingsAdapter.setFirst(false);
		spTimings.setAdapter(timingsAdapter);
		spTimings.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				selectedTimingsPos = position;
				if (selectedTimingsPos != -1) {					
						spTimings.post(new Runnable() {
							@Override
							public void run() {
								spTimings.setSelection(
										selectedTimingsPos, true);
							}
						});
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
				
			}
		});

		// The saved key is matched against the map keys, and its label's index in the list becomes
		// the position. Example: userTiming 7 matches key "7", and that text's index in
		// timingsList becomes selectedTimingsPos. With no match the position keeps its previous
		// value.
		for (Map.Entry<String, String> entry : woFitnessLevel.entrySet()) {
			if (entry.getKey().equalsIgnoreCase(
					"" + userFitnessLevel)) {
				selectedActivityLevelPos = activityLevelList.indexOf(entry
						.getValue());
				break;
			}
		}

		for (Map.Entry<String, String> entry : woTimings.entrySet()) {
			if (entry.getKey().equalsIgnoreCase("" + userTiming)) {
				selectedTimingsPos = timingsList.indexOf(entry.getValue());
				break;
			}
		}

		// Set activity level, timings
		if (selectedActivityLevelPos != -1) {
			// Restored positions are applied through posted setSelection calls, the same way the
			// listeners reselect.
			spActivityLevel.post(new Runnable() {
				@Override
				public void run() {
					spActivityLevel.setSelection(selectedActivityLevelPos,
							true);
				}
			});
		}
		if (selectedTimingsPos != -1 ) {
				spTimings.post(new Runnable() {
					@Override
					public void run() {
						spTimings.setSelection(selectedTimingsPos, true);
					}
				});
		}
		
		// Each grid adapter gets the "workout" context, its section name and the matching label
		// list in map order.
		equipmentsGridAdapter = new GridSettingsAdapter(getActivity(),
				"workout", "equipments");
		equipmentsGridAdapter.setEquipmentSettings(equipmentsList);
		gvEquipments.setAdapter(equipmentsGridAdapter);
		frequencyGridAdapter = new GridSettingsAdapter(getActivity(),
				"workout", "frequency");
		frequencyGridAdapter.setFrequencySettings(frequencyList);
		gvFrequency.setAdapter(frequencyGridAdapter);
		goalsGridAdapter = new GridSettingsAdapter(getActivity(), "workout",
				"goals");
		goalsGridAdapter.setGoalSettings(goalsList);
		gvGoals.setAdapter(goalsGridAdapter);
	}

	/**
	 * Dismisses only when a dialog exists and is showing and the activity is attached and not
	 * finishing; it can run more than once, as the load's parse-error path does.
	 */
	private void hideDialog() {
		if (pDialog != null && pDialog.isShowing()
				&& getActivity() != null && !getActivity().isFinishing()) {
			pDialog.dismiss();
		}
	}

	@Override
	public void onResume() {
		// Analytics are sent only while attached to a BaseActivity that is not finishing and has a
		// tracker; super.onResume runs afterwards in every case.
		if (getActivity() != null 
				&& !getActivity().isFinishing()
				&& ((BaseActivity) getActivity()).getAppTracker() != null) {
			AppHelper.sendAnalytics(((BaseActivity) getActivity()).getAppTracker(),
					this.getClass().getName(), "Profile",
					"On", "Workout Profile screen");
		}
		super.onResume();
	}

}
