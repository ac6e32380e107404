// Stand-in of the app's backend server for local runs and tests: its in-memory state and its data files
// (read from the class path at /backend/data/); it reports nothing anywhere.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class Store {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    final JsonObject countries = data("countries.json").getAsJsonObject();
    final JsonObject cartFields = data("cartfields.json").getAsJsonObject();
    final JsonObject workoutSettings = data("workoutsettings.json").getAsJsonObject();
    final JsonObject dietSettings = data("dietsettings.json").getAsJsonObject();
    final List<JsonElement> plans = data("plans.json").getAsJsonArray().asList();
    final List<JsonElement> coupons = data("coupons.json").getAsJsonArray().asList();
    final List<JsonElement> coaches = data("coaches.json").getAsJsonArray().asList();
    final JsonObject slider = data("slider.json").getAsJsonObject();
    final List<JsonElement> faq = data("faq.json").getAsJsonArray().asList();

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Cart> carts = new HashMap<>();
    private int nextId = 100;

    static class User {
        final String id;
        String fname, lname = "", email, password, dob, gender, goals = "", challenges = "", deviceId;
        String weighedOn;                                              // day of the last UPDATE (sign-up's weight doesn't count)
        String cartid, referralCode, country = "", state = "", city = "", zipcode = "", phone = "";
        final String created = LocalDateTime.now().format(TIME);
        double height;
        int credits = 199;
        boolean registered;
        final TreeMap<String, Double> weights = new TreeMap<>();      // yyyy-MM-dd -> kg, oldest first
        final List<Purchase> purchases = new ArrayList<>();            // every paid cart, oldest first
        Map<String, String> diet, workout;                             // saved settings by request param name, null until saved
        final List<MealTrack> meals = new ArrayList<>();               // DIETTRACK (val "1") and DIETDEVIATION (val "0")
        final Map<String, JsonObject> dietWeeks = new HashMap<>();     // week's Monday yyyy-MM-dd -> DIETPLAN "meal" object
        final List<WorkoutDone> workouts = new ArrayList<>();          // WORKOUTFEEDBACK sessions

        User(String id) {
            this.id = id;
        }

        // The purchase in force: the latest one not yet ended.
        Purchase plan() {
            for (int i = purchases.size() - 1; i >= 0; i--)
                if (purchases.get(i).end.isAfter(LocalDateTime.now()))
                    return purchases.get(i);
            return null;
        }

        // The purchase in force, or once all have ended the latest one, which the app shows as expired.
        Purchase shown() {
            Purchase p = plan();
            return p != null || purchases.isEmpty() ? p : purchases.get(purchases.size() - 1);
        }

        Double weight() {
            return weights.isEmpty() ? null : weights.lastEntry().getValue();
        }
    }

    static class Cart {
        final String id, uid;
        String pid, coupon;
        long price;
        int creditsUsed;
        boolean paid;

        Cart(String id, String uid) {
            this.id = id;
            this.uid = uid;
        }
    }

    record Purchase(String cartid, JsonObject plan, LocalDateTime start, LocalDateTime end, LocalDateTime activate) {
        String group() {
            return plan.get("group").getAsString();
        }

        boolean hasDiet() {
            return group().contains("diet") || group().equals("special");
        }

        boolean hasWorkout() {
            return group().contains("workout");
        }
    }

    record MealTrack(int tid, String week, String meal, String day, String date, String val) {}

    record WorkoutDone(String date, String workoutId, int seconds, String percent, String summary) {}

    synchronized String newId() {
        return String.valueOf(nextId++);
    }

    User byEmail(String email) {
        for (User u : users.values())
            if (u.email.equalsIgnoreCase(email))
                return u;
        return null;
    }

    Cart newCart(User u) {
        Cart c = new Cart(newId(), u.id);
        carts.put(c.id, c);
        u.cartid = c.id;
        return c;
    }

    JsonObject plan(String pid) {
        for (JsonElement p : plans)
            if (p.getAsJsonObject().get("planid").getAsString().equals(pid))
                return p.getAsJsonObject();
        return null;
    }

    static String today() {
        return LocalDate.now().toString();
    }

    static JsonElement data(String file) {
        try (Reader r = new InputStreamReader(Store.class.getResourceAsStream("/backend/data/" + file), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r);
        } catch (Exception e) {
            throw new IllegalStateException("backend data file " + file, e);
        }
    }
}
