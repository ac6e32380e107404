/*
 * Drives the account flows end to end through the app's own activities under Robolectric, against
 * the local backend server that AppTest starts for each test, and checks results both on screen
 * (toasts, stage labels, started activities) and on the server through AppTest.api. The private
 * helpers fill in and submit the sign-up, sign-in and reset forms and end with click, which waits
 * until NetworkQueueHandler reports no request in flight and the main looper has run two more
 * seconds. Accounts that need a finished questionnaire come from newUser over HTTP, while accounts
 * made through the UI get an e-mail with a random eight-character suffix.
 */
package com.dorlatra.lanterio.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorlatra.lanterio.mobile.android.application.BaseActivity;
import com.dorlatra.lanterio.mobile.android.application.LoginActivity;
import com.dorlatra.lanterio.mobile.android.application.SignUpActivity;
import com.dorlatra.lanterio.mobile.android.fragment.LanterioProgramsFragment;
import com.dorlatra.lanterio.mobile.android.global.Global;
import com.dorlatra.lanterio.mobile.android.handler.LanteRioBroadcastReceiver;
import com.dorlatra.lanterio.mobile.android.helper.AppHelper;
import com.dorlatra.lanterio.mobile.android.model.SignUpModel;
import com.dorlatra.lanterio.mobile.android.model.UserModel;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lanterio.app.R;
import com.parse.ParseInstallation;
import com.parse.PushService;

/** Launch, sign-up, questionnaire, sign-in, password reset and push registration. */
public class AccountJobsTest extends AppTest {

    @Test
    public void launchPrefetchesAndResumesStoredUser() throws Exception {
        launch();
        Global g = Global.getInstance();
        assertEquals("Get fit", g.goalOptions.get("2"));
        assertEquals("Cravings", g.challengeOptions.get("2"));
        // The country count is compared with what the server itself returns, so the check holds
        // whatever countries it lists.
        assertEquals(api("country").getAsJsonObject("countries").size(), g.countries.size());
        assertEquals("Sunday", g.woFrequency.get("7"));
        assertEquals("30 minutes", g.woTimings.get("2"));

        String email = newUser("Ann");
        signIn(email);
        Global.clearInstance(); // the app is started afresh
        // With Global empty, the splash screen must restore the signed-in user and open
        // BaseActivity directly, with no new sign-in, passing the e-mail as an intent extra.
        BaseActivity home = follow(launch(), BaseActivity.class);
        assertEquals(email, home.getIntent().getStringExtra("email"));
        assertEquals(email, Global.getInstance().user.getUserEmail());
    }

    @Test
    public void signUpValidatesCreatesAccountAndRegistersDevice() throws Exception {
        String taken = newUser("Gus"), email = email("hal");
        SignUpActivity wizard = signUpScreen();
        // Each row is name, e-mail, password and the expected toast; each row fixes the previous
        // row's failure, so the checks are seen in order: blank name, bad e-mail, blank password,
        // fewer than 8 characters, then an e-mail the server already has.
        String[][] cases = {{"", "bad", "", "Please tell us your name."},
                {"Hal", "bad", "", "Please give us a valid email, we won't spam you!"},
                {"Hal", email, "", "Passwords are important and they can't be left blank!"},
                {"Hal", email, "short", "Password should be at least 8 characters long!"},
                {"Hal", taken, PASSWORD, "E-mail already registered"}};
        for (String[] c : cases) {
            submit(wizard, c[0], c[1], c[2]);
            assertEquals(c[3], toast());
            // A rejected submit must leave the wizard on STAGE0.
            assertEquals(SignUpActivity.SIGNUPSTAGE.STAGE0, SignUpActivity.currentStage);
        }
        submit(wizard, "Hal Jones", email, PASSWORD);
        assertEquals(SignUpActivity.SIGNUPSTAGE.STAGE1, SignUpActivity.currentStage);
        assertEquals("1/4", text(wizard, R.id.signUpStage));
        assertTrue(wizard.findViewById(R.id.dobEditText).isShown());
        // The account is checked by logging in over HTTP; the single name field "Hal Jones" must
        // come back split into fname and lname.
        JsonObject user = api("login", "uid", email, "pass", PASSWORD).getAsJsonObject("logintry");
        assertEquals("Hal Jones", user.get("fname").getAsString() + " " + user.get("lname").getAsString());
        assertTrue(user.get("cartid").getAsString().length() > 0);
        // The device must be registered on the server under this Parse installation id.
        assertEquals(installationId(), server.deviceId(email));
    }

    @Test
    public void questionnaireSavesAnswersShowsBmiAndOpensPlans() throws Exception {
        String email = email("ivy");
        SignUpActivity wizard = signUpScreen();
        submit(wizard, "Ivy", email, PASSWORD);
        questionnaire(wizard);

        SignUpModel d = Global.getInstance().signUpDetails;
        JsonObject core = api("profile", "uid", d.getUid()).getAsJsonObject("userdata")
                .getAsJsonObject("core_details").getAsJsonObject(d.getUid());
        // The picked date 01-02-1990 is stored year first; gender "2" is the FEMALE code; "2" is
        // the goal key of "Get fit" and "2,3" are the keys of the two ticked challenges,
        // "Cravings" being 2.
        assertEquals("1990-02-01 2 2 2,3", core.get("user_dob").getAsString() + " " + core.get("gender").getAsString()
                + " " + core.get("signup_reason").getAsString() + " " + core.get("challenge").getAsString());
        // Worked value: 5' 10" is 70 in, or 1.778 m; 1.778 squared is 3.1613, and 80 / 3.1613 =
        // 25.306, shown rounded to 25.31.
        assertEquals("Your BMI : 25.31", text(wizard, R.id.tvBmi));
        assertTrue(text(wizard, R.id.tvFitnessSummary).startsWith("Your BMI is 25.31, which is in the overweight range."));
        // Back on the summary stage does not leave it: the wizard shows the completion toast and
        // stays on STAGE5.
        wizard.onBackPressed();
        assertEquals("Registration is completed! Please login or select plans.", toast());
        assertEquals(SignUpActivity.SIGNUPSTAGE.STAGE5, SignUpActivity.currentStage);

        // Login now is checked only by the intent it starts, not followed, so the same wizard can
        // then take the Select plans click.
        wizard.findViewById(R.id.tvLoginNow).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
        wizard.findViewById(R.id.btnSelectPlans).performClick();
        BaseActivity home = follow(wizard, BaseActivity.class);
        settle();
        assertTrue(home.getActiveFragment() instanceof LanterioProgramsFragment);
        UserModel u = Global.getInstance().user;
        // Finishing the questionnaire must mark the registration complete ("1") for the user the
        // plans screen loads.
        assertEquals(email + " 1", u.getUserEmail() + " " + u.getUserRegisterComplete());
        assertEquals(u.getId(), stored(home).getId());
    }

    @Test
    public void signInChecksPasswordAndStoresUser() throws Exception {
        String email = newUser("Eve");
        LoginActivity login = loginScreen();
        // An address without "@" is caught on the device, a blank password likewise, and a wrong
        // password only by the server.
        String[][] cases = {{"eve", "", "Please enter a valid email!"}, {email, "", "Please enter a password!"},
                {email, "wrong-pass", "Invalid e-mail or password."}};
        for (String[] c : cases) {
            login(login, c[0], c[1]);
            assertEquals(c[2], toast());
        }
        // None of the failed attempts may have started another activity.
        assertNull(shadowOf(login).getNextStartedActivity());
        login(login, email, PASSWORD);
        BaseActivity home = follow(login, BaseActivity.class);
        Global g = Global.getInstance();
        UserModel u = g.user;
        // newUser sent height "5!@#10" and weight "80"; they must come back as 5 feet, 10 inches
        // and 80.0.
        assertEquals("Eve 5'10 80.0", u.getFname() + " " + u.getHeightFeet() + "'" + u.getHeightInches() + " " + u.getWeight());
        // newUser registers gender "1", which must select the first male avatar.
        assertEquals(R.drawable.avatar_male_1, g.userAvatarId);
        assertEquals(u.getId(), stored(home).getId());
        assertEquals(installationId(), server.deviceId(email));
        // The user JSON saved on the device must not contain the password text.
        assertFalse(AppHelper.getSystemValue("user", home).contains(PASSWORD));
        HomeJobsTest.menu(home, R.id.llHomePage); // signs in again and stores the user
        assertFalse(AppHelper.getSystemValue("user", home).contains(PASSWORD));
    }

    @Test
    public void signInWithQuestionnaireUndoneFinishesItThenLetsIn() throws Exception {
        String email = email("fay");
        // Registration alone, without the cartsummary call newUser makes, leaves the questionnaire
        // undone.
        JsonObject reg = api("cartregister", "name", "Fay", "email", email, "password", PASSWORD);
        LoginActivity login = loginScreen();
        login(login, email, PASSWORD);
        SignUpActivity wizard = follow(login, SignUpActivity.class);
        assertEquals("1/4", text(wizard, R.id.signUpStage));
        SignUpModel d = Global.getInstance().signUpDetails;
        // The wizard must continue with the cart id and uid the server gave at registration.
        assertEquals(reg.get("cartid").getAsString() + " " + reg.get("uid").getAsString(), d.getCartid() + " " + d.getUid());
        // Nothing is stored on the device until the questionnaire is finished and the user signs
        // in.
        assertNull(AppHelper.getSystemValue("user", wizard));

        questionnaire(wizard);
        wizard.findViewById(R.id.tvLoginNow).performClick();
        login = follow(wizard, LoginActivity.class);
        login(login, email, PASSWORD);
        follow(login, BaseActivity.class);
        assertEquals("1", Global.getInstance().user.getUserRegisterComplete());
    }

    @Test
    public void resetPasswordAnswersAndMailsNewPassword() throws Exception {
        String email = newUser("Dan");
        LoginActivity login = loginScreen();
        reset(login, "dan");
        assertEquals("Please enter a valid email address!", toast());
        reset(login, "nobody@example.com");
        assertEquals("E-mail not found.", toast());
        // Neither a malformed nor an unknown address may send mail.
        assertTrue(server.mails().isEmpty());
        reset(login, email);
        assertEquals("A new password has been sent to your e-mail.", toast());
        String mail = server.mails().get(0);
        assertTrue(mail.startsWith("To: " + email + "\n"));
        // The new password is taken as the text after the last ": " in the mail, then proved by
        // logging in with it over HTTP.
        String pass = mail.substring(mail.lastIndexOf(": ") + 2).trim();
        assertTrue(api("login", "uid", email, "pass", pass).getAsJsonObject("logintry").get("valid").getAsBoolean());
    }

    @Test
    public void pushReceiverStartsServiceOnlyWhenOnline() {
        Context app = RuntimeEnvironment.getApplication();
        // The start counter is static and kept across tests, so only the change from this reading
        // is checked.
        int before = PushService.startRequests;
        new LanteRioBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
        assertEquals(before + 1, PushService.startRequests);
        // With no active network the receiver must not ask for another start.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        new LanteRioBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
        assertEquals(before + 1, PushService.startRequests);
    }

    /** Stages 1 to 4 with each stage's message first; ends on STAGE5. */
    private static void questionnaire(SignUpActivity w) {
        // For each stage, a click on Next with nothing chosen must show that stage's message and
        // keep the label at stage/4; the answers are then filled in and Next clicked again.
        View next = w.findViewById(R.id.nextButton);
        String[] messages = {"Please select your birthdate!", "Please select your height!",
                "Please select your goals!", "Please select your challenges!"};
        for (int stage = 1; stage <= 4; stage++) {
            click(next);
            assertEquals(messages[stage - 1], toast());
            assertEquals(stage + "/4", text(w, R.id.signUpStage));
            if (stage == 1) {
                click(w.findViewById(R.id.dobEditText));
                DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
                // DatePicker months count from 0, so month 1 is February and the field shows
                // 01-02-1990 as day-month-year.
                picker.updateDate(1990, 1, 1);
                click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
                assertEquals("01-02-1990", text(w, R.id.dobEditText));
                w.findViewById(R.id.genderFemale).performClick();
            } else if (stage == 2) {
                // Height and weight are checked one at a time: with only the height set, Next must
                // ask for the weight.
                select(w, R.id.heightSpinner, "5' 10\"");
                click(next);
                assertEquals("Please select your weight!", toast());
                select(w, R.id.weightSpinner, "80 kgs");
            } else {
                // Goals (stage 3) and challenges (stage 4) share the llOptions container with four
                // boxes each; ticking by label picks "Get fit" on stage 3 and the two challenges
                // on stage 4.
                ViewGroup options = (ViewGroup) w.findViewById(R.id.llOptions);
                assertEquals(4, options.getChildCount());
                for (int i = 0; i < options.getChildCount(); i++) {
                    CheckBox cb = (CheckBox) options.getChildAt(i);
                    String t = cb.getText().toString();
                    if (t.equals("Get fit") || t.equals("Cravings") || t.equals("Low motivation"))
                        cb.performClick();
                }
            }
            click(next);
        }
        assertEquals(SignUpActivity.SIGNUPSTAGE.STAGE5, SignUpActivity.currentStage);
    }

    /**
     * Items are matched to the label by equals; when none matches, the selection stays as it was.
     */
    private static void select(SignUpActivity w, int id, String item) {
        Spinner sp = (Spinner) w.findViewById(id);
        for (int i = 0; i < sp.getCount(); i++)
            if (item.equals(sp.getItemAtPosition(i)))
                sp.setSelection(i);
    }

    /**
     * Reaches the wizard the way a user does, through the splash screen's sign-up button.
     */
    private static SignUpActivity signUpScreen() {
        Activity splash = launch();
        splash.findViewById(R.id.signUpButton).performClick();
        return follow(splash, SignUpActivity.class);
    }

    private static void submit(SignUpActivity w, String name, String email, String password) {
        ((EditText) w.findViewById(R.id.name)).setText(name);
        ((EditText) w.findViewById(R.id.userName)).setText(email);
        ((EditText) w.findViewById(R.id.password)).setText(password);
        click(w.findViewById(R.id.signupButton));
    }

    private static LoginActivity loginScreen() {
        Activity splash = launch();
        splash.findViewById(R.id.signInButton).performClick();
        return follow(splash, LoginActivity.class);
    }

    private static void login(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.userName)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        click(login.findViewById(R.id.signInButton));
    }

    /**
     * Takes the latest dialog, which is the one the forgot-password link just opened.
     */
    private static void reset(LoginActivity login, String email) {
        login.findViewById(R.id.forgotPassword).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.etEmail)).setText(email);
        click(d.findViewById(R.id.btnConfirm));
    }

    /** A click, its requests answered, then the fragment animators run out. */
    private static void click(View v) {
        v.performClick();
        settle();
    }

    /**
     * Requests are drained first, then two seconds of main-looper time let delayed work run, then
     * anything that work sent is drained too.
     */
    private static void settle() {
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Reads back the user JSON saved on the device under the key "user".
     */
    private static UserModel stored(Context c) {
        return new Gson().fromJson(AppHelper.getSystemValue("user", c), UserModel.class);
    }

    /**
     * The eight random characters keep every account made by a test distinct from the others.
     */
    private static String email(String name) {
        return name + "." + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /**
     * Compared with the device id the server recorded for an account.
     */
    private static String installationId() {
        return ParseInstallation.getCurrentInstallation().getInstallationId();
    }
}
