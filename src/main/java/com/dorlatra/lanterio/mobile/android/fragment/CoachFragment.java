/*
 * Shows the user's health coaches, fetched from the server, as tappable contact entries.
 * loadContent sends an authenticated GET, parses the reply into coachModel and then calls
 * notifyContentLoaded. bindViews builds one inflated item per coach from coachModel, or shows the
 * no-coach message instead. onClick turns taps on a number into a phone call and on an email
 * address into an email, and sends a tap on the no-coach text to the host activity. coachModel and
 * pDialog are shared between the request callbacks and the rendering.
 */
package com.dorlatra.lanterio.mobile.android.fragment;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanterio.app.R;
import com.google.gson.Gson;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMLinearLayout;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMTextView;
import com.dorlatra.lanterio.mobile.android.application.BaseActivity;
import com.dorlatra.lanterio.mobile.android.global.Global;
import com.dorlatra.lanterio.mobile.android.helper.AppHelper;
import com.dorlatra.lanterio.mobile.android.model.CoachModel;
import com.dorlatra.lanterio.mobile.android.model.UserModel;
import com.dorlatra.lanterio.mobile.android.network.NetworkQueueHandler;
import com.dorlatra.lanterio.mobile.android.network.NetworkWorker;

import java.util.HashMap;

import org.json.JSONObject;

public class CoachFragment extends BaseFragment implements View.OnClickListener{

	private ProgressDialog pDialog;
	/**
	 * Starts as an empty model, so bindViews has a non-null value to read even before any load.
	 */
	private CoachModel coachModel=new CoachModel(); // Stores all coach information
	private static final String tag = "Health Coach";


	@Override
	protected int getLayoutId() {
		return R.layout.coach_main;
	}

	@Override
	protected void initializeComponents() {
	}

	@Override
	protected boolean loadContent() {
		// Check for internet connection
		if(AppHelper.isConnectedToInternet(this.getActivity().getApplicationContext())) {
			UserModel user = Global.getInstance().user;

			// Display the loading screen while content is being retrieved.
			pDialog = ProgressDialog.show(this.getActivity(), "", "Loading coaches...", true);

			JSONObject json = new JSONObject();
			// Reset before each request, so a reply that fails to parse leaves an empty model
			// rather than the previous coaches.
			coachModel=new CoachModel();

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("key", AppHelper.getProperty("APP.API.KEY"));
			params.put("uid", user.getId());

			// Perform the GET request.
			NetworkQueueHandler.initContext(this.getActivity().getApplicationContext());
			NetworkWorker.authGet(
					this.getActivity().getApplicationContext(), 
					AppHelper.getProperty("APP.API.COACH"), 
					"Coaches", 
					params, 
					json, 
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(final JSONObject p_response) {
							// A screen the user has already left has nothing to show.
							if (getActivity() == null)
								return;
							// Callback function for on success.
							try {
								// Parse the response.
								Gson gson = new Gson();
								// Gson maps the reply's JSON fields onto CoachModel; if this
								// throws, coachModel keeps the empty model set above.
								coachModel=gson.fromJson(p_response.toString(), CoachModel.class);
								
							} catch(Exception e) {
								System.out.println("response Came but failed to Parse");
								e.printStackTrace();
								Toast.makeText(getActivity().getApplicationContext(), "No information available", Toast.LENGTH_SHORT).show();
							} finally {
								// Notify fragment presenter data has been loaded.
								notifyContentLoaded();
								// In the finally block, so the loaded notice and closing the
								// progress dialog happen whether parsing succeeded or not.
								pDialog.dismiss();
							}
						}
					}, 
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// A screen the user has already left has nothing to show.
							if (getActivity() == null)
								return;
							Toast.makeText(getActivity().getApplicationContext(), "No information available", Toast.LENGTH_SHORT).show();
							// Callback function for on failure.
							notifyContentLoaded();
							pDialog.dismiss();
						}
					});
		} else {
			Toast.makeText(this.getActivity().getApplicationContext(), "Please check your internet connection.", Toast.LENGTH_SHORT).show();
		}
		// Returns true in both the online and offline branches.
		return true;
	}

	@Override
	protected void bindViews() {
		LinearLayout mainLayout=(LinearLayout) this.getView().findViewById(R.id.container);
		LGMTextView tvNoCoach=(LGMTextView) this.getView().findViewById(R.id.tvNoCoach);
		LGMLinearLayout llCoachMessage=(LGMLinearLayout) this.getView().findViewById(R.id.llCoachMessage);

		// Taps on the no-coach text go to onClick, which hands them to the host activity.
		tvNoCoach.setOnClickListener(this);

		// Earlier items are cleared so binding again does not add the coaches twice.
		if(mainLayout!=null && mainLayout.getChildCount()>0)
			mainLayout.removeAllViews();

		if(coachModel!=null) {
			tvNoCoach.setVisibility(View.GONE);
			llCoachMessage.setVisibility(View.GONE);
			mainLayout.setVisibility(View.VISIBLE);

			CoachModel.Coaches[] p_coaches= coachModel.getCoaches();

			if(p_coaches!=null) {

				// The first coach without a usable name (null, empty or "null" in any case)
				// switches to the no-coach view and stops the loop; for [A, "", B], A is added but
				// hidden with the layout, and B is never added.
				for(CoachModel.Coaches coache:p_coaches) {

					if(coache.getName() != null && coache.getName().length() > 0 && !coache.getName().equalsIgnoreCase("null")) {
						LinearLayout l_coachItem=(LinearLayout) this.getActivity().getLayoutInflater().inflate(R.layout.health_coach_item, null);
						String name = coache.getName();

						((TextView) l_coachItem.findViewById(R.id.coach_name)).setText(name);

						((TextView) l_coachItem.findViewById(R.id.coach_number)).setText(coache.getContact());						
						((TextView) l_coachItem.findViewById(R.id.coach_number)).setOnClickListener(this);

						((TextView) l_coachItem.findViewById(R.id.coach_email)).setText(coache.getEmail());					
						((TextView) l_coachItem.findViewById(R.id.coach_email)).setOnClickListener(this);

						// Number and email views share ids in every item, so onClick tells them
						// apart by id and reads the tapped view's own text.
						mainLayout.addView(l_coachItem);
						
					} else {
						tvNoCoach.setVisibility(View.VISIBLE);
						llCoachMessage.setVisibility(View.VISIBLE);
						mainLayout.setVisibility(View.GONE);

						break;
					}
				}

			} else {
				tvNoCoach.setVisibility(View.VISIBLE);
				llCoachMessage.setVisibility(View.VISIBLE);
				mainLayout.setVisibility(View.GONE);

			}

		} else {
			tvNoCoach.setVisibility(View.VISIBLE);
			llCoachMessage.setVisibility(View.VISIBLE);
			mainLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View actionView) {
		switch (actionView.getId()) {
		// The host activity receives this view's id and decides which screen to show.
		case R.id.tvNoCoach:
			// Call for changing screen
			((BaseActivity)getActivity()).handleFragment(R.id.tvNoCoach);
			break;

		case R.id.coach_number:
			((TextView) actionView).getText().toString();
			// Dials the number exactly as displayed in the tapped item.
			AppHelper.makePhoneCall(this.getActivity(), ((TextView) actionView).getText().toString());
			break;

		case R.id.coach_email:
			// Opens an email to the tapped address with the subject "Contact Health Coach".
			AppHelper.makeEmail(getActivity(), ((TextView) actionView).getText().toString(), "Contact Health Coach");
			break;

		default:
			break;
		}
	}

	@Override
	public void onResume() {
		// Analytics are sent only while the host activity exists and is not finishing, and only if
		// it has a tracker.
		if(getActivity() != null && !getActivity().isFinishing()) {
			if (((BaseActivity) getActivity()).getAppTracker() != null) {
				AppHelper.sendAnalytics(((BaseActivity) getActivity()).getAppTracker(), getClass().getName(), "Coach", "On", "Coach screen");
			}
		}
		super.onResume();
	}
}
