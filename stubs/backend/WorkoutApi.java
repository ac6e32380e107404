// Stand-in of the app's backend server for local runs and tests: the workout of a date, built from the user's
// saved workout settings and data/exercises.json, and the workouts done; it reports nothing anywhere.
package backend;

import static backend.BackendServer.fail;
import static backend.BackendServer.obj;
import static backend.BackendServer.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class WorkoutApi {
    private final JsonObject data = Store.data("exercises.json").getAsJsonObject();
    private final BackendServer server;
    private final Store store;

    WorkoutApi(BackendServer s) {
        server = s;
        store = s.store;
        s.api("workout", this::workout);
        s.api("workoutfeedback", this::feedback);
    }

    // No plan unless a workout plan covers the date and its weekday (frequency id 1 = Monday … 7 = Sunday) was
    // saved. Otherwise 4, 5 or 6 exercises (by level) within the saved level and equipment, those for the saved
    // goals if there are enough, taken in turn by date, each in as many sets as fill the saved time, then the
    // cool-down. audiodataseq: a greeting, then each set, with a rest between sets.
    private JsonObject workout(Map<String, String> p) {
        Store.User u = store.users.get(p.get("uid"));
        if (u == null)
            return fail("uid", "Unknown user");
        LocalDate day = p.containsKey("date") ? LocalDate.parse(p.get("date")) : LocalDate.now();
        Map<String, String> w = u.workout;
        if (w == null || !DietApi.covers(u, day, false) || !list(w.get("frequency")).contains(String.valueOf(day.getDayOfWeek().getValue())))
            return ok("plan", null);
        JsonObject cat = store.workoutSettings;
        List<String> levels = new ArrayList<>(cat.getAsJsonObject("activity_level").keySet());
        List<String> goals = list(w.get("goals")), equipment = list(w.get("equipments"));
        int level = levels.indexOf(w.get("activitylevel")), n = 4 + level, total = 0;
        List<JsonObject> allowed = new ArrayList<>(), matching = new ArrayList<>(), chosen = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("exercises")) {
            JsonObject x = e.getAsJsonObject();
            if (levels.indexOf(x.get("level").getAsString()) <= level && (!x.has("equipment") || equipment.contains(x.get("equipment").getAsString()))) {
                allowed.add(x);
                if (x.getAsJsonArray("goals").asList().stream().anyMatch(g -> goals.contains(g.getAsString())))
                    matching.add(x);
            }
        }
        List<JsonObject> pool = matching.size() >= n ? matching : allowed;
        for (int i = 0; i < Math.min(n, pool.size()); i++) {
            chosen.add(pool.get((int) ((day.toEpochDay() + i) % pool.size())));
            total += chosen.get(i).get("sttm").getAsInt() + chosen.get(i).get("rsttm").getAsInt();
        }
        JsonObject stretch = data.getAsJsonObject("cooldown");
        String timing = find(cat.getAsJsonArray("timings"), "workout_timings_id", w.get("timings")).get("workout_timings_txt").getAsString();
        int sets = Math.max(1, Math.round((60f * Integer.parseInt(timing.replaceAll("\\D.*", "")) - stretch.get("sttm").getAsInt()) / total));
        chosen.add(stretch);
        JsonArray script = new JsonArray(), targets = new JsonArray();
        JsonObject exercises = new JsonObject(), equip = new JsonObject();
        script.add("Get ready for your workout|");
        int time = 0, rest = -1;
        double cal = 0;
        for (JsonObject x : chosen) {
            int k = x == stretch ? 1 : sets, sttm = x.get("sttm").getAsInt();
            String eid = x.get("eid").getAsString(), name = x.get("exnm").getAsString(), eq = "None";
            for (int i = 1; i <= k; i++) {
                if (rest >= 0)
                    script.add("Rest|rest for " + rest + " seconds|");
                script.add((x == stretch ? "Cool down" : "Set " + i + " of " + k) + "|exercises " + eid + "#" + name + "|");
                time += sttm + Math.max(rest, 0);
                rest = x.get("rsttm").getAsInt();
            }
            if (x.has("equipment")) {
                eq = find(cat.getAsJsonArray("equipments"), "equipment_id", x.get("equipment").getAsString()).get("equipment_txt").getAsString();
                equip.addProperty(eq, x.get("equipment").getAsString());
            }
            if (!targets.contains(x.get("target")))
                targets.add(x.get("target"));
            cal += k * sttm * x.get("kcal").getAsDouble() / 60;
            JsonArray imgs = new JsonArray();
            imgs.add(obj("full", server.base + "/img/" + x.get("img").getAsString() + ".png"));
            exercises.add(eid, obj("eid", eid, "exnm", name, "eqpmt", eq, "etyp", x.get("etyp"), "stval", String.valueOf(k),
                    "rpval", x.get("rpval"), "sttm", String.valueOf(sttm), "rsttm", x.get("rsttm").getAsString(), "bdpt", x.get("bdpt"),
                    "inst", x.get("inst"), "imgs", imgs));
        }
        List<String> type = new ArrayList<>();
        goals.forEach(g -> type.add(find(cat.getAsJsonArray("goals"), "workout_goal_id", g).get("workout_goal_txt").getAsString()));
        return ok("plan", obj("settings", obj("ttime", String.valueOf(time), "type", String.join(", ", type),
                        "calburnt", Math.round(cal * 10) / 10.0, "wrkid", day.toString().replace("-", "")),
                "equipment", equip, "audiodataseq", script, "target", targets, "exercise", exercises));
    }

    // Stores the session (one per date and workout; a repeat replaces it).
    private JsonObject feedback(Map<String, String> p) {
        Store.User u = store.users.get(p.get("uid"));
        if (u == null)
            return fail("uid", "Unknown user");
        String date, id = p.getOrDefault("workout_id", "");
        int seconds;
        long percent;
        try {
            date = LocalDate.parse(p.get("edate")).toString();
            seconds = Integer.parseInt(p.getOrDefault("workouttime", "0"));
            percent = Math.round(Double.parseDouble(p.getOrDefault("percentcomplete", "0")));
        } catch (Exception e) {
            return fail("edate", "Invalid workout data");
        }
        u.workouts.removeIf(d -> d.date().equals(date) && d.workoutId().equals(id));
        u.workouts.add(new Store.WorkoutDone(date, id, seconds, String.valueOf(percent), p.get("workoutsummary")));
        String week = DietApi.monday(LocalDate.parse(date)).toString();
        long done = u.workouts.stream().filter(d -> DietApi.monday(LocalDate.parse(d.date())).toString().equals(week)).count();
        return ok("feedback_text", "You completed " + percent + "% of your workout in " + seconds / 60 + " min " + seconds % 60
                        + " sec. Workouts done this week: " + done + " of " + list(u.workout == null ? null : u.workout.get("frequency")).size() + ".",
                "share_friend_text", "Invite your friends to LanteRio with your referral code " + u.referralCode + ".",
                "share_text", "", "notification_text", "");
    }

    private static JsonObject find(JsonArray catalogue, String idField, String id) {
        for (JsonElement e : catalogue)
            if (e.getAsJsonObject().get(idField).getAsString().equals(id))
                return e.getAsJsonObject();
        return null;
    }

    private static List<String> list(String joined) {
        return SettingsApi.ids(joined).asList().stream().map(JsonElement::getAsString).toList();
    }
}
