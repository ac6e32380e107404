// Stand-in of the app's backend server for local runs and tests: the diet and workout catalogues and the
// user's saved diet and workout settings; it reports nothing anywhere.
package backend;

import static backend.BackendServer.fail;
import static backend.BackendServer.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class SettingsApi {
    // request param, catalogue key, id field in the catalogue's entries (null: the entries' keys), min count, max count
    private static final String[][] DIET = {{"preference", "preference", null, "1", "1"}, {"cuisine", "cuisine", null, "1", "1"},
            {"eatingstyle", "eating_style", null, "1", "1"}, {"convenience", "convenience", null, "1", "1"},
            {"mcondition", "mcondition", null, "0", "99"}, {"allergies", "foodallergies", null, "0", "99"},
            {"weakness", "foodweakness", null, "0", "99"}};
    private static final String[][] WORKOUT = {{"frequency", "frequency", "id", "1", "7"},
            {"goals", "goals", "workout_goal_id", "1", "99"}, {"timings", "timings", "workout_timings_id", "1", "1"},
            {"equipments", "equipments", "equipment_id", "0", "99"}, {"activitylevel", "activity_level", null, "1", "1"}};
    private final Store store;

    SettingsApi(BackendServer s) {
        store = s.store;
        s.api("dietsettings", this::dietSettings);
        s.api("dietsavesettings", p -> save(p, DIET, store.dietSettings, false));
        s.api("workoutsettings", this::workoutSettings);
        s.api("workoutsavesettings", p -> save(p, WORKOUT, store.workoutSettings, true));
    }

    private JsonObject dietSettings(Map<String, String> p) {
        Store.User u = store.users.get(p.get("uid"));
        JsonObject r = ok();
        store.dietSettings.entrySet().forEach(e -> r.add(e.getKey(), e.getValue()));
        JsonObject us = new JsonObject();
        if (u != null && u.diet != null) {
            us.addProperty("cuisine", u.diet.get("cuisine"));
            us.addProperty("preference", u.diet.get("preference"));
            us.addProperty("convenience", u.diet.get("convenience"));
            us.addProperty("eating_style", u.diet.get("eatingstyle"));
            us.add("mcondition", ids(u.diet.get("mcondition")));
            us.add("foodweakness", ids(u.diet.get("weakness")));
            us.add("foodallergies", ids(u.diet.get("allergies")));
        }
        r.add("usersettings", us);
        return r;
    }

    // The catalogue; with a uid also the user's saved settings and the workout rules of the user's plan.
    private JsonObject workoutSettings(Map<String, String> p) {
        Store.User u = store.users.get(p.get("uid"));
        JsonObject ws = store.workoutSettings.deepCopy();
        if (u != null) {
            JsonObject us = new JsonObject();
            if (u.workout != null) {
                us.addProperty("activitylevel", u.workout.get("activitylevel"));
                us.addProperty("timings", u.workout.get("timings"));
                us.add("equipments", ids(u.workout.get("equipments")));
                us.add("goals", ids(u.workout.get("goals")));
                us.add("frequency", ids(u.workout.get("frequency")));
            }
            ws.add("usersettings", us);
            rules(u).entrySet().forEach(e -> ws.add(e.getKey(), e.getValue()));
        }
        return ok("workout_settings", ws);
    }

    // Checks every field against its catalogue (and a workout against the plan's rules), then stores it.
    private JsonObject save(Map<String, String> p, String[][] fields, JsonObject catalogue, boolean workout) {
        Store.User u = store.users.get(p.get("uid"));
        if (u == null)
            return fail("uid", "Unknown user");
        JsonObject rules = workout ? rules(u) : new JsonObject();
        List<String> bad = new ArrayList<>();
        Map<String, String> saved = new LinkedHashMap<>();
        for (String[] f : fields) {
            String v = p.getOrDefault(f[0], "");
            List<String> chosen = ids(v).asList().stream().map(JsonElement::getAsString).toList();
            Set<String> known = known(catalogue.get(f[1]), f[2]);
            int min = Integer.parseInt(f[3]), max = Integer.parseInt(f[4]);
            if (f[0].equals("frequency") && rules.has("allowed_days") && rules.getAsJsonObject("allowed_days").get("max").getAsInt() > 0) {
                min = rules.getAsJsonObject("allowed_days").get("min").getAsInt();
                max = rules.getAsJsonObject("allowed_days").get("max").getAsInt();
            }
            Set<String> refused = f[0].equals("timings") ? known(rules.getAsJsonObject("disallowed_keys"), "timings", "workout_timings_id")
                    : f[0].equals("activitylevel") ? known(rules.getAsJsonObject("disallowed_keys"), "activity_level", null) : Set.of();
            boolean good = chosen.size() >= min && chosen.size() <= max && known.containsAll(chosen) && chosen.stream().noneMatch(refused::contains);
            if (f[0].equals("equipments"))
                good &= new HashSet<>(chosen).containsAll(known(rules.get("required_equipments"), "equipment_id"));
            if (!good)
                bad.add(f[0]);
            saved.put(f[0], String.join("~", chosen));
        }
        if (!bad.isEmpty())
            return fail(bad, "Values are in-correct");
        if (workout)
            u.workout = saved;
        else
            u.diet = saved;
        return ok();
    }

    // disallowed_keys, allowed_days and required_equipments of the user's plan, as plans.json gives them.
    private static JsonObject rules(Store.User u) {
        Store.Purchase pl = u.plan();
        return pl != null && pl.hasWorkout() && pl.plan().has("rules") ? pl.plan().getAsJsonObject("rules") : new JsonObject();
    }

    private static Set<String> known(JsonObject parent, String key, String idField) {
        return parent == null ? Set.of() : known(parent.get(key), idField);
    }

    // The ids of a catalogue: an array's entries' idField, or an object's keys.
    private static Set<String> known(JsonElement catalogue, String idField) {
        Set<String> s = new HashSet<>();
        if (catalogue != null && catalogue.isJsonArray())
            catalogue.getAsJsonArray().forEach(e -> s.add(e.getAsJsonObject().get(idField).getAsString()));
        else if (catalogue != null && catalogue.isJsonObject())
            s.addAll(catalogue.getAsJsonObject().keySet());
        return s;
    }

    static JsonArray ids(String joined) {
        JsonArray a = new JsonArray();
        if (joined != null)
            for (String s : joined.split("[~,]"))
                if (!s.trim().isEmpty())
                    a.add(s.trim());
        return a;
    }
}
