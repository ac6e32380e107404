/*
 * Shows a week of workout plans one date at a time, or a countdown panel until the user's plan
 * activates. onCreateView inflates the layout and binds the views, then loadContent runs
 * processWorkout, which compares the activation time with now. If activation is in the future, it
 * posts a countdown Runnable that re-posts itself every second. Otherwise, loadWorkoutData sends
 * one request per date in dateList, and getWorkoutSuccess parses each reply into a WorkoutModel in
 * workouts and dateWorkouts; the last reply sorts and renders through setWorkoutDetails. isLoading
 * keeps rendering off until that point, and the previous and next buttons move currentWorkoutPos
 * through dateList.
 */
package com.dorlatra.lanterio.mobile.android.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanterio.app.R;
import com.google.android.gms.analytics.Tracker;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMButtonType;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMTextView;
import com.dorlatra.lanterio.mobile.android.application.BaseActivity;
import com.dorlatra.lanterio.mobile.android.global.Global;
import com.dorlatra.lanterio.mobile.android.handler.FontHandler;
import com.dorlatra.lanterio.mobile.android.helper.AppHelper;
import com.dorlatra.lanterio.mobile.android.model.Exercise;
import com.dorlatra.lanterio.mobile.android.model.UserModel;
import com.dorlatra.lanterio.mobile.android.model.WorkoutModel;
import com.dorlatra.lanterio.mobile.android.network.NetworkQueueHandler;
import com.dorlatra.lanterio.mobile.android.network.NetworkWorker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The WorkoutMainFragment class is responsible for displaying the workout information and workout list menu to the user.  
public class WorkoutMainFragment extends BaseFragment implements View.OnClickListener {
	
	/**
	 * Root of the inflated layout; bindViews looks every view up from it, so it must be set before
	 * bindViews runs.
	 */
	private ViewGroup mRootView;
	/**
	 * Today's date string from AppHelper.getTodaysDate, compared with dateList entries to add the
	 * "(Today)" label and to find the starting position.
	 */
	private String todaysDate;
	/**
	 * Date of the workout most recently rendered, copied in setWorkoutDetails.
	 */
	private String workoutDate;
	/**
	 * llWorkouts holds one inflated row per non-rest exercise plus thin divider views;
	 * llWorkoutAvailable and tvNoWorkout are toggled so one of them is visible.
	 */
	private LinearLayout llWorkouts, llWorkoutAvailable;
	/**
	 * llShowWorkout and rlPlanActivate are toggled against each other: the workout view or the
	 * activation countdown.
	 */
	private LinearLayout llShowWorkout, llStartButton;
	private LGMTextView tvWorkoutDate, tvWorkoutHeader, tvWorkoutOverview;
	private LGMTextView tvWorkout1, tvWorkout2, tvWorkout3;
	private LGMTextView tvWorkoutSettings, tvNoWorkout;
	private ImageView btnPrevious, btnNext, ivEditSettings;
	private ProgressDialog pDialog;
	private LGMButtonType btnStart;

	/**
	 * Labels and values for the user's settings; the values are filled from Global in
	 * setWorkoutDetails.
	 */
	private LGMTextView tvFitnessLevel, tvFitnessLevelValue, tvEquipment, tvEquipmentValue;
	private LGMTextView tvWorkoutTime, tvWorkoutTimeValue, tvFrequency, tvFrequencyValue;
	/**
	 * Countdown panel shown only while the plan activation time is still ahead.
	 */
	private RelativeLayout rlPlanActivate;
	private LGMTextView tvActivateMessage, tvActivateTime;
	/**
	 * tDate is the current time and aDate the parsed activation time; processWorkout compares them
	 * to pick countdown or workouts.
	 */
	private Date tDate, aDate;

	/**
	 * Shared app-wide state; set in onCreateView and read for the user, settings and chosen
	 * workout or exercise.
	 */
	private Global global;
	/**
	 * Maps each requested date to its parsed workout, or to null when that date's reply had no
	 * plan; setWorkoutDetails needs a non-null entry to show a workout.
	 */
	private HashMap<String, WorkoutModel> dateWorkouts = new HashMap<String, WorkoutModel>();
	/**
	 * Parsed workouts, filled in reply order and sorted by date once the last reply arrives;
	 * loadWorkoutData replaces it with a new list before sending requests.
	 */
	private ArrayList<WorkoutModel> workouts = new ArrayList<WorkoutModel>();
	private ArrayList<WorkoutModel> realWorkouts = new ArrayList<WorkoutModel>();
	/**
	 * Workout currently on screen; the Start button hands it to Global.
	 */
	private WorkoutModel currentWorkout = new WorkoutModel();
	private UserModel user;
	/**
	 * currentWorkoutPos indexes dateList for the shown date, actualWorkoutPos indexes workouts for
	 * the matching model, and r counts the requests sent by loadWorkoutData.
	 */
	private int currentWorkoutPos = 0, actualWorkoutPos = 0, r = 0;
	/**
	 * Dates of the week containing today, as returned by AppHelper.getDatesOfWeek; one request is
	 * sent for each entry.
	 */
	private ArrayList<String> dateList = new ArrayList<String>();
	/**
	 * Positions in a reply's audio sequence where a rest message was found; reassigned for every
	 * parsed reply.
	 */
	private ArrayList<Integer> restIndexes = new ArrayList<Integer>();
	/**
	 * Starts true so that setWorkoutDetails, including its call from onViewCreated, draws nothing
	 * until loading has finished or been skipped.
	 */
	private boolean isLoading = true;
	private boolean isPlanActivated = true;
	/**
	 * Millisecond times; the countdown shows endTime minus startTime, with startTime refreshed on
	 * every tick.
	 */
	private long startTime = 0, endTime = 0;
	/**
	 * Parts of the remaining time, written by the countdown tick and read by its UI-thread block
	 * and by the re-post check.
	 */
	private long timeDiff = 0, diffSeconds = 0, diffMinutes = 0;
	private long diffHours = 0, diffDays = 0;
	/**
	 * Countdown text built on each tick and shown in tvActivateTime.
	 */
	private String diffe = "";
	private int p = 0, iter = 1;
	
	// Context of the associated activity
	private Context context;

	// The Tracker
	public Tracker appTracker;
	
	/**
	 * Log tag for this fragment.
	 */
	private static final String tag = "WorkoutMainFragment";
	/**
	 * Raw activation time string taken from the user model.
	 */
	private String planActivateTime = "";
	/**
	 * Created with the fragment on the thread that builds it; the countdown runnable is posted to
	 * it.
	 */
	private Handler handler = new Handler();
	/**
	 * Countdown tick. For 90061000 ms remaining it computes 1 day, 1 hr, 1 min and 1 sec, shows "1
	 * days, 1 hrs, 1 min, 1 sec", and re-posts itself after one second until no time is left.
	 */
	private Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			try {
				// Taking now on each tick keeps the countdown tied to the clock rather than to how
				// many ticks have run.
				startTime = new Date(System.currentTimeMillis()).getTime();
				long diff = endTime - startTime;
				
				// Java remainders keep the sign, so once diff turns negative every part is zero or
				// negative.
				diffSeconds = diff / 1000 % 60;
				diffMinutes = diff / (60 * 1000) % 60;
				diffHours = diff / (60 * 60 * 1000) % 24;
				diffDays = diff / (24 * 60 * 60 * 1000);
				diffe = "";
				
				// Zero parts are left out except seconds, so 61000 ms shows "1 min, 1 sec"; a
				// negative diff gives a negative seconds part and an empty string.
				if(diffDays > 0){
					diffe = diffe + diffDays + " days, ";
				}
				if(diffHours > 0){
					diffe = diffe + diffHours + " hrs, ";
				}
				if(diffMinutes > 0){
					diffe = diffe + diffMinutes + " min, ";
				}
				if(diffSeconds >= 0){
					diffe = diffe + diffSeconds + " sec";
				}
				
				// View changes are made on the UI thread through the activity; any exception on
				// this path is caught and printed below.
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						tvActivateTime.setText(diffe);
						// When no part is positive the plan is active: the countdown stops, the
						// panel is swapped for the workout view, and workouts are loaded or
						// redrawn.
						if(diffDays <= 0 && diffHours <= 0 && diffMinutes <= 0 && diffSeconds <= 0){
							// Activate workout
							handler.removeCallbacks(runnable);
							
							rlPlanActivate.setVisibility(View.GONE);
							llShowWorkout.setVisibility(View.VISIBLE);
							
							if(workouts == null || workouts.size() == 0){
								loadWorkoutData();
							}
							else{
								setWorkoutDetails();
							}
						}
					}
				});
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
			finally{
				// Clearing pending posts here leaves at most one tick queued before the optional
				// re-post below.
				handler.removeCallbacks(runnable);
			}
			// Re-posts only while some part is still positive, using the values computed in this
			// tick, so the loop ends on its own at zero.
			if(diffDays > 0 || diffHours > 0 || diffMinutes > 0 || diffSeconds > 0){
				handler.postDelayed(this, 1000);
			}
		}
	};
	
	/**
	 * Nothing to set up here; views are bound in onCreateView and data is loaded through
	 * loadContent.
	 */
	@Override
	protected void initializeComponents() {
		
	}

	@Override
	protected int getLayoutId() {
		// Layout inflated by onCreateView.
		return R.layout.workout_main;
	}
	
	@Override
	public void onResume() {
		// Refreshes the context from the live activity and sends a screen analytics event when the
		// activity has a tracker.
		super.onResume();
		if (getActivity() != null && !getActivity().isFinishing()) {
			context = getActivity();
		}
		if (getActivity() != null && !getActivity().isFinishing()) {
			if (((BaseActivity) getActivity()).getAppTracker() != null) {
				AppHelper.sendAnalytics(((BaseActivity) getActivity()).getAppTracker(), getClass()
						.getName(), "Workout", "On", "Workout Main");
			}
		}
	}
	
	@Override
	protected boolean loadContent() {
		processWorkout();

		return true;
	}
	
	@Override
	protected void bindViews() {
		btnPrevious = (ImageView) mRootView.findViewById(R.id.btnPrevious);
		btnNext = (ImageView) mRootView.findViewById(R.id.btnNext);
		tvWorkoutDate = (LGMTextView) mRootView.findViewById(R.id.tvWorkoutDate);
		tvWorkoutHeader = (LGMTextView) mRootView.findViewById(R.id.tvWorkoutHeader);
		btnStart = (LGMButtonType) mRootView.findViewById(R.id.btnStart);
		// Background drawable and medium font for the Start button.
		btnStart.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.start_drawable));
		btnStart.setTypeface(FontHandler.getTypeface(context, "roboto_medium"));
		
		tvWorkoutOverview = (LGMTextView) mRootView.findViewById(R.id.tvWorkoutOverview);
		tvWorkoutOverview.setTypeface(FontHandler.getTypeface(context, "roboto_medium"));
		tvWorkout1 = (LGMTextView) mRootView.findViewById(R.id.tvWorkout1);
		tvWorkout2 = (LGMTextView) mRootView.findViewById(R.id.tvWorkout2);
		tvWorkout3 = (LGMTextView) mRootView.findViewById(R.id.tvWorkout3);
		tvWorkoutSettings = (LGMTextView) mRootView.findViewById(R.id.tvWorkoutSettings);
		ivEditSettings = (ImageView) mRootView.findViewById(R.id.ivEditSettings);
		
		tvFitnessLevel = (LGMTextView) mRootView.findViewById(R.id.tvFitnessLevel);
		tvEquipment = (LGMTextView) mRootView.findViewById(R.id.tvEquipment);
		tvFitnessLevelValue = (LGMTextView) mRootView.findViewById(R.id.tvFitnessLevelValue);
		tvEquipmentValue = (LGMTextView) mRootView.findViewById(R.id.tvEquipmentValue);

		tvWorkoutTime = (LGMTextView) mRootView.findViewById(R.id.tvWorkoutTime);
		tvFrequency = (LGMTextView) mRootView.findViewById(R.id.tvFrequency);
		tvWorkoutTimeValue = (LGMTextView) mRootView.findViewById(R.id.tvWorkoutTimeValue);
		tvFrequencyValue = (LGMTextView) mRootView.findViewById(R.id.tvFrequencyValue);

		llWorkouts = (LinearLayout) mRootView.findViewById(R.id.llWorkouts);
		llStartButton = (LinearLayout) mRootView.findViewById(R.id.llStartButton);
		llStartButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.circle_orange));
		tvNoWorkout = (LGMTextView) mRootView.findViewById(R.id.tvNoWorkout);
		llWorkoutAvailable = (LinearLayout) mRootView.findViewById(R.id.llWorkoutAvailable);
		llShowWorkout = (LinearLayout) mRootView.findViewById(R.id.llShowWorkout);
		rlPlanActivate = (RelativeLayout) mRootView.findViewById(R.id.rlPlanActivate);
		tvActivateMessage = (LGMTextView) mRootView.findViewById(R.id.tvActivateMessage);
		tvActivateTime = (LGMTextView) mRootView.findViewById(R.id.tvActivateTime);

		// All four clickable views share this fragment's onClick, which tells them apart by
		// identity.
		btnPrevious.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		btnStart.setOnClickListener(this);
		ivEditSettings.setOnClickListener(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Draws nothing on first creation because isLoading is still true; it matters when the
		// view is recreated after data has loaded.
		super.onViewCreated(view, savedInstanceState);
		
		setWorkoutDetails();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching; the framework adds the returned view to the container.
		mRootView = (ViewGroup) inflater.inflate(getLayoutId(), container, false);
		if (getActivity() != null && !getActivity().isFinishing()) {
			context = getActivity();
		}
		
		bindViews();
		// Global is fetched after the views are bound and before loadContent uses it in
		// processWorkout.
		global = Global.getInstance();
		
		return mRootView;
	}
	
	/**
	 * The activation time comes from global.user, falling back to global.lanterioUser when it is null
	 * or empty. A future activation shows the countdown, whose first tick comes after 100 ms.
	 * Otherwise workouts load once, or render if already loaded.
	 */
	private void processWorkout(){
		user = global.user;
		planActivateTime = user.getPlanActivateTime();
		if(planActivateTime == null || planActivateTime.length() == 0){
			planActivateTime = global.lanterioUser.getPlanActivateTime();
		}
		tDate = GregorianCalendar.getInstance().getTime();
		// Parsed with AppHelper using the given pattern and then compared with tDate below.
		aDate = AppHelper.getDateFromString(planActivateTime, "yyyy-MM-dd hh:mm:sss");
		
		todaysDate = AppHelper.getTodaysDate();
		// Starts on today's entry of the week; if today is not in the list, indexOf returns -1.
		dateList = AppHelper.getDatesOfWeek(AppHelper.getDateFromString(todaysDate));
		currentWorkoutPos = dateList.indexOf(todaysDate);
		
		// Defaults to the workout view, then switches to the countdown panel only when activation
		// is still ahead.
		rlPlanActivate.setVisibility(View.GONE);
		llShowWorkout.setVisibility(View.VISIBLE);
		
		if(aDate.after(tDate)){
			// Plan activation date is not yet reached
			startTime = tDate.getTime();
			endTime = aDate.getTime();

			rlPlanActivate.setVisibility(View.VISIBLE);
			llShowWorkout.setVisibility(View.GONE);
			
			handler.postDelayed(runnable,100);
		}
		else{
			// Plan activation date reached. Activate workout plan
			isPlanActivated = true;
			rlPlanActivate.setVisibility(View.GONE);
			llShowWorkout.setVisibility(View.VISIBLE);
			
			// A non-empty list is reused so that content loading again does not send the week's
			// requests a second time.
			if(workouts == null || workouts.size() == 0){
				loadWorkoutData();
			}
			else{
				setWorkoutDetails();
			}
			
		}
		
	}
	
	@Override
	public void onPause() {
		// Stops the countdown while paused; onResume does not restart it, only a later
		// processWorkout call does.
		super.onPause();
		if (handler != null) {
			handler.removeCallbacks(runnable);
		}
		System.gc();
	}
	
	/**
	 * Renders the date at currentWorkoutPos: the date label, a header built from the workout, one
	 * row per exercise and the settings values. It returns without change while isLoading is true
	 * or dateList is empty.
	 */
	private void setWorkoutDetails(){
		if(!isLoading && dateList != null && dateList.size() > 0){
			
			// Turns a "yyyy-MM-dd" string into short weekday, day and abbreviated month.
			String toShow = AppHelper.convertDateFormat(dateList.get(currentWorkoutPos), "yyyy-MM-dd", "E, dd MMM");
			int dateLength = toShow.length();
			if(todaysDate.equalsIgnoreCase(dateList.get(currentWorkoutPos))){
				// Today's label gets " (Today)" appended: the date in a darker grey over
				// 0..dateLength and the suffix in a lighter grey over the rest.
				Spannable wordtoSpan = new SpannableString(toShow+" (Today)");        
				wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#696969")), 0, dateLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#979797")), dateLength, wordtoSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				tvWorkoutDate.setText(wordtoSpan);
			}
			else{
				Spannable wordtoSpan = new SpannableString(toShow);        
				wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#696969")), 0, wordtoSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tvWorkoutDate.setText(wordtoSpan);
			}
			
			// A date shows a workout only when dateWorkouts holds a non-null model for it; null
			// entries stand for dates whose reply had no plan.
			if(dateWorkouts.size() > 0 && dateWorkouts.containsKey(dateList.get(currentWorkoutPos)) && dateWorkouts.get(dateList.get(currentWorkoutPos))!= null){
				// show workout
				for(int h = 0; h < workouts.size(); h++){
					if(workouts.get(h) != null && workouts.get(h).getDate().equalsIgnoreCase(dateList.get(currentWorkoutPos))){
						actualWorkoutPos = h;
						break;
					}
				}
				// A null element leads to the no-workout view, and performClick runs onClick at
				// once, moving to the next date and rendering again.
				if(workouts.get(actualWorkoutPos) != null){
					currentWorkout = workouts.get(actualWorkoutPos);
					workoutDate = currentWorkout.getDate();
					
					String header = "";
					// The literal text "null" is treated the same as a missing target string.
					if(currentWorkout.getTargetString()!= null && !currentWorkout.getTargetString().equalsIgnoreCase("null")){
						header = header + currentWorkout.getTargetString();
					}
					
					if(currentWorkout.getEquipments() != null && currentWorkout.getEquipments().length() > 0){
						String equip = "";
						// Equipment names are each fully capitalised and joined with ", ", with no
						// comma after the last one.
						for(int i = 0; i < currentWorkout.getEquipments().length(); i++){
							try{
								equip = equip + WordUtils.capitalizeFully((String)currentWorkout.getEquipments().get(i));
								if(i < currentWorkout.getEquipments().length()-1){
									equip = equip + ", ";
								}
							}
							catch(Exception e){
								e.printStackTrace();
							}
						}
						if(equip.length() > 0){
							header = header + "\nEquipment: " + equip;
						}
					}
					
					if(currentWorkout.getSettingsTime() != null && currentWorkout.getSettingsTime().length() > 0){
						// Settings time is in seconds and is divided with integer division, so
						// "1830" shows as 30 minutes.
						header = header + "\nTotal Time: " + Integer.parseInt(currentWorkout.getSettingsTime())/60 + " minutes";
					}
					if(currentWorkout.getCaloriesBurnt() != null && currentWorkout.getCaloriesBurnt().length() > 0){
						header = header + "\nCalories Burnt: " + currentWorkout.getCaloriesBurnt();
					}
					tvWorkoutHeader.setText(header);
					
					// Old rows are removed first so that moving between dates does not stack rows
					// from several workouts.
					Exercise[] eArray = currentWorkout.getExercise();
					if(llWorkouts != null && llWorkouts.getChildCount() > 0){
						llWorkouts.removeAllViews();
					}
					
					LayoutInflater inflater = LayoutInflater.from(getActivity());
					for(int i = 0; i < eArray.length; i++){
						if(eArray[i] != null && eArray[i].getExerciseName()!= null){
							// Rest entries get no row here but stay in the workout's exercise
							// array.
							if(!eArray[i].getExerciseName().equalsIgnoreCase("rest")){
								View inflatedLayout= inflater.inflate(R.layout.workout_item, null, false);
								LGMTextView tvWorkoutSets = (LGMTextView) inflatedLayout.findViewById(R.id.tvWorkoutSets);
								tvWorkoutSets.setTypeface(FontHandler.getTypeface(getActivity(), "roboto_medium"));

								LGMTextView tvWorkoutDetails = (LGMTextView) inflatedLayout.findViewById(R.id.tvWorkoutDetails);
								tvWorkoutDetails.setTypeface(FontHandler.getTypeface(getActivity(), "roboto_regular"));

								ImageView ivArrow = (ImageView) inflatedLayout.findViewById(R.id.ivWorkoutItemArrow);
								// The arrow carries its Exercise as a tag, which onClick reads
								// back to set global.exercise.
								ivArrow.setOnClickListener(this);
								ivArrow.setTag(eArray[i]);
								
								tvWorkoutDetails.setText(eArray[i].getExerciseName());
								if(!TextUtils.isEmpty(eArray[i].getSetValue())){
									// Singular or plural label: "1" shows "1 Set" and "3" shows "3
									// Sets".
									if(Integer.parseInt(eArray[i].getSetValue()) > 1){
										tvWorkoutSets.setText(eArray[i].getSetValue()+" Sets");
									}
									else{
										tvWorkoutSets.setText(eArray[i].getSetValue()+" Set");
									}
								}

								llWorkouts.addView(inflatedLayout);
								
								// Add divider view between items
								if(i<eArray.length-1){
									View v = new View(getActivity());
									// The divider is 1 dp high with 5 dp above and below,
									// converted to pixels for the current screen.
									LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)AppHelper.convertDpToPixel(1, getActivity()));
									vlp.topMargin = (int)AppHelper.convertDpToPixel(5, getActivity());
									vlp.bottomMargin = (int)AppHelper.convertDpToPixel(5, getActivity());
									v.setLayoutParams(vlp);
									v.setBackgroundColor(Color.parseColor("#f6f6f6"));
									llWorkouts.addView(v);
								}
							}
							
						}
					}
					
					// Settings values come from Global, with the first letter of each word
					// capitalised.
					tvFitnessLevelValue.setText(WordUtils.capitalize(global.fitnessLevel));
					tvEquipmentValue.setText(WordUtils.capitalize(global.equipment));
					tvWorkoutTimeValue.setText(WordUtils.capitalize(global.workoutTime));
					tvFrequencyValue.setText(WordUtils.capitalize(global.frequency));
					
					llWorkoutAvailable.setVisibility(View.VISIBLE);
					tvNoWorkout.setVisibility(View.GONE);
				}
				else{
					llWorkoutAvailable.setVisibility(View.GONE);
					tvNoWorkout.setVisibility(View.VISIBLE);       
					Toast.makeText(getActivity().getApplicationContext(), "No workouts available", Toast.LENGTH_SHORT).show();
					// Now move to next date
					btnNext.performClick();
				}
			}
			else{
				// No workout for this date
				llWorkoutAvailable.setVisibility(View.GONE);
				tvNoWorkout.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Builds a centred black TextView such as "Squat (2 sets)" for one exercise, tagged with that
	 * exercise.
	 */
	private TextView getWorkoutView(Exercise e){
		TextView tv = new TextView(getActivity().getApplicationContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		tv.setLayoutParams(lp);
		tv.setGravity(Gravity.CENTER);
		
		String exStr = e.getExerciseName();
		if(!TextUtils.isEmpty(e.getSetValue())){
			if(Integer.parseInt(e.getSetValue()) > 1){
				exStr = exStr+" ("+e.getSetValue()+" sets)";
			}
			else{
				exStr = exStr+" ("+e.getSetValue()+" set)";
			}
		}
		tv.setText(exStr);
		tv.setTextSize(14);
		tv.setTypeface(FontHandler.getTypeface(getActivity(), "roboto_thin"));
		tv.setTextColor(Color.BLACK);
		tv.setTag(e);
		
		return tv;
	}

	/**
	 * Next and previous move within dateList and re-render. Start, settings and the row arrows
	 * hand control to BaseActivity by view id.
	 */
	@Override
	public void onClick(View v) {
		if(v ==  btnNext){
			// Position is clamped: at the last of seven dates (index 6), Next keeps 6 but still
			// re-renders.
			if(currentWorkoutPos < dateList.size()-1){
				currentWorkoutPos = currentWorkoutPos + 1;
			}
			setWorkoutDetails();
		}
		else if(v == btnPrevious){
			if(currentWorkoutPos >= 1){
				currentWorkoutPos = currentWorkoutPos - 1;
			}
			setWorkoutDetails();
		}
		else if(v == btnStart){
			// Start does nothing unless a workout with an exercise array is shown.
			if(currentWorkout!= null && currentWorkout.getExercise()!= null){
				((BaseActivity)getActivity()).manuallySetTTS();

				// The chosen workout is stored in Global before the activity is asked to switch
				// screens.
				global.curWorkout = currentWorkout;
				((BaseActivity)getActivity()).handleFragment(v.getId());
			}
		}
		else if(v == ivEditSettings){
			((BaseActivity)getActivity()).handleFragment(v.getId());
		}
		else if(v.getId() == R.id.ivWorkoutItemArrow){
			// The row's Exercise, stored as the tag when the row was built, becomes
			// global.exercise.
			Exercise exercise = (Exercise)v.getTag();
			global.exercise = exercise;
			((BaseActivity)getActivity()).handleFragment(v.getId());
		}
	}
	
	/**
	 * Sends one authenticated workout request per date in dateList, so processWorkout must have
	 * filled dateList first. When offline it only clears isLoading and shows a toast.
	 */
	private void loadWorkoutData(){
    	user = global.user;
    	pDialog = new ProgressDialog(getActivity());
		r = 0;
    	// A fresh list drops earlier results; dateWorkouts is not cleared, so its entries are
    	// overwritten per date as replies arrive.
    	workouts = new ArrayList<WorkoutModel>();
    	if(!AppHelper.isConnectedToInternet(getActivity().getApplicationContext())){
    		isLoading = false;
    		Toast.makeText(getActivity().getApplicationContext(), "Please check your internet connection.", Toast.LENGTH_SHORT).show();
    	}
    	else{
			isLoading = true;
			// Indeterminate dialog, dismissed through hideDialog by the last reply or by any
			// failure.
			pDialog = ProgressDialog.show(getActivity(), "", "Loading workouts...", true);
			Iterator<String> dateIterator = dateList.iterator();
			// Counts dates locally: the first seven are sent as the "current" week and any later
			// ones as "next".
			int iter = 0;
			while (dateIterator.hasNext()) {
				final String myDate = dateIterator.next();
				r++;
				HashMap<String, String> workoutData = new HashMap<String, String>();
				// Each request carries user id, API key, week and date.
				workoutData.put("uid", user.getId());
				workoutData.put("key", AppHelper.getProperty("APP.API.KEY"));
				
				AppHelper.getDateFromString(todaysDate);
				AppHelper.getDateFromString(myDate);
				if(iter >= 7){
					workoutData.put("week", "next");
				}else{
					workoutData.put("week", "current");
				}
				workoutData.put("date", myDate);
				
				JSONObject obj = new JSONObject();
				NetworkQueueHandler.initContext(getActivity().getApplicationContext());
				// The success listener captures myDate, so each reply is filed under its own date
				// whatever order replies come back in.
				NetworkWorker.authGet(getActivity().getApplicationContext(), AppHelper.getProperty("APP.API.WORKOUT"), "Workout", workoutData, obj, getWorkoutSuccess(myDate), getWorkoutFailure());
				iter++;
			}
    	}
	}

	/**
	 * Builds the listener for one date's reply; it parses the plan into a WorkoutModel, records it
	 * by date, and on the last outstanding reply sorts, publishes and renders.
	 */
	private Response.Listener<JSONObject> getWorkoutSuccess(final String myDate) {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// A screen the user has already left has nothing to show the workouts in.
				if(getActivity() == null){
					return;
				}
				try {
					// getBoolean throws when the key is absent, as with the empty object passed
					// from the failure listener; the catch below skips parsing but the counter
					// check still runs.
					Boolean apiSuccess = response.getBoolean("api_success");
					if (apiSuccess) {
						// A missing or null plan records null for the date, which
						// setWorkoutDetails shows as no workout.
						if(response.has("plan") && !response.isNull("plan")){
							JSONObject workoutJson = response.getJSONObject("plan");
							if(workoutJson != null){
								WorkoutModel wm = new WorkoutModel();
								wm.setDate(myDate);

								// Settings supply total time, HTML-escaped type, calories burnt
								// and workout id.
								JSONObject settings = workoutJson.getJSONObject("settings");
								wm.setSettingsTime(settings.getString("ttime"));
								wm.setSettingsType(StringEscapeUtils.escapeHtml4(settings.getString("type")));
								wm.setSettingsCaloriesBurnt(settings.getDouble("calburnt"));
								wm.setWorkoutId(settings.getString("wrkid"));

								JSONObject equipment = workoutJson.getJSONObject("equipment");
								// Equipment names are the keys of the equipment object.
								wm.setEquipments(equipment.names());
								wm.setAudioDataSequence(workoutJson.getJSONArray("audiodataseq"));
								wm.setTarget(workoutJson.getJSONArray("target"));
								
								restIndexes = new ArrayList<Integer>();
								ArrayList<Integer> seqList = new ArrayList<Integer>();
								ArrayList<String> timeList = new ArrayList<String>();

								// Scans the audio messages to collect the exercise order and the
								// rest breaks they announce.
								String[] ttsMessages = new String[wm.getAudioDataSequence().length()];
								for(int i = 0; i < wm.getAudioDataSequence().length(); i++){
									try {
										ttsMessages[i] = wm.getAudioDataSequence().getString(i);
										if(ttsMessages[i].contains("exercises") && ttsMessages[i].contains("#")){
											// The id starts 10 characters after "exercises" and
											// runs to "#": "exercises 42#..." gives 42.
											int startPos = ttsMessages[i].indexOf("exercises")+10;
											int endPos = ttsMessages[i].indexOf("#");
											int e = Integer.parseInt(ttsMessages[i].substring(startPos, endPos));
											seqList.add(e);
										}
										
										// "rest for 30 seconds" yields "30": text from 9
										// characters after "rest for " up to " seconds"; the
										// message index is kept in restIndexes.
										if(ttsMessages[i].contains("rest for ") && ttsMessages[i].contains(" seconds")){
											int pos1 = ttsMessages[i].indexOf("rest for ")+9;
											int pos2 = ttsMessages[i].indexOf(" seconds");
											String time = ttsMessages[i].substring(pos1, pos2);
	
											timeList.add(time);
											restIndexes.add(i);
										}
										
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								
								JSONObject exercises = workoutJson.getJSONObject("exercise");
								JSONArray exs = exercises.names();
								
								int exSize;
								// Loop bound is exercises plus rests, e.g. 5 + 2 = 7; en stops
								// reading once it passes the exercise count, so the extra turns
								// add nothing.
								if(restIndexes!= null && restIndexes.size() > 0){
									exSize = exs.length() + restIndexes.size();
								}
								else{
									exSize = exs.length();
								}
								Exercise[] exercises1 = new Exercise[exSize];
								ArrayList<Exercise> eList = new ArrayList<Exercise>();
								int u = 0;
								for(int en = 0, j = 0; j < exSize; j++, en++){
									if(en < exs.length()){
										String e = exs.getString(en);
										
										JSONObject ex = exercises.getJSONObject(e);
										// A missing set count defaults to one; otherwise stval is
										// parsed as an int.
										int setValue = 1;
										if(ex.getString("stval")!= null){
											setValue = Integer.parseInt(ex.getString("stval"));
										}
	
										// An exercise with several sets becomes that many entries
										// with the same eid, each set to "1", so 3 sets give three
										// list entries.
										if(setValue > 1){
											// Divide same exercise into multiple exercise
											for(int eIt = 1, setPos = 1; eIt < setValue + 1; eIt++, setPos++){
												Exercise exercise = new Exercise();
												exercise.setId(e);
												exercise.setEid(ex.getString("eid"));
												
												String newName = ex.getString("exnm");
												exercise.setExerciseName(newName);
												
												exercise.setEquipment(ex.getString("eqpmt"));
												exercise.setType(ex.getString("etyp"));
												// Each split exercise counts as a single set
												exercise.setSetValue("1");
												exercise.setRepeatValue(ex.getString("rpval"));
												exercise.setSttm(ex.getString("sttm"));
												exercise.setRsttm(ex.getString("rsttm"));
												exercise.setBodyPart(ex.getString("bdpt"));
												exercise.setInstructions(ex.getString("inst"));
												JSONArray imgs = ex.getJSONArray("imgs");
												String[] im = new String[imgs.length()];
												for(int k = 0; k < imgs.length(); k++){
													String image = StringEscapeUtils.escapeHtml4(imgs.getJSONObject(k).getString("full"));
													im[k] = image;
												}
												exercise.setImages(im);
												eList.add(exercise);
											}
										}
										else{
											Exercise exercise = new Exercise();
											exercise.setId(e);
											exercise.setEid(ex.getString("eid"));
											exercise.setExerciseName(ex.getString("exnm"));
											exercise.setEquipment(ex.getString("eqpmt"));
											exercise.setType(ex.getString("etyp"));
											exercise.setSetValue("1");
											exercise.setRepeatValue(ex.getString("rpval"));
											exercise.setSttm(ex.getString("sttm"));
											exercise.setRsttm(ex.getString("rsttm"));
											exercise.setBodyPart(ex.getString("bdpt"));
											exercise.setInstructions(ex.getString("inst"));
											JSONArray imgs = ex.getJSONArray("imgs");
											String[] im = new String[imgs.length()];
											for(int k = 0; k < imgs.length(); k++){
												String image = StringEscapeUtils.escapeHtml4(imgs.getJSONObject(k).getString("full"));
												im[k] = image;
											}
											exercise.setImages(im);
											eList.add(exercise);
										}
									}
								}
								// Final array holds every expanded exercise plus one slot per
								// rest.
								Exercise[] eSortedArray = new Exercise[eList.size() + restIndexes.size()];
								int m = 0, re = 0;
								ArrayList<Integer> addedPositions = new ArrayList<Integer>();
								// For each id in audio order, takes the first unused entry with
								// that eid and then appends one rest while rests remain. With
								// order [4,7,4], two eid-4 entries, one eid-7 entry and one rest,
								// the result is [4, rest, 7, 4].
								for(int s = 0; s < seqList.size(); s++){
									for(int seq = 0; seq < eList.size(); seq++){
										int e = Integer.parseInt(eList.get(seq).getEid());
										if(e == seqList.get(s).intValue()){
											// addedPositions makes a repeated id pick the next
											// split set instead of the same entry again.
											if(!addedPositions.contains(seq)){
												eSortedArray[m] = eList.get(seq);
												addedPositions.add(seq);
												m++;
												break;
											}
										}
									}
									
									if(re < restIndexes.size()){
										Exercise exercise = new Exercise();
										// Rest ids are numeric, formed by adding 22222 to a
										// position from restIndexes.
										exercise.setId((restIndexes.get(u).intValue() + 22222) +"");
										exercise.setEid((restIndexes.get(u).intValue() + 22222) +"");
										exercise.setExerciseName("Rest");
										exercise.setEquipment("None");
										exercise.setBodyPart("Full Body");
										exercise.setType("Rest");
										exercise.setSetValue("1");
										exercise.setRepeatValue("1");
										// Rest durations are taken from timeList in the order the
										// rest messages appeared.
										exercise.setSttm(timeList.get(re));
										exercise.setRsttm(timeList.get(re));
										exercise.setInstructions("None");
										String[] im = new String[1];
										im[0] = "http://www.workout-app.example/weight-loss/assets/mobile/images/rest.jpg";
										exercise.setImages(im);
										eSortedArray[m] = exercise;
										m++;
										re++;
									}
								}
								wm.setExercise(eSortedArray);
								
								// The parsed model is recorded both in the list and under its
								// date.
								workouts.add(wm);
								dateWorkouts.put(myDate, wm);
							}
							else{
								dateWorkouts.put(myDate, null);
							}
						}
						else{
							dateWorkouts.put(myDate, null);
						}
					}else{
						Toast.makeText(getActivity().getApplicationContext(), "No information available", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Each date has its own request, and responses come back in any order.
				// Finishing happens only when the shared request counter reaches zero, so
				// the last response, whether it held a plan, failed or did not parse, hides
				// the dialog, clears isLoading, sorts by date and renders. Earlier responses
				// only fill workouts and dateWorkouts.
				if(NetworkQueueHandler.getRequestCounter() == 0){
					hideDialog();
					isLoading = false;
					Collections.sort(workouts, new AppHelper.CustomStringDateComparator());
					
					// The sorted list is published in Global for other screens.
					global.workoutList = workouts;
					if(workouts.size() > 0){
						Log.i(tag, "Total Workouts : "+workouts.size());
						llWorkoutAvailable.setVisibility(View.VISIBLE);
						tvNoWorkout.setVisibility(View.GONE);
						setWorkoutDetails();
					}
					else{
						llWorkoutAvailable.setVisibility(View.GONE);
						tvNoWorkout.setVisibility(View.VISIBLE);       
						Toast.makeText(getActivity().getApplicationContext(), "No workouts available", Toast.LENGTH_SHORT).show();
					}

					// Manually set TextToSpeech
					((BaseActivity)getActivity()).manuallySetTTS();
				}
				
				// Runs after every reply, not only the last one.
				notifyContentLoaded();
			}
		};
	}
	
	private Response.ErrorListener getWorkoutFailure() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Any single failed date dismisses the dialog and clears isLoading at once, before
				// the success path's counter check runs.
				hideDialog();
				isLoading = false;
				Log.i(tag, error.toString());
				
				// A failed date has no plan. It is passed on as an empty response, which parses to
				// nothing, so that when it is the last to finish the dates that loaded still render.
				getWorkoutSuccess(null).onResponse(new JSONObject());
			}
		};
	}

	/**
	 * Requests the workout for a single date without a week parameter; the reply is handled by
	 * getWorkoutDateSuccess.
	 */
	private void loadWorkoutData(String date){
    	user = global.user;
    	pDialog = new ProgressDialog(getActivity());
    	
    	HashMap<String, String> workoutData = new HashMap<String, String>();
		workoutData.put("uid", user.getId());
		workoutData.put("date", date);
		workoutData.put("key", AppHelper.getProperty("APP.API.KEY"));
		JSONObject obj = new JSONObject();
    	if(!AppHelper.isConnectedToInternet(getActivity().getApplicationContext())){
    		Toast.makeText(getActivity().getApplicationContext(), "Please check your internet connection.", Toast.LENGTH_SHORT).show();
    	}
    	else{
    		pDialog = ProgressDialog.show(getActivity(), "", "Loading workouts...", true);
    		NetworkQueueHandler.initContext(getActivity().getApplicationContext());
    		NetworkWorker.authGet(getActivity().getApplicationContext(), AppHelper.getProperty("APP.API.WORKOUT"), "Workout", workoutData, obj, getWorkoutDateSuccess(), getWorkoutDateFailure());
    	}
	}

	private Response.Listener<JSONObject> getWorkoutDateSuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// The dialog is hidden before parsing, since only one request is outstanding.
				hideDialog();
				try {
					Boolean apiSuccess = response.getBoolean("api_success");
					if (apiSuccess) {
						// A plan replaces workouts with a one-element list whose model is dated
						// today.
						if(!response.isNull("plan")){
							JSONObject workoutJson = response.getJSONObject("plan");
							workouts = new ArrayList<WorkoutModel>();
							
							WorkoutModel wm = new WorkoutModel();
							wm.setDate(AppHelper.getTodaysDate());

							JSONObject settings = workoutJson.getJSONObject("settings");
							wm.setSettingsTime(settings.getString("ttime"));
							wm.setSettingsType(StringEscapeUtils.escapeHtml4(settings.getString("type")));
							
							JSONObject equipment = workoutJson.getJSONObject("equipment");
							wm.setEquipments(equipment.names());
							wm.setAudioDataSequence(workoutJson.getJSONArray("audiodataseq"));
							wm.setTarget(workoutJson.getJSONArray("target"));
							
							// Parse Audio Data sequence. Find if rest is contained here at any index.
							restIndexes = new ArrayList<Integer>();
							// Holds the duration of the last rest message found; every rest entry
							// built below uses this value.
							String time = "";

							ArrayList<Integer> seqList = new ArrayList<Integer>();
							String[] ttsMessages = new String[wm.getAudioDataSequence().length()];
							for(int i = 0; i < wm.getAudioDataSequence().length(); i++){
								try {
									ttsMessages[i] = wm.getAudioDataSequence().getString(i);
									if(ttsMessages[i].contains("exercises") && ttsMessages[i].contains("#")){
										int startPos = ttsMessages[i].indexOf("exercises")+10;
										int endPos = ttsMessages[i].indexOf("#");
										int e = Integer.parseInt(ttsMessages[i].substring(startPos, endPos));
										seqList.add(e);
									}
									
									if(ttsMessages[i].contains("rest for ") && ttsMessages[i].contains(" seconds")){
										Log.i(tag, "Rest found.");
										int pos1 = ttsMessages[i].indexOf("rest for ")+9;
										int pos2 = ttsMessages[i].indexOf(" seconds");
										time = ttsMessages[i].substring(pos1, pos2);
										restIndexes.add(i);
									}
									
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							
							JSONObject exercises = workoutJson.getJSONObject("exercise");
							JSONArray exs = exercises.names();
							
							int exSize;
							if(restIndexes!= null && restIndexes.size() > 0){
								exSize = exs.length() + restIndexes.size();
							}
							else{
								exSize = exs.length();
							}
							// When j equals a rest's audio index, a rest entry fills slot j and j
							// moves on by one before the exercise for that index is read.
							Exercise[] eArray = new Exercise[exSize];
							for(int j = 0; j < eArray.length; j++){
								for(int r = 0; r < restIndexes.size(); r++){
									if(j == restIndexes.get(r).intValue()){
										Log.i(tag, "Adding rest exercises");
										Exercise exercise = new Exercise();
										exercise.setId(r+"");
										exercise.setEid(r+"");
										exercise.setExerciseName("Rest");
										exercise.setEquipment("None");
										exercise.setType("Rest");
										exercise.setSetValue("1");
										exercise.setRepeatValue("1");
										exercise.setSttm(time);
										exercise.setRsttm(time);
										String[] im = new String[1];
										im[0] = "http://www.workout-app.example/weight-loss/assets/mobile/images/rest.jpg";
										exercise.setImages(im);
										
										eArray[j] = exercise;
										j++;
									}
								}
								String e = exs.getString(j);
								
								JSONObject ex = exercises.getJSONObject(e);
								
								Exercise exercise = new Exercise();
								exercise.setId(e);
								exercise.setEid(ex.getString("eid"));
								exercise.setExerciseName(ex.getString("exnm"));
								exercise.setEquipment(ex.getString("eqpmt"));
								exercise.setType(ex.getString("etyp"));
								// Unlike the weekly path, the set count is kept as given rather
								// than split into single sets.
								exercise.setSetValue(ex.getString("stval"));
								exercise.setRepeatValue(ex.getString("rpval"));
								exercise.setSttm(ex.getString("sttm"));
								exercise.setRsttm(ex.getString("rsttm"));
								JSONArray imgs = ex.getJSONArray("imgs");
								String[] im = new String[imgs.length()];
								for(int k = 0; k < imgs.length(); k++){
									String image = StringEscapeUtils.escapeHtml4(imgs.getJSONObject(k).getString("full"));
									im[k] = image;
								}
								exercise.setImages(im);
								eArray[j] = exercise;
							}
							// Sized to the exercise count. Each distinct id, in first-appearance
							// order, copies every entry with that eid: order [4,7,4] visits 4 then
							// 7.
							Exercise[] eSortedArray = new Exercise[exs.length()];
							Set<Integer> disList = new LinkedHashSet<Integer>(seqList);
							Iterator<Integer> setIterator = disList.iterator();
							int m = 0;
							while(setIterator.hasNext()){
								int e = setIterator.next();
								for(int j = 0; j < eArray.length; j++){
									Exercise myE = eArray[j];
									if(Integer.parseInt(myE.getEid()) == e){
										eSortedArray[m] = myE;
										m++;
									}
								}
							}
							wm.setExercise(eSortedArray);
							
							workouts.add(wm);
							
							// Sorts and publishes the list as the weekly path does, then renders.
							Collections.sort(workouts, new AppHelper.CustomStringDateComparator());
							
							global.workoutList = workouts;
							setWorkoutDetails();
						}
						else{
							// No plan clears the current workout, shows a toast and leaves this
							// screen through popFragment.
							currentWorkout = null;
							Toast.makeText(getActivity().getApplicationContext(), "No workouts available", Toast.LENGTH_SHORT).show();
							((BaseActivity)getActivity()).popFragment();
						}
					}else{
						Toast.makeText(getActivity().getApplicationContext(), "No information available", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}
	
	/**
	 * On failure the dialog is only hidden and the error logged; the shown data is left unchanged.
	 */
	private Response.ErrorListener getWorkoutDateFailure() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				hideDialog();
				Log.i(tag, error.toString());
			}
		};
	}

	/**
	 * Dismisses only a showing dialog on a live activity, so repeated calls from several listeners
	 * do no harm.
	 */
	private void hideDialog(){
		if (pDialog != null && pDialog.isShowing() && getActivity()!= null && !getActivity().isFinishing()) {
			pDialog.dismiss();
		}
	}
}
