/*
 * Shows a user's diet plan one day at a time, with previous and next buttons stepping through the
 * dates that AppHelper gives for the week. onCreateView reads the plan activation time and either
 * runs a once-a-second countdown until that time passes or goes straight to loading. fetchDietData
 * requests the current week, and also the next week when the date list holds more than seven
 * dates. It fills the shared Global plan arrays, each with a water entry at key 0 and meals from
 * key 1, and setDietData then renders the selected day from them. The make-my-day button requests
 * a generated plan that refills the current-week array.
 */
package com.dorlatra.lanterio.mobile.android.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanterio.app.R;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMTextView;
import com.dorlatra.lanterio.mobile.android.adapters.DietExpandableListAdapter;
import com.dorlatra.lanterio.mobile.android.application.BaseActivity;
import com.dorlatra.lanterio.mobile.android.global.Global;
import com.dorlatra.lanterio.mobile.android.helper.AppHelper;
import com.dorlatra.lanterio.mobile.android.model.DietModel;
import com.dorlatra.lanterio.mobile.android.model.UserModel;
import com.dorlatra.lanterio.mobile.android.network.NetworkQueueHandler;
import com.dorlatra.lanterio.mobile.android.network.NetworkWorker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DietPlanFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Used as the log tag and passed to the activity's sendMessage.
     */
    private static final String tag = "DietPlanFragment";

    private ViewGroup mRootView;

    private Context context;

    private ImageView btnPrevious, btnNext;

    private LGMTextView tvDietDate;

    private ExpandableListView elvDiets;

    /**
     * aDate is the parsed activation time and tDate the moment the view was created; comparing
     * them decides between the countdown and the plan.
     */
    private Date aDate, tDate;

    private DietExpandableListAdapter dietAdapter;

    private ProgressDialog pDialog;

    private UserModel user = new UserModel();

    private RelativeLayout rlNoDietPlan, rlMakeMyDay, rlPlanActivate;

    private LGMTextView tvNoDietPlan, tvMakeMyDay, tvActivateMessage,
            tvActivateTime;

    private ImageView ivMakeMyDay;

    /**
     * for global data
     */
    private Global GLOBAL_INSTANCE;

    /**
     * Checked in onCreateView and at the end of the countdown: when it holds entries, setDietData
     * renders the Global arrays without making a new request.
     */
    private SparseArray<DietModel> dietPlan = new SparseArray<DietModel>();

    /**
     * weekId holds the week_id read by whichever fetch response arrived last, while Global keeps
     * the two weeks' ids apart. todaysDate is compared with dateList entries and appended to each
     * meal-track record.
     */
    private String weekId = new String(), todaysDate;

    private boolean isPlanActivated = true;

    /**
     * Shared by the countdown runnable and the UI runnable it posts. endTime is fixed in
     * onCreateView, startTime is refreshed on every tick, and the diff parts are read again on the
     * UI thread to decide whether the plan is active.
     */
    private long startTime = 0, endTime = 0, timeDiff = 0, diffSeconds = 0,
	    diffMinutes = 0, diffHours = 0, diffDays = 0;

    private String diffe = "";

    @Override
    protected void bindViews() {
	// Needs mRootView to be inflated already; onCreateView calls this right after inflation and
	// before it changes any visibility.
	btnPrevious = (ImageView) mRootView.findViewById(R.id.btnPrevious);
	btnNext = (ImageView) mRootView.findViewById(R.id.btnNext);
	tvDietDate = (LGMTextView) mRootView.findViewById(R.id.tvDietDate);
	elvDiets = (ExpandableListView) mRootView.findViewById(R.id.elvDiets);

	rlNoDietPlan = (RelativeLayout) mRootView
		.findViewById(R.id.rlNoDietPlan);
	tvNoDietPlan = (LGMTextView) mRootView.findViewById(R.id.tvNoDietPlan);
	rlMakeMyDay = (RelativeLayout) mRootView.findViewById(R.id.rlMakeMyDay);
	ivMakeMyDay = (ImageView) mRootView.findViewById(R.id.ivMakeMyDay);
	tvMakeMyDay = (LGMTextView) mRootView.findViewById(R.id.tvMakeMyDay);

	rlPlanActivate = (RelativeLayout) mRootView
		.findViewById(R.id.rlPlanActivate);
	tvActivateMessage = (LGMTextView) mRootView
		.findViewById(R.id.tvActivateMessage);
	tvActivateTime = (LGMTextView) mRootView
		.findViewById(R.id.tvActivateTime);

	// All three clickable views share this fragment as listener, and onClick tells them apart by
	// identity.
	btnNext.setOnClickListener(this);
	btnPrevious.setOnClickListener(this);

	rlMakeMyDay.setOnClickListener(this);

    }

    /**
     * 1-based position of the shown day in dateList. onClick keeps it between 1 and
     * dateList.size(), and setDietData uses it both as a list position and as the day key into a
     * meal map.
     */
    private int currentDayOfWeek;

    /**
     * Runs the countdown runnable; onPause removes its pending posts and onResume posts it again.
     */
    private Handler handler = new Handler();

    private String planActivateTime = "";

    /**
     * Dates of the shown range as yyyy-MM-dd strings. Its size bounds the next button, and more
     * than seven entries makes fetchDietData also load the next week.
     */
    private ArrayList<String> dateList = new ArrayList<String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {

	// Not attached here because the fragment returns the view for the framework to attach.
	mRootView = (ViewGroup) inflater.inflate(getLayoutId(), container,
		false);

	context = getActivity();

	((BaseActivity) context).sendMessage("On", "Diet plan screen", tag);

	GLOBAL_INSTANCE = Global.getInstance();
	user = GLOBAL_INSTANCE.user;

	// The activation time comes from Global.user, and from Global.lanterioUser only when the first
	// one is null or empty.
	planActivateTime = user.getPlanActivateTime();

	if (planActivateTime == null || planActivateTime.length() == 0) {
	    planActivateTime = GLOBAL_INSTANCE.lanterioUser.getPlanActivateTime();
	}

	tDate = GregorianCalendar.getInstance().getTime();
	aDate = AppHelper.getDateFromString(planActivateTime,
		"yyyy-MM-dd hh:mm:sss");

	todaysDate = AppHelper.getTodaysDate();

	// The week's dates are derived from today's date string, so the range follows the device date
	// at creation time.
	dateList = AppHelper.getDatesOfWeek(AppHelper
		.getDateFromString(todaysDate));

	// Used only when today is missing from dateList. DAY_OF_WEEK constants do not depend on
	// setFirstDayOfWeek, so Sunday gives 0 and Monday gives 1 after subtracting one.
	Calendar cal = Calendar.getInstance();
	cal.setFirstDayOfWeek(Calendar.MONDAY);

	// currentDayOfWeek is today's 1-based position in dateList, so today at index 2 gives 3. Only
	// when today is not in the list, it falls back to the calendar weekday minus 1.
	if (dateList.contains(todaysDate)) {
	    currentDayOfWeek = dateList.indexOf(todaysDate) + 1;
	} else {
	    currentDayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
	}

	bindViews();

	// An activation time later than the creation moment shows only the activation panel and starts
	// the countdown; otherwise the plan panels are used at once.
	if (aDate.after(tDate)) {
	    // Activation date is not reached yet, Coming Soon

	    startTime = tDate.getTime();
	    // Only endTime stays fixed; each tick replaces startTime with the current time.
	    endTime = aDate.getTime();

	    rlPlanActivate.setVisibility(View.VISIBLE);
	    rlNoDietPlan.setVisibility(View.GONE);
	    rlMakeMyDay.setVisibility(View.GONE);
	    elvDiets.setVisibility(View.GONE);

	    // The first tick runs after 100 ms, and each later tick reposts itself after a second.
	    handler.postDelayed(runnable, 100);
	} else {
	    // Plan is already activated
	    isPlanActivated = true;
	    rlPlanActivate.setVisibility(View.GONE);

	    // Renders the plan the fragment already holds if there is one; otherwise fetchDietData
	    // requests it and renders from its responses.
	    if (dietPlan != null && dietPlan.size() != 0) {
		setDietData();
	    } else {
		fetchDietData();
	    }
	}

	return mRootView;

    }

    @Override
    public void onPause() {
	super.onPause();
	if (handler != null) {
	    // Stops the countdown while the fragment is paused. onResume starts it again while its
	    // panel is still showing.
	    handler.removeCallbacks(runnable);
	}
    }

    /**
     * Countdown tick. It computes the time left, hands the text and the activation check to the UI
     * thread, then reposts itself while any part of the time left is positive.
     */
    private Runnable runnable = new Runnable() {

	@Override
	public void run() {

	    try {
		// Countdown to the plan activation time; reposts itself
		// every second until the time is reached.

		startTime = new Date(System.currentTimeMillis()).getTime();

		// timeDiff is the milliseconds left. For example, 90,061,000 ms splits into 1 day, 1 hour,
		// 1 minute and 1 second, because each part is taken modulo the next larger unit and the
		// days keep the rest.
		timeDiff = endTime - startTime;

		diffSeconds = timeDiff / 1000 % 60;
		diffMinutes = timeDiff / (60 * 1000) % 60;
		diffHours = timeDiff / (60 * 60 * 1000) % 24;
		diffDays = timeDiff / (24 * 60 * 60 * 1000);

		// Zero parts are left out except seconds, so 3,600,000 ms reads "1 hrs, 0 sec". Once the
		// time is at least a second past, the seconds turn negative and nothing is appended.
		diffe = "";

		if (diffDays > 0) {
		    diffe = diffe + diffDays + " days, ";
		}

		if (diffHours > 0) {
		    diffe = diffe + diffHours + " hrs, ";
		}

		if (diffMinutes > 0) {
		    diffe = diffe + diffMinutes + " min, ";
		}

		if (diffSeconds >= 0) {
		    diffe = diffe + diffSeconds + " sec";
		}

		// The text and the check run on the UI thread. Less than a second left, for example 400
		// ms, already makes every part zero, which ends the countdown and shows or fetches the
		// plan.
		getActivity().runOnUiThread(new Runnable() {

		    @Override
		    public void run() {

			tvActivateTime.setText(diffe);

			if (diffDays <= 0 && diffHours <= 0 && diffMinutes <= 0
				&& diffSeconds <= 0) {

			    // Plan activated
			    handler.removeCallbacks(runnable);

			    rlPlanActivate.setVisibility(View.GONE);

			    if (dietPlan != null && dietPlan.size() != 0) {
				setDietData();
			    } else {
				fetchDietData();
			    }
			}

		    }
		});

	    } catch (Exception e) {
		e.printStackTrace();
	    } finally {
		// Clearing pending posts here means at most one tick is queued after the repost below.
		handler.removeCallbacks(runnable);
	    }

	    // Reposts only while some part is positive, so the tick that sees every part at zero or
	    // below is the last one.
	    if (diffDays > 0 || diffHours > 0 || diffMinutes > 0
		    || diffSeconds > 0) {
		handler.postDelayed(this, 1000);
	    }

	}
    };

    @Override
    protected int getLayoutId() {
	// Inflated by onCreateView as the fragment's root view.
	return R.layout.diet_plan_fragment;
    }

    @Override
    protected boolean loadContent() {
	return true;
    }

    @Override
    protected void initializeComponents() {

    }

    /**
     * Renders the day at currentDayOfWeek. It sets the date heading, then shows the meal list, the
     * no-plan panel or the make-my-day panel from the Global arrays: dateList positions 0 to 6
     * read Global.dietPlan, and 7 and above read Global.dietPlanNext.
     */
    private void setDietData() {
	// Get date corresponding to the selected weekday

	int newCurrentDayOfWeek = currentDayOfWeek;
	// Turns the 1-based position into a dateList index; 0 stays 0, which is the Sunday fallback
	// from onCreateView.
	if (currentDayOfWeek != 0) {
	    newCurrentDayOfWeek = currentDayOfWeek - 1;
	}

	if (dateList != null && dateList.size() > 0) {

	    if (newCurrentDayOfWeek >= 0
		    && newCurrentDayOfWeek < dateList.size()) {
		String toShow = "";

		boolean isToday;

		// Reformats the yyyy-MM-dd entry to weekday, day and short month; dateLength marks where
		// the date ends, so a suffix can take a second color.
		toShow = AppHelper.convertDateFormat(
			dateList.get(newCurrentDayOfWeek), "yyyy-MM-dd",
			"E, dd MMM");
		int dateLength = toShow.length();

		Date mealDate = AppHelper.getDateFromString(dateList
			.get(newCurrentDayOfWeek));
		Date todayDate = AppHelper.getDateFromString(todaysDate);

		// Only today gets the " (Today)" suffix in the lighter color. isToday is true for today
		// and for earlier dates and false only for later ones, and the adapter receives it with
		// the day key.
		if (todaysDate
			.equalsIgnoreCase(dateList.get(newCurrentDayOfWeek))) {
		    isToday = true;

		    Spannable wordtoSpan = new SpannableString(toShow
			    + " (Today)");
		    wordtoSpan.setSpan(new ForegroundColorSpan(Color
			    .parseColor("#696969")), 0, dateLength,
			    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		    wordtoSpan.setSpan(new ForegroundColorSpan(Color
			    .parseColor("#979797")), dateLength,
			    wordtoSpan.length(),
			    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		    tvDietDate.setText(wordtoSpan);

		} else {
		    if (mealDate.before(todayDate)) {
			isToday = true;

			Spannable wordtoSpan = new SpannableString(toShow);
			wordtoSpan.setSpan(new ForegroundColorSpan(Color
				.parseColor("#696969")), 0, dateLength,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			wordtoSpan.setSpan(new ForegroundColorSpan(Color
				.parseColor("#979797")), dateLength,
				wordtoSpan.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			tvDietDate.setText(wordtoSpan);
		    } else {
			isToday = false;

			Spannable wordtoSpan = new SpannableString(toShow);
			wordtoSpan.setSpan(new ForegroundColorSpan(Color
				.parseColor("#696969")), 0, wordtoSpan.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			tvDietDate.setText(wordtoSpan);
		    }
		}

		// Index 7 and above is the second week, so the meal-map key is the position minus 7. For
		// example, currentDayOfWeek 9 (index 8) reads day 2 of dietPlanNext.
		if (newCurrentDayOfWeek >= 7) {
		    // Data should be shown from GLOBAL_INSTANCE.dietPlanNext

		    if (GLOBAL_INSTANCE.dietPlanNext != null
			    && GLOBAL_INSTANCE.dietPlanNext.size() > 1) {

			int nextWeeksDayOfWeek = currentDayOfWeek - 7;

			// Whether the day has a plan is judged by the first meal after the water entry alone:
			// an absent, empty or "null" text for that day shows the no-plan panel.
			DietModel dietModel = GLOBAL_INSTANCE.dietPlanNext.get(1,
				null);

			if (dietModel.getMeal().get(nextWeeksDayOfWeek) == null
				|| dietModel.getMeal().get(nextWeeksDayOfWeek)
					.length() == 0
				|| dietModel.getMeal().get(nextWeeksDayOfWeek)
					.equalsIgnoreCase("null")) {
			    elvDiets.setVisibility(View.GONE);
			    rlMakeMyDay.setVisibility(View.GONE);
			    rlNoDietPlan.setVisibility(View.VISIBLE);
			} else {
			    elvDiets.setVisibility(View.VISIBLE);
			    rlMakeMyDay.setVisibility(View.GONE);
			    rlNoDietPlan.setVisibility(View.GONE);

			    if (isToday) {
				dietAdapter = new DietExpandableListAdapter(
					context, GLOBAL_INSTANCE.dietPlanNext,
					nextWeeksDayOfWeek, isToday, "next");
			    } else {
				dietAdapter = new DietExpandableListAdapter(
					context, GLOBAL_INSTANCE.dietPlanNext,
					nextWeeksDayOfWeek, isToday, "next");
			    }

			    elvDiets.setAdapter(dietAdapter);

			    /**
			     * to expand all the groups by default
			     */

			    int len = dietAdapter.getGroupCount();

			    for (int i = 0; i < len; i++) {
				elvDiets.expandGroup(i);
			    }
			}
		    } else {
			// When no plan has been loaded for that week, or it holds no meal besides the
			// water entry, the make-my-day option is offered instead.
			elvDiets.setVisibility(View.GONE);
			rlMakeMyDay.setVisibility(View.VISIBLE);
			rlNoDietPlan.setVisibility(View.GONE);
		    }
		} else {
		    // Show the data from GLOBAL_INSTANCE.dietPlan

		    if (GLOBAL_INSTANCE.dietPlan != null
			    && GLOBAL_INSTANCE.dietPlan.size() > 1) {

			// In the current week the position is used directly as the day key, so position 3
			// reads key 3 of the first meal's map.
			DietModel dietModel = GLOBAL_INSTANCE.dietPlan.get(1,
				null);

			if (dietModel.getMeal().get(currentDayOfWeek) == null
				|| dietModel.getMeal().get(currentDayOfWeek)
					.length() == 0
				|| dietModel.getMeal().get(currentDayOfWeek)
					.equalsIgnoreCase("null")) {
			    elvDiets.setVisibility(View.GONE);
			    rlMakeMyDay.setVisibility(View.GONE);
			    rlNoDietPlan.setVisibility(View.VISIBLE);
			} else {
			    elvDiets.setVisibility(View.VISIBLE);
			    rlMakeMyDay.setVisibility(View.GONE);
			    rlNoDietPlan.setVisibility(View.GONE);

			    if (isToday) {
				dietAdapter = new DietExpandableListAdapter(
					context, GLOBAL_INSTANCE.dietPlan,
					currentDayOfWeek, isToday, "current");
			    } else {
				dietAdapter = new DietExpandableListAdapter(
					context, GLOBAL_INSTANCE.dietPlan,
					currentDayOfWeek, isToday, "current");
			    }

			    elvDiets.setAdapter(dietAdapter);

			    /**
			     * to expand all the groups by default
			     */

			    int len = dietAdapter.getGroupCount();

			    for (int i = 0; i < len; i++) {
				elvDiets.expandGroup(i);
			    }
			}

		    } else {
			elvDiets.setVisibility(View.GONE);
			rlMakeMyDay.setVisibility(View.VISIBLE);
			rlNoDietPlan.setVisibility(View.GONE);
		    }

		}
	    } else {
		// An index outside dateList offers make-my-day; when dateList is null or empty, nothing on
		// screen changes.
		elvDiets.setVisibility(View.GONE);
		rlMakeMyDay.setVisibility(View.VISIBLE);
		rlNoDietPlan.setVisibility(View.GONE);
	    }
	}
    }

    @Override
    public void onClick(View v) {

	// Previous stops at position 1 and next stops at dateList.size(). A step past either end is
	// undone before rendering, so pressing previous at 1 leaves 1.
	if (v == btnPrevious) {
	    currentDayOfWeek--;

	    if (currentDayOfWeek < 1) {
		currentDayOfWeek++;
	    }

	    setDietData();
	} else if (v == btnNext) {
	    currentDayOfWeek++;

	    if (currentDayOfWeek > dateList.size()) {
		currentDayOfWeek--;
	    }

	    setDietData();
	} else if (v == rlMakeMyDay) {
	    /**
	     * PARAMS: key uid type date
	     */

	    HashMap<String, String> dietData = new HashMap<String, String>();
	    // Requests a generated plan of type diet for the week starting at the first date in
	    // dateList, or with an empty date when the list is empty.
	    dietData.put("key", AppHelper.getProperty("APP.API.KEY"));
	    dietData.put("uid", user.getId());
	    dietData.put("type", "diet");

	    String myDate = "";

	    if (dateList != null && dateList.size() > 0) {
		myDate = dateList.get(0);
	    }

	    dietData.put("date", myDate);

	    JSONObject json = new JSONObject();
	    // This dialog is replaced when a request starts. If the device is offline it stays
	    // unshown, so the isShowing check in hideDialog skips it.
	    pDialog = new ProgressDialog(getActivity());

	    if (AppHelper.isConnectedToInternet(context)) {
		pDialog = ProgressDialog.show(getActivity(), "",
			"Making your day healthy...", true);

		// The network queue is given the context before every request.
		NetworkQueueHandler.initContext(context);
		NetworkWorker
			.authGet(
				context,
				AppHelper
					.getProperty("APP.API.MAKEDAYHEALTHY"),
				"HealthyDay",
				dietData,
				json,
				new Response.Listener<JSONObject>() {

				    @Override
				    public void onResponse(JSONObject response) {
					try {
					    Boolean apiSuccess = response
						    .getBoolean("api_success");
					    JSONArray error_reason = response
						    .getJSONArray("error_reason");

					    if (apiSuccess == true) {

						// The generated plan sits one level deeper than the weekly response: its
						// meals are under plan.plan.meal.
						JSONObject plan1 = response
							.getJSONObject("plan");

						if (!plan1.isNull("plan")) {
						    JSONObject plan = plan1
							    .getJSONObject("plan");

						    if (!plan.isNull("meal")) {

							JSONObject meals = null;
							if (plan.get("meal") instanceof JSONObject) {
							    meals = plan.getJSONObject("meal");
							}

							if (meals != null) {
							    // Add the morning water entry
							    DietModel waterModel = new DietModel();
							    waterModel
								    .setMeal(null);
							    waterModel
								    .setMealId(9);
							    waterModel
								    .setMealName("Morning Water");
							    waterModel
								    .setTimings("On waking up");

							    // Entries are written by key into the existing Global.dietPlan,
							    // water at 0 and meals from 1, replacing whatever those keys held.
							    GLOBAL_INSTANCE.dietPlan
								    .put(0,
									    waterModel);

							    // Get the Id of the
							    // meals

							    // the JSON response
							    // does not keep the
							    // key order, so
							    // collect all keys
							    // first.
							    Iterator<String> mealIds = meals
								    .keys();

							    // hold all the keys
							    // from the JSON
							    // response
							    List<String> unsorted = new ArrayList<String>();

							    while (mealIds
								    .hasNext()) {
								unsorted.add(mealIds
									.next());
							    }

							    List<String> sorted = new ArrayList<String>();

							    // Meal ids are taken in the fixed order 0, 1, 4, 2, 5, 3, and any
							    // other id is dropped. Keys 3, 0 and 2, for example, become 0, 2,
							    // 3 and are stored at keys 1, 2 and 3.
							    if (unsorted
								    .contains("0"))
								sorted.add("0");

							    if (unsorted
								    .contains("1"))
								sorted.add("1");

							    if (unsorted
								    .contains("4"))
								sorted.add("4");

							    if (unsorted
								    .contains("2"))
								sorted.add("2");

							    if (unsorted
								    .contains("5"))
								sorted.add("5");

							    if (unsorted
								    .contains("3"))
								sorted.add("3");

							    // meal ids in their
							    // fixed display order
							    mealIds = sorted
								    .iterator();

							    int index = 1;
							    while (mealIds
								    .hasNext()) {
								String id = mealIds
									.next();
								Log.i(tag,
									"Meal Id : "
										+ id);

								JSONObject mealJson = meals
									.getJSONObject(id);

								DietModel dietModel = new DietModel();
								dietModel
									.setMealId(Integer
										.parseInt(mealJson
											.getString("meal_id")));
								dietModel
									.setMealName(mealJson
										.getString("meal_name"));
								dietModel
									.setTimings(mealJson
										.getString("timings"));

								// Maps day number to that day's meal text. Days whose text is
								// empty or "null" get no entry, and setDietData reads a missing
								// entry on the first meal as no plan for that day.
								HashMap<Integer, String> meal = new HashMap<Integer, String>();

								if (!mealJson.isNull("meal")) {
								    JSONObject mealDays = mealJson
									    .getJSONObject("meal");

								    Iterator<String> dayId = mealDays
									    .keys();

								    // hold all the
								    // keys from the
								    // JSON response
								    List<String> unsortedDays = new ArrayList<String>();

								    while (dayId
									    .hasNext()) {
									unsortedDays
										.add(dayId
											.next());
								    }

								    // Day keys pass through AppHelper.asSortedList before each is
								    // parsed as an integer key.
								    List<String> sortedDays = AppHelper
									    .asSortedList(unsortedDays);

								    dayId = sortedDays
									    .iterator();

								    while (dayId
									    .hasNext()) {
									String day = dayId
										.next();

									if (mealDays
										.getString(day) != null
										&& mealDays
											.getString(
												day)
											.length() > 0
										&& !mealDays
											.getString(
												day)
											.equalsIgnoreCase(
												"null")) {
									    meal.put(
										    Integer.parseInt(day),
										    mealDays.getString(day));
									}
								    }
								}

								dietModel
									.setMeal(meal);

								GLOBAL_INSTANCE.dietPlan
									.put(index,
										dietModel);

								index++;
							    }

							} else {

							    // Runs only when "meal" holds something other than a JSON object;
							    // the first error reason, if there is one, is shown as a toast.
							    if (error_reason != null
								    && error_reason
									    .length() > 0
								    && !error_reason
									    .isNull(0)) {
								String errorMsg = error_reason
									.getJSONObject(
										0)
									.getString(
										"reason");

								if (errorMsg != null
									&& errorMsg
										.length() > 0) {
								    Toast.makeText(
									    context,
									    errorMsg,
									    Toast.LENGTH_SHORT)
									    .show();
								}
							    }
							}

						    }
						}

						// Renders again whether or not new meals were stored.
						setDietData();

					    } else {
						Log.e(tag,
							"Some error occurred"
								+ error_reason
									.toString());
					    }
					} catch (JSONException e) {
					    e.printStackTrace();
					}

					// Reached after success, a false api_success or a caught JSONException alike,
					// so the dialog is closed in each of these cases.
					notifyContentLoaded();
					hideDialog();
				    }
				}, new Response.ErrorListener() {

				    @Override
				    public void onErrorResponse(VolleyError error) {
					Log.i(tag, error.toString());

					hideDialog();
					notifyContentLoaded();
				    }
				});
	    } else {
		Toast.makeText(context,
			"Please check your internet connection.",
			Toast.LENGTH_SHORT).show();
	    }
	}
    }

    private void fetchDietData() {
	// Each fetch starts from empty Global arrays, so earlier plan and track data are gone before
	// any response arrives.
	GLOBAL_INSTANCE.dietPlan = new SparseArray<DietModel>();
	GLOBAL_INSTANCE.dietPlanNext = new SparseArray<DietModel>();
	GLOBAL_INSTANCE.dietTrack = new ArrayList<String>();

	JSONObject json = new JSONObject();
	pDialog = new ProgressDialog(getActivity());

	if (AppHelper.isConnectedToInternet(context)) {

	    // One dialog covers both requests, and the first response or error to arrive dismisses it.
	    pDialog = ProgressDialog.show(getActivity(), "",
		    "Loading diet data...", true);

	    HashMap<String, String> dietData = new HashMap<String, String>();
	    dietData.put("key", AppHelper.getProperty("APP.API.KEY"));
	    // "current" selects this week; the second request sends "next" to the same endpoint.
	    dietData.put("week", "current");
	    dietData.put("uid", user.getId());

	    NetworkQueueHandler.initContext(context);
	    NetworkWorker.authGet(context,
		    AppHelper.getProperty("APP.API.DIETPLAN"), "DietData",
		    dietData, json, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
			    try {
				Boolean apiSuccess = response
					.getBoolean("api_success");
				JSONArray error_reason = response
					.getJSONArray("error_reason");

				if (apiSuccess == true) {

				    // Meals are parsed the same way as in the make-my-day response, but they are
				    // read from plan.meal directly.
				    JSONObject plan = response
					    .getJSONObject("plan");

				    if (!plan.isNull("meal")) {

					JSONObject meals = null;

					if (plan.get("meal") instanceof JSONObject) {
					    meals = plan.getJSONObject("meal");
					}

					if (meals != null) {
					    // Add the morning water entry
					    DietModel waterModel = new DietModel();
					    waterModel.setMeal(null);
					    waterModel.setMealId(9);
					    waterModel.setMealName("Morning Water");
					    waterModel
						    .setTimings("On waking up");

					    GLOBAL_INSTANCE.dietPlan.put(0,
						    waterModel);

					    // Get the Id of the meals

					    int index = 1;

					    // the JSON response does not
					    // keep the key order, so
					    // collect all keys first.
					    Iterator<String> mealIds = meals
						    .keys();

					    // hold all the keys from the
					    // JSON response
					    List<String> unsorted = new ArrayList<String>();

					    while (mealIds.hasNext()) {
						unsorted.add(mealIds.next());
					    }

					    List<String> sorted = new ArrayList<String>();

					    if (unsorted.contains("0"))
						sorted.add("0");

					    if (unsorted.contains("1"))
						sorted.add("1");

					    if (unsorted.contains("4"))
						sorted.add("4");

					    if (unsorted.contains("2"))
						sorted.add("2");

					    if (unsorted.contains("5"))
						sorted.add("5");

					    if (unsorted.contains("3"))
						sorted.add("3");

					    // meal ids in their fixed
					    // display order
					    mealIds = sorted.iterator();

					    while (mealIds.hasNext()) {
						String id = mealIds.next();
						Log.i(tag, "Meal Id : " + id);

						JSONObject mealJson = meals
							.getJSONObject(id);

						DietModel dietModel = new DietModel();
						dietModel.setMealId(Integer
							.parseInt(mealJson
								.getString("meal_id")));
						dietModel.setMealName(mealJson
							.getString("meal_name"));
						dietModel.setTimings(mealJson
							.getString("timings"));

						HashMap<Integer, String> meal = new HashMap<Integer, String>();

						if (!mealJson.isNull("meal")) {
						    JSONObject mealDays = mealJson
							    .getJSONObject("meal");

						    Iterator<String> dayId = mealDays
							    .keys();

						    // hold all the keys from
						    // the JSON response
						    List<String> unsortedDays = new ArrayList<String>();

						    while (dayId.hasNext()) {
							unsortedDays.add(dayId
								.next());
						    }

						    List<String> sortedDays = AppHelper
							    .asSortedList(unsortedDays);

						    dayId = sortedDays.iterator();

						    while (dayId.hasNext()) {
							String day = dayId
								.next();

							if (mealDays
								.getString(day) != null
								&& mealDays.getString(
									day)
									.length() > 0
								&& !mealDays
									.getString(
										day)
									.equalsIgnoreCase(
										"null")) {
							    meal.put(Integer
								    .parseInt(day),
								    mealDays.getString(day));
							}
						    }
						}

						dietModel.setMeal(meal);
						GLOBAL_INSTANCE.dietPlan.put(
							index, dietModel);

						index++;

					    }
					}

				    }

				    // The current week's id is kept in Global.dietWeekId.
				    if (!plan.isNull("week_id")) {
					weekId = plan.getString("week_id");
					GLOBAL_INSTANCE.dietWeekId = weekId;
				    }

				    // meal_track maps a meal id to days, and each day to an object with val and
				    // meal_date. Each such object becomes one string in Global.dietTrack that
				    // joins id, day, val, meal_date and todaysDate with the same separator.
				    if (!plan.isNull("meal_track")
					    && plan.get("meal_track") instanceof JSONObject) {
					JSONObject mealTrack = plan
						.getJSONObject("meal_track");

					Iterator<String> mealIds = mealTrack
						.keys();

					while (mealIds.hasNext()) {
					    String id = mealIds.next();
					    Log.i(tag, "Meal Id : " + id);

					    JSONObject mealJson = mealTrack
						    .getJSONObject(id);

					    Iterator<String> mealDays = mealJson
						    .keys();

					    while (mealDays.hasNext()) {
						String day = mealDays.next();

						JSONObject dayJson = mealJson
							.getJSONObject(day);

						if (dayJson != null) {
						    StringBuilder sb = new StringBuilder();
						    sb.append(id);
						    sb.append("!@#");
						    sb.append(day);
						    sb.append("!@#");
						    sb.append(dayJson
							    .getString("val"));
						    sb.append("!@#");
						    sb.append(dayJson
							    .getString("meal_date"));
						    sb.append("!@#");
						    sb.append(todaysDate);

						    GLOBAL_INSTANCE.dietTrack
							    .add(sb.toString());
						}

					    }
					}

				    }

				    // setDietData runs on every successful response, so the view is rendered once
				    // for each week loaded, in whichever order the responses arrive.
				    setDietData();
				} else {
				    Log.e(tag, "Some error occurred"
					    + error_reason.toString());
				}
			    } catch (JSONException e) {
				e.printStackTrace();
			    }

			    notifyContentLoaded();
			    hideDialog();
			}
		    }, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
			    Log.i(tag, error.toString());

			    notifyContentLoaded();
			    hideDialog();
			}
		    });

	    /**
	     * Get the diet plan for next week when the date list goes past
	     * the current week.
	     */
	    if (dateList != null && dateList.size() > 7) {

		// Sent right after the current-week request without waiting for it, so both responses can
		// arrive in either order.
		HashMap<String, String> dietDataNext = new HashMap<String, String>();
		dietDataNext.put("key", AppHelper.getProperty("APP.API.KEY"));
		dietDataNext.put("week", "next");
		dietDataNext.put("uid", user.getId());

		NetworkQueueHandler.initContext(context);
		NetworkWorker.authGet(context, AppHelper
			.getProperty("APP.API.DIETPLAN"), "DietData",
			dietDataNext, json,
			new Response.Listener<JSONObject>() {

			    @Override
			    public void onResponse(JSONObject response) {
				try {
				    Boolean apiSuccess = response
					    .getBoolean("api_success");
				    JSONArray error_reason = response
					    .getJSONArray("error_reason");

				    if (apiSuccess == true) {

					JSONObject plan = response
						.getJSONObject("plan");

					if (!plan.isNull("meal")) {

					    JSONObject meals = null;

					    if (plan.get("meal") instanceof JSONObject) {
						meals = plan
							.getJSONObject("meal");
					    }

					    if (meals != null) {
						// Add the morning water entry
						DietModel waterModel = new DietModel();
						waterModel.setMeal(null);
						waterModel.setMealId(9);
						waterModel
							.setMealName("Morning Water");
						waterModel
							.setTimings("On waking up");

						// The next week uses the same layout as the current week: water at key 0,
						// meals from key 1 in the fixed id order.
						GLOBAL_INSTANCE.dietPlanNext
							.put(0, waterModel);

						// Get the Id of the meals

						int index = 1;

						// the JSON response does not
						// keep the key order, so
						// collect all keys first.
						Iterator<String> mealIds = meals
							.keys();

						// hold all the keys from
						// the JSON response
						List<String> unsorted = new ArrayList<String>();

						while (mealIds.hasNext()) {
						    unsorted.add(mealIds
							    .next());
						}

						List<String> sorted = new ArrayList<String>();

						if (unsorted.contains("0"))
						    sorted.add("0");

						if (unsorted.contains("1"))
						    sorted.add("1");

						if (unsorted.contains("4"))
						    sorted.add("4");

						if (unsorted.contains("2"))
						    sorted.add("2");

						if (unsorted.contains("5"))
						    sorted.add("5");

						if (unsorted.contains("3"))
						    sorted.add("3");

						// meal ids in their fixed
						// display order
						mealIds = sorted.iterator();

						while (mealIds.hasNext()) {
						    String id = mealIds
							    .next();

						    JSONObject mealJson = meals
							    .getJSONObject(id);

						    DietModel dietModel = new DietModel();
						    dietModel.setMealId(Integer
							    .parseInt(mealJson
								    .getString("meal_id")));
						    dietModel
							    .setMealName(mealJson
								    .getString("meal_name"));
						    dietModel
							    .setTimings(mealJson
								    .getString("timings"));

						    HashMap<Integer, String> meal = new HashMap<Integer, String>();

						    if (!mealJson.isNull("meal")) {
							JSONObject mealDays = mealJson
								.getJSONObject("meal");

							Iterator<String> dayId = mealDays
								.keys();

							// hold all the keys
							// from the JSON
							// response
							List<String> unsortedDays = new ArrayList<String>();

							while (dayId
								.hasNext()) {
							    unsortedDays
								    .add(dayId
									    .next());
							}

							List<String> sortedDays = AppHelper
								.asSortedList(unsortedDays);

							dayId = sortedDays
								.iterator();

							while (dayId
								.hasNext()) {
							    String day = dayId
								    .next();

							    if (mealDays
								    .getString(day) != null
								    && mealDays
									    .getString(
										    day)
									    .length() > 0
								    && !mealDays
									    .getString(
										    day)
									    .equalsIgnoreCase(
										    "null")) {
								meal.put(
									Integer.parseInt(day),
									mealDays.getString(day));
							    }
							}
						    }

						    dietModel
							    .setMeal(meal);

						    GLOBAL_INSTANCE.dietPlanNext
							    .put(index,
								    dietModel);

						    index++;

						}
					    }

					}

					if (!plan.isNull("week_id")) {
					    weekId = plan.getString("week_id");
					    // The next week's id goes to a separate Global field, though the shared
					    // weekId field is overwritten here too.
					    GLOBAL_INSTANCE.dietWeekIdNext = weekId;
					}

					setDietData();
				    } else {
					Log.e(tag, "Some error occurred"
						+ error_reason
							.toString());
				    }
				} catch (JSONException e) {
				    e.printStackTrace();
				}

				notifyContentLoaded();
				hideDialog();
			    }
			}, new Response.ErrorListener() {

			    @Override
			    public void onErrorResponse(VolleyError error) {
				Log.i(tag, error.toString());

				notifyContentLoaded();
				hideDialog();
			    }
			});
	    }
	} else {
	    // No request is made, and setDietData is not called, so the just-reset Global arrays stay
	    // empty.
	    Toast.makeText(context, "Please check your internet connection.",
		    Toast.LENGTH_SHORT).show();
	}

    }

    /**
     * Dismisses only a dialog that is showing, and only while its activity is present and not
     * finishing.
     */
    private void hideDialog() {
	if (pDialog != null) {
	    if (pDialog.isShowing()) {
		if (getActivity() != null && !getActivity().isFinishing()) {
		    pDialog.dismiss();
		}
	    }
	}
    }

    @Override
    public void onResume() {
	// Analytics are sent only when the activity is alive and has a tracker.
	if (getActivity() != null && !getActivity().isFinishing()) {
	    if (((BaseActivity) getActivity()).getAppTracker() != null) {
		AppHelper.sendAnalytics(((BaseActivity) getActivity())
			.getAppTracker(), getClass().getName(),
			"Diet", "On",
			"Diet Plan screen");
	    }
	}
	// The countdown stopped in onPause goes on while its panel shows.
	if (rlPlanActivate != null
		&& rlPlanActivate.getVisibility() == View.VISIBLE) {
	    // Removing first leaves a single pending tick even if one was still queued.
	    handler.removeCallbacks(runnable);
	    handler.postDelayed(runnable, 100);
	}
	super.onResume();
    }

}
