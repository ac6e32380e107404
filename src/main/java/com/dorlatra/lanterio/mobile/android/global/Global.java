package com.dorlatra.lanterio.mobile.android.global;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.lanterio.app.R;
import com.dorlatra.lanterio.mobile.android.helper.AppHelper;
import com.dorlatra.lanterio.mobile.android.model.Convenience;
import com.dorlatra.lanterio.mobile.android.model.CountryModel;
import com.dorlatra.lanterio.mobile.android.model.Cuisine;
import com.dorlatra.lanterio.mobile.android.model.DietModel;
import com.dorlatra.lanterio.mobile.android.model.DietTrackModel;
import com.dorlatra.lanterio.mobile.android.model.EatingStyle;
import com.dorlatra.lanterio.mobile.android.model.Exercise;
import com.dorlatra.lanterio.mobile.android.model.FoodAllergy;
import com.dorlatra.lanterio.mobile.android.model.FoodPreference;
import com.dorlatra.lanterio.mobile.android.model.FoodWeakness;
import com.dorlatra.lanterio.mobile.android.model.LanteRioUser;
import com.dorlatra.lanterio.mobile.android.model.MedicalCondition;
import com.dorlatra.lanterio.mobile.android.model.Plans;
import com.dorlatra.lanterio.mobile.android.model.SignUpModel;
import com.dorlatra.lanterio.mobile.android.model.UserModel;
import com.dorlatra.lanterio.mobile.android.model.WorkoutModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * Process-wide state shared by the activities and fragments, which read and write the fields
 * directly. The instance is created on first use and replaced by clearInstance.
 */
public class Global {

	private static Global instance;

	// Session and user
	public UserModel user;
	public LanteRioUser lanterioUser;
	public String username, password;
	/**
	 * Only a fresh login sets the avatar, so a restored session starts with this valid drawable.
	 */
	public int userAvatarId = R.drawable.avatar_male_1;
	/**
	 * True unless LoginActivity sends an unfinished registration to SignUpActivity.
	 */
	public boolean isRegistrationCompleted = true;
	public SignUpModel signUpDetails;
	public String loadPlans;
	public float userWeight;
	public boolean isWorkoutAvailable, isDietAvailable, isPlanPurchased;
	public String planType, bmi, fitnessSummary;
	public double latitude, longitude;
	public String address;

	// Setup data from the server
	public HashMap<String, String> goalOptions = new HashMap<String, String>();
	public HashMap<String, String> challengeOptions = new HashMap<String, String>();
	public ArrayList<CountryModel> countries = new ArrayList<CountryModel>();
	public LinkedHashMap<String, String> woFrequency = new LinkedHashMap<String, String>();
	public LinkedHashMap<String, String> woGoals = new LinkedHashMap<String, String>();
	public LinkedHashMap<String, String> woTimings = new LinkedHashMap<String, String>();
	public LinkedHashMap<String, String> woEquipments = new LinkedHashMap<String, String>();
	public LinkedHashMap<String, String> woFitnessLevel = new LinkedHashMap<String, String>();
	public ArrayList<Cuisine> cuisines = new ArrayList<Cuisine>();
	public ArrayList<FoodPreference> foodPreferences = new ArrayList<FoodPreference>();
	public ArrayList<MedicalCondition> medicalCondition = new ArrayList<MedicalCondition>();
	public ArrayList<FoodWeakness> foodWeaknesses = new ArrayList<FoodWeakness>();
	public ArrayList<FoodAllergy> foodAllergies = new ArrayList<FoodAllergy>();
	public ArrayList<Convenience> conveniences = new ArrayList<Convenience>();
	public ArrayList<EatingStyle> eatingStyles = new ArrayList<EatingStyle>();
	public ArrayList<String> disTimings = new ArrayList<String>();
	public ArrayList<String> disFitnessLevel = new ArrayList<String>();
	public ArrayList<String> reqEquipments = new ArrayList<String>();
	public int minDays, maxDays;

	// User selections in the profile screens; -1 and "" mean none
	public ArrayList<Integer> userMedicalConditions = new ArrayList<Integer>();
	public ArrayList<Integer> userAllergies = new ArrayList<Integer>();
	public ArrayList<Integer> userFoodWeakness = new ArrayList<Integer>();
	public ArrayList<Integer> userFrequencies = new ArrayList<Integer>();
	public ArrayList<Integer> userEquipments = new ArrayList<Integer>();
	public ArrayList<Integer> userGoals = new ArrayList<Integer>();
	public int userFoodPreference = -1, userConvenience = -1, userEatingStyle = -1, userCuisine = -1, userTiming = -1;
	public String userFitnessLevel = "";

	// Workout flow
	public WorkoutModel curWorkout;
	public Exercise exercise;
	public ArrayList<WorkoutModel> workoutList = new ArrayList<WorkoutModel>();
	public ArrayList<String> WorkoutSkipped = new ArrayList<String>();
	public boolean isContentLoaded, isTimerRunning, isTTSEnabled;
	public long localTime;
	public int woPercentage, woTotalTime, ratingId;
	public String feedbackText, shareFriendText, shareText;
	public String fitnessLevel, equipment, workoutTime, frequency;

	// Diet flow
	public SparseArray<DietModel> dietPlan = new SparseArray<DietModel>();
	public SparseArray<DietModel> dietPlanNext = new SparseArray<DietModel>();
	public ArrayList<String> dietTrack = new ArrayList<String>();
	public ArrayList<DietTrackModel> dietTracker = new ArrayList<DietTrackModel>();
	public String dietWeekId, dietWeekIdNext;

	// Miscellaneous
	public Hashtable typefaceCache = new Hashtable();
	public String url, title;
	public Plans selectedPlan;

	public static synchronized Global getInstance() {
		if (instance == null) {
			instance = new Global();
		}
		return instance;
	}

	/**
	 * The next getInstance returns a fresh object; references kept elsewhere still see the old one.
	 */
	public static synchronized void clearInstance() {
		instance = null;
	}

	/**
	 * Runs on every BaseActivity stop, so it only saves and never clears. Nothing is saved without
	 * a logged-in user, so a stop after a logout stores no session.
	 */
	public static void onTerminate(Context context) {
		Global global = getInstance();
		if (global.user != null && !TextUtils.isEmpty(global.user.getId())) {
			// Saved by name, since resource ids can change between builds.
			AppHelper.setSystemValue("avatar", context.getResources().getResourceEntryName(global.userAvatarId), context);
			AppHelper.setSystemValue("username", global.username, context);
			AppHelper.setSystemValue("password", global.password, context);
		}
	}

	/**
	 * Restores what onTerminate saved, for a session that SplashActivity resumes without a login.
	 */
	public static void onReload(Context context) {
		Global global = getInstance();
		String avatar = AppHelper.getSystemValue("avatar", context);
		if (avatar != null) {
			global.userAvatarId = context.getResources().getIdentifier(avatar, "drawable", context.getPackageName());
			global.username = AppHelper.getSystemValue("username", context);
			global.password = AppHelper.getSystemValue("password", context);
		}
	}
}
