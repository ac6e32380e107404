/*
 * Lists five program rows (diet, workout, diet plus workout, diet plus workout plus coach, and
 * selected plans), all sharing one click handler. A click first checks connectivity, then records
 * one analytics event and passes the clicked row's view id to the host BaseActivity's
 * handleFragment, which decides what comes next. Offline clicks show only a toast. onCreateView
 * inflates the layout, binds the views and announces the screen through sendMessage, and onResume
 * reports the screen to analytics.
 */
package com.dorlatra.lanterio.mobile.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanterio.app.R;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMTextView;
import com.dorlatra.lanterio.mobile.android.application.BaseActivity;
import com.dorlatra.lanterio.mobile.android.helper.AppHelper;

public class LanterioProgramsFragment extends BaseFragment implements
		View.OnClickListener {

	@SuppressWarnings("unused")
	private static final String tag = "LanteRioProgramsFragment";
	private ViewGroup mRootView;
	/**
	 * Each row layout is a click target; the text and image views are that row's contents.
	 */
	private RelativeLayout rlDietOnly, rlWorkoutOnly, rlDietPlusWorkout,
			rlDietPlusWorkoutPlusCoach, rlSelectedPlansForYou;
	private LGMTextView tvDiet, tvDietRate, tvWorkout, tvWorkoutRate,
			tvDietPlusWorkout, tvDietPlusWorkoutRate,
			tvDietPlusWorkoutPlusCoach, tvDietPlusWorkoutPlusCoachRate,
			tvSelectedPlansForYou, tvSelectedPlansForYouRate;
	private ImageView ivDietPlan, ivArrowDiet, ivWorkout, ivArrowWorkout,
			ivDietPlusWorkout, ivArrowDietWorkout, ivDietPlusWorkoutPlusCoach,
			ivArrowDietPlusWorkoutPlusCoach, ivSelectedPlansForYou,
			ivArrowSelectedPlansForYou;

	@Override
	protected int getLayoutId() {
		return R.layout.lanterio_programs;
	}

	@Override
	protected void initializeComponents() {
	}

	@Override
	protected boolean loadContent() {
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = (ViewGroup) inflater.inflate(getLayoutId(), container,
				false);
		// bindViews reads mRootView, so it must follow the inflate; the screen message goes out
		// each time the view is created, including when the fragment comes back from the back
		// stack.
		bindViews();
		((BaseActivity) getActivity()).sendMessage("On",
				"LanteRio Programs screen", tag);
		return mRootView;
	}

	@Override
	protected void bindViews() {
		rlDietOnly = (RelativeLayout) mRootView.findViewById(R.id.rlDietOnly);
		ivArrowDiet = (ImageView) mRootView.findViewById(R.id.ivArrowDiet);
		ivDietPlan = (ImageView) mRootView.findViewById(R.id.ivDietPlan);
		tvDiet = (LGMTextView) mRootView.findViewById(R.id.tvDiet);
		tvDietRate = (LGMTextView) mRootView.findViewById(R.id.tvDietRate);

		rlWorkoutOnly = (RelativeLayout) mRootView
				.findViewById(R.id.rlWorkoutOnly);
		ivArrowWorkout = (ImageView) mRootView
				.findViewById(R.id.ivArrowWorkout);
		ivWorkout = (ImageView) mRootView.findViewById(R.id.ivWorkout);
		tvWorkout = (LGMTextView) mRootView.findViewById(R.id.tvWorkout);
		tvWorkoutRate = (LGMTextView) mRootView
				.findViewById(R.id.tvWorkoutRate);

		rlDietPlusWorkout = (RelativeLayout) mRootView
				.findViewById(R.id.rlDietPlusWorkout);
		ivArrowDietWorkout = (ImageView) mRootView
				.findViewById(R.id.ivArrowDietWorkout);
		ivDietPlusWorkout = (ImageView) mRootView
				.findViewById(R.id.ivDietPlusWorkout);
		tvDietPlusWorkout = (LGMTextView) mRootView
				.findViewById(R.id.tvDietPlusWorkout);
		tvDietPlusWorkoutRate = (LGMTextView) mRootView
				.findViewById(R.id.tvDietPlusWorkoutRate);

		rlDietPlusWorkoutPlusCoach = (RelativeLayout) mRootView
				.findViewById(R.id.rlDietPlusWorkoutPlusCoach);
		ivArrowDietPlusWorkoutPlusCoach = (ImageView) mRootView
				.findViewById(R.id.ivArrowDietPlusWorkoutPlusCoach);
		ivDietPlusWorkoutPlusCoach = (ImageView) mRootView
				.findViewById(R.id.ivDietPlusWorkoutPlusCoach);
		tvDietPlusWorkoutPlusCoach = (LGMTextView) mRootView
				.findViewById(R.id.tvDietPlusWorkoutPlusCoach);
		tvDietPlusWorkoutPlusCoachRate = (LGMTextView) mRootView
				.findViewById(R.id.tvDietPlusWorkoutPlusCoachRate);

		rlSelectedPlansForYou = (RelativeLayout) mRootView
				.findViewById(R.id.rlSelectedPlansForYou);
		ivArrowSelectedPlansForYou = (ImageView) mRootView
				.findViewById(R.id.ivArrowSelectedPlansForYou);
		ivSelectedPlansForYou = (ImageView) mRootView
				.findViewById(R.id.ivSelectedPlansForYou);
		tvSelectedPlansForYou = (LGMTextView) mRootView
				.findViewById(R.id.tvSelectedPlansForYou);
		tvSelectedPlansForYouRate = (LGMTextView) mRootView
				.findViewById(R.id.tvSelectedPlansForYouRate);

		// Set up click listener
		rlDietOnly.setOnClickListener(this);
		rlWorkoutOnly.setOnClickListener(this);
		rlDietPlusWorkout.setOnClickListener(this);
		rlDietPlusWorkoutPlusCoach.setOnClickListener(this);
		rlSelectedPlansForYou.setOnClickListener(this);
	}

	/**
	 * Adds nothing to outState and does not call super.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onClick(View v) {
		// Connectivity is checked first, so offline clicks send no analytics and trigger no
		// navigation.
		if (AppHelper.isConnectedToInternet(getActivity()
				.getApplicationContext()))
		{
			
			if (getActivity() != null
					&& !getActivity().isFinishing()
					&& ((BaseActivity) getActivity()).getAppTracker() != null) {
				// The event text is the same for every row; which row was chosen is not recorded
				// here, only passed on as v.getId().
				AppHelper.sendAnalytics(((BaseActivity) getActivity()).getAppTracker(), LanterioProgramsFragment.class.getName(), "LanteRio Programs", "Activity", "Selected a global plan category");
			}
			
			((BaseActivity) getActivity()).handleFragment(v.getId());
		}
		else {
			Toast.makeText(getActivity(),
					"Please check your internet connection.",
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onResume() {
		// Here super.onResume runs first, and the analytics call follows under the same activity
		// and tracker checks as onClick.
		super.onResume();
		if (getActivity() != null
				&& !getActivity().isFinishing()
				&& ((BaseActivity) getActivity()).getAppTracker() != null) {
			AppHelper.sendAnalytics(((BaseActivity) getActivity()).getAppTracker(), getClass().getName(), "LanteRio Programs", "On", "Global Programs screen");
		}
	}
}
