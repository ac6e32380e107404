/*
 * Runs a sign-up flow of six stages in one activity, with one fragment for each stage. Stage 0
 * takes name, email and password through handleSignup and creates the account with one network
 * call. The Next button then walks stages 1 to 4: birthdate and gender, height and weight, goals,
 * and challenges. After stage 4 a second call stores a cart summary and, on success, shows stage
 * 5. The static currentStage drives everything: each step sets it before pushFragment,
 * pushFragment tags the fragment with the stage name, handleElements lays out the screen from it,
 * and popFragment steps it back on a back press. signUpDetails gathers the answers from every
 * stage for the two requests.
 */
package com.dorlatra.lanterio.mobile.android.application;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.lanterio.app.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.dorlatra.lanterio.mobile.android.fragment.SignUpFragment;
import com.dorlatra.lanterio.mobile.android.global.Global;
import com.dorlatra.lanterio.mobile.android.handler.FontHandler;
import com.dorlatra.lanterio.mobile.android.helper.ApiHelper;
import com.dorlatra.lanterio.mobile.android.helper.AppHelper;
import com.dorlatra.lanterio.mobile.android.model.SignUpModel;
import com.dorlatra.lanterio.mobile.android.network.NetworkQueueHandler;
import com.dorlatra.lanterio.mobile.android.network.NetworkWorker;
import com.parse.ParseInstallation;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragments go through the framework getFragmentManager and android.app.Fragment, not the support
 * fragment manager, even though the activity extends the support FragmentActivity.
 */
public class SignUpActivity extends FragmentActivity {

    private ViewGroup contentLayout;
    /**
     * Static, so it is shared by every instance; onCreate resets it. Its name() is the fragment
     * tag and back-stack name, so it must be set before each pushFragment call.
     */
    public static SIGNUPSTAGE currentStage = SIGNUPSTAGE.STAGE0;
    private Context context;
    private TextView signUpStageText;
    private Button nextButton;
    private Global GLOBAL_INSTANCE = Global.getInstance();
    private static final String tag = "SignUpActivity";
    /**
     * Gathers the answers across stages. Stage 4 sends its name, uid and cartid as they stand, so
     * these must be set before then: by handleSignup and the register response, or already present
     * in the model taken from Global.
     */
    private SignUpModel signUpDetails;
    /**
     * pushFragment(fragment) sets this false and popFragment sets it true. handleElements changes
     * the stage-0 frame and background only when it is true, so only a back press to stage 0 gets
     * that layout.
     */
    private boolean isPopped = false;
    /**
     * The fragment of the current stage, which the Next handler reads. It is replaced on every
     * push and looked up again by tag after a pop.
     */
    private SignUpFragment sFragment;
    private ProgressDialog pDialog;
    private RelativeLayout signUpFrame;
    private RelativeLayout rlSignUpParent;
    private RelativeLayout.LayoutParams rlp;
    private LinearLayout.LayoutParams lp;
    private TextView signUpTitle;
    private ImageView ivLogo;
    /**
     * Set true only by a successful cart summary response. While it is true, popFragment changes
     * no stage and pops nothing.
     */
    private boolean isRegistrationSuccessful = false;
    /**
     * Built during construction on the main thread; invokeCartRegister posts the stage-1 fragment
     * push through it.
     */
    private Handler handler = new Handler();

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
    public void onBackPressed() {
        // popFragment returns false only at STAGE0. Only then does the activity itself go back,
        // with the reverse slide animation.
        if (!popFragment()) {
            this.overridePendingTransition(R.anim.enter_from_left, R.anim.exit_from_right);
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_from_left);
        // requestWindowFeature must come before setContentView, or the framework throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.signup_activity);
        // Fetches the analytics tracker off the main thread.
        new AsyncTrackerTask().execute();
        rlSignUpParent = (RelativeLayout) findViewById(R.id.rlSignUpParent);
        signUpFrame = (RelativeLayout) findViewById(R.id.signUpFrame);
        nextButton = (Button) findViewById(R.id.nextButton);
        nextButton.setTypeface(FontHandler.getTypeface(context, "roboto_medium"));
        signUpStageText = (TextView) findViewById(R.id.signUpStage);
        signUpTitle = (TextView) findViewById(R.id.signUpTitle);
        signUpTitle.setTypeface(FontHandler.getTypeface(context, "roboto_medium"));
        ivLogo = (ImageView) findViewById(R.id.ivLogo);
        // Resets the static stage, which may still hold a value from an earlier instance.
        currentStage = SIGNUPSTAGE.STAGE0;
        Log.i(tag, "Registration Completed : " + GLOBAL_INSTANCE.isRegistrationCompleted + " SignupStage : " + SignUpActivity.currentStage);
        // First entry when the Global flag is false: the flag is set and the flow starts at stage
        // 1 with Global's model. Later entries start at stage 0 with an empty model that
        // handleSignup fills.
        if (!GLOBAL_INSTANCE.isRegistrationCompleted) {
            GLOBAL_INSTANCE.isRegistrationCompleted = true;
            SignUpActivity.currentStage = SIGNUPSTAGE.STAGE1;
            signUpStageText.setText("1/4");
            signUpDetails = GLOBAL_INSTANCE.signUpDetails;
            sFragment = new SignUpFragment(SignUpActivity.currentStage);
            pushFragment(sFragment);
        } else {
            sFragment = new SignUpFragment(SignUpActivity.currentStage);
            signUpDetails = new SignUpModel();
            pushFragment(sFragment);
        }
        // Each case checks its stage's inputs. A failed check shows a toast and breaks without
        // changing the stage. Otherwise the values go into signUpDetails, the stage and the "n/4"
        // label move on, and a new fragment is pushed.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (SignUpActivity.currentStage) {
                    case STAGE1: {
                        String dob = ((EditText) findViewById(R.id.dobEditText)).getText().toString();
                        if (TextUtils.isEmpty(dob)) {
                            Toast.makeText(context, "Please select your birthdate!", Toast.LENGTH_SHORT).show();
                            break;
                        } else if (dob.equalsIgnoreCase("DD/MM/YY")) {
                            Toast.makeText(context, "Please select your birthdate!", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        signUpDetails.setDoB(dob);
                        RadioGroup genderRadioGroup = (RadioGroup) findViewById(R.id.genderRadioGroup);
                        int radioId = genderRadioGroup.getCheckedRadioButtonId();
                        Log.i(tag, "Current Radio Id : " + radioId);
                        // Any other id, including -1 when no button is checked, is stored as
                        // FEMALE.
                        if (radioId == R.id.genderMale) { // Male Selected
                            signUpDetails.setGender(SignUpModel.GENDER.MALE);
                        } else {  // Female Selected
                            signUpDetails.setGender(SignUpModel.GENDER.FEMALE);
                        }
                        // Starts loading the option lists, used by later stages, if Global does
                        // not have them yet.
                        if (GLOBAL_INSTANCE.goalOptions == null || GLOBAL_INSTANCE.goalOptions.size() == 0) {
                            ApiHelper.downloadCartFields(context);
                        }
                        SignUpActivity.currentStage = SIGNUPSTAGE.STAGE2;
                        signUpStageText.setText("2/4");
                        sFragment = new SignUpFragment(SignUpActivity.currentStage);
                        pushFragment(sFragment);
                        break;
                    }
                    case STAGE2: {
                        Spinner spHeight = (Spinner) findViewById(R.id.heightSpinner);
                        int p = spHeight.getSelectedItemPosition();
                        // Position 0 counts as no choice.
                        if (p < 1) {
                            Toast.makeText(context, "Please select your height!", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        Log.i(tag, "Height : " + p);
                        double centimetres = 0;
                        // The fragment returns feet and inches joined by "!@#". For example,
                        // "5!@#10" gives 5*12+10 = 70 inches and 177.8 cm. Text without the
                        // separator leaves inch at 0, so centimetres stays 0 and is rejected
                        // below.
                        if (sFragment != null && sFragment.getSelectedHeight(p) != null) {
                            String h = sFragment.getSelectedHeight(p);
                            Log.i(tag, "Selected Height" + h + " " + p);
                            int inch = 0;
                            if (h != null && h.contains("!@#")) {
                                inch = Integer.parseInt(h.split("!@#")[0]) * 12 + Integer.parseInt(h.split("!@#")[1]);
                            }
                            centimetres = inch * 2.54;
                        }
                        if (centimetres <= 0) {
                            Toast.makeText(context, "Please select your height!", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        // Height is stored in centimetres, as String.valueOf of the double.
                        signUpDetails.setHeight(String.valueOf(centimetres));
                        Spinner spWeight = (Spinner) findViewById(R.id.weightSpinner);
                        p = spWeight.getSelectedItemPosition();
                        Log.i(tag, "Weight : " + p);
                        if (p < 1) {
                            Toast.makeText(context, "Please select your weight!", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        // Weight is taken from the fragment as given, with no unit conversion.
                        String weight = "";
                        if (sFragment != null && sFragment.getSelectedWeight(p) != null) {
                            weight = sFragment.getSelectedWeight(p);
                        }
                        if (weight == null || weight.length() == 0) {
                            Toast.makeText(context, "Please select your weight!", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        signUpDetails.setWeight(weight);
                        // Same lazy load as in stage 1, for the challenge options shown at stage
                        // 4.
                        if (GLOBAL_INSTANCE.challengeOptions == null || GLOBAL_INSTANCE.challengeOptions.size() == 0) {
                            ApiHelper.downloadCartFields(context);
                        }
                        signUpStageText.setText("3/4");
                        SignUpActivity.currentStage = SIGNUPSTAGE.STAGE3;
                        sFragment = new SignUpFragment(SignUpActivity.currentStage);
                        pushFragment(sFragment);
                        break;
                    }
                    case STAGE3: {
                        // The goals string from the fragment must be non-null and non-empty to
                        // move on; it is read up to three times.
                        if (sFragment != null && sFragment.getOptions() != null && sFragment.getOptions().length() > 0) {
                            String goals = sFragment.getOptions();
                            Log.i(tag, "Goals : " + goals);
                            signUpDetails.setGoal(goals);
                            signUpStageText.setText("4/4");
                            SignUpActivity.currentStage = SIGNUPSTAGE.STAGE4;
                            sFragment = new SignUpFragment(SignUpActivity.currentStage);
                            pushFragment(sFragment);
                        } else {
                            Toast.makeText(context, "Please select your goals!", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                    case STAGE4: {
                        // Stage 4 sends the request only when the challenges string is non-empty.
                        // The stage moves to 5 only when the response reports success.
                        if (sFragment != null && sFragment.getChallengeOptions() != null && sFragment.getChallengeOptions().length() > 0) {
                            String challenges = sFragment.getChallengeOptions();
                            Log.i(tag, "Challenges : " + challenges);
                            signUpDetails.setChallenges(challenges);
                            // Global gets the filled model before the request, whatever its
                            // outcome.
                            GLOBAL_INSTANCE.signUpDetails = signUpDetails;
                            HashMap<String, String> cartSummaryData = new HashMap<>();
                            cartSummaryData.put("key", AppHelper.getProperty("APP.API.KEY"));
                            // Only the name is URL-encoded, with the platform default charset; for
                            // example "Ann Lee" becomes "Ann+Lee". The other values go in as
                            // stored.
                            cartSummaryData.put("name", URLEncoder.encode(signUpDetails.getName()));
                            cartSummaryData.put("uid", signUpDetails.getUid());
                            cartSummaryData.put("cartid", signUpDetails.getCartid());
                            cartSummaryData.put("dob", signUpDetails.getDobString());
                            cartSummaryData.put("gender", signUpDetails.getGenderString());
                            cartSummaryData.put("height", signUpDetails.getHeight());
                            cartSummaryData.put("weight", signUpDetails.getWeight());
                            cartSummaryData.put("goal", signUpDetails.getGoal());
                            cartSummaryData.put("challenges", signUpDetails.getChallenges());
                            // An empty JSON object is passed with the parameters.
                            JSONObject json = new JSONObject();
                            if (AppHelper.isConnectedToInternet(context)) {
                                // The dialog can't be cancelled. Both listeners close it through
                                // hideDialog.
                                pDialog = ProgressDialog.show(SignUpActivity.this, "", "Saving your details...", true);
                                NetworkQueueHandler.initContext(context);
                                NetworkWorker.authGet(getApplicationContext(), AppHelper.getProperty("APP.API.CARTSUMMARY"), "CartSummary", cartSummaryData, json, new com.android.volley.Response.Listener<JSONObject>() {
                                    public void onResponse(JSONObject myResponse) {
                                        Log.i(tag, "Cart Registration : " + myResponse.toString());
                                        hideDialog();
                                        try {
                                            // getBoolean throws JSONException if "api_success" is
                                            // missing or not a boolean. That goes to the catch
                                            // block, which leaves the stage unchanged and shows
                                            // the failure toast.
                                            Boolean apiSuccess = myResponse.getBoolean("api_success");
                                            // The array is not used, so a missing one is no
                                            // failure. An unreadable summary goes to the catch
                                            // block: no stage change, and the failure message.
                                            myResponse.optJSONArray("error_reason");
                                            if (apiSuccess) {
                                                // "cartsummary" holds JSON as a string, so it is
                                                // parsed a second time. A missing or malformed value
                                                // throws into the catch block.
                                                JSONObject cartsummary = new JSONObject(myResponse.getString("cartsummary"));
                                                isRegistrationSuccessful = true;
                                                String bmi = "";
                                                String fitnessSummary = "";
                                                // bmi is kept only when present, non-empty and not
                                                // the text "null". For example {"bmi":"null"} leaves
                                                // bmi as "", and so does a missing key.
                                                // fitness_summary follows the same rule.
                                                if (!cartsummary.isNull("bmi") && cartsummary.getString("bmi") != null && cartsummary.getString("bmi").length() > 0 && !cartsummary.getString("bmi").equalsIgnoreCase("null")) {
                                                    bmi = cartsummary.getString("bmi");
                                                }
                                                if (!cartsummary.isNull("fitness_summary") && cartsummary.getString("fitness_summary") != null && cartsummary.getString("fitness_summary").length() > 0 && !cartsummary.getString("fitness_summary").equalsIgnoreCase("null")) {
                                                    fitnessSummary = cartsummary.getString("fitness_summary");
                                                }
                                                GLOBAL_INSTANCE.bmi = bmi;
                                                GLOBAL_INSTANCE.fitnessSummary = fitnessSummary;
                                                // Moves to stage 5 without updating the label;
                                                // handleElements hides the label at this stage.
                                                SignUpActivity.currentStage = SIGNUPSTAGE.STAGE5;
                                                sFragment = new SignUpFragment(SignUpActivity.currentStage);
                                                pushFragment(sFragment);
                                            } else {
                                                // The stage stays at 4, so the user can press Next
                                                // again to retry.
                                                isRegistrationSuccessful = false;
                                                Toast.makeText(context, "Registration Failed! Please try again.", Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            Toast.makeText(context, "Registration Failed! Please try again.", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }, new com.android.volley.Response.ErrorListener() {
                                    // A network error only closes the dialog: no toast, and the
                                    // stage stays at 4.
                                    public void onErrorResponse(VolleyError error) {
                                        Log.i(tag, error.toString());
                                        hideDialog();
                                    }
                                });
                            } else {
                                Toast.makeText(context, "Please check your internet connection.", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(context, "Please select your challenges!", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                }
            }

            // Local to the click listener; handleSignup calls the activity's own
            // invokeCartRegister.
            private boolean invokeCartRegister() {
                return false;
            }
        });
    }

    public int pushFragment(final Fragment fragment) {
        // Clears the pop flag, so handleElements after a forward push skips the stage-0 restyle
        // meant for back presses.
        isPopped = false;
        return pushFragment(fragment, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    }

    /**
     * Replaces the frame's content and adds the transaction to the back stack under the current
     * stage's name. Stage 1 pushes get no transition or animation; all other stages slide.
     * handleElements runs before commit, and commit only schedules the transaction, returning its
     * back-stack id.
     */
    public int pushFragment(final Fragment fragment, final int transition) {
        final FragmentTransaction trans = getFragmentManager().beginTransaction();
        if (currentStage != SIGNUPSTAGE.STAGE1) {
            trans.setTransition(transition);
            trans.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        }
        trans.replace(contentLayoutId(), fragment, SignUpActivity.currentStage.name());
        trans.addToBackStack(SignUpActivity.currentStage.name());
        handleElements();
        return trans.commit();
    }

    /**
     * Steps currentStage back by one and updates the label, then pops the back stack. It returns
     * false only at STAGE0, so onBackPressed lets the activity close only from there. Example: at
     * STAGE3 the stage becomes STAGE2, the label becomes "2/4", and the stage-2 fragment is looked
     * up by its tag.
     */
    public boolean popFragment() {
        boolean handled = false;
        switch (currentStage) {
            case STAGE0: {
                return handled;
            }
            case STAGE1: {
                currentStage = SIGNUPSTAGE.STAGE0;
                signUpStageText.setText("0/4");
                break;
            }
            case STAGE2: {
                signUpStageText.setText("1/4");
                currentStage = SIGNUPSTAGE.STAGE1;
                break;
            }
            case STAGE3: {
                signUpStageText.setText("2/4");
                currentStage = SIGNUPSTAGE.STAGE2;
                break;
            }
            case STAGE4: {
                signUpStageText.setText("3/4");
                currentStage = SIGNUPSTAGE.STAGE3;
                break;
            }
            case STAGE5: {
                // After a successful registration, back at stage 5 keeps the stage, shows a toast
                // and returns true, so the activity stays on the summary.
                if (isRegistrationSuccessful) {
                    signUpStageText.setText("4/4");
                    currentStage = SIGNUPSTAGE.STAGE5;
                    Toast.makeText(context, "Registration is completed! Please login or select plans.", Toast.LENGTH_SHORT).show();
                } else {
                    signUpStageText.setText("0/4");
                    currentStage = SIGNUPSTAGE.STAGE0;
                }
                break;
            }
        }
        // Pops only while registration has not succeeded. The lookup uses the tag pushFragment
        // gave the earlier stage, so the Next handler reads from that fragment again.
        if (!isRegistrationSuccessful) {
            isPopped = true;
            getFragmentManager().popBackStack();
            sFragment = (SignUpFragment) getFragmentManager().findFragmentByTag(SignUpActivity.currentStage.name());
            handleElements();
        }
        return true;
    }

    /**
     * Finds the signUpFrame view once and caches it; its id is the container for every fragment
     * transaction.
     */
    private int contentLayoutId() {
        if (contentLayout == null) {
            contentLayout = (ViewGroup) findViewById(R.id.signUpFrame);
        }
        return contentLayout.getId();
    }

    /**
     * Checks fields in order: name, then email, then empty password, then length. Only the first
     * failure is shown. For example a valid name and email with the 7-character password "abc1234"
     * gets the 8-character toast. The email serves as both uid and username until the server
     * returns its own uid.
     */
    public void handleSignup(int id) {
        if (id == R.id.signupButton) {
            String userName = ((EditText) findViewById(R.id.userName)).getText().toString().trim();
            String password = ((EditText) findViewById(R.id.password)).getText().toString();
            String name = ((EditText) findViewById(R.id.name)).getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                Toast.makeText(context, "Please tell us your name.", Toast.LENGTH_SHORT).show();
            } else if (!AppHelper.isValidEmail(userName)) {
                Toast.makeText(context, "Please give us a valid email, we won't spam you!", Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(password)) {
                Toast.makeText(context, "Passwords are important and they can't be left blank!", Toast.LENGTH_SHORT).show();
            } else if (password.length() < 8) {
                Toast.makeText(context, "Password should be at least 8 characters long!", Toast.LENGTH_SHORT).show();
            } else {
                signUpDetails.setUid(userName);
                signUpDetails.setUsername(userName);
                signUpDetails.setPass(password);
                signUpDetails.setName(name);
                invokeCartRegister();
            }
        } else if (id == R.id.tvLoginNow) {
            // Starts LoginActivity without finishing this activity, so back returns to sign-up.
            Intent intent = new Intent(context, LoginActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * Creates the account from name, email and password. On success it saves the credentials to
     * Global, takes cartid and uid from the response into the model, asks ApiHelper to register
     * for push, and moves to stage 1. On failure it shows the server's first reason, or a generic
     * message.
     */
    private void invokeCartRegister() {
        HashMap<String, String> cartRegisterData = new HashMap<>();
        cartRegisterData.put("key", AppHelper.getProperty("APP.API.KEY"));
        cartRegisterData.put("name", URLEncoder.encode(signUpDetails.getName()));
        cartRegisterData.put("email", signUpDetails.getUid());
        cartRegisterData.put("password", signUpDetails.getPass());
        JSONObject json = new JSONObject();
        if (AppHelper.isConnectedToInternet(context)) {
            pDialog = ProgressDialog.show(SignUpActivity.this, "", "Registering...", true);
            NetworkQueueHandler.initContext(context);
            NetworkWorker.authGet(getApplicationContext(), AppHelper.getProperty("APP.API.CARTREGISTER"), "CartRegister", cartRegisterData, json, new com.android.volley.Response.Listener<JSONObject>() {
                public void onResponse(JSONObject response) {
                    Log.i(tag, response.toString());
                    hideDialog();
                    try {
                        Boolean apiSuccess = response.getBoolean("api_success");
                        // error_reason is null when absent; only the failure branch reads it.
                        JSONArray error_reason = response.optJSONArray("error_reason");
                        if (apiSuccess) {
                            // The credentials go to Global before cartid and uid are read. If
                            // either key is missing, getString throws into the catch block after
                            // they are saved, and the stage stays at 0.
                            GLOBAL_INSTANCE.username = signUpDetails.getUsername();
                            GLOBAL_INSTANCE.password = signUpDetails.getPass();
                            String cartId = response.getString("cartid");
                            String uid = response.getString("uid");
                            signUpDetails.setCartid(cartId);
                            signUpDetails.setUid(uid);
                            ApiHelper.registerForPush(uid, context);
                            SignUpActivity.currentStage = SIGNUPSTAGE.STAGE1;
                            signUpStageText.setText("1/4");
                            sFragment = new SignUpFragment(SignUpActivity.currentStage);
                            // The push is posted, so the fragment transaction runs in a later
                            // main-thread message, after this callback returns.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    pushFragment(sFragment);
                                }
                            });
                        } else {
                            String reason = "";
                            // Only the first element's "reason" is used. A missing array, empty
                            // array or null reason falls back to the generic message, as does the
                            // text "null".
                            if (error_reason != null && error_reason.length() > 0) {
                                JSONObject j = error_reason.getJSONObject(0);
                                if (j.has("reason") && !j.isNull("reason")) {
                                    reason = j.getString("reason");
                                }
                            }
                            if (reason == null || reason.length() <= 0 || reason.equalsIgnoreCase("null")) {
                                Toast.makeText(context, "Registration Failed! Please try again.", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, reason, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(context, "Registration Failed! Please try again.", Toast.LENGTH_SHORT).show();
                    }
                }
            }, new com.android.volley.Response.ErrorListener() {
                public void onErrorResponse(VolleyError error) {
                    Log.i(tag, error.toString());
                    // As with the summary call, a network error only closes the dialog, and the
                    // stage stays at 0.
                    hideDialog();
                }
            });
        } else {
            Toast.makeText(context, "Please check your internet connection.", Toast.LENGTH_SHORT).show();
        }
    }

    private void hideDialog() {
        // Skips dismissing when there is no dialog, it is already closed, or the activity is
        // finishing, so a late callback leaves it alone.
        if (pDialog != null && pDialog.isShowing() && !SignUpActivity.this.isFinishing()) {
            pDialog.dismiss();
        }
    }

    /**
     * Ordered stages, each tied to a layout resource returned by getLayoutID. The code moves
     * between stages by explicit assignment, not by ordinal.
     */
    public static enum SIGNUPSTAGE {
        STAGE0(R.layout.signup_fragment_0),
        STAGE1(R.layout.signup_fragment_1),
        STAGE2(R.layout.signup_fragment_2),
        STAGE3(R.layout.signup_fragment_3),
        STAGE4(R.layout.signup_fragment_4),
        STAGE5(R.layout.signup_fragment_5);

        private int layoutID;

        public int getLayoutID() {
            return layoutID;
        }

        private SIGNUPSTAGE(int layoutId) {
            layoutID = layoutId;
        }
    }

    /**
     * Chooses one of three layouts from currentStage. STAGE0 shows only the logo. STAGE5 hides the
     * Next button, title, label and logo, and gives the frame the full height and 20dp margins.
     * STAGE1 to STAGE4 show the Next button, title and label around a frame with a 280dp minimum
     * height. Sizes are given in dp and turned into pixels with AppHelper.convertDpToPixel.
     */
    private void handleElements() {
        if (SignUpActivity.currentStage == SIGNUPSTAGE.STAGE0) {
            nextButton.setVisibility(View.GONE);
            signUpTitle.setVisibility(View.GONE);
            signUpStageText.setVisibility(View.GONE);
            // A 200dp-wide logo at the top centre, with height wrapping its content.
            rlp = new RelativeLayout.LayoutParams((int)AppHelper.convertDpToPixel(200.0f, context), RelativeLayout.LayoutParams.WRAP_CONTENT);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            ivLogo.setLayoutParams(rlp);
            ivLogo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            ivLogo.setVisibility(View.VISIBLE);
            // On the first show of stage 0 the frame keeps its layout-file settings; this restyle
            // happens only after a back press.
            if (isPopped) {
                rlSignUpParent.setBackgroundDrawable(getResources().getDrawable(R.drawable.login_signup_bg));
                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.leftMargin = 0;
                lp.rightMargin = 0;
                lp.gravity = Gravity.CENTER;
                lp.weight = 40.0f;
                signUpFrame.setGravity(Gravity.CENTER);
                signUpFrame.setMinimumHeight(0);
                signUpFrame.setLayoutParams(lp);
                signUpFrame.setBackgroundResource(0);
            }
        }
        else if(SignUpActivity.currentStage == SIGNUPSTAGE.STAGE5) {
            nextButton.setVisibility(View.GONE);
            signUpTitle.setVisibility(View.GONE);
            ivLogo.setVisibility(View.GONE);
            signUpStageText.setVisibility(View.GONE);
            rlSignUpParent.setBackgroundColor(Color.parseColor("#35B8EA"));
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            lp.leftMargin = (int)AppHelper.convertDpToPixel(20.0f, context);
            lp.rightMargin = (int)AppHelper.convertDpToPixel(20.0f, context);
            lp.topMargin = (int)AppHelper.convertDpToPixel(20.0f, context);
            lp.bottomMargin = (int)AppHelper.convertDpToPixel(20.0f, context);
            lp.weight = 100.0f;
            signUpFrame.setGravity(Gravity.CENTER);
            signUpFrame.setMinimumHeight((int)AppHelper.convertDpToPixel(320.0f, context));
            signUpFrame.setLayoutParams(lp);
            signUpFrame.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangle_signup));
        }
        else {
            nextButton.setVisibility(View.VISIBLE);
            signUpTitle.setVisibility(View.VISIBLE);
            signUpStageText.setVisibility(View.VISIBLE);
            ivLogo.setVisibility(View.GONE);
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = (int)AppHelper.convertDpToPixel(20.0f, context);
            lp.rightMargin = (int)AppHelper.convertDpToPixel(20.0f, context);
            lp.weight = 60.0f;
            signUpFrame.setGravity(Gravity.CENTER);
            signUpFrame.setMinimumHeight((int)AppHelper.convertDpToPixel(280.0f, context));
            signUpFrame.setLayoutParams(lp);
            signUpFrame.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangle_signup));
            rlSignUpParent.setBackgroundColor(Color.parseColor("#35B8EA"));
        }
    }

    /**
     * Sends the uid, and the Parse installation id as "did" when one is available, to the
     * device-id endpoint. Any exception while reading the id leaves it empty, so "did" is left
     * out. The response is only logged; no dialog is shown.
     */
    private void registerForPush(String uid){
        HashMap<String, String> pushData = new HashMap<>();
        pushData.put("key", AppHelper.getProperty("APP.API.KEY"));
        pushData.put("uid", uid);
        String parseId = "";
        try {
            parseId = ParseInstallation.getCurrentInstallation().getInstallationId();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        if(parseId != null && parseId.length() > 0) {
            pushData.put("did", parseId);
        }
        JSONObject json = new JSONObject();
        if(AppHelper.isConnectedToInternet(context)) {
            NetworkQueueHandler.initContext(context);
            NetworkWorker.authGet(getApplicationContext(), AppHelper.getProperty("APP.API.GETDEVICEID"), "GetDeviceId", pushData, json, new com.android.volley.Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    try {
                        // Logs only a non-empty response; nothing else is taken from it.
                        if (response != null && response.length() > 0) {
                            Log.i(tag, response.toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new com.android.volley.Response.ErrorListener() {
                public void onErrorResponse(VolleyError error) {
                    Log.i(tag, error.toString());
                }
            });
        }
    }

    // GOOGLE ANALYTICS TRACKING BLOCK STARTS
    private class AsyncTrackerTask extends AsyncTask<Void, Void, Void> {

        /**
         * Calls getTracker on a background thread; the returned tracker is not kept here.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            ((MainApplication) getApplication()).getTracker(
                    MainApplication.TrackerName.APP_TRACKER);
            return null;
        }
    }

    // GOOGLE ANALYTICS TRACKING BLOCK ENDS

}
