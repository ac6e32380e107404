/*
 * Shows an order confirmation screen for the plan held in the Global singleton, prefills buyer
 * details from the stored profiles, and opens a payment web view. onCreateView reads the shared
 * plan, both user profiles, the cart id and the country list from Global, then calls bindViews to
 * find views, fill fields and attach click handlers, then prepareCart. prepareCart posts the plan
 * to the ProcessPlan endpoint and replaces the shown price and description with the server's
 * values. The voucher button sends the same request with a coupon id. The confirm button checks
 * the form field by field before building the ProcessCart URL. The cart id, country names and
 * renewal flag must be set before bindViews runs, because it reads them.
 */
package com.dorlatra.lanterio.mobile.android.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanterio.app.R;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMButtonType;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMEditText;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMEditTextDate;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMTextView;
import com.dorlatra.lanterio.mobile.android.adapters.SpinnerAdapter;
import com.dorlatra.lanterio.mobile.android.application.BaseActivity;
import com.dorlatra.lanterio.mobile.android.global.Global;
import com.dorlatra.lanterio.mobile.android.handler.FontHandler;
import com.dorlatra.lanterio.mobile.android.helper.AppHelper;
import com.dorlatra.lanterio.mobile.android.model.LanteRioUser;
import com.dorlatra.lanterio.mobile.android.model.Plans;
import com.dorlatra.lanterio.mobile.android.model.SignUpModel;
import com.dorlatra.lanterio.mobile.android.model.UserModel;
import com.dorlatra.lanterio.mobile.android.network.NetworkQueueHandler;
import com.dorlatra.lanterio.mobile.android.network.NetworkWorker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class ConfirmOrderFragment extends BaseFragment {
	// LogCat tag
	private static final String tag = ConfirmOrderFragment.class.getSimpleName();
	/**
	 * Shared app state, read once in onCreateView; its plan, profiles, sign-up details and country
	 * list feed every later step.
	 */
	private Global GLOBAL_INSTANCE;
	private Context context;
	private LGMTextView tvConfirmOrder, tvOrderDuration, tvOrderName,
			tvOrderDetail1, tvOrderDetail2, tvOrderRate, tvStartDate, tvName,
			tvEmail, tvCity, tvState, tvZipcode, tvCountry,tvPhone;
	private LGMButtonType btnConfirm;
	private ImageView ivOrder;

	private Plans selectedPlan = new Plans();
	private UserModel user = new UserModel();
	private LanteRioUser fhUser = new LanteRioUser();
	private ProgressDialog pDialog;
	/**
	 * Cart id sent with every request; it stays empty when neither the user profile nor the
	 * sign-up details carry one.
	 */
	private String cartId = "";
	private LGMEditTextDate etStartDate;
    private LGMEditText btnApplyVoucher,etName,etEmail,etCity,etState,etZipcode,etPhone;
	private String userCountry = "";
	/**
	 * Index into the sorted countryNames list, or -1 while no country is chosen. The spinner
	 * listener and the preselection logic write it, and the confirm handler maps it back to a
	 * country id.
	 */
	private int selectedCountryPos = -1;
	private Spinner spCountry;
	/**
	 * Display names copied from Global countries. bindViews sorts them alphabetically, so
	 * positions differ from the order of GLOBAL_INSTANCE.countries, and the two lists must be
	 * matched by name.
	 */
	private ArrayList<String> countryNames = new ArrayList<String>();
	/**
	 * Default start date. It starts as today in yyyy-MM-dd, may move to the day after the current
	 * plan's end, and is then converted to dd-MM-yyyy for display.
	 */
	private String todaysDate;	
	private LinearLayout llOrderDetails,llPersonalDetails,llCheckBox;
	private View vwCheckBox;
	private CheckBox cbRenewPlan;
	/**
	 * Set to 1 when either profile reports a renewing client; bindViews shows the renewal checkbox
	 * only in that case.
	 */
	private int isRenewPlan = 0;
	private String phoneNumber;
	private ViewGroup mRootView;
	private ImageButton ibApplyVoucher;
	private ProgressBar pbVoucher;
	
	@Override
	protected int getLayoutId() {
		return R.layout.order_confirmation;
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
		// Inflating the layout for this fragment
		mRootView = (ViewGroup) inflater.inflate(getLayoutId(),
				container, false);
		context = getActivity();
        GLOBAL_INSTANCE = Global.getInstance();
		// Any of these three may be null, and each later use checks for that first.
		selectedPlan = GLOBAL_INSTANCE.selectedPlan;
		user = GLOBAL_INSTANCE.user;
		fhUser = GLOBAL_INSTANCE.lanterioUser;
		todaysDate = AppHelper.getTodaysDate();		

		((BaseActivity) context).sendMessage("On",
				"Confirm order screen",
				ConfirmOrderFragment.class.getSimpleName());
		SignUpModel sum = GLOBAL_INSTANCE.signUpDetails;
		// The logged-in user's cart id takes precedence, and the sign-up details are the fallback.
		if(user != null && user.getCartId() != null){
			cartId = user.getCartId();
		}else if(sum != null && sum.getCartid() != null){
			cartId = sum.getCartid();
		}

		// The names list is rebuilt only when Global has countries; otherwise it stays empty and
		// bindViews skips the spinner setup.
		if(GLOBAL_INSTANCE.countries != null && GLOBAL_INSTANCE.countries.size() > 0){
			countryNames = new ArrayList<String>();
			for(int i = 0 ; i < GLOBAL_INSTANCE.countries.size(); i++){
				countryNames.add(GLOBAL_INSTANCE.countries.get(i).getName());
			}
		}
		
		// Either profile alone is enough to mark the order as a renewal.
		if ((user != null && user.isRenewClient() == 1) || (fhUser != null && fhUser.isRenewClient() == 1)) {
			isRenewPlan = 1;
		}
		
		// bindViews must run before prepareCart, because the network callback writes into views
		// that bindViews looks up.
		bindViews();
		prepareCart();
		return mRootView;
	}

	private void prepareCart() {
		// When offline, only a toast is shown and no request is sent.
		if(AppHelper.isConnectedToInternet(context)){
			Map<String, String> ps = new HashMap<String, String>();		
			ps.put("key", AppHelper.getProperty("APP.API.KEY"));
			ps.put("cartid", cartId);
			// Without a selected plan, the request goes out with no pid.
			if(selectedPlan != null)
				ps.put("pid", selectedPlan.getPlanid());			
		
			JSONObject json = new JSONObject();
			NetworkQueueHandler.initContext(context);
			NetworkWorker.authPost(context,
					AppHelper.getProperty("APP.API.PROCESSPLAN"), "ProcessPlan",
					ps, json, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject myResponse) {							
							Log.i(tag, "ProcessPlan API : "+myResponse.toString());
							try {
								// getBoolean throws if api_success is missing, and getJSONArray
								// throws if error_reason is missing or not an array. In either
								// case the catch prints the trace, and the views keep the values
								// set in bindViews.
								Boolean apiSuccess = myResponse.getBoolean("api_success");
								myResponse.getJSONArray("error_reason");
								if(apiSuccess){
									if (getActivity() != null
											&& !getActivity().isFinishing()
											&& ((BaseActivity) getActivity()).getAppTracker() != null) {
										AppHelper.sendAnalytics(
												((BaseActivity)getActivity()).getAppTracker(),
												ConfirmOrderFragment.class.getName(),
												"LanteRio Programs",
												"Activity",
												"Credits validated");
									}
									// The server's description replaces the plan's own only when
									// it is real text. An empty string, the literal "null" or
									// "plan description" counts as absent.
									if(!myResponse.isNull("plan_description")){
										String planDescription = myResponse.getString("plan_description");
										if(planDescription != null && planDescription.length() > 0 && !planDescription.equalsIgnoreCase("null") && !planDescription.equalsIgnoreCase("plan description")){
											tvOrderDetail2.setText(planDescription);
										}
									}
									// For example, a finalprice of 1499 displays as "1499/-" and
									// replaces the catalogue price set in bindViews.
									if(!myResponse.isNull("finalprice")){
										long finalPrice = myResponse.getLong("finalprice");
										tvOrderRate.setText(new StringBuilder().append(finalPrice).append("/-").toString());
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// Errors are only logged, so the screen keeps showing the plan's own
							// price and description.
							Log.i(tag, error.toString());
						}
					});
		}else{
			Toast.makeText(context,	"Please check your internet connection.", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void bindViews() {
		tvConfirmOrder = (LGMTextView) mRootView.findViewById(R.id.tvConfirmOrder);

		ivOrder = (ImageView) mRootView.findViewById(R.id.ivOrder);

		tvOrderDuration = (LGMTextView) mRootView.findViewById(R.id.tvOrderDuration);

		tvOrderName = (LGMTextView) mRootView.findViewById(R.id.tvOrderName);
		llOrderDetails = (LinearLayout) mRootView.findViewById(R.id.llOrderDetails);
		tvOrderDetail1 = (LGMTextView) mRootView.findViewById(R.id.tvOrderDetail1);

		tvOrderDetail2 = (LGMTextView) mRootView.findViewById(R.id.tvOrderDetail2);

		tvOrderRate = (LGMTextView) mRootView.findViewById(R.id.tvOrderRate);

		btnApplyVoucher = (LGMEditText) mRootView.findViewById(R.id.btnApplyVoucher);
		llPersonalDetails = (LinearLayout) mRootView.findViewById(R.id.llPersonalDetails);	
		tvStartDate = (LGMTextView) mRootView.findViewById(R.id.tvStartDate);		

		etStartDate = (LGMEditTextDate) mRootView.findViewById(R.id.etStartDate);
		// Shows the renewal checkbox and its row only for renewing clients; isRenewPlan was set in
		// onCreateView before this runs.
		etStartDate.setDateTimeProperly("confirm_order");

		llCheckBox = (LinearLayout) mRootView.findViewById(R.id.llCheckBox);
		cbRenewPlan = (CheckBox) mRootView.findViewById(R.id.cbRenewPlan);
		
		cbRenewPlan.setTypeface(FontHandler.getTypeface(context, "roboto_thin"));
		
		vwCheckBox = (View) mRootView.findViewById(R.id.vwCheckBox);	
		
		tvName = (LGMTextView) mRootView.findViewById(R.id.tvName);		

		etName = (LGMEditText) mRootView.findViewById(R.id.etName);
		etName.setTypeface(FontHandler.getTypeface(context, "roboto_medium"));
		
		tvEmail = (LGMTextView) mRootView.findViewById(R.id.tvEmail);		

		etEmail = (LGMEditText) mRootView.findViewById(R.id.etEmail);
		etEmail.setTypeface(FontHandler.getTypeface(context, "roboto_medium"));
		
		tvCity = (LGMTextView) mRootView.findViewById(R.id.tvCity);		

		etCity = (LGMEditText) mRootView.findViewById(R.id.etCity);
		etCity.setTypeface(FontHandler.getTypeface(context, "roboto_medium"));
		
		tvState = (LGMTextView) mRootView.findViewById(R.id.tvState);		

		etState = (LGMEditText) mRootView.findViewById(R.id.etState);
		etState.setTypeface(FontHandler.getTypeface(context, "roboto_medium"));
		
		tvZipcode = (LGMTextView) mRootView.findViewById(R.id.tvZipcode);

		etZipcode = (LGMEditText) mRootView.findViewById(R.id.etZipcode);
		etZipcode.setTypeface(FontHandler.getTypeface(context, "roboto_medium"));
		
		tvCountry = (LGMTextView) mRootView.findViewById(R.id.tvCountry);

		spCountry = (Spinner) mRootView.findViewById(R.id.spCountry);

		tvPhone = (LGMTextView) mRootView.findViewById(R.id.tvPhone);

		etPhone = (LGMEditText) mRootView.findViewById(R.id.etPhone);
		etPhone.setTypeface(FontHandler.getTypeface(context, "roboto_medium"));
		
		btnConfirm = (LGMButtonType) mRootView.findViewById(R.id.btnConfirm);
		btnConfirm.setTypeface(FontHandler.getTypeface(context, "roboto_medium"));
		
		pbVoucher = (ProgressBar) mRootView.findViewById(R.id.pbVoucher);
		ibApplyVoucher = (ImageButton) mRootView.findViewById(R.id.ibApplyVoucher);


		if(isRenewPlan == 0){
			llCheckBox.setVisibility(View.GONE);
			cbRenewPlan.setVisibility(View.GONE);
		}else{
			llCheckBox.setVisibility(View.VISIBLE);
			cbRenewPlan.setVisibility(View.VISIBLE);
		}
		if (selectedPlan != null) {
			AppHelper.loadSliderThumbnail(context, ivOrder,
					selectedPlan.getPlan_image());
			tvOrderName.setText(selectedPlan.getMonth_plan_name());
			String planData = "";
	        // getWeeks must hold an integer string. Below 4 weeks the duration shows in weeks, for
	        // example 3 gives "(3 weeks)". Otherwise it shows whole months by integer division, so
	        // 10 weeks gives "(2 months)".
	        if (Integer.parseInt(selectedPlan.getWeeks()) < 4) {
	        	planData = ("(" + selectedPlan.getWeeks() + " weeks)").trim();
	        } else {
	        	planData = ("(" + Integer.parseInt(selectedPlan.getWeeks())/ 4 + " months)").trim();
	        }
			tvOrderDuration.setText(planData);
			// This catalogue price is replaced if the ProcessPlan response carries a finalprice.
			tvOrderRate.setText(new StringBuilder().append(selectedPlan.getPlan_price()).append("/-").toString());
			tvOrderDetail1.setText(selectedPlan.getFocus());
			tvOrderDetail2.setText(selectedPlan.getDescription());
			
		}
		
		String name = "";
		String email = "";
		String city = "";
		String state = "";
		String phone = "";
		// fhUser supplies all details, but only when both its name and email are set. Its other
		// getters may still return null, which the checks further down handle.
		if(fhUser != null && !TextUtils.isEmpty(fhUser.getName()) && !TextUtils.isEmpty(fhUser.getUserEmail())){
			name = fhUser.getName();
			email = fhUser.getUserEmail();			
			city = fhUser.getCity();
			state = fhUser.getState();			
			userCountry = fhUser.getCountry();			
			phone = fhUser.getUserNumber();
		}
		// The user profile is consulted only if fhUser gave neither name nor email, and it also
		// needs both. City and country replace the defaults only when non-empty, while state and
		// phone are copied as they are.
		if((name == null || name.length() == 0) && (email == null || email.length() == 0)){	
			if((user != null && !TextUtils.isEmpty(user.getName())) && (!TextUtils.isEmpty(user.getUserEmail()))){
				name = user.getName();
				email = user.getUserEmail();
				if(!TextUtils.isEmpty(user.getCountry_id()))
					userCountry = user.getCountry_id();
				if(!TextUtils.isEmpty(user.getCity()))
					city = user.getCity();
				state = user.getState();			
				
				phone = user.getUserNumber();
			}
		}
		
		// The device's line number is tried only when neither profile gave a phone. It may be null
		// or empty, or unreadable without the phone permission, and then the field stays empty.
		if(phone == null || phone.length() == 0){
			// A missing phone permission surfaces as SecurityException; it is caught, and
			// phoneNumber stays as it was.
			TelephonyManager tManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
			try {
				phoneNumber = tManager.getLine1Number();
				tManager.getSimSerialNumber();
			} catch (SecurityException e) {
				e.printStackTrace();
			}
			if(phoneNumber != null && phoneNumber.length() > 0){
				phone = phoneNumber;
			}
		}
		
		// A stored end date that is blank or the literal "null" leaves the start date at today.
		if(user!= null && user.getPlanEndDate() != null && user.getPlanEndDate().length() > 0 && !user.getPlanEndDate().equalsIgnoreCase("null")){
			Log.i(tag, "EndDate : "+user.getPlanEndDate());

			try {
				String dt = user.getPlanEndDate();
				// A fixed locale keeps the numeric pattern independent of the device locale.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
				Calendar c = Calendar.getInstance();
				c.setTime(sdf.parse(dt));
				// Calendar.add rolls over the month and year, so the last day of a month becomes
				// the first day of the next.
				c.add(Calendar.DATE, 1);  
				todaysDate = sdf.format(c.getTime());
			} catch (ParseException e) {
				e.printStackTrace();
				todaysDate = AppHelper.getTodaysDate();
			}
		}
		// The display format is dd-MM-yyyy. The confirm handler sends this text back unchanged as
		// start_date.
		todaysDate = AppHelper.convertDateFormat(todaysDate, "yyyy-MM-dd", "dd-MM-yyyy");
		etStartDate.setText(todaysDate);
		if(countryNames != null && countryNames.size() > 0){
			// Sorting changes the field itself, so every later position refers to the sorted
			// order.
			Collections.sort(countryNames);
			SpinnerAdapter countryAdapter = new SpinnerAdapter(context, countryNames, R.layout.lgm_country_simple_spinner_item, "country");
       		countryAdapter.setDropDownViewResource(R.layout.lgm_country_spinner_item);
       		countryAdapter.setTypeface(FontHandler.getTypeface(getActivity(), "roboto_medium"));
       		spCountry.setAdapter(countryAdapter);		
       		spCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                        int position, long id) {
                	// Any user choice overwrites the preselected position, and the confirm handler
                	// reads this value.
                	selectedCountryPos = position;
                }
 
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
       		
       		String countryNamefromId= "";
       		// Preselection runs only while no position is recorded. The profile's country id is
       		// looked up to get the display name to select.
       		if(selectedCountryPos == -1){
            	for (int i = 0; i < GLOBAL_INSTANCE.countries.size(); i++) {
					// The id match ignores case. If userCountry is empty or unknown, the name
					// stays empty and the India fallback below applies.
					if(GLOBAL_INSTANCE.countries.get(i).getCountryId().equalsIgnoreCase(userCountry)){
						countryNamefromId = GLOBAL_INSTANCE.countries.get(i).getName();
						break;
					}
				}            	
            }
       		
       		if(countryNames != null && countryNames.size() > 0){
       			if(!TextUtils.isEmpty(countryNamefromId)){
       				if(countryNames.contains(countryNamefromId)){
       					selectedCountryPos = countryNames.indexOf(countryNamefromId);
       					if(selectedCountryPos != -1){
       						// The selection is posted to the spinner's message queue, so it runs
       						// after the current pass; the Runnable reads selectedCountryPos when
       						// it executes.
       						spCountry.post(new Runnable() {
       							@Override
       							public void run() {
       								spCountry.setSelection(selectedCountryPos);
       								spCountry.setPrompt(countryNames.get(selectedCountryPos).toString());
       							}
       						});
       					}
       				}
       			}else{
       				// The fallback first tries an exact "India" entry, then a trimmed,
       				// case-insensitive match against the Global country names.
       				if(countryNames.contains("India")){
       					selectedCountryPos = countryNames.indexOf("India");
       				}else{
       					if(GLOBAL_INSTANCE.countries != null && GLOBAL_INSTANCE.countries.size() > 0){
       						for(int i = 0 ; i < GLOBAL_INSTANCE.countries.size(); i++){
       							if(GLOBAL_INSTANCE.countries.get(i).getName().trim().equalsIgnoreCase("India")){
       								// indexOf uses the untrimmed name, which is present in
       								// countryNames because that list was built from the same
       								// country objects.
       								selectedCountryPos = countryNames.indexOf(GLOBAL_INSTANCE.countries.get(i).getName());
       								break;
       							}
       						}
       					}
       				}
       				if(selectedCountryPos != -1){
       					spCountry.post(new Runnable() {
       						@Override
       						public void run() {
       							spCountry.setSelection(selectedCountryPos);
       							spCountry.setPrompt(countryNames.get(selectedCountryPos).toString());
       						}
       					});
       				}
       			}
       		}else{
       			Log.i(tag, "Countrynames empty");
       		}	
		}
		// Name, city and state are skipped when empty or the literal "null"; email and phone are
		// set as they are.
		if(name != null && name.length() > 0 && !name.equalsIgnoreCase("null"))
			etName.setText(name);
		etEmail.setText(email);
		if(city != null && city.length() > 0 && !city.equalsIgnoreCase("null"))
			etCity.setText(city);
		if(state != null && state.length() > 0 && !state.equalsIgnoreCase("null"))
			etState.setText(state);
		etPhone.setText(phone);
		// Re-sends ProcessPlan with the entered voucher and updates the price when the server
		// reports the coupon valid.
		ibApplyVoucher.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String voucher = btnApplyVoucher.getText().toString();
				if(AppHelper.isConnectedToInternet(context)){
					Map<String, String> ps = new HashMap<String, String>();		
					ps.put("key", AppHelper.getProperty("APP.API.KEY"));
					ps.put("cartid", cartId);
					if(selectedPlan != null)
						ps.put("pid", selectedPlan.getPlanid());
					// A blank voucher leaves out cid, which makes the request identical to the one
					// prepareCart sends.
					if(voucher != null && voucher.length() > 0)
						ps.put("cid", voucher.trim());			
				
					JSONObject json = new JSONObject();
					// The progress bar is shown before the request, and both listeners hide it, so
					// it clears on success, on failure and when parsing throws.
					pbVoucher.setVisibility(View.VISIBLE);
					NetworkQueueHandler.initContext(context);
					NetworkWorker.authPost(context,
							AppHelper.getProperty("APP.API.PROCESSPLAN"), "ProcessPlan",
							ps, json, new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject myResponse) {							
									Log.i(tag, "ProcessPlan API : "+myResponse.toString());
									pbVoucher.setVisibility(View.GONE);
									try {
										Boolean apiSuccess = myResponse.getBoolean("api_success");
										// As in prepareCart, a missing api_success or error_reason
										// throws, and the catch leaves the screen unchanged with
										// no toast.
										myResponse.getJSONArray("error_reason");
										if(apiSuccess){
											if (getActivity() != null
													&& !getActivity().isFinishing()
													&& ((BaseActivity) getActivity()).getAppTracker() != null) {
												AppHelper.sendAnalytics(
														((BaseActivity)getActivity()).getAppTracker(),
														ConfirmOrderFragment.class.getName(),
														"LanteRio Programs",
														"Activity",
														"Coupon validated and applied");
											}
											// Without isvalid, the plan is treated as having no
											// discount. When isvalid is present, the description
											// is updated whether or not the coupon is valid.
											if(!myResponse.isNull("isvalid")){
												Boolean isValid = myResponse.getBoolean("isvalid");
												if(!myResponse.isNull("plan_description")){
													String planDescription = myResponse.getString("plan_description");
													if(planDescription != null && planDescription.length() > 0 && !planDescription.equalsIgnoreCase("null") && !planDescription.equalsIgnoreCase("plan description")){
														tvOrderDetail2.setText(planDescription);
													}
												}
												if(isValid){													
													// For a valid coupon, finalprice must be present;
													// otherwise getLong throws and neither the price nor
													// the success toast changes.
													long finalPrice = myResponse.getLong("finalprice");
													tvOrderRate.setText(new StringBuilder().append(finalPrice).append("/-").toString());
													Toast.makeText(context, "Coupon applied successfully.",	Toast.LENGTH_SHORT).show();
												}else{													
													Toast.makeText(context,"Invalid or expired coupon! Please change it.",	Toast.LENGTH_SHORT).show();
												}
												
											}else{													
												Toast.makeText(context, "No discount available for this plan.", Toast.LENGTH_SHORT).show();
											}
										}else{
											Toast.makeText(context, "Coupon couldn't be validated. Please try again later.", Toast.LENGTH_SHORT).show();
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									Log.i(tag, error.toString());
									pbVoucher.setVisibility(View.GONE);
								}
							});
				}else{
					Toast.makeText(context,	"Please check your internet connection.", Toast.LENGTH_SHORT).show();
				}
			}
		});
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnApplyVoucher.getText().toString().trim();												
				final String name = etName.getText().toString().trim();
				final String email = etEmail.getText().toString().trim();
				final String city = etCity.getText().toString().trim();
				final String state = etState.getText().toString().trim();
				final String zipcode = etZipcode.getText().toString().trim();
				final String startDate = etStartDate.getText().toString().trim();
				// The country id is recovered by matching the name at the selected sorted position
				// against the Global list. It stays empty when nothing is selected, and the
				// country check below then rejects the form.
				String c = "";
				if(selectedCountryPos != -1){
					for (int i = 0; i < GLOBAL_INSTANCE.countries.size(); i++) {
						if(GLOBAL_INSTANCE.countries.get(i).getName().equalsIgnoreCase(countryNames.get(selectedCountryPos))){
							c = GLOBAL_INSTANCE.countries.get(i).getCountryId();
							break;
						}
					}
				}
				final String country = c;
				final String phone = etPhone.getText().toString().trim();
				// The start date is checked first, and the "DD/MM/YY" placeholder text counts as
				// no date.
				if (TextUtils.isEmpty(startDate)) {
					Toast.makeText(context,
							"Please select your plan start date!", Toast.LENGTH_SHORT).show();
				}else if(startDate.equalsIgnoreCase("DD/MM/YY")){
					Toast.makeText(context,
							"Please select your plan start date!", Toast.LENGTH_SHORT).show();
				} else {
					// This local value shadows the field. isShown is true only when the checkbox
					// and all its ancestors are visible, so non-renewing clients always send 0.
					int isRenewPlan = 0;
					if(cbRenewPlan.isShown()){
						if(cbRenewPlan.isChecked()){
							isRenewPlan = 1;
						}
					}
					// Fields are checked in order. The first failure shows a toast and stops the
					// handler, and nothing is sent.
					if (TextUtils.isEmpty(name)) {
						Toast.makeText(context,
								"Please enter your name!", Toast.LENGTH_SHORT).show();
					} else if(TextUtils.isEmpty(email)){
						Toast.makeText(context,
								"Please enter your email!", Toast.LENGTH_SHORT).show();
					} else if(!AppHelper.isValidEmail(email)) {
						Toast.makeText(context,
								"Please enter a valid email!", Toast.LENGTH_SHORT).show();
					} else if (TextUtils.isEmpty(city)) {
						Toast.makeText(context,
								"Please enter your city!", Toast.LENGTH_SHORT).show();
					} else if (TextUtils.isEmpty(state)) {
						Toast.makeText(context,
								"Please enter your state!", Toast.LENGTH_SHORT).show();
					} else if (TextUtils.isEmpty(zipcode)) {
						Toast.makeText(context,
								"Please enter your pincode!", Toast.LENGTH_SHORT).show();
					} else if (TextUtils.isEmpty(country)) {
						Toast.makeText(context,
								"Please select your country!", Toast.LENGTH_SHORT).show();
					} else if (TextUtils.isEmpty(phone)) {
						Toast.makeText(context,
								"Please enter your phone number!", Toast.LENGTH_SHORT).show();
					} else if (!Patterns.PHONE.matcher(phone).matches()){
						Toast.makeText(context,
								"Please enter a valid phone number!", Toast.LENGTH_SHORT).show();
					} else {
						Map<String, String> ps = new HashMap<String, String>();
						ps.put("key", AppHelper.getProperty("APP.API.KEY"));
						ps.put("cartid", cartId);
						ps.put("countryid", country);
						ps.put("state",state);
						ps.put("city", city);
						ps.put("zipcode",zipcode);
						ps.put("start_date", startDate);
						ps.put("is_renew_plan",
								new StringBuilder().append(isRenewPlan)
										.toString());

						// Each confirm tap generates a new random transaction id.
						String txnid = UUID.randomUUID().toString();
						ps.put("txnId", txnid);
						ps.put("phone", phone);

						if (getActivity() != null
								&& !getActivity().isFinishing()
								&& ((BaseActivity) getActivity()).getAppTracker() != null) {
							AppHelper.sendAnalytics(
									((BaseActivity)getActivity()).getAppTracker(),
									ConfirmOrderFragment.class.getName(),
									"LanteRio Programs",
									"Activity",
									"Purchasing plan");
						}						
						// The parameters are encoded into the ProcessCart URL, which the payment
						// web view loads. That fragment is pushed onto the activity, and the
						// action bar turns white with the same title.
						String url = NetworkWorker.urlBuilder(
								AppHelper.getProperty("APP.API.PROCESSCART"), ps);
						PaymentWebViewFragment wvf = new PaymentWebViewFragment(
								url, null, "Process Cart");
						wvf.canGoBack();
						((BaseActivity) getActivity()).pushFragment(wvf,
								"ProcessCart");
						((BaseActivity) getActivity()).getActionBarHelper()
								.updateActionBarColor(
										new ColorDrawable(Color
												.parseColor("#ffffff")), true,
										"Process Cart");
					}
				}
			}
		});
	}

	/**
	 * Dismisses the dialog only while it is showing and the hosting activity is alive and not
	 * finishing.
	 */
	private void hideDialog() {
		if (pDialog != null) {
			if(pDialog.isShowing() && getActivity() != null && !getActivity().isFinishing())
				pDialog.dismiss();
		}
	}

	@Override
	public void onResume() {
		
		// Sends a screen-view analytics event each time the fragment resumes, and only while the
		// activity is alive and has a tracker.
		if (getActivity() != null && !getActivity().isFinishing() && ((BaseActivity)getActivity()).getAppTracker() != null) {
			AppHelper.sendAnalytics(
					((BaseActivity)getActivity()).getAppTracker(),
					getClass().getName(),
					"LanteRio Programs",
					"On",
					"Confirm Order screen");
		}

		super.onResume();
	}

}
