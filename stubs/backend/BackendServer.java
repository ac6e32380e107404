// Stand-in of the app's backend server for local runs and tests: a plain replacement speaking the app's
// protocol on 127.0.0.1 with its state in memory; it reports nothing anywhere.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackendServer {
    static final String API_KEY = "lanterio-local-key";
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    interface Api { JsonObject answer(Map<String, String> p) throws Exception; }
    interface Page { void serve(Map<String, String> p, HttpExchange ex) throws Exception; }

    final Store store = new Store();
    final String base;
    private final HttpServer http;
    private final List<String> mails = new ArrayList<>();
    private volatile boolean paid;

    private BackendServer(int port) throws IOException {
        base = "http://127.0.0.1:" + port;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    }

    public static BackendServer start(int port) throws IOException {
        BackendServer s = new BackendServer(port);
        new AccountApi(s);
        new PlanApi(s);
        new SettingsApi(s);
        new DietApi(s);
        new WorkoutApi(s);
        new Pages(s);
        s.http.start();
        System.out.println("Backend stand-in listening on " + s.base);
        return s;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
    }

    public void stop() {
        http.stop(0);
    }

    // The billing service's answer for every payment from now on; unpaid unless a test says otherwise.
    public void setPaymentDecision(boolean paid) {
        this.paid = paid;
    }

    boolean paymentDecision() {
        return paid;
    }

    // The mails the server would have sent ("To: …\nSubject: …\n\nbody"), oldest first.
    public synchronized List<String> mails() {
        return new ArrayList<>(mails);
    }

    synchronized void mail(String to, String subject, String body) {
        String m = "To: " + to + "\nSubject: " + subject + "\n\n" + body;
        mails.add(m);
        System.out.println("MAIL " + m);
    }

    // The push registration (device id) GETDEVICEID stored for the user with this e-mail, or null.
    public String deviceId(String email) {
        Store.User u = store.byEmail(email);
        return u == null ? null : u.deviceId;
    }

    void api(String name, Api h) {
        http.createContext("/api/" + name, ex -> {
            JsonObject r;
            try {
                Map<String, String> p = params(ex);
                if (!API_KEY.equals(p.get("key"))) {
                    r = "productplans".equals(name)
                            ? obj("api_success", false, "error_reason", List.of("Invalid API key"))
                            : fail("key", "Invalid API key");
                } else {
                    r = h.answer(p);
                }
            } catch (Exception e) {
                e.printStackTrace();
                r = fail("request", String.valueOf(e.getMessage()));
            }
            ex.getResponseHeaders().set("Cache-Control", "no-store");
            send(ex, 200, "application/json", GSON.toJson(r));
        });
    }

    void page(String path, Page h) {
        http.createContext(path, ex -> {
            try {
                h.serve(params(ex), ex);
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "text/plain", String.valueOf(e));
            }
        });
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    // Query string, form body and JSON body merged; "", "null" and missing values all end up absent.
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        form(ex.getRequestURI().getRawQuery(), p);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (body.startsWith("{")) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                JsonElement v = e.getValue();
                put(p, e.getKey(), v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString());
            }
        } else {
            form(body, p);
        }
        return p;
    }

    private static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty())
            return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            put(p, dec(i < 0 ? pair : pair.substring(0, i)), i < 0 ? null : dec(pair.substring(i + 1)));
        }
    }

    private static void put(Map<String, String> p, String k, String v) {
        if (v != null && !v.isEmpty() && !v.equalsIgnoreCase("null"))
            p.put(k, v);
    }

    static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    // A JSON object from key/value pairs; values go through Gson, Java null becomes JSON null.
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return o;
    }

    static JsonObject ok(Object... kv) {
        JsonObject o = obj("api_success", true, "error_reason", new JsonArray());
        obj(kv).entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        return o;
    }

    static JsonObject fail(String field, String reason) {
        return fail(List.of(field), reason);
    }

    static JsonObject fail(List<String> fields, String reason) {
        JsonArray a = new JsonArray();
        for (String f : fields)
            a.add(obj("field", f, "reason", reason));
        return obj("api_success", false, "error_reason", a);
    }
}
