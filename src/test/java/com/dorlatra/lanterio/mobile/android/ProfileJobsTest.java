/*
 * Drives the profile screen from start to finish through Robolectric. Each test creates a user,
 * signs in and opens the profile from the drawer menu, then checks views, dialogs, toasts, the
 * backend's replies and the shared Global singleton. Where a value can't be fixed in advance, such
 * as the referral code and credit points, the expected text is read back from the server's login
 * reply. The logout test and its helper splashWithoutUser check that logging out clears both
 * Global and the stored user before the splash screen opens. Two further tests check that the
 * figures survive a German locale and that a late reply survives an activity recreation.
 */
package com.dorlatra.lanterio.mobile.android;

import static com.dorlatra.lanterio.mobile.android.HomeJobsTest.dialog;
import static com.dorlatra.lanterio.mobile.android.HomeJobsTest.menu;
import static com.dorlatra.lanterio.mobile.android.HomeJobsTest.resId;
import static com.dorlatra.lanterio.mobile.android.HomeJobsTest.tap;
import static com.dorlatra.lanterio.mobile.android.HomeJobsTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.LocalDate;
import java.time.Period;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.dorlatra.lanterio.mobile.android.application.BaseActivity;
import com.dorlatra.lanterio.mobile.android.application.SplashActivity;
import com.dorlatra.lanterio.mobile.android.fragment.ProfileFragment;
import com.dorlatra.lanterio.mobile.android.global.Global;
import com.dorlatra.lanterio.mobile.android.helper.AppHelper;
import com.dorlatra.lanterio.mobile.android.model.UserModel;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lanterio.app.R;

/** The profile, avatar, password change and logout, each tried by a new user after signing in. */
public class ProfileJobsTest extends AppTest {

    @Test
    public void profileShowsAccountFigures() throws Exception {
        String email = newUser("Ann");
        BaseActivity home = signIn(email);
        menu(home, R.id.tvViewProfile);
        View p = top(home, ProfileFragment.class).getView();
        // The age is worked out from 1 February 1990 on the day the test runs, so the expected
        // "age/M" text stays right as years pass, including the one-year drop before the birthday
        // in each year.
        int age = Period.between(LocalDate.of(1990, 2, 1), LocalDate.now()).getYears();
        JsonObject login = api("login", "uid", email, "pass", PASSWORD).getAsJsonObject("logintry");
        // Each string pairs by index with the view id in ids below. The BMI follows from 80 kg
        // over the squared height: 5 ft 10 in is 70 in or 1.778 m, 1.778² ≈ 3.161, and 80 / 3.161
        // ≈ 25.31.
        String[] shown = {"Ann", email, age + "/M", "5'10\"", "80.0 kgs", "BMI : 25.31", "No Plan",
                login.get("referral_code").getAsString(), login.get("credit_points").getAsString()};
        int[] ids = {R.id.tvUsername, R.id.tvEmail, R.id.tvAgeGenderValue, R.id.tvHeightValue, R.id.tvWeightValue,
                R.id.tvBMIValue, R.id.tvProgramValue, R.id.tvReferralValue, R.id.tvCreditValue};
        for (int i = 0; i < ids.length; i++)
            assertEquals(shown[i], text(p, ids[i]));
    }

    @Test
    public void avatarChoiceShowsOnProfileAndInDrawer() throws Exception {
        BaseActivity home = signIn(newUser("Ann"));
        menu(home, R.id.tvViewProfile);
        ProfileFragment profile = top(home, ProfileFragment.class);
        tap(profile.getView().findViewById(R.id.ivCamera));
        ((ViewPager) dialog(home).findViewById(R.id.pgAvatar)).setCurrentItem(3);
        tap(dialog(home).findViewById(R.id.btnUpdate));
        assertEquals(R.drawable.mike, resId(profile.ivUserImage));
        assertEquals(R.drawable.mike, resId(home.getActionBarHelper().ivUserImage));
    }

    @Test
    public void changePasswordValidatesThenNewPasswordSignsIn() throws Exception {
        String email = newUser("Ann");
        BaseActivity home = signIn(email);
        menu(home, R.id.tvViewProfile);
        tap(top(home, ProfileFragment.class).getView().findViewById(R.id.rlChangePassword));
        // Each row holds the old, new and confirm text and pairs by index with the toast in
        // answers, so the rows walk through the checks one failure at a time. "short" has five
        // characters, under the eight the check asks for.
        String[][] tries = {{"", "", ""}, {"wrong", "", ""}, {"SECRET123", "", ""}, {PASSWORD, "short", ""},
                {PASSWORD, "short", "short"}, {PASSWORD, "Secret123", "Secret123"}, {PASSWORD, "newpass99", "newpass98"},
                {PASSWORD, "newpass99", "newpass99"}};
        String[] answers = {"Please enter your old password!", "Entered old password is incorrect!",
                "Please enter your new password!", "Please enter password for confirmation!",
                "Password should be at least 8 characters long!",
                "Your new password should be different than the old password!",
                "New passwords are not same. Please re-enter!", "Password changed successfully."};
        for (int i = 0; i < tries.length; i++) {
            View d = dialog(home);
            int[] fields = {R.id.etCurrentPassword, R.id.etNewPassword, R.id.etConfirmPassword};
            for (int f = 0; f < 3; f++)
                ((EditText) d.findViewById(fields[f])).setText(tries[i][f]);
            tap(d.findViewById(R.id.btnUpdate));
            assertEquals(answers[i], ShadowToast.getTextOfLatestToast());
        }
        // Only the last row, two matching eight-character passwords, succeeds, and a server login
        // with newpass99 proves the change reached the backend and not just the screen.
        assertTrue(api("login", "uid", email, "pass", "newpass99").getAsJsonObject("logintry").get("valid").getAsBoolean());
        assertEquals("newpass99", Global.getInstance().password);
        String stored = AppHelper.getSystemValue("user", home);
        assertNull(new Gson().fromJson(stored, UserModel.class).getPassword()); // no password stored on the device

        // The assertion's message ties a new UserModel instance in Global, after going home, to a
        // successful silent re-login with the changed password.
        UserModel before = Global.getInstance().user;
        menu(home, R.id.llHomePage);
        assertNotSame("the silent re-login failed", before, Global.getInstance().user);
    }

    @Test
    public void logoutFromDrawerAndFromProfileReturnsToSplash() throws Exception {
        String email = newUser("Ann");
        buyPlan(email, "5");
        BaseActivity home = signIn(email);
        menu(home, R.id.tvViewProfile); // the profile keeps Ann's plan and BMI in Global
        menu(home, R.id.llLogout);
        splashWithoutUser(home);

        home = signIn(newUser("Bob"));
        // Bob has bought no plan, so a true flag here means Ann's workout access outlived her
        // logout.
        assertFalse("Ann's plan is still in force", Global.getInstance().isWorkoutAvailable);
        menu(home, R.id.tvViewProfile);
        tap(top(home, ProfileFragment.class).getView().findViewById(R.id.rlLogoutProfile));
        // Logging out from the profile asks first, and the positive button confirms it, after
        // which the activity must be finishing and Global must hold no user.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to logout?", shadowOf(ask).getMessage().toString());
        tap(ask.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(home.isFinishing());
        assertNull(Global.getInstance().user);
        splashWithoutUser(home);
    }

    /**
     * The German qualifier gives a locale with a decimal comma, yet the BMI must still read 25.31
     * with a point on both of two visits to the profile.
     */
    @Test
    @Config(qualifiers = "de")
    public void profileShownTwiceWithDecimalCommaKeepsBmiPlanAndWorkoutLevel() throws Exception {
        String email = newUser("Ann");
        String uid = api("login", "uid", email, "pass", PASSWORD).getAsJsonObject("logintry").get("id").getAsString();
        api("workoutsavesettings", "uid", uid, "activitylevel", "intermediate", "timings", "3", "equipments", "2",
                "goals", "1~3", "frequency", "1~3~5");
        BaseActivity home = signIn(email);
        for (int i = 0; i < 2; i++) {
            menu(home, R.id.tvViewProfile);
            View p = top(home, ProfileFragment.class).getView();
            assertEquals("BMI : 25.31 No Plan", text(p, R.id.tvBMIValue) + " " + text(p, R.id.tvProgramValue));
            menu(home, R.id.llHomePage);
        }
        // The level saved through the API before sign-in must still be intermediate after the
        // profile has been shown twice.
        assertEquals("intermediate", Global.getInstance().lanterioUser.getExerciseLevel());
    }

    @Test
    public void profileReplyArrivingAfterRotationIsLeftToTheNewScreen() throws Exception {
        signIn(newUser("Ann"));
        // This test has no assertion: it passes if nothing throws when the profile's pending work
        // is handled after the activity has been recreated.
        ActivityController<BaseActivity> c = Robolectric.buildActivity(BaseActivity.class,
                shadowOf(launch()).getNextStartedActivity()).setup();
        idle();
        c.get().findViewById(R.id.leftPanel).findViewById(R.id.tvViewProfile).performClick();
        Fragment f;
        // Main-looper tasks run one at a time, so the loop stops as soon as the profile fragment
        // is resumed and tasks queued after that point are still pending when recreate runs.
        while (!((f = c.get().getFragmentManager().findFragmentByTag("ProfileFragment")) != null && f.isResumed()))
            shadowOf(Looper.getMainLooper()).runOneTask(); // the profile asks, then the device turns
        c.recreate();
        // idle then runs those pending tasks against the recreated activity.
        idle();
    }

    /** The splash screen was opened on a cleared task, and with the stored user gone it stays there. */
    private static void splashWithoutUser(BaseActivity home) {
        // peekNextStartedActivity reads the next intent without removing it from the shadow's
        // queue.
        Intent next = shadowOf(home).peekNextStartedActivity();
        // The flags must be exactly these two, which clears the task so the signed-out screen is
        // not left behind the splash.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertNull(AppHelper.getSystemValue("user", home));
        SplashActivity splash = follow(home, SplashActivity.class);
        // With no stored user, the splash starts no further activity.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
