/*
 * Drives the diet and workout settings screens through Robolectric, both when they open right
 * after a plan is bought and when they are reached from the profile. Tests pick spinner positions
 * and tap grid rows as a user would, read the toast shown on confirm, and then ask the backend
 * through api for the stored settings, comparing them as JSON text. Spinner and grid positions
 * count from zero while the stored ids count from one, so position 1 is saved as "2". Static
 * helpers switch the network off and on through the ConnectivityManager shadow, restart the app
 * offline, and stop and restart the backend server to test failed requests and replies that arrive
 * after a screen is destroyed.
 */
package com.dorlatra.lanterio.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.dorlatra.lanterio.mobile.android.PlanJobsTest.answer;
import static com.dorlatra.lanterio.mobile.android.PlanJobsTest.back;
import static com.dorlatra.lanterio.mobile.android.PlanJobsTest.tap;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import backend.BackendServer;

import com.dorlatra.lanterio.mobile.android.application.BaseActivity;
import com.dorlatra.lanterio.mobile.android.application.SplashActivity;
import com.dorlatra.lanterio.mobile.android.fragment.DashboardFragment;
import com.dorlatra.lanterio.mobile.android.fragment.PlanCompleteWorkoutProfileFragment;
import com.dorlatra.lanterio.mobile.android.fragment.ProfileFragment;
import com.dorlatra.lanterio.mobile.android.global.Global;
import com.lanterio.app.R;

/** The diet and workout profiles of a new plan and of the user's profile. */
public class ProfileSettingsJobsTest extends AppTest {

    @Test
    public void planDietProfileSavesTheChoicesAndGoesOnToTheWorkoutProfile() throws Exception {
        String email = newUser("Dee");
        buyPlan(email, "5");
        BaseActivity home = signIn(email);
        // Opening the diet plan first shows an alert, which okay answers with its positive button
        // before the form can be used.
        tap(home, R.id.ivDietPlan);
        okay();
        assertEquals("Vegetarian North Indian Three meals a day Home cooked", selected(home, R.id.spFoodPreference,
                R.id.spCuisine, R.id.spEatingStyle, R.id.spActivityLevel)); // the catalogues' first entries
        assertEquals(List.of(false, false, false), ticks(home, R.id.gvMedicalConditions));
        // Traced: food preference position 1, cuisine 2, eating style 1 and the spinner with id
        // spActivityLevel at 2 are saved below as preference "2", cuisine "3", eating_style "2"
        // and convenience "3".
        choose(home, R.id.spFoodPreference, 1);
        choose(home, R.id.spCuisine, 2);
        choose(home, R.id.spEatingStyle, 1);
        choose(home, R.id.spActivityLevel, 2);
        // Rows 0 and 2 become medical conditions "1" and "3".
        tick(home, R.id.gvMedicalConditions, 0, 2);
        tick(home, R.id.gvFoodWeakness, 1, 1); // ticked, then unticked
        assertEquals(List.of(true, false, true), ticks(home, R.id.gvMedicalConditions));
        tap(home, R.id.btnDietConfirm);
        assertEquals("Diet settings saved successfully.", toast());
        assertEquals("1", Global.getInstance().user.getDietRegisterComplete()); // signed in again
        // A diet save from a new plan moves on to the workout profile instead of going back.
        assertTrue(home.getActiveFragment() instanceof PlanCompleteWorkoutProfileFragment);
        assertEquals("{\"cuisine\":\"3\",\"preference\":\"2\",\"convenience\":\"3\",\"eating_style\":\"2\","
                + "\"mcondition\":[\"1\",\"3\"],\"foodweakness\":[],\"foodallergies\":[]}",
                api("dietsettings", "uid", uid()).get("usersettings").toString());
    }

    @Test
    public void planWorkoutProfileKeepsThePlanRulesAndSaves() throws Exception {
        String email = newUser("Wes");
        buyPlan(email, "3"); // 3-5 days, a mat, not 60 minutes, not advanced
        BaseActivity home = signIn(email);
        tap(home, R.id.ivWorkout);
        okay();
        // Under plan 3, activity level position 2 is refused, and so is timing position 3 below;
        // each refusal leaves the form open for another choice.
        choose(home, R.id.spActivityLevel, 2);
        confirm(home, "Sorry, selected activity level is not allowed for your workout plan! Please select again.");
        choose(home, R.id.spActivityLevel, 1);
        choose(home, R.id.spTimings, 3);
        confirm(home, "Sorry, selected timing is not allowed for your workout plan! Please select again.");
        choose(home, R.id.spTimings, 1);
        confirm(home, "Please check frequency of your workout!");
        // Rows 0 and 2 give two days, under the three to five allowed; adding row 4 makes three,
        // so the frequency is saved as 1, 3, 5.
        tick(home, R.id.gvFrequency, 0, 2);
        confirm(home, "The frequency of your workout should be in the range of  3 - 5 days!");
        tick(home, R.id.gvFrequency, 4);
        confirm(home, "Please check the goals of your workout!");
        tick(home, R.id.gvGoals, 1);
        // Row 1 alone is refused because the plan needs the mat, which row 0 adds. The saved list
        // keeps tap order, so equipments come out as "2","1".
        tick(home, R.id.gvEquipments, 1);
        confirm(home, "Your workout plan requires you to have these equipment(s) : Mat!");
        tick(home, R.id.gvEquipments, 0);
        confirm(home, "Workout settings saved successfully.");
        assertEquals("1", Global.getInstance().user.getWorkoutRegisterComplete());
        // A workout save from a new plan ends on the dashboard.
        assertTrue(home.getActiveFragment() instanceof DashboardFragment);
        assertEquals("{\"activitylevel\":\"intermediate\",\"timings\":\"2\",\"equipments\":[\"2\",\"1\"],\"goals\":[\"2\"],"
                + "\"frequency\":[\"1\",\"3\",\"5\"]}",
                api("workoutsettings", "uid", uid()).getAsJsonObject("workout_settings").get("usersettings").toString());
    }

    @Test
    public void dietPreferencesShowTheSavedChoicesAndSaveChanges() throws Exception {
        String email = newUser("Fay");
        buyPlan(email, "1");
        BaseActivity home = signIn(email);
        // The settings are stored through the API after sign-in, so the screens must load them
        // from the server when they open.
        api("dietsavesettings", "uid", uid(), "preference", "3", "cuisine", "2", "eatingstyle", "2", "convenience", "1",
                "mcondition", "1~3", "allergies", "", "weakness", "2");
        tap(home, R.id.tvViewProfile);
        // The connection drops as the screen opens: nothing to choose, so nothing is sent.
        home.findViewById(R.id.llProfileDietPlan).performClick();
        online(false);
        idle();
        assertEquals("Please check your internet connection.", toast());
        // Nothing was loaded, so the spinners have no entries and the first check on confirm, food
        // preference, fails.
        tap(home, R.id.btnDietConfirm);
        assertEquals("Please select your food preference!", toast());
        // The connection returns before the screen is opened again, so the second visit loads the
        // saved choices.
        online(true);
        back(home);

        tap(home, R.id.llProfileDietPlan);
        assertEquals("Non-vegetarian South Indian Small frequent meals Home cooked", selected(home, R.id.spFoodPreference,
                R.id.spCuisine, R.id.spEatingStyle, R.id.spActivityLevel));
        // mcondition "1~3" shows as ticked rows 0 and 2, and weakness "2" as row 1.
        assertEquals(List.of(true, false, true), ticks(home, R.id.gvMedicalConditions));
        assertEquals(List.of(false, true, false), ticks(home, R.id.gvFoodWeakness));
        // Cuisine position 0 saves as "1", tapping medical row 0 removes "1" and leaves ["3"], and
        // allergy row 1 adds "2". Weakness is sent back unchanged.
        choose(home, R.id.spCuisine, 0);
        tick(home, R.id.gvMedicalConditions, 0);
        tick(home, R.id.gvAllergies, 1);
        tap(home, R.id.btnDietConfirm);
        assertEquals("Diet settings saved successfully.", toast());
        // A save from the profile returns to ProfileFragment instead of moving on.
        assertTrue(home.getActiveFragment() instanceof ProfileFragment);
        assertEquals("{\"cuisine\":\"1\",\"preference\":\"3\",\"convenience\":\"1\",\"eating_style\":\"2\","
                + "\"mcondition\":[\"3\"],\"foodweakness\":[\"2\"],\"foodallergies\":[\"2\"]}",
                api("dietsettings", "uid", uid()).get("usersettings").toString());
    }

    @Test
    public void workoutPreferencesShowTheSavedChoicesAndSaveChanges() throws Exception {
        String email = newUser("Roy");
        buyPlan(email, "4");
        BaseActivity home = signIn(email);
        api("workoutsavesettings", "uid", uid(), "activitylevel", "intermediate", "timings", "3", "equipments", "2",
                "goals", "1~3", "frequency", "1~3~5");
        tap(home, R.id.tvViewProfile);
        tap(home, R.id.llProfileWorkout);
        // The saved timing "3" shows as the third entry, 45 minutes, and frequency "1~3~5" as rows
        // 0, 2 and 4.
        assertEquals("Intermediate 45 minutes", selected(home, R.id.spActivityLevel, R.id.spTimings));
        assertEquals(List.of(true, false, true, false, true, false, false), ticks(home, R.id.gvFrequency));
        assertEquals(List.of(true, false, true, false), ticks(home, R.id.gvGoals));
        assertEquals(List.of(false, true, false, false), ticks(home, R.id.gvEquipments));
        // Tapping rows 0 and 6 removes day 1 and adds day 7, giving 3, 5, 7. Timing position 1
        // saves as "2".
        tick(home, R.id.gvFrequency, 0, 6);
        choose(home, R.id.spTimings, 1);
        confirm(home, "Workout settings saved successfully.");
        assertTrue(home.getActiveFragment() instanceof ProfileFragment);
        assertEquals("{\"activitylevel\":\"intermediate\",\"timings\":\"2\",\"equipments\":[\"2\"],\"goals\":[\"1\",\"3\"],"
                + "\"frequency\":[\"3\",\"5\",\"7\"]}",
                api("workoutsettings", "uid", uid()).getAsJsonObject("workout_settings").get("usersettings").toString());
    }

    @Test
    public void aRecycledGridRowShowsAndTogglesItsOwnChoice() throws Exception {
        String email = newUser("Ida");
        buyPlan(email, "1");
        BaseActivity home = signIn(email);
        api("dietsavesettings", "uid", uid(), "preference", "1", "cuisine", "1", "eatingstyle", "1", "convenience", "1",
                "mcondition", "1");
        tap(home, R.id.tvViewProfile);
        tap(home, R.id.llProfileDietPlan);
        AdapterView<?> grid = home.findViewById(R.id.gvMedicalConditions);
        // Scrolling hands the chosen first row's view to the unchosen second condition.
        View row = grid.getAdapter().getView(1, grid.getChildAt(0), grid);
        // #C8C8C8 is the text colour of an unchosen row, while ticks reads a chosen row as white.
        assertEquals(Color.parseColor("#C8C8C8"), ((TextView) row.findViewById(R.id.tvItemName)).getCurrentTextColor());
        row.performClick();
        // Clicking the reused row adds condition 2 next to the saved 1 rather than toggling 1 off.
        assertEquals(List.of(1, 2), Global.getInstance().userMedicalConditions);
    }

    @Test
    public void aDietProfileSaveAnsweredAfterTheScreenHasGoneIsKept() throws Exception {
        String email = newUser("Ned");
        buyPlan(email, "5");
        Intent signedIn = signIn(email).getIntent();
        ActivityController<BaseActivity> home = Robolectric.buildActivity(BaseActivity.class, signedIn).setup();
        tap(home.get(), R.id.ivDietPlan);
        okay();
        // The confirm is clicked without idling, so the save reply is still pending when the
        // activity is destroyed.
        home.get().findViewById(R.id.btnDietConfirm).performClick();
        home.pause().stop().destroy(); // the phone ends the screen while the user is away
        // idle then delivers the reply after the screen is gone, and the server must still hold
        // the save: cuisine "1", the first catalogue entry.
        idle();
        assertEquals("1", api("dietsettings", "uid", uid()).getAsJsonObject("usersettings").get("cuisine").getAsString());

        // A second activity is built from the same sign-in intent, and the profile path must
        // likewise keep its save, cuisine position 1 stored as "2".
        home = Robolectric.buildActivity(BaseActivity.class, signedIn).setup();
        tap(home.get(), R.id.tvViewProfile);
        tap(home.get(), R.id.llProfileDietPlan);
        choose(home.get(), R.id.spCuisine, 1);
        home.get().findViewById(R.id.btnDietConfirm).performClick();
        home.pause().stop().destroy();
        idle();
        assertEquals("2", api("dietsettings", "uid", uid()).getAsJsonObject("usersettings").get("cuisine").getAsString());
    }

    @Test
    public void workoutProfilesShowTheOptionsAfterAStartWithoutAConnection() throws Exception {
        String email = newUser("Ola");
        buyPlan(email, "4");
        signIn(email);
        BaseActivity home = restartOffline();
        tap(home, R.id.ivWorkout);
        okay();
        // No workout settings were saved yet, so every frequency row is unticked even though the
        // app started offline.
        assertEquals(List.of(false, false, false, false, false, false, false), ticks(home, R.id.gvFrequency));
        back(home);
        api("workoutsavesettings", "uid", uid(), "activitylevel", "intermediate", "timings", "3", "equipments", "2",
                "goals", "1~3", "frequency", "1~3~5");
        home = restartOffline();
        tap(home, R.id.tvViewProfile);
        tap(home, R.id.llProfileWorkout);
        // After the settings are stored and the app is restarted offline again, both spinners and
        // grids must show them.
        assertEquals("Intermediate 45 minutes", selected(home, R.id.spActivityLevel, R.id.spTimings));
        assertEquals(List.of(true, false, true, false, true, false, false), ticks(home, R.id.gvFrequency));
        assertEquals(List.of(false, true, false, false), ticks(home, R.id.gvEquipments));
    }

    @Test
    public void workoutProfilesCloseTheLoadingDialogWhenTheServerCannotBeReached() throws Exception {
        String email = newUser("Neo");
        buyPlan(email, "4");
        BaseActivity home = signIn(email);
        tap(home, R.id.ivWorkout);
        // The server is stopped before the alert is answered, so the settings request fails and
        // the loading dialog must be dismissed instead of left showing.
        server.stop();
        okay();
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // "Loading settings..."
        // The server is started again on port 8787 after each failure so that the steps that
        // follow reach it.
        server = BackendServer.start(8787);
        back(home);
        tap(home, R.id.tvViewProfile);
        server.stop();
        tap(home, R.id.llProfileWorkout);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        server = BackendServer.start(8787);
    }

    /** The app is started again with no connection, so nothing is fetched at start; then the connection returns. */
    private static BaseActivity restartOffline() {
        // Global is cleared so nothing from the earlier sign-in stays in memory. The splash starts
        // with no connection, and the connection is restored before the activity is followed.
        Global.clearInstance();
        online(false);
        SplashActivity splash = launch();
        online(true);
        return follow(splash, BaseActivity.class);
    }

    private static String uid() {
        return Global.getInstance().user.getId();
    }

    private static void okay() {
        answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Holds the network info taken by online(false), so online(true) restores whatever the last
     * online(false) saved.
     */
    private static NetworkInfo network;

    static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!on)
            network = cm.getActiveNetworkInfo();
        // Setting null as the active network info makes the connectivity manager report no
        // connection.
        shadowOf(cm).setActiveNetworkInfo(on ? network : null);
    }

    private static void choose(Activity a, int spinner, int position) {
        ((Spinner) a.findViewById(spinner)).setSelection(position);
        // idle lets the spinner's selection listener run before the next step reads or confirms
        // the form.
        idle();
    }

    private static String selected(Activity a, int... spinners) {
        // Each item gets a leading space, which trim removes, so three spinners give "A B C" and
        // none give "".
        String out = "";
        for (int s : spinners)
            out += " " + ((Spinner) a.findViewById(s)).getSelectedItem();
        return out.trim();
    }

    /** Taps the grid's rows at these positions, as a user would. */
    private static void tick(Activity a, int grid, int... rows) {
        // getChildAt reaches only rows that have child views, and tapping the same row twice
        // toggles it off again.
        for (int r : rows)
            ((AdapterView<?>) a.findViewById(grid)).getChildAt(r).performClick();
    }

    /** Whether each row of the grid shows as chosen (white text on the highlight). */
    private static List<Boolean> ticks(Activity a, int grid) {
        List<Boolean> out = new ArrayList<>();
        AdapterView<?> g = a.findViewById(grid);
        // A row counts as chosen only when its item name text is white; any other colour, such as
        // #C8C8C8, counts as unchosen.
        for (int i = 0; i < g.getChildCount(); i++)
            out.add(((TextView) g.getChildAt(i).findViewById(R.id.tvItemName)).getCurrentTextColor() == Color.WHITE);
        return out;
    }

    private static void confirm(Activity a, String message) {
        // The latest toast is compared, so each call checks the message produced by this tap.
        tap(a, R.id.btnWorkoutConfirm);
        assertEquals(message, toast());
    }
}
