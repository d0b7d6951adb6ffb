// Stand-in for the server's 萌伴 (companion) part: the account's drawings and generation credit, the
// packs for sale, their orders and the one free redraw of a drawing. Each account starts with one
// sample drawing of three cars. Billing is plain: an order is paid only once a test's own
// payOrder(id) marks it, and each paid order is one generation credit.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class CompanionRoutes {
    /** Order id to the token of the account that placed it. */
    public static final Map<String, String> orders = new ConcurrentHashMap<>();
    /** Tokens of the accounts whose sample drawing "d1" has used its free redraw. */
    static final Set<String> redrawn = ConcurrentHashMap.newKeySet();

    private CompanionRoutes() {
    }

    public static void register(AppServer server) {
        server.route("GET", "/companion", r -> {
            String token = signedIn(server, r);
            long credits = orders.entrySet().stream()
                    .filter(e -> e.getValue().equals(token) && server.paidOrders.contains(e.getKey())).count();
            boolean used = redrawn.contains(token);
            JSONArray cars = new JSONArray();
            String[] names = {"小白", "小黑", "小红"};
            for (int i = 0; !used && i < names.length; i++) {
                cars.put(new JSONObject().put("id", "d1-" + i).put("name", names[i]));
            }
            return new JSONObject().put("credits", credits)
                    .put("offers", new JSONArray().put(new JSONObject().put("product_id", "companion_1")
                            .put("name", "萌伴生成 · 1 次").put("price", 990)))
                    .put("drawings", new JSONArray().put(new JSONObject().put("id", "d1").put("name", "我的车")
                            .put("redrawn", used).put("cars", cars)));
        });
        server.route("POST", "/companion/order", r -> {
            String token = signedIn(server, r);
            if (!"companion_1".equals(r.body.optString("product"))) throw new AppServer.Failure(400, "没有这个商品");
            String id = "c" + (orders.size() + 1) + "-" + System.nanoTime();
            orders.put(id, token);
            return new JSONObject().put("order_id", id).put("pay_url", server.baseUrl() + "/pay/" + id);
        });
        server.route("GET", "/companion/order", r -> {
            String id = r.query.get("id");
            if (!signedIn(server, r).equals(orders.get(id))) throw new AppServer.Failure(404, "没有这个订单");
            return new JSONObject().put("paid", server.paidOrders.contains(id));
        });
        server.route("POST", "/companion/redraw", r -> {
            String token = signedIn(server, r);
            if (!"d1".equals(r.body.optString("id"))) throw new AppServer.Failure(404, "没有这组画");
            if (!redrawn.add(token)) throw new AppServer.Failure(400, "这辆车已经免费重画过了");
            return new JSONObject().put("message", "好了");
        });
    }

    // Only a token the account part signed in counts.
    private static String signedIn(AppServer server, AppServer.Request r) throws Exception {
        server.account(r, r.token);
        return r.token;
    }
}
