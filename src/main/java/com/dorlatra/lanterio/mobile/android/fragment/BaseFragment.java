package com.dorlatra.lanterio.mobile.android.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.lanterio.app.R;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMLoadingFrameLayout;
import com.dorlatra.lanterio.mobile.android.application.BaseActivity;

public abstract class BaseFragment extends Fragment {

	/**
	 * Static, so every fragment shares one activity reference; setBaseActivity on any instance
	 * changes it for all.
	 */
	private static BaseActivity baseActivity;
	private ViewGroup mRootView;
	protected LinearLayout main_Layout;
	private WebView webView;
	
	/** Indicates main data for this {@code Fragment} is loaded or not. */
	private boolean mIsLoaded = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A newly created fragment always starts unloaded, so onResume loads its content again.
		mIsLoaded = false;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment

		mRootView = (ViewGroup) inflater.inflate(getLayoutId(), container, false);

		return mRootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// The layout must contain a LinearLayout with id mainLayout, or this cast fails.
		main_Layout = (LinearLayout) getView().findViewById(R.id.mainLayout);
		// Every new view needs its components, also one recreated after the content was loaded.
		initializeComponents();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onResume()
	{

		super.onResume();

		if (!mIsLoaded)
		{
			// The boolean result is ignored. Only isContentLoaded decides whether the loading view
			// is shown, so loadContent may call notifyContentLoaded synchronously.
			loadContent();
			if (!isContentLoaded() && getMainLayout() != null)
				// Show loading of activity base on parent activity.
				getMainLayout().showLoading();
		}
		else
		{
			// Fragment data already loaded
			notifyContentLoaded();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Empties mainLayout when the view is torn down, so a recreated view starts without old
		// children.
		if (main_Layout != null && (main_Layout.getChildCount() > 0))
		{
			main_Layout.removeAllViews();
		}

	}

	// Marks the content as loaded, shows it and binds the views
	public void notifyContentLoaded()
	{
		if (!mIsLoaded)
		{
			mIsLoaded = true;
		}

		if (getMainLayout() != null)
		{
			getMainLayout().showContent();
		}

		// Runs on every call, even when already loaded, so bindViews must tolerate repeated calls.
		bindViews();
	}

	// Marks the content as unloaded and shows the loading view
	public void notifyContentUnloaded()
	{
		mIsLoaded = false;
		if (getMainLayout() != null)
		{
			getMainLayout().showLoading();
		}
	}

	// Loading the content for the fragment view
	protected abstract boolean loadContent();

	// Loading the layout for the fragment view
	protected abstract int getLayoutId();

	// Initialize the components present in the fragment layout
	protected abstract void initializeComponents();

	// Binds the loaded content to the views
	protected abstract void bindViews();

	////////////////////////////////////////////////////////////////////
	// Function to switch between activities
	public <T extends BaseActivity> void switchActivity(Class<T> activityClass) {
		switchActivity(activityClass, null);
	}

	public <T extends BaseActivity> void switchActivity(Class<T> activityClass, Bundle b)
	{
		// Does nothing if no base activity was set. Otherwise the current activity is finished
		// after starting, so the new one replaces it rather than stacking.
		if (baseActivity != null)
		{
			Intent intent = new Intent(baseActivity, activityClass);
			if (b != null)
			{
				intent.putExtras(b);
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			baseActivity.finish();
		}
	}

    ////////////////////////////////////////////////////////////////////
    // Function to push activities
    public <T extends BaseActivity> void pushActivity(Class<T> activityClass) {
        pushActivity(activityClass, null);
    }

    /**
     * Unlike switchActivity, this leaves the current activity running underneath.
     */
    public <T extends BaseActivity> void pushActivity(Class<T> activityClass, Bundle b)
    {
        Intent intent = new Intent(baseActivity, activityClass);
        if (b != null)
        {
            intent.putExtras(b);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

	// Returns the main layout of the parent activity
	private LGMLoadingFrameLayout getMainLayout()
	{
		// Null when no base activity is set, so callers check for null before showing loading or
		// content.
		return (baseActivity != null) ? baseActivity.getMainLayout() : null;
	}

	public ViewGroup getRootView()
	{
		return mRootView;
	}

	protected boolean isContentLoaded()
	{
		return mIsLoaded;
	}

	public BaseActivity getBaseActivity()
	{
		return baseActivity;
	}

	protected void setBaseActivity(BaseActivity p_baseActivity)
	{
		baseActivity = p_baseActivity;
	}

	public void setWebView(WebView webView)
	{
		this.webView = webView;
	}

	public boolean canGoBack()
	{
		if (webView != null)
		{
			return !webView.canGoBack();
		}
		return true;
	}
}
