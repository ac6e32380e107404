/*
 * Runs the sign-in screen: it checks the typed email and password, sends them to the login
 * endpoint through NetworkWorker.authGet, and turns a successful reply into a UserModel. That
 * model is kept in the Global singleton and saved as JSON through AppHelper. Control then goes to
 * BaseActivity when the server marks registration complete, or back to SignUpActivity otherwise. A
 * forgot-password dialog posts the email to the reset endpoint. The login and reset requests share
 * the pDialog progress field, and their callbacks close it through hideDialog. Analytics activity
 * start and stop are reported from onStart and onStop.
 */
package com.dorlatra.lanterio.mobile.android.application;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanterio.app.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.gson.Gson;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMButtonType;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMEditText;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMTextView;
import com.dorlatra.lanterio.mobile.android.global.Global;
import com.dorlatra.lanterio.mobile.android.handler.FontHandler;
import com.dorlatra.lanterio.mobile.android.helper.ApiHelper;
import com.dorlatra.lanterio.mobile.android.helper.AppHelper;
import com.dorlatra.lanterio.mobile.android.model.SignUpModel;
import com.dorlatra.lanterio.mobile.android.model.UserModel;
import com.dorlatra.lanterio.mobile.android.network.NetworkQueueHandler;
import com.dorlatra.lanterio.mobile.android.network.NetworkWorker;
import com.parse.ParseInstallation;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	private static final String tag = "LoginActivity";
	/**
	 * Set to this activity in onCreate. Listeners and network callbacks use it for toasts, intents
	 * and AppHelper calls.
	 */
	private Context context;
	/**
	 * One progress dialog is shared by the login and reset requests. Each request replaces it with
	 * a freshly shown dialog, and hideDialog closes whichever one is current.
	 */
	private ProgressDialog pDialog;

	@Override
	protected void onStart() {
		GoogleAnalytics.getInstance(this).reportActivityStart(this);

		super.onStart();
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The entry animations set here are the mirror of the ones onBackPressed sets when
		// leaving.
		overridePendingTransition(R.anim.enter_from_right, R.anim.exit_from_left);
		// Window features must be requested before setContentView; Android throws if this call
		// comes later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.login_activity);
		this.context = this;
		new AsyncTrackerTask().execute();
		initLoginScreen();

		// Creates a dialog that is never shown, so pDialog is not null before the first request
		// replaces it.
		pDialog = new ProgressDialog(context);
	}

	private void initLoginScreen() {

		final LGMEditText l_UserName = (LGMEditText) findViewById(R.id.userName);
		l_UserName.setTypeface(FontHandler.getTypeface(this.context, "roboto_medium"));

		final LGMEditText l_Password = (LGMEditText) findViewById(R.id.password);
		l_Password.setTypeface(FontHandler.getTypeface(this.context, "roboto_medium"));

		final LGMTextView l_ForgotPassword = (LGMTextView) findViewById(R.id.forgotPassword);
		l_ForgotPassword.setTypeface(FontHandler.getTypeface(this.context, "roboto_medium"));

		final LGMTextView l_SignupNow = (LGMTextView) findViewById(R.id.register);
		l_SignupNow.setTypeface(FontHandler.getTypeface(this.context, "roboto_medium"));

		final LGMButtonType l_Login = (LGMButtonType) findViewById(R.id.signInButton);
		l_Login.setTypeface(FontHandler.getTypeface(this.context, "roboto_medium"));

		// l_Register looks up the same view id as l_SignupNow. A view holds only one click
		// listener, so the listener set later on l_SignupNow is the one in effect. Both listeners
		// open SignUpActivity.
		final LGMTextView l_Register = (LGMTextView) findViewById(R.id.register);
		l_Register.setTypeface(FontHandler.getTypeface(this.context, "roboto_medium"));

		l_Password.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Submit the login on the enter key or the "done" IME action.

				if (((event!=null)&& (event.getKeyCode()==KeyEvent.KEYCODE_ENTER) && (event.getAction()==KeyEvent.ACTION_DOWN))||(actionId==EditorInfo.IME_ACTION_DONE)) 
				{
					Log.d(tag, "Login triggered!!");
					// Routes through the sign-in button so the same validation in its click
					// listener applies.
					l_Login.performClick();
				}
				return false;
			}
		}); 


		l_Login.setOnClickListener(new View.OnClickListener() {

			@Override
			@SuppressLint("NewApi")
			public void onClick(View v) {
				// Only the email is trimmed. The password is sent exactly as typed, spaces
				// included.
				String userName = l_UserName.getText().toString().trim(); 
				String password = l_Password.getText().toString();

				// The email is checked before the password, so at most one toast is shown per tap.
				if (!AppHelper.isValidEmail(userName)) {
					Toast.makeText(LoginActivity.this.context, "Please enter a valid email!", Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(password)) { 
					Toast.makeText(LoginActivity.this.context, "Please enter a password!", Toast.LENGTH_SHORT).show();
				} else {
					// Written into the shared Global state before the request starts, so it is set
					// whether or not the login succeeds.
					Global.getInstance().loadPlans = "home";
					authenticate(userName, password);
				}
			}
		});

		l_Register.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent s_intent = new Intent(LoginActivity.this.context, SignUpActivity.class);
				LoginActivity.this.context.startActivity(s_intent);
			}

		});

		l_ForgotPassword.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {

                final Dialog dialog = new Dialog(LoginActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.reset_password);
		        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		    	Window window = dialog.getWindow();
		    	// Copies the dialog's current attributes first, so only width and height differ
		    	// from the defaults.
		    	lp.copyFrom(window.getAttributes());
		    	//This makes the dialog take up the full width
		    	lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		    	lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		    	
		    	window.setAttributes(lp);
		    	
		    	LGMTextView tvResetPasswordHeader = (LGMTextView) dialog.findViewById(R.id.tvResetPasswordHeader);
                tvResetPasswordHeader.setTypeface(FontHandler.getTypeface(LoginActivity.this.context, "roboto_medium"));
                
                final LGMEditText etEmail = (LGMEditText) dialog.findViewById(R.id.etEmail);
                etEmail.setTypeface(FontHandler.getTypeface(LoginActivity.this.context, "roboto_medium"));
                
                LGMButtonType btnConfirm = (LGMButtonType) dialog.findViewById(R.id.btnConfirm);
                btnConfirm.setTypeface(FontHandler.getTypeface(LoginActivity.this.context, "roboto_medium"));
                
                ImageView ivCancelDialog = (ImageView) dialog.findViewById(R.id.ivCancelDialog);
                
		    	Button cancelButton = (Button) dialog.findViewById(R.id.btnCancel);
                cancelButton.setTypeface(FontHandler.getTypeface(LoginActivity.this.context, "roboto_medium"));
                cancelButton.setOnClickListener(new View.OnClickListener() 
                {
                	@Override
                	public void onClick(View v) {
                	dialog.dismiss();  
                	}});
                
                ivCancelDialog.setOnClickListener(new View.OnClickListener() 
                {
                	@Override
                	public void onClick(View v) {
                	dialog.dismiss();  
                	}});
                
                btnConfirm.setOnClickListener(new View.OnClickListener() 
                {
                	@Override
                	public void onClick(View v) {
                		
        				String userName = etEmail.getText().toString().trim(); 
        				
        				// The same email check as the login button, applied to the address typed
        				// in the dialog.
        				if (!AppHelper.isValidEmail(userName)) {
        					Toast.makeText(LoginActivity.this.context, "Please enter a valid email address!", Toast.LENGTH_SHORT).show();
        				} else {
        					// Hides the soft keyboard before the dialog is dismissed. When no view
        					// has focus, only the email field's window token is used.
        					if (getCurrentFocus() != null)
        					{
        					Log.i(tag, "im in if");
        					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    		imm.hideSoftInputFromWindow(etEmail.getWindowToken(), 0);
        					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        					inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 3);
        					}
        					else
        					{
        						Log.i(tag, "im in else");
        						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        	            		imm.hideSoftInputFromWindow(etEmail.getWindowToken(), 3);
        					}
        					
        					// An empty JSON body. The request data travels in params.
        					final JSONObject json = new JSONObject();
        					
        					// The dialog is dismissed before the connectivity check. With no
        					// connection, the user sees only the toast and must reopen the dialog
        					// to retry.
        					dialog.dismiss(); 
        					
        					if(AppHelper.isConnectedToInternet(LoginActivity.this)){
        						
        						
        						Map<String, String> params = new HashMap<String, String>();
        					    
        						// The API key is read from the app properties, the same way for
        						// every request in this class.
        						params.put("key", AppHelper.getProperty("APP.API.KEY"));
        						params.put("email", userName);

        						// Replaces pDialog, so hideDialog in the callbacks closes this
        						// dialog and not the one created in onCreate.
        						pDialog = ProgressDialog.show(LoginActivity.this, "", "Searching...", true); 
        						
        						NetworkQueueHandler.initContext(LoginActivity.this);
        						NetworkWorker.authPost(LoginActivity.this.getApplicationContext(), 
        								AppHelper.getProperty("APP.API.RESETPASSWORD"), "ResetPassword", params, json,
        								new Response.Listener<JSONObject>() {
        							@Override
        							public void onResponse(JSONObject myResponse) {
        								hideDialog();
        								Log.i(tag, myResponse.toString());

        								try{
        									myResponse.optBoolean("api_success");
        									myResponse.optJSONArray("error_reason");
        									// getString throws if "text" is missing. The catch
        									// below only prints the stack trace, so no toast
        									// appears in that case.
        									String text = myResponse.getString("text");
        									Toast.makeText(LoginActivity.this, text, Toast.LENGTH_LONG).show();

        								} catch (Exception e){
        									e.printStackTrace();                             	 
        								}


        							}
        						}, new Response.ErrorListener() {
        							@Override
        							public void onErrorResponse(VolleyError error) {
        								// A failed reset request only closes the progress dialog
        								// and logs the error. The user gets no message.
        								Log.i(tag, error.toString());
        								hideDialog(); 
        							}
        						}
        								);}else {
        						Toast.makeText(LoginActivity.this, "Please check your internet connection.", Toast.LENGTH_SHORT).show();
        					}
        			}}});
        		dialog.show();
			}});

		
		
		l_SignupNow.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent s_intent = new Intent(LoginActivity.this.context, SignUpActivity.class);
				LoginActivity.this.context.startActivity(s_intent);
			}

		});

	}

	

	
	/**
	 * Sends uid, pass and the API key to the login endpoint and handles the reply on the
	 * callbacks. With api_success true and a non-null "logintry" object that has an id, the user
	 * is stored and the next screen opens. If "logintry" has a non-null valid=false, the server's
	 * reason is shown. A valid=true reply with no id changes nothing and shows nothing. Any other
	 * case shows the generic failure toast.
	 */
	private void authenticate(final String userName, final String userPassword) {

		final String username = userName;
		final String password = userPassword;

		HashMap<String, String> loginData = new HashMap<String, String>();

		loginData.put("key", AppHelper.getProperty("APP.API.KEY"));
		loginData.put("uid",userName);
		loginData.put("pass",password);

		final JSONObject json = new JSONObject();

		if(AppHelper.isConnectedToInternet(context)){
			Log.i(tag, "Internet available");

			// Indeterminate and non-cancelable by default. Both callbacks close it through
			// hideDialog.
			pDialog = ProgressDialog.show(context, "", "Authenticating...", true); 

			// Readies the request queue before NetworkWorker is used. The other requests in this
			// class make the same call first.
			NetworkQueueHandler.initContext(context);
			NetworkWorker.authGet(getApplicationContext(), AppHelper.getProperty("APP.API.LOGIN"), "Login", loginData, json,

					new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					hideDialog(); 

					final UserModel user = new UserModel();
					final Global global = Global.getInstance();
					
					try{

						
						// Throws JSONException if the key is absent. The outer catch turns that
						// into the generic failure toast.
						Boolean api_success = response.getBoolean("api_success");

						if(api_success){

							if (response.has("logintry") && !response.isNull("logintry")){
								
							JSONObject login = response.getJSONObject("logintry");
							
							// The credentials go into Global before the id check, so they are kept
							// even when the reply only carries a rejection reason.
							global.username = username;
							global.password = password;
							Log.i(tag,"no issues till now");
							if (login.has("id") && !login.isNull("id")){
								// Every getString or getInt here throws when its key is missing,
								// which aborts the whole login with the failure toast. For a JSON
								// null, getString returns the text "null".
								user.setId(login.getString("id"));
								user.setValid(login.getBoolean("valid"));
								user.setUserNumber(login.getString("user_number"));
								user.setLname(login.getString("lname"));
								user.setChallenge(login.getString("challenge"));
								user.setActivityLevel(login.getString("activity_level"));
								user.setGender(login.getString("gender"));
								user.setHeightInches(login.getInt("height_inches"));
								user.setHeightFeet(login.getInt("height_feet"));
								user.setFoodWeakness(login.getString("food_weakness"));
								user.setEatingStyle(login.getString("eating_style"));
								user.setUserEmail(login.getString("user_email"));
								user.setFoodPreference(login.getString("food_peference"));
								user.setFname(login.getString("fname"));
								user.setPlanName(login.getString("plan_name"));
								user.setPlanStartDate(login.getString("plan_start_date"));
								user.setPlanEndDate(login.getString("plan_end_date"));
								user.setUserRegisterComplete(login.getString("user_register_complete"));
								user.setDietRegisterComplete(login.getString("diet_registration_complete"));
								user.setWorkoutRegisterComplete(login.getString("workout_registration_complete"));
								user.setCartId(login.getString("cartid"));
								user.setReferralCode(login.getString("referral_code"));
								user.setCountryName(login.getString("country_name"));
								user.setCountry_id(login.getString("country_id"));
								user.setState(login.getString("state"));
								user.setCity(login.getString("city"));
								user.setCreditPoints(login.getInt("credit_points"));
								user.setPlanActivateTime(login.getString("plan_activate_time"));

								user.setRenewClient(login.getInt("is_renew_client"));
								// The password comes from the local input, not from the reply.
								user.setPassword(password);
								
								String workoutAvailable = login.getString("is_workout_available");
								// Weight is parsed in its own try, so a bad value does not fail
								// the login. "72.5" becomes 72.5f in both Global and the user;
								// "null" is skipped; "abc" throws NumberFormatException, which is
								// caught, and the weight stays unset.
								try {
									String l_weight = login.getString("weight");
									if (l_weight!=null && !l_weight.equalsIgnoreCase("null")){
										global.userWeight = Float.parseFloat(l_weight);
										user.setWeight(global.userWeight);
									}
								} catch (Exception e){
									e.printStackTrace();
								}

								// Only the exact text "1" (case does not matter) enables workouts.
								// "0", "null" or any other value disables them. The diet flag
								// below follows the same rule.
								if (workoutAvailable.equalsIgnoreCase("1")){
									user.setWorkoutAvailable(true);
									global.isWorkoutAvailable = true;
								}
								else {
									user.setWorkoutAvailable(false);
									global.isWorkoutAvailable = false;
								}

								String dietAvailable = login.getString("is_diet_available");
								if (dietAvailable.equalsIgnoreCase("1")){
									user.setDietAvailable(true);
									global.isDietAvailable = true;
								}
								else {
									user.setDietAvailable(false);
									global.isDietAvailable = false;
								}

								// "m" or "M" selects the male avatar. Any other gender text,
								// including "null", selects the female one.
								if (user.getGender().equalsIgnoreCase("m"))
									global.userAvatarId = R.drawable.avatar_male_1;
								else
									global.userAvatarId = R.drawable.avatar_female_1;

								global.user = user; 								
								// These fixed workout defaults overwrite Global on every
								// successful login.
								global.fitnessLevel = "beginner";
								global.equipment = "mat";
								global.workoutTime = "30 minutes";
								global.frequency = "2/week";
								// Uses the ApiHelper registration, not the private registerForPush
								// below.
								ApiHelper.registerForPush(user.getId(), LoginActivity.this.context);

								Gson gson = new Gson();
								// Serializes the whole model as filled above, password included,
								// and stores it under the key "user".
								String userData = gson.toJson(user);
								///set login info to memory
								AppHelper.setSystemValue("user", userData, LoginActivity.this.context);

								// Only a registration flag of "1" goes to BaseActivity. Any other
								// value sends the user back into sign-up.
								if (user.getUserRegisterComplete()!=null && user.getUserRegisterComplete().length()>0 &&
										user.getUserRegisterComplete().equalsIgnoreCase("1")){ 
									Intent l_intent = new Intent(LoginActivity.this.context, BaseActivity.class);
									l_intent.putExtra("id",user.getId());
									l_intent.putExtra("email",user.getUserEmail());
									l_intent.putExtra("fname",user.getFname());
									l_intent.putExtra("lname",user.getLname());
									// CLEAR_TOP removes activities above an existing BaseActivity
									// instance in the task, if one is there.
									l_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									LoginActivity.this.context.startActivity(l_intent);

								} else {
									// Runs right after the "user" value was written above. The
									// SignUpModel built next carries the cart id, uid, first name
									// and password into SignUpActivity through Global.
									AppHelper.removeSystemValues(LoginActivity.this.context);
									SignUpModel signUpDetails = new SignUpModel();
									signUpDetails.setCartid(user.getCartId());
									signUpDetails.setUid(user.getId());
									signUpDetails.setName(user.getFname());
									signUpDetails.setPass(password);

									global.signUpDetails = signUpDetails;
									global.isRegistrationCompleted = false;
									
									Intent s_intent = new Intent(LoginActivity.this.context, SignUpActivity.class);
									s_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									LoginActivity.this.context.startActivity(s_intent);


								}
							}
							else if (!login.isNull("valid")){
								// Only a valid=false value shows the reason. valid=true without an
								// id leaves the screen unchanged.
								Boolean valid = login.getBoolean("valid");
								
								if (!valid){
									String reason = login.getString("reason");
									Toast.makeText(LoginActivity.this.context, reason, Toast.LENGTH_SHORT).show();
								}
								
								
							}
							
							} else { 
								Toast.makeText(LoginActivity.this.context, "Authentication Failed! Please try again.", Toast.LENGTH_SHORT).show();
							}
							
						}
						else{
							Toast.makeText(LoginActivity.this.context, "Authentication Failed! Please try again.", Toast.LENGTH_SHORT).show();
						}

					}catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(LoginActivity.this.context, "Authentication Failed! Please try again.", Toast.LENGTH_SHORT).show();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// Any network or HTTP error gives the same generic toast as a rejected login.
					hideDialog();
					Log.i(tag, error.toString()); 
					Toast.makeText(LoginActivity.this.context, "Authentication Failed! Please try again.", Toast.LENGTH_SHORT).show();
				}
			});

		} else {
			Toast.makeText(context, "Please check your internet connection.", Toast.LENGTH_SHORT).show();
		}
	}

	private void hideDialog() {
		// Dismisses only a dialog that is showing while the activity is not finishing. This keeps
		// the call from reaching a window that is being torn down, and makes repeated calls
		// harmless.
		if (pDialog != null && pDialog.isShowing() && !LoginActivity.this.isFinishing()) { 
			pDialog.dismiss(); 
		} 
	}

	@Override
	public void onBackPressed() {
		// Set before super.onBackPressed so the reverse of the onCreate animation plays as the
		// activity closes.
		overridePendingTransition(R.anim.enter_from_left, R.anim.exit_from_right);
		super.onBackPressed();
	}


	/**
	 * Calls MainApplication.getTracker for the app tracker off the main thread. onCreate starts it
	 * before the screen is built. The returned tracker is not kept here.
	 */
	private class AsyncTrackerTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			MainApplication application = (MainApplication) LoginActivity.this.getApplication();
			// Fetch the tracker.
			application.getTracker(MainApplication.TrackerName.APP_TRACKER);
			return null;
		}

	}

	/**
	 * Sends the uid and API key to the device-id endpoint. It adds "did" only when a Parse
	 * installation id was obtained. The reply is only logged and errors are only logged.
	 */
	private void registerForPush(String uid) {

		HashMap<String, String> pushData = new HashMap<String, String>();
		
		pushData.put("key", AppHelper.getProperty("APP.API.KEY"));
		pushData.put("uid",uid);
		String parseId = "";
		
		// A failure to read the installation id is caught, so the request is still sent, just
		// without "did".
		try{
			parseId = ParseInstallation.getCurrentInstallation().getInstallationId(); 
			
		} catch (Exception e){
			e.printStackTrace();
		}
		if (parseId!=null && parseId.length()>0)
			pushData.put("did", parseId);
		
		final JSONObject json = new JSONObject();

		if(AppHelper.isConnectedToInternet(context)){
			
			NetworkQueueHandler.initContext(context);
			NetworkWorker.authGet(getApplicationContext(), AppHelper.getProperty("APP.API.GETDEVICEID"), "GetDeviceId", pushData, json,

					new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					
					try{
						if (response!=null && response.length()>0){
							Log.i(tag, response.toString());
						}
						
					} catch (Exception e){
						e.printStackTrace();
					}

				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.i(tag, error.toString());
					}
			});
		}
		
	}

}
