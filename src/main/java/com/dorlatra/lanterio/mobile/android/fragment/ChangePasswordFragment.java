/*
 * Shows a dialog in which the user changes their password, checking the input locally before
 * asking the server. onCreate finds a known current password by trying the Global password, then
 * the stored user model, then the sign-up details, and keeps the first usable one in oldPassword.
 * onCreateView wires the fields and buttons; the Update click runs a chain of checks and shows the
 * first failure as a toast. If every check passes and the device is online, it posts the user id
 * with the old and new passwords. On success it updates the in-memory and saved copies of the
 * password. pDialog holds the progress dialog, which hideDialog closes from both network
 * callbacks.
 */
package com.dorlatra.lanterio.mobile.android.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanterio.app.R;
import com.google.gson.Gson;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMButtonType;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMEditText;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMTextView;
import com.dorlatra.lanterio.mobile.android.application.BaseActivity;
import com.dorlatra.lanterio.mobile.android.global.Global;
import com.dorlatra.lanterio.mobile.android.handler.FontHandler;
import com.dorlatra.lanterio.mobile.android.helper.AppHelper;
import com.dorlatra.lanterio.mobile.android.model.SignUpModel;
import com.dorlatra.lanterio.mobile.android.model.UserModel;
import com.dorlatra.lanterio.mobile.android.network.NetworkQueueHandler;
import com.dorlatra.lanterio.mobile.android.network.NetworkWorker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangePasswordFragment extends DialogFragment{

	// Details from Global
	private Global GLOBAL_INSTANCE;

	// Views
	private LGMTextView tvUpdatePasswordHeader;
	private ImageView ivCancelDialog;
	private View vwSep;
	private LinearLayout llPassword;
	private LGMEditText etCurrentPassword, etNewPassword, etConfirmPassword;
	private View vwSep2;
	private LGMButtonType btnUpdate;
	private LGMButtonType btnCancel;

	private Context context;
	private ProgressDialog pDialog;
	/**
	 * Known current password used to check the typed old password before any request; it stays
	 * null or empty when no source had a usable value, and then that check is skipped.
	 */
	private String oldPassword;

	private static final String tag = "ChangePasswordFragment";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Style must be set here, before the dialog is built, for STYLE_NO_TITLE to remove the
		// title bar.
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
		// Initialize the context
		context=getActivity();
		// Get the Global instance
		GLOBAL_INSTANCE=Global.getInstance();

		oldPassword = GLOBAL_INSTANCE.password;

		// A null, empty or literal "null" value (any case, so "NULL" too) counts as missing and
		// moves the lookup on to the user model.
		if (oldPassword == null || oldPassword.length() == 0 || oldPassword.equalsIgnoreCase("null")) {
			// Get details from User Object
			UserModel user = GLOBAL_INSTANCE.user;
			if (user != null) {
				if (user.getPassword() != null && user.getPassword().length() > 0 && !user.getPassword().equalsIgnoreCase("null")) {
					oldPassword = user.getPassword();
				}
			}
		}

		// Reached only if neither the Global value nor the user model gave a usable password, so
		// sign-up details are the last fallback.
		if (oldPassword == null || oldPassword.length() == 0 || oldPassword.equalsIgnoreCase("null")) {
			// Get details from SignUp Object
			SignUpModel signUpDetails = GLOBAL_INSTANCE.signUpDetails;
			if (signUpDetails != null) {
				if (signUpDetails.getPass() != null && signUpDetails.getPass().length() > 0 && !signUpDetails.getPass().equalsIgnoreCase("null")) {
					oldPassword = signUpDetails.getPass();
				}
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.change_password, container, false);

		// Display the dialog title
		tvUpdatePasswordHeader=(LGMTextView) v.findViewById(R.id.tvUpdatePasswordHeader);
		tvUpdatePasswordHeader.setTypeface(FontHandler.getTypeface(context, "roboto_medium"));
		// Cancel Icon
		ivCancelDialog = (ImageView) v.findViewById(R.id.ivCancelDialog);

		// Horizontal View
		vwSep = (View) v.findViewById(R.id.vwSep);

		// Password layout
		llPassword = (LinearLayout) v.findViewById(R.id.llPassword);

		// Edit Texts
		etCurrentPassword = (LGMEditText) v.findViewById(R.id.etCurrentPassword);
		etCurrentPassword.setTypeface(FontHandler.getTypeface(context, "roboto_medium"));
		etNewPassword = (LGMEditText) v.findViewById(R.id.etNewPassword);
		etNewPassword.setTypeface(FontHandler.getTypeface(context, "roboto_medium"));
		etConfirmPassword = (LGMEditText) v.findViewById(R.id.etConfirmPassword);
		etConfirmPassword.setTypeface(FontHandler.getTypeface(context, "roboto_medium"));

		// 2nd. Horizontal View
		vwSep2 = (View) v.findViewById(R.id.vwSep2);

		// Cancel button
		btnCancel = (LGMButtonType) v.findViewById(R.id.btnCancel);
		btnCancel.setTypeface(FontHandler.getTypeface(context, "roboto_medium"));
		// Update Button
		btnUpdate = (LGMButtonType) v.findViewById(R.id.btnUpdate);
		btnUpdate.setTypeface(FontHandler.getTypeface(context, "roboto_medium"));
		
		// The hint shows the length rule only while the field has focus and goes back to the field
		// name when focus leaves.
		etNewPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
				{
					etNewPassword.setHint("Minimum 8 characters");
				}
				else
				{
					etNewPassword.setHint("New Password");
				}
				
			}
		});

		etConfirmPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
				{
					etConfirmPassword.setHint("Minimum 8 characters");
				}
				else
				{
					etConfirmPassword.setHint("Confirm Password");
				}
				
			}
		});

		(btnCancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		(ivCancelDialog).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		(btnUpdate).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Text typed as the current password, compared with oldPassword and sent to the
				// server as oldpass.
				final String password = etCurrentPassword.getText().toString();
				String newPassword = etNewPassword.getText().toString();
				String confirmPassword = etConfirmPassword.getText().toString();

				// Checks run in order and only the first failure is shown; an empty old password
				// together with a 5-character new one reports only the old password.
				if (TextUtils.isEmpty(password)) {
					Toast.makeText(context, "Please enter your old password!", Toast.LENGTH_SHORT).show();

				} else if (oldPassword != null && oldPassword.length() > 0 && !oldPassword.equalsIgnoreCase("null") && !oldPassword.equalsIgnoreCase(password)) {
					// Shown only when a usable oldPassword is known and differs from the typed
					// text ignoring case; with none known, the server alone judges the old
					// password.
					Toast.makeText(context, "Entered old password is incorrect!", Toast.LENGTH_SHORT).show();

				} else if (TextUtils.isEmpty(newPassword)) {
					Toast.makeText(context, "Please enter your new password!", Toast.LENGTH_SHORT).show();

				} else if (TextUtils.isEmpty(confirmPassword)) {
					Toast.makeText(context, "Please enter password for confirmation!", Toast.LENGTH_SHORT).show();

				} else if (newPassword.length() < 8) {
					// Length is counted in chars, so "abc1234" (7) is rejected and "abc12345" (8)
					// passes.
					Toast.makeText(context, "Password should be at least 8 characters long!", Toast.LENGTH_SHORT).show();

				} else if (password.equalsIgnoreCase(newPassword)) {
					// Case is ignored here, so changing "Password1" to "password1" is rejected as
					// the same password.
					Toast.makeText(context, "Your new password should be different than the old password!", Toast.LENGTH_SHORT).show();
					
				} else if (!newPassword.equals(confirmPassword)) {
					// Case-sensitive, so confirming "abcdefgh" as "ABCDEFGH" fails.
					Toast.makeText(context, "New passwords are not same. Please re-enter!", Toast.LENGTH_SHORT).show();
				
				} else {
					// Check for internet connection
					if (AppHelper.isConnectedToInternet(context)) {
						// Relies on a logged-in user in Global, whose id goes in the uid parameter
						// and which is updated on success.
						UserModel u = GLOBAL_INSTANCE.user;

						// Sent as an empty JSON body; the form fields travel in params.
						JSONObject json		= new JSONObject();
						Map<String, String> params = new HashMap<String, String>();

						// Add the parameters
						params.put("key", AppHelper.getProperty("APP.API.KEY"));
						params.put("uid", u.getId());
						params.put("oldpass", password);
						params.put("newpass", newPassword);

						// Kept in pDialog so hideDialog can close it from either callback.
						pDialog=ProgressDialog.show(context, "", "Loading...", true);

						// Gives the request queue a context before the request is made.
						NetworkQueueHandler.initContext(context);
						NetworkWorker.authPost(context,
								AppHelper.getProperty("APP.API.UPDATEPASSWORD"),
								"UpdatePassword", 
								params, 
								json, 
								new Response.Listener<JSONObject>() 
								{
									@Override
									public void onResponse(final JSONObject myResponse) {
										Log.i(tag, myResponse.toString());

										// Hidden first, so the progress dialog closes even if
										// reading the response throws below.
										hideDialog();

										try {
											// Both keys are read before branching; if either is
											// missing, JSONException goes to the catch below and
											// no message is shown.
											Boolean apiSuccess = myResponse.getBoolean("api_success");
											JSONArray error_reason = myResponse.getJSONArray("error_reason");

											if (apiSuccess) {
												// All copies change together: onCreate reads
												// Global.password first, so the next time the dialog
												// opens, the new password is the one the typed text
												// is checked against.
												GLOBAL_INSTANCE.password = newPassword;
												u.setPassword(newPassword);
												// Saves the updated user as JSON under the key
												// "user".
												AppHelper.setSystemValue("user", new Gson().toJson(u), context);
												dismiss();
												Toast.makeText(context, "Password changed successfully.", Toast.LENGTH_SHORT).show();

											} else if (error_reason != null && error_reason.length() > 0) {
												// Only the first entry's reason is shown; one with
												// no reason, or a null one, shows nothing.
												JSONObject err = error_reason.getJSONObject(0);
												if (err.has("reason") && !err.isNull("reason")) {
													String reason = err.getString("reason");
													Toast.makeText(context, reason, Toast.LENGTH_SHORT).show();
												}
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}, 
								new Response.ErrorListener() {
									@Override
									public void onErrorResponse(final VolleyError error) {
										// A network failure only logs and closes the progress
										// dialog; the form stays open with its input.
										Log.i(tag, error.toString());
										// hide the progress dialog
										hideDialog();
									}
								});

					} else {
						Toast.makeText(context, "Please check your internet connection.", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		return v;
	}

	@Override
	public void onResume() {
		// Analytics are sent only while the host activity exists and is not finishing, and only if
		// it has a tracker.
		if(getActivity() != null && !getActivity().isFinishing()) {
			if (((BaseActivity) getActivity()).getAppTracker() != null) {
				AppHelper.sendAnalytics(((BaseActivity) getActivity()).getAppTracker(), getClass().getName(), "Profile", "On", "Change Password screen");
			}
		}
		super.onResume();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Dialog dialog = super.onCreateDialog(savedInstanceState);

		return dialog;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	// Hides the progress dialog
	private void hideDialog() {
		// pDialog is null until a request has been sent; dismissal is skipped when the host
		// activity is gone or finishing.
		if (pDialog != null) {
			if (pDialog.isShowing() && getActivity() != null && !getActivity().isFinishing()) {
				pDialog.dismiss();
			}
		}
	}
}
