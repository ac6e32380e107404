/*
 * Shows and saves a user's diet profile. On load it fetches a catalogue of cuisines, food
 * preferences, medical conditions, food weaknesses, allergies, conveniences and eating styles,
 * plus the user's stored choices, and fills four spinners and three grids from them. The parsed
 * catalogue lists and choice ids are written into the shared Global singleton, and the confirm
 * handler reads the multi-select choices back from there. Control runs from loadContent's network
 * reply into setupUIElements, which turns stored ids into spinner positions; after that the
 * spinner listeners keep the selected*Pos fields current. On confirm, each position is mapped back
 * to an id, the id lists are joined with "~", and the whole profile is posted.
 */
package com.dorlatra.lanterio.mobile.android.fragment;

import android.app.ProgressDialog;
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

/**
 * Supplies BaseFragment with a layout id, view binding and a content loader; loadContent calls
 * notifyContentLoaded only from its two network reply paths.
 */
public class CompleteDietProfileFragment extends BaseFragment {
    /**
     * Log tag used by every Log.i call in this class.
     */
    private static final String tag = "CompleteDietProfileFragment";
    /**
     * View references set by bindViews from mRootView; setupUIElements and the confirm handler
     * expect them to be non-null.
     */
    private LGMTextView tvCompleteYourDietProfile;
    private LGMSpinner spFoodPreference;
    private LGMSpinner spCuisine;
    private LGMSpinner spEatingStyle;
    private LGMSpinner spActivityLevel;
    private LGMTextView tvMedicalCondition;
    private LGMExpandableGridView gvMedicalConditions;
    private LGMTextView tvAnotherCondition;
    private LGMExpandableGridView gvAllergies;
    private LGMTextView tvFoodWeakness;
    private LGMExpandableGridView gvFoodWeakness;
    private LGMButtonType btnDietConfirm;


    /**
     * Grid adapters for the three multi-select lists; setupUIElements builds them and gives each
     * its catalogue list.
     */
    private GridSettingsAdapter medicalGridAdapter;
    private GridSettingsAdapter allergyGridAdapter;
    private GridSettingsAdapter weaknessGridAdapter;

    /**
     * Spinner adapters built in setupUIElements over the matching name lists below.
     */
    private SpinnerAdapter cuisineAdapter;
    private SpinnerAdapter foodPreferenceAdapter;
    private SpinnerAdapter eatingStyleAdapter;
    private SpinnerAdapter activityLevelAdapter;
    /**
     * One progress dialog field shared by the load and save requests; hideDialog closes whichever
     * was shown last.
     */
    private ProgressDialog pDialog;

    /**
     * Shared app state: catalogue lists and chosen ids stored here are seen by the save handler
     * and by any other code that reads Global.
     */
    private Global GLOBAL_INSTANCE = Global.getInstance();

    /**
     * Replaced in loadContent by the global user, whose id is sent as uid.
     */
    private UserModel user = new UserModel();
    private LanteRioUser fhUser = new LanteRioUser();
    /**
     * Display names in reply order, each parallel by index to a model list: cuisineList to
     * cuisines, foodPreferenceList to foodPreferences, eatingStyleList to eatingStyles, and
     * activityLevelList to conveniences. Spinner positions index into these lists.
     */
    private ArrayList<String> cuisineList = new ArrayList<String>();
    private ArrayList<String> foodPreferenceList = new ArrayList<String>();
    private ArrayList<String> eatingStyleList = new ArrayList<String>();
    private ArrayList<String> activityLevelList = new ArrayList<String>();

    /**
     * Root view inflated in onCreateView; bindViews looks up every child view in it.
     */
    private ViewGroup mRootView;

    /**
     * Selected spinner positions, where -1 means none. setupUIElements seeds them from stored ids,
     * the spinner listeners update them, and the confirm handler will not save while any of them
     * is below 0.
     */
    private int selectedCuisinePos = -1;
    private int selectedFoodPreferencePos = -1;
    private int selectedEatingStylePos = -1;
    private int selectedActivityLevelPos = -1;

    /**
     * Catalogue entries parsed from the load reply. They are appended to and not cleared here, and
     * loadContent hands these same list objects to Global.
     */
    public ArrayList<Cuisine> cuisines = new ArrayList<Cuisine>();
    public ArrayList<FoodPreference> foodPreferences = new ArrayList<FoodPreference>();
    public ArrayList<MedicalCondition> medicalConditions = new ArrayList<MedicalCondition>();
    public ArrayList<FoodWeakness> foodWeaknesses = new ArrayList<FoodWeakness>();
    public ArrayList<FoodAllergy> foodAllergies = new ArrayList<FoodAllergy>();
    public ArrayList<Convenience> conveniences = new ArrayList<Convenience>();
    public ArrayList<EatingStyle> eatingStyles = new ArrayList<EatingStyle>();
    /**
     * Per-fragment choice lists; the confirm handler reads the Global lists instead.
     */
    public ArrayList<Integer> userMedicalConditions = new ArrayList<Integer>();
    public ArrayList<Integer> userAllergies = new ArrayList<Integer>();

    /**
     * Copies of the Global single choices taken in onCreateView, with -1 meaning none; the confirm
     * handler writes each new id both here and to Global.
     */
    public int userFoodPreference = -1;
    public int userCuisine = -1;
    public int userConvenience = -1;
    public int userEatingStyle = -1;

    /**
     * Starts the diet settings fetch and returns true straight away, before any reply arrives.
     * Offline, it only shows a toast and never calls notifyContentLoaded; on either network reply
     * the dialog is closed and notifyContentLoaded is called.
     */
    @Override
    protected boolean loadContent() {
        user = GLOBAL_INSTANCE.user;
        // Query parameters are the API key from the app properties and the current user id; the
        // empty JSON object below is passed as the request body.
        HashMap<String, String> dietSettingsData = new HashMap<>();
        dietSettingsData.put("key", AppHelper.getProperty("APP.API.KEY"));
        dietSettingsData.put("uid", user.getId());
        JSONObject json = new JSONObject();

        if (AppHelper.isConnectedToInternet(getActivity())) {

            pDialog = ProgressDialog.show(getActivity(), "", "Loading diet settings...", true);

            // Prepares the request queue with the activity before the request is queued.
            NetworkQueueHandler.initContext(getActivity());
            // Authenticated GET to the endpoint named by the DIETSETTINGS property, tagged
            // "DietSettings"; the two listeners below handle success and failure.
            NetworkWorker.authGet(getActivity().getApplicationContext(), AppHelper.getProperty("APP.API.DIETSETTINGS"), "DietSettings", dietSettingsData, json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.i(tag, response.toString());
                            // The dialog is closed before parsing, so a parse error cannot leave
                            // it on screen.
                            hideDialog();
                            try {
                                // All seven catalogue objects must be present. A missing one
                                // throws JSONException, which skips the Global updates and
                                // setupUIElements but still reaches notifyContentLoaded.
                                JSONObject cuisine = response.getJSONObject("cuisine");
                                JSONObject foodPreference = response.getJSONObject("preference");
                                JSONObject medicalCondition = response.getJSONObject("mcondition");
                                JSONObject foodWeakness = response.getJSONObject("foodweakness");
                                JSONObject foodAllergy = response.getJSONObject("foodallergies");
                                JSONObject convenience = response.getJSONObject("convenience");
                                JSONObject eatingStyle = response.getJSONObject("eating_style");

                                // Cuisines
                                Iterator<String> cuisineIds = cuisine.keys();
                                // Each catalogue object maps an id key to an entry object. The key
                                // is used only to fetch the entry, which Gson maps onto the model
                                // class; the name list grows in step, so index i of cuisineList
                                // names cuisines[i].
                                while (cuisineIds.hasNext()) {
                                    Gson gson = new Gson();
                                    String g = cuisine.getJSONObject(cuisineIds.next()).toString();
                                    Cuisine c = gson.fromJson(g, Cuisine.class);
                                    cuisines.add(c);
                                    cuisineList.add(c.getCuisineName());
                                }

                                // Food preferences
                                Iterator<String> foodPreferenceIds = foodPreference.keys();
                                // Same pattern; the spinner shows the meal preference text.
                                while (foodPreferenceIds.hasNext()) {
                                    Gson gson = new Gson();
                                    String g = foodPreference.getJSONObject(foodPreferenceIds.next()).toString();
                                    FoodPreference fp = gson.fromJson(g, FoodPreference.class);
                                    foodPreferences.add(fp);
                                    foodPreferenceList.add(fp.getMealPreference());
                                }

                                // Medical Conditions
                                Iterator<String> medicalConditionIds = medicalCondition.keys();
                                // Medical conditions, weaknesses and allergies get no name list
                                // because they feed the grids, not spinners.
                                while (medicalConditionIds.hasNext()) {
                                    Gson gson = new Gson();
                                    String g = medicalCondition.getJSONObject(medicalConditionIds.next()).toString();
                                    MedicalCondition mc = gson.fromJson(g, MedicalCondition.class);
                                    medicalConditions.add(mc);
                                }

                                // Food Weaknesses
                                Iterator<String> foodWeaknessIds = foodWeakness.keys();
                                while (foodWeaknessIds.hasNext()) {
                                    Gson gson = new Gson();
                                    String g = foodWeakness.getJSONObject(foodWeaknessIds.next()).toString();
                                    FoodWeakness fw = gson.fromJson(g, FoodWeakness.class);
                                    foodWeaknesses.add(fw);
                                }

                                // Food Allergies
                                Iterator<String> foodAllergyIds = foodAllergy.keys();
                                while (foodAllergyIds.hasNext()) {
                                    Gson gson = new Gson();
                                    String g = foodAllergy.getJSONObject(foodAllergyIds.next()).toString();
                                    FoodAllergy fa = gson.fromJson(g, FoodAllergy.class);
                                    foodAllergies.add(fa);
                                }

                                // Convenience
                                Iterator<String> convenienceIds = convenience.keys();
                                // Conveniences back the spinner held in spActivityLevel, so their
                                // display names go into activityLevelList.
                                while (convenienceIds.hasNext()) {
                                    Gson gson = new Gson();
                                    String g = convenience.getJSONObject(convenienceIds.next()).toString();
                                    Convenience c = gson.fromJson(g, Convenience.class);
                                    conveniences.add(c);
                                    activityLevelList.add(c.getFrontendDisplayName());
                                }

                                // Eating style
                                Iterator<String> eatingStyleIds = eatingStyle.keys();
                                while (eatingStyleIds.hasNext()) {
                                    Gson gson = new Gson();
                                    String g = eatingStyle.getJSONObject(eatingStyleIds.next()).toString();
                                    EatingStyle es = gson.fromJson(g, EatingStyle.class);
                                    eatingStyles.add(es);
                                    eatingStyleList.add(es.getEatingStyleName());
                                }

                                // Hands the parsed lists to Global by reference, so later changes
                                // to these fields also show through Global.
                                GLOBAL_INSTANCE.cuisines = cuisines;
                                GLOBAL_INSTANCE.foodPreferences = foodPreferences;
                                GLOBAL_INSTANCE.medicalCondition = medicalConditions;
                                GLOBAL_INSTANCE.foodWeaknesses = foodWeaknesses;
                                GLOBAL_INSTANCE.foodAllergies = foodAllergies;
                                GLOBAL_INSTANCE.conveniences = conveniences;
                                GLOBAL_INSTANCE.eatingStyles = eatingStyles;


                                /////////////////////////////////////
                                // User Settings
                                /////////////////////////////////////
                                if (response.isNull("usersettings") == false) {
                                    // Stored settings from the reply take priority. Every Global
                                    // choice is reset to an empty list or -1 first, so values from
                                    // an earlier load do not survive.
                                    JSONObject uSettings = response.getJSONObject("usersettings");
                                    GLOBAL_INSTANCE.userMedicalConditions = new ArrayList<Integer>();
                                    GLOBAL_INSTANCE.userAllergies = new ArrayList<Integer>();
                                    GLOBAL_INSTANCE.userFoodWeakness = new ArrayList<Integer>();
                                    GLOBAL_INSTANCE.userFoodPreference = -1;
                                    GLOBAL_INSTANCE.userConvenience = -1;
                                    GLOBAL_INSTANCE.userEatingStyle = -1;
                                    GLOBAL_INSTANCE.userCuisine = -1;

                                    try {
                                        // A key that is absent or JSON null leaves its variable
                                        // null, and that choice keeps its reset value.
                                        String cSettings = null;
                                        String pSettings = null;
                                        String conSettings = null;
                                        String esSettings = null;
                                        JSONArray mcSettings = null;
                                        JSONArray fwSettings = null;
                                        JSONArray faSettings = null;

                                        if (uSettings.isNull("cuisine") == false) {
                                            cSettings = uSettings.getString("cuisine");
                                        }

                                        if (uSettings.isNull("preference") == false) {
                                            pSettings = uSettings.getString("preference");
                                        }

                                        if (uSettings.isNull("convenience") == false) {
                                            conSettings = uSettings.getString("convenience");
                                        }

                                        if (uSettings.isNull("eating_style") == false) {
                                            esSettings = uSettings.getString("eating_style");
                                        }

                                        if (uSettings.isNull("mcondition") == false) {
                                            mcSettings = uSettings.getJSONArray("mcondition");
                                        }

                                        if (uSettings.isNull("foodweakness") == false) {
                                            fwSettings = uSettings.getJSONArray("foodweakness");
                                        }

                                        if (uSettings.isNull("foodallergies") == false) {
                                            faSettings = uSettings.getJSONArray("foodallergies");
                                        }

                                        // Single choices arrive as number text, and text that is
                                        // empty or reads "null" leaves -1. For example, "12" sets
                                        // userCuisine to 12; "abc" throws, the catch below logs
                                        // it, and the choices not yet parsed keep their reset
                                        // values.
                                        if ((cSettings != null) && (cSettings.length() > 0) && (cSettings.equalsIgnoreCase("null") == false)) {
                                            GLOBAL_INSTANCE.userCuisine = Integer.parseInt(cSettings);
                                        }
                                        if ((pSettings != null) && (pSettings.length() > 0) && (pSettings.equalsIgnoreCase("null") == false)) {
                                            GLOBAL_INSTANCE.userFoodPreference = Integer.parseInt(pSettings);
                                        }
                                        if ((conSettings != null) && (conSettings.length() > 0) && (conSettings.equalsIgnoreCase("null") == false)) {
                                            GLOBAL_INSTANCE.userConvenience = Integer.parseInt(conSettings);
                                        }
                                        if ((esSettings != null) && (esSettings.length() > 0) && (esSettings.equalsIgnoreCase("null") == false)) {
                                            GLOBAL_INSTANCE.userEatingStyle = Integer.parseInt(esSettings);
                                        }
                                        String m, fw, fa;
                                        // Each array element is read as text, so [3, 7] and ["3",
                                        // "7"] both add 3 and 7; elements that are empty or read
                                        // "null" are skipped.
                                        if ((mcSettings != null) && (mcSettings.length() > 0)) {
                                            for (int index = 0; index < mcSettings.length(); index++) {
                                                m = mcSettings.getString(index);
                                                if ((m != null) && (m.length() > 0) && (m.equalsIgnoreCase("null") == false)) {
                                                    GLOBAL_INSTANCE.userMedicalConditions.add(Integer.parseInt(m));
                                                }
                                            }
                                        }

                                        if ((fwSettings != null) && (fwSettings.length() > 0)) {
                                            for (int index = 0; index < fwSettings.length(); index++) {
                                                fw = fwSettings.getString(index);
                                                if ((fw != null) && (fw.length() > 0) && (fw.equalsIgnoreCase("null") == false)) {
                                                    GLOBAL_INSTANCE.userFoodWeakness.add(Integer.parseInt(fw));
                                                }
                                            }
                                        }
                                        if ((faSettings != null) && (faSettings.length() > 0)) {
                                            for (int index = 0; index < faSettings.length(); index++) {
                                                fa = faSettings.getString(index);
                                                if ((fa != null) && (fa.length() > 0) && (fa.equalsIgnoreCase("null") == false)) {
                                                    GLOBAL_INSTANCE.userAllergies.add(Integer.parseInt(fa));
                                                }
                                            }
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // No stored settings in the reply: the choices are reset the
                                    // same way, then filled from the user object held in Global.
                                    GLOBAL_INSTANCE.userMedicalConditions = new ArrayList<Integer>();
                                    GLOBAL_INSTANCE.userAllergies = new ArrayList<Integer>();
                                    GLOBAL_INSTANCE.userFoodWeakness = new ArrayList<Integer>();
                                    GLOBAL_INSTANCE.userFoodPreference = -1;
                                    GLOBAL_INSTANCE.userConvenience = -1;
                                    GLOBAL_INSTANCE.userEatingStyle = -1;
                                    GLOBAL_INSTANCE.userCuisine = -1;

                                    // Local reference to the Global user, not the field of the
                                    // same name; a null user leaves every choice at its reset
                                    // value.
                                    LanteRioUser fhUser = GLOBAL_INSTANCE.lanterioUser;
                                    // Unlike the branch above, there is no "null" text check. As there, a
                                    // value that is not a number stops the parsing, and the values
                                    // parsed before it stay set.
                                    if (fhUser != null) try {
                                        if ((fhUser.getCuisine() != null) && (fhUser.getCuisine().length() > 0)) {
                                            GLOBAL_INSTANCE.userCuisine = Integer.parseInt(fhUser.getCuisine());
                                        }
                                        if ((fhUser.getFoodPreference() != null) && (fhUser.getFoodPreference().length() > 0)) {
                                            GLOBAL_INSTANCE.userFoodPreference = Integer.parseInt(fhUser.getFoodPreference());
                                        }
                                        if ((fhUser.getFoodConvenience() != null) && (fhUser.getFoodConvenience().length() > 0)) {
                                            GLOBAL_INSTANCE.userConvenience = Integer.parseInt(fhUser.getFoodConvenience());
                                        }
                                        if ((fhUser.getEatingStyle() != null) && (fhUser.getEatingStyle().length() > 0)) {
                                            GLOBAL_INSTANCE.userEatingStyle = Integer.parseInt(fhUser.getEatingStyle());
                                        }
                                        // The weakness field is a comma list, for example "3,7"
                                        // or "3, 7" gives [3, 7] and "5" gives [5].
                                        if ((fhUser.getFoodWeakness() != null) && (fhUser.getFoodWeakness().length() > 0)) {
                                            String[] s;
                                            if (fhUser.getFoodWeakness().contains(",")) {
                                                s = fhUser.getFoodWeakness().split(",");
                                            } else {
                                                s = new String[1];
                                                s[0] = fhUser.getFoodWeakness();
                                            }
                                            if ((s != null) && (s.length > 0)) {
                                                String fw;
                                                // String.split keeps empty parts in the middle, so
                                                // "3,,7" adds 3 and then throws on the empty part,
                                                // leaving 7 out.
                                                for (int index = 0; index < s.length; index++) {
                                                    fw = s[index];
                                                    GLOBAL_INSTANCE.userFoodWeakness.add(Integer.parseInt(fw.trim()));
                                                }
                                            }
                                        }
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Runs only when every catalogue object parsed without a
                                // JSONException; it maps the stored ids to positions and builds
                                // all the adapters.
                                setupUIElements();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Called whether or not parsing succeeded.
                            notifyContentLoaded();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network error nothing is parsed and setupUIElements does not run, so no
                    // adapter is set on the spinners or grids.
                    Log.i(tag, error.toString());
                    hideDialog();
                    notifyContentLoaded();
                }
            }
            );
        } else {
            // Offline: no request is made, no dialog is shown and notifyContentLoaded is not
            // called.
            Toast.makeText(getActivity(), "Please check your internet connection.", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * Turns each stored choice id into a spinner position, then builds the four spinners and three
     * grids. Catalogue ids must be number text, because each one goes through Integer.parseInt,
     * and a non-number throws out of this method.
     */
    private void setupUIElements() {
        // Example: with userCuisine 4 and cuisines with ids "2" and "4" named A and B, the loop
        // stops at i = 1 and the position becomes cuisineList.indexOf("B"), which is 1. An id with
        // no match, including -1, leaves the position as it was. With duplicate names, indexOf
        // returns the first one.
        for (int i = 0; i < cuisines.size(); i++) {
            if (GLOBAL_INSTANCE.userCuisine == Integer.parseInt(cuisines.get(i).getCuisineId())) {
                selectedCuisinePos = cuisineList.indexOf(cuisines.get(i).getCuisineName());
                break;
            }
        }

        // Food preferences are matched on the meal preference id and located by the meal
        // preference text.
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

        // Conveniences are matched on the plan type id, which is also the id the save sends as
        // convenience.
        for (int i = 0; i < conveniences.size(); i++) {
            if (GLOBAL_INSTANCE.userConvenience == Integer.parseInt(conveniences.get(i).getPlanTypeId())) {
                selectedActivityLevelPos = activityLevelList.indexOf(conveniences.get(i).getFrontendDisplayName());
                break;
            }
        }

        // Each spinner gets the same item layout, drop-down layout and font, and is bound to its
        // name list, so a position means the same index in the parallel model list.
        cuisineAdapter = new SpinnerAdapter(getActivity(), cuisineList, R.layout.lgm_diet_settings_simple_spinner_item, "diet");
        cuisineAdapter.setDropDownViewResource(R.layout.lgm_settings_spinner_item);
        cuisineAdapter.setTypeface(FontHandler.getTypeface(getActivity(), "roboto_medium"));
        cuisineAdapter.setFirst(false);
        spCuisine.setAdapter(cuisineAdapter);

        // Records the pick for the confirm handler, then posts setSelection with the same position
        // so it is applied once more on a later pass of the UI thread's queue.
        spCuisine.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedCuisinePos = i;
                if (selectedCuisinePos != -1) {
                    spCuisine.post(new Runnable() {
                        @Override
                        public void run() {
                            spCuisine.setSelection(selectedCuisinePos, true);
                        }
                    });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        foodPreferenceAdapter = new SpinnerAdapter(getActivity(), foodPreferenceList, R.layout.lgm_diet_settings_simple_spinner_item, "diet");
        foodPreferenceAdapter.setDropDownViewResource(R.layout.lgm_settings_spinner_item);
        foodPreferenceAdapter.setTypeface(FontHandler.getTypeface(getActivity(), "roboto_medium"));
        foodPreferenceAdapter.setFirst(false);
        spFoodPreference.setAdapter(foodPreferenceAdapter);

        spFoodPreference.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedFoodPreferencePos = i;
                if (selectedFoodPreferencePos != -1) {
                    spFoodPreference.post(new Runnable() {
                        @Override
                        public void run() {
                            spFoodPreference.setSelection(selectedFoodPreferencePos, true);
                        }
                    });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        eatingStyleAdapter = new SpinnerAdapter(getActivity(), eatingStyleList, R.layout.lgm_diet_settings_simple_spinner_item, "diet");
        eatingStyleAdapter.setDropDownViewResource(R.layout.lgm_settings_spinner_item);
        eatingStyleAdapter.setTypeface(FontHandler.getTypeface(getActivity(), "roboto_medium"));
        eatingStyleAdapter.setFirst(false);
        spEatingStyle.setAdapter(eatingStyleAdapter);

        spEatingStyle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedEatingStylePos = i;
                if (selectedEatingStylePos != -1) {
                    spEatingStyle.post(new Runnable() {
                        @Override
                        public void run() {
                            spEatingStyle.setSelection(selectedEatingStylePos, true);
                        }
                    });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        activityLevelAdapter = new SpinnerAdapter(getActivity(), activityLevelList, R.layout.lgm_diet_settings_simple_spinner_item, "diet");
        activityLevelAdapter.setDropDownViewResource(R.layout.lgm_settings_spinner_item);
        activityLevelAdapter.setTypeface(FontHandler.getTypeface(getActivity(), "roboto_medium"));
        activityLevelAdapter.setFirst(false);
        spActivityLevel.setAdapter(activityLevelAdapter);

        spActivityLevel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedActivityLevelPos = i;
                if (selectedActivityLevelPos != -1) {
                    spActivityLevel.post(new Runnable() {
                        @Override
                        public void run() {
                            spActivityLevel.setSelection(selectedActivityLevelPos, true);
                        }
                    });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Applies the seeded positions after the adapters and listeners are in place. Posting
        // defers each call to the UI thread's message queue, after this setup finishes; a position
        // of -1 leaves the spinner at its default.
        if (selectedCuisinePos != -1) {
            spCuisine.post(new Runnable() {
                @Override
                public void run() {
                    spCuisine.setSelection(selectedCuisinePos, true);
                }
            });
        }

        if (selectedFoodPreferencePos != -1) {
            spFoodPreference.post(new Runnable() {
                @Override
                public void run() {
                    spFoodPreference.setSelection(selectedFoodPreferencePos, true);
                }
            });
        }

        if (selectedEatingStylePos != -1) {
            spEatingStyle.post(new Runnable() {
                @Override
                public void run() {
                    spEatingStyle.setSelection(selectedEatingStylePos, true);
                }
            });
        }

        if (selectedActivityLevelPos != -1) {
            spActivityLevel.post(new Runnable() {
                @Override
                public void run() {
                    spActivityLevel.setSelection(selectedActivityLevelPos, true);
                }
            });
        }

        // Each grid adapter gets the "diet" screen name, a kind string and the matching catalogue
        // list.
        medicalGridAdapter = new GridSettingsAdapter(getActivity(), "diet", "medical");
        medicalGridAdapter.setMedicalConditions(medicalConditions);
        gvMedicalConditions.setAdapter(medicalGridAdapter);
        gvMedicalConditions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }
        });


        allergyGridAdapter = new GridSettingsAdapter(getActivity(), "diet", "allergy");
        allergyGridAdapter.setFoodAllergies(foodAllergies);
        gvAllergies.setAdapter(allergyGridAdapter);

        weaknessGridAdapter = new GridSettingsAdapter(getActivity(), "diet", "weakness");
        weaknessGridAdapter.setFoodWeaknesses(foodWeaknesses);
        gvFoodWeakness.setAdapter(weaknessGridAdapter);
    }

    @Override
    protected int getLayoutId() {
        // Layout inflated by onCreateView.
        return R.layout.diet_profile;
    }

    /**
     * Binds the views right after inflating, so the view fields are set before any setup uses
     * them. It also copies the Global single choices into the fields; a later load changes Global
     * but not these copies.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(getLayoutId(), container, false);
        bindViews();

        userConvenience = GLOBAL_INSTANCE.userConvenience;
        userEatingStyle = GLOBAL_INSTANCE.userEatingStyle;
        userFoodPreference = GLOBAL_INSTANCE.userFoodPreference;
        userCuisine = GLOBAL_INSTANCE.userCuisine;

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts the view at the top-left scroll position.
        view.setScrollX(0);
        view.setScrollY(0);
    }

    @Override
    protected void initializeComponents() {

    }

    /**
     * Looks up every view in mRootView, so it must run after inflation. The three grids are set to
     * expanded, and the confirm button gets its font and the save handler.
     */
    @Override
    protected void bindViews() {
        tvCompleteYourDietProfile = (LGMTextView) mRootView.findViewById(R.id.tvCompleteYourDietProfile);
        spFoodPreference = (LGMSpinner) mRootView.findViewById(R.id.spFoodPreference);
        spCuisine = (LGMSpinner) mRootView.findViewById(R.id.spCuisine);
        spEatingStyle = (LGMSpinner) mRootView.findViewById(R.id.spEatingStyle);
        spActivityLevel = (LGMSpinner) mRootView.findViewById(R.id.spActivityLevel);
        tvMedicalCondition = (LGMTextView) mRootView.findViewById(R.id.tvMedicalCondition);
        gvMedicalConditions = (LGMExpandableGridView) mRootView.findViewById(R.id.gvMedicalConditions);
        gvMedicalConditions.setExpanded(true);
        tvAnotherCondition = (LGMTextView) mRootView.findViewById(R.id.tvAnotherCondition);
        gvAllergies = (LGMExpandableGridView) mRootView.findViewById(R.id.gvAllergies);
        gvAllergies.setExpanded(true);
        tvFoodWeakness = (LGMTextView) mRootView.findViewById(R.id.tvFoodWeakness);
        gvFoodWeakness = (LGMExpandableGridView) mRootView.findViewById(R.id.gvFoodWeakness);
        gvFoodWeakness.setExpanded(true);
        btnDietConfirm = (LGMButtonType) mRootView.findViewById(R.id.btnDietConfirm);
        btnDietConfirm.setTypeface(FontHandler.getTypeface(getActivity(), "roboto_medium"));

        btnDietConfirm.setOnClickListener(new View.OnClickListener() {
            // Checks the four spinners in a fixed order: food preference, cuisine, eating style,
            // convenience. The first one with no position shows a toast and returns without
            // sending anything. Otherwise each position is turned back into an id, the Global
            // multi-select lists are joined, and the profile is posted.
            @Override
            public void onClick(View view) {
                String foodPreference, cuisine, eatingStyle, activityLevel, medicalCondition, allergy, foodWeakness;
                UserModel user = GLOBAL_INSTANCE.user;
                foodPreference = cuisine = eatingStyle = activityLevel = "";
                medicalCondition = allergy = foodWeakness = "";

                Log.i(tag, "Food : " + selectedFoodPreferencePos + " Cuisine : " + selectedCuisinePos + " Eating : " + selectedEatingStylePos + " Activity : " + selectedActivityLevelPos);
                if (selectedFoodPreferencePos >= 0) {
                    // Goes from position to name to id: the name at the position is matched
                    // case-insensitively against the catalogue, and if nothing matches the name
                    // itself is sent. The loop has no break, and after a match the variable holds
                    // the id, so later entries are compared against that id text. Example: names
                    // Veg and Vegan with ids "1" and "2" and position 1 give "Vegan", then "2",
                    // and set userFoodPreference to 2 both here and in Global.
                    foodPreference = foodPreferenceList.get(selectedFoodPreferencePos);

                    for (int i = 0; i < foodPreferences.size(); i++) {
                        if (foodPreferences.get(i).getMealPreference().equalsIgnoreCase(foodPreference)) {
                            foodPreference = foodPreferences.get(i).getMealPreferenceId();
                            GLOBAL_INSTANCE.userFoodPreference = userFoodPreference = Integer.parseInt(foodPreference);
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), "Please select your food preference!", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (selectedCuisinePos >= 0) {
                    cuisine = cuisineList.get(selectedCuisinePos);
                    for (int i = 0; i < cuisines.size(); i++) {
                        if (cuisines.get(i).getCuisineName().equalsIgnoreCase(cuisine)) {
                            cuisine = cuisines.get(i).getCuisineId();
                            GLOBAL_INSTANCE.userCuisine = userCuisine = Integer.parseInt(cuisine);
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), "Please select your cuisine!", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (selectedEatingStylePos >= 0) {
                    eatingStyle = eatingStyleList.get(selectedEatingStylePos);
                    for (int i = 0; i < eatingStyles.size(); i++) {
                        if (eatingStyles.get(i).getEatingStyleName().equalsIgnoreCase(eatingStyle)) {
                            eatingStyle = eatingStyles.get(i).getEatingStyleId();
                            GLOBAL_INSTANCE.userEatingStyle = userEatingStyle = Integer.parseInt(eatingStyle);
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), "Please select your eating style!", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (selectedActivityLevelPos >= 0) {
                    activityLevel = activityLevelList.get(selectedActivityLevelPos);
                    for (int i = 0; i < conveniences.size(); i++) {
                        if (conveniences.get(i).getFrontendDisplayName().equalsIgnoreCase(activityLevel)) {
                            activityLevel = conveniences.get(i).getPlanTypeId();
                            GLOBAL_INSTANCE.userConvenience = userConvenience = Integer.parseInt(activityLevel);
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), "Please select your food convenience!", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Joins the chosen ids with "~": [3, 7, 9] becomes "3~7~9", [5] becomes "5", and
                // an empty list gives an empty string. A null list shows a toast and stops the
                // save.
                if ((GLOBAL_INSTANCE.userMedicalConditions != null) && (GLOBAL_INSTANCE.userMedicalConditions.size() >= 0)) {
                    for (int i = 0; i < GLOBAL_INSTANCE.userMedicalConditions.size(); i++) {
                        medicalCondition += GLOBAL_INSTANCE.userMedicalConditions.get(i);
                        if (i < GLOBAL_INSTANCE.userMedicalConditions.size() - 1) {
                            medicalCondition += "~";
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), "Please check your medical conditions!", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Allergies are joined the same way with "~"; a null Global list stops the save
                // with its own toast.
                if ((GLOBAL_INSTANCE.userAllergies != null) && (GLOBAL_INSTANCE.userAllergies.size() >= 0)) {
                    for (int i = 0; i < GLOBAL_INSTANCE.userAllergies.size(); i++) {
                        allergy += GLOBAL_INSTANCE.userAllergies.get(i);
                        if (i < GLOBAL_INSTANCE.userAllergies.size() - 1) {
                            allergy += "~";
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), "Please check your allergies!", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Weaknesses are joined the same way, from the list that loadContent fills from
                // the stored settings or the user's comma text.
                if ((GLOBAL_INSTANCE.userFoodWeakness != null) && (GLOBAL_INSTANCE.userFoodWeakness.size() >= 0)) {
                    for (int i = 0; i < GLOBAL_INSTANCE.userFoodWeakness.size(); i++) {
                        foodWeakness += GLOBAL_INSTANCE.userFoodWeakness.get(i);
                        if (i < GLOBAL_INSTANCE.userFoodWeakness.size() - 1) {
                            foodWeakness += "~";
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), "Please check your food weaknesses!", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The request keys are not the same as the load reply's: eatingstyle, allergies
                // and weakness here, against eating_style, foodallergies and foodweakness there.
                HashMap<String, String> dietSettingsData = new HashMap<>();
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

                if (AppHelper.isConnectedToInternet(getActivity())) {

                    // The save dialog goes into the same pDialog field, so hideDialog closes this
                    // one.
                    pDialog = ProgressDialog.show(getActivity(), "", "Saving diet settings...", true);

                    NetworkQueueHandler.initContext(getActivity());
                    // Authenticated POST to the endpoint named by the DIETSAVESETTINGS property,
                    // tagged "SaveDietSettings", carrying the parameters above.
                    NetworkWorker.authPost(getActivity().getApplicationContext(), AppHelper.getProperty("APP.API.DIETSAVESETTINGS"), "SaveDietSettings", dietSettingsData, json,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject myResponse) {
                                    // The dialog is closed first, before the null-activity check
                                    // below, so it is handled even when the reply comes late.
                                    hideDialog();
                                    Log.i(tag, myResponse.toString());
                                    // A reply after the user has left the screen finds no activity to show it in.
                                    if (getActivity() == null)
                                        return;
                                    try {
                                        // Both keys are read before success is checked. A reply
                                        // without an error_reason array throws JSONException,
                                        // which is only logged and shows no toast, even when
                                        // api_success is true.
                                        Boolean apiSuccess = myResponse.getBoolean("api_success");
                                        JSONArray error_reason = myResponse.getJSONArray("error_reason");
                                        String fields = "";
                                        String s;

                                        if (apiSuccess) {
                                            Toast.makeText(getActivity(), "Diet settings saved successfully.", Toast.LENGTH_SHORT).show();
                                            // Re-authenticate to refresh the user data
                                            ((BaseActivity) getActivity()).authenticate(GLOBAL_INSTANCE.username, GLOBAL_INSTANCE.password);
                                            ((BaseActivity) getActivity()).popFragment();
                                        } else {
                                            if ((error_reason != null) && (error_reason.length() > 0)) {
                                                // Builds a comma list of the failing field names:
                                                // fields age and weight give "age,weight", and a
                                                // single field gives just its name. Each entry must
                                                // be an object with a field key, or the loop throws
                                                // and the catch only logs it.
                                                for (int index = 0; index < error_reason.length(); index++) {
                                                    s = error_reason.getJSONObject(index).getString("field");
                                                    fields += s;
                                                    if (error_reason.length() > 1) {
                                                        if (index < error_reason.length() - 1) {
                                                            fields += ",";
                                                        }
                                                    }
                                                }
                                                Toast.makeText(getActivity(), "Values are in-correct for these field(s) : " + fields, Toast.LENGTH_SHORT).show();
                                            } else {
                                                // A failed save that lists no reasons gets a generic
                                                // retry message.
                                                Toast.makeText(getActivity(), "Diet settings can't be saved at this time. Please try again later.", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A network failure only logs and closes the dialog; no toast is shown
                            // and the form keeps its current values.
                            Log.i(tag, error.toString());
                            hideDialog();
                        }
                    }
                    );
                } else {
                    Toast.makeText(getActivity(), "Please check your internet connection.", Toast.LENGTH_SHORT).show();
                }

            }
        });

    }

    /**
     * Dismisses only a dialog that is showing and whose activity is still attached and not
     * finishing. A reply that arrives after the screen is gone leaves the dialog alone, rather
     * than dismissing it from a window that is being torn down.
     */
    private void hideDialog() {
        if (pDialog != null && pDialog.isShowing()) {
            if(getActivity() != null && !getActivity().isFinishing()) {
                pDialog.dismiss();
            }
        }
    }

    /**
     * Sends a screen view to analytics when the activity is alive and has a tracker, then calls
     * the base onResume.
     */
    @Override
    public void onResume() {
        if(getActivity() != null && !getActivity().isFinishing()){
            if(((BaseActivity)getActivity()).getAppTracker() != null){
                AppHelper.sendAnalytics(((BaseActivity)getActivity()).getAppTracker(), getClass().getName(), "Profile", "On", "Diet Profile screen");
            }
        }

        super.onResume();
    }
}
