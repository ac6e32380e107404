/*
 * Shows a web page inside a title-less dialog, with a header label and a close icon above a
 * WebView. onCreate settles the url and title, and onCreateView then uses both to set the header
 * text and start the page load. The Global values present when the dialog is created therefore
 * decide what appears. The close icon dismisses the dialog, and onResume reports the screen to
 * analytics when the host activity can supply a tracker.
 */
package com.dorlatra.lanterio.mobile.android.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.lanterio.app.R;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMTextView;
import com.dorlatra.lanterio.mobile.android.application.BaseActivity;
import com.dorlatra.lanterio.mobile.android.global.Global;
import com.dorlatra.lanterio.mobile.android.helper.AppHelper;

public class HelperWebViewFragment extends DialogFragment {
	private static final String tag = "HelperWebViewFragment";
	private WebView webView;
	private LGMTextView tvHelperHeader;
	private ImageView ivCancelDialog;
	private View vwSep;
	/**
	 * Defaults until onCreate assigns them; the url stays empty unless a value arrives.
	 */
	private String url = "";
	private String title = "LanteRio";
	private Context context;
	private Global GLOBAL_INSTANCE = Global.getInstance();

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
		context = getActivity();
		
		// The bundle keys are read with else-if, so a bundle holding "url" never has its "title"
		// read, and whatever is read here is replaced by the Global values just below.
		if(savedInstanceState != null) {
			if(savedInstanceState.containsKey("url")) {
				if(savedInstanceState.getString("url").length() > 0) {
					url = savedInstanceState.getString("url");	
				}
			} else if(savedInstanceState.containsKey("title")) {
				if(savedInstanceState.getString("title").length() > 0) {
					title = savedInstanceState.getString("title");	
				}	
			} 
		} 
		
		// Load saved url
		url = GLOBAL_INSTANCE.url;
		title = GLOBAL_INSTANCE.title;
		
		Log.i(tag, "URL : " + url + "\nTitle : " + title);
		
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.helper_webview, container,false);
		tvHelperHeader = (LGMTextView) v.findViewById(R.id.tvHelperHeader);
		tvHelperHeader.setText(title);
		ivCancelDialog = (ImageView) v.findViewById(R.id.ivCancelDialog);
		vwSep = (View) v.findViewById(R.id.vwSep);
		webView = (WebView) v.findViewById(R.id.webView);
		ivCancelDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// Zoom with built-in controls, automatic image loading and JavaScript are turned on for
		// the page, and the user agent becomes a fixed mobile browser string ending in
		// "app_android".
		WebSettings settings = webView.getSettings();
		webView.getSettings().getUserAgentString();
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setLoadsImagesAutomatically(true);
		settings.setJavaScriptEnabled(true);
		webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 4.4; Nexus 4 Build/KRT16H) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36 app_android");
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
		webView.setWebChromeClient(new WebChromeClient());
		// With a plain WebViewClient set, pages the user navigates to load inside this WebView
		// rather than in another app.
		webView.setWebViewClient(new WebViewClient());
		// The Global url may be null or empty; either way the dialog opens with a blank WebView.
		if (url != null && url.length() > 0) {
			webView.loadUrl(url);
		}
		return v;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return super.onCreateDialog(savedInstanceState);

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

	}

	@Override
	public void onResume() {
		// Analytics is sent only while the activity is alive, is a BaseActivity and has a tracker.
		if (getActivity() != null && !getActivity().isFinishing()
				&& getActivity() instanceof BaseActivity
				&& ((BaseActivity) getActivity()).getAppTracker() != null) {
			AppHelper.sendAnalytics(((BaseActivity) getActivity()).getAppTracker(), getClass().getName(), "App", "On", "Helper screen");
		}
		super.onResume();
	}

}
