/*
 * Lists the purchasable plans of one group and, once the user taps Yes in a confirmation dialog,
 * stores the chosen plan in the Global singleton and pushes a ConfirmOrderFragment. onCreateView
 * reads the group from the arguments, starts a country download when Global holds none, and binds
 * the list. loadContent fetches every plan over the network for the cart id, taken from the user
 * or else from the sign-up details. It parses them with Gson and copies the ones whose group
 * matches into filteredPlans. Taps read filteredPlans by list position, and planPos carries the
 * tapped position into the dialog's Yes handler.
 */
package com.dorlatra.lanterio.mobile.android.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanterio.app.R;
import com.google.gson.Gson;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMTextView;
import com.dorlatra.lanterio.mobile.android.adapters.ProductPlanAdapter;
import com.dorlatra.lanterio.mobile.android.application.BaseActivity;
import com.dorlatra.lanterio.mobile.android.global.Global;
import com.dorlatra.lanterio.mobile.android.helper.ApiHelper;
import com.dorlatra.lanterio.mobile.android.helper.AppHelper;
import com.dorlatra.lanterio.mobile.android.model.PlanModel;
import com.dorlatra.lanterio.mobile.android.model.Plans;
import com.dorlatra.lanterio.mobile.android.model.SignUpModel;
import com.dorlatra.lanterio.mobile.android.model.UserModel;
import com.dorlatra.lanterio.mobile.android.network.NetworkQueueHandler;
import com.dorlatra.lanterio.mobile.android.network.NetworkWorker;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class SelectPlanFragment extends BaseFragment
{
	private final static String tag = "SelectPlanFragment";
	private ViewGroup mRootView;
	
	private LGMTextView tvSelectOffer;
	
	private Context context;
	
	private ProgressDialog pDialog;
	
	private Global GLOBAL_INSTANCE;
	
	private PlanModel planModel;
	
	private ListView lvPlans;
	
	private ProductPlanAdapter ppAdapter;
	
	/**
	 * Holds every plan from the last successful response, before group filtering.
	 */
	private Plans[] plans;
	
	/**
	 * Written on each list tap and read later in the Yes handler, so the plan bought is the one
	 * tapped last.
	 */
	private int planPos = 0;
	
	/**
	 * Starts as an empty array so the adapter built in bindViews has a non-null source before any
	 * response arrives.
	 */
	private Plans[] filteredPlans = new Plans[0];
	
	/**
	 * Compared case-insensitively with each plan's group. It stays "" when no arguments bundle
	 * exists, and becomes "diet" when the bundle lacks "type".
	 */
	private String planType = "";
	
	/**
	 * Left null when neither the user nor the sign-up details carry a cart id, and sent that way
	 * in the request.
	 */
	private String cartId;
	
	private ArrayList<Plans> myPlans = new ArrayList<Plans>();
	
	@Override
	protected int getLayoutId() {
		
		return R.layout.select_plan_offer_fragment;
	}

	@Override
	protected void initializeComponents() {
	
		
	}

	/**
	 * The method starts the request and returns at once. The Volley callbacks fill planModel,
	 * plans and filteredPlans later, and each callback then calls notifyContentLoaded.
	 */
	@Override
	protected boolean loadContent() {
		
		UserModel user = GLOBAL_INSTANCE.user;
		
		SignUpModel sum = GLOBAL_INSTANCE.signUpDetails;
		
		// A logged-in user's cart id takes precedence, and the sign-up cart id is used only when
		// the user or the user's id is absent.
		if (user != null && user.getCartId() != null)
		{
			cartId = user.getCartId();
		}
		else
		{
			if (sum != null && sum.getCartid() != null)
			{
				cartId = sum.getCartid();
			}
		}
		
		
		HashMap<String, String> productData = new HashMap<String, String>();
		productData.put("key", AppHelper.getProperty("APP.API.KEY"));
		productData.put("cartid", cartId);
		
		JSONObject json = new JSONObject();
		
		// Get all plans
		if (AppHelper.isConnectedToInternet(context)) 
		{
			// The indeterminate dialog stays up until hideDialog runs in either the success or the
			// error callback.
			pDialog = ProgressDialog.show(getActivity(), "", "Loading...", true);
			NetworkQueueHandler.initContext(context);
			NetworkWorker.authGet(getActivity().getApplicationContext(), AppHelper.getProperty("APP.API.PRODUCTPLANS"),
					"ProductPlans", productData, json, new Response.Listener<JSONObject>() {
	
				@Override
				public void onResponse(JSONObject response) {
					hideDialog();
					Log.i(tag, response.toString());
					try
					{
						Gson gson = new Gson();
						planModel = gson.fromJson(response.toString(), PlanModel.class);
						
						// api_success arrives as a string, so any text other than "true" (ignoring
						// case), or null, parses to false.
						Boolean apiSuccess = Boolean.parseBoolean(planModel.getApi_success());
						String[] error_reason = planModel.getError_reason();
						if (apiSuccess)
						{
							plans = planModel.getPlan();
							myPlans = new ArrayList<Plans>();
							
							// For example, with planType "diet" and plan groups "Diet", "fitness",
							// "DIET", myPlans gets the first and third plans.
							for (int i=0; i<plans.length; i++)
							{
								if (planType.equalsIgnoreCase(plans[i].getGroup()))
								{
									myPlans.add(plans[i]);
								}
							}
							
							// With no match, filteredPlans keeps its previous contents, initially
							// the empty array.
							if (myPlans != null && myPlans.size() > 0)
							{
								filteredPlans = new Plans[myPlans.size()];
								for (int i=0; i<myPlans.size(); i++)
								{	
									filteredPlans[i] = myPlans.get(i);
								}
								
								
							}
							
						}
						else
						{
							// The failure is only logged, and filteredPlans is left unchanged.
							Log.e(tag, "Some error occurred"+error_reason.toString());
						}
					}
					catch (Exception e)
					{
						// Any exception, including a malformed response or a null plan array, ends
						// up here and shows a short toast instead of crashing.
						e.printStackTrace();
						Toast.makeText(context, "No information available", Toast.LENGTH_SHORT).show();
					}
					
					notifyContentLoaded();
				}
			}, new Response.ErrorListener() {
	
				@Override
				public void onErrorResponse(VolleyError error) {
					// Network failures are only logged, and the dialog is still closed so the
					// screen is not blocked.
					Log.i(tag, error.toString());
					hideDialog();
					notifyContentLoaded();
				}
			});
		} else {
			Toast.makeText(context, "Please check your internet connection.",
					Toast.LENGTH_SHORT).show();
		}
		
		
		return false;
	}

	/**
	 * The arguments are read after bindViews, so planType is set only by the end of this method.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mRootView = (ViewGroup)inflater.inflate(getLayoutId(), container, false);
		
		context = getActivity();
        
        GLOBAL_INSTANCE  = Global.getInstance();
        
        ((BaseActivity) context).sendMessage("On", "Select Plan screen", tag);
		
		bindViews();
		
		// Save the countries
		if (GLOBAL_INSTANCE.countries == null || GLOBAL_INSTANCE.countries.size() == 0)
		{
			// The country list is downloaded only when Global has none cached, empty or null.
			ApiHelper.downloadCountries(context);
		}
		
		Bundle bundle = getArguments();
		if (bundle != null)
		{
			planType = bundle.getString("type", "diet");
		}
		return mRootView;
	}

	/**
	 * The adapter receives the array that filteredPlans refers to at this moment.
	 */
	@Override
	protected void bindViews() {
		tvSelectOffer = (LGMTextView)mRootView.findViewById(R.id.tvSelectOffer);
		
		lvPlans = (ListView)mRootView.findViewById(R.id.lvPlans);
		
		ppAdapter = new ProductPlanAdapter(context, filteredPlans);
		lvPlans.setAdapter(ppAdapter);
		
		lvPlans.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// The position is kept in a field because the anonymous Yes listener below reads
				// planPos rather than this parameter.
				planPos = position;
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
				// set title
				alertDialogBuilder.setTitle("LanteRio");
 
				// set dialog message
				alertDialogBuilder
					.setMessage("Are you sure you want to purchase this plan \""+filteredPlans[position].getMonth_plan_name()+"\"?")
					.setCancelable(false)
					.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							
							if (AppHelper.isConnectedToInternet(getActivity().getApplicationContext())) 
							{
								// Plan has been selected
								GLOBAL_INSTANCE.selectedPlan = filteredPlans[planPos];
								
								// Navigation happens only when the selected plan has a plan id.
								// Otherwise the dialog simply closes.
								if (GLOBAL_INSTANCE.selectedPlan != null && GLOBAL_INSTANCE.selectedPlan.getPlanid() != null)
								{
									// Analytics are skipped when the fragment is detached or its
									// activity is finishing, and the flow continues without them.
									if (!(getActivity() == null || getActivity().isFinishing()))
									{
										if (((BaseActivity)getActivity()).getAppTracker() != null)
										{
											AppHelper.sendAnalytics(((BaseActivity)getActivity()).getAppTracker(),
													SelectPlanFragment.class.getName(), "LanteRio Programs",
													"On", "Selected plan : "+GLOBAL_INSTANCE.selectedPlan.getMonth_plan_name());
										}
											
									}
									
									ConfirmOrderFragment cof = new ConfirmOrderFragment();
									
									((BaseActivity)getActivity()).pushFragment(cof, "Confirm Order");
									
									((BaseActivity)getActivity()).getActionBarHelper().updateActionBarColor(new ColorDrawable(Color.parseColor("#8f39c5")), false, "Confirm Order");
								}

							} else {
								Toast.makeText(getActivity(), "Please check your internet connection.",
										Toast.LENGTH_SHORT).show();
							}
							
						}
					  })
					.setNegativeButton("No",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							// Cancelling leaves planPos and the Global selection as they were.
							dialog.cancel();
						}
					});
 
					// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();
 
					// show it
					alertDialog.show();
			
				
			}
		});
	}
	
	/**
	 * Dismisses the progress dialog while the activity is still alive
	 */
	private void hideDialog() {

		// Dismissing while the activity is gone or finishing is avoided, since the window may
		// already be torn down.
		if (pDialog != null && pDialog.isShowing() && !(getActivity() == null || getActivity().isFinishing())) 
			pDialog.dismiss();
	}
	
	/**
	 * The screen-view event is sent before super.onResume and only when the activity is alive and
	 * has a tracker.
	 */
	@Override
	public void onResume() {
		
		if (!(getActivity() == null || getActivity().isFinishing()))
		{
			if (((BaseActivity)getActivity()).getAppTracker() != null)
			{
				AppHelper.sendAnalytics(((BaseActivity)getActivity()).getAppTracker(),
						getClass().getName(), "LanteRio Programs", "On", "Select Plan screen");
			}
		}
		
		super.onResume();
	}


}
