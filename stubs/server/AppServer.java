// Stand-in for the app's own server: a small HTTP server on a loopback port, for the start command
// and the tests. Each part of the app's server adds its routes from its own file in this folder.
// Sign-in and billing are plain stand-ins: nothing here makes an account a member or an order paid,
// only a test's own call to markMember, payOrder or issueCode (a code then redeemed) does.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class AppServer {
    /** One route: returns the JSON reply, or throws Failure for an error reply. */
    public interface Route {
        JSONObject handle(Request request) throws Exception;
    }

    /** An error reply: the status and the "error" text that the app shows. */
    public static final class Failure extends Exception {
        public final int status;

        public Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static final class Request {
        public final HttpExchange exchange;
        public final Map<String, String> query;
        public final JSONObject body;
        public final String token;

        Request(HttpExchange exchange, Map<String, String> query, JSONObject body, String token) {
            this.exchange = exchange;
            this.query = query;
            this.body = body;
            this.token = token;
        }
    }

    public final HttpServer http;
    public final Map<String, Route> routes = new ConcurrentHashMap<>();
    /** Tokens of member accounts; only a test's markMember adds one. */
    public final Set<String> members = ConcurrentHashMap.newKeySet();
    /** Order ids that are paid; only a test's payOrder adds one. */
    public final Set<String> paidOrders = ConcurrentHashMap.newKeySet();
    /** Redeem codes good once; only a test's issueCode adds one. */
    public final Set<String> codes = ConcurrentHashMap.newKeySet();
    /** The /notice answer ({coupon, notice}) by token; only a test's addNotice adds one. */
    public final Map<String, JSONObject> notices = new ConcurrentHashMap<>();

    private AppServer(HttpServer http) {
        this.http = http;
    }

    /** Starts the server on a free loopback port with every part's routes. */
    public static AppServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        AppServer server = new AppServer(http);
        http.createContext("/", server::serve);
        ComponentRoutes.register(server);
        FeedbackRoutes.register(server);
        AccountRoutes.register(server);
        DiagnosticsRoutes.register(server);
        CompanionRoutes.register(server);
        ToolRoutes.register(server);
        http.start();
        return server;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Registers a route under "METHOD /path". */
    public void route(String method, String path, Route route) {
        routes.put(method + " " + path, route);
    }

    public void markMember(String token) {
        members.add(token);
    }

    public void payOrder(String orderId) {
        paidOrders.add(orderId);
    }

    public void issueCode(String code) {
        codes.add(code);
    }

    public void addNotice(String token, JSONObject notice) {
        notices.put(token, notice);
    }

    /** The account part's status of token's account; a 401 Failure unless token is signed in. */
    public JSONObject account(Request r, String token) throws Exception {
        return routes.get("GET /account").handle(new Request(r.exchange, r.query, r.body, token));
    }

    /** A member, as the account part says: only markMember or a paid order make one. */
    public boolean isMember(Request r, String token) throws Exception {
        JSONObject a = account(r, token);
        return a.optBoolean("lifetime") || a.optLong("member_expires_at") > System.currentTimeMillis();
    }

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            Route route = routes.get(ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
            if (route == null) throw new Failure(404, "没有这个接口");
            byte[] raw = readAll(ex.getRequestBody());
            JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            reply = route.handle(new Request(ex, query(ex.getRequestURI().getRawQuery()), body, token));
            if (reply == null) return; // the route wrote its own reply
        } catch (Failure f) {
            status = f.status;
            reply = error(f.getMessage());
        } catch (Exception e) {
            status = 500;
            reply = error(String.valueOf(e));
        }
        send(ex, status, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject error(String message) {
        JSONObject o = new JSONObject();
        try {
            o.put("error", message);
        } catch (Exception ignored) {
            // put only fails on a null key
        }
        return o;
    }

    public static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        return buf.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }
}
