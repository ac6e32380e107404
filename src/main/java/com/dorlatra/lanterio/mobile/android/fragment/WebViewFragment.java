package com.dorlatra.lanterio.mobile.android.fragment;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.lanterio.app.R;

import java.util.Map;

/**
 * Shows a web page (FAQ, fitness tracker) full-screen in the content area, with the loading overlay
 * until the page has finished.
 */
public class WebViewFragment extends BaseFragment {

    private WebView webView;
    private RelativeLayout webViewProgressBarRL;
    private String url;

    public WebViewFragment() {

    }

    public WebViewFragment(String p_url, Map params, String p_title) {
        url = p_url;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.webview_dialog;
    }

    @Override
    protected void initializeComponents() {
        webView = (WebView) getView().findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webViewProgressBarRL = (RelativeLayout) getView().findViewById(R.id.webViewProgressBarRL);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webViewProgressBarRL.setVisibility(View.GONE);
            }
        });
        // Once the page has history (a link was followed), BaseFragment.canGoBack refuses Back, so
        // Back leaves this screen only while the first page is shown; nothing steps back in the page.
        setWebView(webView);
    }

    @Override
    protected boolean loadContent() {
        webViewProgressBarRL.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
        notifyContentLoaded();
        return true;
    }

    @Override
    protected void bindViews() {
    }
}
