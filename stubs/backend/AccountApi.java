// Stand-in of the app's backend server for local runs and tests: account, sign-up, profile, weight and
// slider endpoints; it reports nothing anywhere.
package backend;

import static backend.BackendServer.GSON;
import static backend.BackendServer.fail;
import static backend.BackendServer.obj;
import static backend.BackendServer.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class AccountApi {
    private static final Pattern NUMBER = Pattern.compile("^\\s*(\\d+(\\.\\d*)?)");
    private final BackendServer server;
    private final Store store;

    AccountApi(BackendServer s) {
        server = s;
        store = s.store;
        s.api("cartfields", p -> ok("fields", store.cartFields));
        s.api("country", p -> ok("countries", store.countries));
        s.api("cartregister", this::register);
        s.api("getdeviceid", this::deviceId);
        s.api("cartsummary", this::summary);
        s.api("login", this::login);
        s.api("resetpassword", this::resetPassword);
        s.api("updatepassword", this::updatePassword);
        s.api("profile", this::profile);
        s.api("update", this::updateWeight);
        s.api("slider", this::slider);
    }

    private JsonObject register(Map<String, String> p) {
        String name = p.get("name"), email = p.get("email"), pass = p.get("password");
        if (name == null || email == null || pass == null)
            return fail("email", "Name, e-mail and password are required");
        if (store.byEmail(email) != null)
            return fail("email", "E-mail already registered");
        Store.User u = new Store.User(store.newId());
        u.email = email.trim();
        u.password = pass;
        setName(u, BackendServer.dec(name));
        u.referralCode = (u.fname.replaceAll("[^A-Za-z]", "") + "LR").substring(0, 2).toUpperCase(Locale.ROOT) + u.id;
        store.users.put(u.id, u);
        return ok("cartid", store.newCart(u).id, "uid", u.id);
    }

    private JsonObject deviceId(Map<String, String> p) {
        Store.User u = store.users.get(p.get("uid"));
        if (u == null)
            return fail("uid", "Unknown user");
        if (p.get("did") != null)
            u.deviceId = p.get("did");
        return ok();
    }

    private JsonObject summary(Map<String, String> p) {
        Store.User u = store.users.get(p.get("uid"));
        if (u == null)
            return fail("uid", "Unknown user");
        List<String> bad = new ArrayList<>();
        String dob = date(p.get("dob")), g = p.getOrDefault("gender", "").toLowerCase(Locale.ROOT);
        String gender = g.startsWith("m") || g.equals("1") ? "M" : g.startsWith("f") || g.equals("2") ? "F" : null;
        double height = height(p.get("height")), weight = number(p.get("weight"));
        if (dob == null) bad.add("dob");
        if (gender == null) bad.add("gender");
        if (height <= 0) bad.add("height");
        if (weight <= 0) bad.add("weight");
        if (!bad.isEmpty())
            return fail(bad, "Invalid value");
        if (p.get("name") != null)
            setName(u, BackendServer.dec(p.get("name")));
        u.dob = dob;
        u.gender = gender;
        u.height = height;
        u.goals = String.join(",", p.getOrDefault("goal", "").split("[,~|]"));
        u.challenges = String.join(",", p.getOrDefault("challenges", "").split("[,~|]"));
        u.weights.putIfAbsent(Store.today(), weight);
        u.registered = true;
        double m = height / 100, bmi = weight / (m * m);
        String range = bmi < 18.5 ? "underweight" : bmi < 25 ? "normal" : bmi < 30 ? "overweight" : "obese";
        String text = String.format(Locale.US, "Your BMI is %.2f, which is in the %s range. A healthy weight for your height is %.1f - %.1f kg.",
                bmi, range, 18.5 * m * m, 24.9 * m * m);
        return ok("cartsummary", GSON.toJson(obj("bmi", String.format(Locale.US, "%.2f", bmi), "fitness_summary", text)));
    }

    private JsonObject login(Map<String, String> p) {
        Store.User u = p.get("uid") == null ? null : store.byEmail(p.get("uid"));
        if (u == null || !u.password.equals(p.get("pass")))
            return ok("logintry", obj("id", null, "valid", false, "reason", "Invalid e-mail or password."));
        Store.Purchase pl = u.plan(), shown = u.shown();
        long inches = Math.round(u.height / 2.54);
        JsonElement c = store.countries.get(u.country);
        return ok("logintry", obj("id", u.id, "valid", true, "user_number", u.phone, "lname", u.lname,
                "challenge", u.challenges, "activity_level", setting(u.workout, "activitylevel"), "gender", u.gender == null ? "" : u.gender.equals("M") ? "1" : "2",
                "height_inches", inches % 12, "height_feet", inches / 12, "food_weakness", list(u.diet, "weakness"),
                "eating_style", setting(u.diet, "eatingstyle"), "user_email", u.email, "food_peference", setting(u.diet, "preference"),
                "fname", u.fname, "plan_name", shown == null ? "" : shown.plan().get("month_plan_name").getAsString(),
                "plan_start_date", shown == null ? null : shown.start().format(Store.TIME), "plan_end_date", shown == null ? null : shown.end().format(Store.TIME),
                "user_register_complete", flag(u.registered), "diet_registration_complete", flag(u.diet != null),
                "workout_registration_complete", flag(u.workout != null), "cartid", u.cartid, "referral_code", u.referralCode,
                "country_name", c == null ? "" : c.getAsJsonObject().get("name").getAsString(), "country_id", u.country,
                "state", u.state, "city", u.city, "credit_points", u.credits,
                "plan_activate_time", shown == null ? null : shown.activate().format(Store.TIME), "is_renew_client", u.purchases.isEmpty() ? 0 : 1,
                "is_workout_available", flag(pl != null && pl.hasWorkout()), "weight", u.weight() == null ? null : u.weight().toString(),
                "is_diet_available", flag(pl != null && pl.hasDiet())));
    }

    private JsonObject resetPassword(Map<String, String> p) {
        Store.User u = p.get("email") == null ? null : store.byEmail(p.get("email"));
        if (u == null) {
            JsonObject r = fail("email", "E-mail not found.");
            r.addProperty("text", "E-mail not found.");
            return r;
        }
        SecureRandom rnd = new SecureRandom();
        StringBuilder pass = new StringBuilder();
        while (pass.length() < 10)
            pass.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(rnd.nextInt(31)));
        u.password = pass.toString();
        server.mail(u.email, "Your new LanteRio password", "Hello " + u.fname + ",\nyour new password is: " + u.password + "\n");
        return ok("text", "A new password has been sent to your e-mail.");
    }

    private JsonObject updatePassword(Map<String, String> p) {
        Store.User u = store.users.get(p.get("uid"));
        if (u == null)
            return fail("uid", "Unknown user");
        if (!u.password.equals(p.get("oldpass")))
            return fail("oldpass", "Old password is incorrect");
        String np = p.get("newpass");
        if (np == null || np.length() < 8)
            return fail("newpass", "New password must have at least 8 characters");
        u.password = np;
        return ok();
    }

    private JsonObject profile(Map<String, String> p) {
        Store.User u = store.users.get(p.get("uid"));
        if (u == null)
            return fail("uid", "Unknown user");
        Store.Purchase pl = u.plan(), shown = u.shown();
        JsonObject core = obj("user_id", u.id, "user_email", u.email, "user_password", u.password, "user_group", "customer",
                "user_signup_activity", "app", "lanterio_user", "1", "first_name", u.fname, "last_name", u.lname,
                "gender", u.gender == null ? "" : u.gender.equals("M") ? "1" : "2", "height", String.valueOf(u.height),
                "user_number", u.phone, "user_dob", u.dob, "cuisine", setting(u.diet, "cuisine"), "food_weakness", list(u.diet, "weakness"),
                "eating_style", setting(u.diet, "eatingstyle"), "exercise_level", setting(u.workout, "activitylevel"),
                "challenge", u.challenges, "food_peference", setting(u.diet, "preference"), "food_convenience", setting(u.diet, "convenience"),
                "exercise_type", list(u.workout, "goals"), "activity_level", setting(u.workout, "activitylevel"),
                "user_use_weight_calorie", "0", "user_calorie_group", "", "city", u.city, "state", u.state, "country", u.country,
                "food_allergies", list(u.diet, "allergies"), "target_weight", "", "initial_login_time", u.created,
                "signup_reason", u.goals, "preferred_communication_medium", "email", "preferred_communication_time", "",
                "welcome_email_sent", "0", "guideline_email_sent", "0", "user_sms_enable", "0", "user_diet_plan_mail", "0",
                "newsletter_subscription_status", "0", "user_extra", "", "user_meals", "", "post_workout", "",
                "exercise_days", list(u.workout, "frequency"), "meal_days", "", "plan_season", "", "device_id", u.deviceId,
                "timezone", TimeZone.getDefault().getID(), "user_register_complete", flag(u.registered),
                "workout_registration_complete", flag(u.workout != null), "diet_registration_complete", flag(u.diet != null));
        JsonArray weights = new JsonArray();
        int n = 0;
        for (Map.Entry<String, Double> w : u.weights.entrySet())
            weights.add(obj("weight_track_id", String.valueOf(++n), "user_id", u.id, "user_weight", w.getValue().toString(), "track_date", w.getKey()));
        return ok("credit_points", u.credits, "plan_activate_time", shown == null ? null : shown.activate().format(Store.TIME),
                "referral_shared_txt", "Use my referral code " + u.referralCode + " when you sign up for LanteRio.",
                "is_renew_client", u.purchases.isEmpty() ? 0 : 1, "is_workout_available", flag(pl != null && pl.hasWorkout()),
                "is_diet_available", flag(pl != null && pl.hasDiet()),
                "userdata", obj("core_details", obj(u.id, core), "weight_details", obj(u.id, weights)));
    }

    private JsonObject updateWeight(Map<String, String> p) {
        Store.User u = store.users.get(p.get("uid"));
        double w = number(p.get("weight"));
        if (u == null || w <= 0)
            return fail(u == null ? "uid" : "weight", "Invalid value");
        if (Store.today().equals(u.weighedOn))
            return obj("api_success", true, "error_reason",
                    obj("weight", obj("is_error", true, "error_reason", obj("reason", "Today's weight is already saved with us."))));
        u.weights.put(Store.today(), w);
        u.weighedOn = Store.today();
        return obj("api_success", true, "error_reason", null);
    }

    private JsonObject slider(Map<String, String> p) {
        JsonArray out = new JsonArray();
        for (JsonElement e : store.slider.getAsJsonArray("howitworks".equals(p.get("sliderpath")) ? "howitworks" : "dashboard")) {
            JsonObject s = e.getAsJsonObject().deepCopy();
            s.addProperty("imgpath", server.base + "/img/" + s.remove("img").getAsString() + ".png");
            out.add(s);
        }
        return ok("sliderdata", out);
    }

    private static void setName(Store.User u, String name) {
        String[] n = name.trim().split("\\s+", 2);
        u.fname = n[0];
        if (n.length > 1)
            u.lname = n[1];
    }

    private static String date(String s) {
        if (s == null)
            return null;
        for (String f : new String[] {"dd-MM-yyyy", "yyyy-MM-dd", "dd/MM/yyyy"}) {
            try {
                return LocalDate.parse(s.trim(), DateTimeFormatter.ofPattern(f)).toString();
            } catch (Exception e) {
                // the next format
            }
        }
        return null;
    }

    // Centimetres as sent by the app, or "feet!@#inches".
    private static double height(String s) {
        if (s != null && s.contains("!@#")) {
            String[] fi = s.split("!@#");
            return (number(fi[0]) * 12 + number(fi[1])) * 2.54;
        }
        return number(s);
    }

    private static double number(String s) {
        Matcher m = NUMBER.matcher(s == null ? "" : s);
        return m.find() ? Double.parseDouble(m.group(1)) : 0;
    }

    static String flag(boolean b) {
        return b ? "1" : "0";
    }

    static String setting(Map<String, String> settings, String key) {
        return settings == null ? "" : settings.getOrDefault(key, "");
    }

    static String list(Map<String, String> settings, String key) {
        return setting(settings, key).replace('~', ',');
    }
}
