/*
 * Shows a dialog that plays the exercise stored in Global, loading its first image with Glide into
 * an ImageView 200 dp high. onCreate reads the exercise, onCreateView fills the header and starts
 * the image load, and onStart sets the dialog window width to the display width in pixels.
 * onResume gets the analytics tracker on a background thread through AsyncTrackerTask, then
 * reports the screen on the main thread once the tracker is found.
 */
package com.dorlatra.lanterio.mobile.android.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.lanterio.app.R;
import com.google.android.gms.analytics.Tracker;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMTextView;
import com.dorlatra.lanterio.mobile.android.application.BaseActivity;
import com.dorlatra.lanterio.mobile.android.application.MainApplication;
import com.dorlatra.lanterio.mobile.android.global.Global;
import com.dorlatra.lanterio.mobile.android.helper.AppHelper;
import com.dorlatra.lanterio.mobile.android.model.Exercise;

public class ExerciseGifFragment extends DialogFragment{
	// Details from Global
	private Global GLOBAL_INSTANCE;

	// Details from model
	private Exercise e;

	// Views
	private LGMTextView tvExerciseHeader;
	private ImageView ivCancelDialog;
	private View vwSep;
	private RelativeLayout rlGifLoader;

	private Context context;

	/**
	 * Display width in pixels, set by onStart and getScale.
	 */
	int width=0;

	// Tag
	private static final String tag = "ExerciseGifFragment";

	public Tracker appTracker;

	@Override
	public void onStart() {
		
		super.onStart();
		
		Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		// Becomes the dialog window width, so the dialog spans the whole screen width.
		width=display.getWidth();
		
		Window window = getDialog().getWindow();
	    WindowManager.LayoutParams params = window.getAttributes();
	    
	    params.width=width;
		
	    window.setAttributes(params);
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
		// Get the Global instance
		GLOBAL_INSTANCE=Global.getInstance();

		// Get the exercise to display
		e = GLOBAL_INSTANCE.exercise;

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// onStart runs after this and then sets the width to the display width in pixels; the
		// height stays wrap-content.
		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Initialize the context
		context = getActivity();

		// Report the screen view
		((BaseActivity)context).sendMessage("On","Exercise play screen", "ExerciseGifFragment");

		// Inflate the corresponding xml
		View v = inflater.inflate(R.layout.exercise_gif_view, container, false);
		
		tvExerciseHeader = (LGMTextView) v.findViewById(R.id.tvExerciseHeader);
		ivCancelDialog = (ImageView) v.findViewById(R.id.ivCancelDialog);
		vwSep = (View) v.findViewById(R.id.vwSep);
		rlGifLoader=(RelativeLayout) v.findViewById(R.id.rlGifLoader);
		
		// With no exercise in Global, the header and image area keep what the layout defines.
		if(e!=null){
			tvExerciseHeader.setText(e.getExerciseName());
			rlGifLoader.removeAllViews();
			final ImageView l_imageView=new ImageView(this.getActivity());
			
			// Full width and a fixed height of 200 dp converted to pixels for this screen.
			RelativeLayout.LayoutParams rlp=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int) AppHelper.convertDpToPixel(200, context));
			l_imageView.setLayoutParams(rlp);
			l_imageView.setPadding(0, 0, 0, 0);
			
			rlGifLoader.addView(l_imageView);
			
			// Only the first image is loaded, so the exercise needs at least one image.
			Glide.with(this)
			.load(e.getImages()[0])
			.into(new GlideDrawableImageViewTarget(l_imageView) {
				@Override
				public void onResourceReady(GlideDrawable resource,
			            GlideAnimation<? super GlideDrawable> animation) {
				    super.onResourceReady(resource, animation);
				    
				    // Redraws the view once Glide has set the loaded drawable.
				    l_imageView.invalidate();
				   
				}
			});
		}
		
		(ivCancelDialog).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		return v;
	}

	/**
	 * Screen width as a percentage of 460, truncated: a 1080-pixel display gives 1080/460*100 =
	 * 234.78, returned as 234.
	 */
	private int getScale(){
	    Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    width=display.getWidth();
	    
	    Double val = new Double(width)/new Double(460);
	    return Double.valueOf(val*100).intValue();
	}


	@Override
	public void onResume() {
		
		if(getActivity() != null && !getActivity().isFinishing()) {
			if (((BaseActivity) getActivity()).getAppTracker() != null) {
				// The tracker is fetched off the main thread; the report is sent later in
				// onPostExecute.
				new AsyncTrackerTask().execute();
			}
		}
		
		super.onResume();
	}
	
	/**
	 * Fetches the application tracker in the background and stores it in appTracker, which
	 * onPostExecute reads on the main thread.
	 */
	private class AsyncTrackerTask extends AsyncTask<Void,Void,Void>{
		
		@Override
		protected Void doInBackground(Void... params) {
			
			// The context kept from onCreateView, since the dialog may be detached by now.
			appTracker = ((MainApplication) ((BaseActivity) context).getApplication()).getTracker(MainApplication.TrackerName.APP_TRACKER);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// No report is sent when the application returns no tracker.
			if(appTracker != null) {
				AppHelper.sendAnalytics(appTracker, ExerciseGifFragment.this.getClass().getName(), "Workout", "On", "Play Exercise Screen");
			}
			
		}
		
	}
}
