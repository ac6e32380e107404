/*
 * Drives the workout screens end to end against the local backend. Each test creates a user, buys
 * a plan, saves workout settings over HTTP, signs in and opens the week view from the dashboard.
 * It then compares what the views show with the plan that the backend's workout endpoint returns
 * for the same date. Time moves only through clock, which idles the main looper for whole seconds,
 * and tap, which clicks and then calls idle, so countdowns can be checked second by second.
 */
package com.dorlatra.lanterio.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.dorlatra.lanterio.mobile.android.ProfileSettingsJobsTest.online;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.text.WordUtils;
import org.junit.Test;
import org.robolectric.shadows.ActivityReflector;
import org.robolectric.shadows.ShadowTextToSpeech;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import backend.BackendServer;

import com.dorlatra.lanterio.mobile.android.application.BaseActivity;
import com.dorlatra.lanterio.mobile.android.fragment.WorkoutCongratulationFragment;
import com.dorlatra.lanterio.mobile.android.fragment.WorkoutMainFragment;
import com.dorlatra.lanterio.mobile.android.fragment.WorkoutPerformFragment;
import com.dorlatra.lanterio.mobile.android.global.Global;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanterio.app.R;

/** The week's workouts, an exercise demo, and a workout performed with voice guidance. */
public class WorkoutJobsTest extends AppTest {

    /**
     * ISO day of week, 1 for Monday through 7 for Sunday. The tests build their "~"-joined
     * frequency strings and the week navigation from these same numbers.
     */
    private static final int TODAY = LocalDate.now().getDayOfWeek().getValue();

    @Test
    public void weekCountsDownUntilThePlanStarts() throws Exception {
        String email = newUser("Cal");
        LocalDate start = LocalDate.now().plusDays(3);
        buyPlan(email, "3", start);
        View v = week(email, "1~3~5");
        assertEquals(View.VISIBLE, v.findViewById(R.id.rlPlanActivate).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.llShowWorkout).getVisibility());
        // Lets at least one second of the countdown run before its text is read.
        clock(1);
        // Every unit but seconds is optional, so shorter texts such as "4 hrs, 2 min, 9 sec" still
        // match.
        Matcher m = Pattern.compile("(?:(\\d+) days, )?(?:(\\d+) hrs, )?(?:(\\d+) min, )?(\\d+) sec").matcher(text(v, R.id.tvActivateTime));
        assertTrue(text(v, R.id.tvActivateTime), m.matches());
        long left = 0;
        // Sums the groups into seconds, e.g. "2 days, 23 hrs, 59 min, 58 sec" gives 172800 + 82800
        // + 3540 + 58 = 259198; a missing group adds 0.
        for (int i = 1, unit[] = {86400, 3600, 60, 1}; i <= 4; i++)
            left += m.group(i) == null ? 0 : Long.parseLong(m.group(i)) * unit[i - 1];
        // The shown time left must be within 2 seconds of the real time left until midnight
        // starting the plan's first day.
        assertEquals(Duration.between(LocalDateTime.now(), start.atStartOfDay()).getSeconds(), left, 2);
        assertEquals(View.GONE, v.findViewById(R.id.llShowWorkout).getVisibility());
    }

    @Test
    public void weekShowsEachDaysWorkoutAndSaysWhenThereIsNone() throws Exception {
        String email = newUser("Wyn");
        buyPlan(email, "3");
        int skip1 = TODAY % 7 + 1, skip2 = skip1 % 7 + 1; // the two days after today have no workout
        // Each kept day adds a "~" and its number, and substring(1) drops the leading "~". With
        // TODAY = 6, skip1 = 7 and skip2 = 1, so the string is "2~3~4~5~6".
        String freq = "";
        for (int d = 1; d <= 7; d++)
            freq += d == skip1 || d == skip2 ? "" : "~" + d;
        View v = week(email, freq.substring(1));
        LocalDate monday = LocalDate.now().minusDays(TODAY - 1);
        // The view opens on today (the "(Today)" check below depends on it), so TODAY - 1 taps on
        // Previous reach Monday; the loop then walks to Sunday with Next.
        for (int d = TODAY; d > 1; d--)
            tap(v.findViewById(R.id.btnPrevious));
        for (int d = 1; d <= 7; d++) {
            LocalDate date = monday.plusDays(d - 1);
            assertEquals(date.format(DateTimeFormatter.ofPattern("EEE, dd MMM", Locale.getDefault())) + (d == TODAY ? " (Today)" : ""),
                    text(v, R.id.tvWorkoutDate));
            boolean has = d >= TODAY && d != skip1 && d != skip2; // days before the purchase have none either
            assertEquals(has ? View.GONE : View.VISIBLE, v.findViewById(R.id.tvNoWorkout).getVisibility());
            assertEquals(has ? View.VISIBLE : View.GONE, v.findViewById(R.id.llWorkoutAvailable).getVisibility());
            // The header and set rows must match the text built from the backend's plan for that
            // date.
            if (has)
                assertEquals(expected(plan(date)), shown(v));
            tap(v.findViewById(R.id.btnNext));
        }
    }

    @Test
    public void rowArrowShowsTheExerciseDemo() throws Exception {
        String email = newUser("Dee");
        buyPlan(email, "3");
        // Today plus the next two days, wrapping after Sunday, so today always has a workout. E.g.
        // TODAY = 7 gives "7~1~2".
        View v = week(email, "" + TODAY + "~" + (TODAY % 7 + 1) + "~" + ((TODAY + 1) % 7 + 1));
        // findViewById returns the first match in the tree, so the demo is checked for the first
        // row's exercise.
        String name = ((TextView) v.findViewById(R.id.tvWorkoutDetails)).getText().toString();
        tap(v.findViewById(R.id.ivWorkoutItemArrow));
        BaseActivity home = (BaseActivity) v.getContext();
        Dialog d = ((DialogFragment) home.getFragmentManager().findFragmentByTag("dialog")).getDialog();
        assertTrue(d.isShowing());
        assertEquals(name, ((TextView) d.findViewById(R.id.tvExerciseHeader)).getText().toString());
        ImageView image = (ImageView) ((ViewGroup) d.findViewById(R.id.rlGifLoader)).getChildAt(0);
        // The demo image arrives asynchronously. Up to 500 rounds of a 10 ms sleep plus a looper
        // idle give it about five seconds before the assertion fails.
        for (int i = 0; i < 500 && image.getDrawable() == null; i++) {
            sleep(10);
            idle();
        }
        assertNotNull("the demo image was not shown", image.getDrawable());
        tap(d.findViewById(R.id.ivCancelDialog));
        assertFalse(d.isShowing());
    }

    @Test
    public void performSpeaksTimesEachSetAndSavesTheResult() throws Exception {
        String email = newUser("Per");
        buyPlan(email, "3");
        View v = week(email, "" + TODAY + "~" + (TODAY % 7 + 1) + "~" + ((TODAY + 1) % 7 + 1));
        BaseActivity home = (BaseActivity) v.getContext();
        // The speech engine's check answers that voice data is there, and the engine then reports it is ready.
        Intent check = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
        shadowOf(home).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        JsonObject plan = plan(LocalDate.now());
        List<String> script = new ArrayList<>(), said = new ArrayList<>();
        plan.getAsJsonArray("audiodataseq").forEach(e -> script.add(e.getAsString()));
        // Expected spoken strings: the text before the first "|", plus, for set entries (with
        // "#"), a "|" and the text between "#" and the last "|". E.g. "Start|exercises 3#Squats|"
        // gives "Start|Squats".
        for (String s : script)
            said.add(s.substring(0, s.indexOf('|')) + (s.contains("#") ? "|" + s.substring(s.indexOf('#') + 1, s.lastIndexOf('|')) : ""));
        // Sets are the "#" entries. The checks below rely on entry 1 being the first set, entry 2
        // the rest after it and entry 3 the second set.
        int sets = (int) script.stream().filter(s -> s.contains("#")).count();
        String first = said.get(1).split("\\|")[1], second = said.get(3).split("\\|")[1];
        // The first set's exercise id is the number before "#". Its sttm in the plan's exercise
        // map is what the timer first shows, in seconds.
        int sttm = plan.getAsJsonObject("exercise").getAsJsonObject(script.get(1).replaceAll(".*exercises (\\d+)#.*", "$1")).get("sttm").getAsInt();

        tap(v.findViewById(R.id.btnStart));
        View p = home.getActiveFragment().getView();
        assertTrue(home.getActiveFragment() instanceof WorkoutPerformFragment);
        // Opening the perform screen speaks only the first script entry; Begin then adds the first
        // set's line.
        assertEquals(said.subList(0, 1), shadowOf(tts).getSpokenTextList());
        tap(p.findViewById(R.id.btnBegin));
        assertEquals(said.subList(0, 2), shadowOf(tts).getSpokenTextList());
        assertEquals("Perform 1 set of " + first, text(p, R.id.tvViewDemo));
        assertEquals(time(sttm), text(p, R.id.exertimerTextView));
        // The set runs for 10 seconds, then 5 seconds while paused, which leave the timer
        // unchanged, and 5 more after resuming: sttm - 15. These 15 running seconds are the "Total
        // time : 00:15" checked at the end. Later sets are ended at once, and the rest clocked
        // below adds nothing to that total.
        clock(10);
        assertEquals(time(sttm - 10), text(p, R.id.exertimerTextView));
        tap(p.findViewById(R.id.llPause));
        assertEquals("Continue", text(p, R.id.tvPause));
        clock(5);
        assertEquals(time(sttm - 10), text(p, R.id.exertimerTextView));
        tap(p.findViewById(R.id.llPause));
        assertEquals("Pause", text(p, R.id.tvPause));
        clock(5);
        assertEquals(time(sttm - 15), text(p, R.id.exertimerTextView));

        tap(p.findViewById(R.id.llDone)); // a rest follows, and starts by itself
        assertEquals(said.subList(0, 3), shadowOf(tts).getSpokenTextList());
        assertEquals("Next exercise : " + second + ", Set(s) : 1", text(p, R.id.tvViewDemo));
        // The rest length is every digit of script entry 2 joined, e.g. "Rest 30 sec|" gives 30.
        int rest = Integer.parseInt(script.get(2).replaceAll("\\D", ""));
        assertEquals(time(rest), text(p, R.id.exertimerTextView));
        clock(rest);
        assertEquals("00:00", text(p, R.id.exertimerTextView));
        tap(p.findViewById(R.id.llDone));
        assertEquals("Perform 1 set of " + second, text(p, R.id.tvViewDemo));
        tap(p.findViewById(R.id.llSkip)); // counts against the share of sets done
        // Done is tapped until the congratulation screen replaces the perform fragment. 2 * sets
        // bounds the loop at one tap per set and one per rest.
        for (int i = 0; i < 2 * sets && home.getActiveFragment() instanceof WorkoutPerformFragment; i++)
            tap(p.findViewById(R.id.llDone));
        // Only the first said.size() spoken strings are compared, so anything spoken after the
        // script doesn't matter.
        assertEquals(said, shadowOf(tts).getSpokenTextList().subList(0, said.size()));

        assertTrue(home.getActiveFragment() instanceof WorkoutCongratulationFragment);
        View c = home.getActiveFragment().getView();
        // Integer share of sets done with one skipped: 4 sets give 3 * 100 / 4 = 75, and 3 sets
        // give 200 / 3 = 66 after truncation.
        int percent = (sets - 1) * 100 / sets;
        assertEquals(percent + "% of your workout completed", text(c, R.id.tvWoPercentage));
        assertEquals("Total time : 00:15", text(c, R.id.tvWoTotalTime));
        assertEquals("You completed " + percent + "% of your workout in 0 min 15 sec. Workouts done this week: 1 of 3.", text(c, R.id.tvFeedback));
        assertTrue(text(c, R.id.tvShareFriend).startsWith("Invite your friends to LanteRio with your referral code "));
        tap(c.findViewById(R.id.btnShare));
        // Share starts a chooser-style intent whose EXTRA_INTENT holds the actual share intent
        // with the text.
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I just completed " + percent + "% of my LanteRio workout in 00:15!", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void weekSaysSoWhenNoDayCouldBeLoaded() throws Exception {
        String email = newUser("Una");
        buyPlan(email, "3");
        String uid = api("login", "uid", email, "pass", PASSWORD).getAsJsonObject("logintry").get("id").getAsString();
        api("workoutsavesettings", "uid", uid, "activitylevel", "beginner", "timings", "1", "equipments", "1", "goals", "4",
                "frequency", "1~3~5");
        BaseActivity home = signIn(email);
        server.stop(); // the server can't be reached: every day's request fails
        try {
            tap(home.findViewById(R.id.ivWorkout));
        } finally {
            // Restarted in finally so the later steps, and the tests after this one, find the
            // backend on port 8787 again.
            server = BackendServer.start(8787);
        }
        assertEquals("No workouts available", toast());
        assertEquals(View.VISIBLE, home.getActiveFragment().getView().findViewById(R.id.tvNoWorkout).getVisibility());
    }

    @Test
    public void performKeepsOneTickerStaysAtZeroOnResumeAndSavesOnceAfterAnOfflineTry() throws Exception {
        String email = newUser("Ivo");
        buyPlan(email, "3");
        View v = week(email, "" + TODAY + "~" + (TODAY % 7 + 1) + "~" + ((TODAY + 1) % 7 + 1));
        BaseActivity home = (BaseActivity) v.getContext();
        JsonObject plan = plan(LocalDate.now());
        List<String> script = new ArrayList<>();
        plan.getAsJsonArray("audiodataseq").forEach(e -> script.add(e.getAsString()));
        int sets = (int) script.stream().filter(s -> s.contains("#")).count();
        int sttm = plan.getAsJsonObject("exercise").getAsJsonObject(script.get(1).replaceAll(".*exercises (\\d+)#.*", "$1")).get("sttm").getAsInt();
        // Baseline count of Timer threads, so at the end the test can wait for the count to fall
        // back to it.
        long tickers = tickers();

        tap(v.findViewById(R.id.btnStart));
        View p = home.getActiveFragment().getView();
        tap(p.findViewById(R.id.btnBegin));
        clock(10);
        tap(p.findViewById(R.id.llPause));
        tap(p.findViewById(R.id.llPause));
        // The first set has already run 10 seconds, so sttm more takes it past zero.
        clock(sttm);
        assertEquals("00:00", text(p, R.id.exertimerTextView));
        reflector(ActivityReflector.class, home).performPause(); // e.g. a call comes in, as ActivityController does it
        reflector(ActivityReflector.class, home).performResume(true, "resume()");
        clock(2);
        assertEquals("00:00", text(p, R.id.exertimerTextView)); // the set that ran out stays over
        // The first set is script entry 1, so script.size() - 2 taps on Done reach the last entry,
        // and one Skip then finishes the workout.
        for (int i = 0; i < script.size() - 2; i++) // on to the last set
            tap(p.findViewById(R.id.llDone));
        // With the connection off, the skip's save fails with a toast and the perform screen
        // stays. The next skip, once back online, must save the result and count the skipped set
        // only once.
        online(false);
        tap(p.findViewById(R.id.llSkip));
        assertEquals("Please check your internet connection.", toast());
        online(true);
        tap(p.findViewById(R.id.llSkip)); // counted once
        assertTrue(home.getActiveFragment() instanceof WorkoutCongratulationFragment);
        assertEquals((sets - 1) * 100 / sets + "% of your workout completed", text(home.getActiveFragment().getView(), R.id.tvWoPercentage));
        // Timer threads can end a moment after being cancelled, so the count is polled for about a
        // second.
        for (int i = 0; i < 100 && tickers() > tickers; i++)
            sleep(10);
        assertEquals(tickers, tickers()); // each set's ticker has stopped
    }

    /** The live threads of java.util.Timer. */
    private static long tickers() {
        // Counts threads carrying the default "Timer-N" names that java.util.Timer gives, so a
        // Timer created with its own thread name isn't counted.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    /** Saves the workout profile over HTTP, signs in and opens the week's workouts from the dashboard. */
    private static View week(String email, String frequency) throws Exception {
        // The login endpoint takes the e-mail as "uid" and returns the user id under logintry;
        // workoutsavesettings needs that id.
        String uid = api("login", "uid", email, "pass", PASSWORD).getAsJsonObject("logintry").get("id").getAsString();
        api("workoutsavesettings", "uid", uid, "activitylevel", "beginner", "timings", "1", "equipments", "1", "goals", "4",
                "frequency", frequency);
        BaseActivity home = signIn(email);
        // The dashboard's workout icon must leave WorkoutMainFragment active; the tests then query
        // that fragment's view.
        tap(home.findViewById(R.id.ivWorkout));
        assertTrue(home.getActiveFragment() instanceof WorkoutMainFragment);
        return home.getActiveFragment().getView();
    }

    private static JsonObject plan(LocalDate date) throws Exception {
        // Fetches the same date's plan the screen loads, for the signed-in user whose id is in
        // Global.
        return api("workout", "uid", Global.getInstance().user.getId(), "date", date.toString()).getAsJsonObject("plan");
    }

    /** The header and the rows (one per set) that the day's plan should show. */
    private static String expected(JsonObject plan) {
        List<String> targets = new ArrayList<>(), rows = new ArrayList<>();
        // Header: the targets, each capitalized and joined with ", ". An Equipment line follows
        // only when the plan names any. Then come the total minutes, truncated, and the calories,
        // rounded. E.g. ttime 1230 and calburnt 151.6 give "Total Time: 20 minutes" and "Calories
        // Burnt: 152".
        plan.getAsJsonArray("target").forEach(t -> targets.add(WordUtils.capitalize(t.getAsString())));
        String out = String.join(", ", targets);
        if (!plan.getAsJsonObject("equipment").keySet().isEmpty())
            out += "\nEquipment: " + WordUtils.capitalizeFully(String.join(", ", plan.getAsJsonObject("equipment").keySet()));
        JsonObject s = plan.getAsJsonObject("settings");
        out += "\nTotal Time: " + s.get("ttime").getAsInt() / 60 + " minutes\nCalories Burnt: " + Math.round(s.get("calburnt").getAsDouble());
        // One row per set entry: the name after the last "#" up to the final "|", followed by " 1
        // Set".
        for (JsonElement e : plan.getAsJsonArray("audiodataseq"))
            if (e.getAsString().contains("#"))
                out += "\n" + e.getAsString().replaceAll(".*#(.*)\\|", "$1") + " 1 Set";
        return out;
    }

    private static String shown(View v) {
        String out = text(v, R.id.tvWorkoutHeader);
        ViewGroup rows = (ViewGroup) v.findViewById(R.id.llWorkouts);
        // Only children that hold tvWorkoutDetails count as rows; any other child in the list is
        // skipped.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (rows.getChildAt(i).findViewById(R.id.tvWorkoutDetails) != null)
                out += "\n" + text(rows.getChildAt(i), R.id.tvWorkoutDetails) + " " + text(rows.getChildAt(i), R.id.tvWorkoutSets);
        return out;
    }

    private static String time(int seconds) {
        // Two-digit minutes and seconds, e.g. 75 gives "01:15".
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    /** Half a second past the whole seconds, so a countdown tick that lands a moment late still counts. */
    private static void clock(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds).plusMillis(500));
    }

    private static void tap(View view) {
        view.performClick();
        idle();
    }
}
