/*
 * Robolectric tests that sign a new user in and drive the diet plan screen against the test
 * server, using helpers inherited from AppTest to create users, buy plans and call the API. Each
 * test first calls dieter(), which stores the user's id in uid; made(), plan() and tracked() read
 * that id, so they only work after dieter(). Expected rows come from the server's plan JSON
 * through meals(). They are compared with the rows read off the list by rows() and texts(), while
 * shown() reports which of the screen's panels are visible.
 */
package com.dorlatra.lanterio.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dorlatra.lanterio.mobile.android.application.BaseActivity;
import com.dorlatra.lanterio.mobile.android.fragment.DietPlanFragment;
import com.dorlatra.lanterio.mobile.android.global.Global;
import com.google.gson.JsonObject;
import com.lanterio.app.R;

/** The diet plan of a bought plan, tracking its meals and making the week. A tall screen shows all meals. */
@Config(qualifiers = "h2000dp")
public class DietJobsTest extends AppTest {

    /**
     * The toast expected after every meal track the server accepts.
     */
    private static final String THANKS = "Thank you, your diet data has been saved successfully.";
    /**
     * The two tracking buttons as rows() joins them. A trackable day's item rows end with this,
     * and an accepted track replaces it with a single status text.
     */
    private static final String TRACK = "I ate this|I ate something else";
    /**
     * with(DayOfWeek.MONDAY) stays on today when it is Monday and otherwise moves back, so monday
     * begins the current week. Both values are taken once per test instance.
     */
    private final LocalDate today = LocalDate.now(), monday = today.with(DayOfWeek.MONDAY);
    /**
     * Set by dieter() and read by every later API call in the test.
     */
    private String uid;

    @Test
    public void planStartingLaterShowsTheCountdown() throws Exception {
        // A plan starting in three days shows only the countdown panel.
        View diet = open(dieter(today.plusDays(3)));
        assertEquals(List.of(R.id.rlPlanActivate), shown(diet));
        // Advances the main looper so the countdown has ticked at least once and filled its text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        String left = text(diet, R.id.tvActivateTime);
        // With three calendar days to go the remaining time is over two days. The pattern lets the
        // hour and minute parts be absent.
        assertTrue(left, left.matches("2 days, (\\d+ hrs, )?(\\d+ min, )?\\d+ sec"));
    }

    @Test
    public void dayShowsItsMealsInOrderAndPreviousNextChangeTheDay() throws Exception {
        // Days before the plan's start have no meals; on a Monday the plan ends tonight instead (4 weeks from 27 days ago).
        LocalDate start = today.getDayOfWeek() == DayOfWeek.MONDAY ? today.minusDays(27) : today;
        // The week is made before the screen opens, so it shows meals rather than the Make My Day
        // panel.
        View diet = open(made(dieter(start)));
        // The server's plan JSON, from which each day's expected rows are built.
        JsonObject meal = plan();
        assertEquals(date(today) + " (Today)", text(diet, R.id.tvDietDate));
        // The loop below expects Monday after these taps, so Previous stops at the week's Monday.
        // For example, from a Thursday three taps reach Monday and the other four leave it there.
        for (int i = 0; i < 7; i++)
            tap(diet.findViewById(R.id.btnPrevious));
        // d runs 1..8 but the day is clamped to 7. For example, d = 8 gives monday + 6, Sunday
        // again.
        for (int d = 1; d <= 8; d++) { // the eighth time Next stays on Sunday
            LocalDate day = monday.plusDays(Math.min(d, 7) - 1);
            assertEquals(date(day) + (day.equals(today) ? " (Today)" : ""), text(diet, R.id.tvDietDate));
            // A day has meals when it lies in [start, start + 4 weeks). On a Monday start is 27
            // days back, so the range ends after today and Tuesday to Sunday show the no-plan
            // panel. Otherwise start is today, so earlier days show that panel.
            boolean has = !day.isBefore(start) && day.isBefore(start.plusWeeks(4));
            assertEquals(List.of(has ? R.id.elvDiets : R.id.rlNoDietPlan), shown(diet));
            if (has)
                assertEquals(meals(meal, Math.min(d, 7), !day.isAfter(today)), rows(diet));
            // Next is tapped on the last round too, which checks that it stays on Sunday.
            tap(diet.findViewById(R.id.btnNext));
        }
    }

    @Test
    public void makeMyDayHealthyBuildsTheWeekAndShowsTheDay() throws Exception {
        // Without a made week only the Make My Day panel shows.
        View diet = open(dieter(null));
        assertEquals(List.of(R.id.rlMakeMyDay), shown(diet));
        tap(diet.findViewById(R.id.rlMakeMyDay));
        assertEquals(List.of(R.id.elvDiets), shown(diet));
        // Tapping it builds the week, and the list shows today's meals, which are trackable.
        assertEquals(meals(plan(), today.getDayOfWeek().getValue(), true), rows(diet));
    }

    @Test
    public void ateThisStoresTodaysMealAndTheNextPlanBringsItBack() throws Exception {
        View diet = open(made(dieter(null)));
        List<String> rows = rows(diet);
        tap(diet.findViewById(R.id.llAteThis)); // the first meal: Breakfast
        assertEquals(THANKS, ShadowToast.getTextOfLatestToast());
        // Row 2 is Breakfast's items (0 is the water, 1 Breakfast's heading). Its two buttons give
        // way to the status text.
        rows.set(2, rows.get(2).replace(TRACK, "Ate this meal"));
        assertEquals(rows, rows(diet));
        // The one entry stored for Breakfast is dated today with val "1"; the deviation test
        // stores "0".
        assertEquals("{\"val\":\"1\",\"meal_date\":\"" + today + "\"}", tracked());

        // Dropping the in-memory state and launching again makes the screen rebuild from the
        // server, which proves the track was stored there.
        Global.clearInstance();
        BaseActivity home = follow(launch(), BaseActivity.class);
        tap(home.findViewById(R.id.ivDietPlan));
        assertEquals(rows, rows(home.getActiveFragment().getView()));
    }

    @Test
    public void ateSomethingElseWantsTheMealThenStoresADeviation() throws Exception {
        View diet = open(made(dieter(null)));
        List<String> rows = rows(diet);
        // Ate something else opens a dialog that asks what was eaten.
        tap(diet.findViewById(R.id.llCheatMeal));
        Dialog ask = ShadowDialog.getLatestDialog();
        // Confirming with the meal field empty gives a toast and leaves the dialog open.
        tap(ask.findViewById(R.id.btnConfirm));
        assertEquals("Please enter your meal details.", ShadowToast.getTextOfLatestToast());
        assertTrue(ask.isShowing());
        ((EditText) ask.findViewById(R.id.etWhatDidYouEat)).setText("Pizza");
        // Once the field has text, confirming closes the dialog and stores the track.
        tap(ask.findViewById(R.id.btnConfirm));
        assertFalse(ask.isShowing());
        assertEquals(THANKS, ShadowToast.getTextOfLatestToast());
        rows.set(2, rows.get(2).replace(TRACK, "Ate something else"));
        assertEquals(rows, rows(diet));
        assertEquals("{\"val\":\"0\",\"meal_date\":\"" + today + "\"}", tracked());
    }

    @Test
    public void aMealTrackTheServerRejectsStaysUntracked() throws Exception {
        View diet = open(made(dieter(null)));
        List<String> rows = rows(diet);
        // Meanwhile the profile turns to three meals a day and the week is made again: no more snacks.
        api("dietsavesettings", "uid", uid, "preference", "1", "cuisine", "1", "eatingstyle", "1", "convenience", "1");
        // The week is rebuilt on the server while the screen still shows the old five-meal rows.
        made(null);
        // Child 4 is the items row of slot 4, the second meal in the 1, 4, 2, 5, 3 order, which no
        // longer exists on the server.
        tap(((ViewGroup) diet.findViewById(R.id.elvDiets)).getChildAt(4).findViewById(R.id.llAteThis)); // the snack
        // The server refuses the track, so the toast says so and the rows keep their buttons.
        assertEquals("This meal is not in your diet plan", ShadowToast.getTextOfLatestToast());
        assertEquals(rows, rows(diet));
    }

    @Test
    public void countdownGoesOnWhenTheScreenComesBack() throws Exception {
        // The signed-in home screen once more, this time with a hand on its lifecycle.
        ActivityController<BaseActivity> home = Robolectric.buildActivity(BaseActivity.class,
                signIn(dieter(today.plusDays(3))).getIntent()).setup();
        // The diet tile opens the diet fragment, which shows only the countdown for this plan.
        tap(home.get().findViewById(R.id.ivDietPlan));
        View diet = home.get().getActiveFragment().getView();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        String left = text(diet, R.id.tvActivateTime);
        // Pausing and resuming checks that the countdown restarts when the screen returns.
        home.pause().resume();
        sleep(1100); // the countdown reads the real clock
        // Moving the looper on by the same time lets the next tick run. A changed text proves the
        // countdown runs again after resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertNotEquals(left, text(diet, R.id.tvActivateTime));
    }

    /**
     * A new user behind a bought diet plan (starting today unless start is given) with a complete diet profile of
     * five meals a day; returns the e-mail.
     */
    private String dieter(LocalDate start) throws Exception {
        String email = newUser("Dee");
        // Plan id "1"; a null start means the plan starts today.
        buyPlan(email, "1", start == null ? LocalDate.now() : start);
        // Signing in through the API is the way to learn the user's id.
        uid = api("login", "uid", email, "pass", PASSWORD).getAsJsonObject("logintry").get("id").getAsString();
        // eatingstyle "2" gives the five daily meals that meals() expects. A later call with "1"
        // gives three.
        api("dietsavesettings", "uid", uid, "preference", "1", "cuisine", "1", "eatingstyle", "2", "convenience", "1");
        return email;
    }

    /**
     * Signs in, taps the diet tile, and returns the root view of the diet fragment that is now
     * active.
     */
    private View open(String email) {
        BaseActivity home = signIn(email);
        tap(home.findViewById(R.id.ivDietPlan));
        return ((DietPlanFragment) home.getActiveFragment()).getView();
    }

    /** Makes this week's meals over HTTP. */
    private String made(String email) throws Exception {
        // The week is always made for the current Monday. The e-mail is passed through unchanged
        // so calls can nest as open(made(dieter(...))).
        api("makedayhealthy", "uid", uid, "type", "diet", "date", monday.toString());
        return email;
    }

    private JsonObject plan() throws Exception {
        return api("dietplan", "uid", uid, "week", "current").getAsJsonObject("plan");
    }

    /** The one meal track stored for Breakfast this week. */
    private String tracked() throws Exception {
        // Breakfast is slot "1" of meal_track. Exactly one entry must exist, and its value is
        // returned as JSON text.
        JsonObject t = plan().getAsJsonObject("meal_track").getAsJsonObject("1");
        assertEquals(1, t.size());
        return t.entrySet().iterator().next().getValue().toString();
    }

    /** The rows the day should show: the morning water, then each meal and its items, in the order 1, 4, 2, 5, 3. */
    private static List<String> meals(JsonObject plan, int day, boolean trackable) {
        List<String> rows = new ArrayList<>(List.of("Morning Water|On waking up"));
        for (String slot : new String[] {"1", "4", "2", "5", "3"}) {
            JsonObject m = plan.getAsJsonObject("meal").getAsJsonObject(slot);
            rows.add(m.get("meal_name").getAsString() + "|" + m.get("timings").getAsString());
            // The day's items are '#'-separated. Each "#[...]" part is removed before '#' becomes
            // '|'. For example, "Oats#Milk#[x]" becomes "Oats#Milk", then "Oats|Milk".
            String items = m.getAsJsonObject("meal").get("" + day).getAsString().replaceAll("#\\[[^]]*]", "").replace('#', '|');
            rows.add(items + (trackable ? "|" + TRACK : ""));
        }
        return rows;
    }

    /** The visible texts of each row of the diet list, joined by "|". */
    private static List<String> rows(View diet) {
        ViewGroup list = diet.findViewById(R.id.elvDiets);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(texts(list.getChildAt(i)).substring(1));
        return rows;
    }

    /**
     * Walks the view tree depth first. A view that is not visible adds nothing, nor does anything
     * inside it. Every visible TextView, including subclasses such as buttons, adds '|' and its
     * text.
     */
    private static String texts(View v) {
        String s = "";
        if (v.getVisibility() != View.VISIBLE)
            return s;
        if (v instanceof TextView)
            s = "|" + ((TextView) v).getText();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }

    /** Which of the diet screen's four panels are visible. */
    private static List<Integer> shown(View diet) {
        List<Integer> shown = new ArrayList<>();
        // The list keeps this array's order, not the layout's, so expected lists are written in
        // this order.
        for (int id : new int[] {R.id.elvDiets, R.id.rlNoDietPlan, R.id.rlMakeMyDay, R.id.rlPlanActivate})
            if (diet.findViewById(id).getVisibility() == View.VISIBLE)
                shown.add(id);
        return shown;
    }

    private static String date(LocalDate d) {
        // Locale.US keeps the weekday and month abbreviations in English, so they match the
        // screen's date title.
        return d.format(DateTimeFormatter.ofPattern("EEE, dd MMM", Locale.US));
    }

    private static void tap(View v) {
        // Clicks, runs pending main-looper work, then advances the looper 50 ms so short delayed
        // posts also run.
        v.performClick();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
