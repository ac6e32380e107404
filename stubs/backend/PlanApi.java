// Stand-in of the app's backend server for local runs and tests: plans, cart pricing, the payment page
// and coaches; the payment answer comes from BackendServer's payment decision. It reports nothing anywhere.
package backend;

import static backend.BackendServer.fail;
import static backend.BackendServer.obj;
import static backend.BackendServer.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

class PlanApi {
    private final BackendServer server;
    private final Store store;

    PlanApi(BackendServer s) {
        server = s;
        store = s.store;
        s.api("productplans", this::plans);
        s.api("processplan", this::price);
        s.api("coach", this::coach);
        s.page("/page/processcart", this::pay);
        s.page("/page/payment/success", (p, ex) -> Pages.html(ex, "Payment successful",
                "<p>Your payment for cart " + Pages.esc(p.get("cartid")) + " was received. Your plan is active.</p>"));
        s.page("/page/user/signup/step/3", (p, ex) -> Pages.html(ex, "Payment failed",
                "<p>Your payment for cart " + Pages.esc(p.get("cartid")) + " was not completed.</p>"));
    }

    private JsonObject plans(Map<String, String> p) {
        JsonArray out = new JsonArray();
        for (JsonElement e : store.plans) {
            JsonObject pl = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            for (String k : new String[] {"planid", "month_plan_name", "group", "weeks", "plan_price", "focus", "description"})
                o.add(k, pl.get(k));
            o.addProperty("plan_image", server.base + "/img/" + pl.get("image").getAsString() + ".png");
            out.add(o);
        }
        return ok("plan", out);
    }

    // Prices the cart: plan price, less a valid coupon's percentage, less the user's credits.
    private JsonObject price(Map<String, String> p) {
        Store.Cart c = store.carts.get(p.get("cartid"));
        JsonObject plan = store.plan(p.get("pid"));
        if (c == null || c.paid)
            return fail("cartid", "Unknown or closed cart");
        if (plan == null)
            return fail("pid", "Unknown plan");
        Store.User u = store.users.get(c.uid);
        String cid = p.get("cid");
        JsonObject coupon = null;
        for (JsonElement e : store.coupons)
            if (cid != null && e.getAsJsonObject().get("code").getAsString().equalsIgnoreCase(cid.trim())
                    && !LocalDate.parse(e.getAsJsonObject().get("valid_until").getAsString()).isBefore(LocalDate.now()))
                coupon = e.getAsJsonObject();
        if (cid == null || coupon != null) {                           // a rejected code leaves the cart as it was
            long price = plan.get("plan_price").getAsLong();
            if (coupon != null)
                price -= price * coupon.get("percent").getAsLong() / 100;
            c.pid = plan.get("planid").getAsString();
            c.coupon = coupon == null ? null : coupon.get("code").getAsString();
            c.creditsUsed = (int) Math.min(u.credits, price);
            c.price = price - c.creditsUsed;
        }
        JsonObject r = ok("plan_description", plan.get("description").getAsString(), "finalprice", c.price);
        if (cid != null)
            r.addProperty("isvalid", coupon != null);
        return r;
    }

    private JsonObject coach(Map<String, String> p) {
        Store.User u = store.users.get(p.get("uid"));
        if (u == null)
            return fail("uid", "Unknown user");
        Store.Purchase pl = u.plan();
        JsonArray out = new JsonArray();
        for (JsonElement e : store.coaches)
            if (pl != null && pl.group().contains("coach") && e.getAsJsonObject().get("planid").getAsString().equals(pl.plan().get("planid").getAsString()))
                out.add(obj("name", e.getAsJsonObject().get("name"), "contact", e.getAsJsonObject().get("contact"), "email", e.getAsJsonObject().get("email")));
        return ok("coaches", out.isEmpty() ? null : out);
    }

    // The payment page: asks the billing decision, then sends the browser to the success or the failure address.
    private void pay(Map<String, String> p, HttpExchange ex) throws Exception {
        Store.Cart c = store.carts.get(p.get("cartid"));
        boolean paid = c != null && c.paid;
        if (c != null && !c.paid && c.pid != null && p.get("countryid") != null && server.paymentDecision()) {
            Store.User u = store.users.get(c.uid);
            JsonObject plan = store.plan(c.pid);
            LocalDate day;
            try {
                day = LocalDate.parse(p.get("start_date"), DateTimeFormatter.ofPattern("dd-MM-yyyy"));
            } catch (Exception e) {
                day = LocalDate.now();
            }
            LocalDateTime start = day.atStartOfDay();
            u.purchases.add(new Store.Purchase(c.id, plan, start, start.plusWeeks(plan.get("weeks").getAsLong()), start));
            u.credits -= c.creditsUsed;
            u.country = p.get("countryid");
            u.state = p.getOrDefault("state", "");
            u.city = p.getOrDefault("city", "");
            u.zipcode = p.getOrDefault("zipcode", "");
            u.phone = p.getOrDefault("phone", "");
            c.paid = paid = true;
            store.newCart(u);
        }
        String to = server.base + (paid ? "/page/payment/success" : "/page/user/signup/step/3") + "?cartid=" + (c == null ? "" : c.id);
        System.out.println("PAYMENT cart " + p.get("cartid") + " txn " + p.get("txnId") + (paid ? " paid" : " unpaid"));
        ex.getResponseHeaders().set("Location", to);
        BackendServer.send(ex, 302, "text/html", "<html><body><p>Processing your payment of "
                + (c == null ? 0 : c.price) + "/-...</p><a href=\"" + to + "\">Continue</a></body></html>");
    }
}
