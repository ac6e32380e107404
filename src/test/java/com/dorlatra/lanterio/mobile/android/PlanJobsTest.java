/*
 * Robolectric tests for buying plans on the home activity against AppTest's server. They cover the
 * gates on the workout and diet tiles, the programme rows and their plan lists, the order form's
 * pricing, vouchers and field checks, and the payment web page and its outcome. The
 * order-successful dialog and the coach list of a coach plan are also tried. Payment is played out
 * by browse(): it fetches the page the app loaded and calls onPageFinished, and
 * server.setPaymentDecision decides whether the order is paid. The helpers here tap by id in the
 * decor view and only idle; unlike HomeJobsTest's tap, they do not advance time.
 */
package com.dorlatra.lanterio.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorlatra.lanterio.mobile.android.application.BaseActivity;
import com.dorlatra.lanterio.mobile.android.fragment.ConfirmOrderFragment;
import com.dorlatra.lanterio.mobile.android.fragment.DashboardFragment;
import com.dorlatra.lanterio.mobile.android.fragment.LanterioProgramsFragment;
import com.dorlatra.lanterio.mobile.android.fragment.OrderSuccessfulFragment;
import com.dorlatra.lanterio.mobile.android.fragment.PaymentWebViewFragment;
import com.dorlatra.lanterio.mobile.android.fragment.PlanCompleteDietProfileFragment;
import com.dorlatra.lanterio.mobile.android.fragment.PlanCompleteWorkoutProfileFragment;
import com.dorlatra.lanterio.mobile.android.global.Global;
import com.dorlatra.lanterio.mobile.android.model.Plans;
import com.google.gson.JsonObject;
import com.lanterio.app.R;

/** The plan gates, programmes, plan list, order, payment and the coach. */
public class PlanJobsTest extends AppTest {

    @Test
    public void gatesSendToProgrammesWithoutPlanAndToProfileWithIncompletePlan() throws Exception {
        String email = newUser("Gia");
        BaseActivity home = signIn(email);
        // Without a plan, the Workout gate is answered No and the Diet gate Yes, and Yes leads to
        // programmes.
        tap(home, R.id.ivWorkout);
        answer(dialog("Your plan doesn't have Workout. Please signup for a new plan."), DialogInterface.BUTTON_NEGATIVE);
        tap(home, R.id.ivDietPlan);
        answer(dialog("Your plan doesn't have Diet. Please signup for a new plan."), DialogInterface.BUTTON_POSITIVE);
        assertTrue(home.getActiveFragment() instanceof LanterioProgramsFragment);

        // Plan "5" has diet and workout, but both profiles are still incomplete, so each gate
        // sends the user to complete that profile.
        buyPlan(email, "5");
        tap(home, R.id.llHomePage); // the drawer's Home signs in again
        tap(home, R.id.ivWorkout);
        answer(dialog("Please complete your profile to access the plan."), DialogInterface.BUTTON_POSITIVE);
        assertTrue(home.getActiveFragment() instanceof PlanCompleteWorkoutProfileFragment);
        tap(home, R.id.llHomePage);
        tap(home, R.id.ivDietPlan);
        answer(dialog("Please complete your profile to access the plan."), DialogInterface.BUTTON_POSITIVE);
        assertTrue(home.getActiveFragment() instanceof PlanCompleteDietProfileFragment);
    }

    @Test
    public void programmeRowsListTheirGroupsAndAChosenPlanOpensTheOrder() throws Exception {
        BaseActivity home = signIn(newUser("Pia"));
        tap(home, R.id.ivLanterioProgram);
        // Rows and their expected plan ids, in adapter order, are paired by index.
        int[] rows = {R.id.rlDietOnly, R.id.rlWorkoutOnly, R.id.rlDietPlusWorkout, R.id.rlDietPlusWorkoutPlusCoach, R.id.rlSelectedPlansForYou};
        String[] plans = {"1 2", "3 4", "5", "6", "7"};
        ListView list = null;
        for (int i = 0; i < rows.length; i++) {
            // Every row after the first is reached by going back to programmes.
            if (i > 0)
                back(home);
            tap(home, rows[i]);
            list = home.findViewById(R.id.lvPlans);
            String ids = "";
            for (int p = 0; p < list.getAdapter().getCount(); p++)
                ids += " " + ((Plans) list.getAdapter().getItem(p)).getPlanid();
            assertEquals(plans[i], ids.trim());
        }
        // list is left on the last row, whose only plan is "7".
        View row = list.getChildAt(0);
        assertEquals("(2 weeks)", text(row.findViewById(R.id.tvOfferWeeks)));
        assertEquals("499/-", text(row.findViewById(R.id.tvOfferRate)));
        list.performItemClick(row, 0, 0);
        // Yes on the purchase prompt opens the order and sets the selected plan and the plan type
        // in Global.
        answer(dialog("Are you sure you want to purchase this plan \"2 Weeks Detox Special\"?"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(home.getActiveFragment() instanceof ConfirmOrderFragment);
        assertEquals("7", Global.getInstance().selectedPlan.getPlanid());
        assertEquals("healthconditions", Global.getInstance().planType);
    }

    @Test
    public void orderIsPricedTakesVouchersChecksItsFormAndOpensThePaymentPage() throws Exception {
        BaseActivity home = signIn(newUser("Ola"));
        String cart = Global.getInstance().user.getCartId();
        // Diet only, the plan at index 1.
        order(home, R.id.rlDietOnly, 1);
        assertEquals("2300/-", text(home.findViewById(R.id.tvOrderRate))); // 2499 less the 199 credits
        // An unknown code is refused with a toast.
        voucher(home, "SUMMER10", "Invalid or expired coupon! Please change it.");
        voucher(home, "FIT20", "Coupon applied successfully.");
        assertEquals("1801/-", text(home.findViewById(R.id.tvOrderRate))); // 20 % off, less the credits

        // The start date defaults to today in dd-MM-yyyy form.
        String today = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date());
        assertEquals(today, text(home.findViewById(R.id.etStartDate)));
        int[] fields = {R.id.etStartDate, R.id.etName, R.id.etEmail, R.id.etCity, R.id.etState, R.id.etZipcode, R.id.etPhone};
        // Every field is emptied so each check fires in turn.
        for (int f : fields)
            type(home, f, "");
        // Before the i-th confirm, fields[i] receives values[i], and 0 means type nothing. Each
        // entry fills what the previous message asked for, so the next check is reached. For
        // example, i = 0 types nothing and gets the start-date message, and i = 1 types the date
        // and gets the name message. Email and phone each appear first with an invalid value.
        fields = new int[] {0, R.id.etStartDate, R.id.etName, R.id.etEmail, R.id.etEmail, R.id.etCity, R.id.etState, R.id.etZipcode, R.id.etPhone};
        String[] values = {"", today, "Ola Ray", "ola@", "ola@example.com", "Pune", "Maharashtra", "411001", "call me"};
        String[] messages = {"Please select your plan start date!", "Please enter your name!", "Please enter your email!",
                "Please enter a valid email!", "Please enter your city!", "Please enter your state!", "Please enter your pincode!",
                "Please enter your phone number!", "Please enter a valid phone number!"};
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] != 0)
                type(home, fields[i], values[i]);
            tap(home, R.id.btnConfirm);
            assertEquals(messages[i], toast());
        }
        // A valid phone passes every check and opens the payment page.
        type(home, R.id.etPhone, "9820011223");
        tap(home, R.id.btnConfirm);
        assertTrue(home.getActiveFragment() instanceof PaymentWebViewFragment);
        // Turning '?' into '&' and adding a trailing '&' encloses every parameter in '&', so
        // contains() matches whole pairs only. txnId must be 36 characters of hex digits and
        // dashes.
        String page = shadowOf((WebView) home.findViewById(R.id.webView)).getLastLoadedUrl().replace("?", "&") + "&";
        assertTrue(page, page.startsWith(BASE + "/page/processcart&") && page.matches(".*&txnId=[-0-9a-f]{36}&.*"));
        for (String kv : new String[] {"key=" + KEY, "cartid=" + cart, "countryid=99", "city=Pune", "state=Maharashtra",
                "zipcode=411001", "start_date=" + today, "is_renew_plan=0", "phone=9820011223"})
            assertTrue(kv, page.contains("&" + kv + "&"));

        // With no country list (its download failed), the country check comes after the pincode's.
        back(home);
        // The two backs return from the payment page to the order form and then to the plan list.
        back(home);
        Global.getInstance().countries.clear();
        ListView list = home.findViewById(R.id.lvPlans);
        // The plan at index 1 of the same row opens a new order form.
        list.performItemClick(list.getChildAt(1), 1, 0);
        answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Only city and state are typed, so the checks stop first at the pincode and then at the
        // country.
        type(home, R.id.etCity, "Pune");
        type(home, R.id.etState, "Maharashtra");
        tap(home, R.id.btnConfirm);
        assertEquals("Please enter your pincode!", toast());
        type(home, R.id.etZipcode, "411001");
        tap(home, R.id.btnConfirm);
        assertEquals("Please select your country!", toast());
    }

    @Test
    public void paymentFailsWhileUnpaidAndWhenPaidLeadsToProfileOrHome() throws Exception {
        String email = newUser("Pat");
        BaseActivity home = signIn(email);
        String cart = Global.getInstance().user.getCartId();
        order(home, R.id.rlDietPlusWorkout, 0);
        // By default the billing service does not answer paid, so payment fails and the server
        // keeps no plan.
        browse(confirm(home));
        assertEquals("Payment failed! Please try again later.", toast());
        assertEquals("", login(email).get("plan_name").getAsString());

        server.setPaymentDecision(true); // the billing service answers paid from now on
        // Back returns from the payment page to the order form for a second try.
        back(home);
        browse(confirm(home));
        assertEquals("3 Months Weight Loss", Global.getInstance().user.getPlanName()); // the dialog signed in again
        JsonObject in = login(email);
        // The paid plan starts today and ends 12 weeks later, with diet and workout available and
        // neither profile complete.
        assertEquals(LocalDate.now() + " 00:00:00 " + LocalDate.now().plusWeeks(12) + " 00:00:00 1 1 0 0",
                in.get("plan_start_date").getAsString() + " " + in.get("plan_end_date").getAsString() + " "
                + in.get("is_diet_available").getAsString() + " " + in.get("is_workout_available").getAsString() + " "
                + in.get("diet_registration_complete").getAsString() + " " + in.get("workout_registration_complete").getAsString());
        // A paid order gives the user a new cart id.
        assertNotEquals(cart, in.get("cartid").getAsString());
        assertEquals("1", api("profile", "uid", in.get("id").getAsString()).get("is_workout_available").getAsString());
        // Completing the workout profile makes "complete profile" lead to the diet profile, the
        // one still incomplete.
        api("workoutsavesettings", "uid", in.get("id").getAsString(), "activitylevel", "intermediate", "timings", "3",
                "equipments", "2", "goals", "1~3", "frequency", "1~3~5");
        paid(home, R.id.llCompleteProfile);
        assertTrue(home.getActiveFragment() instanceof PlanCompleteDietProfileFragment);

        tap(home, R.id.llHomePage);
        // A second purchase leaves through the home way and returns to the dashboard with the new
        // plan's name.
        order(home, R.id.rlWorkoutOnly, 0);
        browse(confirm(home));
        paid(home, R.id.llHomepage);
        assertTrue(home.getActiveFragment() instanceof DashboardFragment);
        assertEquals("4 Weeks Home Workout", Global.getInstance().user.getPlanName());
        assertEquals("intermediate", Global.getInstance().lanterioUser.getExerciseLevel()); // the home screen's reload
    }

    @Test
    public void coachPlanListsItsCoachWithCallAndEmail() throws Exception {
        String email = newUser("Cal");
        BaseActivity home = signIn(email);
        tap(home, R.id.ivProfile);
        // Without a coach plan, the no-coach message is visible.
        assertEquals(View.VISIBLE, home.findViewById(R.id.tvNoCoach).getVisibility());

        // Plan "6" is the diet, workout and coach plan. After signing in again the coach screen
        // lists two coaches.
        buyPlan(email, "6");
        tap(home, R.id.llHomePage);
        tap(home, R.id.ivProfile);
        ViewGroup coaches = home.findViewById(R.id.container);
        assertEquals(2, coaches.getChildCount());
        View coach = coaches.getChildAt(0);
        assertEquals("Suzanne Mehta", text(coach.findViewById(R.id.coach_name)));
        // The number starts a dial intent with a tel URI.
        coach.findViewById(R.id.coach_number).performClick();
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+91 98200 11223", call.getData().toString());
        // The e-mail starts a chooser wrapping a mailto intent with a subject.
        coach.findViewById(R.id.coach_email).performClick();
        Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:suzanne.coach@lanterio.example", mail.getData().toString());
        assertEquals("Contact Health Coach", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** Programmes, then the row, then the plan at index and Yes: the order screen. */
    private static void order(BaseActivity home, int row, int plan) {
        tap(home, R.id.ivLanterioProgram);
        tap(home, row);
        ListView list = home.findViewById(R.id.lvPlans);
        // Plan is both the child index and the position passed to the click listener.
        list.performItemClick(list.getChildAt(plan), plan, 0);
        answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    /** Fills what the order form leaves empty for a new user and confirms: the payment page's web view. */
    private static WebView confirm(BaseActivity home) {
        // Name, e-mail and start date are already filled for a new user, so only these four fields
        // are typed.
        type(home, R.id.etCity, "Panaji");
        type(home, R.id.etState, "Goa");
        type(home, R.id.etZipcode, "403001");
        type(home, R.id.etPhone, "9820011223");
        tap(home, R.id.btnConfirm);
        return home.findViewById(R.id.webView);
    }

    /** Takes the given way out of the order-successful dialog. */
    private static void paid(BaseActivity home, int way) {
        // The order-successful dialog is a fragment tagged "dialog". Its ways out are found in its
        // own window, not the activity's.
        DialogFragment done = (DialogFragment) home.getFragmentManager().findFragmentByTag("dialog");
        assertTrue(done instanceof OrderSuccessfulFragment);
        tap(done.getDialog().getWindow().getDecorView(), way);
    }

    /** The browser's part: loads the page the app gave its web view and reports the address it ended on. */
    private static void browse(WebView page) throws Exception {
        fetch(shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onPageFinished(page, lastUrl);
        idle();
    }

    private static void voucher(Activity a, String code, String message) {
        // The code is typed into the view with id btnApplyVoucher, which type() casts to EditText.
        // The ibApplyVoucher button then applies it.
        type(a, R.id.btnApplyVoucher, code);
        tap(a, R.id.ibApplyVoucher);
        assertEquals(message, toast());
    }

    private static JsonObject login(String email) throws Exception {
        return api("login", "uid", email, "pass", PASSWORD).getAsJsonObject("logintry");
    }

    /**
     * Finds the view in the decor view, clicks it, and runs pending looper work without advancing
     * time.
     */
    static void tap(Activity a, int id) {
        tap(a.getWindow().getDecorView(), id);
    }

    static void tap(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /**
     * Sets the text without idling. Fields only matter when a later tap reads them.
     */
    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    static void back(Activity a) {
        a.onBackPressed();
        idle();
    }

    private static AlertDialog dialog(String message) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Asserts the latest alert's message and returns the alert for answer().
        assertEquals(message, shadowOf(d).getMessage().toString());
        return d;
    }

    static void answer(AlertDialog d, int button) {
        d.getButton(button).performClick();
        idle();
    }

    @Test
    public void orderTakesAChosenCountryWithoutIndiaOrPhoneAccessAndOffersItNextTime() throws Exception {
        BaseActivity home = signIn(newUser("Kim"));
        // Phone-state access is denied and India is removed, so no country is preselected from
        // either source.
        shadowOf((TelephonyManager) home.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        Global.getInstance().countries.removeIf(c -> c.getName().equals("India")); // a country list without India
        order(home, R.id.rlDietOnly, 0);
        ((Spinner) home.findViewById(R.id.spCountry)).setSelection(1); // Australia, Canada, ...
        idle();
        WebView page = confirm(home);
        // The chosen country's id goes into the payment URL.
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("&countryid=38&"));

        server.setPaymentDecision(true);
        browse(page);
        paid(home, R.id.llHomepage);
        // After the paid order, the next order form starts on the user's stored country and sends
        // the same id.
        order(home, R.id.rlWorkoutOnly, 0); // the user's own country now comes first
        assertTrue(shadowOf(confirm(home)).getLastLoadedUrl().contains("&countryid=38&"));
    }

    @Test
    public void paymentPageRestoredFromSavedStateLoadsItsOwnAddress() throws Exception {
        BaseActivity home = signIn(newUser("Rae"));
        order(home, R.id.rlDietOnly, 0);
        String first = shadowOf(confirm(home)).getLastLoadedUrl();
        Bundle saved = new Bundle(); // what the system keeps of the screen when it ends the app in the background
        // Saves the home activity's state while its payment page is showing.
        new Instrumentation().callActivityOnSaveInstanceState(home, saved);

        BaseActivity other = follow(launch(), BaseActivity.class); // another payment page, with its own transaction id
        order(other, R.id.rlDietOnly, 0);
        // A second payment page is loaded by another activity, so the most recent address is no
        // longer the first one.
        confirm(other);

        // The home activity is rebuilt from the saved state. Its restored web view must load the
        // first address, not the latest one.
        BaseActivity again = Robolectric.buildActivity(BaseActivity.class, home.getIntent()).setup(saved).get();
        idle();
        back(again); // the dashboard it opens on, over the restored payment page
        assertEquals(first, shadowOf((WebView) again.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
