/*
 * Shows a dialog where the user picks workout frequency, goals, time, equipment and fitness level,
 * then posts the choices to the server. onCreate takes five key-to-label maps from the Global
 * singleton, and onCreateView copies each map's labels into a list that backs one spinner. Each
 * spinner's listener records the chosen position. On Update, each position is turned back into a
 * key by walking the same map's keySet. This relies on a HashMap's keySet and values views
 * iterating in the same order while the map is unchanged. The keys and the user id are then sent
 * in an authenticated POST, and a progress dialog covers the request until either callback closes
 * it.
 */
package com.dorlatra.lanterio.mobile.android.fragment;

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
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMSpinner;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMTextView;
import com.dorlatra.lanterio.mobile.android.adapters.SpinnerAdapter;
import com.dorlatra.lanterio.mobile.android.global.Global;
import com.dorlatra.lanterio.mobile.android.helper.AppHelper;
import com.dorlatra.lanterio.mobile.android.model.UserModel;
import com.dorlatra.lanterio.mobile.android.network.NetworkQueueHandler;
import com.dorlatra.lanterio.mobile.android.network.NetworkWorker;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateSettingsFragment extends DialogFragment {

	private final static String tag = "UpdateSettingsFragment";

	private LGMTextView tvWorkoutSettingsHeader;

	private View vwSep, vwSep2;
	
	private ImageView ivCancelDialog;

	private LinearLayout llSpinners;

	private Global GLOBAL_INSTANCE;

	private Context context;
	
	private ProgressDialog pDialog;

	private LGMTextView tvFitnessLevel, tvGoals, tvEquipment, tvWorkoutTime, tvFrequency;

	private LGMSpinner spFrequency, spGoals, spWorkoutTime, spEquipment, spFitnessLevel;

	private LGMButtonType btnCancel, btnUpdate;

	/**
	 * These initial empty maps are replaced in onCreate by the maps held in Global, so the labels
	 * and keys come from there.
	 */
	private HashMap<String, String> woFrequency = new HashMap<String, String>();

	private HashMap<String, String> woGoals = new HashMap<String, String>();

	private HashMap<String, String> woTimings = new HashMap<String, String>();

	private HashMap<String, String> woEquipments = new HashMap<String, String>();
	
	private HashMap<String, String> woFitnessLevel = new HashMap<String, String>();

	/**
	 * Each list holds the labels of one map in that map's values() order, so index i matches the
	 * i-th key of keySet().
	 */
	private ArrayList<String> frequencyList = new ArrayList<String>();

	private ArrayList<String> goalList = new ArrayList<String>();

	private ArrayList<String> timingsList = new ArrayList<String>();

	private ArrayList<String> equipmentsList = new ArrayList<String>();
	
	private ArrayList<String> fitnessList = new ArrayList<String>();

	/**
	 * A position of -1 means no selection was reported, and the matching key is then sent as "".
	 */
	private int selectedFrequencyPos = -1;

	private int selectedGoalPos = -1;

	private int selectedTimingsPos = -1;

	private int selectedEquipmentsPos = -1;

	private int selectedFitnessPos = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title style drops the window's title bar, leaving the header from the layout as
		// the only title.
		setStyle(DialogFragment.STYLE_NO_TITLE,
				android.R.style.Theme_Holo_Light_Dialog);
		context = getActivity();
		GLOBAL_INSTANCE = Global.getInstance();
		// The Global maps are shared by reference, so changes made to them elsewhere before Update
		// would break the position-to-key mapping.
		woFrequency = GLOBAL_INSTANCE.woFrequency;
		woGoals = GLOBAL_INSTANCE.woGoals;
		woTimings = GLOBAL_INSTANCE.woTimings;
		woEquipments = GLOBAL_INSTANCE.woEquipments;
		woFitnessLevel = GLOBAL_INSTANCE.woFitnessLevel;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.workout_settings, container, false);
		tvWorkoutSettingsHeader = (LGMTextView) v
				.findViewById(R.id.tvWorkoutSettingsHeader);
		
		ivCancelDialog = (ImageView) v.findViewById(R.id.ivCancelDialog);

		vwSep = (View) v.findViewById(R.id.vwSep);

		llSpinners = (LinearLayout) v.findViewById(R.id.llSpinners);

		tvFitnessLevel = (LGMTextView) v.findViewById(R.id.tvFitnessLevel);

		tvGoals = (LGMTextView) v.findViewById(R.id.tvGoals);

		tvEquipment = (LGMTextView) v.findViewById(R.id.tvEquipment);

		tvWorkoutTime = (LGMTextView) v.findViewById(R.id.tvWorkoutTime);

		tvFrequency = (LGMTextView) v.findViewById(R.id.tvFrequency);

		vwSep2 = (View) v.findViewById(R.id.vwSep2);

		btnCancel = (LGMButtonType) v.findViewById(R.id.btnCancel);

		btnUpdate = (LGMButtonType) v.findViewById(R.id.btnUpdate);

		// Labels are appended, so the lists must start empty for positions to line up with the
		// keys.
		for (String f : woFrequency.values()) {
			frequencyList.add(f);
		}

		for (String g : woGoals.values()) {
			goalList.add(g);
		}

		for (String t : woTimings.values()) {
			timingsList.add(t);
		}

		for (String e : woEquipments.values()) {
			equipmentsList.add(e);
		}

		for (String f : woFitnessLevel.values()) {
			fitnessList.add(f);
		}

		spFrequency = (LGMSpinner) v.findViewById(R.id.spFrequency);
		SpinnerAdapter frequencyAdapter = new SpinnerAdapter(getActivity(),
				frequencyList);
		spFrequency.setAdapter(frequencyAdapter);
		spFrequency
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Only the index is stored. It is converted to a key when Update is
						// pressed.
						selectedFrequencyPos = position;
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						// do nothing
					}
				});

		spGoals = (LGMSpinner) v.findViewById(R.id.spGoals);
		SpinnerAdapter goalsAdapter = new SpinnerAdapter(getActivity(),
				goalList);
		spGoals.setAdapter(goalsAdapter);
		spGoals.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				selectedGoalPos = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// do nothing
			}
		});

		spWorkoutTime = (LGMSpinner) v.findViewById(R.id.spWorkoutTime);
		SpinnerAdapter workoutTimeAdapter = new SpinnerAdapter(getActivity(),
				timingsList);
		spWorkoutTime.setAdapter(workoutTimeAdapter);
		spWorkoutTime
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						selectedTimingsPos = position;
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						// do nothing
					}
				});

		spEquipment = (LGMSpinner) v.findViewById(R.id.spEquipment);
		SpinnerAdapter equipmentAdapter = new SpinnerAdapter(getActivity(),
				equipmentsList);
		spEquipment.setAdapter(equipmentAdapter);
		spEquipment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				selectedEquipmentsPos = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// do nothing
			}
		});
		
		spFitnessLevel = (LGMSpinner) v.findViewById(R.id.spFitnessLevel);
		SpinnerAdapter fitnessAdapter = new SpinnerAdapter(getActivity(),
				fitnessList);
		spFitnessLevel.setAdapter(fitnessAdapter);
		spFitnessLevel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				selectedFitnessPos = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// do nothing
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		ivCancelDialog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		btnUpdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// For example, if woGoals iterates keys k1, k2, k3 with labels v1, v2, v3 and the
				// user picks v2 (position 1), the loop below sets goal to k2.
				UserModel user = GLOBAL_INSTANCE.user;
				String frequency = "", goal = "", timing = "", equipment = "", fitness = "";
				// Map each selected spinner position back to its key
				int i=0;
				// Every key is visited even after a match, since the counter only identifies the
				// position and nothing stops the loop early.
				for (String key : woFrequency.keySet()){
					if (selectedFrequencyPos == i)
						frequency = key;
					i++;
				}

				i=0;
				for (String key : woGoals.keySet()){ 
					if (selectedGoalPos == i)
						goal = key;
					i++;
				}

				i=0;
				for (String key : woTimings.keySet()){ 
					if (selectedTimingsPos == i)
						timing = key;
					i++;
				}

				i=0;
				for (String key : woEquipments.keySet()){
					if (selectedEquipmentsPos == i)
						equipment = key;
					i++;
				}

				i=0;
				for (String key : woFitnessLevel.keySet()){
					if (selectedFitnessPos == i)
						fitness = key;
					i++;
				}

				HashMap<String, String> workoutSettingsData = new HashMap<String, String>();
				workoutSettingsData.put("key", AppHelper.getProperty("APP.API.KEY"));
				// The Global user must be non-null here, because getId() is called on it directly.
				workoutSettingsData.put("uid", user.getId());
				workoutSettingsData.put("frequency", frequency);
				workoutSettingsData.put("goals", goal);
				workoutSettingsData.put("timings", timing);
				workoutSettingsData.put("equipments", equipment);
				workoutSettingsData.put("activitylevel", fitness);

				JSONObject json = new JSONObject();
				
				// Connectivity is checked before the dialog is shown, so an offline tap only shows
				// a toast and keeps the settings dialog open.
				if (AppHelper.isConnectedToInternet(context)) 
				{
					// This progress dialog is shown in a separate window on top of the settings
					// dialog.
					pDialog = ProgressDialog.show(getActivity(), "", "Saving workout settings...", true);   
					NetworkQueueHandler.initContext(context); 
					NetworkWorker.authPost(context,
							AppHelper.getProperty("APP.API.WORKOUTSAVESETTINGS"), "SaveWorkoutSettings", workoutSettingsData, json,
							new Response.Listener<JSONObject>() {

								@Override
								public void onResponse(JSONObject myResponse) {
									hideDialog();
									Log.i(tag, myResponse.toString());

									try {
										// getBoolean throws JSONException when api_success is
										// missing or is not a boolean or a "true"/"false" string.
										Boolean apiSuccess = myResponse.getBoolean("api_success");
										// The value is not used, but a missing or non-array
										// error_reason throws and jumps to the catch, skipping the
										// toasts and dismiss().
										myResponse.getJSONArray("error_reason");
										if (apiSuccess) {
											Toast.makeText(context, "Workout settings saved successfully.",
													Toast.LENGTH_SHORT).show();
										} else {
											Toast.makeText(context, "Workout settings can't be saved at this time. Please try again later.",
													Toast.LENGTH_SHORT).show();
										}
										// The settings dialog closes after both a success and a
										// failure reply, but not when parsing threw.
										dismiss();

									} catch (JSONException e) {
										// On a parse failure the progress dialog is already gone,
										// and the settings dialog stays open with no message
										// shown.
										e.printStackTrace();
									}

								}
							}, new Response.ErrorListener() {	
								@Override
								public void onErrorResponse(VolleyError error) {
									// After a network error the settings dialog stays open, so the
									// user can retry with the same selections.
									Log.i(tag, error.toString());
									hideDialog();
								}
							});
				} else {
					Toast.makeText(context, "Please check your internet connection.", Toast.LENGTH_SHORT).show();
				}
				

			}
		});

		return v;
	}

	/**
	 * This returns the platform default dialog unchanged, and its look comes from the style set in
	 * onCreate.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Dialog dialog = super.onCreateDialog(savedInstanceState);

		return dialog;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

	}
	
	/**
	 * Dismisses the progress dialog while the activity is not finishing
	 */
	private void hideDialog() {

		// Dismissal is skipped while the activity is finishing, so a late callback does not
		// dismiss a window that is being torn down.
		if (pDialog != null && pDialog.isShowing() && !getActivity().isFinishing()) 
			pDialog.dismiss();
	}

}
