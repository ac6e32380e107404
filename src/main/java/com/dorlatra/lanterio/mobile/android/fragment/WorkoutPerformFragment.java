/*
 * Runs a timed workout one exercise at a time. onCreateView reads the current workout from the
 * shared Global singleton, counts the non-rest exercises and their sets, pulls out the spoken cues
 * and shows a Begin button. loadExercises then fills in the current exercise's image, focus,
 * equipment and instructions and rebuilds the exercise list. Begin starts a countdown for the set
 * plus a one-second Timer that posts timerTextView on the UI thread, and Pause/Continue keeps the
 * remaining time in global.localTime. Done and Skip add up elapsed seconds and move to the next
 * set, or through changeExercise to the next exercise; on the last set of the last exercise the
 * totals, the skip percentage and a JSON summary are posted, and the response fills Global fields
 * before the activity moves on. global.isTimerRunning is the flag that stops Begin, Continue,
 * resumeTimers and the lifecycle hooks from starting a second countdown.
 */
package com.dorlatra.lanterio.mobile.android.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.lanterio.app.R;
import com.google.gson.Gson;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMGifMovieView;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMTextView;
import com.dorlatra.lanterio.mobile.android.application.BaseActivity;
import com.dorlatra.lanterio.mobile.android.global.Global;
import com.dorlatra.lanterio.mobile.android.handler.TTSHandler;
import com.dorlatra.lanterio.mobile.android.helper.AppHelper;
import com.dorlatra.lanterio.mobile.android.model.Exercise;
import com.dorlatra.lanterio.mobile.android.model.UserModel;
import com.dorlatra.lanterio.mobile.android.model.WorkoutFeedback;
import com.dorlatra.lanterio.mobile.android.model.WorkoutModel;
import com.dorlatra.lanterio.mobile.android.model.WorkoutSummary;
import com.dorlatra.lanterio.mobile.android.network.NetworkQueueHandler;
import com.dorlatra.lanterio.mobile.android.network.NetworkWorker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkoutPerformFragment extends BaseFragment implements
		View.OnClickListener {

	/**
	 * Used both as the Log tag for network errors and as the screen label passed to sendMessage.
	 */
	private static final String tag = "WorkoutPerformFragment";
	private Context context;
	private ViewGroup mRootView;
	private Global global;
	private ArrayList<WorkoutModel> workouts = new ArrayList<WorkoutModel>();
	private ArrayList<RelativeLayout> rlExerciseList = new ArrayList<RelativeLayout>();
	private ProgressDialog pDialog;
	/**
	 * Filled only by AsyncGifTask.onPostExecute, which builds a new view after each download.
	 */
	private LGMGifMovieView gifMovieView;

	/**
	 * Replaces global.WorkoutSkipped with an empty list every time the fragment is constructed, so
	 * the skip count that later drives percentcomplete covers only this workout.
	 */
	public WorkoutPerformFragment() {
		super();
		global = Global.getInstance();
		global.WorkoutSkipped = new ArrayList<String>();
	}

	private LinearLayout llActionButtons, llSkip, llPause, llDone, llExercies,
			llInstructions;
	private Button btnBegin;
	private ImageView ivSkip, ivPause, ivDone, ivWorkoutOverview, ivExercise;
	private TextView exertimerTextView;
	private LGMTextView tvActualExerciseName, tvViewDemo, tvSkip, tvPause,
			tvDone, tvDescription, tvFocus, tvFocusValue, tvEquipment,
			tvEquipmentValue, tvInstructions, tvInstructionsValue, tvTotalTime;
	private RelativeLayout rlGifLoader;
	private View vwSep1, vwSepInstruct;
	/**
	 * The workout's exercises in order, rest entries included; currentExercisePos indexes it and
	 * runs up to its length, after which loadExercises does nothing.
	 */
	private Exercise[] exercises;
	private Exercise curExercise;
	private WorkoutModel currentWorkout = new WorkoutModel();
	/**
	 * Holds one slot per non-rest exercise plus two; changeExercise fills them in order, so the
	 * last two slots stay null when every exercise is completed.
	 */
	private WorkoutSummary[] workoutSummarys = null;
	private AppHelper.CounterClass localTimer, globalTimer;
	/**
	 * Both are in milliseconds: localTime is what is left of the current set, and globalTime
	 * starts at the workout's settings time and drops by one set length each time the countdown
	 * reaches 00:00.
	 */
	private long localTime, globalTime;
	private String curCountDownTimer;
	private Timer myTimer;
	private WorkoutFeedback workoutFeedback = new WorkoutFeedback();
	private TTSHandler ttsHandler;
	/**
	 * Spoken cues copied from the workout's audio data sequence; curTTSMessage is the next index
	 * speak() will use, so each cue is spoken at most once.
	 */
	private String[] ttsMessages;
	/**
	 * For a multi-set exercise curSetValue runs one ahead of the set on screen: with 3 sets
	 * loadExercises leaves it at 2 for the first set, loadNextSet raises it to 3 and then 4, and
	 * the Done after that finds 4 above 3 and moves to the next exercise. For a single-set
	 * exercise it stays 1.
	 */
	private int currentExercisePos = 0, currentRepeatPos = 1,
			currentSummaryPos = 0, curTTSMessage = 0, totalSeconds = 0,
			curSetValue = 1;
	private boolean hasMultipleSets = false;
	/**
	 * totalTimeTaken is in seconds and grows only on Done or Skip of a non-rest exercise; the two
	 * WithoutRest counts are set once in onCreateView, and setsWithoutRest is the denominator of
	 * percentcomplete.
	 */
	private int totalTimeTaken = 0, exercisesWithoutRest = 0, setsWithoutRest = 0;

	/**
	 * Analytics are sent only while an activity exists, is not finishing and has a tracker;
	 * resumeTimers then restarts a countdown that onPause stopped.
	 */
	@Override
	public void onResume() {
		if (this.getActivity() != null && !this.getActivity().isFinishing()) {
			if (((BaseActivity) this.getActivity()).getAppTracker() != null)
				AppHelper.sendAnalytics(
						((BaseActivity) this.getActivity()).getAppTracker(),
						this.getClass().getName(), "Workout",
						"On", "Workout Perform screen");
		}
		super.onResume();
		resumeTimers();
	}

	/**
	 * pauseTimers saves the remaining time to global.localTime, which is the value onResume
	 * restarts from.
	 */
	@Override
	public void onPause() {
		super.onPause();
		pauseTimers();
	}

	/**
	 * Cancelling myTimer stops the one-second TimerTask from posting timerTextView after the views
	 * are gone; pauseTimers runs before that so the remaining time is saved.
	 */
	@Override
	public void onDestroyView() {
		if (ttsHandler != null) {
			ttsHandler.speakWords("");
		}
		pauseTimers();
		if (myTimer != null)
			myTimer.cancel();
		super.onDestroyView();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.workout_perform;
	}

	@Override
	protected void initializeComponents() {
	}

	/**
	 * loadExercises runs only while global.isContentLoaded is false, and the flag is set before
	 * the call. loadExercises reads exercises, which onCreateView assigns, so the view must
	 * already be created. Always returns false.
	 */
	@Override
	protected boolean loadContent() {
		if (!global.isContentLoaded) {
			global.isContentLoaded = true;
			loadExercises();
		}

		return false;
	}

	/**
	 * Looks everything up in mRootView, so it must run after inflation. Only Begin, Skip, Pause
	 * and Done get this fragment as click listener, and onClick tells them apart by identity.
	 */
	@Override
	protected void bindViews() {
		btnBegin = (Button) mRootView.findViewById(R.id.btnBegin);
		exertimerTextView = (TextView) mRootView
				.findViewById(R.id.exertimerTextView);
		tvViewDemo = (LGMTextView) mRootView.findViewById(R.id.tvViewDemo);
		tvActualExerciseName = (LGMTextView) mRootView
				.findViewById(R.id.tvActualExerciseName);
		ivExercise = (ImageView) mRootView.findViewById(R.id.ivExercise);
		rlGifLoader = (RelativeLayout) mRootView
				.findViewById(R.id.rlGifLoader);
		vwSep1 = (View) mRootView.findViewById(R.id.vwSep1);
		llActionButtons = (LinearLayout) mRootView
				.findViewById(R.id.llActionButtons);

		llSkip = (LinearLayout) mRootView.findViewById(R.id.llSkip);
		ivSkip = (ImageView) mRootView.findViewById(R.id.ivSkip);
		tvSkip = (LGMTextView) mRootView.findViewById(R.id.tvSkip);

		llPause = (LinearLayout) mRootView.findViewById(R.id.llPause);
		ivPause = (ImageView) mRootView.findViewById(R.id.ivPause);
		tvPause = (LGMTextView) mRootView.findViewById(R.id.tvPause);

		llDone = (LinearLayout) mRootView.findViewById(R.id.llDone);
		ivDone = (ImageView) mRootView.findViewById(R.id.ivDone);
		tvDone = (LGMTextView) mRootView.findViewById(R.id.tvDone);

		tvDescription = (LGMTextView) mRootView
				.findViewById(R.id.tvDescription);
		tvFocus = (LGMTextView) mRootView.findViewById(R.id.tvFocus);
		tvFocusValue = (LGMTextView) mRootView.findViewById(R.id.tvFocusValue);
		tvEquipment = (LGMTextView) mRootView.findViewById(R.id.tvEquipment);
		tvEquipmentValue = (LGMTextView) mRootView
				.findViewById(R.id.tvEquipmentValue);
		vwSepInstruct = (View) mRootView.findViewById(R.id.vwSepInstruct);
		llInstructions = (LinearLayout) mRootView
				.findViewById(R.id.llInstructions);
		tvInstructions = (LGMTextView) mRootView
				.findViewById(R.id.tvInstructions);
		tvInstructionsValue = (LGMTextView) mRootView
				.findViewById(R.id.tvInstructionsValue);

		tvTotalTime = (LGMTextView) mRootView.findViewById(R.id.tvTotalTime);
		ivWorkoutOverview = (ImageView) mRootView
				.findViewById(R.id.ivWorkoutOverview);
		llExercies = (LinearLayout) mRootView.findViewById(R.id.llExercies);

		btnBegin.setOnClickListener(this);
		llSkip.setOnClickListener(this);
		llPause.setOnClickListener(this);
		llDone.setOnClickListener(this);

	}

	/**
	 * Reads global.curWorkout rather than fragment arguments, so the workout must be placed in
	 * Global before this fragment is shown.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mRootView = (ViewGroup) inflater.inflate(getLayoutId(), container,
				false);
		bindViews();
		this.context = this.getActivity();
		this.global = Global.getInstance();
		ttsHandler = ((BaseActivity) this.getActivity()).getTtsHandler();
		// Cleared so the first Begin press creates and starts a countdown.
		global.isTimerRunning = false;

		((BaseActivity) context).sendMessage("On",
				"Workout Perform screen", tag);

		currentWorkout = global.curWorkout;
		exercises = currentWorkout.getExercise();

		// A rest is recognised only by the name rest, in any case. With A of 3 sets, then Rest,
		// then B of 2 sets, exercisesWithoutRest is 2 and setsWithoutRest is 5. A set value that
		// is not a number makes parseInt throw here.
		if (exercises != null && exercises.length > 0) {
			for (Exercise exe : exercises) {
				if (!exe.getExerciseName().equalsIgnoreCase("rest")) {
					exercisesWithoutRest += 1;
					setsWithoutRest += Integer.parseInt(exe.getSetValue());
				}
			}
		}

		workoutSummarys = new WorkoutSummary[exercisesWithoutRest + 2];
		// An entry whose getString fails is left null in ttsMessages.
		ttsMessages = new String[currentWorkout.getAudioDataSequence().length()];

		for (int i = 0; i < currentWorkout.getAudioDataSequence().length(); i++) {
			try {
				ttsMessages[i] = currentWorkout.getAudioDataSequence()
						.getString(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Speaks cue 0 as soon as the screen is built; each Begin press then speaks the next cue.
		speak();

		// Settings time is in seconds, so 1800 becomes 1800000 ms for formatTime.
		globalTime = Long.parseLong(currentWorkout.getSettingsTime()) * 1000;

		tvTotalTime.setText("Total time : "
				+ AppHelper.formatTime(globalTime)
				+ " minutes.");
		// Only Begin is offered until the user starts the first exercise.
		llActionButtons.setVisibility(View.GONE);
		btnBegin.setVisibility(View.VISIBLE);

		return mRootView;
	}

	/**
	 * Keeps the text before the first pipe, then up to two more segments that each run from a hash
	 * to the next pipe, joined with pipes. For Warm up|x#Go now|y#Breathe|z the result is Warm
	 * up|Go now|Breathe. Each message needs a pipe, because substring(0, -1) throws when indexOf
	 * finds none. The index advances even when nothing is spoken, and once past the last cue the
	 * call does nothing.
	 */
	private void speak() {
		if (curTTSMessage < ttsMessages.length) {
			String oldMessage = ttsMessages[curTTSMessage];
			String newMessage = "";

			int index = 0, pipePos = 0, hashPos = 0;

			pipePos = oldMessage.indexOf("|");
			newMessage = oldMessage.substring(0, pipePos);

			hashPos = oldMessage.indexOf("#");

			if (hashPos != -1) {
				// pipePos is now relative to hashPos, which is why hashPos is added back when the
				// segment is cut.
				pipePos = oldMessage.substring(hashPos).indexOf("|");

				if (pipePos != -1) {
					newMessage += ("|" + oldMessage.substring(hashPos + 1,
							pipePos + hashPos));

					index += (pipePos + hashPos);

					// index is the absolute position of the pipe that ends the second segment;
					// adding the relative hash position makes it the absolute position of the next
					// hash.
					hashPos = oldMessage.substring(index).indexOf("#");

					index += hashPos;

					if (hashPos != -1) {
						pipePos = oldMessage.substring(index).indexOf("|");

						if (pipePos != -1) {
							newMessage += ("|" + oldMessage.substring(
									index + 1, pipePos + index));
						}
					}
				}
			}

			if (ttsHandler != null && newMessage != null
					&& newMessage.length() > 0) {
				ttsHandler.speakWords(newMessage);
			}

			curTTSMessage += 1;
		}

	}

	/**
	 * Resets the display to the full set length (sttm 45 shows 45000 ms formatted) and moves
	 * curSetValue on by one. The countdown is not started here: the user presses Begin, whose
	 * handler builds and starts its own counter because the Done or Skip handler has already
	 * cleared global.isTimerRunning.
	 */
	private void loadNextSet() {
		localTime = (Integer.parseInt(curExercise.getSttm())) * 1000;
		localTimer = new AppHelper.CounterClass(localTime, 1000, exertimerTextView);
		exertimerTextView.setText(AppHelper.formatTime((Long.parseLong(curExercise
				.getSttm())) * 1000));
		curSetValue += 1;
	}

	private void loadExercises() {

		// Once currentExercisePos reaches the end, nothing is redrawn and the last exercise stays
		// on screen.
		if (exercises.length > 0 && currentExercisePos < exercises.length) {
			curExercise = exercises[currentExercisePos];

			try {
				// Clears Glide's memory cache before each new image; any failure is only printed.
				Glide.get(getActivity()).clearMemory(); 
			} catch (Exception e) {
			e.printStackTrace();
			}
			curSetValue = 1;

			// The list is rebuilt here so its highlight follows currentExercisePos.
			addExercises();

			// if it is not a rest
			if (!curExercise.getExerciseName().equalsIgnoreCase("rest")) {
				tvActualExerciseName.setVisibility(View.VISIBLE);
				tvActualExerciseName.setText(curExercise.getExerciseName());
				// A new ImageView 200 dp high replaces whatever the container held, so each
				// exercise gets its own Glide target.
				rlGifLoader.removeAllViews();

				final ImageView imageView = new ImageView(getActivity());
				RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT,
						(int) AppHelper.convertDpToPixel(200, context));
				imageView.setLayoutParams(rlp);
				imageView.setPadding(0, 0, 0,0);
				rlGifLoader.addView(imageView);

				if (curExercise.getExerciseName().equalsIgnoreCase(
						"Full Body Stretch")) {
					// This one exercise loads from an app resource URI instead of from its image
					// list.
					Uri uri = Uri.parse("android.resource://"
							+ getActivity().getPackageName() + "/2131099649");

					Glide.with(this).load(uri.toString())
							.into(new GlideDrawableImageViewTarget(imageView) {
								@Override
								public void onResourceReady(
										GlideDrawable resource,
										GlideAnimation<? super GlideDrawable> animation) {
									// invalidate asks the view to redraw once the drawable is set.
									super.onResourceReady(resource, animation);
									imageView.invalidate();
								}
							});
				} else {
					Glide.with(this)
							.load(curExercise.getImages()[0])
							.into(new GlideDrawableImageViewTarget(imageView) {
								@Override
								public void onResourceReady(
										GlideDrawable resource,
										GlideAnimation<? super GlideDrawable> animation) {
									super.onResourceReady(resource, animation);
									imageView.invalidate();
								}
							});
				}

				// The still thumbnail is loaded into ivExercise as well. getImages()[0] is read
				// for rest entries too, so every exercise needs at least one image.
				AppHelper.loadSliderThumbnail(getActivity(), ivExercise,
						curExercise.getImages()[0]);
				// The first exercise waits for Begin and shows its still image; later ones start
				// automatically below, so they show the animated view at once.
				if (currentExercisePos != 0) {
					rlGifLoader.setVisibility(View.VISIBLE);
					ivExercise.setVisibility(View.GONE);
				} else {
					rlGifLoader.setVisibility(View.GONE);
					ivExercise.setVisibility(View.VISIBLE);
				}
			} else {
				tvActualExerciseName.setVisibility(View.GONE);
				rlGifLoader.setVisibility(View.GONE);
				ivExercise.setVisibility(View.VISIBLE);
				AppHelper.loadSliderThumbnail(getActivity(), ivExercise,
						curExercise.getImages()[0]);
			}

			tvFocusValue.setText(WordUtils
					.capitalizeFully(curExercise.getBodyPart()));
			tvEquipmentValue.setText(WordUtils
					.capitalizeFully(curExercise.getEquipment()));

			// Instructions are hidden when null, empty, or the literal text none or null in any
			// case.
			if (curExercise.getInstructions() != null
					&& curExercise.getInstructions().length() > 0
					&& !curExercise.getInstructions().equalsIgnoreCase("none")&&!curExercise.getInstructions().equalsIgnoreCase("null")) {
				vwSepInstruct.setVisibility(View.VISIBLE);
				llInstructions.setVisibility(View.VISIBLE);
				tvInstructionsValue.setText(curExercise.getInstructions());
			} else {
				vwSepInstruct.setVisibility(View.GONE);
				llInstructions.setVisibility(View.GONE);
			}

			// Moving curSetValue to 2 here is what makes the set count in the Done and Skip
			// handler come out right, as traced at the field.
			if (Integer.parseInt(curExercise.getSetValue()) > 1) {
				hasMultipleSets = true;
				curSetValue += 1;
			} else {
				hasMultipleSets = false;
			}

			// Every exercise after the first starts through a simulated Begin click, which also
			// speaks the next cue.
			if (currentExercisePos != 0)
				btnBegin.performClick();
		}
	}

	@Override
	public void onClick(View v) {

		// Begin can be pressed while a countdown runs; only the views change then, since the
		// timers are built only when global.isTimerRunning is false.
		if (v == btnBegin) {
			speak();
			llActionButtons.setVisibility(View.VISIBLE);
			if (curExercise != null
					&& curExercise.getExerciseName() != null
					&& !curExercise.getExerciseName()
							.equalsIgnoreCase("rest")) {
				rlGifLoader.setVisibility(View.VISIBLE);
				ivExercise.setVisibility(View.GONE);
			} else {
				rlGifLoader.setVisibility(View.GONE);
				ivExercise.setVisibility(View.VISIBLE);
			}
			btnBegin.setVisibility(View.INVISIBLE);
			exertimerTextView.setVisibility(View.VISIBLE);

			if (!global.isTimerRunning) {
				localTime = (Integer.parseInt(curExercise.getSttm())) * 1000;
				localTimer = new AppHelper.CounterClass(localTime, 1000, exertimerTextView);

				if (!curExercise.getExerciseName().equalsIgnoreCase("rest")) {
					if (Integer.parseInt(curExercise.getSetValue()) > 1) {
						tvViewDemo.setText("Perform "
								+ curExercise.getSetValue() + " sets of "
								+ curExercise.getExerciseName());
					} else {
						tvViewDemo.setText("Perform "
								+ curExercise.getSetValue() + " set of "
								+ curExercise.getExerciseName());
					}
				} else {
					// A rest shows a preview of the following exercise; a rest at the end of the
					// list leaves the previous text.
					if (currentExercisePos + 1 < exercises.length
							&& exercises[currentExercisePos + 1] != null) {
						tvViewDemo.setText("Next exercise : "
								+ exercises[currentExercisePos + 1]
										.getExerciseName() + ", Set(s) : "
								+ exercises[currentExercisePos + 1]
										.getSetValue());
					}
				}

				exertimerTextView.setText(AppHelper.formatTime((Long.parseLong(curExercise
						.getSttm())) * 1000));
				// Any earlier Timer is cancelled so only one task polls timerTextView. The task
				// runs on a background thread and hands the check to the UI thread each second,
				// and only while an activity is present and not finishing.
				if (myTimer != null)
					myTimer.cancel();
				myTimer = new Timer();
				myTimer.schedule(new TimerTask() {
					public void run() {
						if (getActivity() != null
								&& !getActivity().isFinishing()) {
							getActivity().runOnUiThread(timerTextView);
						}
					}
				}, 0, 1000);

				localTimer.start();
				global.isTimerRunning = true;
			}
		} else if (v == llPause) {
			// The Pause label's text doubles as the paused state: it reads Pause while running and
			// Continue while paused, and pauseTimers and resumeTimers check it too.
			if (tvPause.getText().toString().equalsIgnoreCase("pause")) {
				if (global.isTimerRunning) {
					global.isTimerRunning = false;
					if (localTimer != null)
						localTimer.cancel();

					// The remaining time is parsed back from the display; when the display shows
					// 00:00, the value already in global.localTime is kept.
					if (!exertimerTextView.getText().toString()
							.equalsIgnoreCase("00:00")) {
						localTime = AppHelper.toTimeInMillis(exertimerTextView
								.getText().toString());
						global.localTime = localTime;
					}

					exertimerTextView.removeCallbacks(timerTextView);
					rlGifLoader.setVisibility(View.GONE);
					ivExercise.setVisibility(View.VISIBLE);
					tvPause.setText("Continue");
					ivPause.setImageDrawable(getActivity().getResources()
							.getDrawable(R.drawable.play_icon));
				}
			} else {
				// Continuing builds a fresh counter from global.localTime, the value saved when
				// pausing.
				if (!global.isTimerRunning) {
					localTime = global.localTime;
					localTimer = new AppHelper.CounterClass(localTime, 1000,
							exertimerTextView);

					localTimer.start();
					global.isTimerRunning = true;

					if (!curExercise.getExerciseName()
							.equalsIgnoreCase("rest")) {
						rlGifLoader.setVisibility(View.VISIBLE);
						ivExercise.setVisibility(View.GONE);
					} else {
						rlGifLoader.setVisibility(View.GONE);
						ivExercise.setVisibility(View.VISIBLE);
					}
					tvPause.setText("Pause");
					ivPause.setImageDrawable(getActivity().getResources()
							.getDrawable(R.drawable.pause_icon));
				}
			}
		} else if (v == llDone || v == llSkip) {

			// Only the last set of the last exercise posts the workout feedback.
			boolean isLastSet = currentExercisePos+1 == exercises.length
					&& (!hasMultipleSets || curSetValue > Integer.parseInt(curExercise.getSetValue()));
			if (isLastSet && !AppHelper.isConnectedToInternet(context)) {
				Toast.makeText(context,
						"Please check your internet connection.",
						Toast.LENGTH_SHORT).show();
				// Returns before anything is recorded, so pressing Done or Skip again once back
				// online retries the post.
				return;
			}

			// A skip is logged as a small JSON object holding the exercise id and curSetValue, and
			// the list size is the skip count. Rest entries are neither logged nor timed.
			if (v == llSkip && !curExercise.getExerciseName().equalsIgnoreCase("Rest")) {
				global.WorkoutSkipped.add("{\"eid\":" + curExercise.getEid()
						+ ",\"set\":" + curSetValue + "}");
				long timeLeft = AppHelper.toTimeInMillis(exertimerTextView
						.getText().toString()) / 1000;
				// Elapsed seconds are the set length minus what the display shows: sttm 60 with
				// 00:20 left adds 40.
				totalTimeTaken += (Long.parseLong(curExercise.getSttm()) - timeLeft);
			}

			if (v == llDone && !curExercise.getExerciseName().equalsIgnoreCase("Rest")) {
				long timeLeft = AppHelper.toTimeInMillis(exertimerTextView
						.getText().toString()) / 1000;
				totalTimeTaken += (Long.parseLong(curExercise.getSttm()) - timeLeft);
			}

			// After the post, execution still falls through to changeExercise, which moves
			// currentExercisePos past the end, and loadExercises then does nothing.
			if (isLastSet) {
				// Needs global.user to be set, since its id is sent as uid.
				UserModel u = global.user;

				Map<String, String> ps = new HashMap<String, String>();
				ps.put("key", AppHelper.getProperty("APP.API.KEY"));
				ps.put("uid", u.getId());
				ps.put("edate", currentWorkout.getDate());
				ps.put("workouttime", totalTimeTaken + "");
				ps.put("workout_id", currentWorkout.getWorkoutId());
				// Skips are counted per set, so the share is of all sets. The value is worked out
				// in integer math before it becomes a float. With 7 sets and 3 skips it is
				// (4*100)/7 = 57, not 57.14. It stays 100 when nothing was skipped.
				float percentage = 100;
				if (global.WorkoutSkipped != null
						&& global.WorkoutSkipped.size() > 0)
					percentage = (setsWithoutRest - global.WorkoutSkipped
							.size())
							* 100 / setsWithoutRest;
				ps.put("percentcomplete", percentage + "");
				// Also stored in Global, truncated to int, together with the total seconds.
				global.woPercentage = (int) percentage;
				global.woTotalTime = totalTimeTaken;

				Gson g = new Gson();
				String wks = "";
				// If Gson fails, wks stays empty and the workoutsummary parameter is left out
				// rather than sent empty.
				if (workoutSummarys != null && workoutSummarys.length > 0) {
					try {
						wks = g.toJson(workoutSummarys,
								workoutSummarys.getClass());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (wks != null && wks.length() > 0) {
					ps.put("workoutsummary", wks);
				}

				// Cleared before posting, so a failed or partial response leaves no text from an
				// earlier workout.
				global.feedbackText = "";
				global.shareFriendText = "";

				// The body stays empty; every value travels in the ps map.
				JSONObject json = new JSONObject();

				// progress bar
				pDialog = ProgressDialog.show(context, "",
						"Saving workout data...", true);
				((BaseActivity) context).sendMessage("Activity",
						"Completing workout and saving data", tag);

				NetworkQueueHandler.initContext(context);
				NetworkWorker.authPost(
						context,
						AppHelper.getProperty("APP.API.WORKOUTFEEDBACK"),
						"WorkoutFeedback",
						ps,
						json,
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject myResponse) {

								// The progress dialog is closed first in both listeners. The
								// response must carry api_success and an error_reason array; if
								// either is missing the JSON call throws, the catch skips every
								// field below, and the screen still moves on.
								hideDialog();

								try {
									Boolean apiSuccess = myResponse
											.getBoolean("api_success");
									myResponse.getJSONArray("error_reason");

									if (apiSuccess) {
										// if we have ratingID set it
										if (!myResponse.isNull("rating_id")) {
											global.ratingId = myResponse
													.getInt("rating_id");
										}
										
										if (!myResponse.isNull("ratingId")) {
											global.ratingId = myResponse
													.getInt("ratingId");
										}

										// feedback?
										if (!myResponse.isNull("feedback_text")) {
											String f = myResponse
													.getString("feedback_text");

											// A literal null string counts as no text, the same
											// rule used for instructions.
											if (f != null && f.length() > 0&&!f.equalsIgnoreCase("null")) {
												global.feedbackText = f;
											}
										}

										// share a friend?
										if (!myResponse
												.isNull("share_friend_text")) {
											String s = myResponse
													.getString("share_friend_text");

											if (s != null && s.length() > 0&&!s.equalsIgnoreCase("null")) {
												global.shareFriendText = s;
											}
										}
										
										// share?
										if (!myResponse
												.isNull("share_text") && !myResponse
												.isNull("notification_text")) {
											final String shareText = myResponse
													.getString("share_text");
											final String notificationText = myResponse
													.getString("notification_text");

											if (shareText != null && shareText.length() > 0&&!shareText.equalsIgnoreCase("null") && 
													notificationText != null && notificationText.length() > 0&&!notificationText.equalsIgnoreCase("null")) {
												AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
														context);

												// set title
												alertDialogBuilder
														.setTitle("LanteRio");

												// set dialog message
												global.shareText = shareText;
												alertDialogBuilder
														.setMessage(notificationText)
														.setCancelable(false)
														.setPositiveButton(
																"Share",
																new DialogInterface.OnClickListener() {
																	public void onClick(
																			DialogInterface dialog,
																			int id) {
																		AppHelper.shareOnIntent(
																				context,
																				shareText);
																		dialog.cancel();
																	}
																})
														.setNegativeButton(
																"No Thanks",
																new DialogInterface.OnClickListener() {
																	public void onClick(
																			DialogInterface dialog,
																			int id) {
																		dialog.cancel();
																	}
																});

												// create alert dialog
												AlertDialog alertDialog = alertDialogBuilder
														.create();

												// show it
												alertDialog.show();
											}
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}

								System.gc();
								// A screen the user has already left has no activity to move on.
								if (WorkoutPerformFragment.this.getActivity() != null)
									((BaseActivity) WorkoutPerformFragment.this
											.getActivity())
											.handleFragment(llDone.getId());
							}
						}, new Response.ErrorListener() {

							// On a network error only the dialog is hidden: there is no navigation
							// and no message.
							@Override
							public void onErrorResponse(VolleyError error) {
								Log.i(tag, error.toString());
								hideDialog();
							}
						});
			}

			// After each Done or Skip the running countdown is cancelled, Begin comes back, the
			// display is reset to 00:00, and the total label shows totalTimeTaken seconds as a
			// time.
			if (global.isTimerRunning) {
				exertimerTextView.removeCallbacks(timerTextView);
				llActionButtons.setVisibility(View.GONE);

				tvPause.setText("Pause");
				ivPause.setImageDrawable(getActivity().getResources()
						.getDrawable(R.drawable.pause_icon));

				if (!curExercise.getExerciseName().equalsIgnoreCase("rest")) {
					rlGifLoader.setVisibility(View.VISIBLE);
					ivExercise.setVisibility(View.GONE);
				} else {
					rlGifLoader.setVisibility(View.GONE);
					ivExercise.setVisibility(View.VISIBLE);
				}
				btnBegin.setVisibility(View.VISIBLE);
				exertimerTextView.setVisibility(View.INVISIBLE);
				exertimerTextView.setText("00:00");
				localTimer.cancel();
				global.isTimerRunning = false;

				tvTotalTime.setText("Total Time: "
						+ AppHelper.formatTime(totalTimeTaken * 1000));
			} else {
				// When nothing was running, for example Done while paused, only the Pause label
				// and icon are restored.
				tvPause.setText("Pause");
				ivPause.setImageDrawable(getActivity().getResources()
						.getDrawable(R.drawable.pause_icon));
			}

			// hasMultipleSets with curSetValue still within the set count means another set
			// follows. Otherwise the summary is recorded and the next exercise loads, which for
			// any exercise but the first also begins it.
			if (hasMultipleSets) {
				if (curSetValue <= Integer.parseInt(curExercise.getSetValue())) {
					loadNextSet();
				} else {
					tvViewDemo
							.setText("Please view the demo for the upcoming exercise");
					changeExercise();
				}
			} else {
				tvViewDemo
						.setText("Please view the demo for the upcoming exercise");
				changeExercise();
			}
		}
	}

	/**
	 * Acts only while the label reads Pause, so a countdown the user paused keeps its saved time,
	 * and never while the display reads BEGIN. If the display can't be parsed, localTime falls
	 * back to global.localTime.
	 */
	public void pauseTimers() {
		if (tvPause.getText().toString().equalsIgnoreCase("pause")
				&& !exertimerTextView.getText().toString()
						.equalsIgnoreCase("BEGIN")) {
			if (global.isTimerRunning) {
				global.isTimerRunning = false;

				if (localTimer != null)
					localTimer.cancel();

				if (!exertimerTextView.getText().toString()
						.equalsIgnoreCase("00:00")) {
					try {
					localTime = AppHelper.toTimeInMillis(exertimerTextView
							.getText().toString());
					global.localTime = localTime;
					} catch (Exception e) {
						localTime = global.localTime;
					}
				}

				exertimerTextView.removeCallbacks(timerTextView);
			}
		}
	}

	/**
	 * Uses the same label check as pauseTimers, so coming back to the screen does not restart a
	 * countdown the user paused, nor one that has already run down to 00:00.
	 */
	public void resumeTimers() {
		if (tvPause.getText().toString().equalsIgnoreCase("pause")
				&& !exertimerTextView.getText().toString()
						.equalsIgnoreCase("BEGIN")
				&& !exertimerTextView.getText().toString()
						.equalsIgnoreCase("00:00")) {
			if (!global.isTimerRunning) {
				localTime = global.localTime;
				localTimer = new AppHelper.CounterClass(localTime, 1000, exertimerTextView);

				localTimer.start();
				global.isTimerRunning = true;
			}
		}
	}

	/**
	 * Polled once a second by myTimer. When the countdown shows 00:00 and the user has not paused,
	 * pauseTimers stops it and keeps the saved time, since the display is 00:00. One set length,
	 * sttm seconds, is then taken off globalTime.
	 */
	private Runnable timerTextView = new Runnable() {
		public void run() {
			if (exertimerTextView.getText().toString()
					.equalsIgnoreCase("00:00")
					&& tvPause.getText().toString().equalsIgnoreCase("pause")) {
				pauseTimers();
				globalTime = globalTime
						- (Long.parseLong(curExercise.getSttm()) * 1000);
				tvTotalTime.setText("Total Time: "
						+ AppHelper.formatTime(totalTimeTaken * 1000));
			}
		}
	};

	/**
	 * A non-rest exercise adds one summary with its id and full set count, and the length check
	 * keeps the index within the array. The position then advances and loadExercises draws the
	 * next entry; past the end it does nothing.
	 */
	public void changeExercise() {
		if (!curExercise.getExerciseName().equalsIgnoreCase("Rest")) {
			if (currentSummaryPos < workoutSummarys.length) {
				WorkoutSummary ws = new WorkoutSummary();
				ws.setEid(curExercise.getEid());
				ws.setSet(curExercise.getSetValue());
				workoutSummarys[currentSummaryPos] = ws;
				currentSummaryPos += 1;
			}
		}

		currentExercisePos += 1;
		loadExercises();
	}

	/**
	 * Clears and rebuilds the whole list each time. Rest entries, and entries missing a name or
	 * set value, are left out. The row whose index in exercises equals currentExercisePos gets a
	 * highlight bar and highlight text colour; since that index counts rests, no row is
	 * highlighted while a rest is current.
	 */
	private void addExercises() {
		if (exercises.length <= 0 || currentExercisePos >= exercises.length)
			return;

		if (llExercies != null && llExercies.getChildCount() > 0) {
			llExercies.removeAllViews();
		}

		for (int i = 0; i < exercises.length; i++) {
			Exercise e = exercises[i];

			if (e == null || e.getExerciseName() == null || e.getSetValue() == null) {
				continue;
			}

			if (e.getExerciseName().equalsIgnoreCase("rest")) {
				// don't add rest exercises
				continue;
			}

			RelativeLayout rl = new RelativeLayout(getActivity());
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			rl.setLayoutParams(rlp);
			rl.setBackgroundColor(Color.parseColor("#F3F3F4"));

			View v = new View(getActivity());
			RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(
					(int) AppHelper.convertDpToPixel(5, getActivity()),
					(int) AppHelper.convertDpToPixel(30, getActivity()));
			rlp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			v.setLayoutParams(rlp1);

			if (i == currentExercisePos) {
				v.setBackgroundColor(Color.parseColor("#F47616"));
			} else {
				v.setBackgroundColor(Color.parseColor("#F3F3F4"));
			}
			rl.addView(v);

			TextView tv2 = new TextView(getActivity());
			RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rlp2.addRule(RelativeLayout.CENTER_VERTICAL);
			rlp2.rightMargin = (int) AppHelper.convertDpToPixel(10, getActivity());
			rlp2.leftMargin = (int) AppHelper.convertDpToPixel(5, getActivity());
			tv2.setLayoutParams(rlp2);
			// An id is set so the name label can be placed LEFT_OF this set label; i + 200 gives
			// each row's label a different id.
			tv2.setId(i + 200);

			// The set count reads 1 set, or 3 sets for a value of 3.
			if (Integer.parseInt(e.getSetValue()) > 1) {
				tv2.setText(e.getSetValue() + " sets");
			} else {
				tv2.setText(e.getSetValue() + " set");
			}

			if (i == currentExercisePos) {
				tv2.setTextColor(Color.parseColor("#F47616"));
			} else {
				tv2.setTextColor(Color.parseColor("#B6B6B6"));
			}
			rl.addView(tv2);

			TextView tv = new TextView(getActivity());
			RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			rlp3.addRule(RelativeLayout.RIGHT_OF, v.getId());
			rlp3.addRule(RelativeLayout.LEFT_OF, tv2.getId());
			rlp3.addRule(RelativeLayout.CENTER_VERTICAL);
			rlp3.leftMargin = (int) AppHelper.convertDpToPixel(10, getActivity());
			tv.setLayoutParams(rlp3);
			tv.setGravity(Gravity.START);
			tv.setEllipsize(TextUtils.TruncateAt.END);
			tv.setSingleLine();
			tv.setText(e.getExerciseName());

			if (i == currentExercisePos) {
				tv.setTextColor(Color.parseColor("#F47616"));
			} else {
				tv.setTextColor(Color.parseColor("#B6B6B6"));
			}
			rl.addView(tv);

			View v2 = new View(getActivity());
			RelativeLayout.LayoutParams rlp4 = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT,
					(int) AppHelper.convertDpToPixel(1, getActivity()));
			rlp4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			v2.setLayoutParams(rlp4);
			v2.setBackgroundColor(Color.parseColor("#FFFFFF"));

			rl.addView(v2);
			llExercies.addView(rl);
		}
	}

	/**
	 * Copies the URL's content into somefile.gif in the application directory, in 1024-byte chunks
	 * through an 8192-byte buffer, so each download replaces the last. Errors are printed and not
	 * passed to the caller, which then opens whatever file is there.
	 */
	private void downloadGif(String movie) {

		try {
			URL url = new URL(movie);

			URLConnection conection = url.openConnection();
			conection.connect();

			conection.getContentLength();

			// download the file
			InputStream input = new BufferedInputStream(url.openStream(), 8192);

			OutputStream output = new FileOutputStream(
					AppHelper.getApplicationDirectory(getActivity())
							+ "/somefile.gif");

			byte data[] = new byte[1024];
			long total = 0;
			int count = 0;

			while ((count = input.read(data)) != -1) {
				total += count;
				output.write(data, 0, count);
			}

			output.flush();
			output.close();
			input.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs downloadGif off the UI thread. Before it, the container is emptied on the UI thread;
	 * after it, a new LGMGifMovieView is added and fed the downloaded file as a stream.
	 */
	private class AsyncGifTask extends AsyncTask<String, Void, Void> {
		InputStream is = null;

		@Override
		protected Void doInBackground(String... params) {
			downloadGif(params[0]);
			return null;
		}

		@Override
		protected void onPreExecute() {
			if (rlGifLoader != null && rlGifLoader.getChildCount() > 0) {
				rlGifLoader.removeAllViews();
			}
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			File appDir = new File(
					AppHelper.getApplicationDirectory(getActivity()));
			File file = new File(appDir, "somefile.gif");
			// If the file can't be opened, is stays null and is still passed to setMovieStream.
			try {
				is = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			gifMovieView = new LGMGifMovieView(getActivity());
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			gifMovieView.setLayoutParams(rlp);
			rlGifLoader.addView(gifMovieView);
			gifMovieView.setMovieStream(is);
			super.onPostExecute(result);
		}
	}

	/**
	 * Returns the screen width in pixels divided by 460 as a whole percentage: 1080 px gives
	 * 234.78 and returns 234.
	 */
	private int getScale() {
		Display display = ((WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth();
		Double val = new Double(width) / new Double(460);
		val = val * 100d;
		return val.intValue();
	}

	/**
	 * Dismisses only when the dialog is showing and the activity exists and is not finishing,
	 * since a response can arrive after the user has left.
	 */
	private void hideDialog() {
		if (pDialog != null && pDialog.isShowing() && getActivity() != null
				&& !getActivity().isFinishing())
			pDialog.dismiss();
	}
}
