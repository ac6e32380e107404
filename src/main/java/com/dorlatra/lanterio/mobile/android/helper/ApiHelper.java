/*
 * Fetches reference data and registers the device with the app's backend. Each public method puts
 * the API key from AppHelper into a request map, checks connectivity, calls
 * NetworkQueueHandler.initContext, then sends an authGet through NetworkWorker with an empty
 * header object and a request tag. The Volley callbacks do the work: three methods parse the JSON
 * and store maps or lists on the Global singleton, and registerForPush only logs the reply. Parse
 * errors and network errors are printed or logged rather than passed on. Offline, the download
 * methods show a toast, and registerForPush does nothing.
 */
package com.dorlatra.lanterio.mobile.android.helper;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorlatra.lanterio.mobile.android.global.Global;
import com.dorlatra.lanterio.mobile.android.model.CountryModel;
import com.dorlatra.lanterio.mobile.android.network.NetworkQueueHandler;
import com.dorlatra.lanterio.mobile.android.network.NetworkWorker;
import com.parse.ParseInstallation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiHelper{

	
	/**
	 * Log tag shared by every callback in this class.
	 */
	private static final String tag="ApiHelper";
	
	/**
	 * Sends the user id and, when Parse can supply one, the current installation id as "did". The
	 * reply is only logged.
	 */
	public static void registerForPush(String uid, Context context) {
		
		HashMap<String, String> req_data = new HashMap<String, String>();
		req_data.put("key",AppHelper.getProperty("APP.API.KEY"));
		req_data.put("uid",uid);
		
		// Starting from an empty string means that if the installation lookup throws, the check
		// below fails and "did" is left out of the request instead of being sent empty.
		String did = "";
		
		 try {
			did = ParseInstallation.getCurrentInstallation().getInstallationId();
		} catch (Exception e) {			
			e.printStackTrace();
		}
		 
		 // A null or empty id is skipped, so the request still goes out with just the key and uid.
		 if(did!=null && did.length() > 0){
			 req_data.put("did",did);
		 }
		 
		JSONObject headers = new JSONObject();
		// This method has no offline branch, so with no connection the registration is silently
		// dropped.
		if(AppHelper.isConnectedToInternet(context)){
			// Every method here calls initContext just before its authGet, so keep that order when
			// adding requests.
			NetworkQueueHandler.initContext(context);
			
			 NetworkWorker.authGet(context, AppHelper.getProperty(
					"APP.API.GETDEVICEID"), "GetDeviceId", req_data,headers,
					new Response.Listener<JSONObject>() {
				

						@Override
						public void onResponse(JSONObject response) {
							
							try {
							// Only a non-empty reply is logged. Nothing is stored from it.
							if(response!=null && response.length() > 0){
								Log.i(tag, response.toString());
							}
							} catch (Exception e) {	
								e.printStackTrace();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.i(tag, error.toString());
						}
					});
		}
	}
	
	
	/**
	 * Loads the goal and challenge option lists and stores each one as a value-to-text map on
	 * Global.
	 */
	public static void downloadCartFields(Context context) {
		
		HashMap<String, String> req_data = new HashMap<String, String>();
		req_data.put("key",AppHelper.getProperty("APP.API.KEY"));
		
		JSONObject headers = new JSONObject();
		if(AppHelper.isConnectedToInternet(context)){
			NetworkQueueHandler.initContext(context);
			
			 NetworkWorker.authGet(context, AppHelper.getProperty(
					"APP.API.CARTFIELDS"), "CartFields", req_data,headers,
					new Response.Listener<JSONObject>() {	

						@Override
						public void onResponse(JSONObject response) {
							
							Global GLOBAL_INSTANCE = Global.getInstance();
							
							try {
								
								// A missing "api_success" key throws a JSONException, which the
								// catch below prints. Global is left unchanged in that case.
								Boolean api_success = response.getBoolean("api_success");
								if(api_success){
									
									JSONObject fields =  response.getJSONObject("fields"); 
									
									JSONArray goals =  fields.getJSONArray("goal");
									// Plain HashMaps do not keep the server's order. A repeated
									// "value" overwrites the earlier one, so
									// [{value:"1",text:"A"},{value:"1",text:"B"}] gives {"1":"B"}.
									HashMap<String,String> goalOptions = new HashMap<String,String>();
									HashMap<String,String> challengeOptions = new HashMap<String,String>();
									
									for(int i = 0; i < goals.length(); i++){
										JSONObject obj = goals.getJSONObject(i);
										goalOptions.put(obj.getString("value"), obj.getString("text"));
									}
									
									
									JSONArray challanges =  fields.getJSONArray("challenge");
									for(int i = 0; i < challanges.length(); i++){
										JSONObject obj = challanges.getJSONObject(i);
										challengeOptions.put(obj.getString("value"), obj.getString("text"));
									}
									
									// Both maps are assigned only after both arrays parse without
									// error. A malformed entry in either array leaves Global's
									// previous maps in place.
									GLOBAL_INSTANCE.goalOptions =  goalOptions;
									GLOBAL_INSTANCE.challengeOptions = challengeOptions;
									
									
								}else{									
									// The failure branch needs an "error_reason" array. If it is
									// absent, the resulting JSONException is printed instead of
									// this log.
									JSONArray error_reason =  response.getJSONArray("error_reason"); 
									Log.e(tag, "Some error occurred" + error_reason.toString());
									
								}
									
								
							}catch(JSONException e){
								e.printStackTrace();
							}
							
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.i(tag, error.toString());
						}
					});
		}else{
			Toast.makeText(context, "Please check your internet connection.", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Loads the country list into Global.countries as CountryModel objects.
	 */
	public static void downloadCountries(Context context) {
		
		HashMap<String, String> req_data = new HashMap<String, String>();
		req_data.put("key",AppHelper.getProperty("APP.API.KEY"));
		
		JSONObject headers = new JSONObject();
		if(AppHelper.isConnectedToInternet(context)){
			NetworkQueueHandler.initContext(context);
			
			 NetworkWorker.authGet(context, AppHelper.getProperty(
					"APP.API.COUNTRY"), "Country", req_data,headers,
					new Response.Listener<JSONObject>() {	

						@Override
						public void onResponse(JSONObject response) {
							
							Global GLOBAL_INSTANCE = Global.getInstance();
							
							try {
								
								Boolean api_success = response.getBoolean("api_success");
								// isNull is true for a missing key as well as a JSON null, so
								// either case skips parsing silently and Global keeps its old
								// list.
								if(api_success && !response.isNull("countries")){									
																		
									// The list replaces Global's only after every entry has
									// parsed. If one fails, Global keeps its previous list.
									ArrayList<CountryModel> countryList = new ArrayList<CountryModel>();
									JSONObject countries =  response.getJSONObject("countries"); 
									
									// Each key is used only to fetch its entry. The stored id
									// comes from the entry's own "country_id" field.
									Iterator<String> cList = countries.keys();
									
									while(cList.hasNext()){
										String id = cList.next();
										JSONObject obj = countries.getJSONObject(id);
										
										CountryModel cm = new CountryModel();
										cm.setCode(obj.getString("code"));
										cm.setName(obj.getString("name"));
										cm.setCountryId(obj.getString("country_id"));									
										countryList.add(cm);
									}
									GLOBAL_INSTANCE.countries = countryList;
									

								}									
								
							}catch(JSONException e){
								e.printStackTrace();
							}
							
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.i(tag, error.toString());
						}
					});
		}else{
			Toast.makeText(context, "Please check your internet connection.", Toast.LENGTH_SHORT).show();
		}
	}
	

	
	/**
	 * Loads five workout option sets (frequency, goals, timings, equipment and activity level) and
	 * stores them on Global.
	 */
	public static void downloadWorkoutSettings(Context context) {
		
		HashMap<String, String> req_data = new HashMap<String, String>();
		req_data.put("key",AppHelper.getProperty("APP.API.KEY"));
		
		JSONObject headers = new JSONObject();
		if(AppHelper.isConnectedToInternet(context)){
			NetworkQueueHandler.initContext(context);
			
			 NetworkWorker.authGet(context, AppHelper.getProperty(
					"APP.API.WORKOUTSETTINGS"), "WorkoutSettingFields", req_data,headers,
					new Response.Listener<JSONObject>() {	

						@Override
						public void onResponse(JSONObject response) {
							
							Global GLOBAL_INSTANCE = Global.getInstance();
							
							try {
								
								Boolean api_success = response.getBoolean("api_success");
								if(api_success){

									// LinkedHashMaps keep the entries in the order the response
									// supplies them. A repeated id keeps its first position but
									// takes the last text.
									LinkedHashMap<String, String> woFrequency = new LinkedHashMap<String, String>();
									LinkedHashMap<String, String> woGoals = new LinkedHashMap<String, String>();
									LinkedHashMap<String, String> woTimings = new LinkedHashMap<String, String>();
									LinkedHashMap<String, String> woEquipments = new LinkedHashMap<String, String>();
									LinkedHashMap<String, String> woFitnessLevel = new LinkedHashMap<String, String>();

									JSONObject workout_settings =  response.getJSONObject("workout_settings");

									JSONArray frequency =  workout_settings.getJSONArray("frequency");
									for(int i = 0; i < frequency.length(); i++){
										JSONObject f = frequency.getJSONObject(i);
										// Each section uses different field names for its id and
										// its label. Frequency uses "id" and "val", and the others
										// below use section-specific names.
										woFrequency.put(f.getString("id"),f.getString("val"));
									}

									JSONArray goals =  workout_settings.getJSONArray("goals");
									for(int i = 0; i < goals.length(); i++){
										JSONObject obj = goals.getJSONObject(i);
										woGoals.put(obj.getString("workout_goal_id"),obj.getString("workout_goal_txt"));
									}


									JSONArray timings =  workout_settings.getJSONArray("timings");
									for(int i = 0; i < timings.length(); i++){
										JSONObject obj = timings.getJSONObject(i);
										woTimings.put(obj.getString("workout_timings_id"),obj.getString("workout_timings_txt"));
									}

									JSONArray equipments =  workout_settings.getJSONArray("equipments");
									for(int i = 0; i < equipments.length(); i++){
										JSONObject obj = equipments.getJSONObject(i);
										woEquipments.put(obj.getString("equipment_id"), obj.getString("equipment_txt"));
									}

									// Activity level arrives as a JSON object, not an array, so
									// its keys and values are copied directly in the order keys()
									// returns them.
									JSONObject level = workout_settings.getJSONObject("activity_level");

									Iterator<String> fitnessKeys = level.keys();
									while(fitnessKeys.hasNext()){
										String k = fitnessKeys.next();
										woFitnessLevel.put(k,level.getString(k));
									}


									// All five fields are set together, only after every section
									// has parsed. One bad section therefore leaves all five with
									// their previous values.
									GLOBAL_INSTANCE.woFrequency =  woFrequency;
									GLOBAL_INSTANCE.woGoals = woGoals;
									GLOBAL_INSTANCE.woTimings = woTimings;
									GLOBAL_INSTANCE.woEquipments = woEquipments;
									GLOBAL_INSTANCE.woFitnessLevel =  woFitnessLevel;

								}
									
								
							}catch(JSONException e){
								e.printStackTrace();
							}
							
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.i(tag, error.toString());
						}
					});
		}else{
			Toast.makeText(context, "Please check your internet connection.", Toast.LENGTH_SHORT).show();
		}
	}



	
	
}
