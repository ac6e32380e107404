// Stand-in of the app's backend server for local runs and tests: the plain HTML pages (fitness tracker,
// FAQ) and the placeholder images; it reports nothing anywhere.
package backend;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

class Pages {
    private static final String[] MEALS = {"Meal", "Breakfast", "Lunch", "Dinner", "Snack", "Snack"};
    private final Store store;

    Pages(BackendServer s) {
        store = s.store;
        s.page("/page/tracker", this::tracker);
        s.page("/page/faq", this::faq);
        s.page("/img/", Pages::image);
    }

    private void tracker(Map<String, String> p, HttpExchange ex) throws Exception {
        Store.User u = store.users.get(p.get("uid"));
        if (u == null) {
            html(ex, "Fitness Tracker", "<p>No tracker data for this user.</p>");
            return;
        }
        StringBuilder b = new StringBuilder("<h2>Weight</h2>");
        if (u.weights.isEmpty()) {
            b.append("<p>No weight saved yet.</p>");
        } else {
            double first = u.weights.firstEntry().getValue();
            b.append(String.format(java.util.Locale.ROOT, "<p>Start %.1f kg, now %.1f kg, change %+.1f kg.</p><table><tr><th>Date</th><th>Weight (kg)</th></tr>",
                    first, u.weight(), u.weight() - first));
            u.weights.forEach((d, w) -> b.append("<tr><td>").append(d).append("</td><td>").append(w).append("</td></tr>"));
            b.append("</table>");
        }
        long ate = u.meals.stream().filter(m -> m.val().equals("1")).count();
        b.append("<h2>Diet</h2><p>Meals eaten as planned: ").append(ate).append(", other meals: ").append(u.meals.size() - ate).append("</p><ul>");
        for (Store.MealTrack m : u.meals) {
            int id = m.meal().matches("[1-5]") ? Integer.parseInt(m.meal()) : 0;
            b.append("<li>").append(esc(m.date())).append(" ").append(MEALS[id]).append(": ")
                    .append(m.val().equals("1") ? "ate this meal" : "ate something else").append("</li>");
        }
        int seconds = u.workouts.stream().mapToInt(Store.WorkoutDone::seconds).sum();
        b.append("</ul><h2>Workouts</h2><p>Sessions: ").append(u.workouts.size()).append(", total ").append(seconds / 60).append(" minutes</p><ul>");
        for (Store.WorkoutDone w : u.workouts)
            b.append("<li>").append(esc(w.date())).append(": ").append(w.seconds() / 60).append(" minutes, ")
                    .append(esc(w.percent())).append("% complete</li>");
        html(ex, "Fitness Tracker of " + esc(u.fname), b.append("</ul>").toString());
    }

    private void faq(Map<String, String> p, HttpExchange ex) throws Exception {
        StringBuilder b = new StringBuilder();
        for (JsonElement e : store.faq)
            b.append("<h3>").append(esc(e.getAsJsonObject().get("q").getAsString())).append("</h3><p>")
                    .append(esc(e.getAsJsonObject().get("a").getAsString())).append("</p>");
        html(ex, "FAQ", b.toString());
    }

    // /img/<name>.png: a small solid-colour PNG, its colour taken from the name.
    private static void image(Map<String, String> p, HttpExchange ex) throws Exception {
        String name = ex.getRequestURI().getPath().substring(5);
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.9f);
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 64; y++)
                img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        BackendServer.send(ex, 200, "image/png", out.toByteArray());
    }

    static void html(HttpExchange ex, String title, String body) throws Exception {
        BackendServer.send(ex, 200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>");
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
