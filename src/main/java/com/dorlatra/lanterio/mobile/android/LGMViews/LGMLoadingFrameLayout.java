package com.dorlatra.lanterio.mobile.android.LGMViews;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.lanterio.app.R;
import com.dorlatra.lanterio.mobile.android.helper.AppHelper;

/**
 * 
 * <p>
 * <b>Description</b>: Layout to display a ProgressBar and the content
 * provided on a sub-class. Override LGMLoadingFrameLayout's getLayoutId to
 * provide the resource id of the layout to be controlled by this class.
 * LGMLoadingFrameLayout also provides a method getContentView to access the
 * widgets inflated on the subclass layout.
 * </p>
 * 
 */
public class LGMLoadingFrameLayout extends FrameLayout {

	/**
	 * Indicates there is no layout provided by subclass to be used.
	 */
	private static int NO_LAYOUT_ID = 0;
	private final Context mContext;
	/**
	 * Frame to provide loading behavior to the content of the layout inflated
	 * from sub-class' view.
	 */
	private FrameLayout mContentView;

	/**
	 * Use this constructor when instantiating Programmatically.
	 */
	public LGMLoadingFrameLayout(Context context) {
		super(context);
		mContext = context;
		init();
	}

	/**
	 * Use this constructor when instantiating via an XML layout file.
	 */
	public LGMLoadingFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public LGMLoadingFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	Animation myRotation;

	private RelativeLayout errorImageRL;
	private ProgressBar progressbar_loading;

	/**
	 * Inflates the shared loading frame into this view and starts the spinner animation. The
	 * content is then shown, and any subclass layout is added inside content_layout.
	 */
	private void init() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		inflater.inflate(R.layout.layout_loading_frame, this, true);
		myRotation = AnimationUtils.loadAnimation(mContext, R.anim.rounded_corner_progressbar);
		errorImageRL = (RelativeLayout) findViewById(R.id.errorImageRL);
		progressbar_loading = (ProgressBar) findViewById(R.id.progressbar_loading);
		progressbar_loading.startAnimation(myRotation);
		mContentView = (FrameLayout) findViewById(R.id.content_layout);
		showContent();
		// This runs from the constructor, before subclass fields are initialised. Overrides must
		// therefore return a constant resource id.
		if (getLayoutId() != NO_LAYOUT_ID) {
			inflater.inflate(getLayoutId(), mContentView, true);
		}
	}

	/**
	 * Subclasses should return a layout resource id to be inflated
	 */
	protected int getLayoutId() {
		return NO_LAYOUT_ID;
	}

	/**
	 * @return the FrameLayout containing the layout provided by the subclass.
	 */
	public View getContentView() {
		return mContentView;
	}

	/**
	 * Shows loading indicator for the content provided by the subclass view
	 */
	public void showLoading() {
		// The content and the errorImageRL container are hidden at once. The container only
		// reappears after the configured delay.
		mContentView.setVisibility(View.GONE);
		errorImageRL.setVisibility(View.GONE);
		progressbar_loading.clearAnimation();
		Handler handler = new Handler();

		// new Handler() binds to the calling thread's Looper, so call this on the UI thread.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Acts only if the container and the content are still hidden when the delay
				// ends. It then shows the container and restarts the rotation.
				if (errorImageRL.getVisibility() == View.GONE && mContentView.getVisibility() == View.GONE) {
					errorImageRL.setVisibility(View.VISIBLE);
					progressbar_loading.startAnimation(myRotation);
				}

			}
		}, Integer.parseInt(AppHelper.getProperty("PARAM.VALUE.PROGRESS.LOADINGDELAY")));
	}

	/**
	 * Shows the content provided by the subclass view
	 */
	public void showContent() {
		mContentView.setVisibility(View.VISIBLE);
		errorImageRL.setVisibility(View.GONE);
		progressbar_loading.clearAnimation();
	}

	public void showError() {
		mContentView.setVisibility(View.GONE);
		errorImageRL.setVisibility(View.GONE);
		progressbar_loading.clearAnimation();
	}
}
