/*
 * Shows an app tour: a pager of images whose paths come from the slider endpoint, closed by a "Got
 * it" button. onCreateView inflates the layout and binds the views itself, and onViewCreated then
 * sends the request, so pgHowThisWorks already exists when the response fills it with an
 * ImageAdapter. A progress dialog covers the request, and each callback hides it through
 * hideDialog and then calls notifyContentLoaded. With no connection only a toast appears: no
 * request, no dialog and no notifyContentLoaded.
 */
package com.dorlatra.lanterio.mobile.android.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanterio.app.R;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMButtonType;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMTextView;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMViewPager;
import com.dorlatra.lanterio.mobile.android.adapters.ImageAdapter;
import com.dorlatra.lanterio.mobile.android.application.BaseActivity;
import com.dorlatra.lanterio.mobile.android.global.Global;
import com.dorlatra.lanterio.mobile.android.helper.AppHelper;
import com.dorlatra.lanterio.mobile.android.network.NetworkQueueHandler;
import com.dorlatra.lanterio.mobile.android.network.NetworkWorker;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HowThisWorksFragment extends BaseFragment {

    private LGMTextView tvHowThisWorksHeader;
    private ImageView ivCancelDialog;
    private View vwSep, vwSep2;
    private LGMViewPager pgHowThisWorks;
    private LGMButtonType btnGotIt;

    private ViewGroup mRootView;
    private Context context;
    private ProgressDialog pDialog;
    /**
     * Replaced by a fresh list on each successful response, so paths from an earlier response are
     * never mixed with new ones.
     */
    private ArrayList<String> images = new ArrayList<String>();
    private Global GLOBAL_INSTANCE;

    private static final String tag = "HowThisWorksFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity is cast to BaseActivity without a check, so this fragment needs a
        // BaseActivity host.
        context = getActivity();
        GLOBAL_INSTANCE = Global.getInstance();
        ((BaseActivity) context).sendMessage("On", "App Tour screen",
                HowThisWorksFragment.tag);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Re-read here because the response callbacks use context for their toasts and for the
        // adapter.
        context = getActivity();

        // Initialize webservice call for how this works images
        HashMap<String, String> sliderData = new HashMap<String, String>();
        // The request parameters are the API key from the app properties and the slider path
        // "howitworks", the same path later given to ImageAdapter; the JSON body stays empty.
        sliderData.put("key", AppHelper.getProperty("APP.API.KEY"));
        sliderData.put("sliderpath", "howitworks");
        JSONObject json = new JSONObject();
        if (AppHelper.isConnectedToInternet(getActivity()
                .getApplicationContext())) {
            // Show progress dialog while loading data
            pDialog = ProgressDialog.show(getActivity(), "", "Loading...",
                    true);
            // Initialized volley
            NetworkQueueHandler.initContext(getActivity()
                    .getApplicationContext());
            // authGet receives the application context, the endpoint taken from the properties, a
            // "Slider" label, the parameters, the empty body, and one callback each for success
            // and failure.
            NetworkWorker.authGet(getActivity().getApplicationContext(),
                    AppHelper.getProperty("APP.API.SLIDER"), "Slider",
                    sliderData, json, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Load how this works data into imageadapter
                            // object
                            hideDialog();
                            // The dialog is already hidden at this point, so it goes away even
                            // when parsing fails.
                            try {
                                // A missing api_success or sliderdata throws JSONException. The
                                // catch below tells the user, sets no adapter, and
                                // notifyContentLoaded still runs.
                                Boolean apiSuccess = response
                                        .getBoolean("api_success");
                                // When api_success is false, the pager keeps whatever adapter it
                                // had and only a toast is shown.
                                if (apiSuccess) {
                                    JSONArray sliderJson = response
                                            .getJSONArray("sliderdata");
                                    // Example: sliderdata
                                    // [{"imgpath":"a"},{"imgpath":"b"},{"imgpath":"c"}] gives
                                    // images ["a","b","c"] in server order; an item without
                                    // imgpath throws JSONException, and no adapter is set.
                                    images = new ArrayList<String>();
                                    for (int i = 0; i < sliderJson.length(); i++) {
                                        JSONObject jsonobject = sliderJson
                                                .getJSONObject(i);
                                        images.add(jsonobject
                                                .getString("imgpath"));
                                    }
                                    // Initialize imageadapter object
                                    ImageAdapter adapter = new ImageAdapter(
                                            context, images, "howitworks");
                                    pgHowThisWorks.setAdapter(adapter);
                                    // Toaster more info
                                    Toast.makeText(context,
                                            "Swipe left or right to change the tour page",
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(context,
                                            "No information available",
                                            Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(context,
                                        "No information available",
                                        Toast.LENGTH_SHORT).show();
                            }
                            notifyContentLoaded();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On a network error the dialog is hidden and the error is logged; the
                            // user sees no message.
                            hideDialog();
                            Log.i(tag, error.toString());
                            notifyContentLoaded();
                        }
                    });
        } else {
            Toast.makeText(context, "Please check your internet connection.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Dismisses only if the dialog exists and is showing and the activity is present and not
     * finishing, so a callback that arrives after the user has left does not touch a closing
     * window.
     */
    private void hideDialog() {
        if (pDialog != null && pDialog.isShowing() && getActivity() != null
                && !getActivity().isFinishing())
            pDialog.dismiss();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.how_this_works;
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
        // The root is kept in mRootView because bindViews looks up every child through it, so
        // bindViews has to run after this assignment.
        mRootView = (ViewGroup) inflater.inflate(getLayoutId(), container,
                false);
        context = getActivity();
        GLOBAL_INSTANCE = Global.getInstance();
        bindViews();
        return mRootView;
    }

    @Override
    protected void bindViews() {
        tvHowThisWorksHeader = (LGMTextView) mRootView
                .findViewById(R.id.tvHowThisWorksHeader);
        ivCancelDialog = (ImageView) mRootView
                .findViewById(R.id.ivCancelDialog);
        vwSep = (View) mRootView.findViewById(R.id.vwSep);
        pgHowThisWorks = (LGMViewPager) mRootView
                .findViewById(R.id.pgHowThisWorks);
        vwSep2 = (View) mRootView.findViewById(R.id.vwSep2);
        btnGotIt = (LGMButtonType) mRootView.findViewById(R.id.btnGotIt);
        // "Got it" asks the host BaseActivity to popFragment, which closes the tour.
        btnGotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) context).popFragment();
            }
        });
    }

    @Override
    public void onResume() {
        // Analytics goes out before super.onResume, and only while the activity is alive and has a
        // tracker.
        if (getActivity() != null
                && !getActivity().isFinishing()
                && ((BaseActivity) getActivity()).getAppTracker() != null) {
            AppHelper.sendAnalytics(((BaseActivity) getActivity())
                    .getAppTracker(), getClass().getName(), "App", "On",
                    "App Tour screen");
        }
        super.onResume();
    }
}
