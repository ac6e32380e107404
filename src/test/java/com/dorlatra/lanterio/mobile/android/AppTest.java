package com.dorlatra.lanterio.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendServer;

import com.dorlatra.lanterio.mobile.android.application.BaseActivity;
import com.dorlatra.lanterio.mobile.android.application.LoginActivity;
import com.dorlatra.lanterio.mobile.android.application.SplashActivity;
import com.dorlatra.lanterio.mobile.android.global.Global;
import com.dorlatra.lanterio.mobile.android.network.NetworkQueueHandler;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanterio.app.R;

/**
 * Base of the job tests: each test gets a fresh backend stand-in on the port the app's properties name, a fresh
 * Global, and helpers that act as a user would (through the app's own activities) or, for set-up only, as the
 * server's other clients would (directly over HTTP).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final String BASE = "http://127.0.0.1:8787";
    protected static final String KEY = "lanterio-local-key";
    protected static final String PASSWORD = "secret123";

    protected BackendServer server;

    @Before
    public void startServer() throws Exception {
        Global.clearInstance();
        server = BackendServer.start(8787);
    }

    @After
    public void stopServer() {
        idle();
        server.stop();
    }

    /** Runs the main looper until no request is in flight (Volley answers on its own threads). */
    protected static void idle() {
        long end = System.currentTimeMillis() + 15000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (NetworkQueueHandler.getRequestCounter() == 0)
                break;
            sleep(10);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A GET to the stand-in as another client would send it; for set-up and checks only. */
    protected static JsonObject api(String name, String... keyValues) throws Exception {
        return JsonParser.parseString(fetch(BASE + "/api/" + name + "?" + query(keyValues))).getAsJsonObject();
    }

    protected static String query(String... keyValues) throws Exception {
        StringBuilder q = new StringBuilder("key=" + KEY);
        for (int i = 0; i < keyValues.length; i += 2)
            q.append('&').append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        return q.toString();
    }

    /** The body of the page at the URL, following redirects; the final URL is returned through lastUrl. */
    protected static String lastUrl;

    protected static String fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            lastUrl = c.getURL().toString();
            return body;
        }
    }

    /** A new account with its questionnaire done, made over HTTP; returns its e-mail. */
    protected static String newUser(String name) throws Exception {
        String email = name.toLowerCase() + "." + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        JsonObject reg = api("cartregister", "name", name, "email", email, "password", PASSWORD);
        api("cartsummary", "name", name, "uid", reg.get("uid").getAsString(), "cartid",
                reg.get("cartid").getAsString(), "dob", "01-02-1990", "gender", "1", "height", "5!@#10",
                "weight", "80", "goal", "1", "challenges", "1");
        return email;
    }

    /** Opens the app as a user would: SplashActivity, after its start-up requests. */
    protected static SplashActivity launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        return splash;
    }

    /**
     * Buys the plan for the user over HTTP, as the order and payment pages would, with the billing stand-in set to
     * paid for this one payment (only test code may do so). The plan starts on the given day.
     */
    protected void buyPlan(String email, String planId, LocalDate start) throws Exception {
        String cartId = api("login", "uid", email, "pass", PASSWORD).getAsJsonObject("logintry").get("cartid").getAsString();
        api("processplan", "cartid", cartId, "pid", planId);
        server.setPaymentDecision(true);
        try {
            fetch(BASE + "/page/processcart?" + query("cartid", cartId, "countryid", "99", "state", "Goa", "city",
                    "Panaji", "zipcode", "403001", "phone", "9999999999", "is_renew_plan", "0", "txnId", "t-" + cartId,
                    "start_date", start.format(DateTimeFormatter.ofPattern("dd-MM-yyyy"))));
        } finally {
            server.setPaymentDecision(false);
        }
    }

    protected void buyPlan(String email, String planId) throws Exception {
        buyPlan(email, planId, LocalDate.now());
    }

    /** Signs in from the splash screen through LoginActivity and returns the BaseActivity it opens. */
    protected static BaseActivity signIn(String email) {
        SplashActivity splash = launch();
        splash.findViewById(R.id.signInButton).performClick();
        LoginActivity login = follow(splash, LoginActivity.class);
        ((EditText) login.findViewById(R.id.userName)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.signInButton).performClick();
        idle();
        return follow(login, BaseActivity.class);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Opens the activity that the given one started, as Android would. */
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity was started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, next).setup().get();
        idle();
        return activity;
    }
}
