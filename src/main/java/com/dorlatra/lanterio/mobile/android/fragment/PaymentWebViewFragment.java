/*
 * Loads a payment page in a WebView and watches finished page URLs to detect the payment outcome.
 * It overrides BaseFragment hooks: getLayoutId supplies the layout, initializeComponents
 * configures the WebView and its client, and loadContent shows a progress dialog and starts
 * loading. loadContent uses webView, so initializeComponents must run first. A finished page whose
 * URL contains "payment/success" opens OrderSuccessfulFragment, signup URLs and load errors show a
 * failure toast, and the progress dialog is shared by loadContent, hideDialog and onDestroyView.
 */
package com.dorlatra.lanterio.mobile.android.fragment;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanterio.app.R;
import com.dorlatra.lanterio.mobile.android.application.BaseActivity;
import com.dorlatra.lanterio.mobile.android.helper.AppHelper;

import java.util.Map;

public class PaymentWebViewFragment extends BaseFragment {

    private static final String tag = "PaymentWebViewFragment";
    private WebView webView;
    private RelativeLayout webViewProgressBarRL;
    private ProgressBar progressbar_loading;
    private ProgressDialog pDialog;
    private Animation myRotation;

    public PaymentWebViewFragment () {

    }

    /**
     * Only p_url is kept, stored under "url" in the arguments, which loadContent reads back.
     */
    public PaymentWebViewFragment (String p_url, Map params, String p_title) {
        Bundle args = new Bundle();
        args.putString("url", p_url);
        setArguments(args);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.webview_dialog;

    }

    @Override
    protected void initializeComponents() {
        // getView() must already be non-null here, so this needs the layout from getLayoutId to
        // have been inflated.
        webView = (WebView) getView().findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.getUserAgentString();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setJavaScriptEnabled(true);
        //Custom user agent that ends with "app_android"
        settings.setUserAgentString("Mozilla/5.0 (iPhone; U; CPU like Mac OS X; en) AppleWebKit/420+ (KHTML, like Gecko) Version/3.0 Mobile/1A543a Safari/419.3 app_android");
        // Falls back to a software layer when the view is not hardware accelerated.
        if (!webView.isHardwareAccelerated())
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        ((BaseActivity) getActivity()).sendMessage("On", "Payment screen", tag);

        //configure the progressbar
        webViewProgressBarRL = (RelativeLayout) getView().findViewById(R.id.webViewProgressBarRL);
        progressbar_loading = (ProgressBar) getView().findViewById(R.id.progressbar_loading);
        myRotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rounded_corner_progressbar);

        webView.setWebViewClient(new WebViewClient () {

            @Override
            public void onPageStarted (WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs for every finished page, redirects included. hideDialog does nothing once
                // the dialog is already gone.
                hideDialog();

                if (getActivity() != null && !getActivity().isFinishing()) {
                    // The success URL is checked first. For example, ".../payment/success?x=1"
                    // shows the success dialog and ".../user/signup/step/3" shows the toast, while
                    // any other URL does nothing.
                    if (url != null && url.contains("payment/success")) {
                        DialogFragment df = new OrderSuccessfulFragment();
                        df.show(getActivity().getFragmentManager(), "dialog");
                    }
                    else if (url != null && (url.contains("user/signup/step/3") || url.contains("user/signup/step/1") || url.contains("user/signup"))) {
                        Toast.makeText(getActivity(), "Payment failed! Please try again later.", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // A load error hides the progress dialog as well, so a failed load does not leave
                // it spinning.
                hideDialog();
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "Payment failed! Please try again later.", Toast.LENGTH_SHORT).show();
            }
        });

        setWebView(webView);
    }

    @Override
    protected boolean loadContent() {
        // Indeterminate and shown before loadUrl; the client callbacks dismiss it through
        // hideDialog.
        pDialog = ProgressDialog.show(getActivity(), "", "Loading...", true);
        webView.loadUrl(getArguments().getString("url"));
        // loadUrl only starts an asynchronous load, so this notification fires before the page has
        // actually finished.
        notifyContentLoaded(); //Notify all about loading the content
        return true;
    }

    @Override
    protected void bindViews() {
    }

    private void hideDialog() {
        // Dismissing is skipped while the activity is finishing or detached.
        if (pDialog != null && pDialog.isShowing() && getActivity() != null && !getActivity().isFinishing())
            pDialog.dismiss();
    }

    @Override
    public void onDestroyView () {
        // Dismissed without the activity check so the dialog cannot outlive this fragment's view.
        if (pDialog != null && pDialog.isShowing())
            pDialog.dismiss();
        super.onDestroyView();
    }

    @Override
    public void onResume () {
        // The same guard as in OrderSuccessfulFragment: analytics go out only when attached, not
        // finishing, and a tracker exists.
        if (getActivity() != null && !getActivity().isFinishing() && ((BaseActivity) getActivity()).getAppTracker() != null)
            AppHelper.sendAnalytics(((BaseActivity) getActivity()).getAppTracker(), getClass().getName(), "LanteRio Programs", "On", "Payment screen");

        super.onResume();
    }

}
