/*
 * Shows a diet-profile form, fills it with choices downloaded from the server, and saves the
 * user's answers back. loadContent fetches seven option catalogues and the user's saved settings,
 * and stores both in the shared Global singleton. setupUIElements then fills four spinners and
 * three expandable grids from those catalogues, using the views that bindViews found after
 * onCreateView inflated the layout. The confirm button's handler maps each spinner's shown text
 * back to an id and joins the selected medical conditions, allergies and weaknesses held in
 * Global. It posts them to the server, and on success it moves on to either the workout profile or
 * the dashboard.
 */
package com.dorlatra.lanterio.mobile.android.fragment;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanterio.app.R;
import com.google.gson.Gson;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMButtonType;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMExpandableGridView;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMSpinner;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMTextView;
import com.dorlatra.lanterio.mobile.android.adapters.GridSettingsAdapter;
import com.dorlatra.lanterio.mobile.android.adapters.SpinnerAdapter;
import com.dorlatra.lanterio.mobile.android.application.BaseActivity;
import com.dorlatra.lanterio.mobile.android.global.Global;
import com.dorlatra.lanterio.mobile.android.handler.FontHandler;
import com.dorlatra.lanterio.mobile.android.helper.AppHelper;
import com.dorlatra.lanterio.mobile.android.model.Convenience;
import com.dorlatra.lanterio.mobile.android.model.Cuisine;
import com.dorlatra.lanterio.mobile.android.model.EatingStyle;
import com.dorlatra.lanterio.mobile.android.model.LanteRioUser;
import com.dorlatra.lanterio.mobile.android.model.FoodAllergy;
import com.dorlatra.lanterio.mobile.android.model.FoodPreference;
import com.dorlatra.lanterio.mobile.android.model.FoodWeakness;
import com.dorlatra.lanterio.mobile.android.model.MedicalCondition;
import com.dorlatra.lanterio.mobile.android.model.UserModel;
import com.dorlatra.lanterio.mobile.android.network.NetworkQueueHandler;
import com.dorlatra.lanterio.mobile.android.network.NetworkWorker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlanCompleteDietProfileFragment extends BaseFragment {
    /**
     * Used as the log tag and as the third argument of the screen message sent in onViewCreated.
     */
    private static final String tag = "PlanCompleteDietProfileFragment";
    private ViewGroup mRootView;
    private ProgressDialog pDialog;
    private Global GLOBAL_INSTANCE = Global.getInstance();
    private UserModel user = new UserModel();
    private LanteRioUser fhUser = new LanteRioUser();
    private GridSettingsAdapter medicalGridAdapter, weaknessGridAdapter, allergyGridAdapter;
    /**
     * Display names shown by the spinners. Each list is filled in the same pass and order as its
     * model list: cuisineList with cuisines, foodPreferenceList with foodPreferences,
     * eatingStyleList with eatingStyles, and activityLevelList with conveniences. That shared
     * order is how a spinner position is later turned back into an id by name.
     */
    private ArrayList<String> cuisineList = new ArrayList<String>(), foodPreferenceList = new ArrayList<String>(), eatingStyleList = new ArrayList<String>(), activityLevelList = new ArrayList<String>();
    /**
     * Spinner positions, either chosen by the user or restored from saved settings. A value of -1
     * means no choice, and the confirm handler refuses to save while any of them is below 0.
     */
    private int selectedCuisinePos = -1, selectedFoodPreferencePos = -1, selectedEatingStylePos = -1, selectedActivityLevelPos = -1;
    private LGMTextView tvCompleteYourDietProfile, tvMedicalCondition, tvAnotherCondition, tvFoodWeakness;
    private SpinnerAdapter cuisineAdapter, foodPreferenceAdapter, eatingStyleAdapter, activityLevelAdapter;
    private LGMExpandableGridView gvMedicalConditions, gvAllergies, gvFoodWeakness;
    private LGMButtonType btnDietConfirm;
    private LGMSpinner spCuisine, spFoodPreference, spEatingStyle, spActivityLevel;

    /**
     * Catalogues parsed from the settings reply, one model per entry of the matching JSON object.
     * They are appended to and then handed to Global once parsing finishes.
     */
    public ArrayList<Cuisine> cuisines = new ArrayList<Cuisine>();
    public ArrayList<FoodPreference> foodPreferences = new ArrayList<FoodPreference>();
    public ArrayList<MedicalCondition> medicalConditions = new ArrayList<MedicalCondition>();
    public ArrayList<FoodWeakness> foodWeaknesses = new ArrayList<FoodWeakness>();
    public ArrayList<FoodAllergy> foodAllergies = new ArrayList<FoodAllergy>();
    public ArrayList<Convenience> conveniences = new ArrayList<Convenience>();
    public ArrayList<EatingStyle> eatingStyles = new ArrayList<EatingStyle>();

    public ArrayList<Integer> userMedicalConditions = new ArrayList<Integer>();
    public ArrayList<Integer> userAllergies = new ArrayList<Integer>();

    /**
     * Copies of Global's saved ids, taken in onCreateView. The confirm handler updates them
     * together with Global when it maps a selection back to an id. A value of -1 means no choice.
     */
    public int userFoodPreference = -1, userCuisine = -1, userConvenience = -1, userEatingStyle = -1;

    /**
     * Layout inflated by onCreateView. It must hold every view id that bindViews looks up, because
     * the findViewById results are used without null checks.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.plan_diet_profile;
    }

    @Override
    protected void initializeComponents() {

    }

    /**
     * Starts the download of diet settings and returns at once. The real work happens later in the
     * response listener, which parses the reply and then builds the form.
     */
    @Override
    protected boolean loadContent() {
        // The request needs the user's id, so Global.user must already be set when this runs.
        user = GLOBAL_INSTANCE.user;
        HashMap<String, String> dietSettingsData = new HashMap<String, String>();
        dietSettingsData.put("key", AppHelper.getProperty("APP.API.KEY"));
        dietSettingsData.put("uid", user.getId());

        JSONObject json = new JSONObject();

        if (AppHelper.isConnectedToInternet(getActivity())) {
            // The dialog is kept in pDialog so that either listener can close it through
            // hideDialog.
            pDialog = ProgressDialog.show(getActivity(), "", "Loading diet settings...", true);
            NetworkQueueHandler.initContext(getActivity());
            // An empty JSON object is passed along with the map holding the key and uid. Both the
            // response listener and the error listener close the dialog and end with
            // notifyContentLoaded.
            NetworkWorker.authGet(getActivity().getApplicationContext(), AppHelper.getProperty("APP.API.DIETSETTINGS"),
                    "DietSettings", dietSettingsData, json, new Response.Listener<JSONObject>() {
                        public void onResponse(JSONObject response) {
                            Log.i(tag, response.toString());
                            // The dialog closes before parsing starts, so it goes away even when
                            // parsing fails.
                            hideDialog();
                            try {
                                // All seven keys must hold objects in the reply. If any is missing
                                // or is not an object, getJSONObject throws and control jumps to
                                // the catch. In that case Global is not updated and the spinners
                                // are never set up.
                                JSONObject cuisine = response.getJSONObject("cuisine");
                                JSONObject foodPreference = response.getJSONObject("preference");
                                JSONObject medicalCondition = response.getJSONObject("mcondition");
                                JSONObject foodWeakness = response.getJSONObject("foodweakness");
                                JSONObject foodAllergy = response.getJSONObject("foodallergies");
                                JSONObject convenience = response.getJSONObject("convenience");
                                JSONObject eatingStyle = response.getJSONObject("eating_style");

                                // Each catalogue is an object keyed by id. Every value is turned
                                // back into JSON text and mapped onto a model by Gson, so entries
                                // follow the order in which the iterator returns the keys. For
                                // example, an object with keys 2 and 4 adds two Cuisine models and
                                // two names, each pair at the same index.
                                Iterator<String> cuisineIds = cuisine.keys();
                                while (cuisineIds.hasNext()) {
                                    Gson gson = new Gson();
                                    String g = cuisine.getJSONObject(cuisineIds.next()).toString();
                                    Cuisine c = gson.fromJson(g, Cuisine.class);
                                    cuisines.add(c);
                                    cuisineList.add(c.getCuisineName());
                                }

                                Iterator<String> foodPreferenceIds = foodPreference.keys();
                                while (foodPreferenceIds.hasNext()) {
                                    Gson gson = new Gson();
                                    String g = foodPreference.getJSONObject(foodPreferenceIds.next()).toString();
                                    FoodPreference fp = gson.fromJson(g, FoodPreference.class);
                                    foodPreferences.add(fp);
                                    foodPreferenceList.add(fp.getMealPreference());
                                }

                                // Medical conditions, weaknesses and allergies get no name list,
                                // because their models go straight to the grid adapters in
                                // setupUIElements.
                                Iterator<String> medicalConditionIds = medicalCondition.keys();
                                while (medicalConditionIds.hasNext()) {
                                    Gson gson = new Gson();
                                    String g = medicalCondition.getJSONObject(medicalConditionIds.next()).toString();
                                    MedicalCondition mc = gson.fromJson(g, MedicalCondition.class);
                                    medicalConditions.add(mc);
                                }

                                Iterator<String> foodWeaknessIds = foodWeakness.keys();
                                while (foodWeaknessIds.hasNext()) {
                                    Gson gson = new Gson();
                                    String g = foodWeakness.getJSONObject(foodWeaknessIds.next()).toString();
                                    FoodWeakness fw = gson.fromJson(g, FoodWeakness.class);
                                    foodWeaknesses.add(fw);
                                }

                                Iterator<String> foodAllergyIds = foodAllergy.keys();
                                while (foodAllergyIds.hasNext()) {
                                    Gson gson = new Gson();
                                    String g = foodAllergy.getJSONObject(foodAllergyIds.next()).toString();
                                    FoodAllergy fa = gson.fromJson(g, FoodAllergy.class);
                                    foodAllergies.add(fa);
                                }

                                // Conveniences feed the activity level spinner, which shows them
                                // by their frontend display name.
                                Iterator<String> convenienceIds = convenience.keys();
                                while (convenienceIds.hasNext()) {
                                    Gson gson = new Gson();
                                    String g = convenience.getJSONObject(convenienceIds.next()).toString();
                                    Convenience c = gson.fromJson(g, Convenience.class);
                                    conveniences.add(c);
                                    activityLevelList.add(c.getFrontendDisplayName());
                                }

                                Iterator<String> eatingStyleIds = eatingStyle.keys();
                                while (eatingStyleIds.hasNext()) {
                                    Gson gson = new Gson();
                                    String g = eatingStyle.getJSONObject(eatingStyleIds.next()).toString();
                                    EatingStyle es = gson.fromJson(g, EatingStyle.class);
                                    eatingStyles.add(es);
                                    eatingStyleList.add(es.getEatingStyleName());
                                }

                                // Global receives these same list instances, so anything later
                                // added to these fields also shows up there.
                                GLOBAL_INSTANCE.cuisines = cuisines;
                                GLOBAL_INSTANCE.foodPreferences = foodPreferences;
                                GLOBAL_INSTANCE.medicalCondition = medicalConditions;
                                GLOBAL_INSTANCE.foodWeaknesses = foodWeaknesses;
                                GLOBAL_INSTANCE.foodAllergies = foodAllergies;
                                GLOBAL_INSTANCE.conveniences = conveniences;
                                GLOBAL_INSTANCE.eatingStyles = eatingStyles;

                                // isNull is true both for a missing key and for a JSON null, so
                                // either case takes the fallback branch below.
                                if(!response.isNull("usersettings")){
                                    JSONObject uSettings = response.getJSONObject("usersettings");
                                    // Selections are reset before parsing, so values from an
                                    // earlier load never carry over. Any key left out of
                                    // usersettings stays at -1 or empty.
                                    GLOBAL_INSTANCE.userMedicalConditions = new ArrayList<Integer>();
                                    GLOBAL_INSTANCE.userAllergies = new ArrayList<Integer>();
                                    GLOBAL_INSTANCE.userFoodWeakness = new ArrayList<Integer>();
                                    GLOBAL_INSTANCE.userFoodPreference = -1;
                                    GLOBAL_INSTANCE.userConvenience = -1;
                                    GLOBAL_INSTANCE.userEatingStyle = -1;
                                    GLOBAL_INSTANCE.userCuisine = -1;
                                    try {
                                        String cSettings = null, pSettings = null, esSettings = null, conSettings = null;
                                        JSONArray mcSettings = null, fwSettings = null, faSettings = null;
                                        // getString turns a JSON number into its text, so both 4
                                        // and the string 4 end up as text that parses to 4.
                                        if (!uSettings.isNull("cuisine")) {
                                            cSettings = uSettings.getString("cuisine");
                                        }
                                        if (!uSettings.isNull("preference")) {
                                            pSettings = uSettings.getString("preference");
                                        }
                                        if (!uSettings.isNull("convenience")) {
                                            conSettings = uSettings.getString("convenience");
                                        }
                                        if (!uSettings.isNull("eating_style")) {
                                            esSettings = uSettings.getString("eating_style");
                                        }

                                        // The three multi-choice settings must be JSON arrays when
                                        // present. Any other type makes getJSONArray throw, and
                                        // the catch below only prints the stack trace, leaving
                                        // every selection at its reset value.
                                        if (!uSettings.isNull("mcondition")) {
                                            mcSettings = uSettings.getJSONArray("mcondition");
                                        }
                                        if (!uSettings.isNull("foodweakness")) {
                                            fwSettings = uSettings.getJSONArray("foodweakness");
                                        }
                                        if (!uSettings.isNull("foodallergies")) {
                                            faSettings = uSettings.getJSONArray("foodallergies");
                                        }

                                        // Text equal to null is skipped like a missing value. Any
                                        // other non-number makes parseInt throw, and every setting
                                        // after it keeps its reset value. Parsing runs in this
                                        // order: cuisine, preference, convenience, eating style,
                                        // then the three lists. So a cuisine of abc leaves all
                                        // seven selections at -1 or empty.
                                        if (cSettings != null && cSettings.length() > 0 && !cSettings.equalsIgnoreCase("null")) {
                                            GLOBAL_INSTANCE.userCuisine = Integer.parseInt(cSettings);
                                        }
                                        if (pSettings != null && pSettings.length() > 0 && !pSettings.equalsIgnoreCase("null")) {
                                            GLOBAL_INSTANCE.userFoodPreference = Integer.parseInt(pSettings);
                                        }

                                        if (conSettings != null && conSettings.length() > 0 && !conSettings.equalsIgnoreCase("null")) {
                                            GLOBAL_INSTANCE.userConvenience = Integer.parseInt(conSettings);
                                        }
                                        if (esSettings != null && esSettings.length() > 0 && !esSettings.equalsIgnoreCase("null")) {
                                            GLOBAL_INSTANCE.userEatingStyle = Integer.parseInt(esSettings);
                                        }
                                        // Each array entry is read as text and passes the same
                                        // null and empty checks. For example, the entries 2, null
                                        // and 5 give [2, 5].
                                        if (mcSettings != null && mcSettings.length() > 0) {
                                            for (int i = 0; i < mcSettings.length(); i++) {
                                                String m = mcSettings.getString(i);
                                                if (m != null && m.length() > 0 && !m.equalsIgnoreCase("null"))
                                                    GLOBAL_INSTANCE.userMedicalConditions.add(Integer.parseInt(m));
                                            }
                                        }

                                        if (fwSettings != null && fwSettings.length() > 0) {
                                            for (int i = 0; i < fwSettings.length(); i++) {
                                                String fw = fwSettings.getString(i);
                                                if (fw != null && fw.length() > 0 && !fw.equalsIgnoreCase("null"))
                                                    GLOBAL_INSTANCE.userFoodWeakness.add(Integer.parseInt(fw));
                                            }
                                        }

                                        if (faSettings != null && faSettings.length() > 0) {
                                            for (int i = 0; i < faSettings.length(); i++) {
                                                String fa = faSettings.getString(i);
                                                if (fa != null && fa.length() > 0 && !fa.equalsIgnoreCase("null"))
                                                    GLOBAL_INSTANCE.userAllergies.add(Integer.parseInt(fa));
                                            }
                                        }
                                    }catch(Exception e) { e.printStackTrace();}
                                } else
                                {
                                    // Without usersettings, the selections are reset and then
                                    // rebuilt from the profile cached in Global.lanterioUser, if
                                    // there is one. Only cuisine, preference, convenience, eating
                                    // style and weaknesses are restored on this path, so medical
                                    // conditions and allergies stay empty.
                                    GLOBAL_INSTANCE.userMedicalConditions = new ArrayList<Integer>();
                                    GLOBAL_INSTANCE.userAllergies = new ArrayList<Integer>();
                                    GLOBAL_INSTANCE.userFoodWeakness = new ArrayList<Integer>();

                                    GLOBAL_INSTANCE.userFoodPreference = -1;
                                    GLOBAL_INSTANCE.userConvenience = -1;
                                    GLOBAL_INSTANCE.userEatingStyle = -1;
                                    GLOBAL_INSTANCE.userCuisine = -1;

                                    // This local hides the fhUser field. As in the branch above, a
                                    // value that is not a number stops the parsing there, and the
                                    // values parsed before it stay set.
                                    LanteRioUser fhUser = GLOBAL_INSTANCE.lanterioUser;
                                    if(fhUser != null) try {
                                        if (fhUser.getCuisine() != null && fhUser.getCuisine().length() > 0) {
                                            GLOBAL_INSTANCE.userCuisine = Integer.parseInt(fhUser.getCuisine());
                                        }
                                        if (fhUser.getFoodPreference() != null && fhUser.getFoodPreference().length() > 0) {
                                            GLOBAL_INSTANCE.userFoodPreference = Integer.parseInt(fhUser.getFoodPreference());
                                        }
                                        if (fhUser.getFoodConvenience() != null && fhUser.getFoodConvenience().length() > 0) {
                                            GLOBAL_INSTANCE.userConvenience = Integer.parseInt(fhUser.getFoodConvenience());
                                        }
                                        if (fhUser.getEatingStyle() != null && fhUser.getEatingStyle().length() > 0) {
                                            GLOBAL_INSTANCE.userEatingStyle = Integer.parseInt(fhUser.getEatingStyle());
                                        }

                                        // Weaknesses are stored as a comma-separated id string:
                                        // "3,7" or "3, 7" gives [3, 7] and "5" gives [5].
                                        if (fhUser.getFoodWeakness() != null && fhUser.getFoodWeakness().length() > 0) {
                                            String s[] = null;
                                            if (fhUser.getFoodWeakness().contains(",")) {
                                                s = fhUser.getFoodWeakness().split(",");
                                            } else {
                                                s = new String[]{fhUser.getFoodWeakness()};
                                            }

                                            if (s != null && s.length > 0) {
                                                for (int i = 0; i < s.length; i++) {
                                                    String f = s[i];
                                                    GLOBAL_INSTANCE.userFoodWeakness.add(Integer.parseInt(f.trim()));
                                                }
                                            }
                                        }
                                    }catch(NumberFormatException e) { e.printStackTrace();}
                                }

                                // Runs only when every catalogue has parsed, and uses the Global
                                // ids set just above to pick each spinner's starting position.
                                setupUIElements();

                            } catch (JSONException e) {
                                // A malformed reply is only logged. notifyContentLoaded below
                                // still runs.
                                e.printStackTrace();
                            }

                            // Called after parsing whether or not it succeeded, and the error
                            // listener also calls it, so every reply path reaches it once.
                            notifyContentLoaded();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A network or server error closes the dialog and ends loading without
                            // building the form. No message is shown to the user.
                            Log.i(tag, error.toString());
                            hideDialog();
                            notifyContentLoaded();
                        }
                    }
            );
        } else {
            // When offline, only a toast is shown: no request is sent, no dialog appears, and
            // notifyContentLoaded is not called.
            Toast.makeText(getActivity(), "Please check your internet connection.", Toast.LENGTH_SHORT).show();
        }

        // Always true, whether or not a request was sent. The outcome is reported later through
        // notifyContentLoaded.
        return true;
    }

    /**
     * Binds the parsed catalogues to the views. It must run after the model lists, the name lists
     * and the Global ids are filled, and after bindViews, because it uses the spinner and grid
     * fields directly.
     */
    private void setupUIElements() {

        // Finds the model whose id equals the saved id and takes the position of its name in
        // cuisineList. Because both lists were filled together, that is the model's own index,
        // unless two names are equal, in which case indexOf returns the first. For example, saved
        // id 4 with ids 2, 4 and 9 gives position 1. With no match the field keeps its value, -1
        // on a first load. Every id must be numeric text, or parseInt throws.
        for (int i = 0; i < cuisines.size(); i++) {
            if (GLOBAL_INSTANCE.userCuisine == Integer.parseInt(cuisines.get(i).getCuisineId())) {
                selectedCuisinePos = cuisineList.indexOf(cuisines.get(i).getCuisineName());
                break;
            }
        }

        // The same lookup runs for food preference, eating style and activity level, matching on
        // meal preference id, eating style id and plan type id.
        for (int i = 0; i < foodPreferences.size(); i++) {
            if (GLOBAL_INSTANCE.userFoodPreference == Integer.parseInt(foodPreferences.get(i).getMealPreferenceId())) {
                selectedFoodPreferencePos = foodPreferenceList.indexOf(foodPreferences.get(i).getMealPreference());
                break;
            }
        }

        for (int i = 0; i < eatingStyles.size(); i++) {
            if (GLOBAL_INSTANCE.userEatingStyle == Integer.parseInt(eatingStyles.get(i).getEatingStyleId())) {
                selectedEatingStylePos = eatingStyleList.indexOf(eatingStyles.get(i).getEatingStyleName());
                break;
            }
        }

        for (int i = 0; i < this.conveniences.size(); i++) {
            if (GLOBAL_INSTANCE.userConvenience == Integer.parseInt(conveniences.get(i).getPlanTypeId())) {
                selectedActivityLevelPos = activityLevelList.indexOf(conveniences.get(i).getFrontendDisplayName());
                break;
            }
        }

        // The adapter shows cuisineList in its own order, so positions reported by this spinner
        // index cuisineList directly. The confirm handler relies on that.
        cuisineAdapter = new SpinnerAdapter(getActivity(),
                cuisineList, R.layout.lgm_diet_settings_simple_spinner_item,"diet");

        cuisineAdapter.setDropDownViewResource(R.layout.lgm_settings_spinner_item);
        cuisineAdapter.setTypeface(FontHandler.getTypeface(getActivity(), "roboto_medium"));
        cuisineAdapter.setFirst(false);
        spCuisine.setAdapter(cuisineAdapter);

        // Records the chosen position and posts a setSelection for it. The posted runnable reads
        // the field when it runs, so it applies the latest position rather than the one at posting
        // time.
        spCuisine.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent,
                                       final View view, int position, long id) {
                selectedCuisinePos = position;

                if (selectedCuisinePos != -1) {
                    spCuisine.post(new Runnable() {
                        public void run() {
                            spCuisine.setSelection(selectedCuisinePos, true);
                        }
                    });
                }
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {

            }
        });
        // Food preference, eating style and activity level repeat the cuisine setup, each with its
        // own name list and position field.
        foodPreferenceAdapter = new SpinnerAdapter(getActivity(),
                foodPreferenceList, R.layout.lgm_diet_settings_simple_spinner_item,"diet");

        foodPreferenceAdapter.setDropDownViewResource(R.layout.lgm_settings_spinner_item);
        foodPreferenceAdapter.setTypeface(FontHandler.getTypeface(getActivity(), "roboto_medium"));
        foodPreferenceAdapter.setFirst(false);
        spFoodPreference.setAdapter(foodPreferenceAdapter);

        spFoodPreference.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent,
                                       final View view, int position, long id) {
                selectedFoodPreferencePos = position;

                if (selectedFoodPreferencePos != -1) {
                    spFoodPreference.post(new Runnable() {
                        public void run() {
                            spFoodPreference.setSelection(
                                    selectedFoodPreferencePos, true);
                        }
                    });
                }
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {

            }
        });
        // Same setup for eating style, over eatingStyleList and selectedEatingStylePos.
        eatingStyleAdapter = new SpinnerAdapter(getActivity(),
                eatingStyleList, R.layout.lgm_diet_settings_simple_spinner_item,"diet");

        eatingStyleAdapter.setDropDownViewResource(R.layout.lgm_settings_spinner_item);
        eatingStyleAdapter.setTypeface(FontHandler.getTypeface(getActivity(), "roboto_medium"));
        eatingStyleAdapter.setFirst(false);
        spEatingStyle.setAdapter(eatingStyleAdapter);

        spEatingStyle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent,
                                       final View view, int position, long id) {
                selectedEatingStylePos = position;

                if (selectedEatingStylePos != -1) {
                    spEatingStyle.post(new Runnable() {
                        public void run() {
                            spEatingStyle
                                    .setSelection(selectedEatingStylePos, true);
                        }
                    });
                }
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {

            }
        });
        // Same setup for activity level, whose names come from the convenience catalogue.
        activityLevelAdapter = new SpinnerAdapter(getActivity(),
                activityLevelList, R.layout.lgm_diet_settings_simple_spinner_item,"diet");

        activityLevelAdapter.setDropDownViewResource(R.layout.lgm_settings_spinner_item);
        activityLevelAdapter.setTypeface(FontHandler.getTypeface(getActivity(), "roboto_medium"));
        activityLevelAdapter.setFirst(false);
        spActivityLevel.setAdapter(activityLevelAdapter);

        spActivityLevel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent,
                                       final View view, int position, long id) {
                selectedActivityLevelPos = position;

                if (selectedActivityLevelPos != -1) {
                    spActivityLevel.post(new Runnable() {
                        public void run() {
                            spActivityLevel.setSelection(
                                    selectedActivityLevelPos, true);
                        }
                    });
                }
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });

        // Restored positions are applied only after every listener is attached, and through post,
        // so they run after the current message on the UI thread. Each posted call reads its field
        // at the moment it runs.
        if (selectedCuisinePos != -1) {
            spCuisine.post(new Runnable() {
                public void run() {
                    spCuisine.setSelection(selectedCuisinePos, true);
                }
            });
        }

        if (selectedFoodPreferencePos != -1) {
            spFoodPreference.post(new Runnable() {
                public void run() {
                    spFoodPreference.setSelection(
                            selectedFoodPreferencePos, true);
                }
            });
        }

        if (selectedEatingStylePos != -1) {
            spEatingStyle.post(new Runnable() {
                public void run() {
                    spEatingStyle.setSelection(selectedEatingStylePos,
                            true);
                }
            });
        }

        if (selectedActivityLevelPos != -1) {
            spActivityLevel.post(new Runnable() {
                public void run() {
                    spActivityLevel
                            .setSelection(selectedActivityLevelPos, true);
                }
            });
        }

        // Each grid gets its own GridSettingsAdapter, created with a mode string and given only
        // the matching catalogue list.
        medicalGridAdapter = new GridSettingsAdapter(getActivity(), "diet", "medical");
        medicalGridAdapter.setMedicalConditions(medicalConditions);
        gvMedicalConditions.setAdapter(medicalGridAdapter);

        gvMedicalConditions
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, final View v,
                                            int pos, long id) {

                    }
                });

        // Allergies use the same adapter class with their own mode string and the full allergy
        // catalogue.
        allergyGridAdapter = new GridSettingsAdapter(
                getActivity(), "diet","allergy");
        allergyGridAdapter.setFoodAllergies(foodAllergies);
        gvAllergies.setAdapter(allergyGridAdapter);

        // Weaknesses follow the same pattern, with the full weakness catalogue.
        weaknessGridAdapter = new GridSettingsAdapter(getActivity(), "diet", "weakness");
        weaknessGridAdapter.setFoodWeaknesses(foodWeaknesses);
        gvFoodWeakness.setAdapter(weaknessGridAdapter);



    }

    /**
     * Inflates the layout without attaching it to the container, binds every view and the confirm
     * handler, then copies the four saved ids from Global into this fragment's fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(getLayoutId(), container,
                false);

        bindViews();
        userConvenience = GLOBAL_INSTANCE.userConvenience;
        userEatingStyle = GLOBAL_INSTANCE.userEatingStyle;
        userFoodPreference = GLOBAL_INSTANCE.userFoodPreference;
        userCuisine = GLOBAL_INSTANCE.userCuisine;
        return mRootView;
    }

    /**
     * Sends a screen message through the host activity, then scrolls the root view back to its
     * top-left corner. The host must be a BaseActivity, or the cast throws.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((BaseActivity) getActivity()).sendMessage("On", "Plan Complete Diet Profile screen", tag);
        view.setScrollX(0);
        view.setScrollY(0);

    }

    /**
     * Looks up every view in mRootView, so it must be called after inflation. The three grids are
     * set to expanded, and the confirm button gets its font and its save handler.
     */
    @Override
    protected void bindViews() {
        tvCompleteYourDietProfile = (LGMTextView) mRootView.findViewById(R.id.tvCompleteYourDietProfile);

        spFoodPreference = (LGMSpinner) mRootView.findViewById(R.id.spFoodPreference);
        spCuisine = (LGMSpinner) mRootView.findViewById(R.id.spCuisine);
        spEatingStyle = (LGMSpinner) mRootView.findViewById(R.id.spEatingStyle);
        spActivityLevel = (LGMSpinner) mRootView.findViewById(R.id.spActivityLevel);

        tvMedicalCondition = (LGMTextView) mRootView.findViewById(R.id.tvMedicalCondition);
        gvMedicalConditions = (LGMExpandableGridView) mRootView
                .findViewById(R.id.gvMedicalConditions);
        gvMedicalConditions.setExpanded(true);

        tvAnotherCondition = (LGMTextView) mRootView.findViewById(R.id.tvAnotherCondition);

        gvAllergies = (LGMExpandableGridView) mRootView
                .findViewById(R.id.gvAllergies);
        gvAllergies.setExpanded(true);

        tvFoodWeakness = (LGMTextView) mRootView.findViewById(R.id.tvFoodWeakness);

        gvFoodWeakness = (LGMExpandableGridView) mRootView
                .findViewById(R.id.gvFoodWeakness);
        gvFoodWeakness.setExpanded(true);

        btnDietConfirm = (LGMButtonType) mRootView
                .findViewById(R.id.btnDietConfirm);

        btnDietConfirm.setTypeface(FontHandler.getTypeface(getActivity(),
                "roboto_medium"));

        // Checks the four spinner choices in order (food preference, cuisine, eating style,
        // activity level) and shows a toast for the first one missing. Each check sits inside the
        // previous one, so a later toast appears only once the earlier choices are made. Only when
        // all pass does the handler build and send the save request.
        btnDietConfirm.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The user is read again at click time, so the id sent belongs to whichever user
                // Global holds now.
                UserModel user = GLOBAL_INSTANCE.user;
                // The three list strings start empty because they are built by appending. The
                // other four are assigned only on the path that reaches the request.
                String foodPreference, cuisine, eatingStyle, medicalCondition = "", activityLevel, allergy = "", foodWeakness = "";

                Log.i(tag, "Food : " + selectedFoodPreferencePos + " Cuisine : " + selectedCuisinePos + " Eating : " + selectedEatingStylePos + " Activity : " + selectedActivityLevelPos);

                if (selectedFoodPreferencePos >= 0) {
                    foodPreference = foodPreferenceList.get(selectedFoodPreferencePos);
                    // Turns the shown text back into an id by a case-insensitive name match over
                    // the whole list. The loop does not stop at a match, so if two entries share a
                    // name, the last one's id wins. The names came from these same models, so a
                    // match is found, and its id is parsed into both Global and the local field.
                    for (int i = 0; i < foodPreferences.size(); i++) {
                        if (foodPreferences.get(i).getMealPreference().equalsIgnoreCase(foodPreference)) {
                            foodPreference = foodPreferences.get(i).getMealPreferenceId();
                            GLOBAL_INSTANCE.userFoodPreference = userFoodPreference = Integer.parseInt(foodPreference);
                        }
                    }

                    // Cuisine uses the same name-to-id mapping against cuisineList and cuisines.
                    if (selectedCuisinePos >= 0) {
                        cuisine = cuisineList.get(selectedCuisinePos);
                        for (int i = 0; i < cuisines.size(); i++) {
                            if (cuisines.get(i).getCuisineName().equalsIgnoreCase(cuisine)) {
                                cuisine = cuisines.get(i).getCuisineId();
                                GLOBAL_INSTANCE.userCuisine = userCuisine = Integer.parseInt(cuisine);
                            }
                        }

                        // Eating style is mapped the same way, by name against eatingStyles.
                        if (selectedEatingStylePos >= 0) {
                            eatingStyle = eatingStyleList.get(selectedEatingStylePos);

                            for (int i = 0; i < eatingStyles.size(); i++) {
                                if (eatingStyles.get(i).getEatingStyleName().equalsIgnoreCase(eatingStyle)) {
                                    eatingStyle = eatingStyles.get(i).getEatingStyleId();
                                    GLOBAL_INSTANCE.userEatingStyle = userEatingStyle = Integer.parseInt(eatingStyle);
                                }
                            }

                            // Activity level maps its display name back to a convenience's plan
                            // type id.
                            if (selectedActivityLevelPos >= 0) {
                                activityLevel = activityLevelList.get(selectedActivityLevelPos);

                                for (int i = 0; i < conveniences.size(); i++) {
                                    if (conveniences.get(i).getFrontendDisplayName().equalsIgnoreCase(activityLevel)) {
                                        activityLevel = conveniences.get(i).getPlanTypeId();
                                        GLOBAL_INSTANCE.userConvenience = userConvenience = Integer.parseInt(activityLevel);
                                    }
                                }

                                // size() is never negative, so only a null list stops the save
                                // here. The ids are joined with a ~ between them: [3, 7, 9]
                                // becomes 3~7~9, and an empty list gives an empty string.
                                if (GLOBAL_INSTANCE.userMedicalConditions != null && GLOBAL_INSTANCE.userMedicalConditions.size() >= 0) {
                                    for (int i = 0; i < GLOBAL_INSTANCE.userMedicalConditions.size(); i++) {
                                        medicalCondition += GLOBAL_INSTANCE.userMedicalConditions.get(i);
                                        if (i < GLOBAL_INSTANCE.userMedicalConditions.size() - 1)
                                            medicalCondition += "~";
                                    }

                                    // Allergies are joined the same way, so [4] becomes 4 with no
                                    // separator.
                                    if (GLOBAL_INSTANCE.userAllergies != null && GLOBAL_INSTANCE.userAllergies.size() >= 0) {
                                        for (int i = 0; i < GLOBAL_INSTANCE.userAllergies.size(); i++) {
                                            allergy += GLOBAL_INSTANCE.userAllergies.get(i);
                                            if (i < GLOBAL_INSTANCE.userAllergies.size() - 1)
                                                allergy += "~";
                                        }

                                        // Weaknesses are joined the same way, and also only a null
                                        // list stops the save.
                                        if (GLOBAL_INSTANCE.userFoodWeakness != null && GLOBAL_INSTANCE.userFoodWeakness.size() >= 0) {
                                            for (int i = 0; i < GLOBAL_INSTANCE.userFoodWeakness.size(); i++) {
                                                foodWeakness += GLOBAL_INSTANCE.userFoodWeakness.get(i);
                                                if (i < GLOBAL_INSTANCE.userFoodWeakness.size() - 1)
                                                    foodWeakness += "~";
                                            }

                                            // The request carries the key, the user id, the four
                                            // single ids and the three joined lists. Some keys
                                            // differ from those read in loadContent: this request
                                            // uses eatingstyle, allergies and weakness, where the
                                            // reply uses eating_style, foodallergies and
                                            // foodweakness.
                                            HashMap<String, String> dietSettingsData = new HashMap<String, String>();
                                            dietSettingsData.put("key", AppHelper.getProperty("APP.API.KEY"));
                                            dietSettingsData.put("uid", user.getId());
                                            dietSettingsData.put("preference", foodPreference);
                                            dietSettingsData.put("cuisine", cuisine);
                                            dietSettingsData.put("eatingstyle", eatingStyle);
                                            dietSettingsData.put("convenience", activityLevel);
                                            dietSettingsData.put("mcondition", medicalCondition);
                                            dietSettingsData.put("allergies", allergy);
                                            dietSettingsData.put("weakness", foodWeakness);

                                            JSONObject json = new JSONObject();

                                            // Connectivity is checked again at click time. When
                                            // offline, only a toast is shown and nothing is sent.
                                            if (AppHelper.isConnectedToInternet(getActivity())) {
                                                pDialog = ProgressDialog.show(getActivity(), "", "Saving diet settings...", true);
                                                NetworkQueueHandler.initContext(getActivity());
                                                NetworkWorker.authPost(getActivity().getApplicationContext(),
                                                        AppHelper.getProperty("APP.API.DIETSAVESETTINGS"), "SaveDietSettings", dietSettingsData, json, new Response.Listener<JSONObject>() {
                                                            @Override
                                                            public void onResponse(JSONObject myResponse) {
                                                                // hideDialog runs before the activity check, and it
                                                                // does nothing by itself when the activity is gone.
                                                                hideDialog();
                                                                Log.i(tag, myResponse.toString());
                                                                // A reply after the user has left the screen finds no activity to show it in.
                                                                if (getActivity() == null)
                                                                    return;
                                                                try {
                                                                    // Both api_success and error_reason must be present,
                                                                    // even on success. If either is missing, the
                                                                    // JSONException is only logged and no toast or
                                                                    // navigation follows.
                                                                    Boolean apiSuccess = myResponse.getBoolean("api_success");
                                                                    JSONArray error_reason = myResponse.getJSONArray("error_reason");
                                                                    String fields = "";


                                                                    if (apiSuccess) {
                                                                        // After the toast, the activity signs in again with
                                                                        // the stored username and password, and then the
                                                                        // next screen is chosen.
                                                                        Toast.makeText(getActivity(), "Diet settings saved successfully.", Toast.LENGTH_SHORT).show();
                                                                        ((BaseActivity) getActivity()).authenticate(GLOBAL_INSTANCE.username, GLOBAL_INSTANCE.password);
                                                                        // A non-empty planType decides the next screen.
                                                                        // Values of diet+workout, coach or workout, in any
                                                                        // letter case, push the workout profile on top of
                                                                        // this screen with an orange action bar. Any other
                                                                        // value clears the back stack and opens the
                                                                        // dashboard with a white bar. For example, Coach
                                                                        // goes to the workout profile and diet goes home.
                                                                        if (GLOBAL_INSTANCE.planType != null && GLOBAL_INSTANCE.planType.length() > 0) {
                                                                            if (GLOBAL_INSTANCE.planType.equalsIgnoreCase("diet+workout") || GLOBAL_INSTANCE.planType.equalsIgnoreCase("coach") || GLOBAL_INSTANCE.planType.equalsIgnoreCase("workout")) {
                                                                                PlanCompleteWorkoutProfileFragment pcwpf = new PlanCompleteWorkoutProfileFragment();
                                                                                ((BaseActivity) getActivity()).pushFragment(pcwpf);
                                                                                ((BaseActivity) getActivity()).getActionBarHelper().updateActionBarColor(new ColorDrawable(Color.parseColor("#F57711")), false, "Workout Profile");

                                                                            } else {
                                                                                ((BaseActivity) getActivity()).popAllFragments();
                                                                                DashboardFragment df = new DashboardFragment();
                                                                                ((BaseActivity) getActivity()).pushFragment(df);
                                                                                ((BaseActivity) getActivity()).getActionBarHelper().updateActionBarColor(new ColorDrawable(Color.parseColor("#ffffff")), true, "Home");

                                                                            }
                                                                        } else {
                                                                            // With no planType, isWorkoutAvailable makes the
                                                                            // same choice between the workout profile and the
                                                                            // dashboard.
                                                                            if (GLOBAL_INSTANCE.isWorkoutAvailable) {
                                                                                PlanCompleteWorkoutProfileFragment pcwpf = new PlanCompleteWorkoutProfileFragment();
                                                                                ((BaseActivity) getActivity()).pushFragment(pcwpf);
                                                                                ((BaseActivity) getActivity()).getActionBarHelper().updateActionBarColor(new ColorDrawable(Color.parseColor("#F57711")), false, "Workout Profile");

                                                                            } else {
                                                                                ((BaseActivity) getActivity()).popAllFragments();
                                                                                DashboardFragment df = new DashboardFragment();
                                                                                ((BaseActivity) getActivity()).pushFragment(df);
                                                                                ((BaseActivity) getActivity()).getActionBarHelper().updateActionBarColor(new ColorDrawable(Color.parseColor("#ffffff")), true, "Home");

                                                                            }
                                                                        }
                                                                    } else {

                                                                        // On failure, each error entry must hold a field
                                                                        // key, and the names are joined with commas, so
                                                                        // entries for cuisine and preference give
                                                                        // cuisine,preference. With an empty array, a generic
                                                                        // message is shown instead.
                                                                        if (error_reason != null && error_reason.length() > 0) {
                                                                            for (int i = 0; i < error_reason.length(); i++) {
                                                                                String s = error_reason.getJSONObject(i).getString("field");
                                                                                fields += s;
                                                                                // A comma follows every name except the last, so a
                                                                                // single entry gets none.
                                                                                if (error_reason.length() > 1 && i < error_reason.length() - 1) {
                                                                                    fields += ",";
                                                                                }
                                                                            }

                                                                            Toast.makeText(getActivity(), "Values are in-correct for these field(s) : " + fields, Toast.LENGTH_SHORT).show();

                                                                        } else {
                                                                            Toast.makeText(getActivity(), "Diet settings can't be saved at this time. Please try again later.", Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    }
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        },
                                                        new Response.ErrorListener() {
                                                            @Override
                                                            public void onErrorResponse(VolleyError error) {
                                                                // Save errors only log and close the dialog. The
                                                                // screen stays as it is, with the user's choices
                                                                // intact and no message shown.
                                                                Log.i(tag, error.toString());
                                                                hideDialog();
                                                            }
                                                        }
                                                );
                                            } else {
                                                Toast.makeText(getActivity(), "Please check your internet connection.", Toast.LENGTH_SHORT).show();
                                            }

                                        } else {
                                            Toast.makeText(getActivity(), "Please check your food weaknesses!", Toast.LENGTH_SHORT).show();
                                        }

                                    } else {
                                        Toast.makeText(getActivity(), "Please check your allergies!", Toast.LENGTH_SHORT).show();
                                    }

                                } else {
                                    Toast.makeText(getActivity(), "Please check your medical conditions!", Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                Toast.makeText(getActivity(), "Please select your food convenience!", Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            Toast.makeText(getActivity(), "Please select your eating style!", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        Toast.makeText(getActivity(), "Please select your cuisine!", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(getActivity(), "Please select your food preference!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Dismisses the progress dialog only if one was created and is still showing, and only while
     * its activity is attached and not finishing; otherwise it does nothing. The load and save
     * listeners both call it, and they may fire after the user has left.
     */
    private void hideDialog() {
        if (pDialog != null) {
            if (pDialog.isShowing()) {
                if (getActivity() != null && !getActivity().isFinishing())
                    pDialog.dismiss();
            }
        }
    }

    /**
     * Reports the screen to analytics only when the host activity is attached, still running and
     * has a tracker, then lets the base class resume.
     */
    @Override
    public void onResume() {
        if (getActivity() != null && !getActivity().isFinishing() && ((BaseActivity) getActivity()).getAppTracker() != null) {
            AppHelper.sendAnalytics(((BaseActivity) getActivity()).getAppTracker(), getClass().getName(), "Profile", "On", "Diet Profile screen");
        }
        super.onResume();
    }

}
