// Stand-in of the app's backend server for local runs and tests: the weekly diet plan, built from the user's
// saved diet settings and data/meals.json, and the meal tracks; it reports nothing anywhere.
package backend;

import static backend.BackendServer.fail;
import static backend.BackendServer.obj;
import static backend.BackendServer.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class DietApi {
    private final JsonObject data = Store.data("meals.json").getAsJsonObject();
    private final Store store;

    DietApi(BackendServer s) {
        store = s.store;
        s.api("dietplan", this::plan);
        s.api("makedayhealthy", this::make);
        s.api("diettrack", p -> track(p, "1"));
        s.api("dietdeviation", p -> track(p, "0"));
    }

    // week=current|next: the stored week (meal null until MAKEDAYHEALTHY made it), its id (its Monday) and its tracks.
    private JsonObject plan(Map<String, String> p) {
        Store.User u = store.users.get(p.get("uid"));
        if (u == null)
            return fail("uid", "Unknown user");
        String week = monday(LocalDate.now()).plusWeeks("next".equals(p.get("week")) ? 1 : 0).toString();
        JsonObject tracks = new JsonObject();
        for (Store.MealTrack t : u.meals) {
            if (!t.week().equals(week))
                continue;
            if (!tracks.has(t.meal()))
                tracks.add(t.meal(), new JsonObject());
            tracks.getAsJsonObject(t.meal()).add(t.day(), obj("val", t.val(), "meal_date", t.date()));
        }
        return ok("plan", obj("meal", u.dietWeeks.get(week), "week_id", week, "meal_track", tracks));
    }

    // Builds and stores the week of `date` and the week after; answers the first.
    private JsonObject make(Map<String, String> p) {
        Store.User u = store.users.get(p.get("uid"));
        if (u == null)
            return fail("uid", "Unknown user");
        if (u.diet == null)
            return refuse("Please complete your diet profile first.");
        LocalDate mon = monday(p.containsKey("date") ? LocalDate.parse(p.get("date")) : LocalDate.now());
        for (int w = 0; w < 2; w++)
            u.dietWeeks.put(mon.plusWeeks(w).toString(), week(u, mon.plusWeeks(w)));
        JsonObject meal = u.dietWeeks.get(mon.toString());
        return meal == null ? refuse("Your plan has no diet for this week.") : ok("plan", obj("plan", obj("meal", meal)));
    }

    // The app toasts error_reason[0].reason when meal is there but no object.
    private static JsonObject refuse(String reason) {
        JsonObject r = ok("plan", obj("plan", obj("meal", "")));
        r.add("error_reason", fail("diet", reason).get("error_reason"));
        return r;
    }

    // For each meal of the saved eating style and each day a diet plan covers (key 1 = Monday … 7 = Sunday, and
    // 0 = Sunday again), a meal of meals.json fitting the preference, allergies, conditions and weaknesses (and,
    // where some do, the cuisine and convenience), taken in turn by date. Null when no day is covered.
    private JsonObject week(Store.User u, LocalDate mon) {
        Set<String> avoid = new HashSet<>();
        for (String[] k : new String[][] {{"a", "allergies"}, {"c", "mcondition"}, {"w", "weakness"}})
            SettingsApi.ids(u.diet.get(k[1])).forEach(e -> avoid.add(k[0] + e.getAsString()));
        int pref = Integer.parseInt(u.diet.get("preference"));
        JsonObject week = new JsonObject();
        for (JsonElement slot : data.getAsJsonObject("styles").getAsJsonArray(u.diet.get("eatingstyle"))) {
            List<JsonObject> fit = new ArrayList<>();
            for (JsonElement e : data.getAsJsonArray("meals")) {
                JsonObject m = e.getAsJsonObject();
                if (m.get("slot").equals(slot) && m.get("pref").getAsInt() <= pref
                        && (!m.has("avoid") || m.getAsJsonArray("avoid").asList().stream().noneMatch(a -> avoid.contains(a.getAsString()))))
                    fit.add(m);
            }
            fit = narrow(narrow(fit, "cuisine", u.diet.get("cuisine")), "conv", u.diet.get("convenience"));
            JsonObject days = new JsonObject();
            for (int d = 1; d <= 7; d++) {
                LocalDate day = mon.plusDays(d - 1);
                if (fit.isEmpty() || !covers(u, day, true))
                    continue;
                String text = fit.get((int) (day.toEpochDay() % fit.size())).get("meal").getAsString();
                days.addProperty(String.valueOf(d), text);
                if (d == 7)
                    days.addProperty("0", text);
            }
            JsonArray name = data.getAsJsonObject("slots").getAsJsonArray(slot.getAsString());
            week.add(slot.getAsString(), obj("meal_id", slot, "meal_name", name.get(0), "timings", name.get(1), "meal", days));
            if (days.size() == 0)
                return null;
        }
        return week;
    }

    // The meals whose `key` list is absent or holds id, unless none is.
    private static List<JsonObject> narrow(List<JsonObject> meals, String key, String id) {
        List<JsonObject> n = meals.stream().filter(m -> !m.has(key) || m.getAsJsonArray(key).contains(new JsonPrimitive(id))).toList();
        return n.isEmpty() ? meals : n;
    }

    // Records (week, meal, day) -> val; a repeat of the same answer keeps its row. The week is weekid when that
    // week was made, else the one of `date` (yyyyMMdd).
    private JsonObject track(Map<String, String> p, String val) {
        Store.User u = store.users.get(p.get("uid"));
        if (u == null)
            return fail("uid", "Unknown user");
        LocalDate date;
        try {
            date = LocalDate.parse(p.get("date"), DateTimeFormatter.BASIC_ISO_DATE);
        } catch (Exception e) {
            return fail("date", "Invalid date");
        }
        String week = p.get("weekid") != null && u.dietWeeks.get(p.get("weekid")) != null ? p.get("weekid") : monday(date).toString();
        String meal = p.getOrDefault("meal", ""), day = p.getOrDefault("day", "");
        JsonObject w = u.dietWeeks.get(week);
        if (w == null || !w.has(meal) || !w.getAsJsonObject(meal).getAsJsonObject("meal").has(day))
            return fail("meal", "This meal is not in your diet plan");
        Store.MealTrack t = null;
        for (Store.MealTrack m : u.meals)
            if (m.week().equals(week) && m.meal().equals(meal) && m.day().equals(day))
                t = m;
        if (t == null || !t.val().equals(val)) {
            u.meals.remove(t);
            String on = LocalDate.parse(week).plusDays(day.equals("0") ? 6 : Integer.parseInt(day) - 1).toString();
            u.meals.add(t = new Store.MealTrack(Integer.parseInt(store.newId()), week, meal, day, on, val));
        }
        return ok("share_text", "", "tid", t.tid(), "notification_text", "");
    }

    static LocalDate monday(LocalDate d) {
        return d.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
    }

    // Whether a purchase with a diet (or with workouts) runs on that day.
    static boolean covers(Store.User u, LocalDate day, boolean diet) {
        return u.purchases.stream().anyMatch(pl -> (diet ? pl.hasDiet() : pl.hasWorkout())
                && !day.isBefore(pl.activate().toLocalDate()) && day.isBefore(pl.end().toLocalDate()));
    }
}
