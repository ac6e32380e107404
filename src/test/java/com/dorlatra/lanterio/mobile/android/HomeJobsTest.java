/*
 * Robolectric tests that sign in a new user and walk the home activity: dashboard tiles and
 * slider, drawer items, the tour, the weight dialog, the coach screen, the tracker and FAQ web
 * pages, share and rate, and the close prompt. Each step idles the main looper so fragment
 * transactions and posted work settle before the assertions. top() then checks the active
 * fragment's type and returns it cast, so tests read screens through it. menu() draws frames by
 * hand, because Robolectric draws none and the drawer only opens and closes as frames are drawn.
 * page() stands in for the browser by fetching the web view's URL and calling onPageFinished.
 */
package com.dorlatra.lanterio.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorlatra.lanterio.mobile.android.application.BaseActivity;
import com.dorlatra.lanterio.mobile.android.fragment.BaseFragment;
import com.dorlatra.lanterio.mobile.android.fragment.CoachFragment;
import com.dorlatra.lanterio.mobile.android.fragment.DashboardFragment;
import com.dorlatra.lanterio.mobile.android.fragment.HowThisWorksFragment;
import com.dorlatra.lanterio.mobile.android.fragment.LanterioProgramsFragment;
import com.dorlatra.lanterio.mobile.android.fragment.ProfileFragment;
import com.dorlatra.lanterio.mobile.android.fragment.WebViewFragment;
import com.dorlatra.lanterio.mobile.android.global.Global;
import com.lanterio.app.R;

/**
 * The dashboard, drawer, tour, weight, coach, tracker, FAQ, sharing, rating and closing the app, each tried by a new
 * user after signing in.
 */
public class HomeJobsTest extends AppTest {

    @Test
    public void dashboardGreetsShowsNoPlanSliderAndTiles() throws Exception {
        String email = newUser("Ann");
        BaseActivity home = signIn(email);
        View dash = top(home, DashboardFragment.class).getView();
        assertEquals("Hi Ann", text(dash, R.id.tvUsername));
        assertEquals(View.VISIBLE, dash.findViewById(R.id.rlPlanDetails).getVisibility());
        // A user without a plan still sees the plan strip, but its name, week and expiry are all
        // empty.
        assertEquals("", text(dash, R.id.tvPlanName) + text(dash, R.id.tvPlanWeek) + text(dash, R.id.tvPlanExpires));

        ViewPager pager = (ViewPager) dash.findViewById(R.id.pager);
        ViewGroup pointers = (ViewGroup) dash.findViewById(R.id.llViewPagerPointer);
        // The slider has one pointer image per page.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, pointers.getChildCount());
        pager.setCurrentItem(1);
        idle();
        // After selecting page 1, only pointer 1 shows the active drawable.
        assertEquals(R.drawable.slider_normal, resId((ImageView) pointers.getChildAt(0)));
        assertEquals(R.drawable.slider_active, resId((ImageView) pointers.getChildAt(1)));
        // Each page view is tagged with its index as a string. Tapping page "1"'s content opens
        // the programmes screen.
        tap(((ViewGroup) pager.findViewWithTag("1")).getChildAt(0));
        top(home, LanterioProgramsFragment.class);
        back(home);

        // The image and the label of each tile must act alike, so both are tapped.
        for (int id : new int[] {R.id.ivWorkout, R.id.tvWorkOut})
            assertEquals("Your plan doesn't have Workout. Please signup for a new plan.", alertAfter(dash, id));
        for (int id : new int[] {R.id.ivDietPlan, R.id.tvDietPlan})
            assertEquals("Your plan doesn't have Diet. Please signup for a new plan.", alertAfter(dash, id));
        // Both weight views open the weight dialog, which Cancel closes.
        for (int id : new int[] {R.id.ivUpdateWeight, R.id.tvUpdateWeight}) {
            tap(dash.findViewById(id));
            tap(dialog(home).findViewById(R.id.btnCancel));
        }
        // Each group of views is paired by index with the screen it opens. The profile tile leads
        // to the coach screen, and the renew label leads to programmes.
        int[][] tiles = {{R.id.ivProfile, R.id.tvProfile}, {R.id.ivMyTracks, R.id.tvMyTracks},
                {R.id.ivLanterioProgram, R.id.tvLanterioProgram, R.id.tvPlanRenew}};
        Class<?>[] screens = {CoachFragment.class, WebViewFragment.class, LanterioProgramsFragment.class};
        for (int i = 0; i < tiles.length; i++)
            for (int id : tiles[i]) {
                tap(dash.findViewById(id));
                top(home, screens[i]);
                back(home);
            }
        // Tapping the plan strip leaves the dashboard in place.
        tap(dash.findViewById(R.id.rlPlanDetails));
        top(home, DashboardFragment.class);

        buyPlan(email, "1", LocalDate.now().minusWeeks(5)); // 4 weeks, ended a week ago
        menu(home, R.id.llHomePage); // signs in again and stores the user
        // A fresh launch makes the dashboard load the expired plan.
        dash = top(follow(launch(), BaseActivity.class), DashboardFragment.class).getView();
        String plan = text(dash, R.id.tvPlanName) + " " + text(dash, R.id.tvPlanExpires);
        // Both phrasings are accepted, depending on how the app counts the days since the plan
        // ended.
        assertTrue(plan, plan.matches("Healthy Eating Expired (1 week|6 days) ago"));
    }

    @Test
    public void drawerShowsUserAndOpensEachScreen() throws Exception {
        BaseActivity home = signIn(newUser("Ann"));
        assertEquals("Ann", text(home.findViewById(R.id.leftPanel), R.id.tvUsername));
        // A new user gets the default avatar in the action bar.
        assertEquals(R.drawable.avatar_male_1, resId(home.getActionBarHelper().ivUserImage));

        // Drawer items and expected screens are paired by index. The profile link and the avatar
        // both open the profile, and tracker and FAQ share WebViewFragment.
        int[] items = {R.id.tvViewProfile, R.id.llHomePage, R.id.llMyCoach, R.id.llTracker, R.id.llHowThisWorks,
                R.id.llPlansAndPricing, R.id.llFAQ, R.id.ivUserImage};
        Class<?>[] screens = {ProfileFragment.class, DashboardFragment.class, CoachFragment.class, WebViewFragment.class,
                HowThisWorksFragment.class, LanterioProgramsFragment.class, WebViewFragment.class, ProfileFragment.class};
        for (int i = 0; i < items.length; i++) {
            menu(home, items[i]);
            top(home, screens[i]);
        }
        // Without a plan the workout and diet items give the same alerts as the dashboard tiles.
        menu(home, R.id.llWorkout);
        assertEquals("Your plan doesn't have Workout. Please signup for a new plan.", alertMessage());
        menu(home, R.id.llMyDietPlan);
        assertEquals("Your plan doesn't have Diet. Please signup for a new plan.", alertMessage());
    }

    @Test
    public void tourShowsHowItWorksPagesAndGotItGoesBack() throws Exception {
        BaseActivity home = signIn(newUser("Ann"));
        menu(home, R.id.llHowThisWorks);
        View tour = top(home, HowThisWorksFragment.class).getView();
        // The tour has four pages, shows a swipe hint, and hides the action bar until Got it
        // returns to the dashboard.
        assertEquals(4, ((ViewPager) tour.findViewById(R.id.pgHowThisWorks)).getAdapter().getCount());
        assertEquals("Swipe left or right to change the tour page", ShadowToast.getTextOfLatestToast());
        assertFalse(home.getActionBar().isShowing());
        tap(tour.findViewById(R.id.btnGotIt));
        top(home, DashboardFragment.class);
        assertTrue(home.getActionBar().isShowing());
    }

    @Test
    public void updateWeightStartsFromProfileAndSavesOncePerDay() throws Exception {
        signIn(newUser("Ann"));
        // Clearing the in-memory state and launching again makes the dashboard start from the
        // stored user, not from the sign-in's objects.
        Global.clearInstance();
        BaseActivity home = follow(launch(), BaseActivity.class);
        View dash = top(home, DashboardFragment.class).getView();

        tap(dash.findViewById(R.id.ivUpdateWeight));
        // A new user's profile weight is 80.0.
        assertEquals("80.0 kgs", text(dialog(home), R.id.tvCurrentWeightValue));
        // Position 32 of the kilogram spinner and position 5 of the gram spinner are saved. The
        // reopened dialog shows them as 72 kgs and 500 gram(s), that is 72.5 kgs.
        spinner(home, R.id.weightSpinner, 32);
        assertEquals("500 gram(s)", spinner(home, R.id.weightSpinnerConfirm, 5));
        tap(dialog(home).findViewById(R.id.btnConfirm));
        assertEquals("Weight saved successfully.", ShadowToast.getTextOfLatestToast());

        tap(dash.findViewById(R.id.tvUpdateWeight));
        assertEquals("72.5 kgs", text(dialog(home), R.id.tvCurrentWeightValue));
        // Position -1 only reads the current selection, which starts from the saved weight.
        assertEquals("72 kgs", spinner(home, R.id.weightSpinner, -1));
        assertEquals("500 gram(s)", spinner(home, R.id.weightSpinnerConfirm, -1));
        // A second save on the same day is refused.
        spinner(home, R.id.weightSpinner, 30);
        tap(dialog(home).findViewById(R.id.btnConfirm));
        assertEquals("Today's weight is already saved with us.", ShadowToast.getTextOfLatestToast());

        // The saved weight reaches both the profile and the tracker page.
        menu(home, R.id.tvViewProfile);
        assertEquals("72.5 kgs", text(top(home, ProfileFragment.class).getView(), R.id.tvWeightValue));
        menu(home, R.id.llTracker);
        assertTrue(page(top(home, WebViewFragment.class)).contains("<td>72.5</td>"));
    }

    @Test
    public void coachWithoutCoachPlanShowsMessageLinkingToProgrammes() throws Exception {
        BaseActivity home = signIn(newUser("Ann"));
        tap(top(home, DashboardFragment.class).getView().findViewById(R.id.ivProfile));
        View coach = top(home, CoachFragment.class).getView();
        // Without a coach plan the message shows and the coach list is hidden. The message's link
        // opens programmes.
        assertEquals(View.VISIBLE, coach.findViewById(R.id.llCoachMessage).getVisibility());
        assertEquals(View.GONE, coach.findViewById(R.id.container).getVisibility());
        tap(coach.findViewById(R.id.tvNoCoach));
        top(home, LanterioProgramsFragment.class);
    }

    @Test
    public void trackerAndFaqLoadTheirPages() throws Exception {
        BaseActivity home = signIn(newUser("Ann"));
        // The tracker URL carries the signed-in user's id.
        String uid = Global.getInstance().user.getId();
        tap(top(home, DashboardFragment.class).getView().findViewById(R.id.ivMyTracks));
        WebViewFragment tracker = top(home, WebViewFragment.class);
        assertEquals(BASE + "/page/tracker?uid=" + uid, shadowOf(webView(tracker)).getLastLoadedUrl());
        // Finishing the page must hide the progress overlay, which is checked below.
        String body = page(tracker);
        assertTrue(body.contains("Fitness Tracker of Ann") && body.contains("<td>80.0</td>"));
        assertEquals(View.GONE, tracker.getView().findViewById(R.id.webViewProgressBarRL).getVisibility());

        // Back leaves the tracker, and the FAQ then opens through the drawer.
        back(home);
        menu(home, R.id.llFAQ);
        WebViewFragment faq = top(home, WebViewFragment.class);
        assertEquals(BASE + "/page/faq", shadowOf(webView(faq)).getLastLoadedUrl());
        assertTrue(page(faq).contains("How do I start a plan?"));
    }

    @Test
    public void shareSendsTheAppTextAndRateOpensItsStorePage() throws Exception {
        BaseActivity home = signIn(newUser("Ann"));
        menu(home, R.id.llShare);
        // Share starts a chooser that wraps the text intent.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Download LanteRio, the best weight loss app. Earn Rs 199 credit when you sign up and get your first"
                + " weight loss plan free! http://play.google.com/store/apps/details?id=com.lanterio.app",
                share.getStringExtra(Intent.EXTRA_TEXT));
        menu(home, R.id.llRateUs);
        // Rate views the app's store page through the market scheme.
        Intent rate = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.lanterio.app", rate.getDataString());
    }

    @Test
    public void backOnDashboardAsksToCloseAndNoKeepsItOpen() throws Exception {
        BaseActivity home = signIn(newUser("Ann"));
        // Back on the dashboard asks before closing. alertMessage() answers No, which dismisses
        // the prompt and leaves the activity running on the dashboard.
        back(home);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to close the app?", alertMessage());
        assertFalse(ask.isShowing() || home.isFinishing());
        top(home, DashboardFragment.class);
    }

    // Helpers shared with ProfileJobsTest.

    static <T> T top(BaseActivity home, Class<T> type) {
        // Idles first so that any pending fragment transaction is committed before the active
        // fragment is read. The failure message names both the expected type and the fragment
        // found.
        idle();
        BaseFragment f = home.getActiveFragment();
        assertTrue(type.getSimpleName() + " expected, not " + f, type.isInstance(f));
        return type.cast(f);
    }

    static void back(BaseActivity home) {
        home.onBackPressed();
        idle();
    }

    /**
     * Idles, advances the main looper a full second for delayed work, then idles again for work
     * that the delayed tasks posted.
     */
    static void tap(View v) {
        v.performClick();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idle();
    }

    /** Opens the drawer from the action bar and taps the item; Robolectric draws no frames, so this draws them. */
    static void menu(BaseActivity home, int item) {
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.slidingDrawer);
        // The menu button in the action bar's custom view opens the drawer. Tapping an item then
        // closes it.
        frames(home, home.getActionBar().getCustomView().findViewById(R.id.menu));
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        frames(home, home.findViewById(R.id.leftPanel).findViewById(item));
        assertFalse(drawer.isDrawerOpen(Gravity.START));
    }

    /**
     * Clicks, then runs 40 steps of 25 ms (one second of looper time). At each step the decor view
     * is drawn onto a 1×1 canvas so the drawer's animation advances.
     */
    private static void frames(BaseActivity home, View v) {
        v.performClick();
        idle();
        Canvas c = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            home.getWindow().getDecorView().draw(c);
        }
        idle();
    }

    /** The message of the latest alert, which is then answered "No". */
    static String alertMessage() {
        // The alert must be showing before No is tapped. Its message is read afterwards from the
        // shadow.
        AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(a.isShowing());
        tap(a.getButton(AlertDialog.BUTTON_NEGATIVE));
        return shadowOf(a).getMessage().toString();
    }

    private static String alertAfter(View root, int id) {
        tap(root.findViewById(id));
        return alertMessage();
    }

    /** The view of the dialog fragment on show (they are all shown under the tag "dialog"). */
    static View dialog(BaseActivity home) {
        // If no fragment has the tag "dialog", findFragmentByTag returns null and the call throws.
        return home.getFragmentManager().findFragmentByTag("dialog").getView();
    }

    /** Selects the position (unless -1) in the dialog's spinner and returns the selected item. */
    private static String spinner(BaseActivity home, int id, int position) {
        Spinner s = (Spinner) dialog(home).findViewById(id);
        // setSelection is followed by an idle so the spinner's listener runs before the item is
        // read.
        if (position >= 0) {
            s.setSelection(position);
            idle();
        }
        return s.getSelectedItem().toString();
    }

    private static WebView webView(WebViewFragment f) {
        return (WebView) f.getView().findViewById(R.id.webView);
    }

    /** Does the browser's part for the web view: fetches its URL and reports the page finished; returns the page. */
    private static String page(WebViewFragment f) throws Exception {
        WebView w = webView(f);
        // fetch and lastUrl come from AppTest. The web view client is then told the page finished
        // at lastUrl, and its reaction runs on idle.
        String body = fetch(shadowOf(w).getLastLoadedUrl());
        shadowOf(w).getWebViewClient().onPageFinished(w, lastUrl);
        idle();
        return body;
    }

    static int resId(ImageView v) {
        // The shadow records which resource the drawable was created from, so images can be
        // compared by resource id.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void trackerAndFaqOpenFromEachOther() throws Exception {
        BaseActivity home = signIn(newUser("Ann"));
        // Opening each web page from the other checks that the shared fragment type loads the new
        // URL rather than keeping the old one.
        menu(home, R.id.llFAQ);
        menu(home, R.id.llTracker);
        assertTrue(shadowOf(webView(top(home, WebViewFragment.class))).getLastLoadedUrl().contains("/page/tracker?"));
        menu(home, R.id.llFAQ);
        assertEquals(BASE + "/page/faq", shadowOf(webView(top(home, WebViewFragment.class))).getLastLoadedUrl());
    }

    @Test
    public void weightFromServerShowsItsGramsAndKeepsTheWorkoutLevel() throws Exception {
        String email = newUser("Ann");
        String uid = api("login", "uid", email, "pass", PASSWORD).getAsJsonObject("logintry").get("id").getAsString();
        // The weight and workout settings are changed on the server before signing in, so the app
        // must read them from there.
        api("update", "uid", uid, "weight", "72.5");
        api("workoutsavesettings", "uid", uid, "activitylevel", "intermediate", "timings", "3", "equipments", "2",
                "goals", "1~3", "frequency", "1~3~5");
        signIn(email);
        Global.clearInstance();
        BaseActivity home = follow(launch(), BaseActivity.class);
        tap(top(home, DashboardFragment.class).getView().findViewById(R.id.ivUpdateWeight));
        assertEquals("72.5 kgs", text(dialog(home), R.id.tvCurrentWeightValue));
        assertEquals("500 gram(s)", spinner(home, R.id.weightSpinnerConfirm, -1));
        // The activity level set through the API reaches the in-memory user after the relaunch.
        assertEquals("intermediate", Global.getInstance().lanterioUser.getExerciseLevel());
    }

    @Test
    public void rotationKeepsTheWeightDialogAndOutlivesTheOldCoachScreensFailedRequest() throws Exception {
        signIn(newUser("Ann"));
        // launch() starts another activity. The intent it started builds a controller for the home
        // activity, which setup() takes through create, start and resume.
        ActivityController<BaseActivity> c = Robolectric.buildActivity(BaseActivity.class,
                shadowOf(launch()).getNextStartedActivity()).setup();
        tap(top(c.get(), DashboardFragment.class).getView().findViewById(R.id.ivUpdateWeight));
        // recreate() acts as a configuration change. The weight dialog fragment must come back
        // with the same weight.
        c.recreate();
        idle();
        assertEquals("80.0 kgs", text(dialog(c.get()), R.id.tvCurrentWeightValue));
        tap(dialog(c.get()).findViewById(R.id.btnCancel));

        server.stop(); // the coach request fails
        // The click is not followed by an idle, so the coach request is still pending at the turn.
        top(c.get(), DashboardFragment.class).getView().findViewById(R.id.ivProfile).performClick();
        c.get().getFragmentManager().executePendingTransactions(); // the coach screen asks, then the device turns
        c.recreate();
        // The test has no assertion. It passes as long as the late failure does not crash the
        // recreated activity.
        idle(); // the failure reaches the coach screen that the turn closed
    }
}
